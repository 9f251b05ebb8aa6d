// Stand-in for React Native's ReactActivity: React Native's JavaScript engine and bridge are native
// Android libraries that can't run on the JVM. It only forwards the activity's resume, pause and
// destroy to the lifecycle listeners of the app's React context, as React Native does.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;

public abstract class ReactActivity extends Activity {

    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactContext().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactContext().onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactContext().onHostDestroy();
    }

    private ReactContext getReactContext() {
        return ((ReactApplication) getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }
}
