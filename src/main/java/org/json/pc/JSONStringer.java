package org.json.pc;

import java.io.StringWriter;

public class JSONStringer extends JSONWriter {
	/**
	 * Make a fresh JSONStringer. It can be used to build one JSON text.
	 */
	public JSONStringer() {
		// The whole text is buffered in memory and read back by toString.
		super(new StringWriter());
	}

	/**
	 * Return the JSON text. This method is used to obtain the product of the
	 * JSONStringer instance. It will return null if the construction of the
	 * JSON text has not been completed.
	 * 
	 * @return The JSON text.
	 */
	@Override
	public String toString() {
		// Partial text is never returned; null until the outermost value is closed.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
