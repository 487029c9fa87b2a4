/*
 * Builds the list of available publications from the magazine-list XML, fetched from a fixed URL
 * with a local copy at MAGAZINE_LIST_PATH. Each publication element opens a new Publication, and
 * id, name and editor_email text fills the one opened last. Unlike the issue parser, any failure
 * returns null instead of a partial list.
 */
package com.evvirel.publishlikeapi;

import com.evvirel.utils.Dependence;
import com.evvirel.utils.XmlParserUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParseMagazineList {

	public static ArrayList<Publication> parseList(){

		ArrayList<Publication> magazines = null;

		String publication = "publication";
		String name = "name";
		String hash = "id";
		String editor_email = "editor_email";

		String currentTag = "";

		XmlPullParser xpp;

		magazines = new ArrayList<Publication>();

		xpp = XmlParserUtils.prepareXppForXmlResult("http://api.reader-catalog.example/v2/download2.php?code=&type=magazineslist_xml", Dependence.MAGAZINE_LIST_PATH);
		// Without a parser there is no list at all, and callers get null rather than an empty
		// list.
		if(xpp == null) return null;

		try {
			while(xpp.getEventType() != XmlPullParser.END_DOCUMENT) {

				switch(xpp.getEventType()) {
					case XmlPullParser.START_TAG: {
						currentTag=xpp.getName();
						if(currentTag.equals(publication)) {
							Publication p = new Publication();
							magazines.add(p);
						}
						break;
					}
					case XmlPullParser.END_TAG: {
						// Text between elements (indentation) belongs to no field.
						currentTag = "";
						break;
					}
					case XmlPullParser.TEXT: {
						if(currentTag.equals(hash)) {
							// The id becomes Publication.hash and must be a single path segment. A
							// rejected id leaves hash unset.
							if(xpp.getText()!=null && !xpp.getText().equals("\n") && isPathSegment(xpp.getText())) {

								magazines
										.get(magazines.size()-1)
										.hash = xpp.getText();
							}
						}
						else if(currentTag.equals(name)) {
							if(xpp.getText()!=null && !xpp.getText().equals("\n")) {
								magazines
										.get(magazines.size()-1)
										.name = xpp.getText();
							}
						}
						else if(currentTag.equals(editor_email)) {
							if(xpp.getText()!=null && !xpp.getText().equals("\n")) {
								magazines
										.get(magazines.size()-1)
										.editor_email = xpp.getText();
							}
						}
						break;
					}
				}
				// Advancing after the switch means the starting event is processed before the
				// first next().
				xpp.next();
			}
		} catch (XmlPullParserException e) {
			// A parse or read error throws away the publications read so far.
			magazines = null;
			e.printStackTrace();
		} catch (IOException e) {
			magazines = null;
			e.printStackTrace();
		}
		return  magazines;
	}

	private static boolean isPathSegment(String value) {
		return !value.contains("/") && !value.contains("\\") && !value.contains("\0")
				&& !value.trim().equals("..") && !value.trim().equals(".");
	}
}
