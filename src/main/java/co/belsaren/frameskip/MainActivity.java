/*
 * Runs the recents screen: it loads the saved VideoContext directory through LookupService, lists
 * entries newest first, and opens a video document picker from the floating button. A successful
 * pick takes a persistable read grant, optionally moves carryoverContext's timing points onto the
 * picked file's context, stamps the access time, saves the directory and starts PlayerActivity
 * with that context. onResume rebuilds the list each time the screen shows. The overflow menu
 * either clears every entry through ClearRecentsDialogFragment or opens AboutActivity.
 */
package co.belsaren.frameskip;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import static co.belsaren.frameskip.MainActivityKt.RESULT_FAB_OPEN;

public final class MainActivity extends AppCompatActivity {

    /**
     * When non-null, the next picked file inherits this entry's timing points. This class never
     * sets it to a non-null value. Every RESULT_FAB_OPEN result clears it, whether the pick
     * succeeded or was cancelled.
     */
    public VideoContext carryoverContext;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // If we're just the tiniest bit impatient and tapped cancel on the file picker, just cancel.
        if (resultCode != RESULT_OK) {
                // Clearing on cancel means an abandoned pick leaves no merge pending for a later,
                // unrelated pick.
                if (requestCode == RESULT_FAB_OPEN) carryoverContext = null;
                return;
        };

