package com.evvirel.pdfreader.media.content;

/**
 * One article of the table of contents, filled field by field by ParseXMLIndex.
 */
public class Article {
	public String name;
	public String author;
	public String description;
	public String page;
}
