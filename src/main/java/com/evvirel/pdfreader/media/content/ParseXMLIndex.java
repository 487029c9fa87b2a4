package com.evvirel.pdfreader.media.content;

import android.util.Log;

import com.evvirel.pdfreader.AsyncTask;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the table-of-contents XML into section name -> articles, in document order. All
 * parsing happens in the constructor.
 */
public class ParseXMLIndex {
	
	public LinkedHashMap<String, ArrayList<Article>> indexHashMap = new LinkedHashMap<String, ArrayList<Article>>();
	
	SAXParser saxParser;
	
	String TAG = "MyLog XMLIndex";
	
	private String hash;
	
	public ParseXMLIndex(String _hash) {
		hash = _hash;
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();

			saxParser = parserFactory.newSAXParser();
			
			DefaultHandler handler = new DefaultHandler() {
				boolean bfname = false;
				boolean bauthor = false;
				boolean bdescription = false;
				boolean bpage = false;
				boolean bsection = false;
				boolean barticle = false;
				// The section and article flags are consumed by the next characters() call, whatever
				// element that text belongs to. A text field takes every chunk of its element's text
				// (the parser may split it, as at an entity), until the element ends.
				String currentSectionName = "";
				
				// external entities are never loaded
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
				
				public void startElement(String uri, String localName,
						String qName, Attributes atr) throws SAXException {
					System.out.println("Start Element :" + qName);
					if (qName.equalsIgnoreCase("section")) {
						// The section name is the first attribute, whatever it is called. A
						// section with no attributes gets a null key.
						currentSectionName=atr.getValue(0);
						bsection = true;
					}
					if (qName.equalsIgnoreCase("article")) {
						barticle = true;
					}
					if (qName.equalsIgnoreCase("name")) {
						bfname = true;
					}
					if (qName.equalsIgnoreCase("author")) {
						bauthor = true;
					}
					if (qName.equalsIgnoreCase("description")) {
						bdescription = true;
					}
					if (qName.equalsIgnoreCase("page")) {
						bpage = true;
					}
				}

				public void endElement(String uri, String localName,
						String qName) throws SAXException {
					System.out.println("End Element :" + qName);
					if (qName.equalsIgnoreCase("name")) {
						bfname = false;
					}
					if (qName.equalsIgnoreCase("author")) {
						bauthor = false;
					}
					if (qName.equalsIgnoreCase("description")) {
						bdescription = false;
					}
					if (qName.equalsIgnoreCase("page")) {
						bpage = false;
					}
				}
				
				public void characters(char ch[], int start, int length) throws SAXException {
					if (bsection) {
						// put replaces any existing list, so for two sections with the same name
						// only the later one's articles remain.
						indexHashMap.put(currentSectionName, new ArrayList<Article>());
						bsection = false;
						
					}
					if (barticle) {
						// An article before any section looks up the "" key and throws. Parsing
						// then stops and the map keeps what was read so far.
						indexHashMap.get(currentSectionName).add(new Article());
						barticle = false;
						
					}
					if (bfname) {						
						System.out.println("Name : "
								+ new String(ch, start, length));
						// Text fields always go to the last article of the current section.
						Article article = indexHashMap.get(currentSectionName).get(indexHashMap.get(currentSectionName).size() - 1);
						article.name = (article.name == null ? "" : article.name) + new String(ch, start, length);
					}
					if (bauthor) {
						System.out.println("author: "
								+ new String(ch, start, length));
						Article article = indexHashMap.get(currentSectionName).get(indexHashMap.get(currentSectionName).size() - 1);
						article.author = (article.author == null ? "" : article.author) + new String(ch, start, length);
					}
					if (bdescription) {
						System.out.println("description : "
								+ new String(ch, start, length));
						Article article = indexHashMap.get(currentSectionName).get(indexHashMap.get(currentSectionName).size() - 1);
						article.description = (article.description == null ? "" : article.description) + new String(ch, start, length);
					}
					if (bpage) {
						System.out.println("page : "
								+ new String(ch, start, length));
						Article article = indexHashMap.get(currentSectionName).get(indexHashMap.get(currentSectionName).size() - 1);
						article.page = (article.page == null ? "" : article.page) + new String(ch, start, length);
					}
				}				
								
			};
			String tocPath= Dependence.BASE_DIR + Dependence.PUB_ID + "/"+ hash + "/" + hash + "_toc.xml";
			File f = new File(tocPath);
			// The download runs in the background and parse does not wait for it. If the file is
			// still absent, parse throws, the catch below logs it and the map stays empty.
			if (!f.exists()) checkIndexContent();
			// SAXParser.parse(String) takes a URI, not a plain path.
			tocPath = "file://"+tocPath;
			saxParser.parse(tocPath, handler);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, e.toString());
		}
	}
	
	/**
	 * Downloads the toc file for this hash to the same path the constructor reads.
	 * FileOutputStream does not create dirRoot, so the issue directory must already exist. Every
	 * error is only logged, and a failed download removes its file.
	 */
	private void checkIndexContent() {
		new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
		
					try {
						String serverUrlS = 
							"http://api.mediahost.example/v2/download2.php?code=@HASH&type=one_xml_toc"						
								.replace("@HASH", hash);
						
						
						URL url = new URL(serverUrlS);
						try {
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.setRequestMethod("GET");
							urlConnection.setDoOutput(true);
							// connect
							urlConnection.setConnectTimeout(5000);
							urlConnection.connect();

							// set the path where we want to save the file
							File dirRoot= new File(Dependence.BASE_DIR + Dependence.PUB_ID +"/"+hash);
							//create a new file, to save the downloaded file
							File file = new File(dirRoot, hash + "_toc.xml");
							
							FileOutputStream fileOutput = new FileOutputStream(file);
							try {
								// Stream used for reading the data from the internet

								InputStream inputStream = urlConnection.getInputStream();

								// create a buffer...
								byte[] buffer = new byte[1024];
								int bufferLength = 0;

								while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
									fileOutput.write(buffer, 0, bufferLength);
								}
								inputStream.close();
							} catch (Exception ex) {
								// A failed download leaves no file, so the next open downloads it again.
								fileOutput.close();
								file.delete();
								throw ex;
							} finally {
								//close the output stream when complete //
								fileOutput.close();
								urlConnection.disconnect();
							}
						} catch (Exception ex) {
							Log.d(TAG, ex.toString());
						}
					} catch (Exception ex) {
						Log.d(TAG, ex.toString());
					}

					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					Log.d(TAG, "checkIndexContent complete");
					super.onPostExecute(result);
				}

			}.execute();
	}
}
