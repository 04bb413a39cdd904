/*
 * Connects a camera fragment to a Vuforia session that uses cloud recognition: it is passed to
 * VuforiaSession as that session's control object, and it plays a video tied to whichever image
 * target is recognised. onVisibilityChange starts AR the first time it runs and schedules delayed
 * pause and resume runnables. onInitARDone then builds the AR view and starts capture. Each
 * onVuforiaUpdate reads cloud search results, parses each target's metadata JSON, loads its video
 * URL and may store a coupon. runVideoPlayer toggles playback, sends analytics when a video starts
 * from the beginning, and looks up the coupon so the view can show a notification. The flags
 * instructionsVisible and finderStarted are shared, so trackers and the finder stay stopped while
 * the instructions screen is open.
 */
package com.elnero.mvp.presenter

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import com.elnero.mvp.R
import com.elnero.mvp.model.CouponRepository
import com.elnero.mvp.model.DataItemChangeListener
import com.elnero.mvp.model.entities.Coupon
import com.elnero.mvp.ui.fragments.CameraRecognitionFragment
import com.elnero.mvp.utils.analytics.AnalyticsEvent
import com.elnero.mvp.utils.analytics.AnalyticsManager
import com.elnero.mvp.utils.analytics.EventAttribute
import com.elnero.mvp.utils.analytics.EventName
import com.elnero.mvp.utils.video.OnVideoStoppedListener
import com.elnero.mvp.utils.video.VideoPlayerHelper
import com.elnero.mvp.vuforia.FinderControl
import com.elnero.mvp.vuforia.VuforiaSession
import com.elnero.mvp.vuforia.VuforiaSessionControl
import com.vuforia.CameraDevice
import com.vuforia.ObjectTracker
import com.vuforia.PositionalDeviceTracker
import com.vuforia.State
import com.vuforia.TargetFinder
import com.vuforia.TrackerManager
import com.vuforia.Vuforia
import java.security.InvalidParameterException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the fragment strongly and reaches its activity through it, so it should not outlive that
 * fragment's view.
 */
