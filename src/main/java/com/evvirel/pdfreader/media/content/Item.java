package com.evvirel.pdfreader.media.content;

/**
 * A row of the contents list: a section header or an article entry.
 */
public interface Item {
	boolean isSection();
}
