/*
 * Top-level helpers shared with the other test files in this package, plus Robolectric tests of
 * the coupon list, the coupon viewer and analytics logging. save and load go through
 * CouponRepository's asynchronous calls and idle the main looper so that results land before they
 * are read, and answers collects what analytics wrote under the "Answers" log tag. The list test
 * covers text, colour by used state, search filtering, keyboard hiding and the screen a row opens.
 * The viewer test covers redeem cancel and confirm, the stored flag and date, the log line, and
 * the release of Realm instances.
 */
package com.elnero.mvp

import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.elnero.mvp.model.CouponRepository
import com.elnero.mvp.model.DataItemChangeListener
import com.elnero.mvp.model.entities.Coupon
import com.elnero.mvp.model.realm.MainRealmDB
import com.elnero.mvp.ui.activities.BaseTabActivity
import com.elnero.mvp.ui.activities.CouponViewerActivity
import com.elnero.mvp.ui.fragments.CouponCollectionFragment
import com.elnero.mvp.utils.analytics.AnalyticsEvent
import com.elnero.mvp.utils.analytics.AnalyticsManager
import com.squareup.picasso.PicassoProvider
import io.realm.Realm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/**
 * Advances the main looper's clock by ms and runs every task that falls due; with 0 it runs only
 * what is already due.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * The id is passed apart from the JSON, and RulesTest shows that it overrides any target_id inside
 * it.
 */
fun save(id: String, vararg kv: Pair<String, Any>) {
    CouponRepository().saveFromJsonAsync(id, JSONObject(mapOf(*kv)))
    idle()
}

/**
 * Collects what the item listener delivers; the list stays empty when no coupon has the id.
 * Passing a repo lets the caller close it, or start another lookup, and then watch for further
 * deliveries.
 */
fun load(id: String, repo: CouponRepository = CouponRepository()): MutableList<Coupon> {
    val got = mutableListOf<Coupon>()
    repo.registerItemChangeListener(object : DataItemChangeListener<Coupon> {
        override fun onDataChange(element: Coupon) { got += element }
        override fun onError(error: Throwable) {}
    })
    repo.getByIdAsync(id)
    idle()
    return got
}

/**
 * Messages in the order they were logged.
 */
fun answers() = ShadowLog.getLogsForTag("Answers").map { it.msg }

