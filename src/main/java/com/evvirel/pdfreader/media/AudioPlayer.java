/*
 * A RelativeLayout that wraps one MediaPlayer behind play/pause and stop buttons, a background
 * image and a progress bar, all taken from an inflated layout. setPlayer must run first: it builds
 * the controls and a fresh player, and initializePlayer, hide and the button handlers rely on
 * those fields. initializePlayer then lays the controls out beside the page's buttons through
 * setControlsPosition, loads and prepares a local file, and starts a 300 ms timer whose task
 * pushes the play position into the progress bar through updatePlayPosition. playerStop and
 * recycle cancel that timer and release the player, and playerStop also detaches the controls
 * through hide.
 */
package com.evvirel.pdfreader.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solteto.NstyleMan.R;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer extends RelativeLayout {

    /**
     * Used only to decode the play icon when setControlsPosition measures the button width.
     */
    private Context context;

    private Button btnPlayPause;
    private Button btnStop;
    private ProgressBar progressBar;
    private ImageView ivPlayer;
    private MediaPlayer mediaPlayer;
    private Timer timer;
    /**
     * Count and pixel size of the page's row of buttons. setControlsPosition reserves
     * buttonsCount*buttonSize + 20 pixels for them before it fits the player, so left at 0 they
     * reserve only the 20.
     */
    private int buttonsCount;
    private int buttonSize;

    public AudioPlayer(Context context) {
        super(context);
        this.context = context;
    }

    public void setButtonsCount(int bCount){
        buttonsCount = bCount;
    }

    public void setButtonsSize(int bSize){
        buttonSize = bSize;
    }

    /**
     * Inflates the player layout, wires the two buttons, replaces any earlier MediaPlayer and
     * moves the four controls into this view. After playerStop has nulled the player and detached
     * the controls, calling this again is what gives the view a working player and visible
     * controls.
     */
    public void setPlayer(){
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout content = (RelativeLayout) li.inflate(R.layout.media_player, null);

        btnPlayPause = (Button) content.findViewById(R.id.btnPlay);
        btnPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playerPlayPause();
            }
        });

        btnStop = (Button) content.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playerStop();
            }
        });

        progressBar = (ProgressBar) content.findViewById(R.id.pbProgress);
        TextView tvTitle = (TextView) content.findViewById(R.id.tvTitle);
        tvTitle.setText("media player");

        // A reused view lets go of its earlier clip, which would otherwise play on out of reach.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Log.d("MediaPlayer", "buffered " + percent);
            }
        });
        // Starts playback as soon as the player reports that it is prepared, so the prepare call
        // in initializePlayer is enough to begin playing. initializePlayer sets the pause icon
        // beforehand to match.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                if(mp.isPlaying()){
                    mp.stop();
                }
                mp.start();
            }
        });
        // Only logs the codes; returning false tells MediaPlayer that the error was not handled
        // here.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.d("MediaPlayer", "what = " + what + " extra = " + extra);
                return false;
            }
        });
        mediaPlayer.getCurrentPosition();

        ivPlayer = (ImageView) content.findViewById(R.id.ivPlayer);

        // A view that still has a parent cannot be added to another one, so the inflated container
        // must give up its children before they are moved into this layout.
        content.removeAllViews();
        // Because it is added first, the image is drawn beneath the buttons and progress bar that
        // follow it.
        this.addView(ivPlayer);
        this.addView(btnPlayPause);
        this.addView(btnStop);
        this.addView(progressBar);
    }

    /**
     * Toggles on the current state, and the icon shows the action the next press will take: play
     * while paused, pause while playing. Does nothing once playerStop has nulled the player.
     */
    void playerPlayPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                btnPlayPause.setBackgroundResource(R.drawable.icon_play);
            } else {
                mediaPlayer.start();
                btnPlayPause.setBackgroundResource(R.drawable.icon_player_pause);
            }
        }
    }

    /**
     * The player is released and mediaPlayer is null after this, so playerPlayPause,
     * updatePlayPosition and recycle skip the player.
     */
    public void playerStop() {
        if (timer != null) {
            timer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        this.hide();
    }

    /**
     * Fades the player in and computes pixel margins that place it in the free width of the page
     * beside its buttons. When space runs short it shrinks the progress bar, drops below the
     * buttons, or moves left of the centre. It reads BookmarkPanel.bookmarkWidth, which is 30
     * until a BookmarkPanel has been built and is the bookmark icon width after that.
     */
    private void setControlsPosition(boolean isRight, int pageWidth){
        AlphaAnimation anim = new AlphaAnimation(0.00f, 1.00f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        this.startAnimation(anim);

        boolean isPortraitMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int posTop = 0;
        int posRight = 0;
        int posStop = 0;
        int posProgress = 0;
        int pvWidth = 0;

        float scale;
        // In landscape two pages share the width, so only half of it belongs to this page.
        int mPageWidth = isPortraitMode? pageWidth : pageWidth/2;
        int margin = 10;
        int bWidth = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_play).getWidth();
        int minProgress = 150;
        int playerMargin = margin;
        // Example with a 40 px icon: 2*40 + 10 + 150 + 20 = 260 px are needed for the full player.
        int playerWidth = 2*bWidth + 10 + minProgress + 20;
        int minPlayerWidth = 170;

        mPageWidth -= BookmarkPanel.bookmarkWidth;

        // Portrait, or the left page in landscape: the player starts just right of the buttons.
        // Example in portrait with an 800 px page, a 30 px bookmark and 3 buttons of 50 px: 800 -
        // 30 - 170 leaves 600 px free, 260 fits, so posRight = 150 + 10 = 160.
        if(isPortraitMode || !isRight){
            mPageWidth -= buttonsCount*buttonSize + 20;

            if(playerWidth <= mPageWidth){
                posRight = buttonsCount * buttonSize + margin;
            } else if(mPageWidth > minPlayerWidth){
                // shrink the gap before the progress bar to fit the free space
                scale = (float) mPageWidth/playerWidth;
                // The compound assignment truncates to int. With 200 px free and a 40 px icon,
                // scale is 200/260 ≈ 0.77, playerMargin becomes 7, and the progress bar gets 200 -
                // 80 - 7 = 113 px.
                playerMargin *= scale;
                minProgress = mPageWidth - 2*bWidth - playerMargin;
                posRight = buttonsCount * buttonSize + margin;
            } else {
                // Too narrow even for the shrunk player: it moves to the left edge and down by one
                // button height plus 5 px, under the buttons.
                posRight = margin;
                posTop = buttonSize + 5;
            }
        } else {
            // The right page in landscape reserves room for one more button than the left page
            // does.
            mPageWidth -= (buttonsCount + 1)*buttonSize + 20;

            if(playerWidth <= mPageWidth){
                posRight = this.getWidth()/2 + BookmarkPanel.bookmarkWidth + margin;
            } else if(mPageWidth > minPlayerWidth){
                scale = (float) mPageWidth/playerWidth;
                playerMargin *= scale;
                minProgress = mPageWidth - 2*bWidth - playerMargin;
                posRight = pageWidth/2 + BookmarkPanel.bookmarkWidth + margin;
            } else {
                // Too narrow: the player is placed left of the centre line and ends one button
                // plus one margin short of it.
                posRight = pageWidth/2 - buttonSize - margin - playerWidth;
            }
            posTop = 0;
        }

        // The controls run left to right from posRight. With posRight 160, a 40 px icon and no
        // shrinking, stop sits at 210 and the progress bar at 270.
        posStop = posRight + bWidth + margin;
        posProgress = posStop + bWidth + playerMargin + margin;
        pvWidth = minProgress;

        LayoutParams ivLayoutParams = (LayoutParams) ivPlayer.getLayoutParams();
        ivLayoutParams.leftMargin = posRight;
        ivLayoutParams.topMargin = posTop;
        // The background spans both buttons, the bar and 40 px of padding.
        ivLayoutParams.width = 2*bWidth + 40 + minProgress;

        LayoutParams btnPlayLayoutParams = (LayoutParams) btnPlayPause.getLayoutParams();
        btnPlayLayoutParams.leftMargin = posRight;
        btnPlayLayoutParams.topMargin = posTop;

        LayoutParams btnStopLayoutParams = (LayoutParams) btnStop.getLayoutParams();
        btnStopLayoutParams.leftMargin = posStop;
        btnStopLayoutParams.topMargin = posTop;

        LayoutParams pbProgressLayoutParams = (LayoutParams) progressBar.getLayoutParams();
        pbProgressLayoutParams.leftMargin = posProgress;
        pbProgressLayoutParams.topMargin = posTop + 23;
        pbProgressLayoutParams.width = pvWidth;
    }

    /**
     * Detaches the four controls, but the fields still point at the detached views. Only setPlayer
     * brings controls back.
     */
    public void hide(){
        this.removeView(ivPlayer);
        this.removeView(btnPlayPause);
        this.removeView(btnStop);
        this.removeView(progressBar);
    }

    /**
     * Called every 300 ms from the timer's thread, it turns position over duration into a
     * percentage. An exception, such as one from a player that cannot report its position, is
     * logged and that tick is skipped.
     */
    protected void updatePlayPosition() {
        if (this.mediaPlayer != null) {
            Runnable updater = new Runnable() {
                public void run() {
                    try {
                        float timeElapsed = mediaPlayer.getCurrentPosition();
                        float duration = mediaPlayer.getDuration();
                        // Example: 15000 ms of 60000 gives 25. A zero duration makes the float
                        // quotient NaN or infinite, which the int cast turns into 0 or
                        // Integer.MAX_VALUE.
                        int position = (int) (timeElapsed / duration * 100);

                        progressBar.setProgress(position);
                    } catch (Exception e) {
                        Log.d("MyLog", e.toString());
                    }
                }
            };

            updater.run();
        }
    }

    /**
     * Expects setPlayer to have run, because it uses the buttons and the player. A clip that is
     * already playing is stopped before the new file loads. Failures such as a missing file are
     * only printed, and the controls stay laid out.
     */
    public void initializePlayer(String path, boolean isRight, int pageWidth){
        btnPlayPause.setBackgroundResource(R.drawable.icon_player_pause);
        setControlsPosition(isRight, pageWidth);
        try {
            if (this.mediaPlayer.isPlaying()) {
                this.timer.cancel();
                this.mediaPlayer.stop();
            } else {
                AlphaAnimation anim = new AlphaAnimation(0.00f, 1.00f);
                anim.setDuration(500);
            }
            // reset returns the player to its idle state, where setDataSource is accepted, whether
            // it was playing, paused or never loaded.
            mediaPlayer.reset();
            FileInputStream f = new FileInputStream(path);
            try {
                // The player keeps its own handle to the descriptor, so the stream can be closed
                // as soon as setDataSource returns.
                mediaPlayer.setDataSource(f.getFD());
            } finally {
                f.close();
            }
            mediaPlayer.prepare();

            // The timer of an earlier clip, paused or finished, is not left running.
            if (timer != null) {
                timer.cancel();
            }
            // Runs with no initial delay, then every 300 ms.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updatePlayPosition();
                }
            }, 0, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the timer and releases the player without detaching the controls. stop is skipped when
     * nothing is playing.
     */
    public void recycle() {
        if (timer != null) {
            timer.cancel();
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
    }
}
