package com.evvirel.archive.pager;

import android.support.v4.app.Fragment;

import java.util.Map;

/**
 * Callback that receives a whole map of fragments keyed by string whenever that map changes.
 */
public interface FragmentMapChangeListener {
    public void mapChange(Map<String,Fragment> fragmentMap);
}