@RunWith(RobolectricTestRunner::class)
class CouponTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun couponList() {
        save("a", "coupon_summary_title" to "50% OFF", "isUsed" to true)
        save("b", "coupon_summary_title" to "Free drink")
        val tabs = Robolectric.buildActivity(BaseTabActivity::class.java).setup().get()
        idle()
        val f = tabs.supportFragmentManager.fragments.filterIsInstance<CouponCollectionFragment>()[0]
        val rv = f.view!!.findViewById<RecyclerView>(R.id.rv_coupon_list)
        fun shown(): List<TextView> {
            idle()
            // A RecyclerView creates its rows only in a layout pass, so the fragment is measured
            // and laid out at 480×800 before the rows are read.
            f.view!!.run { measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY)); layout(0, 0, 480, 800) }
            return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_coupon_summary) }
        }
        val all = shown()
        assertEquals(listOf("50% OFF", "Free drink"), all.map { it.text.toString() })
        // The used coupon "a" gets the secondary text colour and the unused one gets the primary.
        assertEquals(listOf(R.color.secondary_text, R.color.primary_text).map { app.getColor(it) }, all.map { it.currentTextColor })
        val box = f.view!!.findViewById<EditText>(R.id.et_search_criteria)
        // "off" matches "50% OFF" but not "Free drink", so the filter ignores case.
        box.setText("off")
        assertEquals(listOf("50% OFF"), shown().map { it.text.toString() })
        val imm = app.getSystemService(InputMethodManager::class.java)
        imm.showSoftInput(box, 0)
        // The search action hides the soft keyboard that was just shown.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(false, shadowOf(imm).isSoftInputVisible)
        box.setText("")
        val items = shown()
        assertEquals(2, items.size)
        (items[1].parent as View).performClick()
        // The summary's parent is clicked as the row, and the viewer is started with that coupon's
        // id, "b".
        val next = shadowOf(tabs).nextStartedActivity
        assertEquals(CouponViewerActivity::class.java.name, next.component!!.className)
        assertEquals("b", next.getStringExtra("coupon_id_extra"))
    }

    @Test
    fun couponViewer() {
        // Picasso gets its context from PicassoProvider, which Robolectric does not create on its
        // own.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        save("c", "coupon_title" to "T", "coupon_description" to "D")
        // Already used, with date_used 0, for the second viewer.
        save("u", "coupon_title" to "U", "coupon_description" to "E", "isUsed" to true, "date_used" to 0L)
        fun open(id: String): ActivityController<CouponViewerActivity> {
            val c = Robolectric.buildActivity(CouponViewerActivity::class.java,
                    Intent(app, CouponViewerActivity::class.java).putExtra("coupon_id_extra", id)).setup()
            idle()
            return c
        }
        // Builds the expected redeem text with short date and 12-hour time patterns in the default
        // locale and zone.
        fun msg(d: Date) = app.getString(R.string.redeem_message, SimpleDateFormat("M/d/yy").format(d), SimpleDateFormat("h:mm a").format(d))
        val a = open("c").get()
        val redeem = a.findViewById<View>(R.id.bn_redeem)
        val message = a.findViewById<TextView>(R.id.tv_coupon_redeem_message)
        assertEquals("T", a.findViewById<TextView>(R.id.tv_coupon_title).text.toString())
        assertEquals("D", a.findViewById<TextView>(R.id.tv_coupon_description).text.toString())
        // Taps redeem, answers the confirm dialog, then idles so the asynchronous save lands.
        fun answer(button: Int) {
            redeem.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
        }
        // Cancelling leaves redeem visible, the message hidden and the coupon unused.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(redeem.visibility, message.visibility))
        assertEquals(false, load("c")[0].used)
        // Confirming stores used and dateUsed, swaps the views and logs the redeem event with the
        // target id.
        answer(AlertDialog.BUTTON_POSITIVE)
        val stored = load("c")[0]
        assertEquals(true, stored.used)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(redeem.visibility, message.visibility))
        assertEquals(msg(stored.dateUsed!!), message.text.toString())
        assertEquals("logCustom: reward_coupon_redeemed {target_id=c}", answers().last())
        a.findViewById<View>(R.id.bn_close).performClick()
        assertEquals(true, a.isFinishing)
        fun realms() = Realm.getLocalInstanceCount(MainRealmDB.realmConfig)
        // Counted before the second viewer opens; the equal count after pause and stop means the
        // screen releases its Realm by onStop, before any destroy.
        val before = realms()
        val c = open("u")
        val u = c.get()
        assertEquals(View.GONE, u.findViewById<View>(R.id.bn_redeem).visibility)
        // A stored 0 comes back as Date(0), so dateUsed is kept in milliseconds.
        assertEquals(msg(Date(0)), u.findViewById<TextView>(R.id.tv_coupon_redeem_message).text.toString())
        c.pause().stop()
        assertEquals(before, realms())
    }

    @Test
    fun analytics() {
        AnalyticsManager.sendEvent("seen")
        val e = AnalyticsEvent.Builder("ev").addAttribute("s", "v").addAttribute("n", 5).build()
        AnalyticsManager.sendEvent(e)
        // The attributes were added s then n, yet the expected line lists n first, so the
        // assertion depends on that order.
        assertEquals(listOf("logCustom: seen {}", "logCustom: ev {n=5, s=v}"), answers().takeLast(2))
        assertEquals("[ev] and [2] attributes.", e.toString())
    }
}
