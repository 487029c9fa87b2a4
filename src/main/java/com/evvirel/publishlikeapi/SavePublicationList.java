/*
 * Writes the list of publications as XML to Dependence.MAGAZINE_LIST_PATH. The list comes from
 * PublicationAPI.getPublicationList, which may fill the list as a side effect. Each publication
 * element holds name, id and editor_email; a null editor_email is written as an empty element.
 */
package com.evvirel.publishlikeapi;

import android.util.Xml;

import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class SavePublicationList {
    private static String buildXml(ArrayList<Publication> publicationList) {
        String list = "list";
        String publication = "publication";
        String name = "name";
        String editorEmail = "editor_email";
        String hash = "id";


        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", "catalogue");
            xmlSerializer.startTag("", list);

            for (Publication pub : publicationList) {
                xmlSerializer.startTag("", publication);
                xmlSerializer.startTag("", name);
                xmlSerializer.text(pub.name);
                xmlSerializer.endTag("", name);
                xmlSerializer.startTag("", hash);
                xmlSerializer.text(pub.hash);
                xmlSerializer.endTag("", hash);
                xmlSerializer.startTag("", editorEmail);
                xmlSerializer.text(pub.editor_email == null ? "" : pub.editor_email);
                xmlSerializer.endTag("", editorEmail);
                xmlSerializer.endTag("", publication);
            }
            xmlSerializer.endTag("", list);
            // XmlSerializer.endDocument closes tags still open, so the catalogue root is closed
            // here without its own endTag.
            xmlSerializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when serialisation throws; an empty string is then written to the file.
        return "";
    }

    public static void saveToFile() {
        ArrayList<Publication> publicationList = PublicationAPI.getInstance().getPublicationList();
        String xmlArchive = buildXml(publicationList);

        ContentManager.writeFile(xmlArchive, Dependence.MAGAZINE_LIST_PATH);
    }
}
