package com.zenvonia.BaseESNApp;

import java.io.Serializable;

/**
 * A code, index, label and payload tuple; Serializable so it can be stored or passed in a Bundle.
 */
public class TaggedValue implements Serializable {
	public int code = 0;
	public String label = "";
	public int index = 0;
	public Object payload = null;

	public TaggedValue(int c, int i, String l, Object p) {
		this.code = c;
		this.index = i;
		this.label = l;
		this.payload = p;
	}
}
