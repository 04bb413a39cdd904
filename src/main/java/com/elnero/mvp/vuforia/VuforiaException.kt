package com.elnero.mvp.vuforia

/**
 * A failure of the Vuforia session, with a numeric code (6: the camera could not be started).
 */
class VuforiaException(val code: Int, message: String) : Exception(message)
