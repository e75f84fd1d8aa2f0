/*
 * Resizes player views after a layout pass, picking the work by classId. For a PlayerActivity it
 * matches the zoom layout and control buffers to their sources. Then it sets the video surface to
 * the video's natural size, swapping width and height for 90 or 270 degree rotation, and applies
 * one uniform scale so the surface fits inside playerFrame. The activity's previouslySet and
 * previouslyUsed fields cache the last video and frame sizes so unchanged passes stop early. Any
 * other classId only records the play/pause button width on a controls view.
 */
package co.belsaren.frameskip

import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import co.belsaren.frameskip.controls.PlayerControlsControl

/**
 * target is cast by classId, so pairing an id with the wrong target type throws
 * ClassCastException.
 */
class ControlsLayoutListener(
    val target: KeyEvent.Callback, val classId: Int
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        when (classId) {
            0 -> with(target as PlayerActivity) {
                // These two resizes run on every pass, before the cache check, so they are never
                // skipped.
                zoomLayout.layoutParams = (zoomLayout.layoutParams as FrameLayout.LayoutParams).also { p ->
                    p.width = zoomBox.width
                    p.height = zoomBox.height
                }
                playerControlsBuffer.layoutParams = (playerControlsBuffer.layoutParams as ConstraintLayout.LayoutParams).also {
                    it.height = playerControls.height
                }

                // The following code handles video size remembering to avoid
                // unnecessary work:
                player.videoFormat?.let { videoFormat ->
                    val width = videoFormat.width
                    val height = videoFormat.height
                    val rotationDegrees = videoFormat.rotationDegrees
                    // The early exit needs every cached value non-null and equal. On the first
                    // pass they are null, so the full resize always runs once.
                    if (previouslySetWidth != null && previouslySetWidth == width && previouslySetHeight != null && previouslySetHeight == height && previouslySetRotationDegrees != null && previouslySetRotationDegrees == rotationDegrees && previouslyUsedPlayerFrameHeight != null && previouslyUsedPlayerFrameHeight == playerFrame.height && previouslyUsedPlayerFrameWidth != null && previouslyUsedPlayerFrameWidth == playerFrame.width) {
                        // This return leaves onLayoutChange itself, since the let lambda is
                        // inlined.
                        return
                    }
                    // The cache is written before resizing, so the next pass with the same sizes
                    // stops at the check above.
                    previouslySetHeight = height
                    previouslySetWidth = width
                    previouslySetRotationDegrees = rotationDegrees
                    previouslyUsedPlayerFrameHeight = playerFrame.height
                    previouslyUsedPlayerFrameWidth = playerFrame.width

                    // Size the controls buffer to the player controls and the
                    // cutout buffer to the top inset:
                    (playerControlsBuffer.layoutParams as ConstraintLayout.LayoutParams).also {
                        it.height = playerControls.height
                        playerControlsBuffer.layoutParams = it
                    }
                    // The cutout buffer is resized only once insetsTop is known; otherwise it
                    // keeps its old height.
                    insetsTop?.let {
                        (playerControlsCutoutBuffer.layoutParams as ConstraintLayout.LayoutParams).also { p ->
                            p.height = it
                            playerControlsCutoutBuffer.layoutParams = p
                        }
                    }

                    // Example: a 1920x1080 format with rotation 90 gives a surface 1080 wide and
                    // 1920 high.
                    val newParams =
                        (playerSurface.layoutParams as FrameLayout.LayoutParams).also { params ->
                            params.height =
                                if (rotationDegrees == 90 || rotationDegrees == 270) {
                                    width
                                } else {
                                    height
                                }
                            params.width =
                                if (rotationDegrees == 90 || rotationDegrees == 270) {
                                    height
                                } else {
                                    width
                                }
                        }
                    playerSurface.layoutParams = newParams

                    // Get aspect ratios
                    val imageAspectRatio =
                        if (rotationDegrees == 90 || rotationDegrees == 270) {
                            // Use height/width for rotated video
                            height.toFloat() / width.toFloat()
                        } else {
                            // Use width/height for original orientation
                            newParams.width.toFloat() / newParams.height.toFloat()
                        }
                    // If playerFrame.height is 0 this ratio is Infinity or NaN, the comparison
                    // below is false, and the height branch yields a scale of 0.
                    val frameAspectRatio =
                        playerFrame.width.toFloat() / playerFrame.height
                    // The video is wider than the frame if its aspect ratio is greater
                    val scaleToHeight = imageAspectRatio > frameAspectRatio

                    // Fit a wider video to the frame's width, otherwise to its height
                    val playerScale =
                        if (scaleToHeight) {
                            // Example: surface 1920x1080 (ratio 1.78) in a 1080x1920 frame (ratio
                            // 0.5625) takes this branch, giving scale 1080/1920 = 0.5625 and a
                            // 1080x607.5 result. In a 2400x1080 frame (ratio 2.22) the else branch
                            // gives 1080/1080 = 1.
                            playerFrame.width.toFloat() / newParams.width.toFloat()
                        } else {
                            playerFrame.height.toFloat() / newParams.height.toFloat()
                        }

                    Log.d(
                        "| FSKP",
                        "Video aspect ratio: $imageAspectRatio, rotation: $rotationDegrees, frame aspect ratio: $frameAspectRatio, video is wider: $scaleToHeight, scale: $playerScale"
                    )

                    // Apply scaling while maintaining proportions
                    playerSurface.scaleX = playerScale
                    // Equal X and Y scales keep the video's proportions.
                    playerSurface.scaleY = playerScale
                }
                // Gives the with block a Unit value whatever the let returned.
                Unit
            }

            else -> {
                (target as PlayerControlsControl).apply {
                    // The width is read after layout, when the button's measured size is known.
                    pausePlayButtonSize = playPauseButton.width
                }
            }
        }
    }
}
