/*
 * Shows one URL in a WebView, with a progress bar that is visible while a page loads. The URL
 * comes from the secondary constructor, is written to the saved state and is read back in
 * onViewStateRestored. A load happens only when the fragment is both resumed and visible to the
 * user: onResume and setUserVisibleHint each check the other condition, so whichever comes last
 * starts the load.
 */
package com.elnero.mvp.ui.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.elnero.mvp.R

/**
 * A fragment rebuilt by the framework uses the empty constructor, so its URL comes only from the
 * saved state.
 */
@SuppressLint("ValidFragment")
class WebViewFragment() : Fragment() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Stays "" until the constructor, a restore or loadUrl sets it.
     */
    private var loadUrl: String = ""

    private val webClient: WebViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            progressBar.visibility = View.INVISIBLE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Holds the latest visibility hint so that onResume can decide whether to load.
     */
    private var visibleToUser: Boolean = false

    constructor(loadURL: String) : this() {
        loadUrl = loadURL
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val webViewParentView: View = inflater.inflate(R.layout.fragment_web, container, false)
        webView = webViewParentView.findViewById(R.id.webview)
        progressBar = webViewParentView.findViewById(R.id.progressBar)

        initializeWebView()

        return webViewParentView
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Keeps the current URL when there is no bundle or the key is missing.
        loadUrl = savedInstanceState?.getString(URL_STATE_KEY) ?: loadUrl
    }

    override fun onResume() {
        super.onResume()

        // If a pager marks the page visible before it resumes, setUserVisibleHint skips the load
        // and this call makes it instead.
        if (visibleToUser) {
            loadUrl(loadUrl)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        visibleToUser = isVisibleToUser
        if (isVisibleToUser && isResumed) {
            loadUrl(loadUrl)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(URL_STATE_KEY, loadUrl)
    }

    /**
     * Records the URL so that a later save or resume reloads it; webView must already exist, which
     * requires onCreateView to have run.
     */
    fun loadUrl(url: String) {
        loadUrl = url
        webView.loadUrl(url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initializeWebView() {
        Log.i(TAG, "Initializing webview")

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        // Pinch zoom works, but no on-screen zoom buttons are shown.
        webSettings.displayZoomControls = false

        webView.webViewClient = webClient
    }

    companion object {
        private const val TAG = "WebViewFragment"
        private const val URL_STATE_KEY = "URL_EXTRA"
    }

}
