package com.evvirel.pdfreader;

/**
 * A link area that opens an address outside the document.
 */
public class LinkInfoExternal extends LinkInfo {

	public final String url;

	public LinkInfoExternal(float l, float t, float r, float b, String url) {
		super(l, t, r, b);
		this.url = url;
	}
}
