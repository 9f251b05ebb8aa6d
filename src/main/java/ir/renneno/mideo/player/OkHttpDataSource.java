/*
 * Fetches one byte range per open call with a blocking OkHttp request, then hands the body out
 * through read until the range or the body runs out. Calls go open, read, close, and close may
 * also follow a failed open. The opened flag pairs BaseDataSource's transferStarted and
 * transferEnded callbacks.
 */
package ir.renneno.mideo.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An ExoPlayer data source that loads over an OkHttp client, asking for the data spec's range.
 */
public class OkHttpDataSource extends BaseDataSource {

    private final OkHttpClient okHttpClient;
    private final String userAgent;
    @Nullable
    private final CacheControl cacheControl;

    private Response response;
    private InputStream responseByteStream;
    private long bytesRemaining;
    private boolean opened;

    /**
     * @param cacheControl sent with every request when not null.
     */
    public OkHttpDataSource(OkHttpClient okHttpClient, String userAgent, @Nullable CacheControl cacheControl) {
        // true marks this as a network source for transfer listeners.
        super(true);
        this.okHttpClient = okHttpClient;
        this.userAgent = userAgent;
        this.cacheControl = cacheControl;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        Request.Builder request = new Request.Builder()
                .url(dataSpec.uri.toString())
                .header("User-Agent", userAgent);
        if (cacheControl != null) {
            request.cacheControl(cacheControl);
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            // Range ends are inclusive: position 100 with length 50 asks for bytes=100-149, and an
            // unset length asks for bytes=100- to the end.
            String end = dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1);
            request.header("Range", "bytes=" + dataSpec.position + "-" + end);
        }
        response = okHttpClient.newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            // The code is read first because closeResponse drops the response.
            int code = response.code();
            closeResponse();
            throw new IOException("HTTP " + code + " for " + dataSpec.uri);
        }
        // A whole body (from a server or cache that ignored the range) starts before the position.
        long skipped = response.code() == 200 ? dataSpec.position : 0;
        // Example: position 1000 and a 200 reply skip 1000 bytes, while a 206 reply already starts
        // at 1000 and skips none.
        response.body().source().skip(skipped);
        responseByteStream = response.body().byteStream();
        long contentLength = response.body().contentLength();
        // An unset requested length falls back to the body length minus the skipped bytes, e.g.
        // 5000 - 1000 = 4000; an unknown body length leaves the count unset.
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                : contentLength == -1 ? C.LENGTH_UNSET : contentLength - skipped;
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        // The cast cannot overflow because the minimum is at most length, an int.
        int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesRemaining);
        int read = responseByteStream.read(buffer, offset, toRead);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        bytesTransferred(read);
        return read;
    }

    @Override
    @Nullable
    public Uri getUri() {
        // OkHttp's response request is the last one sent, so after redirects this is the final
        // URL.
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public void close() {
        // The flag limits transferEnded to one call per transferStarted, even when close runs
        // twice or after a failed open.
        if (opened) {
            opened = false;
            transferEnded();
        }
        closeResponse();
    }

    private void closeResponse() {
        if (response != null) {
            response.close();
            response = null;
            responseByteStream = null;
        }
    }
}
