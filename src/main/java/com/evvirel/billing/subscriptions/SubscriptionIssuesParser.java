/*
 * Turns a server reply into a list of issue ID strings by collecting every non-blank XML text
 * node, or returns null when the reply is the literal "false".
 */
package com.evvirel.billing.subscriptions;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubscriptionIssuesParser {

	public static final String ROOT_TAG = "subscription_issues_list";
	public static final String ISSUE_TAG = "issueID";
	private String input = null;

	public SubscriptionIssuesParser(String input) {
		this.input = input;
	}

	public ArrayList<String> parseIssuesArray() {
		ArrayList<String> array = new ArrayList<String>();
		// The literal "false" maps to null, which callers can tell apart from an empty list of
		// issues.
		if (input.equals("false")) {
			array = null;
		} else {
			XmlPullParser parser;
			try {
				parser = Xml.newPullParser();
				parser.setInput(new StringReader(input));
				// The event type is checked before advancing, so the first event is inspected as
				// well, and text inside any element is taken, e.g. <list><issueID> 12
				// </issueID></list> gives ["12"].
				while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					switch (parser.getEventType()) {
					case XmlPullParser.TEXT:
						if (parser.getText() != null && !parser.getText().trim().equals("")) {
							array.add(parser.getText().trim());
						}
						break;
					}
					parser.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return array;
	}
}
