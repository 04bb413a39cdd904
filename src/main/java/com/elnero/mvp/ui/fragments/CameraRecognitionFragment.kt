/*
 * Hosts the camera recognition screen. It builds a GL view with a cloud-tracking renderer and adds
 * it, hidden, to a frame container. It shows or hides that view on request and also runs the help
 * overlay, error dialogs, sliding notifications and a scan-line animation. Lifecycle callbacks and
 * the pager visibility hint are forwarded to a presenter, which receives this fragment in its
 * constructor. addARView adds the view built by initViewRender, so initViewRender must run first.
 * Taps on the container are tested against the tracked target using the container size cached by a
 * layout listener: a hit starts the video player, and a miss triggers a one-shot autofocus.
 */
package com.elnero.mvp.ui.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.view.GestureDetectorCompat
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.text.TextUtils
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import com.elnero.mvp.R
import com.elnero.mvp.presenter.CameraRecognitionPresenter
import com.elnero.mvp.ui.ar.BaseGLView
import com.elnero.mvp.ui.ar.CloudTackerRenderer
import com.elnero.mvp.utils.ar.Texture
import com.elnero.mvp.utils.error.ErrorFactory
import com.elnero.mvp.utils.video.VideoPlayerHelper
import com.elnero.mvp.vuforia.VuforiaSession
import com.vuforia.CameraDevice
import com.vuforia.Vuforia

