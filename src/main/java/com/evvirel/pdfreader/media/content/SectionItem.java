/*
 * A header row of the contents list, holding only its title.
 */
package com.evvirel.pdfreader.media.content;

public class SectionItem implements Item {

	public final String title;

	public SectionItem(String title) {
		this.title = title;
	}

	@Override
	public boolean isSection() {
		return true;
	}
}
