/*
 * Stand-in for the YouTube player API (com.google.android.youtube.player), which no registry serves.
 * Why a player could not be initialized.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	CLIENT_LIBRARY_UPDATE_REQUIRED,
	DEVELOPER_KEY_INVALID,
	SERVICE_MISSING,
	SERVICE_VERSION_UPDATE_REQUIRED,
	SERVICE_DISABLED,
	ERROR_CONNECTING_TO_SERVICE,
	INTERNAL_ERROR,
	NETWORK_ERROR
}
