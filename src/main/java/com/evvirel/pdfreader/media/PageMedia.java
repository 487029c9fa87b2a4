/*
 * Collects one page's media in lists by kind, and gallery images in a map keyed by gallery name.
 * Each add method wraps its strings in a small holder and appends it, so lists keep the order
 * items were added and start empty.
 */
package com.evvirel.pdfreader.media;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Media items of one page, as read from mmedia.xml by DocumentMedia.
 */
public class PageMedia {
    /**
     * Maps a gallery name to its image urls in the order they were added; addImagesToGallery only
     * appends, so each list must be put in from outside.
     */
    public HashMap<String, ArrayList<String>> imagesOfGallery = new HashMap<String, ArrayList<String>>();
    public ArrayList<ContentLink> links = new ArrayList<ContentLink>();
    public ArrayList<ContentVideo> videos = new ArrayList<ContentVideo>();
    public ArrayList<ContentAudio> audios = new ArrayList<ContentAudio>();
    public ArrayList<ContentImage> images = new ArrayList<ContentImage>();
    public ArrayList<ContentHtml> htmls = new ArrayList<ContentHtml>();

    public PageMedia() {
    }

    /**
     * The gallery's list is created when its name is read, before its images.
     */
    public void addImagesToGallery(String name, String url) {
        // If the name has no entry yet, get returns null and this line throws a
        // NullPointerException.
        imagesOfGallery.get(name).add(url);
    }

    public void addLink(String url, String text) {
        ContentLink link = new ContentLink();
        link.url = url;
        link.text = text;
        links.add(link);
    }

    public void addVideo(String url, String text, String info) {
        ContentVideo video = new ContentVideo();
        video.url = url;
        video.text = text;
        video.info = info;
        videos.add(video);
    }

    public void addHtml(String url) {
        ContentHtml html = new ContentHtml();
        html.url = url;
        htmls.add(html);
    }

    public void addAudio(String url, String info) {
        ContentAudio audio = new ContentAudio();
        audio.url = url;
        audio.info = info;
        audios.add(audio);
    }

    public void addImage(String url) {
        ContentImage image = new ContentImage();
        image.url = url;
        images.add(image);
    }

    /**
     * Holders with public, mutable fields; the add methods above set every field these classes
     * have.
     */
    public static class ContentLink {
        public String url;
        public String text;
    }

    public static class ContentVideo {
        public String url;
        public String text;
        public String info;
    }

    public static class ContentAudio {
        public String url;
        public String info;
    }

    public static class ContentImage {
        public String url;
    }

    public static class ContentHtml {
        public String url;
    }
}
