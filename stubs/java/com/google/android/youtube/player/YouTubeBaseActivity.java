/*
 * Stand-in for the YouTube player API (com.google.android.youtube.player), which no registry serves.
 * The activity that hosts player views; here a plain Activity.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
