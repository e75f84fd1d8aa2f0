/*
 * Drives PlayerActivity under Robolectric through its launch intents, synthetic touches, activity
 * results and save-and-recreate cycles, then checks what the player, layout, error dialog and
 * LookupService directory hold. setUp empties the static directory and registers the TestVideos
 * decoder and documents before each test. launch or startReady then builds the activity and hands
 * its TextureView a surface, which must happen before getReady can turn true. The controller field
 * keeps the latest activity so tearDown can end it; tests that relaunch end the previous one first
 * and reassign the field. The touch helpers give each gesture's events one shared down time so the
 * view reads them as one gesture.
 */
package co.belsaren.frameskip;

import static co.belsaren.frameskip.TestVideos.idleFor;
import static co.belsaren.frameskip.TestVideos.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.google.android.exoplayer2.PlaybackException;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Application context used to build intents and to read back stored contexts and files; it
     * outlives every activity a test builds.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The most recently built player; each relaunch overwrites it, so tearDown ends only the last
     * activity.
     */
    private ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() {
        // The directory is static, so it is replaced with an empty list before every test;
        // otherwise contexts stored by one test would be found by the next.
        LookupService.directory = new ArrayList<>();
        // Registered again for each test, before any activity starts and asks for one of the
        // documentUri videos.
        TestVideos.registerDecoder();
        TestVideos.registerDocuments();
    }

    @After
    public void tearDown() {
        // Null when a test never built a player through this field; otherwise the remaining
        // lifecycle runs so each activity is ended before the next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Starts the player and hands its TextureView a SurfaceTexture, as the device's renderer does. */
    private PlayerActivity launch(Intent intent) {
        // setup carries the activity through create, start, resume and visible, so its views exist
        // but no surface has been offered yet.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();
        // Without this no frame renders and getReady stays false, as the recents test shows.
        giveSurface(activity);
        return activity;
    }

    private static void giveSurface(PlayerActivity activity) {
        SurfaceTexture texture = new SurfaceTexture(1);
        activity.playerSurface.setSurfaceTexture(texture);
        // The activity's own listener is called by hand with a 64x64 size; the layout tests scale
        // from these 64 pixels.
        activity.playerSurface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 64, 64);
    }

    private PlayerActivity startReady(Intent intent) throws Exception {
        PlayerActivity activity = launch(intent);
        // Blocks until the player reports ready, then idles 100 ms more so the work that follows
        // readiness, such as the layout checked later, has run.
        idleUntil(activity::getReady);
        idleFor(100);
        return activity;
    }

    private static Intent fromRecents(Uri uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        // Carries a VideoContext under the videocontext extra, with no action or data; this is the
        // shape the tests use for opening from recents.
        intent.putExtra("videocontext", new VideoContext(uri.toString()));
        return intent;
    }

    private static void touch(View v, int action, float x, long downTime) {
        // Touches land at the view's vertical middle; x is in the view's own coordinates, and
        // reusing downTime ties the events of one gesture together.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v) {
        long down = SystemClock.uptimeMillis();
        // Down and up at the center with one down time and no move in between, so the view sees a
        // tap rather than a drag.
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, down);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, down);
    }

    /** Holds play/pause past the open delay, drags to x on screen and lets go, through the window. */
    private static void holdAndDrag(View button, float x) throws InterruptedException {
        // Screen coordinates are needed because the events enter at the root view, not at the
        // button.
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Only the down is placed on the button's center; the move and up go to x, which may
            // lie far off screen, e.g. 100000 or -100000 to reach either end of the speed range.
            float ex = action == MotionEvent.ACTION_DOWN ? at[0] + button.getWidth() / 2f : x;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, ex, at[1] + button.getHeight() / 2f, 0);
            // Once the button has taken the down, the hierarchy keeps routing the move and up to
            // it wherever x lies.
            button.getRootView().dispatchTouchEvent(e);
            e.recycle();
            // The real 600 ms sleep comes only after the down, so the hold has elapsed before the
            // move and up follow at once.
            if (action == MotionEvent.ACTION_DOWN) Thread.sleep(600);
        }
    }

    private static void doubleTap(View v) {
        // Each row is {down time, action, event time}: two taps 50 ms long, the second down 100 ms
        // after the first up, each tap keeping its own down time.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        for (long[] ev : new long[][] {{t, MotionEvent.ACTION_DOWN, t}, {t, MotionEvent.ACTION_UP, t + 50},
                {t + 150, MotionEvent.ACTION_DOWN, t + 150}, {t + 150, MotionEvent.ACTION_UP, t + 200}}) {
            MotionEvent e = MotionEvent.obtain(ev[0], ev[2], (int) ev[1], x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        // A second of idling lets the zoom change the double tap starts finish before the caller
        // reads getZoom.
        idleFor(1000);
    }

    private static Object stat(Map<?, ?> stats, String key) {
        // Each statistic maps its label to a kotlin Pair; only the first element, the value the
        // info screen shows, is compared.
        return ((kotlin.Pair<?, ?>) stats.get(key)).getFirst();
    }

    @Test
    public void opensFromRecentsAndTakesTheStatisticsWhenReady() throws Exception {
        Uri uri = TestVideos.documentUri("clip.mp4");
        // Built directly rather than through launch so the surface can be withheld.
        controller = Robolectric.buildActivity(PlayerActivity.class, fromRecents(uri)).setup();
        PlayerActivity activity = controller.get();
        idleFor(500);
        // without the device's surface no frame renders: drawing is held until ready
        assertFalse(activity.getReady());
        android.view.ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        // dispatchOnPreDraw returns true when a listener cancels the draw, so true here means the
        // activity is still holding drawing back.
        assertTrue(observer.dispatchOnPreDraw());
        giveSurface(activity);
        idleUntil(activity::getReady);
        idleFor(100);
        // Once the player is ready the hold is lifted and drawing goes ahead.
        assertFalse(observer.dispatchOnPreDraw());
        // Readiness also switches the controls' receiver to a SeekAndSpeedReceiver.
        assertTrue(activity.playerControls.getReceiver() instanceof SeekAndSpeedReceiver);
        // the 64x64 surface is scaled to fit the frame above the controls
        assertEquals(64, activity.playerSurface.getLayoutParams().width);
        // Example: a 360 by 500 frame gives side 360 and a scale of 360 / 64 = 5.625 for this
        // clip, laid out 64 wide.
        int side = Math.min(activity.playerFrame.getWidth(), activity.playerFrame.getHeight());
        assertEquals(side / 64f, activity.playerSurface.getScaleX(), 0.01f);
        // The spacer under the frame matches the controls' height, so the frame ends where the
        // controls begin.
        assertEquals(activity.playerControls.getHeight(), activity.playerControlsBuffer.getHeight());
        // The bar's range is the clip's length in milliseconds: 2000 for the two-second clip,
        // matching the right-hand time.
        assertEquals(2000, activity.playerControls.seekBar.getMax());
        assertEquals("00:00.000", activity.playerControls.leftPlayerTime.getText().toString());
        assertEquals("00:02.000", activity.playerControls.rightPlayerTime.getText().toString());
        Map<?, ?> stats = LookupService.summonContext(app, uri.toString()).statistics;
        // Six keys in a fixed order; InfoActivity later shows one row per key in this order.
        assertEquals("[Name, Average Framerate, Accuracy, Size, Codec, Bitrate]", stats.keySet().toString());
        assertEquals("clip.mp4", stat(stats, "Name"));
        // 10 frames per second, or 100 ms per frame, which is the step the frame buttons test
        // expects.
        assertEquals("10.0", stat(stats, "Average Framerate"));
        assertEquals("3 mb", stat(stats, "Size"));
        assertTrue(((String) stat(stats, "Codec")).startsWith("avc1"));
    }

    @Test
    public void aTurnedVideoIsFittedInsideTheFrame() throws Exception {
        PlayerActivity activity = startReady(fromRecents(TestVideos.documentUri("portrait.mp4")));
        // The clip is stored turned by 90 degrees, so its upright width and height swap.
        assertEquals(90, activity.player.getVideoFormat().rotationDegrees);
        // laid out upright, 32 wide and 64 high, and scaled to the frame's nearer bound
        assertEquals(32, activity.playerSurface.getLayoutParams().width);
        // Example: a 360 by 500 frame gives min(360 / 32, 500 / 64) = min(11.25, 7.8125) = 7.8125,
        // so the height sets the scale.
        float fit = Math.min(activity.playerFrame.getWidth() / 32f, activity.playerFrame.getHeight() / 64f);
        assertEquals(fit, activity.playerSurface.getScaleY(), 0.01f);
    }

    @Test
    public void opensWhatOtherAppsViewOrSend() throws Exception {
        Uri viewed = TestVideos.documentUri("viewed.mp4");
        // ACTION_VIEW carries the video as the intent's data.
        PlayerActivity activity = startReady(new Intent(Intent.ACTION_VIEW, viewed, app, PlayerActivity.class));
        assertEquals(viewed.toString(), activity.videoContext.uri);
        // The name comes from the document itself, not from any extra.
        assertEquals("viewed.mp4", activity.videoContext.name);
        // Ended here so the next startReady reassigns the controller with no second activity
        // alive.
        controller.pause().stop().destroy();

        Uri sent = TestVideos.documentUri("sent.mp4");
        // ACTION_SEND has no data; the video arrives as EXTRA_STREAM instead.
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, PlayerActivity.class).putExtra(Intent.EXTRA_STREAM, sent);
        activity = startReady(send);
        assertEquals(sent.toString(), activity.videoContext.uri);
        assertEquals(2000, activity.player.getDuration());
    }

    @Test
    public void viewingInANewProcessKeepsTheSavedRecents() throws Exception {
        // Two contexts with timing points are written to disk, then the in-memory directory is
        // emptied, as a fresh process would start.
        for (String name : new String[] {"Harbour Dive.mp4", "pier jump.webm"}) {
            VideoContext vc = new VideoContext(TestVideos.documentUri(name).toString());
            vc.points = new ArrayList<>(Arrays.asList(1234L, 4321L));
            LookupService.directory.add(vc);
        }
        LookupService.saveDirectoryToDisk(app);
        LookupService.directory = new ArrayList<>();
        startReady(new Intent(Intent.ACTION_VIEW, TestVideos.documentUri("third.mp4"), app, PlayerActivity.class));
        // Saving instance state after pause is what this test expects to write the directory back
        // to disk.
        controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        java.util.List<VideoContext> dir = TestVideos.readBack(app);
        // The two saved entries keep their order and points, and the viewed video is appended as
        // the third.
        assertEquals(3, dir.size());
        assertEquals(Arrays.asList(1234L, 4321L), dir.get(1).points);
        assertEquals("third.mp4", dir.get(2).name);
    }

    @Test
    public void viewWithoutDataToastsAndAnyOtherStartThrows() {
        // ACTION_VIEW with no data toasts instead of throwing.
        launch(new Intent(Intent.ACTION_VIEW).setClass(app, PlayerActivity.class));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Attempted to open a file"));
        // An intent with neither an action nor the videocontext extra makes setup throw.
        assertThrows(Exception.class, () -> Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup());
    }

    @Test
    public void tapPlaysAndPausesAndHoldAndDragSetsTheSpeedByBand() throws Exception {
        PlayerActivity activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        View button = activity.playerControls.playPauseButton;
        tap(button);
        // The drawable's level is 1 while playing.
        assertTrue(activity.player.getPlayWhenReady());
        assertEquals(1, activity.playerControls.playPauseButton.getDrawable().getLevel());
        tap(button);
        assertFalse(activity.player.getPlayWhenReady());

        // paused: the far right is 1x, inside the 0.8-1.2 band, so it plays at normal speed
        holdAndDrag(button, 100_000f);
        assertTrue(activity.player.getPlayWhenReady());
        assertEquals(1f, activity.player.getPlaybackParameters().speed, 0.001f);
        // playing: the far right is 2x, above the band, so letting go pauses with the paused readout
        holdAndDrag(button, 100_000f);
        assertFalse(activity.player.getPlayWhenReady());
        // The speed stays at 2 even though letting go paused playback.
        assertEquals(2f, activity.player.getPlaybackParameters().speed, 0.001f);
        TextView readout = activity.findViewById(R.id.PlaybackRateControlTimeDisplay);
        assertEquals(activity.getString(R.string.player_speed_readout_paused), readout.getText().toString());
        // paused: the far left is 0, below the band: paused with the tiny rate
        holdAndDrag(button, -100_000f);
        assertFalse(activity.player.getPlayWhenReady());
        assertEquals(0.001f, activity.player.getPlaybackParameters().speed, 0.0001f);
        // playing: held still, the button's middle is the middle of the 0..2 bar, 1x, so it plays on
        tap(button);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // x is the button's own screen center, so the move and up do not shift the speed.
        holdAndDrag(button, at[0] + button.getWidth() / 2f);
        assertTrue(activity.player.getPlayWhenReady());
        assertEquals(1f, activity.player.getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void playingToTheEndLeavesThePlayerPaused() throws Exception {
        PlayerActivity activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        tap(activity.playerControls.playPauseButton);
        // Waits on the player's own ended state rather than a fixed time.
        idleUntil(() -> activity.player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_ENDED);
        assertFalse(activity.player.getPlayWhenReady());
    }

    @Test
    public void frameStepsMoveOneFrameAndNeverBelowZero() throws Exception {
        PlayerActivity activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        // A step back at position 0 stays at 0 rather than going negative.
        activity.findViewById(R.id.imageButtonFrameBack).performClick();
        idleFor(50);
        assertEquals(0, activity.player.getCurrentPosition());
        activity.findViewById(R.id.imageButtonFrameForward).performClick();
        idleFor(50);
        // Each step moves 100 ms, one frame of the 10 fps clip.
        assertEquals(100, activity.player.getCurrentPosition());
        activity.findViewById(R.id.imageButtonFrameForward).performClick();
        idleFor(50);
        assertEquals(200, activity.player.getCurrentPosition());
        activity.findViewById(R.id.imageButtonFrameBack).performClick();
        idleFor(50);
        assertEquals(100, activity.player.getCurrentPosition());
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheRightTimeShowsTimeLeft() throws Exception {
        PlayerActivity activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        View bar = activity.playerControls.seekBar;
        long down = SystemClock.uptimeMillis();
        // The drag starts at a quarter of the bar and ends at half, so on a 0..2000 bar it lands
        // near 1000 ms.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, down);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, down);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, down);
        idleFor(50);
        assertEquals(1000, activity.player.getCurrentPosition(), 150);

        // Clicking the right-hand time switches it to time left: 2000 - 1000 = 1000 ms, shown as
        // -00:01 followed by the milliseconds.
        activity.playerControls.rightPlayerTime.performClick();
        idleFor(50);
        assertTrue(activity.playerControls.rightPlayerTime.getText().toString().startsWith("-00:01"));
    }

    @Test
    public void contextMenuOpensOnLongPressOrLeftButtonAndTheAreaAroundClosesIt() throws Exception {
        PlayerActivity activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        View zoom = activity.zoomBox;
        // Only a down, never an up, so keeping it held becomes a long press.
        touch(zoom, MotionEvent.ACTION_DOWN, zoom.getWidth() / 2f, SystemClock.uptimeMillis());
        // 600 ms of looper time passes the long-press delay; the real-time wait then lets the menu
        // finish opening.
        idleFor(600);
        TestVideos.idleRealTime(300);
        assertTrue(activity.getContextMenuOpen());
        assertEquals(View.VISIBLE, activity.contextMenu.getVisibility());
        assertEquals(View.VISIBLE, activity.contextMenuBonk.getVisibility());

        // Clicking the area around the open menu closes it.
        activity.contextMenuBonk.performClick();
        TestVideos.idleRealTime(300);
        assertFalse(activity.getContextMenuOpen());
        assertEquals(View.GONE, activity.contextMenu.getVisibility());

        // The left button opens the menu as well.
        activity.findViewById(R.id.imageButtonPlayerLeft).performClick();
        TestVideos.idleRealTime(300);
        assertEquals(View.VISIBLE, activity.contextMenu.getVisibility());
    }

    @Test
    public void doubleTapZoomsInAndBackAndTheRightButtonMovesBackToRest() throws Exception {
        PlayerActivity activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        doubleTap(activity.zoomBox);
        assertTrue(activity.zoomBox.getZoom() > 1.5f);
        doubleTap(activity.zoomBox);
        assertEquals(1f, activity.zoomBox.getZoom(), 0.01f);

        activity.zoomBox.moveTo(2f, -40f, -40f, false); // as a pinch and pan leave it
        activity.findViewById(R.id.imageButtonPlayerRight).performClick();
        // The right button returns zoom to 1 and pan to 0 within a second of idling.
        idleFor(1000);
        assertEquals(1f, activity.zoomBox.getZoom(), 0.01f);
        assertEquals(0f, activity.zoomBox.getPanX(), 0.5f);
    }

    @Test
    public void tutorialShowsOnFirstRunUntilClosed() throws Exception {
        PlayerActivity activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        View tutorial = activity.findViewById(R.id.Tutorial);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertTrue(((android.widget.ImageView) activity.findViewById(R.id.TutorialAnim1)).getDrawable()
                instanceof android.graphics.drawable.AnimatedVectorDrawable);
        activity.findViewById(R.id.TutorialCloseButton).performClick();
        // Closing records tutorial = 1 in the upstat preferences, which the next launch reads.
        assertEquals(1, activity.getSharedPreferences("upstat", Context.MODE_PRIVATE).getInt("tutorial", 0));
        TestVideos.idleRealTime(500);
        // After half a second of real time the tutorial view has been taken out of the hierarchy.
        assertNull(tutorial.getParent());
        controller.pause().stop().destroy();

        // The preferences outlive the ended activity, so this second launch starts without the
        // tutorial.
        activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        assertNull(activity.findViewById(R.id.Tutorial));
    }

    private static Uri unplayable() throws Exception {
        // A temp file named like a video but holding plain text.
        File text = new File(Files.createTempDirectory("bad").toFile(), "notes.mp4");
        Files.write(text.toPath(), "not a video".getBytes());
        return Uri.fromFile(text);
    }

    private DialogFragment errorDialog(PlayerActivity activity) {
        // Returns the first ErrorDialogFragment the activity's fragment manager holds, or null
        // when none is shown.
        return (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ErrorDialogFragment).findFirst().orElse(null);
    }

    @Test
    public void aFileThatCannotPlayShowsTheErrorDialogWhoseCloseEndsThePlayerAlsoAfterARotation() throws Exception {
        Uri video = unplayable();
        PlayerActivity activity = startReady(fromRecents(video));
        assertNotNull(errorDialog(activity));
        // a rotation: the state is saved, the player destroyed and a new one made from that state
        android.os.Bundle state = new android.os.Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        // setup(state) hands the saved bundle to the new activity, which shows the dialog again
        // without ever being given a surface.
        controller = Robolectric.buildActivity(PlayerActivity.class, fromRecents(video)).setup(state);
        activity = controller.get();
        idleFor(100);
        DialogFragment dialog = errorDialog(activity);
        assertNotNull(dialog);
        // Not cancelable: back and outside touches leave it open, so only its buttons end it.
        assertFalse(dialog.isCancelable());
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(50);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorDialogEmailSendsTheDeviceDetailsAndAnErrorAfterReadyShowsNothing() throws Exception {
        PlayerActivity activity = startReady(fromRecents(unplayable()));
        ((androidx.appcompat.app.AlertDialog) errorDialog(activity).getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(50);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Build.MODEL));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        // A listener built by hand for the already ready player reports an error; after ready, no
        // dialog follows.
        new PlayerStateListener(activity).onPlayerError(new PlaybackException("late", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
        idleFor(100);
        assertNull(errorDialog(activity));
    }

    @Test
    public void leavingPausesAndARecreatedPlayerSeeksBack() throws Exception {
        PlayerActivity activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        activity.player.seekTo(1200);
        activity.player.play();
        idleFor(50);
        // Pausing the activity turns play-when-ready off.
        controller.pause();
        assertFalse(activity.player.getPlayWhenReady());
        // Read after pause so the expected position no longer moves.
        long position = activity.player.getCurrentPosition();
        android.os.Bundle state = new android.os.Bundle();
        controller.saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(PlayerActivity.class, fromRecents(TestVideos.documentUri("clip.mp4"))).setup(state);
        PlayerActivity recreated = controller.get();
        // The recreated player needs its own surface before it can turn ready.
        giveSurface(recreated);
        idleUntil(recreated::getReady);
        // Restored within 10 ms of where it was left.
        assertEquals(position, recreated.player.getCurrentPosition(), 10);
        // Leaving also wrote the directory file.
        assertTrue(new File(app.getFilesDir(), "directory.ser").exists());
    }

    @Test
    public void timingTableButtonOpensTheTableAndItsResultIsStoredAndJumpedTo() throws Exception {
        Uri uri = TestVideos.documentUri("clip.mp4");
        PlayerActivity activity = startReady(fromRecents(uri));
        activity.findViewById(R.id.PlayerContextButtonTimingTable).performClick();
        // Started for a result with request code 12, which receiveResult matches when the result
        // comes back.
        ShadowActivity.IntentForResult table = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TableActivity.class.getName(), table.intent.getComponent().getClassName());
        assertEquals(12, table.requestCode);
        // The directory is already on disk when the table opens.
        assertTrue(new File(app.getFilesDir(), "directory.ser").exists());

        VideoContext updated = new VideoContext(uri.toString());
        updated.points = new ArrayList<>(Arrays.asList(500L, 1500L));
        // RESULT_FIRST_USER with jumptime seeks to 1500 and stores the updated points in the
        // directory.
        shadowOf(activity).receiveResult(table.intent, Activity.RESULT_FIRST_USER,
                new Intent().putExtra("updatedcontext", updated).putExtra("jumptime", 1500L));
        idleFor(50);
        assertEquals(1500, activity.player.getCurrentPosition());
        assertEquals(Arrays.asList(500L, 1500L), LookupService.summonContext(app, uri.toString()).getTimingTablePoints());

        VideoContext cleared = new VideoContext(uri.toString());
        // RESULT_OK carries only the updated context: the points are replaced, here by none, and
        // the position stays at 1500.
        shadowOf(activity).receiveResult(table.intent, Activity.RESULT_OK, new Intent().putExtra("updatedcontext", cleared));
        idleFor(50);
        assertEquals(1500, activity.player.getCurrentPosition());
        assertTrue(activity.videoContext.getTimingTablePoints().isEmpty());
    }

    @Test
    public void addRemovePointTogglesTheCurrentPosition() throws Exception {
        PlayerActivity activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        View add = activity.findViewById(R.id.PlayerContextButtonTimingTableAdd);
        activity.player.seekTo(1500);
        idleFor(50);
        // At 1500 with no points yet, the click adds 1500.
        add.performClick();
        assertEquals(activity.getString(R.string.player_timetable_added), ShadowToast.getTextOfLatestToast());
        activity.player.seekTo(500);
        idleFor(50);
        add.performClick();
        // Points are kept sorted: 500 sits before 1500 although it was added later.
        assertEquals(Arrays.asList(500L, 1500L), activity.videoContext.getTimingTablePoints());
        // A second click at 500 removes the point already there.
        add.performClick();
        assertEquals(activity.getString(R.string.player_timetable_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(1500L), activity.videoContext.getTimingTablePoints());
    }

    private static String latestAlertMessage() {
        // The latest dialog's message text, or null while no dialog has been shown.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void exportFrameAsksForAPngAndWritesTheFrameThere() throws Exception {
        PlayerActivity activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        activity.player.play();
        // Exporting pauses playback first.
        activity.findViewById(R.id.PlayerContextButtonExportFrame).performClick();
        assertFalse(activity.player.getPlayWhenReady());
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("image/png", create.intent.getType());
        assertEquals(20, create.requestCode);
        // The suggested title drops the .mp4 extension and appends the position in milliseconds,
        // e.g. clip 1200ms.png at 1200 ms.
        assertEquals("clip " + activity.player.getCurrentPosition() + "ms.png", create.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri target = Uri.parse("content://" + TestVideos.AUTHORITY + "/document/frame.png");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // The shadow resolver hands the activity this in-memory stream when it opens the target
        // for writing.
        shadowOf(activity.getContentResolver()).registerOutputStream(target, png);
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(target));
        // Waits until an alert appears rather than for a fixed time.
        idleUntil(() -> latestAlertMessage() != null);
        assertEquals(activity.getString(R.string.snapshot_success_message), latestAlertMessage());
        // ISO_8859_1 maps each byte to one char, so the first four bytes compare against the PNG
        // signature.
        assertEquals("\u0089PNG", new String(Arrays.copyOf(png.toByteArray(), 4), java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Test
    public void exportFrameAlertsWhenNoStreamOpens() throws Exception {
        PlayerActivity activity = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        activity.findViewById(R.id.PlayerContextButtonExportFrame).performClick();
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        // No output stream is registered for this document, so opening it fails and the failure
        // alert shows.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(TestVideos.documentUri("unwritable.png")));
        idleUntil(() -> latestAlertMessage() != null);
        assertEquals(activity.getString(R.string.snapshot_failed_message), latestAlertMessage());
    }

    @Test
    public void infoShowsTheStatisticsTakenWhenReadyAndTappingARowCopiesIt() throws Exception {
        PlayerActivity player = startReady(fromRecents(TestVideos.documentUri("clip.mp4")));
        player.findViewById(R.id.PlayerContextButtonInfo).performClick();
        Intent info = shadowOf(player).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());

        // Robolectric only records the Info intent, so it is started here by hand.
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        android.widget.LinearLayout list = activity.findViewById(R.id.InfoTableList);
        // One row per statistic, in the order of the six keys.
        assertEquals(6, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Name", ((TextView) first.findViewById(R.id.InfoEntryName)).getText().toString());
        assertEquals("clip.mp4", ((TextView) first.findViewById(R.id.InfoEntryValue)).getText().toString());
        // Row 2 is Accuracy, the third key.
        assertEquals("\u00b1100.0ms", ((TextView) list.getChildAt(2).findViewById(R.id.InfoEntryValue)).getText().toString());
        assertNotNull(((android.widget.ImageView) first.findViewById(R.id.InfoEntryImage)).getDrawable());

        // Clicking a row copies its value, not its name, to the clipboard and toasts.
        first.findViewById(R.id.InfoEntryRoot).performClick();
        android.content.ClipData clip = activity.getSystemService(android.content.ClipboardManager.class).getPrimaryClip();
        assertEquals("clip.mp4", clip.getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.info_copied_toast), ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        // Without its extras, InfoActivity's setup throws, as the player's does.
        assertThrows(Exception.class, () -> Robolectric.buildActivity(InfoActivity.class, new Intent(app, InfoActivity.class)).setup());
    }
}
