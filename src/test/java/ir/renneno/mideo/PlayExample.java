/*
 * Finds the video view manager in the running React instance and builds one view from the source
 * and type system properties. It then makes that view the activity's content and samples the
 * control bar's texts and seek bar once a second. Nothing is asserted; the printed lines are the
 * result.
 */
package ir.renneno.mideo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import com.afbavideo.R;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import ir.renneno.mideo.player.InnerVideoView;
import ir.renneno.mideo.player.VideoView;
import ir.renneno.mideo.player.VideoViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * React Native's part, as JavaScript rendering {@code <VideoPlayer source=… type=…/>} would do it:
 * mvn -q test -Dtest=PlayExample -Dsource=URL -Dtype=hls|dash|other
 * It plays for a few seconds and prints what the control bar shows each second.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {

    @Test
    public void play() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager instanceManager = ((MainApplication) activity.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        // This is the context whose host lifecycle listeners the activity's resume, pause and
        // destroy reach, so the view sees them.
        ReactApplicationContext appContext = (ReactApplicationContext) instanceManager.getCurrentReactContext();
        for (ViewManager viewManager : instanceManager.getOrCreateViewManagers(appContext)) {
            if (viewManager instanceof VideoViewManager) {
                VideoViewManager manager = (VideoViewManager) viewManager;
                VideoView view = manager.createView(new ThemedReactContext(appContext, activity));
                // An unset property arrives here as null.
                manager.setSource(view, System.getProperty("source"));
                manager.setType(view, System.getProperty("type"));
                activity.setContentView(view);
                TextView current = view.findViewById(R.id.time_current_text);
                TextView total = view.findViewById(R.id.time_total_text);
                SeekBar progress = view.findViewById(R.id.progress_bar);
                // Five samples, at 0 through 4 seconds.
                for (int second = 0; second <= 4; second++) {
                    ((InnerVideoView) view.getChildAt(0)).show();
                    System.out.printf("%ds: %s / %s, progress %d, buffered %d%n", second, current.getText(),
                            total.getText(), progress.getProgress(), progress.getSecondaryProgress());
                    // idleFor moves the paused main looper's clock by 10 ms while the sleep gives
                    // the player's loading threads real time, so 100 ticks make about one second
                    // of each.
                    for (int tick = 0; tick < 100; tick++) {
                        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
                        Thread.sleep(10);
                    }
                }
            }
        }
    }
}
