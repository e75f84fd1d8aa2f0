package co.belsaren.frameskip

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class NoPermissionDialogFragment(private val callbackActivity: VideoContext) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity is null while the fragment is detached; building the dialog then throws instead
        // of using a missing context.
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.recents_no_permission_alert_message)
            .setPositiveButton(R.string.recents_no_permission_alert_open) { _, _ ->
                activity.startActivityForResult(
                    Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("video/*")
                        .putExtra(Intent.EXTRA_LOCAL_ONLY, callbackActivity.uri.contains("com.android") || callbackActivity.uri.contains("com.google.android")),
                    0x6
                )
                // Called right after the picker launches, before any result comes back under
                // request code 0x6.
                callbackActivity.saveState(false)
                dismiss()
            }
            .setNegativeButton(R.string.recents_no_permission_alert_dismiss) { dialog, _ ->
                dialog.dismiss()
            }

        return builder.create()
    }
}
