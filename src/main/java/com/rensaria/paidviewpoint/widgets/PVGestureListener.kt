package com.rensaria.paidviewpoint.widgets

import android.view.GestureDetector
import android.view.MotionEvent

import com.rensaria.paidviewpoint.Constants

import io.sentry.Sentry

import kotlin.math.abs

/**
 * Navigates the web view back on a horizontal left-to-right fling.
 */
class PVGestureListener(var pvWebView: PVWebView) :
    GestureDetector.SimpleOnGestureListener() {

    /**
     * Returns true only for a rightward swipe, even when there is no history to go back to.
     */
    override fun onFling(
        event1: MotionEvent, event2: MotionEvent, velocityX: Float, velocityY: Float
    ): Boolean {
        try {
            val diffY = event2.y - event1.y
            val diffX = event2.x - event1.x
            // Horizontal movement must exceed vertical and both distance and speed must exceed
            // their thresholds, so diagonal scrolls and slow drags are ignored.
            if (abs(diffX) > abs(diffY) && abs(diffX) > Constants.THRESHOLD && abs(velocityX) > Constants.VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    if (pvWebView.canGoBack())
                        pvWebView.goBack()
                    return true
                }
            }

        } catch (exception: Exception) {
            // Errors are reported and the fling is treated as unhandled.
            exception.printStackTrace()
            Sentry.capture(exception)
        }
        return false
    }
}
