// Stand-in for the Crashlytics NDK kit of Fabric: a marker passed to Fabric.with.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
