/*
 * Checks BaseTabActivity: its three titled tabs, the marking of the selected tab, hiding the
 * keyboard on a page drag, switching to the notification tab on a new push intent, the map page's
 * web view, and the one-time registration prompt. Each test builds the activity from a fresh
 * intent up to resume with tabs(). select() picks a tab and then runs the main looper, so the page
 * change and its listeners take effect before anything is asserted.
 */
package com.elnero.mvp

import android.app.AlertDialog
import android.content.Intent
import android.preference.PreferenceManager
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import com.elnero.mvp.ui.activities.BaseTabActivity
import com.elnero.mvp.ui.fragments.WebViewFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new intent and the push extra added in one test reaches no
     * other.
     */
    private val intent get() = Intent(app, BaseTabActivity::class.java)

    private fun tabs() = Robolectric.buildActivity(BaseTabActivity::class.java, intent).setup()
    private fun BaseTabActivity.tab(i: Int) = findViewById<TabLayout>(R.id.tl_tab_container).getTabAt(i)!!
    private fun BaseTabActivity.page() = findViewById<ViewPager>(R.id.vp_container).currentItem
    private fun select(a: BaseTabActivity, i: Int) { a.tab(i).select(); idle() }
    private fun marks(a: BaseTabActivity) = (0..2).map { a.tab(it).icon!!.alpha }
    /**
     * Tab icons mark selection by alpha: 255 for the selected tab, 100 for the others, so
     * marked(1) is [100, 255, 100].
     */
    private fun marked(i: Int) = (0..2).map { if (it == i) 255 else 100 }

    @Test fun threeTitledTabsWithMarkedSelection() {
        val a = tabs().get()
        val titles = listOf(R.string.map, R.string.tab_view_label, R.string.bonus).map { app.getString(it) }
        assertEquals(titles, (0..2).map { a.tab(it).text.toString() })
        val start = app.resources.getInteger(R.integer.initial_tab_index)
        assertEquals(start, a.page())
        assertEquals(marked(start), marks(a))
        select(a, 0)
        assertEquals(marked(0), marks(a))
        val imm = app.getSystemService(InputMethodManager::class.java)
        val pager = a.findViewById<ViewPager>(R.id.vp_container)
        imm.showSoftInput(pager, 0)
        assertTrue(shadowOf(imm).isSoftInputVisible)
        // A fake drag of -10 pixels is enough to move the pager, and it must hide the keyboard
        // shown just before.
        pager.beginFakeDrag()
        pager.fakeDragBy(-10f)
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test fun pushIntentSwitchesRunningTabs() {
        val c = tabs()
        // Delivered to the running activity as a new intent rather than as a fresh launch.
        c.newIntent(intent.putExtra("PUSH_RECEIVE_EVENT", true))
        assertEquals(app.resources.getInteger(R.integer.notification_tab_index), c.get().page())
    }

    @Test fun mapPageLoadsShowsProgressAndKeepsUrl() {
        val c = tabs()
        fun f() = c.get().supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().single()
        fun web() = f().view!!.findViewById<WebView>(R.id.webview)
        // The fragment and its web view already exist, but no URL is loaded until the map tab is
        // first selected.
        assertNull(shadowOf(web()).lastLoadedUrl)
        select(c.get(), 0)
        val url = app.getString(R.string.tab2_url)
        assertEquals(url, shadowOf(web()).lastLoadedUrl)
        val bar = f().view!!.findViewById<View>(R.id.progressBar)
        // Robolectric's WebView loads no page, so the client is called by hand; the progress bar
        // must follow the page's start and finish.
        val client = shadowOf(web()).webViewClient
        client.onPageStarted(web(), url, null)
        assertEquals(View.VISIBLE, bar.visibility)
        client.onPageFinished(web(), url)
        assertEquals(View.INVISIBLE, bar.visibility)
        // A URL loaded later through the fragment must survive recreate(), which rebuilds the
        // activity and its fragments, so the new web view has to be loaded with it again.
        f().loadUrl("https://example.com/other")
        c.recreate()
        idle()
        assertEquals("https://example.com/other", shadowOf(web()).lastLoadedUrl)
    }

    @Test fun giftPromptOnceWhateverTheAnswer() {
        val text = app.getString(R.string.registration_text)
        // Shown dialogs stay listed across both rounds of the loop, so counts are taken relative
        // to n.
        fun prompts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { shadowOf(it).message?.toString() == text }
        for (yes in listOf(false, true)) {
            // Clearing the preferences makes each round a first run, so the prompt shows again in
            // the second round.
            PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
            val a = tabs().get()
            val n = prompts().size
            select(a, 2)
            assertEquals(n + 1, prompts().size)
            prompts().last().getButton(if (yes) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
            idle()
            val i = shadowOf(app).nextStartedActivity
            // Only the positive answer opens the registration URL with an ACTION_VIEW intent; the
            // negative one starts nothing.
            assertEquals(if (yes) Intent.ACTION_VIEW else null, i?.action)
            if (yes) assertEquals(app.getString(R.string.registration_url), i.dataString)
            // Leaving the tab and coming back must not prompt again, whichever answer was given.
            select(a, 0)
            select(a, 2)
            assertEquals(n + 1, prompts().size)
        }
    }
}
