/*
 * Stand-in for the YouTube player API (com.google.android.youtube.player), which no registry serves.
 * The player handed to OnInitializedListener; see YouTubePlayerView for what this one does.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void setFullscreenControlFlags(int flags);

	void loadVideo(String videoId, int timeMillis);

	void cueVideo(String videoId, int timeMillis);

	void setOnFullscreenListener(OnFullscreenListener listener);

	int getCurrentTimeMillis();

	void release();

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}
}
