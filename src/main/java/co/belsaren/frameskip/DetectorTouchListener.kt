/*
 * Passes every touch on the view to the gesture detector and returns its answer on whether the
 * event was consumed.
 */
package co.belsaren.frameskip

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class DetectorTouchListener(private val detector: GestureDetector) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return detector.onTouchEvent(event)
    }
}
