// Stand-in for React Native's ReactInstanceManager (see ReactActivity): one React context for the
// application and the view managers of its packages.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

    private final List<ReactPackage> mPackages;
    private final ReactContext mCurrentReactContext;
    private List<ViewManager> mViewManagers;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mPackages = packages;
        // Unlike React Native, whose current context stays null until it is built in the
        // background, this stub makes it at once.
        mCurrentReactContext = new ReactApplicationContext(applicationContext);
    }

    public List<ViewManager> getOrCreateViewManagers(ReactApplicationContext catalystApplicationContext) {
        if (mViewManagers == null) {
            mViewManagers = new ArrayList<>();
            for (ReactPackage reactPackage : mPackages) {
                mViewManagers.addAll(reactPackage.createViewManagers(catalystApplicationContext));
            }
        }
        return mViewManagers;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }
}
