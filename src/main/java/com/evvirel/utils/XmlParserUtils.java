/*
 * Creates namespace-aware XmlPullParser instances from several sources: text downloaded from a
 * URL, an in-memory string, a file on disk, or a compiled XML resource. The download and string
 * paths fall back to prepareXppForLocalFile when their input cannot be used.
 */
package com.evvirel.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.evvirel.archive.download.services.DownloadTextTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.concurrent.ExecutionException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParserUtils {
	
	public static XmlPullParser prepareXppForXmlResult (String url, String paramsXML) {
		
		DownloadTextTask mytask = new DownloadTextTask(url);
		mytask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		XmlPullParser xpp = null;
		try {
			XmlPullParserFactory xmlPPF = XmlPullParserFactory.newInstance();
			xmlPPF.setNamespaceAware(true);
			xpp = xmlPPF.newPullParser();
			// get() blocks the calling thread until the download task finishes.
			String xmlResult = mytask.get();
			if(xmlResult != null) {
				xpp.setInput(new StringReader (xmlResult));
			} else if (!mytask.getFinishStatus()) {
				// download failed, fall back to the local copy
				xpp = prepareXppForLocalFile(paramsXML);
			}
			// Reached on success or after the fallback; any of the caught exceptions leads to the
			// null return below instead.
			return xpp;
		} catch (InterruptedException e) {
			Log.d("MyLog InterruptedException", e.toString());
		} catch (ExecutionException e) {
			Log.d("MyLog ExecutionException", e.toString());
		} catch (XmlPullParserException e) {
			Log.d("MyLog XmlPullParserException", e.toString());
		}
		return null;
	}
	public static XmlPullParser prepareXppFromString(String xmlString, String paramsXML) {
		XmlPullParser xpp = null;
		
		try {
			XmlPullParserFactory xmlPPFactory = XmlPullParserFactory.newInstance();
			xmlPPFactory.setNamespaceAware(true);
			xpp = xmlPPFactory.newPullParser();
			// A null xmlString makes the StringReader constructor throw NullPointerException. Both
			// catches then substitute a parser for the local file at paramsXML.
			xpp.setInput(new StringReader (xmlString));
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
            xpp = prepareXppForLocalFile(paramsXML);
		} catch (NullPointerException e) {
			e.printStackTrace();
            xpp = prepareXppForLocalFile(paramsXML);
        }
		return xpp;
	}
	
	public static XmlPullParser prepareXppForLocalFile (String path) {
		XmlPullParser xpp = null;
		// A missing file returns null without an exception, and any failure while opening the file
		// or setting up the parser also returns null. A null encoding lets the parser detect the
		// encoding from the document.
		if(!new File(path).exists()) {
			xpp = null;
		} else {
			try {
				XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
				xmlFactoryObject.setNamespaceAware(true);
				xpp = xmlFactoryObject.newPullParser();
				File myXML = new File(path);
				FileInputStream fileXML = new FileInputStream(myXML);
				xpp.setInput(fileXML, null);
			} catch (Exception e) {
				Log.d("MyLog", e.toString());
				xpp = null;
			}
		}
		
			return xpp;
	}
	public static XmlPullParser prepareResoursesXml (int id) {
		// Relies on the application instance from MyApp, so it works only once MyApp has been
		// constructed, and id must name an XML resource.
		return MyApp.getContext().getResources().getXml(id);
	}
}
