/*
 * Bundles an integer code, an index, a text label and any payload object; serializing it also
 * needs a serializable payload.
 */
package com.zenvonia.BaseESNApp;

import java.io.Serializable;

public class TaggedValue implements Serializable {
	public int code = 0;
	public String label = "";
	public int index = 0;
	public Object payload = null;

	public TaggedValue(int code, int index, String label, Object payload) {
		this.code = code;
		this.index = index;
		this.label = label;
		this.payload = payload;
	}
}
