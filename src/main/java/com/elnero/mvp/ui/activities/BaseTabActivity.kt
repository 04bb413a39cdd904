/*
 * Hosts a tabbed screen: a ViewPager fed by BaseTabAdapter is linked to a TabLayout, each tab gets
 * its icon, and a TabLayoutListener styles icons as selected or not. The starting page comes from
 * resource integers, choosing the notification tab when the intent carries the push extra, and the
 * same choice is redone for each new intent. Any page scroll hides the soft keyboard.
 */
package com.elnero.mvp.ui.activities

import android.content.Context
import android.os.Bundle
import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.inputmethod.InputMethodManager
import com.elnero.mvp.R
import com.elnero.mvp.ui.adapter.BaseTabAdapter
import com.elnero.mvp.ui.adapter.TabLayoutListener
import com.elnero.mvp.ui.adapter.TabLayoutUtils

class BaseTabActivity : AppCompatActivity() {

  lateinit private var viewPager: ViewPager
  lateinit private var tabLayoutListener: TabLayoutListener
  lateinit private var inputManager: InputMethodManager

  /**
   * onPageScrolled fires throughout a swipe, so the keyboard is hidden as soon as dragging starts,
   * not only once a page is chosen.
   */
  private val mPageChangeListener = object : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
      hideKeyboard()
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageSelected(position: Int) {}
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    Log.d(TAG, "onCreate")
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_base_tab)
    val fm = supportFragmentManager
    val baseTabAdapter = BaseTabAdapter(this, fm)
    inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    val tabLayout = findViewById<TabLayout>(R.id.tl_tab_container)
    viewPager = findViewById(R.id.vp_container)
    viewPager.addOnPageChangeListener(mPageChangeListener)
    viewPager.adapter = baseTabAdapter
    tabLayout.setupWithViewPager(viewPager)

    tabLayoutListener = TabLayoutListener(this)
    // Runs after the adapter is set so currentItem can move to an existing page; the icon marking
    // below then starts from that selection.
    processIntent()

    val count = baseTabAdapter.count
    for (i in 0..count - 1) {
      val tab = tabLayout.getTabAt(i)
      if (tab != null) {
        tab.setIcon(baseTabAdapter.getPageIcon(i))
      }
      // Every tab is first drawn unselected, and then only the current one is marked selected
      // below.
      tabLayoutListener.markIconAsSelected(false, tab)
    }
    TabLayoutUtils.applyTabLayoutCustomizations(tabLayout)

    // selectedTabPosition follows the page set by processIntent, because setupWithViewPager keeps
    // the tab strip in step with the pager.
    val selectedTab = tabLayout.getTabAt(tabLayout.selectedTabPosition)!!
    tabLayoutListener.markIconAsSelected(true, selectedTab)

    // Added last, so the selection changes made during setup do not reach the listener.
    tabLayout.addOnTabSelectedListener(tabLayoutListener)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes processIntent read the new extras instead of those from
    // the first launch.
    setIntent(intent)
    processIntent()
  }

  private fun hideKeyboard() {
    inputManager.hideSoftInputFromWindow(viewPager.windowToken, 0)
  }

  private fun processIntent() {
    if (!intent.hasExtra(PUSH_ALERT_EXTRA)) {
      viewPager.currentItem = resources.getInteger(R.integer.initial_tab_index)
    } else {
      viewPager.currentItem = resources.getInteger(R.integer.notification_tab_index)
    }
  }

  companion object {
    private const val TAG = "BaseTabActivity"
    private const val PUSH_ALERT_EXTRA = "PUSH_RECEIVE_EVENT"
  }
}
