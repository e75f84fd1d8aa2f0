/*
 * Builds the dialog shown when playback fails, which leaves the user only two ways out, and both
 * finish the hosting activity. The close button just dismisses and finishes. The email button
 * first starts a send intent to a fixed mailbox, with a fixed subject and a body naming the device
 * maker, device, model and Android release, then dismisses and finishes.
 */
package co.belsaren.frameskip

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ErrorDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The player is the activity that shows the dialog, also one that the framework re-creates.
        val callbackActivity = requireActivity()
        // Both the fragment and the builder are non-cancelable, so a back press or an outside tap
        // can't close the dialog without finishing the activity.
        this.isCancelable = false
        val builder = AlertDialog.Builder(requireContext())
 
        builder.setMessage(requireContext().resources.getString(R.string.player_dialogue_playback_error_message))
        .setCancelable(false)
        .setPositiveButton(requireContext().resources.getString(R.string.player_dialogue_playback_error_close)) { dialog, _ ->
            dialog.dismiss()
            // With playback failed there is nothing left to show, so the player closes along with
            // the dialog.
            callbackActivity.finish()
        }
        .setNegativeButton(requireContext().resources.getString(R.string.player_dialogue_playback_error_email)) { dialog, _ ->
            val intent = Intent(Intent.ACTION_SEND)
            intent.data = Uri.parse("mailto:")
            intent.type = "plain/text"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("developer@example.com"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "FrameSkip - Playback Error")
            intent.putExtra(Intent.EXTRA_TEXT, "I was using FrameSkip when an error occured on ${Build.MANUFACTURER} ${Build.DEVICE} - ${Build.MODEL} running Android ${Build.VERSION.RELEASE}\n\nSomething else you'd like to add:\n\n")
            // The send activity is started before finish, while the fragment is still attached and
            // can start it.
            startActivity(intent)
            dialog.dismiss()
            callbackActivity.finish()
        }

        return builder.create()
    }
}
