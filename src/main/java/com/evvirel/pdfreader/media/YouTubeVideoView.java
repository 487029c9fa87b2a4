/*
 * Wraps a YouTube player view that plays a video named by a link, places it at a given rectangle
 * inside a FrameLayout, and hands playback to and from a full-screen activity. Call loadVideo
 * after construction; it starts asynchronous player initialization, whose callback then loads or
 * cues the video at startTimeMills. A long press or the player's own full-screen button reaches
 * onFullScreen, whose behaviour depends on isFullScreen: the embedded view starts
 * PlayerViewActivity with the link and current time, while the full-screen one returns both as its
 * result and finishes. mContext must be an Activity for that hand-off.
 */
package com.evvirel.pdfreader.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.solteto.NstyleMan.R;
import com.evvirel.activities.PlayerViewActivity;
import com.evvirel.utils.MyAlert;

public class YouTubeVideoView {
    public YouTubePlayerView youTubeView;

    /**
     * Last rectangle passed to setParams.
     */
    public RectF size;
    /**
     * Read by setParams to choose between resizing the current layout params and creating new
     * FrameLayout params; this class never sets it.
     */
    public boolean isExists;
    private String url_id;
    private boolean autostart = false;
    private int startTimeMills = 0;
    private Context mContext;
    private String link;
    private boolean isFullScreen;
    private YouTubePlayer youTubePlayer;

    public YouTubeVideoView(Context c, int start_time_mills, boolean isFullScreen) {
        mContext = c;
        youTubeView = new YouTubePlayerView(mContext);
        this.isFullScreen = isFullScreen;
        startTimeMills = start_time_mills;
    }

    /**
     * Stores the new start time, then does the same as the two-argument overload.
     */
    public void loadVideo(String link, int start_time_mills, boolean autostart) {
        startTimeMills = start_time_mills;

        loadVideo(link, autostart);
    }

    public void loadVideo(String link, boolean autostart) {
        this.autostart = autostart;
        this.link = link;
        // The fields set here are read later by the initialization callback.
        url_id = getVideoId(link);

        youTubeView.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
                youTubePlayer = player;
                youTubePlayer.setFullscreenControlFlags(8);
                // A restored player keeps its own state, so the video is neither loaded nor cued
                // again.
                if (!wasRestored) {

                    // loadVideo begins playback at once; cueVideo prepares the video at that time
                    // without playing.
                    if (YouTubeVideoView.this.autostart) {
                        player.loadVideo(url_id, startTimeMills);
                    } else {
                        player.cueVideo(url_id, startTimeMills);
                    }
                }

                youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                    @Override
                    public void onFullscreen(boolean b) {
                        // Only entering full screen is handled; leaving it does nothing here.
                        if (b) {
                            onFullScreen();
                        }
                    }
                });
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                // Known failure reasons map to localized messages; any other shows the enum name.
                String msg = "";
                switch (youTubeInitializationResult) {
                    case CLIENT_LIBRARY_UPDATE_REQUIRED:
                        msg = mContext.getString(R.string.youtube_error_library_update);
                        break;
                    case DEVELOPER_KEY_INVALID:
                        msg = mContext.getString(R.string.youtube_error_key_invalid);
                        break;
                    case SERVICE_MISSING:
                        msg = mContext.getString(R.string.youtube_error_service_missing);
                        break;
                    case SERVICE_VERSION_UPDATE_REQUIRED:
                        msg = mContext.getString(R.string.youtube_error_service_update);
                        break;
                    case SERVICE_DISABLED:
                        msg = mContext.getString(R.string.youtube_error_service_disable);
                        break;
                    case ERROR_CONNECTING_TO_SERVICE:
                        msg = mContext.getString(R.string.youtube_error_connecting);
                        break;
                    case INTERNAL_ERROR:
                        msg = mContext.getString(R.string.youtube_error_internal);
                        break;
                    case NETWORK_ERROR:
                        msg = mContext.getString(R.string.youtube_error_network_error);
                        break;

                    default:
                        msg = youTubeInitializationResult.toString();
                        break;
                }
                new MyAlert(mContext, msg);
            }
        });

        youTubeView.setVisibility(View.VISIBLE);
        final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Before the player is initialized, or when that failed, there is none to hand on.
                if (youTubePlayer != null)
                    onFullScreen();
            }

        });
        youTubeView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets touches still reach the player's controls; the detector
                // only watches.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    public String getVideoId(String link) {
        // Links starting with "ovr" have that prefix rewritten to "http" before parsing.
        if (link.startsWith("ovr")) {
            link = link.replaceFirst("ovr", "http");
        }
        // An encoded ? and = are decoded only when both are present, so an escaped query can be
        // parsed.
        if (link.contains("%3F") && link.contains("%3D"))
            link = link.replace("%3F", "?").replace("%3D", "=");

        // The id is the v parameter, or for a short link without it the last path segment.
        Uri uri = Uri.parse(link);
        String res = uri.getQueryParameter("v");
        if (res == null)
            res = uri.getLastPathSegment();
        return res;
    }

    /**
     * Sizes the view to r and moves it to r's corner shifted by off.
     */
    public void setParams(RectF r, Point off) {
        if (isExists) {
            youTubeView.getLayoutParams().height = (int) r.height();
            youTubeView.getLayoutParams().width = (int) r.width();
            youTubeView.requestLayout();
        } else {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) r.width(), (int) r.height());
            youTubeView.setLayoutParams(lp);
        }


        youTubeView.setX(r.left + off.x);
        youTubeView.setY(r.top + off.y);

        size = r;

    }

    /**
     * A failed release is logged, and the view is hidden either way.
     */
    public void hide(boolean toPause) {
        if (youTubePlayer != null) {
            try {
                youTubePlayer.release();
            } catch (Exception e) {
                Log.d("MyLogYouTube", e.toString());
                youTubeView.setVisibility(View.INVISIBLE);
            }
        }
        if (youTubeView != null) {
            youTubeView.setVisibility(View.INVISIBLE);
        }

    }

    public void onFullScreen() {

        // The position is read before any release so playback resumes where it stopped.
        int timeMills = youTubePlayer.getCurrentTimeMillis();

        if (!isFullScreen) {
            // The embedded player is released and hidden before the full-screen activity takes
            // over, under request code 1.
            hide(false);

            Intent intent = new Intent(mContext, PlayerViewActivity.class);
            intent.putExtra("url", link);
            intent.putExtra("timeMills", timeMills);
            ((Activity) mContext).startActivityForResult(intent, 1);
        } else {
            // Inside the full-screen activity, returns the current time and link to the caller,
            // then finishes.
            startTimeMills = timeMills;
            youTubePlayer.release();

            Intent intent = new Intent();
            intent.putExtra("timeMills", timeMills);
            intent.putExtra("url", link);
            ((Activity) mContext).setResult(Activity.RESULT_OK, intent);
            ((Activity) mContext).finish();
        }
    }
}
