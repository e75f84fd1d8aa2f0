package co.belsaren.frameskip

import android.view.GestureDetector
import android.view.MotionEvent

class DoubleTapZoomListener(private val activity: PlayerActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        // At zoom 1 a double tap zooms to three times the transformation zoom (realZoom / zoom);
        // otherwise it returns to the transformation zoom itself.
        if (activity.zoomBox.zoom == 1F) {
            activity.zoomBox.engine.realZoomTo(activity.zoomBox.engine.realZoom / activity.zoomBox.engine.zoom * 3f, true)
        } else {
            activity.zoomBox.engine.realZoomTo(activity.zoomBox.engine.realZoom / activity.zoomBox.engine.zoom * 1f, true)
        }
        return true
    }
}
