// Stand-in for the analytics SDK: it logs the call and sends nothing.
package ir.mono.monolyticsdk;

import android.content.Context;
import android.util.Log;

public class Monolyitcs {

    public static void init(Context context, String appId, String appKey) {
        Log.i("Monolyitcs", "init " + appId);
    }
}
