package co.belsaren.frameskip

import android.view.GestureDetector
import android.view.MotionEvent

class DoubleTapZoomListener(private val activity: PlayerActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        // At zoom 1 a double tap zooms to three times transformationZoom; otherwise it returns to
        // transformationZoom itself.
        if (activity.zoomBox.zoom == 1F) {
            activity.zoomBox.engine.realZoomTo(activity.zoomBox.engine.zoomManager.transformationZoom * 3f)
        } else {
            activity.zoomBox.engine.realZoomTo(activity.zoomBox.engine.zoomManager.transformationZoom * 1f)
        }
        return true
    }
}
