/*
 * Reads an XML stream with a pull parser and returns a map that holds the text of hashToken and
 * issueId elements under those same key names.
 */
package com.evvirel.billing;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerResponsePullParser {
	private InputStream document = null;
	public static final String ISSUEID = "issueId";
	public static final String HASHTOKEN = "hashToken";

	public ServerResponsePullParser(InputStream document) {
		this.document = document;
	}

	/**
	 * Tag names match case-insensitively, a repeated tag overwrites the earlier value, and a
	 * missing tag leaves its key absent. The stream is closed after a complete parse, so each
	 * instance can parse only once.
	 */
	public HashMap<String, String> parse() throws XmlPullParserException, IOException {
		HashMap<String, String> result = new HashMap<String, String>();

		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser detect the encoding from the document.
		parser.setInput(document, null);

		int event = parser.getEventType();
		boolean done = false;

		while (event != XmlPullParser.END_DOCUMENT && !done) {
			switch (event) {
				case XmlPullParser.START_TAG: {
					if (HASHTOKEN.equalsIgnoreCase(parser.getName())) {
						// nextText reads the element's text and moves to its end tag; it throws if
						// the element contains child elements.
						result.put(HASHTOKEN, parser.nextText());
					} else if (ISSUEID.equalsIgnoreCase(parser.getName())) {
						result.put(ISSUEID, parser.nextText());
					}
					break;
				}
			}
			event = parser.next();
		}
		document.close();
		return result;
	}

}
