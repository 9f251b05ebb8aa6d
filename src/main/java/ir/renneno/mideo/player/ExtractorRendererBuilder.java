/*
 * Turns a URI for one media file into a progressive ExoPlayer media source for Player.prepare,
 * read through OkHttpDataSource.
 */
package ir.renneno.mideo.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

/**
 * Builds a progressive media source for plain media files, loaded through the shared OkHttp
 * client.
 */
public class ExtractorRendererBuilder implements Player.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public MediaSource buildMediaSource() {
        // ProgressiveMediaSource sniffs the stream to pick a container extractor, so the URI needs
        // no format hint. Each factory call yields a new OkHttpDataSource with the same context
        // and user agent.
        return new ProgressiveMediaSource.Factory(
                () -> OkHttpDataSourceProvider.instantiateOkHttpDataSource(context, userAgent))
                .createMediaSource(MediaItem.fromUri(uri));
    }
}
