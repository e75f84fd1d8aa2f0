package co.belsaren.frameskip

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class NoPermissionDialogFragment(@JvmField val callbackActivity: VideoContext) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity is null while the fragment is detached; building the dialog then throws instead
        // of using a missing context.
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(R.string.recents_no_permission_alert_message)
            .setPositiveButton(R.string.recents_no_permission_alert_open, OpenDocumentClickListener(activity, this))
            .setNegativeButton(R.string.recents_no_permission_alert_dismiss) { dialog, _ ->
                dialog.dismiss()
            }

        return builder.create()
    }
}
