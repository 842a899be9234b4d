/*
 * Logs in by POSTing a username and password form to a login endpoint with redirects turned off.
 * It gathers every Set-Cookie header from that reply and sends them back as one Cookie header on a
 * GET of a chat page. Two regular expressions then pull a token out of the page text. The result
 * is the token, or null when no token is found or any exception is thrown; the exception's stack
 * trace is printed.
 */
package com.telvania.dAmn.util.auth.simple;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class SimpleAuth {
	
	/**
	 * ua is the User-Agent for the login request only; the chat page request uses a fixed agent
	 * string.
	 */
	public static String retrieveDamnToken(String ua,String username, String password) {
		String ret = null;
		try {
			ret = "";
			// URL-encoding keeps an & or = inside the username or password from splitting the form
			// into extra fields.
			String requestString = "username=" + URLEncoder.encode(username, "UTF-8") + "&" +
				"password=" + URLEncoder.encode(password, "UTF-8") + "&" +
				"loggedin=1";
			URL url = new URL("https://www.deviantart.com/users/login");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			if (conn != null) {
				conn.setRequestProperty("User-Agent", ua);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// After URL-encoding the body is plain ASCII, so this byte count matches what
				// writeBytes sends, one byte per char.
				conn.setRequestProperty("Content-Length", "" + requestString.getBytes().length);
				// Redirects are off so the headers read below belong to the login reply itself,
				// where the session cookies are set, and not to a redirect target.
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				DataOutputStream out = new DataOutputStream(conn.getOutputStream());
				out.writeBytes(requestString);
				out.flush();
				out.close();

				// Gets cookies from headers.
				ArrayList<String[]> list = new ArrayList<String[]>();
				// Header index 0 is the status line, whose key is null; the loop ends at the first
				// index whose value is null.
				int headerIndex = 0;
				while (true) {
					String key = conn.getHeaderFieldKey(headerIndex);
					String val = conn.getHeaderField(headerIndex);
					if (val == null) break;

					if ("Set-Cookie".equalsIgnoreCase(key)){
						// Every part of the header is kept, attributes such as Path included, and
						// all parts are joined below.
						String[] vals = val.split(";\\s*");
						list.add(vals);
					}

					++headerIndex;
				}

				// Sends cookies in right format
				String cookies = "";
				for (int i = 0; i < list.size(); ++i) {
					for (int j = 0; j < list.get(i).length; ++j) {
						// Example: the headers "a=1; Path=/" and "b=2" give the Cookie value
						// "a=1;Path=/;b=2;".
						cookies = cookies + list.get(i)[j] + ";";
					}
				}

				// It retrieves da token from the normal deviantArt Wesite.
				URL daurl = new URL("https://chat.deviantart.com/chat/dAmnU");
				HttpURLConnection daconn = (HttpURLConnection) daurl.openConnection();
				daconn.setRequestProperty("User-Agent", "Mozilla 4.0");
				daconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				daconn.setRequestMethod("GET");
				daconn.setRequestProperty("Cookie", cookies);
				BufferedReader in = new BufferedReader(new InputStreamReader(daconn.getInputStream()));
				String line;
				String page = "";
				while ((line = in.readLine()) != null) {
					// readLine drops line breaks, so the page becomes one string and the patterns
					// below can match text that spanned lines.
					page = page + line;
				}
				in.close();
				daconn.disconnect();
				conn.disconnect();

				// Extracts the token from the last dAmn_Login( ... ) call on the page.
				// TODO: Make more robust!
				String pattern = "dAmn_Login\\( \"(.*?)\", \"(.*?)\" \\);";
				Pattern r = Pattern.compile(pattern);
				Matcher m = r.matcher(page);
				String data = "";
				while (m.find()) {
					data = m.group();
				}

				String token = "";
				// Example: from dAmn_Login( "user", "abc123" ); this pattern matches only `,
				// "abc123`; the last match is kept and the line after the loop strips `, "` to
				// leave abc123.
				String pattern2 = ",\\s\"[a-zA-Z0-9]*";
				Pattern r2 = Pattern.compile(pattern2);
				Matcher m2 = r2.matcher(data);
				while (m2.find()) {
					token = m2.group();
				}
				ret = token.replaceAll(",\\s\"", "");
			}
			// An empty result, including when the connection is null, is reported as null.
			if (ret.equals("")) ret = null;
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
}
