/*
 * Runs the Vuforia engine lifecycle for one VuforiaSessionControl. Initialization, camera start
 * and stop, and teardown all run on one background thread, and results are posted back to the
 * control on the main thread. initAR sets the window up and queues initialization. startAR and
 * stopAR queue camera and tracker work, guarded by cameraRunning. destroyAR queues teardown and
 * then shuts the executor down. Because there is one worker, queued jobs run one at a time in the
 * order they were submitted.
 */
package com.elnero.mvp.vuforia

import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import com.vuforia.CameraDevice
import com.vuforia.Device
import com.vuforia.State
import com.vuforia.Vuforia
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class VuforiaSession(internal val sessionKey: String,
                     sessionControl: VuforiaSessionControl) : Vuforia.UpdateCallbackInterface {
    /**
     * Held weakly so the session does not keep the control or its activity alive. Every use goes
     * through get() and is skipped once the control has been collected.
     */
    internal val controlReference: WeakReference<VuforiaSessionControl> = WeakReference(sessionControl)
    internal var vuforiaFlags: Int = 0
    internal var camera: Int = 0
    private val videoMode = -1 // CameraDevice.MODE.MODE_DEFAULT
    internal var initialized = false
    internal var initializing = false
    internal var abortInitialization = false
    internal val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so jobs from initAR, startAR, stopAR and destroyAR never overlap.
     */
    private val executor = Executors.newFixedThreadPool(1) { Thread(it, "Vuforia_Thread") }
    private var cameraRunning = false

    companion object {
        private val TAG = "VuforiaSession"
    }

    @Synchronized
    fun initAR(orientation: Int) {
        Log.d(TAG, "initAR called")
        var orientation = orientation
        // SENSOR is widened to FULL_SENSOR, which lets the activity take any of the four
        // rotations.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }

        controlReference.get()?.activity?.requestedOrientation = orientation
        controlReference.get()?.activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Read later on the worker thread by setInitParameters.
        vuforiaFlags = 1

        // If init is already queued or finished, a repeat call only reapplies orientation and the
        // keep-screen-on flag.
        if (!initialized && !initializing) {
            initializing = true
            // An abort from an earlier stopAR does not apply to this init.
            abortInitialization = false
            executor.submit(initializationRunnable)
        }
    }

    private val initializationRunnable = Runnable {
        try {
            val control = controlReference.get()
            Vuforia.setInitParameters(control?.activity, vuforiaFlags, sessionKey)
            // Vuforia.init() reports progress 0..99 until it finishes with 100 or fails with a negative code
            var initResult = Vuforia.init()
            // Init is polled until it leaves the progress range 0..99. An abort from stopAR exits
            // early with a value below 100, so initialized stays false.
            while (initResult >= 0 && initResult <= 99 && !abortInitialization) {
                initResult = Vuforia.init()
            }
            // The && chain short-circuits in order. Trackers are set up only after a result of
            // 100, and tracker data is loaded only if no abort arrived meanwhile. For example, a
            // result of 100 with abortInitialization set skips loadTrackerData and posts onError.
            initialized = initResult == 100 && controlReference.get()?.initTrackers() == true && !abortInitialization && controlReference.get()?.loadTrackerData() == true
            mainHandler.post {
                if (initialized) {
                    controlReference.get()?.onInitARDone()
                } else {
                    controlReference.get()?.onError(Exception("Unknown issue during Vuforia Initialization"))
                }
            }

            // Cleared on both the success and failure paths, so a later initAR can retry after a
            // failed init.
            initializing = false
        } catch (e: Exception) {
            initializing = false
            mainHandler.post { controlReference.get()?.onError(e) }
        }
    }

    @Synchronized
    fun startAR(camera: Int) {
        Log.d(TAG, "startAR called")
        this.camera = camera

        if (!cameraRunning) {
            executor.submit {
                try {
                    startCameraAndTrackers(this.camera)
                    // The update callback is registered only after the camera and trackers start
                    // without throwing, so onVuforiaUpdate sees no frames before that.
                    Vuforia.registerCallback(this@VuforiaSession)
                    Vuforia.onResume()
                    mainHandler.post { controlReference.get()?.onVuforiaStarted() }
                } catch (e: Exception) {
                    mainHandler.post { controlReference.get()?.onError(e) }
                }
            }
        }
    }

    @Synchronized
    fun stopAR() {
        Log.d(TAG, "stopAR called")
        // Set even when the camera is not running, so an init loop still in progress stops at its
        // next poll.
        abortInitialization = true

        if (cameraRunning) {
            executor.submit {
                try {
                    // The engine is paused before the camera is stopped.
                    Vuforia.onPause()
                    stopCameraAndTrackers()
                    mainHandler.post { controlReference.get()?.onVuforiaStopped() }
                } catch (e: Exception) {
                    mainHandler.post { controlReference.get()?.onError(e) }
                }
            }
        }
    }

    fun destroyAR() {
        Log.d(TAG, "destroyAR called")
        // Queued behind any pending start or stop job, so teardown runs after them.
        executor.submit {
            try {
                stopCameraAndTrackers()
                controlReference.get()?.unloadTrackerData()
                controlReference.get()?.clearTrackers()
                controlReference.get()?.cleanAllResources()
            } finally {
                // In finally, so the engine is deinitialized even if a teardown step throws.
                Vuforia.deinit()
            }
        }
        // The worker thread ends once the jobs already submitted have run.
        executor.shutdown()
    }

    override fun Vuforia_onUpdate(s: State) {
        // Forwarded as is, without posting, so onVuforiaUpdate runs on whatever thread the engine
        // calls from.
        controlReference.get()?.onVuforiaUpdate(s)
    }

    fun onConfigurationChanged() {
        if (cameraRunning) {
            Device.getInstance().setConfigurationChanged()
        }
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        Vuforia.onSurfaceChanged(width, height)
    }

    fun onSurfaceCreated() {
        Vuforia.onSurfaceCreated()
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    @Throws(VuforiaException::class)
    internal fun startCameraAndTrackers(camera: Int) {
        Log.d(TAG, "startCameraAndTrackers called running $cameraRunning")
        if (!cameraRunning) {
            // Each failure here throws VuforiaException with code 6. Failures after a successful
            // camera init call deinit first, so the camera is not left open.
            if (!CameraDevice.getInstance().init(camera)) {
                val msg = "Unable to open camera device: $camera"
                Log.e(TAG, msg)
                throw VuforiaException(6, msg)
            }
            if (!CameraDevice.getInstance().selectVideoMode(videoMode)) {
                Log.e(TAG, "Unable to set video mode")
                CameraDevice.getInstance().deinit()
                throw VuforiaException(6, "Unable to set video mode")
            }

            if (!CameraDevice.getInstance().start()) {
                val msg = "Unable to start camera device: $camera"
                Log.e(TAG, msg)
                CameraDevice.getInstance().deinit()
                throw VuforiaException(6, msg)
            }

            // Trackers start only after the camera has started.
            controlReference.get()?.startTrackers()
            // Focus falls back from continuous to trigger auto to normal. The result of the last
            // attempt is not checked.
            if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO)) {
                if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO)) {
                    CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_NORMAL)
                }
            }
            // Set last, so an exception above leaves cameraRunning false and a later startAR tries
            // again.
            cameraRunning = true
        }
    }

    internal fun stopCameraAndTrackers() {
        Log.d(TAG, "stopCameraAndTrackers called")
        if (cameraRunning) {
            controlReference.get()?.stopTrackers()
            // Cleared before the camera calls, so if they throw, the session already counts the
            // camera as stopped.
            cameraRunning = false
            CameraDevice.getInstance().stop()
            CameraDevice.getInstance().deinit()
        }
    }

}
