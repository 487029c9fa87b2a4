/*
 * Saves and restores per-document reader state as an XML file: the bookmark flag of each page and
 * the last page opened. The pages map comes from the caller, and loadInfo writes bookmark flags
 * into its Page objects, so the map must already hold every index the file names. saveInfo
 * serialises the map and lastPage with XmlSerializer and writes the text through ContentManager.
 */
package com.evvirel.pdfreader;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.evvirel.utils.ContentManager;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class DocumentInfo {
	
	private HashMap<Integer, Page> pages;
	private Integer lastPage;
	private String xmlPath;
	
	public DocumentInfo(String path, HashMap<Integer, Page> pages, int lastPage) {
		this.pages = pages;
		this.lastPage = lastPage;
		
		// The path is joined without adding a separator, so it must already end with one: a
		// directory path "dir/" gives "dir/info.xml".
		xmlPath = path + "info.xml";
	}
	
	public void setLastPage(int index) {
		lastPage = index;
	}
	
	public int getLastPage() {
		return lastPage;
	}

	public void loadInfo() {
		if (ContentManager.checkFile(xmlPath)) {
			File file = new File(xmlPath);


			if (file.exists()) {
				String xmlInfo = ContentManager.readFile(xmlPath);
				parseXmlInfo(xmlInfo);
			}
		}
	}

	private void parseXmlInfo(String xmlInfo) {
		RootElement root = new RootElement("document");

		// android.sax calls this listener at each page element's start tag. Boolean.valueOf yields
		// false for any value other than "true" (ignoring case).
		Element page = root.getChild("page");
		System.out.println();
		page.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				int pageIndex = Integer.valueOf(attributes.getValue("index"));

				// An index missing from the map makes get return null and the call throw. The
				// exception is caught below and parsing stops, though pages handled before it keep
				// their new flags.
				pages.get(pageIndex).setBookmark(Boolean.valueOf(attributes
						.getValue("bookmark")));
			}

		});

		Element _lastPage = root.getChild("lastPage");

		_lastPage.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				// A later lastPage element overwrites an earlier one.
				lastPage = Integer.valueOf(attributes.getValue("index"));
			}

		});

		try {
			Xml.parse(xmlInfo, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String buildInfoXml() {
		String result = "";

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

			try {
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);

				serializer.startTag("", "document");


				// Pages are written in HashMap iteration order. Parsing looks each page up by its
				// index attribute, so this order does not matter when reading.
				for (Page page : pages.values()) {
					System.out.println();
					serializer.startTag("", "page");

					serializer.attribute("", "index",
							String.valueOf(page.index));

					serializer.attribute("", "bookmark",
							String.valueOf(page.isBookmarked()));

					serializer.endTag("", "page");
				}

				serializer.startTag("", "lastPage");

				serializer.attribute("", "index", String.valueOf(lastPage));

				serializer.endTag("", "lastPage");

				serializer.endTag("", "document");

				serializer.endDocument();

				// If serialisation throws, result stays empty and saveInfo writes that empty text
				// to the file.
				result = writer.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		return result;
	}

	public void saveInfo() {
		String xmlInfo = buildInfoXml();
		ContentManager.writeFile(xmlInfo, xmlPath);
	}
	
	

}
