/*
 * Reacts to tab changes. The selected tab's icon turns opaque and unselected icons are dimmed. The
 * first time the gift tab is selected, the user is asked whether to register. Either button stores
 * a flag in the default shared preferences so the question is not asked again. Yes also opens the
 * registration URL in an external viewer. Reselecting a tab does nothing.
 */
package com.elnero.mvp.ui.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.preference.PreferenceManager
import android.support.design.widget.TabLayout
import com.elnero.mvp.R

class TabLayoutListener(private val activity: Activity) : TabLayout.OnTabSelectedListener {
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

    override fun onTabSelected(tab: TabLayout.Tab?) {
        markIconAsSelected(true, tab)
        // A null tab gives a null position, which loadDialog ignores.
        this.loadDialog(tab?.position)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        markIconAsSelected(false, tab)
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    private fun loadDialog(position: Int?) {
        if (position == null) {
            return
        }
        if (position == BaseTabAdapter.GIFT) {
            if (!sharedPreferences.getBoolean(REGISTRATION_DIALOG_SHOWED, false)) {
                this.loadRegistrationDialog()
            }
        }
    }

    private fun loadRegistrationDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.registration_text)
                .setNegativeButton(R.string.no_thanks, DialogInterface.OnClickListener { dialog, id -> registrationDialogClosed(false) })
                .setPositiveButton(R.string.yes_please, DialogInterface.OnClickListener { dialog, id -> registrationDialogClosed(true) })

        val dialog = builder.show()
        // Only outside touches are blocked; Back can still cancel the dialog, and then no flag is
        // saved, so it appears again on the next gift tab selection.
        dialog.setCanceledOnTouchOutside(false)
    }

    private fun registrationDialogClosed(register: Boolean) {
        // The flag is written before the answer is checked, so both yes and no stop the dialog
        // from returning.
        sharedPreferences.edit().putBoolean(REGISTRATION_DIALOG_SHOWED, true).apply()


        if (!register) {
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(activity.getString(R.string.registration_url))
        // Needed because the activity context is used from a listener and the target opens in
        // another app's task.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
    }

    fun markIconAsSelected(selected: Boolean, tab: TabLayout.Tab?) {
        // The selected tab's icon is drawn opaque, the others dimmed.
        tab?.icon?.mutate()?.alpha = if (selected) 255 else 100
    }

    companion object {
        /**
         * Key in the app-wide default preferences file, so it must not clash with other keys
         * there.
         */
        private const val REGISTRATION_DIALOG_SHOWED = "::registration_dialog_showed"
    }
}
