/*
 * Checks the provider's data sources against MediaServer: a clip read three times reaches the
 * server once, and a read at an offset is cut from the whole cached body. A missing file fails in
 * open.
 */
package ir.renneno.mideo.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSourceUtil;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OkHttpDataSourceProviderTest {

    /**
     * A new data source on each call shows that the cache outlives any one source; readToEnd reads
     * from the opened position to end of input.
     */
    private static byte[] read(MediaServer server, long position) throws IOException {
        OkHttpDataSource dataSource = OkHttpDataSourceProvider.instantiateOkHttpDataSource(
                RuntimeEnvironment.getApplication(), "test");
        try {
            // With no length set, OkHttpDataSource sends a Range header only for a nonzero
            // position.
            dataSource.open(new DataSpec.Builder().setUri(Uri.parse(server.url("/clip.mp4")))
                    .setPosition(position).build());
            return DataSourceUtil.readToEnd(dataSource);
        } finally {
            dataSource.close();
        }
    }

    @Test
    public void readsTheFileOnceThenFromTheCacheAndFailsOnAMissingOne() throws Exception {
        byte[] clip = MediaServer.read("/clip.mp4");
        try (MediaServer server = new MediaServer()) {
            // The server says no-store; the client's own seven-day header is what the cache keeps.
            assertArrayEquals(clip, read(server, 0));
            assertArrayEquals(clip, read(server, 0));
            // The server ignores Range: the whole cached body is read from the position on.
            assertArrayEquals(Arrays.copyOfRange(clip, 1000, clip.length), read(server, 1000));
            // One request in all: the second and third reads came from the cache.
            assertEquals(1, server.requests.size());

            OkHttpDataSource dataSource = OkHttpDataSourceProvider.instantiateOkHttpDataSource(
                    RuntimeEnvironment.getApplication(), "test");
            // The 404 reply makes open throw before any read.
            assertThrows(IOException.class, () -> dataSource.open(new DataSpec(Uri.parse(server.url("/none")))));
        }
    }
}
