/*
 * Sets up crash reporting for Java and native crashes through Fabric when the process starts, then
 * initializes the shared Realm configuration.
 */
package com.elnero.mvp

import android.app.Application

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.ndk.CrashlyticsNdk
import com.elnero.mvp.model.realm.MainRealmDB

import io.fabric.sdk.android.Fabric

open class ElneRoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics(), CrashlyticsNdk())
        // Runs after crash reporting is installed, so failures here can be reported.
        MainRealmDB.initRealmConfig(applicationContext)
    }
}
