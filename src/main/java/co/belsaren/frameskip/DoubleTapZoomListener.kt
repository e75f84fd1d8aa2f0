package co.belsaren.frameskip

import android.view.GestureDetector
import android.view.MotionEvent

class DoubleTapZoomListener(private val activity: PlayerActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        // At zoom 1 a double tap zooms to three times the transformation zoom; otherwise it
        // returns to the transformation zoom itself (zoom 1).
        if (activity.zoomBox.zoom == 1F) {
            activity.zoomBox.engine.zoomTo(3f, true)
        } else {
            activity.zoomBox.engine.zoomTo(1f, true)
        }
        return true
    }
}
