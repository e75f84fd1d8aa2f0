/*
 * Robolectric tests for the recents screen of MainActivity. Each test seeds directory.ser through
 * stored, then calls start, which empties the static LookupService.directory before building the
 * activity so the list has to be loaded back from disk the way a new process would load it. The
 * card and cards helpers read the recents RecyclerView. clickMenu and clickDialogButton drive the
 * overflow popup and the latest dialog, and each is followed by idleFor before anything is
 * asserted. The shared state is the static directory, the file in the app's files dir, and the
 * persisted URI grants held by the content resolver.
 */
package co.belsaren.frameskip;

import static co.belsaren.frameskip.TestVideos.idleFor;
import static co.belsaren.frameskip.TestVideos.idleUntil;
import static co.belsaren.frameskip.TestVideos.readBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Resetting the static list keeps entries from one test out of the next.
        // TestVideos.registerDocuments runs before every test.
        LookupService.directory = new ArrayList<>();
        TestVideos.registerDocuments();
    }

    /** A video opened before, stored in directory.ser as an earlier run left it. */
    private VideoContext stored(Uri uri, long accessed, boolean granted, Long... points) {
        // The entry is added to the in-memory list and the whole list is saved, so several stored
        // calls in a row build up one directory.ser.
        VideoContext vc = new VideoContext(uri.toString());
        vc.name = uri.getLastPathSegment();
        vc.accessedTime = accessed;
        vc.points = new ArrayList<>(Arrays.asList(points));
        LookupService.directory.add(vc);
        // Without this persisted read grant the card later shows its no-permission marker, as the
        // newer.mp4 card at position 0 does.
        if (granted) app.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        LookupService.saveDirectoryToDisk(app);
        return vc;
    }

    /** Starts the app as a new process would: the directory comes from directory.ser. */
    private ActivityController<MainActivity> start() {
        // Clearing the list first means any entry seen after setup came from directory.ser.
        // Entries left in memory by stored would hide a failed load.
        LookupService.directory = new ArrayList<>();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(100);
        return controller;
    }

    private static RecentsAdapter.ViewHolder card(MainActivity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.RecentsRecycler);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // only cards on screen can be read this way.
        return (RecentsAdapter.ViewHolder) recycler.findViewHolderForAdapterPosition(position);
    }

    private static int cards(Activity activity) {
        // This counts adapter items rather than laid-out views, so it also covers cards that are
        // off screen.
        return ((RecyclerView) activity.findViewById(R.id.RecentsRecycler)).getAdapter().getItemCount();
    }

    private static void clickMenu(MainActivity activity, int itemId) {
        // Clicking the overflow button creates the popup. ShadowPopupMenu returns the newest one,
        // and its listener is called directly with the item looked up by id.
        activity.findViewById(R.id.DefinitlyAnOverflowButtonTrustMe).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idleFor(100);
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idleFor(100);
    }

    @Test
    public void firstStartShowsTheEmptyState() {
        MainActivity activity = start().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TimeTableEmptyConstraint).getVisibility());
        assertEquals(0, cards(activity));
    }

    @Test
    public void recentsAreNewestFirstWithTheirTimingTablesAndLostPermissions() {
        // older.mp4 has the smaller accessedTime (1,000,000 against 2,000,000), so it is expected
        // at position 1, after newer.mp4.
        stored(TestVideos.documentUri("older.mp4"), 1_000_000L, true, 1000L, 2500L, 4000L, 6000L, 9000L);
        stored(TestVideos.documentUri("newer.mp4"), 2_000_000L, false);
        MainActivity activity = start().get();
        assertEquals(View.GONE, activity.findViewById(R.id.TimeTableEmptyConstraint).getVisibility());

        RecentsAdapter.ViewHolder newer = card(activity, 0);
        assertEquals("newer.mp4", newer.title.getText().toString());
        assertEquals(View.VISIBLE, newer.nopermission.getVisibility());
        assertEquals(View.GONE, newer.tableViewGroup.getVisibility());

        RecentsAdapter.ViewHolder older = card(activity, 1);
        assertEquals("older.mp4", older.title.getText().toString());
        // The expected text uses the same pattern and the same time in the test's own locale and
        // zone, so the check does not depend on where it runs.
        assertEquals(new SimpleDateFormat("EEE, MMM d hh:mma").format(new Date(1_000_000L)), older.time.getText().toString());
        // The points 1000, 2500, 4000, 6000 and 9000 give rows of a point and the gap to the next
        // one. Row one is 1000 and 2500 - 1000 = 1500, row three is 4000 and 6000 - 4000 = 2000,
        // and 5 - 3 shown rows gives "+2 more".
        assertEquals("00:01.000", older.leftTableOne.getText().toString());
        assertEquals("00:01.500", older.rightTableOne.getText().toString());
        assertEquals("00:04.000", older.leftTableThree.getText().toString());
        assertEquals("00:02.000", older.rightTableThree.getText().toString());
        assertEquals("+2 more", older.more.getText().toString());
        assertEquals(View.GONE, older.nopermission.getVisibility());
    }

    @Test
    public void openPicksAVideoKeepsItsGrantAndOpensThePlayer() throws Exception {
        MainActivity activity = start().get();
        activity.findViewById(R.id.recents_open).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        // Request code 10 is the one this pick result is delivered under.
        assertEquals(10, pick.requestCode);
        shadowOf(activity).clearNextStartedActivities();

        // A cancelled pick must not start the player.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        Uri uri = TestVideos.documentUri("new.mp4");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // A successful pick persists the read grant for the chosen URI before the player is
        // opened.
        assertEquals(uri, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(uri.toString(), ((VideoContext) player.getSerializableExtra("videocontext")).uri);
        // readBack checks what reached disk, not only the in-memory list.
        VideoContext saved = readBack(activity).get(0);
        assertEquals("new.mp4", saved.name);
        assertTrue(saved.accessedTime > 0);
    }

    @Test
    public void tappingACardReopensItsVideo() throws Exception {
        Uri uri = TestVideos.documentUri("clip.mp4");
        stored(uri, 1000L, true);
        MainActivity activity = start().get();
        card(activity, 0).itemView.findViewById(R.id.RecentsEntryCard).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(uri.toString(), ((VideoContext) player.getSerializableExtra("videocontext")).uri);
        // Reopening from a card must also raise the stored accessedTime above its seeded value of
        // 1000.
        assertTrue(readBack(activity).get(0).accessedTime > 1000L);
    }

    /** Taps the no-permission card, Open in its dialog (after a rotation if rotate), and picks picked. */
    private MainActivity repick(VideoContext old, Uri picked, boolean rotate) {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // This card has no grant, so the tap opens the no-permission dialog and not the player.
        card(activity, 0).itemView.findViewById(R.id.RecentsEntryCard).performClick();
        idleFor(100);
        if (rotate) {
            // recreate mimics a rotation, and the dialog and the carried-over context have to
            // survive it.
            activity = controller.recreate().get();
            idleFor(100);
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.recents_no_permission_alert_message), message.getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // carryoverContext holds the lost entry while the picker is open and is cleared once the
        // result arrives.
        assertEquals(old.uri, activity.carryoverContext.uri);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertNull(activity.carryoverContext);
        return activity;
    }

    @Test
    public void repickingTheSameFileAfterARotationCarriesItsTimingTableOver() {
        // The URI under /lost/ has no grant. The file picked later has the same last segment,
        // clip.mp4, so the entry is expected to be merged: one entry, the new URI and the old
        // points 1000 and 2500.
        VideoContext old = stored(Uri.parse("content://" + TestVideos.AUTHORITY + "/lost/clip.mp4"), 1000L, false, 1000L, 2500L);
        Uri picked = TestVideos.documentUri("clip.mp4");
        MainActivity activity = repick(old, picked, true);
        assertEquals(1, LookupService.directory.size());
        VideoContext carried = LookupService.directory.get(0);
        assertEquals(picked.toString(), carried.uri);
        assertEquals(Arrays.asList(1000L, 2500L), carried.getTimingTablePoints());
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void repickingAFileOfAnotherNameToastsAndKeepsTheOldEntry() {
        VideoContext old = stored(Uri.parse("content://" + TestVideos.AUTHORITY + "/lost/clip.mp4"), 1000L, false, 1000L);
        // A different name, other.mp4, is not merged. The toast appears, both entries remain, and
        // the old entry keeps its single point.
        MainActivity activity = repick(old, TestVideos.documentUri("other.mp4"), false);
        assertEquals(activity.getString(R.string.recents_no_permission_combine_toast_name_mismatch), ShadowToast.getTextOfLatestToast());
        assertEquals(2, LookupService.directory.size());
        assertEquals(Arrays.asList(1000L), LookupService.summonContext(activity, old.uri).getTimingTablePoints());
    }

    @Test
    public void clearEmptiesTheRecentsForGoodAfterConfirming() throws Exception {
        stored(TestVideos.documentUri("a.mp4"), 1000L, true);
        stored(TestVideos.documentUri("b.mp4"), 2000L, true);
        MainActivity activity = start().get();
        clickMenu(activity, R.id.RecentsMenuClear);
        // The negative button cancels, so both cards stay.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, cards(activity));

        clickMenu(activity, R.id.RecentsMenuClear);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The clear may finish after the dialog click returns, so the test waits until the adapter
        // is empty.
        idleUntil(() -> cards(activity) == 0);
        assertTrue(LookupService.directory.isEmpty());

        // A fresh start shows that the clear reached directory.ser as well as memory.
        MainActivity restarted = start().get();
        assertEquals(0, cards(restarted));
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.TimeTableEmptyConstraint).getVisibility());
        restarted.findViewById(R.id.DefinitlyAnOverflowButtonTrustMe).performClick();
        // With no recents left, the Clear item is present but disabled.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.RecentsMenuClear).isEnabled());
    }

    @Test
    public void aboutShowsTheVersionAndLinksAndResetsTheTutorial() {
        MainActivity main = start().get();
        clickMenu(main, R.id.RecentsMenuAbout);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // commit writes the flag at once, so it is set before AboutActivity starts and its removal
        // can be checked.
        app.getSharedPreferences("upstat", Context.MODE_PRIVATE).edit().putInt("tutorial", 1).commit();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("2.2.0 Picture Pesto", ((TextView) activity.findViewById(R.id.AboutVersionTextview)).getText().toString());
        TextView text = activity.findViewById(R.id.AboutBigTextThing);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        assertTrue(((android.text.Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);

        Button reset = activity.findViewById(R.id.TutorialReshowButton);
        // The reset button removes the tutorial key, changes its own text and disables itself.
        reset.performClick();
        idleFor(100);
        assertFalse(app.getSharedPreferences("upstat", Context.MODE_PRIVATE).contains("tutorial"));
        assertEquals(activity.getString(R.string.about_reset_tutorial_complete), reset.getText().toString());
        assertFalse(reset.isEnabled());
        // The home item finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnreadableDirectoryFileIsReplaced() throws Exception {
        File file = new File(app.getFilesDir(), "directory.ser");
        // Bytes that cannot be read as a directory must not crash the start. An empty list is
        // shown, and readBack returns an empty list, so the file has been replaced.
        Files.write(file.toPath(), "not a directory".getBytes());
        MainActivity activity = start().get();
        assertEquals(0, cards(activity));
        assertTrue(readBack(activity).isEmpty());
    }

    @Test
    public void everyResumeRechecksTheGrants() {
        Uri uri = TestVideos.documentUri("clip.mp4");
        stored(uri, 1000L, true);
        ActivityController<MainActivity> controller = start();
        assertEquals(View.GONE, card(controller.get(), 0).nopermission.getVisibility());
        app.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Pausing and resuming the same activity, without recreating it, is enough for the revoked
        // grant to show on the card.
        controller.pause().resume();
        idleFor(100);
        assertEquals(View.VISIBLE, card(controller.get(), 0).nopermission.getVisibility());
    }
}
