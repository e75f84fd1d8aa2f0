/*
 * Runs one deferred player action chosen by classId: starting the tutorial close animation,
 * refreshing seeking and animation state, or showing an export result toast. Ids 1 and 2 do the
 * same work, and any id above 3 shows the success toast.
 */
package co.belsaren.frameskip

import android.widget.Toast

class PlayerActivityAction(
    val activity: PlayerActivity,
    val classId: Int
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                // The close time is stamped before the update so the animation step measures from
                // this moment.
                activity.tutorialCloseAnimationTime = System.currentTimeMillis()
                activity.updateTutorialAnimation(activity.findViewById(R.id.Tutorial))
            }
            1 -> {
                activity.updateSeeking()
                activity.updateAnimContext()
            }
            2 -> {
                activity.updateSeeking()
                activity.updateAnimContext()
            }
            3 -> {
                // Id 3 reports a failed frame export; all other ids fall through to the done
                // toast.
                Toast.makeText(activity, activity.getString(R.string.player_exportframe_toast_error), Toast.LENGTH_LONG).show()
            }
            else -> {
                Toast.makeText(activity, activity.getString(R.string.player_exportframe_toast_done), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
