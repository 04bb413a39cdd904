/*
 * Checks the app's start-up path: the application's services, the splash screen's camera
 * permission handling and delayed hand-off, the privacy policy screen, and a push-notification
 * launch into the tabs. Started activities are read through next(), which takes them one by one
 * from the shadow application's queue, so asserts follow the order of starts. splash() builds the
 * launch intent's activity up to resume, optionally granting the camera and adding the push extra.
 * The privacy acceptance stored in default shared preferences under key decides the route: without
 * it the splash leads to the privacy screen, with it straight to the tabs.
 */
package com.elnero.mvp

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.preference.PreferenceManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebView
import com.elnero.mvp.model.realm.MainRealmDB
import com.elnero.mvp.ui.activities.BaseTabActivity
import com.elnero.mvp.ui.activities.PrivacyPolicyActivity
import com.elnero.mvp.ui.activities.SplashScreenActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Must match the preference name under which PrivacyPolicyActivity stores the acceptance,
     * since the tests read and write it directly.
     */
    private val key = "::privacy_policy_accepted_key"

    /**
     * Removes the intent it returns, so each call sees a later start; it gives null when none is
     * left.
     */
    private fun next() = shadowOf(app).nextStartedActivity
    private fun name(c: Class<*>) = c.name

    private fun splash(granted: Boolean, push: Boolean = false): ActivityController<SplashScreenActivity> {
        val i = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Any value works for the extra; only its presence on the tabs' intent is checked later.
        if (push) i.putExtra("PUSH_RECEIVE_EVENT", "x")
        if (granted) shadowOf(app).grantPermissions(CAMERA)
        // setup() takes the activity through create, start and resume, so tests begin from a
        // resumed splash.
        return Robolectric.buildActivity(SplashScreenActivity::class.java, i).setup()
    }

    @Test fun appStartsServicesAndLaunchesSplash() {
        assertTrue(app is MosiApplication)
        assertNotNull(MainRealmDB.realmConfig)
        // These log lines come from the Fabric and Pushwoosh classes, so finding them shows the
        // application called both while starting.
        val logs = ShadowLog.getLogs().map { it.tag + ":" + it.msg }
        assertTrue(logs.contains("Fabric:Initialized Crashlytics"))
        assertTrue(logs.contains("Pushwoosh:registerForPushNotifications"))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(name(SplashScreenActivity::class.java), launch.component!!.className)
    }

    @Test fun grantedCameraOpensPrivacyAfterDelay() {
        val c = splash(true)
        // Stopped before the delay runs out, the splash starts nothing; after resuming, the 1500
        // ms count starts over, as the 1499 ms and 1 ms steps below show.
        c.pause().stop()
        idle(1500)
        assertNull(next())
        val a = c.start().resume().get()
        idle(1499)
        assertNull(next())
        assertFalse(a.isFinishing)
        idle(1)
        assertEquals(name(PrivacyPolicyActivity::class.java), next().component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test fun deniedCameraShowsToastAndStays() {
        val a = splash(false).get()
        idle(1500)
        // Without the grant the splash requests the camera; Robolectric shows no system dialog, so
        // the denial is fed back by hand below.
        assertEquals(234, shadowOf(a).lastRequestedPermission.requestCode)
        // Clears earlier starts so that next() only sees what the denial triggers.
        shadowOf(app).clearNextStartedActivities()
        a.onRequestPermissionsResult(234, arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        assertEquals(app.getString(R.string.camera_permission_required), ShadowToast.getTextOfLatestToast())
        assertNull(next())
        assertFalse(a.isFinishing)
    }

    @Test fun rationaleOkLeadsToPrompt() {
        // With a rationale to show, the splash shows a dialog first and requests the camera only
        // after its positive button.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        val a = splash(false).get()
        idle(1500)
        assertNull(shadowOf(a).lastRequestedPermission)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the click before the request is read.
        idle()
        assertEquals(234, shadowOf(a).lastRequestedPermission.requestCode)
    }

    @Test fun privacyAcceptOpensTabsDeclineCloses() {
        // Each round uses a new activity, but preferences carry over: in the second round the key
        // still holds true, and only a written false passes the read below.
        for (accept in listOf(true, false)) {
            val a = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
            val web = a.supportFragmentManager.findFragmentById(R.id.fragment)!!.view!!.findViewById<WebView>(R.id.webview)
            assertEquals(app.getString(R.string.privacy_policy_url), shadowOf(web).lastLoadedUrl)
            a.findViewById<View>(if (accept) R.id.btn_accept else R.id.btn_cancel).performClick()
            assertEquals(accept, prefs.getBoolean(key, !accept))
            // Declining must start no activity, so the expected class name is null.
            assertEquals(if (accept) name(BaseTabActivity::class.java) else null, next()?.component?.className)
            assertTrue(a.isFinishing)
        }
    }

    @Test fun acceptedPushLaunchOpensTabsOnNotificationTab() {
        // commit writes at once, so the splash sees the acceptance when it starts.
        prefs.edit().putBoolean(key, true).commit()
        splash(true, push = true)
        idle(1500)
        val i = next()
        assertEquals(name(BaseTabActivity::class.java), i.component!!.className)
        assertTrue(i.hasExtra("PUSH_RECEIVE_EVENT"))
        val t = Robolectric.buildActivity(BaseTabActivity::class.java, i).setup().get()
        // The tabs open on the page given by the notification_tab_index resource instead of the
        // initial tab.
        assertEquals(app.resources.getInteger(R.integer.notification_tab_index), t.findViewById<ViewPager>(R.id.vp_container).currentItem)
    }
}
