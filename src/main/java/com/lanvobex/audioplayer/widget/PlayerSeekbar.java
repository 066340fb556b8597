/*
 * Shows a track's playback position as a seekbar with current and total time texts, and turns user
 * drags and taps on the time into seek calls. A self-reposting handler runnable polls the player
 * state to move the bar. Progress is counted in 200 ms steps, so seconds are progress divided by
 * five. updateDuration must run once a track is loaded: it sets the bar's maximum and the total
 * time, and clears the suspension that pauseUpdates sets. The updateScheduled flag keeps a single
 * polling chain, which the attach, window visibility and temporary detach callbacks start or stop;
 * while the user drags, polling leaves the bar's progress alone.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerClient;
import com.lanvobex.audioplayer.player.PlayerService;

public class PlayerSeekbar extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private TrackProgressBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * True while a polling chain is running or pending, and scheduleUpdates does nothing while it
     * is set. It is cleared when updates are cancelled with a handler, when the view is not shown,
     * or when there is no handler to post to.
     */
    private boolean updateScheduled = false;
    /**
     * Time of the last seek sent during a drag, or -1 when no drag seek has happened yet; it
     * drives the throttle in onProgressChanged.
     */
    private long lastSeekTime = -1;
    /**
     * Progress of the last seek actually sent during a drag, or -1 outside a drag.
     */
    private int seekBarChange = -1;
    /**
     * Latest progress the user dragged to, kept even when the seek for it was throttled.
     */
    private int userProgress;

    private PlayerClient.PlaybackListener playerApiHolder;
    /**
     * Polling step: it keeps the chain going only while this view and every ancestor are visible.
     * Otherwise it drops the flag so that a later scheduleUpdates can restart polling.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public final void run() {
            if (isShown()) {
                updateProgress(false);
            } else {
                updateScheduled = false;
            }
        }
    };

    /**
     * Reused buffers for the time texts, passed directly to setText(char[], int, int)
     */
    private final CharArrayBuffer totalTimeBuffer = new CharArrayBuffer(16);
    private final CharArrayBuffer currentTimeBuffer = new CharArrayBuffer(16);

    /**
     * Counts consecutive polls skipped by the small-backward-correction rule in updateProgress;
     * after two skips the next such poll is applied.
     */
    private int stableCount = 0;
    /**
     * Seconds value now shown in the current-time text; Integer.MIN_VALUE makes the first update
     * always format.
     */
    private int lastShownSeconds = Integer.MIN_VALUE;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while it is set, polling leaves
     * the bar and the time text as the user set them.
     */
    private boolean trackingTouch;
    /**
     * Set by pauseUpdates and cleared only by updateDuration; while it is set, updateProgress does
     * nothing.
     */
    private boolean updatesSuspended;

    public PlayerSeekbar(Context context) {
        super(context);
        
        initViews();
    }

    public PlayerSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initViews();
    }

    public PlayerSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initViews();
    }

    @Override
    public boolean hasFocusable() {
        return false;
    }

    ///////////////////////////
    /////////// Init, layout
    //////////////////////////

    private void initViews() {
        // Inflates into this view; the three ids below must exist in that layout for the casts and
        // listener setup to work.
        LayoutInflater.from(getContext()).inflate(R.layout.player_seekbar, this, true);

        seekBar = (TrackProgressBar)findViewById(R.id.player_seekbar);
        currentTimeText = (TextView)findViewById(R.id.player_current_time);
        totalTimeText = (TextView)findViewById(R.id.player_total_time);

        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setEnabled(true);

        currentTimeText.setOnClickListener(this);
    }

    /**
     * When true, the pressed state set on this layout is not passed down to its children.
     */
    private boolean disallowPressed;
    @Override
    protected void dispatchSetPressed(boolean pressed) {
        if (!disallowPressed) {
            super.dispatchSetPressed(pressed);
        }
    }

    public void setDisallowPressed(boolean disallowPressed) {
        this.disallowPressed = disallowPressed;
    }

    ////////////////
    /////// State init
    ////////////////
    public void setPlayerAPIHolder(PlayerClient.PlaybackListener playerApiHolder) {
        // Until a holder with a player is set, updateProgress does nothing and dispatchTouchEvent
        // swallows every touch.
        this.playerApiHolder = playerApiHolder;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Starts polling as soon as the view is in a window; without a player the first poll does
        // nothing.
        scheduleUpdates();
    }

    //////////////////////
    /////////// Updates
    //////////////////////

    /**
     * Runs the first update if not already scheduled
     */
    private void scheduleUpdates() {
        if (!updateScheduled) {
            updateScheduled = true;
            updateProgress(false);
        }
    }

    /**
     * Stops updates and disables the seekbar until the duration is updated again
     */
    public final void pauseUpdates() {
        // Set before cancelling, so that any poll still running returns early instead of
        // reposting.
        updatesSuspended = true;
        cancelUpdates();
        seekBar.setEnabled(false);
    }

    /**
     * Removes pending progress updates
     */
    public final void cancelUpdates() {
        // Without a handler the view is detached and nothing is pending, so updateScheduled is
        // left as it is.
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
            updateScheduled = false;
        }
    }

    /**
     * Update seekbar length (max) and time
     */
    public final void updateDuration() {
        // Stops the old chain so that scheduleUpdates below starts a fresh one; an ongoing drag is
        // also dropped.
        cancelUpdates();
        trackingTouch = false;

        if (playerApiHolder != null && playerApiHolder.getPlayer() != null) {
            // seekbar progress is counted in 200 ms steps
            int totalProgress = (PlayerClient.getDurationMs() + 100) / 200;
            // Example: a 61,050 ms track gives (61050 + 100) / 200 = 305 steps and 305 / 5 = 61
            // seconds; the +100 rounds to the nearest step.
            int totalTimeInSeconds = totalProgress / 5;
            ActivityThemer.formatTime(totalTimeBuffer, totalTimeInSeconds, true);

            // Longer times get narrower text: 7,200 s (2 h) uses 0.9, and 36,000 s or more uses
            // 0.75. Both texts share the scale.
            if (totalTimeInSeconds >= 3600) { // 1h
                if (totalTimeInSeconds >= 36000) { // 10h
                    currentTimeText.setTextScaleX(0.75f);
                    totalTimeText.setTextScaleX(0.75f);
                } else {
                    currentTimeText.setTextScaleX(0.9f);
                    totalTimeText.setTextScaleX(0.9f);
                }
            } else {
                currentTimeText.setTextScaleX(1.0f);
                totalTimeText.setTextScaleX(1.0f);
            }

            totalTimeText.setText(totalTimeBuffer.data, 0, totalTimeBuffer.sizeCopied);

            seekBar.setVisibility(View.VISIBLE);
            seekBar.setMax(totalProgress);
            seekBar.setEnabled(true);
            // The position restarts at zero; the immediate poll from scheduleUpdates sets the real
            // one.
            seekBar.setProgress(0);

            // Must be cleared before scheduleUpdates, whose immediate poll would otherwise return
            // at once.
            updatesSuspended = false;
            scheduleUpdates();
        }
    }

    /**
     * Reads the playback position, updates the seekbar and the time text and posts the next update
     * @param cancelLastPosting forces the progress to be set
     */
    public final void updateProgress(boolean cancelLastPosting) {
        if (playerApiHolder != null && playerApiHolder.getPlayer() != null && !updatesSuspended) {
            int state = PlayerClient.getState();
            int delay = 0;

            // -1 means no position: every state other than playing (1) and paused (2) leaves it
            // so.
            int progress = -1;

            if (state == 1 || state == 2) { // playing or paused
                if (PlayerClient.getPositionMs() >= 0) {
                    // Same rounding as the duration: 1,299 ms gives (1299 + 100) / 200 = 6 steps.
                    progress = (PlayerClient.getPositionMs() + 100) / 200;
                } else {
                    progress = 0;
                }
            }

            if (!trackingTouch) {
                // A poll that would move the bar back by at most 15 steps (3 s) is skipped up to
                // twice in a row, unless cancelLastPosting forces it or the bar is at 0. For
                // example, old 100 and new 95 is skipped, and the third such poll in a row is
                // applied.
                int oldProgress = seekBar.getProgress();
                boolean doUpdate = true;

                // skip small backward corrections, at most twice in a row
                if (!cancelLastPosting && stableCount < 2 && oldProgress != 0 && progress <= oldProgress && Math.abs(oldProgress - progress) <= 15) {
                    doUpdate = false;
                    ++stableCount;
                }

                if (doUpdate) {
                    seekBar.setProgress(progress);
                    stableCount = 0;
                    // Dividing the steps by 5 gives whole seconds for the text.
                    updateTimeText(progress/5);
                }
            }

            int currentTimeV = currentTimeText.getVisibility();
            // Playing: the current time is shown steadily and polled every 100 ms, half a progress
            // step.
            if (state == 1) { // playing
                if (Build.VERSION.SDK_INT >= 16) {
                    if (currentTimeText.getAlpha() != 1f) {
                        // Stops a blink fade that is still running, so that it can't override the
                        // alpha set below.
                        currentTimeText.animate().cancel();
                    }

                    currentTimeText.setAlpha(1f);
                    currentTimeText.setLayerType(LAYER_TYPE_NONE, null);
                } else {
                    if (currentTimeV != View.VISIBLE) {
                        currentTimeText.setVisibility(View.VISIBLE);
                    }
                }
                delay = 100; // ms

            } else if (state == 2) { // paused, blink the current time
                // Paused: each poll flips the text. On API 16+ this is a 150 ms alpha fade every
                // 500 ms on a hardware layer; older versions toggle visibility every 750 ms.
                if (Build.VERSION.SDK_INT >= 16) {
                    if (currentTimeText.getLayerType() != LAYER_TYPE_HARDWARE) {
                        currentTimeText.setLayerType(LAYER_TYPE_HARDWARE, null);

                        try {
                            // buildLayer throws IllegalStateException when the view is not
                            // attached; that case is ignored and the fade still starts.
                            currentTimeText.buildLayer();
                        } catch (IllegalStateException ignored) {
                        }
                    }

                    boolean isVisible = currentTimeText.getAlpha() > 0.5f;
                    currentTimeText.animate().setDuration(150).alpha(isVisible ? 0f : 1f);
                    delay = 500;
                } else {
                    if (currentTimeV == View.VISIBLE) {
                        currentTimeText.setVisibility(View.INVISIBLE);
                    } else {
                        currentTimeText.setVisibility(View.VISIBLE);
                    }

                    delay = 750;
                }

            } else if (state == 0) { // stopped
                // Stopped: the chain ends without reposting. A state other than 0, 1 or 2 reposts
                // with delay 0.
                cancelUpdates();
                return;
            }

            Handler handler = getHandler();
            if (handler == null) { // already detached
                updateScheduled = false;

            } else {
                // Removing first keeps a single pending runnable when updateProgress is called
                // directly while one is already queued.
                handler.removeCallbacks(updateRunnable);
                handler.postDelayed(updateRunnable, delay);
            }
        }
    }

    private void updateTimeText(int totalSeconds){
        // Skips formatting and setText while the shown second is unchanged, which holds for most
        // 100 ms polls.
        if (lastShownSeconds != totalSeconds) {
            ActivityThemer.formatTime(currentTimeBuffer, totalSeconds, false);
            currentTimeText.setText(currentTimeBuffer.data, 0, currentTimeBuffer.sizeCopied);

            lastShownSeconds = totalSeconds;
        }
    }

    /// Detaching / attaching stuff
    @Override
    protected void onDetachedFromWindow() {
        cancelUpdates();

        super.onDetachedFromWindow();
    }

    @Override
    public void onStartTemporaryDetach() {
        cancelUpdates();
        super.onStartTemporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        // Restarts polling after a temporary detach; the flag check in scheduleUpdates prevents a
        // second chain.
        scheduleUpdates();
        super.onFinishTemporaryDetach();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown also checks ancestors, so polling resumes only when the whole view path is
        // visible. Hiding is picked up by the runnable on its next run.
        if (isShown()) {
            scheduleUpdates();
        }
    }

    @Override
    public void dispatchWindowVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            scheduleUpdates();

        } else {
            cancelUpdates();
        }

        super.dispatchWindowVisibilityChanged(visibility);
    }

    //////////////////////
    /////////// Seeking
    //////////////////////

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls from polling also land here, with fromUser false, and are ignored.
        if (fromUser && playerApiHolder != null) {
            userProgress = progress;
            long now = System.currentTimeMillis();
            if (lastSeekTime != -1 && now - lastSeekTime < PlayerService.SEEK_THROTTLE_MS) { // seeks are throttled, only the shown time is updated
                updateTimeText(progress/5);
                return;
            }
            lastSeekTime = now;

            // Remembered so that onStopTrackingTouch can tell how far the release point is from
            // this seek.
            seekBarChange = progress;

            seekTo(progress / 5);
        }
    }

    private void seekTo(int timeInSecondsD5) {
        PlayerClient player = playerApiHolder.getPlayer();
        if (player != null) {
            // The argument is whole seconds times 1000, so progress 305 seeks to 61,000 ms,
            // dropping the sub-second part.
            player.seek(timeInSecondsD5 * 1000, true);

            // Cancels first, because scheduleUpdates does nothing while a chain is flagged; the
            // restart polls the new position at once.
            cancelUpdates();
            scheduleUpdates();

            updateTimeText(timeInSecondsD5);
        }
    }
    
    // Touches are consumed without reaching the seekbar while there is nothing to seek
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true below consumes the event, so the seekbar never sees it. trackingTouch is
        // cleared so that polling is not blocked.
        if (playerApiHolder == null) {
            trackingTouch = false;

        } else if (playerApiHolder.getPlayer() == null) {
            trackingTouch = false;

        } else if (PlayerClient.getState() == 0) { // stopped
            trackingTouch = false;

        } else {
            return super.dispatchTouchEvent(ev);
        }

        return true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        trackingTouch = true;
    }

    /**
     * Seeks to the final position if it is far from the last throttled seek
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        trackingTouch = false;

        // Example: last seek at 100 and release at 125 differ by 25 > 20 steps (4 s), so the
        // player seeks to 25 s; a release at 115 sends no further seek.
        if (Math.abs(seekBarChange - userProgress) > 20) {
            seekTo(userProgress/5);
            this.seekBar.setProgress(userProgress);
        }

        // Reset so that the next drag's first move seeks at once instead of being throttled.
        seekBarChange = -1;
        userProgress = -1;
        lastSeekTime = -1;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.player_current_time) {
            // Seek to beginning

            seekTo(0);
            // The bar is set directly because seekTo only restarts polling and updates the text.
            seekBar.setProgress(0);
        }
    }
}
