/*
 * Plays clips from MediaServer in the VideoPlayer view and checks what the user sees: bar times,
 * play and pause icons, seeking, hiding, full screen and aspect ratio. Each test gets a fresh
 * server and activity. play makes each view through the app's manager, and waitFor pumps the main
 * looper until a condition holds or 20 seconds pass.
 */
package ir.renneno.mideo.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afbavideo.R;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import ir.renneno.mideo.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The VideoPlayer view as React Native drives it: made by the app's own view manager, given its
 * props and added to the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    /**
     * The clip lasts 2.5 seconds, which the bar shows as 00:02 in Persian digits.
     */
    private static final String CLIP_LENGTH = "۰۰:۰۲";

    private MediaServer server;
    private ActivityController<MainActivity> controller;
    private VideoViewManager manager;
    private ThemedReactContext reactContext;

    /**
     * The manager is taken from the React instance by its React name, so the tests drive the very
     * instance the app registered.
     */
    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ReactInstanceManager instanceManager = ((ReactApplication) controller.get().getApplication())
                .getReactNativeHost().getReactInstanceManager();
        ReactApplicationContext appContext = (ReactApplicationContext) instanceManager.getCurrentReactContext();
        for (ViewManager viewManager : instanceManager.getOrCreateViewManagers(appContext)) {
            if (viewManager.getName().equals(VideoViewManager.REACT_CLASS)) {
                manager = (VideoViewManager) viewManager;
            }
        }
        // ThemedReactContext wraps the app context with the activity as its base, the kind of
        // context React Native hands to views.
        reactContext = new ThemedReactContext(appContext, controller.get());
    }

    @After
    public void tearDown() {
        // The activity is torn down before the server, so its players are released first.
        controller.pause().stop().destroy();
        server.close();
    }

    private VideoView play(String path, String type) {
        VideoView view = manager.createView(reactContext);
        // A null path passes a null source, not a server URL.
        manager.setSource(view, path == null ? null : server.url(path));
        manager.setType(view, type);
        controller.get().setContentView(view);
        return view;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the paused main looper 10 ms for timers and posted work, then
            // sleeps 10 ms so background loading threads progress in real time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View view, int id) {
        // Robolectric records the resource id a drawable was created from, which tells ic_play
        // from ic_pause.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The last child is the one added most recently, which in the decor view is the full screen
     * copy.
     */
    private static InnerVideoView lastInner(View parent) {
        ViewGroup group = (ViewGroup) parent;
        return (InnerVideoView) group.getChildAt(group.getChildCount() - 1);
    }

    private static void press(View view, int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void eachTypePlaysItsSourceAndANullSourceLoadsNothing() throws Exception {
        // The mp4 plays with a null type. Each source must show the 2.5 second length and be
        // fetched from its own path.
        String[][] sources = {{"/clip.mp4", null}, {"/hls/clip.m3u8", "hls"}, {"/dash/clip.mpd", "dash"}};
        for (String[] source : sources) {
            VideoView view = play(source[0], source[1]);
            waitFor(() -> text(view, R.id.time_total_text).equals(CLIP_LENGTH));
            assertTrue(server.requests.contains(source[0]));
        }
        server.requests.clear();
        VideoView empty = play(null, "dash");
        // A full second of looper time gives a null source the chance to load before the check
        // that it did not.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(server.requests.isEmpty());
        // A disabled inner view is how these tests see that no player exists.
        assertFalse(lastInner(empty).isEnabled());
        // Media keys and a seek with no player yet do nothing.
        press(lastInner(empty), KeyEvent.KEYCODE_MEDIA_PLAY);
        press(lastInner(empty), KeyEvent.KEYCODE_MEDIA_PAUSE);
        press(lastInner(empty).findViewById(R.id.progress_bar), KeyEvent.KEYCODE_DPAD_RIGHT);

        // Once dropped, the view ignores host pause and stays enabled with its player, unlike a
        // live view in the next test.
        VideoView dropped = play("/clip.mp4", null);
        manager.onDropViewInstance(dropped);
        controller.pause();
        assertTrue("a dropped view keeps its player on host pause", lastInner(dropped).isEnabled());
        // Resuming returns the activity to the resumed state that tearDown pauses from.
        controller.resume();
    }

    @Test
    public void hostPauseReleasesThePlayerAndResumeGoesOnFromItsPositionButNewContentStartsAtZero() throws Exception {
        VideoView view = play("/clip.mp4", null);
        waitFor(() -> text(view, R.id.time_current_text).equals("۰۰:۰۱"));
        controller.pause();
        assertFalse(lastInner(view).isEnabled());
        ((TextView) view.findViewById(R.id.time_current_text)).setText("");
        controller.resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(lastInner(view).isEnabled());
        assertEquals("۰۰:۰۱", text(view, R.id.time_current_text));

        // New content shows 00:00, so the saved position applies only to the content it came from.
        manager.setSource(view, server.url("/hls/clip.m3u8"));
        manager.setType(view, "hls");
        shadowOf(getMainLooper()).idle();
        assertEquals("۰۰:۰۰", text(view, R.id.time_current_text));
    }

    @Test
    public void controlBarShowsHidesPlaysPausesAndSeeks() throws Exception {
        // The long manifest totals 3725 seconds, shown as 1:02:05, so one key step moves many
        // whole seconds.
        VideoView view = play("/dash/long.mpd", "dash");
        InnerVideoView inner = lastInner(view);
        View controls = inner.getChildAt(1);
        waitFor(() -> text(view, R.id.time_total_text).equals("۱:۰۲:۰۵"));
        assertTrue(inner.isShowing());

        // A click pauses and shows the play icon; space toggles back to playing and the pause
        // icon.
        inner.findViewById(R.id.play_pause_button).performClick();
        assertEquals(R.drawable.ic_play, icon(view, R.id.play_pause_button));
        press(inner, KeyEvent.KEYCODE_SPACE);
        assertEquals(R.drawable.ic_pause, icon(view, R.id.play_pause_button));

        SeekBar seekBar = inner.findViewById(R.id.progress_bar);
        seekBar.setKeyProgressIncrement(50);
        press(seekBar, KeyEvent.KEYCODE_DPAD_RIGHT);
        // 50 of 1000 of 1:02:05 is 186.25 s.
        assertEquals("۰۳:۰۶", text(view, R.id.time_current_text));
        ((TextView) view.findViewById(R.id.time_current_text)).setText("");
        inner.show();
        shadowOf(getMainLooper()).idle();
        assertEquals("۰۳:۰۶", text(view, R.id.time_current_text));

        // Three seconds of looper time with no input let the bar hide itself, as INVISIBLE rather
        // than GONE.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(inner.isShowing());
        assertEquals(View.INVISIBLE, controls.getVisibility());
        inner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(inner.isShowing());
        assertEquals(View.VISIBLE, controls.getVisibility());
        press(inner, KeyEvent.KEYCODE_BACK);
        assertFalse(inner.isShowing());
    }

    @Test
    public void fullscreenMovesTheVideoToTheDecorViewAndBackRestoresIt() throws Exception {
        VideoView view = play("/clip.mp4", null);
        InnerVideoView inline = lastInner(view);
        int orientation = controller.get().getRequestedOrientation();
        View decor = controller.get().getWindow().getDecorView();
        // The button builds a new inner view in the decor view, empties the inline one, forces
        // landscape and sets FLAG_FULLSCREEN.
        inline.findViewById(R.id.toggle_full_screen_button).performClick();

        InnerVideoView full = lastInner(decor);
        assertNotSame(inline, full);
        assertEquals(0, view.getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Back works in two steps: the first only hides the showing bar, the second leaves full
        // screen.
        press(full, KeyEvent.KEYCODE_BACK);
        assertFalse(full.isShowing());
        press(full, KeyEvent.KEYCODE_BACK);
        // Leaving restores the orientation saved at the start, detaches the full screen view,
        // builds another inline inner view and clears the flag.
        assertEquals(orientation, controller.get().getRequestedOrientation());
        assertEquals(null, full.getParent());
        assertNotSame(inline, lastInner(view));
        assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void theVideoSizeSetsTheAspectRatioInlineAndFullscreen() throws Exception {
        // The cache is cleared so that ExoPlayer's decoder lookup sees the codec registered next.
        MediaCodecUtil.clearDecoderInfoCache();
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel31;
        // A fake AVC decoder, baseline profile at level 3.1 and 160 by 90, gives ExoPlayer a video
        // decoder to pick, so a video size gets reported.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 160, 90))
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("test.avc.decoder",
                new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));

        VideoView view = play("/clip.mp4", null);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 90);
        // 506 is 900 × 9 / 16 = 506.25 cut to a whole pixel: a 16:9 frame fitted into a 900
        // square.
        waitFor(() -> heightInSquare(view, lastInner(view)) == 506);

        lastInner(view).findViewById(R.id.toggle_full_screen_button).performClick();
        View decor = controller.get().getWindow().getDecorView();
        // Measured in the decor view, the full screen copy yields the same height, so the ratio
        // carries over.
        assertEquals(506, heightInSquare(lastInner(decor), lastInner(decor)));
    }

    /** The height of the inner view's video frame when the parent is measured 900 by 900. */
    private static int heightInSquare(View parent, InnerVideoView inner) {
        // EXACTLY pins both sides to 900, so the frame height comes only from the video's ratio.
        int exactly = View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY);
        parent.measure(exactly, exactly);
        return inner.getChildAt(0).getMeasuredHeight();
    }
}
