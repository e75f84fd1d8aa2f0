/*
 * Holds back drawing of the layout until the activity is ready, cancelling each frame; the first
 * ready frame removes the listener and is drawn.
 */
package co.belsaren.frameskip

import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout

class ReadyPreDrawListener(private val activity: PlayerActivity, private val layout: ConstraintLayout) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (activity.ready) {
            layout.viewTreeObserver.removeOnPreDrawListener(this)
            return true
        } else {
            return false
        }
    }

}
