/*
 * Checks TableActivity's list of timing points: the rows and gaps it shows, its empty state, the
 * row popup's jump and delete, the toolbar's clear, share and save, the snackbar undo, and the
 * result and stored context it leaves for the player. open stores a VideoContext in the static
 * LookupService directory and passes the same context as the videocontext extra, so each test
 * starts from a known table; setUp empties the directory first. Row actions go straight to the
 * popup's listener, and results are read back from the shadow activity's result intent.
 */
package co.belsaren.frameskip;

import static co.belsaren.frameskip.TestVideos.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class TableActivityTest {
    /**
     * The CSV for points 1000, 2500 and 4000: a header, then each time with its gap to the next,
     * 1500 and 1500, and an empty gap on the last row.
     */
    private static final String CSV = "Time,Difference\n00:01.000,00:01.500\n00:02.500,00:01.500\n00:04.000,\n";
    private final Context app = RuntimeEnvironment.getApplication();
    private final Uri uri = TestVideos.documentUri("clip.mp4");
    private ActivityController<TableActivity> controller;

    @Before
    public void setUp() {
        LookupService.directory = new ArrayList<>();
    }

    /** Opens the table of the context the player stored, as its Timing table button does. */
    private TableActivity open(Long... points) {
        VideoContext vc = new VideoContext(uri.toString());
        vc.name = "clip.mp4";
        vc.points = new ArrayList<>(Arrays.asList(points));
        // Stored as well as passed, as the player does before opening the table, so leaving can
        // write it back to disk.
        LookupService.storeContext(vc);
        Intent intent = new Intent(app, TableActivity.class).putExtra("videocontext", vc);
        controller = Robolectric.buildActivity(TableActivity.class, intent).setup();
        // Idles so the RecyclerView has laid out its rows before cell asks for a view holder.
        idleFor(100);
        return controller.get();
    }

    private static RecyclerView rows(TableActivity activity) {
        return activity.findViewById(R.id.TimingTableRecycler);
    }

    private static String cell(TableActivity activity, int row, int id) {
        // findViewHolderForAdapterPosition returns only rows already laid out.
        return ((TextView) rows(activity).findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    private static void rowMenu(TableActivity activity, int row, int itemId) {
        // A click on the row opens its popup; the menu item is then fed straight to the popup's
        // listener, as a tap on it would be.
        rows(activity).findViewHolderForAdapterPosition(row).itemView.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idleFor(100);
    }

    private static void undo(TableActivity activity) {
        // The snackbar's action button, found by the material library's id.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idleFor(100);
    }

    private static List<?> resultPoints(TableActivity activity) {
        // The points the player would read from the updatedcontext extra of the result.
        return ((VideoContext) shadowOf(activity).getResultIntent().getSerializableExtra("updatedcontext")).getTimingTablePoints();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void rowsShowEachPointWithTheGapToTheNext() {
        TableActivity activity = open(1000L, 2500L, 4000L);
        assertEquals(3, rows(activity).getAdapter().getItemCount());
        assertEquals("00:01.000", cell(activity, 0, R.id.RecycledTimingTableRowLeftText));
        assertEquals("00:01.500", cell(activity, 0, R.id.RecycledTimingTableRowRightText));
        assertEquals("00:04.000", cell(activity, 2, R.id.RecycledTimingTableRowLeftText));
        // The last row has no next point, so its gap is empty.
        assertEquals("", cell(activity, 2, R.id.RecycledTimingTableRowRightText));
        // Three toolbar actions when there are points; an empty table shows none.
        assertEquals(3, ((Toolbar) activity.findViewById(R.id.TableActivityToolbar)).getMenu().size());
    }

    @Test
    public void anEmptyTableShowsTheEmptyStateWithoutActions() {
        TableActivity activity = open();
        assertEquals(View.VISIBLE, visibility(activity, R.id.TimeTableEmptyConstraint));
        assertEquals(View.GONE, visibility(activity, R.id.TimeTableContentConstraint));
        assertEquals(0, ((Toolbar) activity.findViewById(R.id.TableActivityToolbar)).getMenu().size());
    }

    @Test
    public void jumpReturnsThePointsTimeToThePlayer() {
        TableActivity activity = open(1000L, 2500L, 4000L);
        // Jump finishes with RESULT_FIRST_USER and the row's time, 2500, as jumptime, the pair the
        // player treats as a seek.
        rowMenu(activity, 1, R.id.timetable_context_jump);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertEquals(2500L, shadowOf(activity).getResultIntent().getLongExtra("jumptime", 0));
    }

    @Test
    public void deleteRemovesTheRowAndUndoBringsItBack() {
        TableActivity activity = open(1000L, 2500L, 4000L);
        rowMenu(activity, 1, R.id.timetable_context_delete);
        assertEquals(2, rows(activity).getAdapter().getItemCount());
        // Removing 2500 makes the first gap 4000 - 1000 = 3000 ms.
        assertEquals("00:03.000", cell(activity, 0, R.id.RecycledTimingTableRowRightText));
        // After a delete the result code is RESULT_CANCELED while the result intent already holds
        // the shortened list; undo switches it to RESULT_OK with the full list.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(1000L, 4000L), resultPoints(activity));

        undo(activity);
        assertEquals(3, rows(activity).getAdapter().getItemCount());
        assertEquals("00:02.500", cell(activity, 1, R.id.RecycledTimingTableRowLeftText));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(1000L, 2500L, 4000L), resultPoints(activity));
    }

    @Test
    public void deletingTheLastPointShowsTheEmptyState() {
        TableActivity activity = open(1000L);
        rowMenu(activity, 0, R.id.timetable_context_delete);
        assertEquals(View.VISIBLE, visibility(activity, R.id.TimeTableEmptyConstraint));
        assertEquals(View.GONE, visibility(activity, R.id.TimeTableContentConstraint));
    }

    @Test
    public void clearEmptiesTheTableAndUndoBringsItBack() {
        TableActivity activity = open(1000L, 2500L, 4000L);
        shadowOf(activity).clickMenuItem(R.id.timetable_toolbar_clear);
        idleFor(100);
        assertEquals(View.VISIBLE, visibility(activity, R.id.TimeTableEmptyConstraint));
        // Clear leaves an empty point list in the result.
        assertTrue(resultPoints(activity).isEmpty());

        undo(activity);
        assertEquals(View.VISIBLE, visibility(activity, R.id.TimeTableContentConstraint));
        assertEquals(3, rows(activity).getAdapter().getItemCount());
        assertEquals(Arrays.asList(1000L, 2500L, 4000L), resultPoints(activity));
    }

    @Test
    public void shareSendsTheTableAsCsv() {
        TableActivity activity = open(1000L, 2500L, 4000L);
        shadowOf(activity).clickMenuItem(R.id.timetable_toolbar_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share wraps the send intent in a chooser; the CSV travels as text of type text/csv.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        assertEquals(CSV, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveWritesTheCsvToTheChosenDocument() {
        TableActivity activity = open(1000L, 2500L, 4000L);
        shadowOf(activity).clickMenuItem(R.id.timetable_toolbar_save);
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // The suggested title is the video name without .mp4, followed by Timing Table.csv.
        assertEquals("clip Timing Table.csv", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://" + TestVideos.AUTHORITY + "/document/table.csv");
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, csv);
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(target));
        // Receiving the result writes the CSV straight away, with no idling.
        assertEquals(CSV, csv.toString());
    }

    @Test
    public void leavingStoresTheTableAsLeft() throws Exception {
        TableActivity activity = open(1000L, 2500L, 4000L);
        rowMenu(activity, 0, R.id.timetable_context_delete);
        // Home finishes the table after the first row, 1000, was deleted.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Emptied first so the points can only come from disk.
        LookupService.directory = new ArrayList<>();
        LookupService.readDirectoryFromDisk(app);
        assertEquals(Arrays.asList(2500L, 4000L), LookupService.summonContext(app, uri.toString()).getTimingTablePoints());
    }
}
