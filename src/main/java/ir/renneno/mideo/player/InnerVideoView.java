/*
 * Shows video with playback controls laid over it: a TextureView inside an aspect-ratio layout
 * fills the frame, and an inflated controller with play/pause, seek bar, times and a fullscreen
 * button sits on top. Callers attach a player through setPlayer, and its control object drives
 * every button, key and seek action; the TextureView's surface and listener are passed in through
 * the setters. The showing flag tracks whether the controls are visible. show queues a delayed
 * FADE_OUT message and a SHOW_PROGRESS message that repeats every second while playing, and hide
 * stops that loop. Times are drawn in Persian digits.
 */
package ir.renneno.mideo.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afbavideo.R;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.Locale;

public class InnerVideoView extends FrameLayout {

    /**
     * Digits are converted by shifting each char by the gap between these two zeros, so both runs
     * of ten digits must be contiguous.
     */
    private static final char BASE_ENGLISH_DIGIT = '0';
    private static final char BASE_PERSIAN_DIGIT = '۰';
    private static final String TAG = "InnerVideoView";

    /**
     * Milliseconds the controls stay visible after show() before FADE_OUT hides them.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    /**
     * Message codes for mHandler: FADE_OUT hides the controls, and SHOW_PROGRESS refreshes the bar
     * and times and then reschedules itself while playing.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    private View controls;
    private PlayerControl playerControl;
    private ImageView pauseResumeButton;
    private ImageView toggleFullScreenButton;
    private ImageView changeQualityButton;
    /**
     * Sets only the fullscreen icon and how the back key behaves; the actual switch to fullscreen
     * is left to the listener passed to setOnFullscreenClickListener.
     */
    private boolean fullscreen;
    /**
     * True while the user holds the seek bar thumb, so setProgress and the progress loop stop
     * updating and don't fight the drag.
     */
    private boolean dragging;
    /**
     * Tracks whether the controls are visible; show and hide change visibility only when this
     * flips, so repeated calls do no extra work.
     */
    private boolean showing;
    private SeekBar progressBar;
    private TextView timeTotalText;
    private TextView timeCurrentText;
    private AspectRatioFrameLayout aspectRatioFrameLayout;
    private TextureView textureView;

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // One hour, so the fade-out does not fire during a drag; onStopTrackingTouch restores
            // the normal timeout through show().
            show(3600000);
            dragging = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Ignores changes made by setProgress, which would otherwise seek back to the current
            // position, and drags while there is no player to seek.
            if (!fromUser || playerControl == null) {
                return;
            }
            long duration = playerControl.getDuration();
            // The bar works on a 0–1000 scale, the same one setProgress uses, and the long
            // duration keeps the product from overflowing. Example: progress 250 on a 200000 ms
            // video seeks to 50000 ms.
            long newposition = (progress * duration) / 1000L;
            playerControl.seekTo((int) newposition);
            // Updates the time text at once, because the SHOW_PROGRESS tick does not update it
            // while dragging.
            timeCurrentText.setText(stringForTime((int) newposition));


        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            dragging = false;
            // dragging is already false here, so the bar moves back to the real position before
            // the default fade-out restarts.
            setProgress();
            updatePauseResume();
            show();
        }
    };

    /**
     * On touch-down it hides visible controls; returning false lets other handlers still receive
     * the touch.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (showing) {
                    hide();
                }
            }
            return false;
        }
    };

    /**
     * Maps ASCII 0–9 to Persian digits by offset and leaves every other char as it is; null
     * returns null. Example: "01:05" keeps its colon and only its four digits change.
     */
    public static String usePersianDigits(String string) {
        if (string == null) {
            return null;
        }

        final char[] buffer = string.toCharArray();
        for (int i = 0; i < string.length(); i++) {
            if (BASE_ENGLISH_DIGIT <= buffer[i] && buffer[i] < BASE_ENGLISH_DIGIT + 10) {
                buffer[i] -= BASE_ENGLISH_DIGIT;
                buffer[i] += BASE_PERSIAN_DIGIT;
            }
        }
        return new String(buffer);
    }

    /**
     * Formats as h:mm:ss when the time is at least an hour, otherwise as mm:ss. Example: 3725000
     * ms is 3725 s, giving 1:02:05, and 65000 ms gives 01:05. Locale.ENGLISH keeps the formatted
     * digits ASCII so usePersianDigits converts them.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return hours > 0 ? usePersianDigits(String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds)) : usePersianDigits(String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds));
    }

    public InnerVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * With no player attached, the play icon is shown.
     */
    private void updatePauseResume() {
        if (pauseResumeButton == null) {
            return;
        }

        if (playerControl != null && playerControl.isPlaying()) {
            pauseResumeButton.setImageResource(R.drawable.ic_pause);
        } else {
            pauseResumeButton.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Toggles playback; with no player it only refreshes the icon.
     */
    private void doPauseResume() {
        if (playerControl != null) {
            if (playerControl.isPlaying()) {
                playerControl.pause();
            } else {
                playerControl.start();
            }
        }
        updatePauseResume();
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(DEFAULT_TIMEOUT);
        return false;
    }

    /**
     * Copies the position, buffer and times into the controls and returns the position in ms, or
     * returns 0 when there is no player or a drag is in progress. Example: position 30000 of
     * 120000 gives progress 250, and a 40 percent buffer gives secondary progress 400, both on the
     * 0–1000 scale.
     */
    private int setProgress() {
        if (playerControl == null || dragging) {
            return 0;
        }
        int position = playerControl.getCurrentPosition();
        int duration = playerControl.getDuration();
        int percent = playerControl.getBufferPercentage();
        // Leaves the bar alone when the duration is zero or unknown, so it never divides by zero.
        if (duration > 0) {
            long pos = 1000L * position / duration;
            progressBar.setProgress((int) pos);
        }
        progressBar.setSecondaryProgress(percent * 10);

        timeTotalText.setText(stringForTime(duration));
        timeCurrentText.setText(stringForTime(position));
        this.invalidate();
        this.forceLayout();
        return position;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Starts true, so playback keys count as consumed even when they trigger nothing, such as
        // on ACTION_UP or a repeat.
        boolean handled = true;
        int keyCode = event.getKeyCode();
        // Only the first down event acts, so holding a key or releasing it does not toggle
        // playback again.
        boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show(DEFAULT_TIMEOUT);
                if (pauseResumeButton != null) {
                    pauseResumeButton.requestFocus();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && playerControl != null && !playerControl.isPlaying()) {
                playerControl.start();
                updatePauseResume();
                show(DEFAULT_TIMEOUT);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && playerControl != null && playerControl.isPlaying()) {
                playerControl.pause();
                updatePauseResume();
                show(DEFAULT_TIMEOUT);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Let the system handle volume and camera keys.
            handled = super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back or menu first hides visible controls; if the controls are hidden and the view
            // is fullscreen, it clicks the fullscreen button instead. Only when neither applies
            // does the key go to the parent.
            if (uniqueDown) {
                if (!isShowing() && fullscreen) {
                    toggleFullScreenButton.callOnClick();
                    return handled;
                } else if (isShowing()) {
                    hide();
                    return handled;
                }
            }
            handled = super.dispatchKeyEvent(event);
        } else {
            // Any other key shows the controls and then goes through normal dispatch.
            show(DEFAULT_TIMEOUT);
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * A timeout of 0 schedules no fade-out, so the controls stay up until hide() is called.
     */
    public void show(int timeout) {

        if (!showing) {
            // Fills in current values before the controls appear, so stale times are not shown.
            setProgress();
            if (pauseResumeButton != null) {
                pauseResumeButton.requestFocus();
            }

            controls.setVisibility(VISIBLE);
            showing = true;
        }
        updatePauseResume();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        if (timeout != 0) {
            // Removing the pending message first keeps only the newest deadline, so each call
            // extends the time the controls stay visible.
            mHandler.removeMessages(FADE_OUT);
            Message msg = mHandler.obtainMessage(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public void hide() {
        if (showing) {
            // Removing this message ends the once-per-second refresh. A pending FADE_OUT can still
            // arrive, but hide() then does nothing.
            mHandler.removeMessages(SHOW_PROGRESS);
            controls.setVisibility(INVISIBLE);
            showing = false;
        }
    }

    private void updateFullscreenButton() {
        if (fullscreen) {
            toggleFullScreenButton.setImageResource(R.drawable.ic_fullscreen_exit);
        } else {
            toggleFullScreenButton.setImageResource(R.drawable.ic_fullscreen_enter);
        }
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        updateFullscreenButton();
    }

    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    updatePauseResume();
                    pos = setProgress();
                    if (!dragging && showing && playerControl != null && playerControl.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Waits until the next whole second of playback so the displayed time
                        // changes on the beat; for example, pos 12345 gives a 655 ms delay. The
                        // loop stops when playback is paused, the controls are hidden, the user is
                        // dragging or there is no player, and show() restarts it.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    public InnerVideoView(Context context) {
        this(context, null);
    }

    public InnerVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        setBackgroundColor(Color.BLACK);
        initTextureView();
        initControls();
        // Installed after initControls, so this listener replaces touchListener. A tap toggles the
        // controls, returning true consumes the whole gesture, and ACTION_UP calls performClick so
        // click handling still runs.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleControlsVisibility();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
        // Makes the view focusable so it receives key events; descendants get focus first, which
        // lets the play/pause button take it.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        requestFocus();
    }

    private void initControls() {
        // Inflated without being attached, so its listeners and visibility are set before addView;
        // it is added last so it draws above the video.
        controls = LayoutInflater.from(getContext()).inflate(R.layout.view_media_controller, this, false);
        pauseResumeButton = controls.findViewById(R.id.play_pause_button);
        pauseResumeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                doPauseResume();
            }
        });
        progressBar = controls.findViewById(R.id.progress_bar);
        toggleFullScreenButton = controls.findViewById(R.id.toggle_full_screen_button);
        changeQualityButton = controls.findViewById(R.id.change_quality_button);
        timeCurrentText = controls.findViewById(R.id.time_current_text);
        timeTotalText = controls.findViewById(R.id.time_total_text);
        progressBar.setOnSeekBarChangeListener(seekListener);
        // The font file must exist in the app's assets, or creating the typeface fails.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/iran-sans-normal.ttf");
        timeCurrentText.setTypeface(typeface);
        timeTotalText.setTypeface(typeface);
        setOnTouchListener(touchListener);
        controls.setVisibility(INVISIBLE);
        updateFullscreenButton();
        addView(controls);
    }

    private void initTextureView() {
        // The TextureView is wrapped so AspectRatioFrameLayout can size it to the ratio passed to
        // setAspectRatio, centered in this view.
        textureView = new TextureView(getContext());
        aspectRatioFrameLayout = new AspectRatioFrameLayout(getContext());
        aspectRatioFrameLayout.addView(textureView);
        addView(aspectRatioFrameLayout, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        textureView.setSurfaceTexture(surfaceTexture);
    }

    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceTextureListener) {
        textureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    private void toggleControlsVisibility() {
        if (isShowing()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Takes the player's control object for buttons, keys and seeks, then shows the controls. A
     * null player disables the view but keeps the previous control object.
     */
    public void setPlayer(Player player) {
        Log.d(TAG, String.format("setPlayer: %s", player));
        if (player != null) {
            playerControl = player.getPlayerControl();
            updatePauseResume();
            show();
        }
        setEnabled(player != null);
    }

    /**
     * This listener is the button's only action, so the caller must also call setFullscreen to
     * update the icon and the back-key behaviour.
     */
    public void setOnFullscreenClickListener(OnClickListener onFullscreenClickListener) {
        toggleFullScreenButton.setOnClickListener(onFullscreenClickListener);
    }

    public void setAspectRatio(float aspectRatio) {
        aspectRatioFrameLayout.setAspectRatio(aspectRatio);
        Log.d(TAG, String.format("setAspectRatio: %s", aspectRatio));
    }
}
