/*
 * Registers VideoView with React Native under the name VideoPlayer, attaching lifecycle hooks when
 * each view is created and detaching them when it is dropped. The source and type props are turned
 * into a Uri and an integer type and passed to the view, where each resets the player.
 */
package ir.renneno.mideo.player;

import android.net.Uri;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import javax.annotation.Nullable;

/**
 * The video view manager creates the video views and applies their props.
 */
public class VideoViewManager extends SimpleViewManager<VideoView> {

    public static final String REACT_CLASS = "VideoPlayer";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected VideoView createViewInstance(ThemedReactContext reactContext) {
        VideoView view = new VideoView(reactContext);
        view.attachLifecycleHooks(reactContext);
        return view;
    }

    @Override
    public void onDropViewInstance(VideoView view) {
        super.onDropViewInstance(view);
        view.detachLifecycleHooks();
    }

    @ReactProp(name = "source")
    public void setSource(final VideoView view, @Nullable final String source) {
        // A null source clears the content, so the view's player stays unbuilt.
        view.setContentSource(source == null ? null : Uri.parse(source));
    }

    @ReactProp(name = "type")
    public void setType(final VideoView view, @Nullable final String type) {
        view.setContentType(getVideoType(type));
    }

    // 2 = HLS, 0 = DASH, 3 = other
    private int getVideoType(String type) {
        // For example, "dash" gives 0, while null or an unknown string gives 3, so a set type is
        // never -1.
        return "hls".equals(type) ? 2 : "dash".equals(type) ? 0 : 3;
    }
}