class CameraRecognitionPresenter(private val view: CameraRecognitionFragment) :
                VuforiaSessionControl, FinderControl, OnVideoStoppedListener {

    companion object {
        private const val TAG: String = "CameraRecogPresenter"
        private const val SHOW_INSTRUCTIONS_KEY = "show_instructions_key"
        private const val INSTANCE_ID_KEY: String = "instance_id_key"
        private const val kAccessKey = "YOUR_VUFORIA_CLIENT_ACCESS_KEY"
        private const val kSecretKey = "YOUR_VUFORIA_CLIENT_SECRET_KEY"
        private const val kVuforia = "YOUR_VUFORIA_LICENSE_KEY"
        /**
         * Delay in milliseconds before a scheduled pause or resume runs, because
         * Handler.postDelayed measures time in milliseconds.
         */
        private const val AR_VIEW_DELAY = 700
    }

    /**
     * URL of the video currently loaded into the player, compared case-insensitively so the same
     * target does not reload on every frame.
     */
    private var movieName: String? = null
    /**
     * Playback position used to resume. It is 0 for a fresh start and set to -1 once play has been
     * called.
     */
    private var seekPosition = 0
    /**
     * Unique ID of the most recently tracked cloud target, used for analytics and the coupon
     * lookup. It is cleared when a result is untracked or has no video.
     */
    private var targetId: String? = null

    private var currentCoupon: Coupon? = null
    private lateinit var couponRepository: CouponRepository
    /**
     * Read once from resources, this value gates both storing and looking up coupons.
     */
    private var couponEnabled = false

    private lateinit var vuforiaSession: VuforiaSession
    private var videoPlayerHelper: VideoPlayerHelper? = null
    /**
     * Error code that loadTrackerData converts into a finder update error. While it is non-zero,
     * onError shows it instead of the exception text.
     */
    private var initErrorCode: Int = 0
    /**
     * Set only after stopAR succeeds in pauseARRunnable. resumeARRunnable restarts capture only
     * while it is true.
     */
    internal var vuforiaPaused = false
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * While true, the instructions screen is open, and startTrackers and startStoppedFinder do
     * nothing.
     */
    private var instructionsVisible = false
    private val sharedPreferences: SharedPreferences
    /**
     * Tracks whether the target finder is running, so stop and start are not repeated.
     */
    private var finderStarted = false

    init {
        Log.d(TAG, "CameraRecognitionPresenter() called")
        // A null activity fails fast here, because the preferences context and the coupon flag
        // below both depend on it.
        if (view.activity == null)
            throw InvalidParameterException("Attached activity must be non-null")

        val activity = view.activity
        couponEnabled = if(activity != null && activity.resources != null) {
            activity.resources.getBoolean(R.bool.coupons_enabled)
        } else {
            false
        }

        val context : Context = this.view.activity as Context
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        this.vuforiaSession = VuforiaSession(kVuforia,this)
        this.couponRepository = CouponRepository()
    }

    /**
     * Returns a per-install ID kept in default preferences. When nothing is stored yet, the
     * default "" counts as empty, so a new upper-case UUID is generated and saved, and later calls
     * return that same value.
     */
    private fun getInstanceId(): String {
        var instanceId = this.sharedPreferences.getString(INSTANCE_ID_KEY, "")
        if (TextUtils.isEmpty(instanceId)) {
            instanceId = UUID.randomUUID().toString().toUpperCase()
            this.sharedPreferences.edit().putString(INSTANCE_ID_KEY, instanceId).apply()
        }
        return instanceId
    }



    /**
     * Forwards configuration changes only once the session exists, so rotation before init does
     * nothing.
     */
    fun onConfigurationChangeView() {
        if (this.vuforiaSession.isInitialized()) {
            this.vuforiaSession.onConfigurationChanged()
        }
    }

    /**
     * Starts AR the first time this runs and always unloads any playing video. Pause and resume
     * are posted with a delay, and each cancels the other. For example, hiding and then showing
     * the view within 700 ms removes the pending pause, so AR keeps running.
     */
    fun onVisibilityChange(visibility: Boolean) {
        if (!vuforiaSession.isInitialized()) {
            this.initVuforia()
        }
        videoPlayerHelper?.let {
            it.pause()
            it.unload()
        }

        if (!visibility) {
            this.mainHandler.removeCallbacks(this.resumeARRunnable)
            this.mainHandler.postDelayed(pauseARRunnable, AR_VIEW_DELAY.toLong())
        } else {
            // Clearing movieName makes the next recognised target load its video again even if it
            // is the same URL.
            movieName = null
            seekPosition = 0
            this.mainHandler.removeCallbacks(pauseARRunnable)
            this.mainHandler.postDelayed(resumeARRunnable, AR_VIEW_DELAY.toLong())
        }
    }


    /**
     * The player is released before AR is destroyed. Exceptions from destroyAR are only logged, so
     * tearing down the view continues.
     */
    fun onDestroyView() {
        videoPlayerHelper?.let {
            it.unload()
            it.destroy()
        }
        this.videoPlayerHelper = null
        try {
            if (vuforiaSession.isInitialized()) {
                vuforiaSession.destroyAR()
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }

    // Initializes Vuforia Tracker
    override fun initTrackers(): Boolean {
        var result = true
        // Only switch the fusion provider when the active one includes modes outside the requested set
        val unsupportedProviders = Vuforia.getActiveFusionProvider() and 5.inv()
        // Worked example: with active providers 7, 7 and not 5 is 2, which is non-zero, so the
        // code requests 5. With active 5 the result is 0 and no switch happens. A result of -1
        // from the switch aborts initialisation.
        if (unsupportedProviders != 0 && Vuforia.setAllowedFusionProviders(5) == -1) {
            Log.e(TAG, "Failed to select the recommended fusion provider mode (FUSION_OPTIMIZE_IMAGE_TARGETS_AND_VUMARKS).")
            return false
        }

        val tManager = TrackerManager.getInstance()
        // A null result fails initialisation, but the code still goes on to try the device
        // tracker.
        val tracker = tManager.initTracker(ObjectTracker.getClassType())
        if (tracker == null) {
            Log.e(TAG, "Tracker not initialized. Tracker already initialized or the camera is already started")
            result = false
        } else {
            Log.i(TAG, "Tracker successfully initialized")
        }

        // Failing to get a positional device tracker is only logged and does not change the
        // returned result.
        val deviceTracker = tManager.initTracker(PositionalDeviceTracker.getClassType())
        if (deviceTracker != null) {
            Log.i(TAG, "Successfully initialized Device Tracker")
        } else {
            Log.e(TAG, "Failed to initialize Device Tracker")
        }
        return result
    }

    // Loads Vuforia Data
    override fun loadTrackerData(): Boolean {
        val tManager = TrackerManager.getInstance()
        // Assumes initTrackers already created the ObjectTracker. The target finder is initialised
        // synchronously with the cloud keys.
        val objectTracker = tManager.getTracker(ObjectTracker.getClassType()) as ObjectTracker
        val targetFinder = objectTracker.targetFinder

        if (targetFinder.startInit(kAccessKey, kSecretKey)) {
            targetFinder.waitUntilInitFinished()
        }

        val resultCode = targetFinder.initState
        if (resultCode != TargetFinder.INIT_SUCCESS) {
            // A network failure during init is stored as the matching update error so that onError
            // can show it. Every other failed init state becomes the service-unavailable code.
            initErrorCode = if (resultCode == TargetFinder.INIT_ERROR_NO_NETWORK_CONNECTION) {
                TargetFinder.UPDATE_ERROR_NO_NETWORK_CONNECTION
            } else {
                TargetFinder.UPDATE_ERROR_SERVICE_NOT_AVAILABLE
            }
            Log.e(TAG, "Failed to initialize target finder.")
            return false
        }

        return true
    }


    override fun startTrackers() {
        // Trackers stay stopped while the instructions are shown. onUserInstructionClosed starts
        // them again.
        if (instructionsVisible) {
            return
        }

        val tracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType()) as ObjectTracker?
        tracker?.let {
            it.start()
            it.targetFinder.startRecognition()
        }
    }


    override fun stopTrackers() {
        val tracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType()) as ObjectTracker?
        tracker?.let {
            it.stop()
            val targetFinder = it.targetFinder
            targetFinder.stop()
            // Clearing trackables means a later restart has to recognise the target again before
            // it is tracked.
            targetFinder.clearTrackables()
        }
    }

    // Unloads Vuforia Tracker
    override fun unloadTrackerData(): Boolean {
        // Only reports whether the ObjectTracker exists. No data set is unloaded here.
        val objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType()) as ObjectTracker?
        return if (objectTracker == null) {
            Log.d(TAG, "Failed to destroy the tracking data set because the ObjectTracker has not been initialized.")
            false
        } else true
    }

    // Deinitializes Vuforia Tracker
    override fun clearTrackers(): Boolean {
        TrackerManager.getInstance().deinitTracker(ObjectTracker.getClassType())
        return true
    }

    // Create AR View
    override fun onInitARDone() {
        // Skips AR view creation when the fragment has been detached or the activity is below
        // RESUMED, because the view could not be shown.
        if (view.isDetached || view.activity == null) {
            return
        }

        view.activity?.lifecycle?.currentState?.let {
            if (!it.isAtLeast(Lifecycle.State.RESUMED)) {
                return
            }
        }
        this.initARView()
        this.startCameraCapture()
    }

    // Error Message
    override fun onError(e: Exception) {
        Log.e(TAG, e.message)
        // A stored target finder init error takes priority over the exception message.
        if (this.initErrorCode != 0) {
            this.view.showErrorMessage(this.initErrorCode, true)
        } else {
            this.view.showInitializationErrorMessage(e.message !!)
        }
    }

    // Recognition on tracker
    override fun onVuforiaUpdate(state: State) {
        val objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType()) as ObjectTracker
        val finder = objectTracker.targetFinder
        // Runs once per Vuforia update. Negative codes are errors, and only
        // UPDATE_RESULTS_AVAILABLE leads to processing a result.
        val resultCode = finder.updateSearchResults()

        // Only the no-network and service-unavailable errors ask the view to close the activity.
        // Other negative codes are shown without closing it.
        if (resultCode < 0) {
            val closeActivity = resultCode == TargetFinder.UPDATE_ERROR_NO_NETWORK_CONNECTION
                    || resultCode == TargetFinder.UPDATE_ERROR_SERVICE_NOT_AVAILABLE
            this.view.showErrorMessage(resultCode, closeActivity)
        } else if (resultCode == TargetFinder.UPDATE_RESULTS_AVAILABLE) {
            // Only the first result is used, even when the cloud returns several.
            if (finder.resultCount > 0) {
                val result = finder.getResult(0)
                var videoUrl: String? = null
                try {
                    val metaData = result.metaData
                    // Metadata must be a JSON object with a "pair" object. If it is malformed, the
                    // outer catch leaves videoUrl null, and the code below then clears targetId.
                    val metaDataObj = JSONObject(metaData)
                    val pair = metaDataObj.getJSONObject("pair")
                    videoUrl = pair.optString("video_url")
                    try {
                        val isCoupon = pair.optBoolean("coupon", false)
                        // targetId is set before the coupon check, so targets without a coupon
                        // still take part in analytics.
                        targetId = result.uniqueTargetId
                        if(isCoupon) {
                            insertCouponInRepository(result.uniqueTargetId, pair)
                        }
                    } catch (je : JSONException) {
                        Log.e(TAG, "onVuforiaUpdate: ", je)
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "onVuforiaUpdate: ", e)
                }

                // A result with a zero tracking rating or no video URL is not tracked, and
                // targetId is cleared.
                if (result.trackingRating > 0 && !TextUtils.isEmpty(videoUrl)) {
                    // The player reloads only when the URL differs from the loaded one, ignoring
                    // case. For example, the same URL in different case keeps the current video
                    // and its position.
                    if (movieName == null || !movieName !!.equals(videoUrl, ignoreCase = true)) {
                        if (!TextUtils.isEmpty(videoUrl)) {
                            this.movieName = videoUrl
                            this.videoPlayerHelper !!.unload()
                            this.videoPlayerHelper !!.load(videoUrl, 2, false, 0)
                        }
                    }

                    // Tracking is enabled for this result whether or not a new video was loaded.
                    finder.enableTracking(result)
                } else
                    this.targetId = null
            }
        }
    }

    override fun onVuforiaStarted() {
        // Called once the session has started, so the view can add primitives and enable its AR
        // rendering.
        this.view.addPrimitives()
        this.view.enableARView(true)
    }

    override fun onVuforiaStopped() {
        // Stopping the session also stops the finder, which keeps finderStarted in step with the
        // tracker state.
        this.view.enableARView(false)
        this.stopStartedFinder()
    }

    override fun getActivity(): Activity? {
        return view.activity
    }

    override fun stopStartedFinder() {
        // The flag is cleared first, so repeated calls stop the finder and hide the scanner only
        // once.
        if (this.finderStarted) {
            this.finderStarted = false
            val objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType()) as ObjectTracker
            objectTracker.targetFinder.stop()
            view.scannerView(false)
        }
    }

    override fun startStoppedFinder() {
        // Does nothing while the instructions are open. Otherwise it clears old trackables so that
        // recognition starts fresh, and shows the scanner.
        if (!this.finderStarted && !this.instructionsVisible) {
            this.finderStarted = true
            val objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType()) as ObjectTracker
            val finder = objectTracker.targetFinder
            finder.clearTrackables()
            finder.startRecognition()
            view.scannerView(true)
        }
    }

    /**
     * The completion callback may not arrive on the main thread, so the view is updated through
     * mainHandler. The listener is removed so it does not fire again.
     */
    override fun onStopVideo() {
        this.mainHandler.post(object : Runnable {
            override fun run() {
                view.showHelpButton(true)
                videoPlayerHelper?.let {
                    it.addOnCompletedListener(null)
                }
            }
        })
    }

    /**
     * Synchronized so the view is set up only once at a time. It requires videoPlayerHelper, which
     * initVuforia creates.
     */
    @Synchronized fun initARView() {
        if (!this.vuforiaSession.isInitialized()) {
            return
        }

        // On first use the stored flag defaults to true, so the instructions open and trackers
        // stay stopped until the user closes them.
        if (shouldShowUserInstructions()) {
            onUserInstructionOpened()
        }

        this.view.initViewRender(vuforiaSession, videoPlayerHelper!!)
        this.view.addARView()
    }

    fun onUserInstructionClosed() {
        // Saving false means the instructions are not shown again on later launches.
        sharedPreferences.edit().putBoolean(SHOW_INSTRUCTIONS_KEY, false).apply()
        instructionsVisible = false
        startTrackers()
        startStoppedFinder()
    }

    fun onUserInstructionOpened() {
        // Marking the instructions visible before stopping makes later start calls do nothing
        // until onUserInstructionClosed runs.
        instructionsVisible = true
        stopTrackers()
        stopStartedFinder()
        view.showInstructions()
    }

    fun markCouponAsShowed() {
        // Does nothing until the coupon listener has delivered a coupon.
        if(currentCoupon == null) return
        currentCoupon?.showed = true
        couponRepository.update(currentCoupon!!)
    }

    private val resumeARRunnable: Runnable = object : Runnable {
        override fun run() {
            Log.d(TAG, "resumeARView() called")
            // Capture restarts only after pauseARRunnable has set vuforiaPaused, which happens only
            // when stopAR did not throw.
            if (!vuforiaSession.isInitialized() || !vuforiaPaused) {
                return
            }
            startCameraCapture()
            vuforiaPaused = false
        }
    }

    /**
     * When stopAR succeeds, the session is marked paused and closing the coupon repository is
     * posted to the main thread. A failing stopAR is only logged, and vuforiaPaused stays false.
     */
    private val pauseARRunnable = object : Runnable {
        override fun run() {
            Log.d(TAG, "pauseARView() called")
            if (!vuforiaSession.isInitialized()) {
                return
            }
            try {
                vuforiaSession.stopAR()
                vuforiaPaused = true
                mainHandler.post(object : Runnable {
                    override fun run() {
                        couponRepository.close()
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, e.message)
            }
        }
    }

    /**
     * Only acts when the video can be played on a texture. In every other case the tap does
     * nothing.
     */
    fun runVideoPlayer() {
        if (videoPlayerHelper !!.isPlayableOnTexture()) {
            val status = videoPlayerHelper !!.status
            // REACHED_END, PAUSED, STOPPED and READY start or resume playback, PLAYING pauses it,
            // and any other status does nothing.
            if (status == VideoPlayerHelper.PAUSED || status == VideoPlayerHelper.READY
                    || status == VideoPlayerHelper.STOPPED || status == VideoPlayerHelper.REACHED_END) {
                videoPlayerHelper!!.pause()
                // REACHED_END restarts from position 0; the other statuses resume from the current
                // position.
                seekPosition = if (videoPlayerHelper!!.status == VideoPlayerHelper.REACHED_END) {
                    0
                } else {
                    videoPlayerHelper!!.getCurrentPosition()
                }
                targetId?.let {
                    // Analytics are sent only when playback starts from position 0 or earlier and
                    // a target is known. Resuming mid-video sends nothing.
                    if (seekPosition <= 0) {
                        sendPlayEvent(it)
                    }
                }

                videoPlayerHelper!!.play(false, seekPosition)
                videoPlayerHelper!!.addOnCompletedListener(this)
                // After play, the position is reset to -1, and the next resume reads the current
                // position again.
                seekPosition = -1
                showNewItemNotification()
                view.showHelpButton(false)
            } else if (status == VideoPlayerHelper.PLAYING) {
                videoPlayerHelper!!.pause()
                view.showHelpButton(true)
            }
        }
    }

    private fun showNewItemNotification() {
        // Registers the listener before the async lookup, so the result goes to couponListener.
        if(!TextUtils.isEmpty(targetId)  && couponEnabled) {
            couponRepository.registerItemChangeListener(couponListener)
            couponRepository.getByIdAsync(targetId!!)
        }
    }

    private fun shouldShowUserInstructions(): Boolean {
        // Defaults to true, so the instructions appear until onUserInstructionClosed stores false.
        return sharedPreferences.getBoolean(SHOW_INSTRUCTIONS_KEY, true)
    }

    private fun startCameraCapture() {
        // Continuous autofocus is set after startAR, once the camera device is running.
        vuforiaSession.startAR(0)
        CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO)
    }

    private fun initVuforia() {
        // The player helper is created alongside session init, before initARView needs it.
        this.vuforiaSession.initAR(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        this.videoPlayerHelper = VideoPlayerHelper()
    }

    /**
     * Remembers the latest coupon for markCouponAsShowed and notifies the view only when the
     * coupon has not been shown yet.
     */
    private val couponListener = object : DataItemChangeListener<Coupon> {
                override fun onDataChange(element: Coupon) {
                    currentCoupon = element
                    if(!element.showed) {
                        view.showItemNotification(element.description)
                    }
                }

                override fun onError(th: Throwable) {
                    Log.e(TAG, "onError: ", th)
                }

            }

    private fun insertCouponInRepository(id: String, json : JSONObject) {
        // Repeats the couponEnabled check and posts the save to the main thread, because
        // onVuforiaUpdate calls this.
        if(couponEnabled) {
            mainHandler.post(object : Runnable {
                override fun run() {
                    couponRepository.saveFromJsonAsync(id, json)
                }
            })
        }
    }

    private fun sendPlayEvent(targetId : String) {
        // Sends two events: one video-played event with the device and target IDs, and one event
        // named after the target ID itself.
        val videoPlayingEvent = AnalyticsEvent.Builder(EventName.VIDEO_PLAYED)
                .addAttribute(EventAttribute.DEVICE_ID, getInstanceId())
                .addAttribute(EventAttribute.TARGET_ID, targetId)
        val targetEvent = AnalyticsEvent.Builder(targetId)
                .addAttribute(EventAttribute.DEVICE_ID, getInstanceId())
        AnalyticsManager.sendEvent(videoPlayingEvent.build())
        AnalyticsManager.sendEvent(targetEvent.build())
    }

    /**
     * Clearing textures is delegated to the view, which owns them.
     */
    override fun cleanAllResources() {
        view.clearTextures()
    }
}
