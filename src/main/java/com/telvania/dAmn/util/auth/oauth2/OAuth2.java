/*
 * Trades a deviantART authorization code, or a saved refresh token, for an access token, and uses
 * that token to fetch the user name and the dAmn token. getAuthenticationURL starts the flow and
 * remembers the redirect. An instance then gets its code or refresh token, and getGrant runs
 * AUTH_CODE or REFRESH_TOKEN before WHOAMI and DAMN_TOKEN, each step reading fields the earlier
 * one filled. Every exchange passes through request, which records it for getLog.
 */
package com.telvania.dAmn.util.auth.oauth2;

import com.telvania.dAmn.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.pc.JSONObject;

/**
 * deviantART's OAuth2: the client code from the authorization page is traded for an access and a
 * refresh token, which then give the user name and the dAmn token. Subclasses supply base64().
 */
public abstract class OAuth2 implements OAuth2Grabber {

	/**
	 * The two token grants set accessToken, which WHOAMI and DAMN_TOKEN put in their URLs, so one
	 * of them must run first.
	 */
	public enum GrantType {
		AUTH_CODE, REFRESH_TOKEN, WHOAMI, DAMN_TOKEN
	}

	private static final String CLIENT_ID = "YOUR_OAUTH2_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_OAUTH2_CLIENT_SECRET";

	private static final String URL_AUTHORIZE = "https://www.deviantart.com/oauth2/authorize";
	private static final String URL_TOKEN = "https://www.deviantart.com/oauth2/token";
	private static final String URL_USER = "https://www.deviantart.com/api/v1/oauth2/user/";

	/** The redirect the authorization page was opened with; the code is only good with it. */
	private static String redirectUri;

	private String clientCode;
	private String clientRefreshToken;
	private String accessToken;
	private String clientUserName;
	private String dAmnAuthToken;
	private final StringBuilder log = new StringBuilder();

	/**
	 * The redirect is kept in a static field, so the next AUTH_CODE exchange by any instance sends
	 * it.
	 */
	public static String getAuthenticationURL(String redirect) throws Exception {
		redirectUri = redirect;
		return URL_AUTHORIZE + "?response_type=code&client_id=" + CLIENT_ID + "&redirect_uri="
				+ URLEncoder.encode(redirect, "UTF-8");
	}

	/**
	 * Both token grants replace the refresh token with the one in the reply, so a saved account
	 * must store getClientRefreshToken again afterwards. A null code or refresh token makes
	 * URLEncoder.encode throw.
	 */
	public void getGrant(GrantType grantType) throws Exception {
		JSONObject json;
		switch (grantType) {
		case AUTH_CODE:
			// Left out while getAuthenticationURL has not run in this process.
			json = request(URL_TOKEN, "grant_type=authorization_code&code=" + URLEncoder.encode(clientCode, "UTF-8")
					+ (redirectUri == null ? "" : "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")));
			accessToken = json.getString("access_token");
			clientRefreshToken = json.getString("refresh_token");
			break;
		case REFRESH_TOKEN:
			json = request(URL_TOKEN, "grant_type=refresh_token&refresh_token="
					+ URLEncoder.encode(clientRefreshToken, "UTF-8"));
			accessToken = json.getString("access_token");
			clientRefreshToken = json.getString("refresh_token");
			break;
		case WHOAMI:
			clientUserName = request(URL_USER + "whoami?access_token=" + accessToken, null).getString("username");
			break;
		case DAMN_TOKEN:
			dAmnAuthToken = request(URL_USER + "damntoken?access_token=" + accessToken, null).getString("damntoken");
			break;
		}
	}

	/**
	 * GETs the URL, or POSTs the form when there is one, and gives the JSON answer. An HTTP error
	 * or an error status throws with the server's message.
	 */
	private JSONObject request(String url, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// trim drops any line break the subclass's encoder leaves at the end.
		con.setRequestProperty("Authorization", "Basic " + base64(CLIENT_ID + ":" + CLIENT_SECRET).trim());
		log.append("> ").append(url).append('\n');
		if (form != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			log.append("> ").append(form).append('\n');
			OutputStream out = con.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		int code = con.getResponseCode();
		// Statuses of 400 and up come on the error stream, which may be null and then gives an
		// empty body.
		InputStream in = (code >= 400) ? con.getErrorStream() : con.getInputStream();
		StringBuilder page = new StringBuilder();
		if (in != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				page.append(line);
			}
			reader.close();
		}
		log.append("< ").append(code).append(' ').append(page).append('\n');
		JSONObject json;
		try {
			// A body that is not a JSON object, such as an HTML error page, throws with the status
			// and the raw text.
			json = new JSONObject(page.toString());
		} catch (Exception e) {
			throw new Exception("HTTP " + code + ": " + page);
		}
		// Even a 200 fails when status is "error". The message falls back from error_description
		// to error to "HTTP <code>", so a 400 with {"error":"invalid_grant"} throws
		// "invalid_grant".
		if (code >= 400 || "error".equals(json.optString("status"))) {
			throw new Exception(json.optString("error_description", json.optString("error", "HTTP " + code)));
		}
		return json;
	}

	public String getLog() {
		return Util.maskString(log.toString());
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getClientRefreshToken() {
		return clientRefreshToken;
	}

	public void setClientRefreshToken(String clientRefreshToken) {
		this.clientRefreshToken = clientRefreshToken;
	}

	public String getClientUserName() {
		return clientUserName;
	}

	public String getDAmnAuthToken() {
		return dAmnAuthToken;
	}

	protected abstract String base64(String txt);
}
