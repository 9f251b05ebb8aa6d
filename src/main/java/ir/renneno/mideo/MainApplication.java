/*
 * Starts an SDK when the process is created and gives React Native a host that lists the native
 * packages the JavaScript side can call.
 */
package ir.renneno.mideo;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.imagepicker.ImagePickerPackage;

import ir.mono.monolyticsdk.Monolyitcs;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected boolean getUseDeveloperSupport() {
            // With developer support off, the host does not enable the React Native developer
            // tools and loads the bundled JavaScript.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Registers the core package, the app's own package and the image picker; a native
            // module that is not registered here cannot be reached from JavaScript.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new CustomReactPackage(),
                    new ImagePickerPackage()
            );
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, after super.onCreate and before any activity starts.
        Monolyitcs.init(this,
                "YOUR_MONOLYTICS_APP_ID",
                "YOUR_MONOLYTICS_APP_KEY");
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }


}
