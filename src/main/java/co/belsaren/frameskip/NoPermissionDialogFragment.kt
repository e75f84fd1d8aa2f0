/*
 * Shows an alert with the recents no-permission message. The open button hands the activity and
 * this fragment to OpenDocumentClickListener, which can then read videoContext back from the
 * arguments; the dismiss button only closes the alert.
 */
package co.belsaren.frameskip

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class NoPermissionDialogFragment() : DialogFragment() {
    // The context is kept in the arguments, so a fragment that the framework re-creates still has it.
    constructor(videoContext: VideoContext) : this() {
        arguments = Bundle().apply { putSerializable("videocontext", videoContext) }
    }

    /**
     * The getter deserializes from the arguments on each read, and requireArguments throws if none
     * were set, as after the bare constructor alone.
     */
    @Suppress("DEPRECATION")
    val videoContext: VideoContext
        get() = requireArguments().getSerializable("videocontext") as VideoContext

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fails fast when the fragment is not attached to an activity.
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
