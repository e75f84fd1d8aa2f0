package co.belsaren.frameskip;

import static co.belsaren.frameskip.TestVideos.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() {
        LookupService.directory = new ArrayList<>();
        TestVideos.registerDecoder();
        TestVideos.registerDocuments();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private PlayerActivity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();
        // the device's renderer hands the TextureView its SurfaceTexture
        SurfaceTexture texture = new SurfaceTexture(1);
        activity.playerSurface.setSurfaceTexture(texture);
        activity.playerSurface.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 64, 64);
        try { idleUntil(() -> activity.getReady()); } catch (AssertionError e) {
            System.out.println("DEBUG state=" + activity.player.getPlaybackState() + " err=" + activity.player.getPlayerError() + " loading=" + activity.player.isLoading() + " fmt=" + activity.player.getVideoFormat() + " buf=" + activity.player.getBufferedPosition() + " counters=" + (activity.player.getVideoDecoderCounters() == null ? null : activity.player.getVideoDecoderCounters().renderedOutputBufferCount + "/" + activity.player.getVideoDecoderCounters().decoderInitCount + "/" + activity.player.getVideoDecoderCounters().queuedInputBufferCount));
            android.os.Looper.getMainLooper().dump(new android.util.PrintWriterPrinter(new java.io.PrintWriter(System.out, true)), "Q ");
            throw e;
        }
        return activity;
    }

    private PlayerActivity startOn(Uri uri) throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("videocontext", new VideoContext(uri.toString()));
        return start(intent);
    }

    @Test
    public void readyHandsControlsTheReceiverAndStoresStatistics() throws Exception {
        PlayerActivity activity = startOn(TestVideos.documentUri("clip.mp4"));
        if (activity.player.getPlayerError() != null) activity.player.getPlayerError().printStackTrace(System.out);
        assertTrue(activity.getPlayerControls().getReceiver() instanceof SeekAndSpeedReceiver);
        idleUntil(() -> activity.getPlayerControls().getSeekBar().getMax() == 2000);
        Map<?, ?> stats = LookupService.summonContext(activity, TestVideos.documentUri("clip.mp4").toString()).statistics;
        assertEquals("[Name, Average Framerate, Accuracy, Size, Codec, Bitrate]", stats.keySet().toString());
        assertEquals("clip.mp4", ((kotlin.Pair<?, ?>) stats.get("Name")).getFirst());
        assertEquals("10.0", ((kotlin.Pair<?, ?>) stats.get("Average Framerate")).getFirst());
        assertEquals("3 mb", ((kotlin.Pair<?, ?>) stats.get("Size")).getFirst());
    }
}
