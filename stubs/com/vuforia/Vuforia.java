// Stand-in for the Vuforia engine (com.vuforia.Vuforia): init with its licence check, frames to
// the registered callback while resumed, and the fusion provider choice. It accepts no licence key.
package com.vuforia;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Vuforia {
    public interface UpdateCallbackInterface {
        void Vuforia_onUpdate(State state);
    }

    public static final int INIT_ERROR = -1;
    public static final int INIT_LICENSE_ERROR_MISSING_KEY = -4;
    public static final int INIT_LICENSE_ERROR_INVALID_KEY = -5;
    // Fusion providers: vision only (1), platform sensor fusion (2), Vuforia sensor fusion (4).
    private static final int FUSION_ALL = 1 | 2 | 4;

    private static volatile Context context;
    private static volatile String licenceKey;
    private static volatile UpdateCallbackInterface callback;
    private static volatile boolean resumed;
    private static volatile int allowedFusion = FUSION_ALL;

    private Vuforia() {
    }

    // The flags pick the GL version of the host's drawing; the stand-in draws nothing.
    public static void setInitParameters(Activity activity, int flags, String key) {
        context = activity == null ? null : activity.getApplicationContext();
        licenceKey = key;
    }

    // Progress would run 0..99 and success is 100, but no key passes the licence check here.
    public static int init() {
        if (context == null) {
            return INIT_ERROR;
        }
        String key = licenceKey;
        return key == null || key.isEmpty() ? INIT_LICENSE_ERROR_MISSING_KEY : INIT_LICENSE_ERROR_INVALID_KEY;
    }

    public static void registerCallback(UpdateCallbackInterface cb) {
        callback = cb;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    // Shuts the whole engine down: camera, trackers and frames too.
    public static void deinit() {
        resumed = false;
        callback = null;
        context = null;
        licenceKey = null;
        allowedFusion = FUSION_ALL;
        CameraDevice.getInstance().reset();
        TrackerManager.getInstance().reset();
        Renderer.getInstance().setLatest(null);
    }

    // The stand-in keeps no GL resources, so the surface needs nothing from it.
    public static void onSurfaceCreated() {
    }

    /**
     * Width and height are ignored here, while Vuforia sizes its rendering to them.
     */
    public static void onSurfaceChanged(int width, int height) {
    }

    // Only see-through eyewear needs an alpha channel; a phone screen shows the camera opaque.
    public static boolean requiresAlpha() {
        return false;
    }

    // The preferred allowed one: platform, then Vuforia sensor fusion, then vision only.
    public static int getActiveFusionProvider() {
        int allowed = allowedFusion;
        return (allowed & 2) != 0 ? 2 : (allowed & 4) != 0 ? 4 : allowed & 1;
    }

    // Returns the provider now active, or -1 when the mask allows none.
    public static int setAllowedFusionProviders(int mask) {
        if ((mask & FUSION_ALL) == 0) {
            return -1;
        }
        allowedFusion = mask & FUSION_ALL;
        return getActiveFusionProvider();
    }

    // Real connectivity of the context given to setInitParameters; none without one.
    static boolean isOnline() {
        Context c = context;
        ConnectivityManager cm = c == null ? null
                : (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // A camera frame: kept for the renderer, then handed to the callback on the calling thread.
    static boolean onFrame(State state) {
        if (!resumed) {
            return false;
        }
        Renderer.getInstance().setLatest(state);
        UpdateCallbackInterface cb = callback;
        if (cb != null) {
            cb.Vuforia_onUpdate(state);
        }
        return cb != null;
    }
}
