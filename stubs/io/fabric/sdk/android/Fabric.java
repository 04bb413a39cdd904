// Stand-in for Fabric (io.fabric.sdk.android): logs the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Initialized " + kit.getClass().getSimpleName());
        }
    }
}
