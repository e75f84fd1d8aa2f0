/*
 * Dispatches popup menu clicks on listenerId, casting target to the type that branch expects. The
 * recents branch opens the clear dialog or the about screen. The table branch acts on the point
 * held by a TimingTableAdapter.ViewHolder whose receiver is a TableActivity. A jump returns the
 * point as "jumptime" and finishes. A delete toggles the point off, refreshes the adapter and the
 * result intent, switches to the empty view once no points remain, and offers an undo snackbar.
 */
package co.belsaren.frameskip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

// Menu item listener shared by the recents overflow menu (0) and the timing table context menu (other ids)
public final class SharedMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    public final int listenerId;
    /**
     * Its runtime type must match listenerId, because each branch casts it unchecked; a mismatch
     * throws ClassCastException on the first click.
     */
    public final Object target;

    public SharedMenuItemClickListener(int listenerId, Object target) {
        this.listenerId = listenerId;
        this.target = target;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (this.listenerId) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                int itemId = menuItem.getItemId();
                if (itemId == R.id.RecentsMenuClear) {
                    new MainActivity.ClearRecentsDialogFragment().show(activity.getSupportFragmentManager(), null);
                } else if (itemId == R.id.RecentsMenuAbout) {
                    activity.startActivity(new Intent(activity, AboutActivity.class));
                }
                return true;
            }
            default: {
                TimingTableAdapter.ViewHolder holder = (TimingTableAdapter.ViewHolder) this.target;
                int itemId = menuItem.getItemId();
                TableControlUpdateReceiver receiver = holder.receiver;
                if (itemId == R.id.timetable_context_jump) {
                    // Return to the player and jump to the selected point
                    long point = holder.point;
                    // The holder's receiver must be a TableActivity. Its shared returnIntent
                    // carries the chosen point back to the activity that opened the table.
                    TableActivity activity = (TableActivity) receiver;
                    Intent returnIntent = activity.returnIntent;
                    returnIntent.putExtra("jumptime", point);
                    // RESULT_FIRST_USER marks a jump, distinct from the RESULT_CANCELED set after
                    // a delete.
                    activity.setResult(Activity.RESULT_FIRST_USER, returnIntent);
                    activity.finish();
                } else if (itemId == R.id.timetable_context_delete) {
                    long point = holder.point;
                    TableActivity activity = (TableActivity) receiver;
                    activity.videoContext.toggleTimingTablePoints(point);
                    RecentsAdapter tableAdapter = activity.tableAdapter;
                    // The adapter's list is swapped for the updated points before
                    // notifyDataSetChanged, so the deleted row disappears.
                    tableAdapter.recents = activity.videoContext.getTimingTablePoints();
                    tableAdapter.notifyDataSetChanged();
                    Intent returnIntent = activity.returnIntent;
                    returnIntent.putExtra("updatedcontext", activity.videoContext);
                    // Even with the cancel code, the result intent carries the edited context, so
                    // the deletion is returned to the caller.
                    activity.setResult(Activity.RESULT_CANCELED, returnIntent);
                    // show empty table alt content once the last point is gone
                    if (activity.videoContext.getTimingTablePoints().size() < 1) {
                        activity.findViewById(R.id.TimeTableContentConstraint).setVisibility(View.GONE);
                        activity.findViewById(R.id.TimeTableEmptyConstraint).setVisibility(View.VISIBLE);
                        // Invalidating the options menu makes the activity rebuild it for the
                        // empty state.
                        activity.invalidateOptionsMenu();
                        AnimatedVectorDrawable icon = (AnimatedVectorDrawable) ((ImageView) activity.findViewById(R.id.tableiconthing)).getDrawable();
                        if (icon != null) icon.start();
                    }
                    String message = activity.getString(R.string.timetable_undo_snack_message_deleted);
                    activity.displayUndoSnackbar(message);
                }
                return true;
            }
        }
    }
}
