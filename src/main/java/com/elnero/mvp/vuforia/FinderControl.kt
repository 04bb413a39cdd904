/*
 * Both methods are called once per drawn frame, so repeated calls are normal.
 */
package com.elnero.mvp.vuforia

/**
 * Lets the renderer pause cloud recognition while a target is tracked and resume it once none is.
 */
interface FinderControl {
    fun stopStartedFinder()

    fun startStoppedFinder()
}
