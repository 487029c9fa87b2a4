package com.evvirel.archive;

/**
 * Told when another publication has been chosen.
 */
public interface PublicationChangeListener {
	public void onPublicationChanged(String pub_id);
}
