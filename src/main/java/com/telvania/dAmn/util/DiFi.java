/*
 * Requests JSON over HTTP from an endpoint built as URL_START + command + URL_END. getRooms, also
 * run from main, fetches the chat room listing and writes it, pretty-printed with an indent of 4,
 * to out.txt in the working directory. getJSON returns the parsed reply only on a 200 status. Any
 * other status prints the URL and status and returns null.
 */
package com.telvania.dAmn.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.pc.JSONObject;

public final class DiFi {

	public final static String URL_START = "http://www.deviantart.com/global/difi.php?c[]=";
	public final static String URL_END = "&t=json";

	public final static void main(final String args[]) throws Exception{
		DiFi.getRooms();
	}

	public final static void getRooms() throws Exception{
		// Opening the writer creates or truncates out.txt before the request is made.
		final BufferedWriter out = new BufferedWriter(new FileWriter(new File("out.txt"))); 
		try{
			out.write(getJSON(URL_START + "DAChat;chatrooms" + URL_END).toString(4));
			out.flush();
		}finally{
			out.close();
		}
	}

	
	public final static JSONObject getJSON(final String url) throws Exception{
		final HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
		con.setRequestProperty("User-Agent", "Mozilla 4.0");
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestMethod("GET");
		if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
			final InputStream is = con.getInputStream();
			final InputStreamReader isr = new InputStreamReader(is);
			final BufferedReader in = new BufferedReader(isr);
			
			String page = "";
			String line;
			
			while((line = in.readLine()) != null){
				// Lines are joined with no separator, so newlines between tokens are dropped
				// before parsing.
				page += line;
			}
			in.close();

			return new JSONObject(page);
		}else{
			System.out.println(url);
			System.out.println(con.getResponseCode() + " - " + con.getResponseMessage());
		}
		return null;
	}
}
