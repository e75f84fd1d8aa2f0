/*
 * Serves several click actions through two untyped slots, first and second, whose types depend on
 * classId. Id 0 records the tutorial as seen and posts its close animation. Id 1 opens an item
 * menu for a timing-table row, and id 2 copies an info entry to the clipboard. Every other id runs
 * a snackbar's action and then dismisses it. A slot holding the wrong type for its id throws
 * ClassCastException.
 */
package co.belsaren.frameskip

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import co.belsaren.frameskip.controls.InfoEntryControl
import com.google.android.material.snackbar.Snackbar

class SharedClickListener(
    val first: Any?,
    val second: Any?,
    val classId: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (classId) {
            0 -> {
                val prefs = first as SharedPreferences
                val activity = second as PlayerActivity
                prefs.edit().also { e ->
                    e.putInt("tutorial", 1)
                    e.apply()
                }
                // v must be non-null here or !! throws. The close runs on the next animation frame
                // through PlayerActivityAction id 0.
                v!!.postOnAnimation(PlayerActivityAction(activity ,0))
            }
            1 -> {
                val view = first as View
                val popup = PopupMenu(view.context, view)
                popup.setOnMenuItemClickListener(SharedMenuItemClickListener(1, second as TimingTableAdapter.ViewHolder))
                popup.inflate(R.menu.timingtable_item_context)
                try {
                    // Reflection reaches the private mPopup field to force menu icons to show. Any
                    // failure, such as a missing field or method, is only logged.
                    val fieldMPopup = PopupMenu::class.java.getDeclaredField("mPopup")
                    fieldMPopup.isAccessible = true
                    val mPopup = fieldMPopup.get(popup)

                    mPopup.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.java).invoke(mPopup, true);
                } catch (e: Exception) {
                    Log.e("Main", "Error showing menu icons.", e);
                } finally {
                    // finally shows the menu even when forcing icons failed, just without icons.
                    popup.show()
                }
            }
            2 -> {
                val view = first as InfoEntryControl
                val context = second as Context
                val clipboard =  ContextCompat.getSystemService(view.context, ClipboardManager::class.java)!!
                // The entry's name becomes the clip label and its value the copied text.
                val clip = ClipData.newPlainText(
                    view.findViewById<TextView>(R.id.InfoEntryName).text,
                    view.findViewById<TextView>(R.id.InfoEntryValue).text)
                clipboard.setPrimaryClip(clip)

                Toast.makeText(context, context.getString(R.string.info_copied_toast), Toast.LENGTH_SHORT).show()
            }
            else -> {
                val snackbar = first as Snackbar
                val listener = second as View.OnClickListener
                // The action listener runs first. Then the bar is dismissed.
                listener.onClick(v)
                snackbar.dismiss()
            }
        }
    }
}
