/*
 * Finds "paste" followed by eight letters or digits in a message, downloads that paste's raw text,
 * and rewrites the message as a link plus a code block. proccessText drives this and calls
 * loadPaste. loadPaste returns null when the reply status is not 200 and rethrows any error. In
 * both cases proccessText returns the message unchanged.
 */
package com.telvania.dAmn.util.pastebin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PasteBin 
{
	private PasteBin() {
		
	}
	
	public static String loadPaste(String pasteID) throws Exception
	{
		final String url = "http://pastebin.com/raw.php?i=" + pasteID;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("User-Agent", "Mozilla 4.0");
		conn.setRequestProperty("Content-Type", "text/plain");
		conn.setRequestMethod("GET");
		// The read timeout bounds how long a slow reply can block, at two seconds.
		conn.setReadTimeout(2000);
		
		try
		{
			if (conn.getResponseCode()==HttpURLConnection.HTTP_OK)
			{
				InputStream is = conn.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader in = new BufferedReader(isr);
				
				String line;
				String page = "";
				while ((line = in.readLine()) != null)
		        {
		            page = page+line+"\n";
		        }
				// Output is capped at 8000 characters, with a notice appended.
				if (page.length()>8000) {
					page = page.substring(0,8000)+"\n...\nPaste excedes max size.";
				}
				
				return page;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			conn.disconnect();
		}
		
		return null;
	}
	
	public static String proccessText(String text)
	{
		try
		{
			Pattern pastePattern = Pattern.compile("paste([a-zA-Z0-9]{8})");
			Matcher matcher = pastePattern.matcher(text);
			if (matcher.find())
			{
				String paste;
				
				int s = matcher.start();
			 	int e = matcher.end();
			 	paste = text.substring(s,e);
			 	// Example: for "see pasteAb3dE5f7 now" the slice is pasteAb3dE5f7, and replacing
			 	// it with group 1 leaves Ab3dE5f7.
			 	paste = paste.replaceFirst(pastePattern.toString(), "$1");
			 	
			 	String code = PasteBin.loadPaste(paste);
			 	if (code == null)
			 		return text;
			 	// The whole message is replaced, so any text around the match is not kept.
			 	text = "<a href=\"http://pastebin.com/"+paste+"\">Pastebin ID: "+paste+"</a><bcode>"+code+"</bcode>";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return text;
	}
}
