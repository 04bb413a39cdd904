/*
 * Robolectric tests of the camera recognition screen, which drive the real tab activity and reach
 * its fragment, presenter, session, renderer and video helper through reflection. The helpers
 * build state in steps: start launches the screen, behind also finishes AR init by hand, and
 * tracked makes the renderer see a coupon target. drain keeps the session's worker thread and the
 * main looper in step between actions.
 */
package com.elnero.mvp

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.ConnectivityManager
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import com.elnero.mvp.model.CouponRepository
import com.elnero.mvp.model.DataCollectionChangeListener
import com.elnero.mvp.model.entities.Coupon
import com.elnero.mvp.presenter.CameraRecognitionPresenter
import com.elnero.mvp.ui.activities.BaseTabActivity
import com.elnero.mvp.ui.ar.CloudTackerRenderer
import com.elnero.mvp.ui.fragments.CameraRecognitionFragment
import com.elnero.mvp.utils.error.ErrorFactory
import com.elnero.mvp.utils.video.VideoPlayerHelper
import com.elnero.mvp.vuforia.VuforiaSession
import com.vuforia.CameraDevice
import com.vuforia.Vuforia
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowView
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class CameraRecognitionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val cam = CameraDevice.getInstance()
    /**
     * meta is the target metadata JSON; its coupon description "Half off" is the text that the
     * coupon and notification checks expect.
     */
    private val id = "T1"
    private val url = "https://example.com/v.mp4"
    private val meta = """{"pair":{"video_url":"$url","coupon":true,"coupon_title":"C","coupon_description":"Half off","coupon_summary_title":"S","coupon_image_url":"https://example.com/i.png"}}"""
    private lateinit var c: ActivityController<BaseTabActivity>
    private lateinit var a: BaseTabActivity
    private lateinit var f: CameraRecognitionFragment
    private lateinit var p: CameraRecognitionPresenter
    private lateinit var s: VuforiaSession

    // The scan line's endless View animation never lets an idle end under ShadowView's runner.
    @Before
    fun setUp() = ShadowView.setUseRealViewAnimations(true)

    @After
    fun tearDown() {
        // Deinitialising after every test makes each start begin with a fresh SDK init.
        Vuforia.deinit()
        ShadowView.setUseRealViewAnimations(false)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(n: String) = javaClass.getDeclaredField(n).apply { isAccessible = true }.get(this) as T

    // Waits for the session's worker thread (till it ends once shut down), then runs what it posted.
    private fun drain() {
        // Submitting to a shut-down executor throws RejectedExecutionException, which is why that
        // case waits for termination instead.
        s.field<ExecutorService>("executor").run { if (isShutdown) awaitTermination(5, SECONDS) else submit {}.get(5, SECONDS) }
        idle()
    }

    private fun v(id: Int) = f.view!!.findViewById<View>(id)
    private fun renderer() = f.field<CloudTackerRenderer>("renderer")
    private fun player() = p.field<VideoPlayerHelper>("videoPlayerHelper")
    /**
     * Asserted true while the AR view is up, and false once it is hidden or the activity is
     * destroyed.
     */
    private fun frame() = cam.showTarget(null, null)

    private fun start() {
        // setup takes the activity through creation to a resumed, visible state; idle then runs
        // the work this posted.
        c = Robolectric.buildActivity(BaseTabActivity::class.java).setup()
        a = c.get()
        idle()
        f = a.supportFragmentManager.fragments.first { it is CameraRecognitionFragment } as CameraRecognitionFragment
        p = f.field("presenter")
        s = p.field("vuforiaSession")
        drain()
    }

    private fun behind(help: Boolean = false) {
        // commit writes synchronously, so the false value is stored before start and the help
        // overlay stays hidden; help = true leaves the pref unset.
        if (!help) prefs.edit().putBoolean("show_instructions_key", false).commit()
        start()
        // Runs the init steps on the test thread and reports completion itself; start alone ends
        // in the INIT_ERROR dialog.
        assertTrue(p.initTrackers() && p.loadTrackerData())
        s.initialized = true
        p.onInitARDone()
        drain()
    }

    private fun tracks(): Boolean {
        cam.showTarget(id, meta)
        cam.showTarget(id, meta)
        // The renderer never uses its GL10 argument, so null is passed.
        renderer().onDrawFrame(null)
        idle()
        // True when the view's centre, (50, 50) of 100×100, lies on the tracked target.
        return renderer().isTapOnScreenInsideTarget(100, 100, 50f, 50f)
    }

    private fun tracked() {
        // Registered as 10000 ms long with no preparation delay, so the video prepares at once and
        // idle(10000) later reaches its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(10000, 0))
        behind()
        assertTrue(tracks())
    }

    private fun tap(inside: Boolean) {
        val c = v(R.id.fl_camera_container)
        // An inside tap hits the container's centre; an outside tap hits its corner at (1, 1).
        val x = if (inside) c.width / 2f else 1f
        val y = if (inside) c.height / 2f else 1f
        val t = SystemClock.uptimeMillis()
        c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        c.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0))
        // The up event follows the down by 10 ms; idle(400) then runs whatever the tap posted with
        // a delay.
        idle(400)
    }

    private fun stored(): List<Coupon> {
        var list = listOf<Coupon>()
        val repo = CouponRepository().apply {
            registerCollectionChangeListener(object : DataCollectionChangeListener<Coupon> {
                override fun onDataChange(elements: List<Coupon>) { list = elements.toList() }
                override fun onError(error: Throwable) {}
            })
            getListAsync()
        }
        // Delivery is asynchronous, so the list is read only after idling; close then releases the
        // repository.
        idle()
        repo.close()
        return list
    }

    private fun okFinishes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun licenceCheckEndsInInitErrorDialogWhoseOkClosesScreen() {
        start()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(d.isShowing)
        assertEquals(a.getString(R.string.INIT_ERROR), shadowOf(d).title)
        okFinishes()
    }

    @Test
    fun sessionStartsShowsArViewAndScanLineAndFollowsPageVisibilityAfterDebounce() {
        behind()
        val gl = (v(R.id.fl_camera_container) as ViewGroup).getChildAt(0)
        val scan = v(R.id.scan_line)
        val pager = a.findViewById<ViewPager>(R.id.vp_container)
        assertEquals(VISIBLE, gl.visibility)
        assertTrue(frame())
        renderer().onDrawFrame(null)
        idle()
        assertEquals(VISIBLE, scan.visibility)

        // Leaving the page for 300 ms and coming back does not stop the camera: frames still
        // arrive afterwards.
        pager.currentItem = 0
        idle(300)
        pager.currentItem = 1
        idle(500)
        drain()
        assertTrue(frame())
        idle(300)

        // Away from the page, frames still arrive at 600 ms but not at 750 ms; then the AR view is
        // invisible and the scan line is gone.
        pager.currentItem = 0
        idle(600)
        drain()
        assertTrue(frame())
        idle(150)
        drain()
        assertFalse(frame())
        assertEquals(INVISIBLE, gl.visibility)
        assertEquals(GONE, scan.visibility)

        pager.currentItem = 1
        idle(700)
        drain()
        assertTrue(frame())
        assertEquals(VISIBLE, gl.visibility)

        // After destroy no frames arrive, and the fragment's textures field is null.
        c.pause().stop().destroy()
        drain()
        assertFalse(frame())
        assertEquals(null, f.field<Any?>("textures"))
    }

    @Test
    fun instructionsShowFirstTimeKeepTrackingOffCloseForGoodAndHelpReopens() {
        behind(help = true)
        val overlay = v(R.id.rl_user_help_overlay)
        assertEquals(VISIBLE, overlay.visibility)
        // While the overlay is up, no target is found.
        assertFalse(tracks())
        assertEquals(GONE, v(R.id.scan_line).visibility)

        v(R.id.start_btn).performClick()
        idle()
        assertEquals(GONE, overlay.visibility)
        assertEquals(VISIBLE, v(R.id.scan_line).visibility)
        assertTrue(tracks())

        // The help button reopens the overlay at once, without idling, and tracking stops.
        v(R.id.bt_help).performClick()
        assertEquals(VISIBLE, overlay.visibility)
        assertFalse(tracks())
        v(R.id.start_btn).performClick()
        // initARView after the overlay closes must not bring it back.
        p.initARView()
        assertEquals(GONE, overlay.visibility)
    }

    @Test
    fun couponTargetLoadsVideoAndStoresCouponAndNetworkErrorClosesScreen() {
        tracked()
        // 4 is READY: tracking a coupon target loads its video without playing it.
        assertEquals(4, player().status)
        c.pause().stop()
        idle(700)
        drain()
        c.start().resume()
        idle(700)
        drain()
        cam.showTarget("T2", meta)
        cam.showTarget("T2", meta)
        idle()
        // Coupons are stored per target id in tracking order, each with the description from meta.
        assertEquals(listOf(id to "Half off", "T2" to "Half off"), stored().map { it.targetId to it.description })

        // With no active network, the next target shows the text for code -3, which is index 3 in
        // ErrorFactory.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        cam.showTarget(id, meta)
        idle()
        assertEquals(ErrorFactory.getStatusDescString(a, -3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        okFinishes()
    }

    @Test
    fun tapsPlayPauseOrFocusAndVideoEndShowsHelp() {
        tracked()
        val help = v(R.id.bt_help)
        tap(true)
        // 3 is PLAYING; the first play also logs two analytics lines that carry the instance id
        // from the prefs.
        assertEquals(3, player().status)
        assertEquals(GONE, help.visibility)
        val dev = prefs.getString("instance_id_key", null)
        assertEquals(listOf("logCustom: video_played {device_id=$dev, target_id=$id}", "logCustom: $id {device_id=$dev}"),
                ShadowLog.getLogsForTag("Answers").map { it.msg })

        tap(true)
        assertEquals(1, player().status)
        assertEquals(VISIBLE, help.visibility)
        // A tap off the target leaves the video paused (1) and sets camera focus mode 1.
        tap(false)
        assertEquals(1, player().status)
        assertEquals(1, cam.focusMode)

        tap(true)
        assertEquals(GONE, help.visibility)
        // idle(10000) covers the registered 10000 ms length, so the video ends (0) and help
        // returns.
        idle(10000)
        assertEquals(0, player().status)
        assertEquals(VISIBLE, help.visibility)
    }

    @Test
    fun tapOnTargetAfterPauseAndResumeFollowsNewContainerSize() {
        tracked()
        c.pause().resume()
        val box = v(R.id.fl_camera_container)
        box.layoutParams = box.layoutParams.apply { width = box.width / 4; height = box.height / 4 }
        idle(100)
        frame()
        renderer().onDrawFrame(null)
        // Bounds are fractions, so the centre of the quarter-size container still hits the target,
        // provided the hit test gets the new size.
        assertTrue(tracks())
        tap(true)
        assertEquals(3, player().status)
    }

    @Test
    fun firstCouponPlaybackNotifiesOnceAndMarksCouponShown() {
        tracked()
        val text = v(R.id.tv_notification) as TextView
        val t0 = SystemClock.uptimeMillis()
        tap(true)
        assertEquals("Half off", text.text.toString())
        assertEquals(VISIBLE, v(R.id.ll_notification_container).visibility)
        // tap already idled 400 ms, so this waits until 5400 ms after t0, when the coupon is not
        // yet marked shown; 600 ms later it is.
        idle(t0 + 5400 - SystemClock.uptimeMillis())
        assertFalse(stored()[0].showed)
        idle(600)
        assertTrue(stored()[0].showed)

        // The next tap pauses and the one after plays again; the cleared text stays empty, so the
        // notification shows only on the first playback.
        tap(true)
        text.text = ""
        tap(true)
        assertEquals(3, player().status)
        assertEquals("", text.text.toString())
    }
}
