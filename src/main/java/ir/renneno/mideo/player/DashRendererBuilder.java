/*
 * Turns a DASH manifest URL into an ExoPlayer media source for Player.prepare, with every manifest
 * and segment download made by OkHttpDataSource.
 */
package ir.renneno.mideo.player;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;

/**
 * Builds a DASH media source whose manifest and segments load through the shared OkHttp client.
 */
public class DashRendererBuilder implements Player.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String url;

    public DashRendererBuilder(Context context, String userAgent, String url) {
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
        // The lambda serves as the DataSource.Factory, so each factory call yields a new
        // OkHttpDataSource with the same context and user agent. The URL string is parsed by
        // MediaItem.fromUri.
        return new DashMediaSource.Factory(
                () -> OkHttpDataSourceProvider.instantiateOkHttpDataSource(context, userAgent))
                .createMediaSource(MediaItem.fromUri(url));
    }
}