import java.io.IOException
import java.util.Vector

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class CameraRecognitionFragment : Fragment() {

    /**
     * Handler bound to the main looper, so posts from scannerView and triggerCameraFocus run their
     * view and camera changes on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Last value received through setUserVisibleHint, starting false, so onResume and onPause only
     * report visibility to the presenter once the hint has turned true.
     */
    private var isVisibleToUser: Boolean = false
    /**
     * Created lazily on the first showInstructions and reused on later openings.
     */
    private var gifDrawable: GifDrawable? = null
    private var presenter: CameraRecognitionPresenter? = null
    private var renderer: CloudTackerRenderer? = null
    private var gestureDetector: GestureDetectorCompat? = null
    private var helpButton: ImageButton? = null
    private var closeHelpButton: Button? = null
    /**
     * True while the help overlay is shown; onDown then closes it on any touch of the camera
     * container.
     */
    private var helpVisible: Boolean = false
    private var notificationText: TextView? = null
    private var cameraContainer: FrameLayout? = null
    private var helpImage: View? = null
    private var helpContainer: ViewGroup? = null
    private var notificationContainer: ViewGroup? = null
    /**
     * Built once in setupScanline and attached to the scan line by scannerView(true).
     */
    private var animation: AnimationSet? = null
    /**
     * Starts at 0, so a showErrorMessage call with code 0 never shows a dialog; within this class
     * it is only set by showErrorMessage, so a repeated code is ignored until a different code
     * arrives.
     */
    internal var lastErrorCode = 0
    /**
     * Read when OK is pressed, so the flag from the most recent showErrorMessage call decides
     * whether the activity finishes.
     */
    internal var finishActivityOnError: Boolean = false

    // View Dimensions in order to calculate tap over object area
    private var cameraContainerWidth: Int = 0
    /**
     * Both sizes stay 0 until the first global layout after onResume, so a tap before then is
     * tested against a 0 by 0 area.
     */
    private var cameraContainerHeight: Int = 0
    /**
     * Kept in a field so onPause can remove the same instance that onResume added; each onResume
     * creates a new listener.
     */
    private var containerChangeListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    // Error Dialog
    internal var errorDialog: AlertDialog? = null

    /**
     * Null until initViewRender; enableARView uses safe calls, so calling it earlier only changes
     * the renderer state, if any.
     */
    private var baseGlView: BaseGLView? = null

    private var scanLine: View? = null

    /**
     * Slides the container up by its own height so it leaves through the top edge, then tells the
     * presenter the coupon was shown; the container itself stays VISIBLE. One shared instance lets
     * showItemNotification cancel a pending run.
     */
    private val notificationRunnable = object : Runnable {
        override fun run() {
            notificationContainer!!.animate().translationY((notificationContainer!!.height * -1).toFloat()).setDuration(NOTIFICATION_ANIM_DURATION.toLong()).apply {
                interpolator = FastOutSlowInInterpolator()
            }
            presenter!!.markCouponAsShowed()
        }
    }

    /**
     * Filled in onCreate and passed to the renderer by initViewRender; after clearTextures it is
     * null, so a renderer built later receives null.
     */
    private var textures: Vector<Texture>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)

        // The list must exist before loadTextures, which adds to it through a non-null assertion.
        textures = Vector<Texture>()
        loadTextures()

        // Created after the textures are loaded; every lifecycle forward below uses a safe call,
        // so nothing is reported before this point.
        presenter = CameraRecognitionPresenter(this)
    }

    /**
     * Caches every view the other methods use; setupScanline runs here so the scan line is hidden
     * and its animation exists before scannerView can be called.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_camera_recognition, container, false)

        cameraContainer = view.findViewById(R.id.fl_camera_container)
        helpContainer = view.findViewById(R.id.rl_user_help_overlay)
        helpImage = view.findViewById(R.id.img_user_instructions)
        closeHelpButton = view.findViewById(R.id.start_btn)
        helpButton = view.findViewById(R.id.bt_help)
        setupScanline(view)
        notificationContainer = view.findViewById(R.id.ll_notification_container)
        notificationText = view.findViewById(R.id.tv_notification)

        // Show instructions when the help button is clicked
        helpButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                presenter!!.onUserInstructionOpened()
            }
        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(TAG, "onViewCreated")

        // Detect single taps in order to start video player while users are pointing target
        initGestureListener()
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")
        // Called on every start, including when the fragment returns from the background.
        presenter?.initARView()
    }

    override fun onResume() {
        Log.d(TAG, "onResume $isVisibleToUser")
        super.onResume()
        // Track container size changes used for tap detection; onPause removes the listener
        initContainerObserver()
        // Reports becoming visible only when this page is the one the user sees; onPause makes the
        // matching false report.
        if (isVisibleToUser) {
            presenter?.onVisibilityChange(true)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        presenter?.onConfigurationChangeView()
    }


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Log.d(TAG, "setUserVisibleHint -> $isVisibleToUser | is visible: ${this.isVisibleToUser}")
        super.setUserVisibleHint(isVisibleToUser)
        // Only changes reach the presenter. A hint of true that arrives before onCreate sets the
        // flag while presenter is still null, so onResume makes the first report.
        if (this.isVisibleToUser != isVisibleToUser) {
            presenter?.onVisibilityChange(isVisibleToUser)
            this.isVisibleToUser = isVisibleToUser
        }
    }

    override fun onPause() {
        Log.d(TAG, "onPause $isVisibleToUser")
        super.onPause()

        // The observer can be dead after layout passes, and removing from a dead observer throws,
        // hence the checks; without removal the cached size would keep updating while paused.
        if (cameraContainer != null &&
                cameraContainer!!.viewTreeObserver != null &&
                cameraContainer!!.viewTreeObserver.isAlive) {
            cameraContainer!!.viewTreeObserver.removeOnGlobalLayoutListener(containerChangeListener)
        }

        // Mirrors onResume, so the presenter gets a false report only for a page that was reported
        // visible.
        if (isVisibleToUser) {
            presenter?.onVisibilityChange(false)
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        super.onDestroy()
        // The presenter is told the view is destroyed from onDestroy rather than onDestroyView.
        presenter?.onDestroyView()
    }

    fun initViewRender(vuforiaSession: VuforiaSession, videoPlayerHelper: VideoPlayerHelper) {
        // Vuforia's alpha requirement goes into the GL view's init; the renderer gets the session,
        // texture list, presenter and video helper before it is attached to the view.
        val requiresAlpha = Vuforia.requiresAlpha()
        baseGlView = BaseGLView(activity)
        baseGlView!!.init(requiresAlpha, 16, 0)

        renderer = CloudTackerRenderer(activity, vuforiaSession, textures, presenter)
        renderer!!.setVideoPlayerHelper(videoPlayerHelper)

        baseGlView?.setRenderer(renderer)
    }

    fun addARView() {
        // Added hidden; only enableARView(true) makes it visible and resumes its rendering.
        baseGlView?.visibility = View.INVISIBLE
        cameraContainer?.addView(baseGlView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun enableARView(enable: Boolean) {
        Log.d(TAG, "enableARView $enable")
        // The renderer's active state is set before the GL view is resumed or paused.
        renderer?.setActive(enable)
        baseGlView?.visibility = if (enable) View.VISIBLE else View.INVISIBLE
        if (enable) {
            baseGlView?.onResume()
        } else {
            baseGlView?.onPause()
        }
    }

    fun showInstructions() {
        try {
            // The GIF asset is loaded only when the layout's help image is a GifImageView;
            // otherwise only the overlay is shown.
            if (helpImage is GifImageView) {
                if (gifDrawable == null && context != null) {
                    gifDrawable = GifDrawable(context!!.assets, CameraRecognitionFragment.FIRST_USE_OVERLAY_GIF)
                }
                (helpImage as GifImageView).setImageDrawable(gifDrawable)
            }
            // The listener is assigned again on each opening. If the GIF load throws an
            // IOException, this line and the two below are skipped, so the overlay stays hidden.
            closeHelpButton?.setOnClickListener { closeInstructions() }
            helpContainer?.visibility = View.VISIBLE
            helpVisible = true
        } catch (e: IOException) {
            Log.e(TAG, "showInstructions: ", e)
        }

    }

    fun showErrorMessage(errorCode: Int, finishActivityOnError: Boolean) {
        if (errorCode == lastErrorCode) { // TO avoid multiple dialogs on error
            return
        }

        // The runnable reads lastErrorCode when it runs rather than when it is posted, so a later
        // call made before it runs decides the text shown.
        lastErrorCode = errorCode
        this.finishActivityOnError = finishActivityOnError
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                // Any earlier dialog, including an initialization error, is dismissed so only one
                // is on screen.
                errorDialog?.dismiss()

                // Generates an Alert Dialog to show the error message
                val builder = AlertDialog.Builder(getActivity())
                builder
                        .setMessage(ErrorFactory.getStatusDescString(getActivity(), lastErrorCode))
                        .setTitle(ErrorFactory.getStatusTitleString(getActivity(), lastErrorCode))
                        .setCancelable(false)
                        .setIcon(0)
                        .setPositiveButton(getString(android.R.string.ok),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, id: Int) {
                                        if (this@CameraRecognitionFragment.finishActivityOnError) {
                                            getActivity()?.finish()
                                        } else {
                                            dialog.dismiss()
                                        }
                                    }
                                })

                errorDialog = builder.create()
                errorDialog?.show()
            }
        })
    }

    fun showInitializationErrorMessage(message: String) {
        // No duplicate check here, and OK always finishes the activity.
        activity!!.runOnUiThread(object : Runnable {
            override fun run() {
                errorDialog?.dismiss()

                // Generates an Alert Dialog to show the error message
                val builder = AlertDialog.Builder(getActivity())
                builder
                        .setMessage(message)
                        .setTitle(getString(R.string.INIT_ERROR))
                        .setCancelable(false)
                        .setIcon(0)
                        .setPositiveButton(getString(android.R.string.ok),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, id: Int) {
                                        getActivity()!!.finish()
                                    }
                                })

                errorDialog = builder.create()
                errorDialog!!.show()
            }
        })
    }

    fun showItemNotification(notification: String?) {
        // Null or empty text does nothing, so any current notification and its pending slide-up
        // stay as they are.
        if (TextUtils.isEmpty(notification)) {
            return
        }

        notificationText!!.text = notification

        // Setting y to minus the height puts the container just above its layout position, then
        // translationY animates to 0. Example: height 120 and top 0 start at translationY -120 and
        // reach 0 after 500 ms.
        notificationContainer!!.y = (notificationContainer!!.height * -1).toFloat()
        notificationContainer!!.visibility = View.VISIBLE
        notificationContainer!!.animate().translationY(0f).setDuration(NOTIFICATION_ANIM_DURATION.toLong()).apply {
            interpolator = FastOutSlowInInterpolator()
        }

        // 5500 ms after posting, the container slides back up. The first 500 ms of that is the
        // slide-in, so it rests fully visible for about 5000 ms. A slide-up still pending for an
        // earlier notification is dropped.
        notificationContainer!!.removeCallbacks(notificationRunnable)
        notificationContainer!!.postDelayed(notificationRunnable, NOTIFICATION_DELAY_MILLIS.toLong())
    }

    fun showHelpButton(show: Boolean) {
        // GONE, not INVISIBLE, so the hidden button takes no layout space.
        helpButton!!.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun addPrimitives() {
        // Skipped until initViewRender has created the renderer.
        renderer?.updateRenderingPrimitives()
    }

    fun clearTextures() {
        textures?.clear()
        textures = null
    }

    fun scannerView(enable: Boolean) {
        Log.d(TAG, "scannerView $enable")
        // Posted to the main handler, so callers on any thread may use it.
        mainHandler.post {
            scanLine!!.visibility = if (enable) View.VISIBLE else View.GONE
            if (enable) {
                // The same AnimationSet from setupScanline is reused on every enable.
                scanLine!!.animation = animation
            } else {
                scanLine!!.clearAnimation()
            }
        }
    }

    private fun setupScanline(root: View) {
        scanLine = root.findViewById(R.id.scan_line)
        scanLine!!.visibility = View.GONE

        // Opacity pulses from 0.4 to 1.0 over 1000 ms, then back, forever.
        val alphaAnim = AlphaAnimation(0.4f, 1.0f)
        alphaAnim.duration = 1000
        alphaAnim.repeatCount = Animation.INFINITE
        alphaAnim.repeatMode = Animation.REVERSE
        alphaAnim.interpolator = AccelerateInterpolator()

        // X stays at 0 while Y runs from the top of the parent to its full height and back, 4000
        // ms each way. AnimationSet(false) keeps each child's own interpolator.
        val moveAnim = TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 1.0f)
        moveAnim.duration = 4000
        moveAnim.interpolator = LinearInterpolator()
        moveAnim.repeatCount = Animation.INFINITE
        moveAnim.repeatMode = Animation.REVERSE

        animation = AnimationSet(false)
        animation!!.addAnimation(alphaAnim)
        animation!!.addAnimation(moveAnim)
    }

    /**
     * Reached from the close button and from any touch-down while help is visible.
     */
    private fun closeInstructions() {
        helpContainer!!.visibility = View.GONE
        presenter!!.onUserInstructionClosed()
        helpVisible = false
    }

    private fun initContainerObserver() {
        val viewTreeObserver = cameraContainer!!.viewTreeObserver
        // With a dead observer no listener is added, and the cached size keeps its previous
        // values.
        if (!viewTreeObserver.isAlive) {
            return
        }
        containerChangeListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Keep the current view dimensions
                cameraContainerWidth = cameraContainer!!.width
                cameraContainerHeight = cameraContainer!!.height
            }
        }
        viewTreeObserver.addOnGlobalLayoutListener(containerChangeListener)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initGestureListener() {
        // Every touch on the container goes to the detector, which is created just below, before
        // any touch can be delivered.
        cameraContainer!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                return gestureDetector!!.onTouchEvent(event)
            }
        })
        gestureDetector = GestureDetectorCompat(getActivity(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                try {
                    if (renderer != null) {
                        // The renderer tests the tap point in container coordinates; without a
                        // renderer, or on a miss, the tap triggers autofocus.
                        val tapOnTarget = renderer!!.isTapOnScreenInsideTarget(cameraContainerWidth, cameraContainerHeight, e.x, e.y)

                        if (tapOnTarget) {
                            presenter!!.runVideoPlayer()
                            return true
                        }
                    }
                    triggerCameraFocus()
                    return true
                } catch (e: Exception) {
                    // Any failure shows error code -5 and finishes the activity on OK; because of
                    // the duplicate check, repeated -5 failures show one dialog.
                    showErrorMessage(-5, true)
                    Log.e(TAG, "onSingleTapConfirmed: ", e)
                    return false
                }

            }

            override fun onDown(e: MotionEvent): Boolean {
                // Any touch-down closes the help overlay, even if it then becomes a tap that
                // focuses or starts video. Returning true keeps the rest of the gesture coming to
                // this view, which tap detection needs.
                if (helpVisible) {
                    closeInstructions()
                }
                return true
            }
        })
    }

    private fun loadTextures() {
        // Loaded from the APK assets through the attached activity, which is present by onCreate.
        textures!!.add(Texture.loadTextureFromApk("player/play.png", activity!!.assets))
        textures!!.add(Texture.loadTextureFromApk("player/busy.png", activity!!.assets))
        textures!!.add(Texture.loadTextureFromApk("player/error.png", activity!!.assets))
    }

    private fun triggerCameraFocus() {
        // Runs one autofocus pass, then posts a return to continuous autofocus 1000 ms later;
        // failures are only logged. Several taps within a second queue several restores.
        if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO)) {
            Log.e("SingleTapConfirmed", "Unable to trigger focus")
        }

        mainHandler.postDelayed({
            if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO)) {
                Log.e("SingleTapConfirmed", "Unable to re-enable continuous auto-focus")
            }
        }, 1000L)
    }

    companion object {
        private const val TAG = "CameraRecFragment"
        const val FIRST_USE_OVERLAY_GIF = "first-use-overlay.gif"
        const val NOTIFICATION_DELAY_MILLIS = 5500
        /**
         * Used for both the slide-in and the slide-out of the notification.
         */
        const val NOTIFICATION_ANIM_DURATION = 500
    }
}
