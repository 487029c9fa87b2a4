/*
 * An article row of the contents list: its title, description and page, kept as the strings given.
 */
package com.evvirel.pdfreader.media.content;

public class EntryItem implements Item {

	public final String title;
	public final String description;
	public final String page;

	public EntryItem(String title, String description, String page) {
		this.title = title;
		this.description = description;
		this.page = page;
	}

	@Override
	public boolean isSection() {
		return false;
	}
}
