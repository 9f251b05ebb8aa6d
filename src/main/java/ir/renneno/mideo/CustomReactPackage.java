/*
 * Hands React Native the app's native pieces: an empty module list and a single view manager,
 * VideoViewManager, which JavaScript reaches as a view component.
 */
package ir.renneno.mideo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import ir.renneno.mideo.player.VideoViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Exposes the native video player view to JavaScript; it has no native modules.
 */
public class CustomReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A fresh VideoViewManager is built on every call and returned in a fixed-size list.
        return Arrays.<ViewManager>asList(new VideoViewManager());
    }
}
