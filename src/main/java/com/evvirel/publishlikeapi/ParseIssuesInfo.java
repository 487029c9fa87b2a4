/*
 * Reads a publication's issue catalogue XML into IssueInfo lists and merges locally saved
 * per-issue state into issues that are already loaded. The constructor fixes the request URL and
 * the local catalogue path from the publication code. Both list parsers walk pull-parser events
 * the same way: they open a new IssueInfo on each issue tag and route text by the name of the tag
 * opened last. parseLocalFile instead finds existing issues through PublicationAPI by id and
 * overwrites their favorite, media and state fields, so it has an effect only after those issues
 * are loaded. sortDirect is the one value kept between calls, and only the URL-based parser sets
 * it.
 */
package com.evvirel.publishlikeapi;

import android.util.Log;

import com.evvirel.utils.Dependence;
import com.evvirel.utils.XmlParserUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParseIssuesInfo {
    /**
     * Publication code copied into every IssueInfo created here. It stays null when the
     * constructor receives null.
     */
    private String publication;
    private String sortDirect;

    /**
     * Tag names matched against element names. The id element fills IssueInfo.hash, and story
     * fills description.
     */
    private String issue = "issue";
    private String hash = "id";
    private String title = "title";
    private String month = "month";
    private String year = "year";
    private String headline = "headline";
    private String price = "price";
    private String description = "story";
    private String issueNum = "issuenum";

    /**
     * Tag names of the saved per-issue state that parseLocalFile reads.
     */
    private String favorite = "favorite";
    private String state = "statusOfIssue";
    private String readyWithoutMedia = "readyWithoutMedia";

    private String sortDirectTag = "sort_direct";

    private String date = "date";


    /**
     * The constructor replaces PUB_ID with the publication code.
     */
    private String requestText = "https://api.reader-catalog.example/v2/publishlike.api.php?code=PUB_ID&type=xmllist";
    private String xmlPath;

    private String TAG = "MyLog ParseIssuesInfo";

    /**
     * With a null publication nothing is set: the URL keeps its placeholder and xmlPath stays
     * null.
     */
    public ParseIssuesInfo(String publication) {
        if (publication != null) {
            this.publication = publication;
            requestText = requestText.replace("PUB_ID", publication);
            // Local catalogue path BASE_DIR/publication/catalogue.xml, which all three parsers
            // use.
            xmlPath = Dependence.BASE_DIR + publication + "/" + "catalogue.xml";
            Log.d("Data parse", "parseXMLInfoAboutPublication");
        }
    }

    /**
     * Each <issue> start tag appends a new IssueInfo, and later text goes into the last one
     * appended, so fields must follow their issue tag. currentTag is cleared on end tags, so
     * text between elements is not routed to the element before it. On a parser or IO error the
     * issues parsed so far are returned.
     */
    public ArrayList<IssueInfo> parseXMLInfoAboutPublication(boolean network) {
        Log.d("Data parse", "parseXMLInfoAboutPublication");
        String currentTag = "";
        ArrayList<IssueInfo> issuesInfo = new ArrayList<>();

        try {
            // The helper receives both the request URL and the local path. A null parser skips the
            // loop, and the empty list is returned.
            XmlPullParser xpp = XmlParserUtils.prepareXppForXmlResult(requestText, xmlPath);
            if (xpp != null) {
                // The current event is read before each step and next() advances after it, so the
                // first event is handled as well and the loop stops at END_DOCUMENT.
                for (; xpp.getEventType() != XmlPullParser.END_DOCUMENT; xpp.next()) {
                    switch (xpp.getEventType()) {
                        case XmlPullParser.START_TAG:
                            currentTag = xpp.getName();
                            // Each issue element starts a new entry tagged with this publication,
                            // and the text handlers below always write into the last entry.
                            if (xpp.getName().equals(issue)) {
                                IssueInfo issueInfo = new IssueInfo();
                                issueInfo.publication = publication;
                                issuesInfo.add(issueInfo);
                            }
                            if (xpp.getName().equals(sortDirectTag)) {
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            // Text between elements (indentation) belongs to no field.
                            currentTag = "";
                            break;

                        case XmlPullParser.TEXT:
                            // Every field handler takes the last entry in the list, so id, month
                            // and similar tags are expected inside an issue element; only title
                            // checks that the list is non-empty.
                            if (currentTag.equals(hash)) {
                                // An id is kept only if it is not a bare newline and is a single
                                // path segment, since IssueInfo builds directory and file names
                                // from the hash. A rejected id leaves hash null.
                                if (xpp.getText() != null && !xpp.getText().equals("\n") && isPathSegment(xpp.getText())) {
                                    issuesInfo.get(issuesInfo.size() - 1).hash = xpp.getText();
                                }
                            }
                            if (currentTag.equals(title)) {
                                if (issuesInfo.size() != 0) {
                                    if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                        issuesInfo.get(issuesInfo.size() - 1).title = xpp.getText();
                                    }
                                }
                            }
                            if (currentTag.equals(month)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                    issuesInfo.get(issuesInfo.size() - 1).month = xpp.getText();
                                }
                            }
                            if (currentTag.equals(year)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                    issuesInfo.get(issuesInfo.size() - 1).year = xpp.getText();
                                }
                            }
                            if (currentTag.equals(headline)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                    issuesInfo.get(issuesInfo.size() - 1).headline = xpp.getText();
                                }
                            }
                            if (currentTag.equals(description)) {
                                // Story text also skips a double newline, not just a single one.
                                if (xpp.getText() != null && !xpp.getText().equals("\n")&& !xpp.getText().equals("\n\n")) {
                                    issuesInfo.get(issuesInfo.size() - 1).description = xpp.getText();
                                }
                            }
                            if (currentTag.equals(issueNum)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                    issuesInfo.get(issuesInfo.size() - 1).number = xpp.getText();
                                }
                            }
                            if (currentTag.equals(price)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                    // Price is trimmed so that addInitialInfo can compare it with
                                    // "0".
                                    issuesInfo.get(issuesInfo.size() - 1).price = xpp.getText().trim();
                                }
                            }
                            if (currentTag.equals(date)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                    String d=xpp.getText().trim();
                                    // Text that getDate cannot parse gives the current time rather
                                    // than an error.
                                    issuesInfo.get(issuesInfo.size() - 1).date = getDate(d);
                                }
                            }
                            if (currentTag.equals(sortDirectTag)) {
                                if (xpp.getText() != null) {
                                    // The value is kept on the parser rather than on an issue, and
                                    // getSortDirect reads it back. Unlike the fields above, it has
                                    // no newline filter.
                                    sortDirect = xpp.getText();
                                }
                            }
                            break;
                    }
                }
                Log.d(TAG, "END_DOCUMENT");
            }
        } catch (XmlPullParserException e) {
            Log.d(TAG, e.toString());
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }

        return issuesInfo;
    }

    /**
     * Parses an XML string the caller already holds. Unlike the URL-based parser, it reads no
     * description or sort_direct, and it skips blank dates, so such issues keep a null date
     * instead of the current time.
     */
    public ArrayList<IssueInfo> parseXmlInfoAboutPublication(String toParse) {
        Log.d("Data parse", "parseXMLInfoAboutPublication 2 ");
        String currentTag = "";
        ArrayList<IssueInfo> issuesInfo = new ArrayList<>();

        try {
            XmlPullParser xpp = XmlParserUtils.prepareXppFromString(toParse, xmlPath);

            if (xpp != null) {
                for (; xpp.getEventType() != XmlPullParser.END_DOCUMENT; xpp.next()) {
                    switch (xpp.getEventType()) {
                        case XmlPullParser.START_TAG:
                            currentTag = xpp.getName();
                            if (xpp.getName().equals(issue)) {
                                IssueInfo issueInfo = new IssueInfo();
                                issueInfo.publication = publication;
                                issuesInfo.add(issueInfo);
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            currentTag = "";
                            break;

                        case XmlPullParser.TEXT:

                            if (currentTag.equals(hash)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n") && isPathSegment(xpp.getText())) {
                                    issuesInfo.get(issuesInfo.size() - 1).hash = xpp.getText();
                                }
                            }
                            if (currentTag.equals(title)) {
                                if (issuesInfo.size() != 0) {
                                    if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                        issuesInfo.get(issuesInfo.size() - 1).title = xpp.getText();
                                    }
                                }
                            }
                            if (currentTag.equals(price)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                    issuesInfo.get(issuesInfo.size() - 1).price = xpp.getText().trim();
                                }
                            }
                            if (currentTag.equals(issueNum)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                    issuesInfo.get(issuesInfo.size() - 1).number = xpp.getText();
                                }
                            }
                            if (currentTag.equals(month)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                    issuesInfo.get(issuesInfo.size() - 1).month = xpp.getText();
                                }
                            }
                            if (currentTag.equals(year)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                    issuesInfo.get(issuesInfo.size() - 1).year = xpp.getText();
                                }
                            }
                            if (currentTag.equals(headline)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                    issuesInfo.get(issuesInfo.size() - 1).headline = xpp.getText();
                                }
                            }
                            if (currentTag.equals(date)) {
                                if (xpp.getText() != null && !xpp.getText().equals("\n")) {
                                    String d=xpp.getText().trim();
                                    // An empty trimmed date is skipped because getDate would turn
                                    // it into the current time.
                                    if(!"".equals(d)) {

                                        Log.d("Parse= ", d+ "getDate(d) "+getDate(d) +" "+issuesInfo.get(issuesInfo.size() - 1).hash);

                                        issuesInfo.get(issuesInfo.size() - 1).date = getDate(d);
                                        Log.d("Parse", "записалось "+ issuesInfo.get(issuesInfo.size() - 1).date+" "+ issuesInfo.get(issuesInfo.size() - 1).hash);
                                    }
                                }
                            }
                            break;
                    }

                }
                Log.d(TAG, "END_DOCUMENT");
            }
        } catch (XmlPullParserException e) {
            Log.d(TAG, e.toString());
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }

        return issuesInfo;
    }
    /**
     * Starts from the current time and replaces it only when d parses with the pattern "yyyy-MM-dd
     * HH:mm:ss", read in the device's default time zone. Null, empty text or a date without its
     * time part all return the current time, and the parse failure is only logged.
     */
    public Date  getDate(String d) {
        Date outdate = new Date();

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d("Data formatter 1","="+ df.format(outdate));
        // The literal-first equals cannot throw on null, so the following null check still runs
        // and rejects null.
        if (!"".equals(d) && d != null) {
            Log.d("Data parse Text()1","="+ d);
            try {
                outdate = df.parse(d);
                Log.d("Data parse Text()","="+ d+ " "+outdate);
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.d("Data parse 2","Exwption ="+ e.toString());
            }
        }
        Log.d("Data formatter 2", "=" + d + " " + df.format(outdate));
        return outdate;
    }



    /**
     * Returns true only when a parser was obtained and the document was read to its end; parser
     * and IO errors give false. The id tag must come before the fields of its issue, because it
     * picks the target issue and that target stays picked until the next id.
     */
    public boolean parseLocalFile() {
        IssueInfo issueInfo = null;

        String currentTag = "";
        boolean resultFlag = false;
        try {
            XmlPullParser xpp = XmlParserUtils.prepareXppForLocalFile(xmlPath);

            if (xpp != null) {
                for (; xpp.getEventType() != XmlPullParser.END_DOCUMENT; xpp.next()) {
                    switch (xpp.getEventType()) {
                        case XmlPullParser.START_TAG:
                            currentTag = xpp.getName();
                            break;

                        case XmlPullParser.END_TAG:
                            currentTag = "";
                            break;

                        case XmlPullParser.TEXT:
                            if (currentTag.equals(hash)) {
                                // An id that PublicationAPI does not know gives null, and the
                                // favorite, media and state values that follow it are then
                                // ignored.
                                issueInfo = PublicationAPI.getInstance().getIssueById(xpp.getText());
                            }
                            if (currentTag.equals(favorite)) {
                                // Boolean.valueOf gives true only for "true" in any letter case.
                                // Any other text, such as "1", gives false.
                                if (issueInfo != null)
                                    issueInfo.favorite = xpp.getText() != null ? Boolean.valueOf(xpp.getText()) : false;

                            }
                            if (currentTag.equals(readyWithoutMedia)) {
                                if (issueInfo != null)
                                    issueInfo.readyWithoutMedia = xpp.getText() != null ? Boolean.valueOf(xpp.getText()) : false;
                            }
                            if (currentTag.equals(state)) {
                                if (issueInfo != null) {
                                    if (xpp.getText() != null) {

                                        // A saved state is applied unless the issue is now free to
                                        // download and the saved state is READY_FOR_PURCHASE.
                                        // Current 1 with saved 0 keeps 1, while current 0 with
                                        // saved 2 becomes 2.
                                        if (issueInfo.statusOfIssue != IssueInfo.READY_FOR_DOWNLOADING
                                                || Integer.valueOf(xpp.getText()) != IssueInfo.READY_FOR_PURCHASE) {
                                            issueInfo.statusOfIssue = Integer.valueOf(xpp.getText());
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
                Log.d(TAG, "END_DOCUMENT");
                resultFlag = true;
            }
        } catch (XmlPullParserException e) {
            Log.d(TAG, e.toString());
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
        return resultFlag;
    }

    public String getSortDirect() {
        return sortDirect;
    }

    /**
     * Rejects any value that contains a slash, backslash or NUL character, or that equals "." or
     * ".." after trimming. "abc" passes, but "a/b" and " .. " do not.
     */
    private static boolean isPathSegment(String value) {
        return !value.contains("/") && !value.contains("\\") && !value.contains("\0")
                && !value.trim().equals("..") && !value.trim().equals(".");
    }
}
