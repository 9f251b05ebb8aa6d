// Replacement for ExoPlayer 1's PlayerControl, which is not served: the media controller's calls
// over an ExoPlayer 2 player.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;

public class PlayerControl {

    private final ExoPlayer exoPlayer;

    public PlayerControl(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return exoPlayer.getPlayWhenReady();
    }

    /** The duration in ms, or 0 while it is unknown. */
    public int getDuration() {
        long duration = exoPlayer.getDuration();
        return duration == C.TIME_UNSET ? 0 : (int) duration;
    }

    public int getCurrentPosition() {
        return (int) exoPlayer.getCurrentPosition();
    }

    public int getBufferPercentage() {
        return exoPlayer.getBufferedPercentage();
    }

    public void seekTo(int timeMillis) {
        exoPlayer.seekTo(Math.min(Math.max(0, timeMillis), getDuration()));
    }
}
