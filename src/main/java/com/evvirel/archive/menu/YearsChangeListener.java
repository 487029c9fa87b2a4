package com.evvirel.archive.menu;

/**
 * Told when the set of years of the current publication has changed.
 */
public interface YearsChangeListener {
    public void onYearsSetChanged();
}
