package ir.renneno.mideo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {


    /**
     * Set in onCreate and cleared in onDestroy, so it is null outside that span.
     */
    private static Activity currentActivity;

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "Mideo";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so code run during that call can already read it.
        currentActivity = this;
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentActivity = null;
    }

    public static Activity getCurrentActivity(){
        return currentActivity;
    }

    public static Window getCurrentWindow(){
        return currentActivity.getWindow();
    }


}
