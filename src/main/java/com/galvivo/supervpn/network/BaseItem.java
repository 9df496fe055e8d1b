/*
 * Base for records whose fields are addressed by integer keys, each key being a tag name's index
 * in the array given to the constructor.
 */
package com.galvivo.supervpn.network;

import android.content.Context;

public abstract class BaseItem {
	private String[] tagNames = null;

	public BaseItem(String[] tagNames) {
		this.tagNames = tagNames;
	}

	public abstract String getId();

	public abstract BaseItem item();

	public abstract void add(int key, String value);

	public abstract String getValue(int key);

	public abstract String[] getTagTexts(Context context);

	/**
	 * Returns the first matching index, or -1 when the name is absent or no names were given.
	 */
	public int getKey(String tagName) {
		if (tagNames != null) {
			for (int i = 0; i < tagNames.length; i++)
				if (tagName.equals(tagNames[i]))
					return i;
		}
		return -1;
	}

	public int getTagLength() {
		return tagNames.length;
	}
}
