/*
 * Loads the per-page media list of one issue from media/mmedia.xml under
 * Dependence.BASE_DIR/pubId/issueId into pagesMedia, keyed by zero-based page number. Parsing uses
 * android.sax path listeners. A page start creates the PageMedia, and child text listeners stash
 * values in the shared url, text, info and nameOfGallery fields. The end of each link url, video,
 * html, audio, image or gallery image then hands the stashed values to that PageMedia. The ids are
 * static, so each new instance replaces the ids every other instance sees.
 */
package com.evvirel.pdfreader.media;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.evvirel.utils.ContentManager;
import com.evvirel.utils.Dependence;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class DocumentMedia {
    public static String issueId;
    public static String pubId;
    public HashMap<Integer, PageMedia> pagesMedia = new HashMap<>();
    /**
     * Current page key while parsing. The scratch fields below carry child text to the enclosing
     * element's end listener and are never cleared, so an element that lacks a child passes on the
     * value last read.
     */
    private int pageNumber = 0;
    private String url = null;
    private String info = null;
    private String text = null;
    public String nameOfGallery;


    /**
     * Example: new DocumentMedia("7", "3") reads BASE_DIR + "3/7/media/mmedia.xml".
     */
    public DocumentMedia(String isId, String pId) {
        pubId = pId;
        issueId = isId;
        String path = Dependence.BASE_DIR + pubId + "/" + issueId + "/";
        this.loadFromXml(path + "media/mmedia.xml");
    }

    /**
     * A missing file leaves pagesMedia as it was. An existing file clears the map first, so a
     * reload replaces entries rather than merging them.
     */
    public void loadFromXml(String path) {
        File file = new File(path);
        String xml;
        if (file.exists()) {
            xml = ContentManager.readFile(path);
            pagesMedia.clear();
            this.parseMediaXml(xml);
        }
    }

    /**
     * ************
     * TAGS
     * **********
     */
    static final String ISSUE_TAG = "issue";
    static final String PAGE_TAG = "page";
    static final String LINK_TAG = "link";
    static final String AUDIO_TAG = "audio";
    static final String VIDEO_TAG = "video";
    static final String IMAGE_TAG = "image";
    static final String HTML_TAG = "html";
    static final String GALLERY = "gallery";

    private void parseMediaXml(String xml) {
        // Null or empty text parses nothing, which leaves the map empty after the clear in
        // loadFromXml.
        if (xml != null && !xml.equalsIgnoreCase("")) {
            // create roottag

            RootElement root = new RootElement(ISSUE_TAG);
            Element page = root.getChild(PAGE_TAG);
            Element link = page.getChild(LINK_TAG);
            Element video = page.getChild(VIDEO_TAG);
            Element audio = page.getChild(AUDIO_TAG);
            Element html = page.getChild(HTML_TAG);
            Element image = page.getChild(IMAGE_TAG);
            Element gallery = page.getChild(GALLERY);
            // Gallery images match the path page/gallery/image, not page/image, so they never
            // trigger the standalone image listener.
            Element imageOfGallery = gallery.getChild(IMAGE_TAG);

            page.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    // XML numbers are one-based: number="3" is stored under key 2. A duplicate
                    // number replaces the earlier page's media. A missing or non-numeric attribute
                    // throws, which the catch below turns into a logged, stopped parse that keeps
                    // the pages added so far.
                    pageNumber = Integer.valueOf(attributes.getValue("number")) - 1;
                    pagesMedia.put(pageNumber, new PageMedia());
                }
            });

            Element name = gallery.getChild("name");
            name.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    nameOfGallery = s;
                    // The name must come before the gallery's images, because each image end looks
                    // up its list by the most recent name.
                    pagesMedia.get(pageNumber).imagesOfGallery.put(nameOfGallery, new ArrayList<String>());
                }
            });
            Element imgUrl = imageOfGallery.getChild("url");
            imgUrl.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    url = s;
                }
            });
            imageOfGallery.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    pagesMedia.get(pageNumber).addImagesToGallery(nameOfGallery, url);
                }
            });

            Element textOfLink = link.getChild("text");

            textOfLink.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    text = s;
                }
            });

            // The link is added when its url ends, so its text must come before its url in the
            // XML; otherwise the previous text is used.
            Element urlOfLink = link.getChild("url");
            urlOfLink.setEndTextElementListener(new EndTextElementListener() {
                public void end(String s) {
                    url = s;
                    pagesMedia.get(pageNumber).addLink(url, text);
                }
            });

            Element urlVideo = video.getChild("url");
            urlVideo.setEndTextElementListener(new EndTextElementListener() {
                public void end(String s) {
                    url = s;
                }
            });

            Element textVideo = video.getChild("text");
            textVideo.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    text = s;
                }
            });

            Element infoVideo = video.getChild("info");
            infoVideo.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String s) {
                    info = s;
                }
            });

            // Video, html, audio and image entries are added at the element's end, so their
            // children may appear in any order.
            video.setEndElementListener(new EndElementListener() {
                public void end() {
                    pagesMedia.get(pageNumber).addVideo(url, text, info);
                }

            });

            Element urlHtml = html.getChild("url");
            urlHtml.setEndTextElementListener(new EndTextElementListener() {
                public void end(String s) {
                    url = s;
                }
            });

            html.setEndElementListener(new EndElementListener() {
                public void end() {
                    pagesMedia.get(pageNumber).addHtml(url);
                }
            });

            Element infoAudio = audio.getChild("info");
            infoAudio.setEndTextElementListener(new EndTextElementListener() {
                public void end(String s) {
                    info = s;
                }
            });

            Element urlAudio = audio.getChild("url");
            urlAudio.setEndTextElementListener(new EndTextElementListener() {
                public void end(String s) {
                    url = s;
                }
            });

            audio.setEndElementListener(new EndElementListener() {
                public void end() {
                    pagesMedia.get(pageNumber).addAudio(url, info);
                }
            });

            Element urlImage = image.getChild("url");
            urlImage.setEndTextElementListener(new EndTextElementListener() {
                public void end(String s) {
                    url = s;
                }
            });

            image.setEndElementListener(new EndElementListener() {
                public void end() {
                    pagesMedia.get(pageNumber).addImage(url);
                }
            });

            // Any exception from the parser or a listener ends parsing, and pages already added
            // stay in pagesMedia.
            try {
                Xml.parse(xml, root.getContentHandler());
            } catch (Exception e) {
                System.out.println();
                Log.d("ERROR PARSE", e.toString());
                e.printStackTrace();
            }
        }
    }
}
