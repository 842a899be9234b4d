/*
 * Lets a class supply its own JSON text through toJSONString.
 */
package org.json.pc;

public interface JSONString {
	public String toJSONString();
}
