/*
 * Shows a privacy policy page in a WebViewFragment with accept and cancel buttons. Either button
 * stores the choice as a boolean under PRIVACY_POLICY_ACCEPTED in default shared preferences and
 * then finishes; accepting also starts BaseTabActivity first.
 */
package com.elnero.mvp.ui.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import com.elnero.mvp.R
import com.elnero.mvp.ui.fragments.WebViewFragment

class PrivacyPolicyActivity : AppCompatActivity() {

  lateinit private var webViewFragment: WebViewFragment
  lateinit private var sharedPreference: SharedPreferences

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_privacy_policy)

    sharedPreference = PreferenceManager.getDefaultSharedPreferences(this)
    webViewFragment = supportFragmentManager.findFragmentById(R.id.fragment) as WebViewFragment
    val acceptButton = findViewById<Button>(R.id.btn_accept)
    acceptButton.setOnClickListener({ v -> onButtonAction(true) })
    val cancelButton = findViewById<Button>(R.id.btn_cancel)
    cancelButton.setOnClickListener({ v -> onButtonAction(false) })
  }

  /**
   * The URL is loaded on every resume, so the page is fetched again each time the activity comes
   * back to the foreground.
   */
  override fun onResume() {
    super.onResume()
    val url = getString(R.string.privacy_policy_url)
    webViewFragment.loadUrl(url)
  }

  private fun onButtonAction(accepted: Boolean) {
    // apply updates the in-memory preferences at once and writes to disk in the background, so the
    // value can be read right away even after finish.
    sharedPreference.edit().putBoolean(PRIVACY_POLICY_ACCEPTED, accepted).apply()
    if (accepted) {
      val intent = Intent(this, BaseTabActivity::class.java)
      startActivity(intent)
    }
    finish()
  }

  companion object {
    const val PRIVACY_POLICY_ACCEPTED = "::privacy_policy_accepted_key"
  }
}
