/*
 * Handles a tap on one of the player's context-menu entries, choosing the action by classId and
 * reaching into the PlayerActivity for its video context, player and surface. Entries 0 and 1
 * close the menu flag, while 2 and 3 leave contextMenuOpen as it is.
 */
package co.belsaren.frameskip

import android.content.Intent
import android.view.View

class ContextMenuClickListener(val activity: PlayerActivity, val classId: Int): View.OnClickListener {
    override fun onClick(v: View?) {
        when (classId) {
            0 -> {
                // The context is stored and the directory saved before the table screen starts, so
                // both happen before the activity is left.
                LookupService.storeContext(activity.videoContext)
                LookupService.saveDirectoryToDisk(activity)
                val i = Intent(activity, TableActivity::class.java)
                i.putExtra("videocontext", activity.videoContext)
                // Request code 12 marks this launch when the activity's result callback runs.
                activity.startActivityForResult(i, 12)
                activity.contextMenuOpen = false
            }
            1 -> {
                activity.toggleCurrentTimingTablePoint()
                activity.contextMenuOpen = false
            }
            2 -> {
                activity.player.pause()
                // The frame is captured at the surface's current pixel size after pausing and kept
                // on the activity, because the save location only arrives later with the
                // request-20 result.
                activity.exportBitmap = activity.playerSurface.getBitmap(activity.playerSurface.width, activity.playerSurface.height)
                val i = Intent(Intent.ACTION_CREATE_DOCUMENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/png"
                // The suggested file name is built from the video name and the current playback
                // position in milliseconds.
                i.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.player_exportframe_filename, activity.videoContext.nameWithoutExtension, activity.player.currentPosition))
                activity.startActivityForResult(i, 20)
            }
            3 -> {
                val i = Intent(activity, InfoActivity::class.java)
                i.putExtra("videocontext", activity.videoContext)
                activity.startActivity(i)
            }
            else -> {
                activity.contextMenuOpen = false
            }
        }
    }
}
