/*
 * Fetches a JSON map of emote codes from a fixed web endpoint on a background thread, then uses it
 * to rewrite text. The constructor and loadJSON only start that thread, so loadJSON returns true
 * as soon as the thread is launched, not when data arrives. Errors inside the thread are only
 * printed. Until a load succeeds, json stays null, encodeEmoteCloud returns its input unchanged
 * and toString returns null.
 */
package com.telvania.dAmn.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.pc.JSONObject;

public final class EmoteCloud {
	// Published after names, so a reader that sees json also sees its names.
	private volatile JSONObject json;
	private String[] names;
	
	public EmoteCloud() throws Exception{
		loadJSON();
	}
	
	public final boolean loadJSON(){
		try{
			getJSON();
			return true;
		}catch(final Exception e){
			e.printStackTrace();
		}
		return false;
	}
	private final void getJSON(){
		new Thread(){
			public void run(){
				try{
					// Setup the connection
					final HttpURLConnection con = (HttpURLConnection)(new URL("http://emotes.example/publicemotes.php?format=json&ip=203.0.113.78").openConnection());
					con.setRequestProperty("User-Agent", "Mozilla 4.0");
					con.setRequestProperty("Content-Type", "application/json");
					con.setRequestMethod("GET");
		
					// Check that the connection succeded
					if(con.getResponseCode() != HttpURLConnection.HTTP_OK){
						throw new Exception("Got non OK response: " + con.getResponseCode() + ".");
					}
					final InputStream is = con.getInputStream();
					final InputStreamReader isr = new InputStreamReader(is);
					final BufferedReader in = new BufferedReader(isr);
					
					final StringBuffer page = new StringBuffer("");
					int curChar;
		
					boolean isDone = false;
					do{
						// The reader takes at most 10000 characters per pass and then yields,
						// letting other threads run during a long download.
						for(int i = 0; i < 10000 && !isDone; i++){
							curChar = in.read();
							if(curChar == -1){
								isDone = true;
								break;
							}
							page.append((char)curChar);
						}
						Thread.yield();
					}while(!isDone);
					in.close();
		
					// Make the json
					final JSONObject loaded = new JSONObject(page.toString());
					names = JSONObject.getNames(loaded);
					json = loaded;
				}catch(final Exception e){
					e.printStackTrace();
				}
				System.gc();
			}
		}.start();
	}
	
	public final String encodeEmoteCloud(final String text){
		String ret = text;
		if(json != null){
			try{
				for(int i = 0; i < names.length; i++){
					// Each occurrence of each code is replaced, in the order getNames returns
					// them. For example, a code with devid 12345 becomes ":thumb12345:". If a
					// lookup fails part-way, the text is returned with the earlier replacements
					// already applied.
					ret = ret.replace(names[i], ":thumb" + json.getJSONObject(names[i]).getInt("devid") + ":");
				}
			}catch(final Exception e){
				e.printStackTrace();
			}
		}
		return ret;
	}
	public final String toString(){
		String s = null;
		
		try{
			if(json != null){
				s = json.toString(4);
			}
		}catch(final Exception e){
			e.printStackTrace();
		}
		return s;
	}
}
