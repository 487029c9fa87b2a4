/*
 * Plays one YouTube video filling the screen. The url and timeMills extras of the starting intent
 * go to a YouTubeVideoView, whose player view is placed alone in a full-size LinearLayout.
 */
package com.evvirel.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.evvirel.pdfreader.media.YouTubeVideoView;

/**
 * Shows a YouTube video full screen.
 * 
 */
public class PlayerViewActivity extends YouTubeBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The starting intent has to carry extras, since getExtras() is used directly. timeMills
		// falls back to 0.
		String url = getIntent().getExtras().getString("url");
		int timeMills = getIntent().getExtras().getInt("timeMills", 0);

		YouTubeVideoView videoView = new YouTubeVideoView(this,timeMills, true);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		videoView.youTubeView.setLayoutParams(lp);
		videoView.loadVideo(url, true);

		LinearLayout linearLayout = new LinearLayout(this);
		
		linearLayout.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		linearLayout.addView(videoView.youTubeView);
		
		setContentView(linearLayout);
	}

}
