/*
 * Writes the activity's held bitmap as a PNG to the document whose URI is the result intent's
 * data, then reports the outcome in an alert. As a function object it can be handed off and
 * invoked later; both alerts go through runOnUiThread, so invoke may run off the main thread.
 */
package co.belsaren.frameskip

import android.content.Intent
import android.graphics.Bitmap
import androidx.appcompat.app.AlertDialog

class ExportBitmapAction(private val activity: PlayerActivity, private val intent: Intent?) : () -> Unit {
    override fun invoke() {
        // Nothing happens, not even an alert, when no bitmap is held.
        // Nor does it when the result names no document.
        activity.exportBitmap?.let { bitmap ->
            val dataPath = intent?.data
            if (dataPath != null) {
                // openOutputStream can return null, which shows the failure alert and returns
                // before the success alert.
                val owrite = activity.contentResolver.openOutputStream(dataPath)
                if (owrite == null) {
                    activity.runOnUiThread {
                        val alert = AlertDialog.Builder(activity)
                        alert.setTitle(activity.resources.getString(R.string.snapshot_failed_title))
                        alert.setMessage(activity.resources.getString(R.string.snapshot_failed_message))
                        alert.setPositiveButton(activity.resources.getString(R.string.ok)) { _, _ -> }
                        alert.show()
                    }
                    return
                }
                // use closes the stream even if compress throws; such an exception leaves invoke
                // and no alert is shown.
                owrite.use {
                    // PNG is lossless, so compress ignores the quality argument of 0.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0, owrite)
                    owrite.flush()
                }
            } else return
            // Reached only after the bitmap has been written, flushed and the stream closed.
            activity.runOnUiThread {
                val alert = AlertDialog.Builder(activity)
                alert.setTitle(activity.resources.getString(R.string.snapshot_success_title))
                alert.setMessage(activity.resources.getString(R.string.snapshot_success_message))
                alert.setPositiveButton(activity.resources.getString(R.string.ok)) { _, _ -> }
                alert.show()
            }
        }
    }
}
