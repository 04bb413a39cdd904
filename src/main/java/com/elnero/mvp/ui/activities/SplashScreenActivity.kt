/*
 * Shows a full-screen splash, then checks the camera permission after a delay and moves on to the
 * next screen. onStart posts a delayed runnable on the content view. That runnable runs
 * checkForPermissions, which opens the app, shows a rationale dialog or asks for the permission
 * directly. The permission result then either opens the app or shows a toast. openApp starts the
 * privacy policy screen or the tab screen and finishes the splash. onStop cancels the pending
 * check and dismisses the dialog, so the whole sequence starts over on every onStart.
 */
package com.elnero.mvp.ui.activities

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.elnero.mvp.R

class SplashScreenActivity : AppCompatActivity() {

    private lateinit var mContentView: View

    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Holds the rationale dialog so onStop can dismiss it; stays null until the rationale is first
     * shown.
     */
    private var dialog: AlertDialog? = null

    // Kept as a field so a pending check can be cancelled before posting a new one
    private val checkPermissionsRunnable = Runnable { checkForPermissions() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash_screen)

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        mContentView = findViewById<View>(R.id.splashcreen_content)

        // Hides the status and navigation bars; with immersive sticky, a swipe shows them only
        // briefly and they hide again.
        mContentView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onStart() {
        super.onStart()
        // Removing first means at most one check is pending even if onStart runs again; the check
        // fires 1500 ms later.
        mContentView.removeCallbacks(checkPermissionsRunnable)
        mContentView.postDelayed(checkPermissionsRunnable, 1500)
    }

    override fun onStop() {
        super.onStop()
        // A check still waiting and the dialog are dropped when the activity stops. The next
        // onStart re-runs the check and may show it again.
        mContentView.removeCallbacks(checkPermissionsRunnable)
        if (dialog != null && dialog!!.isShowing) {
            dialog?.dismiss()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode) {
            // Only CAMERA is requested under this code, so only grantResults[0] is checked. On
            // denial the splash stays open, and nothing retries until the next onStart.
            CAMERA_PERMISSION_REQUEST ->
                /* When request is cancelled, the results array are empty */
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.openApp()
                } else {
                    Toast.makeText(this, R.string.camera_permission_required, Toast.LENGTH_LONG).show()
                }
        }
    }

    private fun checkForPermissions() {
        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)

        // When not granted, the rationale is shown only if the system says it should be; otherwise
        // the system prompt is requested directly.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                this.showRationaleDialog()
            } else {
                this.requestCameraAccess()
            }
        } else {
            this.openApp()
        }
    }

    private fun showRationaleDialog() {
        val builder = AlertDialog.Builder(this)

        builder.setTitle(R.string.camera_permission_dialog_title)
        builder.setMessage(R.string.camera_permission_dialog_message)
        // The dialog cannot be cancelled, so OK is the only way to dismiss it besides onStop; OK
        // goes straight to the system prompt.
        builder.setPositiveButton(android.R.string.ok) { _, _ -> requestCameraAccess() }
        dialog = builder.show()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    private fun requestCameraAccess() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
    }

    private fun openApp() {
        val intent: Intent
        // The policy screen appears only when the policy URL resource is non-empty and
        // PRIVACY_POLICY_ACCEPTED is not yet true.
        if (!TextUtils.isEmpty(this.getString(R.string.privacy_policy_url))
                && !sharedPreferences.getBoolean(PrivacyPolicyActivity.PRIVACY_POLICY_ACCEPTED, false)) {
            intent = Intent(this, PrivacyPolicyActivity::class.java)
        } else {
            intent = Intent(this, BaseTabActivity::class.java)
            // Launch extras are passed on only to BaseTabActivity, never to the privacy policy
            // screen.
            if (this.intent.extras != null) {
                intent.putExtras(this.intent.extras)
            }
        }

        startActivity(intent)
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the answer to the camera request.
         */
        private const val CAMERA_PERMISSION_REQUEST = 234
    }
}
