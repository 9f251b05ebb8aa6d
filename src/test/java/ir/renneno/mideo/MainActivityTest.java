/*
 * Checks that the activity starts under MainApplication with the Mideo component and records
 * itself and its window statically while alive. It also checks that destroying the activity clears
 * that record and that the React instance offers exactly one view manager, named VideoPlayer.
 */
package ir.renneno.mideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheVideoPlayerAndHoldsTheActivityUntilDestroyed() {
        // setup drives create, start and resume before the asserts run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getApplication() instanceof MainApplication);
        assertEquals("Mideo", activity.getMainComponentName());
        assertSame(activity, MainActivity.getCurrentActivity());
        assertSame(activity.getWindow(), MainActivity.getCurrentWindow());

        ReactInstanceManager manager = ((MainApplication) activity.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        List<ViewManager> viewManagers = manager.getOrCreateViewManagers(
                new ReactApplicationContext(activity));
        // Exactly one manager: the video player's, with none from any other package.
        assertEquals(1, viewManagers.size());
        assertEquals("VideoPlayer", viewManagers.get(0).getName());

        // The full pause, stop, destroy order is driven, as a real teardown would be.
        controller.pause().stop().destroy();
        assertNull(MainActivity.getCurrentActivity());
    }
}
