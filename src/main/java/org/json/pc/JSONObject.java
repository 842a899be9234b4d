package org.json.pc;

import java.util.Iterator;

import org.json.JSONException;

/**
 * The platform's JSON object, with the static name listing the library uses.
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject(String source) throws JSONException {
		super(source);
	}

	/**
	 * Returns the keys of the object, or null when it has none.
	 */
	public static String[] getNames(org.json.JSONObject jo) {
		if (jo.length() == 0) {
			return null;
		}
		String[] names = new String[jo.length()];
		Iterator<String> keys = jo.keys();
		for (int i = 0; keys.hasNext(); i++) {
			names[i] = keys.next();
		}
		return names;
	}
}
