// Stand-in for Pushwoosh: logs push registration.
package com.pushwoosh;

import android.util.Log;

public class Pushwoosh {
    private static final Pushwoosh INSTANCE = new Pushwoosh();

    public static Pushwoosh getInstance() {
        return INSTANCE;
    }

    /**
     * Only logs; registers nothing, unlike Pushwoosh.
     */
    public void registerForPushNotifications() {
        Log.i("Pushwoosh", "registerForPushNotifications");
    }
}
