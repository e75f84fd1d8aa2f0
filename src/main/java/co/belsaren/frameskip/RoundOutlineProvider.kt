/*
 * Outlines the whole view as a rectangle with corners rounded by 10 dp, converted through the
 * activity's getDp.
 */
package co.belsaren.frameskip

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class RoundOutlineProvider(private val activity: PlayerActivity) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, with(activity) { 10.getDp().toFloat() })
    }
}
