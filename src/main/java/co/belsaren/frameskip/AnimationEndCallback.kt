/*
 * Loops an animated vector drawable: each time it ends, a restart is posted to the image view's
 * animation timing after the entry's delay, which then ends and repeats again.
 */
package co.belsaren.frameskip

import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

class AnimationEndCallback(private val imageView: ImageView, private val animation: AnimatedTutorialDrawable) : Animatable2.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        super.onAnimationEnd(drawable)
        imageView.postOnAnimationDelayed({
            (drawable as AnimatedVectorDrawable).start()
        }, animation.delay)
    }
}
