/*
 * Schedules the popup window's resize runnable 250 ms after a press inside the showing popup, and
 * cancels it on release, so only a long enough press runs it.
 */
package co.belsaren.frameskip

import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.ListPopupWindow

class PopupTouchListener(private val window: ListPopupWindow) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val action = event.action
        val x = event.x.toInt()
        val y = event.y.toInt()

        if (action == MotionEvent.ACTION_DOWN && window.mPopup?.isShowing == true) {
            // The touch coordinates are relative to the view and truncated to whole pixels, so a
            // press exactly at the popup's width or height counts as outside.
            if (x in 0 until window.mPopup!!.width && y in 0 until window.mPopup!!.height) {
                window.mHandler.postDelayed(window.mResizePopupRunnable, POPUP_SHOW_DELAY.toLong())
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            window.mHandler.removeCallbacks(window.mResizePopupRunnable)
        }
        // Returning false leaves the event unconsumed for the view's own handling.
        return false
    }

    private companion object {
        private const val POPUP_SHOW_DELAY = 250
    }
}
