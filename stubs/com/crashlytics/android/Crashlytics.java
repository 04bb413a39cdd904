// Stand-in for the Crashlytics kit of Fabric: a marker passed to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
}
