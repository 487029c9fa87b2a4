/*
 * Stand-in for the YouTube player API (com.google.android.youtube.player), which no registry serves.
 * This machine has no YouTube service, so nothing plays: initialize hands the listener at once a
 * player that holds the video id and the position it was given (a paused player), and the view
 * shows a black area where the video would be.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	public YouTubePlayerView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new HeldPlayer(), false);
	}

	private static class HeldPlayer implements YouTubePlayer {
		private String videoId;
		private int timeMillis;

		// There are no player controls here, so no full-screen button to configure or press.
		@Override
		public void setFullscreenControlFlags(int flags) {
		}

		@Override
		public void loadVideo(String videoId, int timeMillis) {
			this.videoId = videoId;
			this.timeMillis = timeMillis;
		}

		@Override
		public void cueVideo(String videoId, int timeMillis) {
			this.videoId = videoId;
			this.timeMillis = timeMillis;
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
		}

		@Override
		public int getCurrentTimeMillis() {
			return timeMillis;
		}

		@Override
		public void release() {
			videoId = null;
		}
	}
}