        if (requestCode == RESULT_FAB_OPEN && resultCode == RESULT_OK) {
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
            }
            if (uri != null) {
                // Ask permissions and create/load context for new file
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Check for & handle carryover context
                if (carryoverContext != null) {
                    VideoContext newContext = new VideoContext(uri.toString());
                    // This throwaway context only supplies the picked file's name for the check
                    // below; the stored context is fetched separately.
                    newContext.resolveName(this);
                    // Confirm that the appropriate file was opened (names of new and carryover context must match)
                    if (Objects.equals(carryoverContext.name, newContext.name)) {
                        // Carry over timing table from carryover context into new one
                        newContext = LookupService.summonContext(this, uri.toString());
                        // Replaces the target's points with a new list, so the two contexts never
                        // share one list object.
                        newContext.points = new ArrayList<>(carryoverContext.getTimingTablePoints());
                        // Remove carryover context from the directory
                        String carryoverUri = carryoverContext.uri;
                        // Only the first entry with the matching uri is removed; breaking right
                        // after remove avoids visiting indices that the removal shifted.
                        for (int i = 0; i < LookupService.directory.size(); i++) {
                            if (Objects.equals(LookupService.directory.get(i).uri, carryoverUri)) {
                                LookupService.directory.remove(i);
                                break;
                            }
                        }
                        // Store and save updated context
                        LookupService.storeContext(newContext);
                    } else {
                        Toast.makeText(this,R.string.recents_no_permission_combine_toast_name_mismatch,Toast.LENGTH_LONG).show();
                    }
                }
                // Cleared after a merge and after a name mismatch alike, so a mismatch is not
                // retried on the next pick.
                carryoverContext = null;

                // Update & store new context access time
                VideoContext context = LookupService.summonContext(this, uri.toString());
                // onResume sorts by this value, newest first, so the opened file moves to the top.
                context.accessedTime = System.currentTimeMillis();
                LookupService.saveDirectoryToDisk(this);

                // Launch player activity
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.putExtra("videocontext", context);
                startActivity(intent);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LookupService.readDirectoryFromDisk(this);

        // Show the file picker when the open button is clicked.
        ExtendedFloatingActionButton fab = findViewById(R.id.recents_open);
        fab.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // The request code lets onActivityResult tell this picker's result apart from others.
            startActivityForResult(intent, RESULT_FAB_OPEN);
        });

        // Read saved URI directory and attempt to reestablish permissions
        LookupService.readDirectoryFromDisk(this);
        LookupService.checkPersistentPermissions(this);
        RecyclerView recycler = findViewById(R.id.RecentsRecycler);
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext(),RecyclerView.VERTICAL, false));

        ImageButton overflowButtonYesThisIsSupposedToLookLikeThat = findViewById(R.id.DefinitlyAnOverflowButtonTrustMe);
        overflowButtonYesThisIsSupposedToLookLikeThat.setOnClickListener((view) -> {
            PopupMenu pop = new PopupMenu(this, view, Gravity.RIGHT);
            pop.setOnMenuItemClickListener((item) -> {
                int id = item.getItemId();
                if (id == R.id.RecentsMenuClear) {
                    DialogFragment dialog = new ClearRecentsDialogFragment();
                    dialog.show(getSupportFragmentManager(), null);
                }
                else if (id == R.id.RecentsMenuAbout) {
                    startActivity(new Intent(this, AboutActivity.class));
                }
                return true;
            });
            pop.inflate(R.menu.recents_menu);
            // Clear is disabled while the directory is empty, so the confirm dialog only appears
            // when there is something to clear.
            pop.getMenu().findItem(R.id.RecentsMenuClear).setEnabled(LookupService.directory.size() > 0);
            Object menuPopupHelper;
            Method method;
            try {
                @SuppressLint("DiscouragedPrivateApi")
                Field fMenuHelper = PopupMenu.class.getDeclaredField("mPopup");
                fMenuHelper.setAccessible(true);
                menuPopupHelper = fMenuHelper.get(pop);
                Class<?> menuHelperClass = menuPopupHelper.getClass();
                method = menuHelperClass.getDeclaredMethod("setForceShowIcon", boolean.class);
                method.invoke(menuPopupHelper, true);
            }
            catch (Exception e) {
                Log.e("Main", "Error showing menu icons.", e);
            }
            finally {
                pop.show();
            }
        });

        onResume(); //(Does all the heavy lifting)
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public final void onResume() {
        super.onResume();
        LookupService.checkPersistentPermissions(this);
        // Sorting a copy leaves the order of LookupService.directory itself untouched.
        List<VideoContext> recents = new ArrayList<>(LookupService.directory); // mutable list
        // Sort the recents list
        if (recents.size() > 1) {
            // Comparing b to a sorts by descending accessedTime: times 100, 300, 200 become 300,
            // 200, 100.
            Collections.sort(recents, (a, b) -> Long.compare(b.accessedTime, a.accessedTime));
        }
        // toList returns an unmodifiable list, so the adapter gets a snapshot it cannot change.
        recents = recents.stream().toList();

        RecentsAdapter adapter = new RecentsAdapter(recents, this);
        ((RecyclerView) findViewById(R.id.RecentsRecycler)).setAdapter(adapter);
        if (recents.size() < 1) {
            // show empty table alt content
            if (findViewById(R.id.TimeTableEmptyConstraint).getVisibility() != View.VISIBLE) {
                findViewById(R.id.TimeTableEmptyConstraint).setVisibility(View.VISIBLE);
                AnimatedVectorDrawable icon = ((AnimatedVectorDrawable) ((ImageView) findViewById(R.id.recenticonthing)).getDrawable());
                if (icon != null) icon.start();
            }
        } else {
            findViewById(R.id.TimeTableEmptyConstraint).setVisibility(View.GONE);
        }

    }

    /**
     * Confirms clearing all recents. The clear and the disk save run on a background thread; the
     * table adapter is then replaced on the UI thread from the now-empty directory.
     */
    public static final class ClearRecentsDialogFragment extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

            AlertDialog alertDialog = null;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.recents_clear_alert_message)
                        .setPositiveButton(R.string.recents_clear_alert_clear, (dialog, id) -> {
                            // Clear context data for all recently opened files
                            new Thread(() -> {
                                LookupService.clearAllContexts();
                                // Saving happens before the UI update is posted, so the refreshed
                                // table matches what was written to disk.
                                LookupService.saveDirectoryToDisk(activity);
                                if (activity != null) {
                                    activity.runOnUiThread(() -> {
                                        RecyclerView table = activity.findViewById(R.id.RecentsRecycler);
                                        table.setAdapter(new RecentsAdapter(LookupService.directory.stream().toList(),activity));
                                    });
                                }
                            }).start();
                        })
                        .setNegativeButton(R.string.recents_clear_alert_cancel, (dialog, id) -> {
                            // Do nothing ;)
                        });
                // Create the AlertDialog object and return it
                alertDialog = builder.create();
            }
            if (alertDialog != null) return alertDialog;
            // onCreateDialog may not return null, so a fragment without an activity fails here
            // instead.
            throw new IllegalStateException("Activity cannot be null");
        }
    }

}
