/*
 * Launches the app as the launcher would and prints the visible texts of the screen it ends on.
 * The launch intent's activity is built and resumed with the camera already granted. The main
 * looper then runs so delayed work can start another activity, and that activity, if any, replaces
 * the first before its view tree is printed depth first.
 */
package com.elnero.mvp

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: does the host's part of launching the app and prints the screen it lands on.
 * Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        var activity: Activity = Robolectric.buildActivity(
                Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        println("Started ${activity.javaClass.simpleName} under ${app.javaClass.simpleName}")
        // 1600 ms runs past the 1500 ms hand-off that StartupTest times on the splash screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        val next = shadowOf(app).nextStartedActivity
        // Only the first started activity is followed, so a further hand-off from it is not
        // printed.
        if (next != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        println("Landed on ${activity.javaClass.simpleName}:")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
