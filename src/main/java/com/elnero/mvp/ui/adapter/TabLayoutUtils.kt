/*
 * Adjusts a TabLayout's internal views once its tabs exist. It puts every tab's contents at the
 * bottom centre, enlarges the VIEW tab's icon and draws thin white separators between tabs. Both
 * steps treat the TabLayout's first child as the strip that holds the tab views, so they must run
 * after the tabs are added.
 */
package com.elnero.mvp.ui.adapter

import android.graphics.drawable.GradientDrawable
import android.support.design.widget.TabLayout
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.elnero.mvp.R

object TabLayoutUtils {

    fun applyTabLayoutCustomizations(tabLayout: TabLayout) {
        applyCustomTransformation(tabLayout)
        addTabSeparators(tabLayout)
    }

    private fun applyCustomTransformation(tabLayout: TabLayout) {
        // Casts assume the first child is a ViewGroup and each tab view is a LinearLayout; any
        // other layout throws ClassCastException.
        val slidingTabStrip = tabLayout.getChildAt(0) as ViewGroup
        val tabCount = slidingTabStrip.childCount
        if (tabCount < 1) {
            return
        }

        for (i in 0 until tabCount) {
            val tabView = slidingTabStrip.getChildAt(i) as LinearLayout
            tabView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        }

        // Only the VIEW tab gets its icon enlarged, by 60 px in each direction. This needs at least
        // two tabs.
        val tabRootView = slidingTabStrip.getChildAt(BaseTabAdapter.VIEW) as ViewGroup
        val elementCount = tabRootView.childCount
        for (i in 0 until elementCount) {
            val currentView = tabRootView.getChildAt(i)

            if (currentView is ImageView) {
                // Adds to the current size rather than setting it, so calling this twice on the
                // same TabLayout enlarges the icon twice.
                currentView.layoutParams.width += 60
                currentView.layoutParams.height += 60
                currentView.adjustViewBounds = true
            }
        }
    }

    private fun addTabSeparators(tabLayout: TabLayout) {
        val slidingTabStrip = tabLayout.getChildAt(0)
        // If the strip is not a LinearLayout, no separators are added and no error is raised.
        if (slidingTabStrip is LinearLayout) {
            slidingTabStrip.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE

            val drawable = GradientDrawable()
            drawable.setColor(tabLayout.context.resources.getColor(R.color.white))
            // A 1 by 1 drawable makes each divider 1 px wide; dividerPadding trims 10 px from its
            // top and bottom.
            drawable.setSize(1, 1)
            slidingTabStrip.dividerPadding = 10
            slidingTabStrip.dividerDrawable = drawable
        }
    }
}
