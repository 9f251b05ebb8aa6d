/*
 * Wraps one ExoPlayer built from a RendererBuilder's context and relays its state, error and video
 * size events to every registered Listener. The media source is built only in prepare, so seekTo
 * or setSurface may come before it. After release the ExoPlayer must not be used again.
 */
package ir.renneno.mideo.player;

import android.content.Context;
import android.view.Surface;

import com.google.android.exoplayer.util.PlayerControl;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One ExoPlayer playing the media source of a RendererBuilder, with its state, error and video
 * size events passed on to the listeners.
 */
public class Player {

    /**
     * Builds the media source that the player plays.
     */
    public interface RendererBuilder {
        /**
         * Supplies the context from which the constructor builds ExoPlayer.
         */
        Context getContext();

        MediaSource buildMediaSource();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        /**
         * The four arguments are VideoSize's fields, passed separately.
         */
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    private final PlayerControl playerControl;
    /**
     * Copy-on-write lets addListener run while an event loop iterates, with no
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public Player(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player = new ExoPlayer.Builder(rendererBuilder.getContext()).build();
        // PlayerControl wraps this same ExoPlayer, so calls through it and calls on this class act
        // on one player.
        playerControl = new PlayerControl(player);
        // One adapter forwards ExoPlayer's callbacks. Listeners added later still get events,
        // because each loop reads the list afresh.
        player.addListener(new com.google.android.exoplayer2.Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                for (Listener listener : listeners) {
                    listener.onStateChanged(playWhenReady, playbackState);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                for (Listener listener : listeners) {
                    listener.onError(error);
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                for (Listener listener : listeners) {
                    listener.onVideoSizeChanged(videoSize.width, videoSize.height,
                            videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
                }
            }
        });
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Keeps the position a seek before prepare gave.
     */
    public void prepare() {
        // A new media source is built on every call, so each prepare starts with fresh loaders.
        player.setMediaSource(rendererBuilder.buildMediaSource(), false);
        player.prepare();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void setSurface(Surface surface) {
        player.setVideoSurface(surface);
    }

    public void blockingClearSurface() {
        player.clearVideoSurface();
    }

    /**
     * A backgrounded player turns its video track off; audio goes on.
     */
    public void setBackgrounded(boolean backgrounded) {
        // The current parameters are copied and only the video flag changes, so other selection
        // settings survive; false turns video back on.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, backgrounded).build());
    }

    public void release() {
        player.release();
    }
}
