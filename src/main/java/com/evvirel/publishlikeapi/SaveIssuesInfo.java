/*
 * Writes one publication's issues as an XML catalogue to "catalogue.xml" in that publication's
 * folder under Dependence.BASE_DIR. The issues are fetched from the PublicationAPI singleton by
 * publication hash and do not come from the caller. The output has a catalogue root, a publication
 * element with an id attribute and an empty title, then one issue element per issue with its text
 * fields, favourite flag, numeric status and date.
 */
package com.evvirel.publishlikeapi;

import android.util.Log;
import android.util.Xml;

import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class SaveIssuesInfo {
    private String issue = "issue";
    /**
     * Both this and the id field are "id": this one names each issue's child element, and id names
     * the publication's attribute.
     */
    private String hash = "id";
    private String title = "title";
    private String month = "month";
    private String year = "year";
    private String headline = "headline";
    private String price = "price";
    private String description = "story";
    private String issueNum = "issuenum";
    private String favorite = "favorite";
    private String state = "statusOfIssue";
    private String publication = "publication";
    private String id = "id";
    private String date = "date";

    /**
     * Returns "" if serialisation throws, and saveToFile then writes that empty string as the
     * file.
     */
    private String buildXml(ArrayList<IssueInfo> issuesInfo, String pub_id) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", "catalogue");
            xmlSerializer.startTag("", publication);
            xmlSerializer.attribute("", id, pub_id);
            xmlSerializer.startTag("", title);
            xmlSerializer.endTag("", title);

            for (IssueInfo info : issuesInfo) {
                xmlSerializer.startTag("", issue);
                xmlSerializer.startTag("", hash);
                xmlSerializer.text(info.hash);
                xmlSerializer.endTag("", hash);
                xmlSerializer.startTag("", title);
                // Null text fields are written as empty elements, so each issue keeps the same set
                // of child tags.
                xmlSerializer.text(info.title == null ? "" : info.title);
                xmlSerializer.endTag("", title);
                xmlSerializer.startTag("", price);
                xmlSerializer.text(info.price);
                xmlSerializer.endTag("", price);
                xmlSerializer.startTag("", month);
                xmlSerializer.text(info.month == null ? "" : info.month);
                xmlSerializer.endTag("", month);
                xmlSerializer.startTag("", year);
                xmlSerializer.text(info.year == null ? "" : info.year);
                xmlSerializer.endTag("", year);
                xmlSerializer.startTag("", headline);
                xmlSerializer.text(info.headline == null ? "" : info.headline);
                xmlSerializer.endTag("", headline);
                xmlSerializer.startTag("", description);
                xmlSerializer.text(info.description == null ? "" : info.description);
                xmlSerializer.endTag("", description);
                xmlSerializer.startTag("", issueNum);
                xmlSerializer.text(info.number == null ? "" : info.number);
                xmlSerializer.endTag("", issueNum);

                xmlSerializer.startTag("", favorite);
                xmlSerializer.text(String.valueOf(info.favorite));
                xmlSerializer.endTag("", favorite);

                xmlSerializer.startTag("", state);
                // The status is stored as its integer value, and favorite as "true" or "false".
                xmlSerializer.text(String.valueOf(info.statusOfIssue));
                xmlSerializer.endTag("", state);

                xmlSerializer.startTag("", date);
                xmlSerializer.text(String.valueOf(info.date));
                Log.d("Data Save", "=" + info.date);
                xmlSerializer.endTag("", date);

                xmlSerializer.endTag("", issue);
            }
            xmlSerializer.endTag("", publication);
            xmlSerializer.endTag("", "catalogue");
            xmlSerializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns true whichever branch runs.
     */
    public boolean saveToFile() {
        if ("".isEmpty()) {
            saveToFile(Dependence.PUB_ID);
        } else {
            for (Publication pub : PublicationAPI.getInstance().getPublicationList()) {
                saveToFile(pub.hash);
            }
        }
        return true;
    }

    public void saveToFile(String publication) {
        ArrayList<IssueInfo> issuesInfo = PublicationAPI.getInstance().getPublicationIssues(publication);
        String xmlArchive = buildXml(issuesInfo, publication);
        String pubPath = Dependence.BASE_DIR + publication + "/";
        // ContentManager.checkDir is called on the publication folder before the file is written
        // into it.
        ContentManager.checkDir(pubPath);
        String path = pubPath + "catalogue.xml";
        ContentManager.writeFile(xmlArchive, path);
    }

}
