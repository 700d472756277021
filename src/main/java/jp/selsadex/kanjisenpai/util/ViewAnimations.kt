/*
 * Fades views with property animations; fadeOut sets the view to GONE when it ends, and fadeInOut
 * chains a fade-in with a delayed fade-out.
 */
package jp.selsadex.kanjisenpai.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

fun View.fadeIn(duration : Long = 500, listener : Animator.AnimatorListener? = null) {
    setAlpha(0.0f)
    setVisibility(View.VISIBLE)
    // Setting the listener even when null clears one left by an earlier fadeOut, which would
    // otherwise hide the view when this fade-in ends.
    animate().alpha(1f).setDuration(duration).setListener(listener)
}

fun View.fadeInOut(activity: FragmentActivity, duration : Long = 1000) {
    this.fadeIn()
    // The delay starts with the 500 ms fade-in, so the default 1000 ms leaves the view fully shown
    // for about 500 ms; the fade-out runs only if the activity is still resumed.
    Handler().postDelayed({
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        fadeOut()
    },duration)
}

fun View.fadeOut(duration : Long = 500) {
    animate().alpha(0.0f).setDuration(duration).setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            setVisibility(View.GONE)
        }
    })
}
