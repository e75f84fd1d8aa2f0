/*
 * Handles a dialog button by opening the system document picker for video files, asking for read
 * access that can be persisted. The picker's result comes back to the activity under
 * RESULT_FAB_OPEN. When the host is MainActivity, the dialog fragment's video context is stored on
 * it at the same moment.
 */
package co.belsaren.frameskip;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import static co.belsaren.frameskip.MainActivityKt.RESULT_FAB_OPEN;

public final class OpenDocumentClickListener implements DialogInterface.OnClickListener {
    private final FragmentActivity activity;
    private final NoPermissionDialogFragment fragment;

    public OpenDocumentClickListener(FragmentActivity activity, NoPermissionDialogFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, RESULT_FAB_OPEN);
        // Other FragmentActivity hosts still get the picker but receive no carried-over context.
        MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
        if (mainActivity != null) {
            mainActivity.carryoverContext = fragment.getVideoContext();
        }
    }
}
