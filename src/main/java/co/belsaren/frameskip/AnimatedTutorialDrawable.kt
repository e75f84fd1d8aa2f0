/*
 * Holds an id and the pause, in milliseconds, before an animation restarts.
 */
package co.belsaren.frameskip

data class AnimatedTutorialDrawable(
    val id: Int,
    val delay: Long
)
