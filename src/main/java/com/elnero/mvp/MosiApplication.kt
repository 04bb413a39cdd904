/*
 * Adds Pushwoosh push registration after the base start-up work runs.
 */
package com.elnero.mvp

import com.pushwoosh.Pushwoosh

class MosiApplication: ElneRoApplication() {


    override fun onCreate() {
        super.onCreate()
        Pushwoosh.getInstance().registerForPushNotifications()
    }
}
