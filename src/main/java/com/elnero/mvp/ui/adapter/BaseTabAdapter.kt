/*
 * Supplies the pager's three fragments, plus tab titles and icon resources, all keyed by the MAP,
 * VIEW and GIFT position constants. getItem, getPageTitle and getPageIcon each switch on the same
 * positions. Adding a page therefore needs a new constant, a branch in each method and a higher
 * getCount.
 */
package com.elnero.mvp.ui.adapter

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.elnero.mvp.R
import com.elnero.mvp.ui.fragments.CameraRecognitionFragment
import com.elnero.mvp.ui.fragments.CouponCollectionFragment
import com.elnero.mvp.ui.fragments.WebViewFragment

/**
 * Three fixed pages. The map page is a web view loading a URL from string resources, the middle
 * page is the camera, and the gift page is the coupon list (a web view while coupons are disabled).
 */
class BaseTabAdapter(private val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * FragmentPagerAdapter calls this only when it has no fragment for the position yet, so the
     * coupons_enabled flag is read when the GIFT fragment is first created. An unknown position
     * returns null.
     */
    override fun getItem(position: Int): Fragment? {
        var fragment: Fragment? = null
        when (position) {
            BaseTabAdapter.MAP -> fragment = WebViewFragment(context.getString(R.string.tab2_url))
            BaseTabAdapter.VIEW -> fragment = CameraRecognitionFragment()
            BaseTabAdapter.GIFT -> fragment = if (context.resources.getBoolean(R.bool.coupons_enabled))
                CouponCollectionFragment() else WebViewFragment(context.getString(R.string.tab3_url))
        }
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        var title: String? = null
        when (position) {
            BaseTabAdapter.MAP -> title = context.getString(R.string.map)
            BaseTabAdapter.VIEW -> title = context.getString(R.string.tab_view_label)
            BaseTabAdapter.GIFT -> title = context.getString(R.string.bonus)
        }

        return title
    }

    /**
     * Not a pager override; returns a drawable resource id, or 0 for a position outside the three
     * constants.
     */
    fun getPageIcon(position: Int): Int {
        var icon = 0

        when (position) {
            BaseTabAdapter.MAP -> icon = R.drawable.map_tab_icon
            BaseTabAdapter.VIEW -> icon = R.drawable.camera_tab_icon
            BaseTabAdapter.GIFT -> icon = R.drawable.gift_tab_icon
        }

        return icon
    }

    /**
     * Must equal the number of position constants; positions run 0 to 2.
     */
    override fun getCount(): Int {
        return 3
    }

    companion object {

        const val MAP = 0
        const val VIEW = 1
        const val GIFT = 2
    }
}
