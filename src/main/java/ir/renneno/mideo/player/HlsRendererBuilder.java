/*
 * Turns an HLS playlist URL into an ExoPlayer media source for Player.prepare, with playlists and
 * segments downloaded by OkHttpDataSource.
 */
package ir.renneno.mideo.player;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

/**
 * Builds an HLS media source whose playlists and segments load through the shared OkHttp client.
 */
public class HlsRendererBuilder implements Player.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String url;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public MediaSource buildMediaSource() {
        // The lambda is the DataSource.Factory: each call yields a new OkHttpDataSource, so
        // separate playlist and segment loads never share one open response.
        return new HlsMediaSource.Factory(
                () -> OkHttpDataSourceProvider.instantiateOkHttpDataSource(context, userAgent))
                .createMediaSource(MediaItem.fromUri(url));
    }
}
