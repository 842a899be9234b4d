/*
 * Builds JSON text straight into a Writer through chained calls, checking each call against the
 * mode, so misplaced keys, values or ends throw JSONException. Opening an array or object saves
 * the enclosing mode on a stack, and the matching end restores it, so nesting works to any depth.
 * comma tracks whether the current container already holds something.
 */
package org.json.pc;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Writes one JSON text to a Writer, value by value. The mode tells what may come next: 'i' the
 * first value, 'o' a key or the end of an object, 'k' the value of a key, 'a' a value or the end
 * of an array, 'd' nothing (the text is done).
 */
public class JSONWriter {
	protected char mode;
	protected Writer writer;

	private boolean comma;
	private final ArrayList<Character> stack = new ArrayList<Character>();

	public JSONWriter(Writer w) {
		this.mode = 'i';
		this.writer = w;
	}

	private JSONWriter append(String text) throws JSONException {
		if (mode == 'o' || mode == 'd') {
			throw new JSONException("Value out of sequence.");
		}
		try {
			// Only arrays get a comma here; inside an object, key writes it before the name.
			if (comma && mode == 'a') {
				writer.write(',');
			}
			writer.write(text);
		} catch (IOException e) {
			throw new JSONException(e.getMessage());
		}
		if (mode == 'k') {
			mode = 'o';
		} else if (mode == 'i') {
			mode = 'd';
		}
		comma = true;
		return this;
	}

	private JSONWriter push(char kind, String open) throws JSONException {
		// The bracket is first written as a value of the enclosing context, so object() at the
		// start moves the outer mode to 'd' before 'd' is stacked; a second top-level value then
		// throws.
		append(open);
		stack.add(mode);
		mode = kind;
		comma = false;
		return this;
	}

	private JSONWriter pop(char kind, String close) throws JSONException {
		if (mode != kind) {
			throw new JSONException("Misplaced end.");
		}
		try {
			writer.write(close);
		} catch (IOException e) {
			throw new JSONException(e.getMessage());
		}
		mode = stack.remove(stack.size() - 1);
		// The closed container counts as an item, so a following sibling gets a comma.
		comma = true;
		return this;
	}

	public JSONWriter array() throws JSONException {
		return push('a', "[");
	}

	public JSONWriter endArray() throws JSONException {
		return pop('a', "]");
	}

	public JSONWriter object() throws JSONException {
		return push('o', "{");
	}

	public JSONWriter endObject() throws JSONException {
		return pop('o', "}");
	}

	public JSONWriter key(String key) throws JSONException {
		if (key == null || mode != 'o') {
			throw new JSONException("Misplaced key.");
		}
		try {
			// object().key("a").value(1).key("b").array().value(true).endArray().endObject()
			// writes {"a":1,"b":[true]}.
			writer.write((comma ? "," : "") + org.json.JSONObject.quote(key) + ":");
		} catch (IOException e) {
			throw new JSONException(e.getMessage());
		}
		mode = 'k';
		return this;
	}

	public JSONWriter value(boolean b) throws JSONException {
		return append(b ? "true" : "false");
	}

	public JSONWriter value(double d) throws JSONException {
		return value(Double.valueOf(d));
	}

	public JSONWriter value(long l) throws JSONException {
		return append(Long.toString(l));
	}

	public JSONWriter value(Object o) throws JSONException {
		if (o == null) {
			return append("null");
		} else if (o instanceof JSONString) {
			return append(((JSONString) o).toJSONString());
		} else if (o instanceof Number) {
			return append(org.json.JSONObject.numberToString((Number) o));
		} else if (o instanceof Boolean || o instanceof org.json.JSONObject || o instanceof org.json.JSONArray) {
			return append(o.toString());
		}
		// Any other object is written as its quoted toString.
		return append(org.json.JSONObject.quote(o.toString()));
	}
}
