package co.belsaren.frameskip;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.Choreographer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowChoreographer;

/** Test helpers: the device's H.264 decoder, tiny.mp4, and a document provider for the picker. */
final class TestVideos {
    static final String AUTHORITY = "co.belsaren.frameskip.test.documents";

    private TestVideos() {}

    /** The directory as directory.ser holds it. */
    static List<VideoContext> readBack(Context context) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), "directory.ser")))) {
            @SuppressWarnings("unchecked") List<VideoContext> dir = (List<VideoContext>) in.readObject();
            return dir;
        }
    }

    /** What a device has: an H.264 decoder (a pass-through codec registered with Robolectric). */
    static void registerDecoder() {
        // Robolectric hands a paused vsync to the first Choreographer made in the sandbox: make the
        // main thread's before ExoPlayer's frame-release thread makes its own.
        Choreographer.getInstance();
        ShadowChoreographer.setPaused(true);
        MediaFormat mf = new MediaFormat();
        mf.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        int[] profiles = {CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCProfileBaseline,
                CodecProfileLevel.AVCProfileConstrainedBaseline};
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = CodecProfileLevel.AVCLevel62;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.decoder.avc").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(mf).setIsEncoder(false).setProfileLevels(levels)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("test.decoder.avc",
                new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    /** tiny.mp4 (64x64, 10 fps, 2 s) copied to a file named name. */
    static File tinyMp4(String name) throws Exception {
        File f = new File(Files.createTempDirectory("video").toFile(), name);
        try (java.io.InputStream in = TestVideos.class.getResourceAsStream("/tiny.mp4")) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    /** tiny.mp4 as a 64x32 video that a turned camera shot: rotated by 90 degrees in its tkhd matrix. */
    static File portraitMp4(String name) throws Exception {
        File f = tinyMp4(name);
        byte[] d = Files.readAllBytes(f.toPath());
        String boxes = new String(d, java.nio.charset.StandardCharsets.ISO_8859_1);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(d);
        b.putShort(boxes.lastIndexOf("avc1") + 30, (short) 32);
        int matrix = boxes.indexOf("tkhd") + 44;
        b.putInt(matrix, 0).putInt(matrix + 4, 0x10000).putInt(matrix + 12, -0x10000).putInt(matrix + 16, 0);
        Files.write(f.toPath(), d);
        return f;
    }

    /** Runs the main looper in small steps until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        if (!done.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** Runs frames for about millis of real time, for animations timed by the wall clock. */
    static void idleRealTime(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idleFor(16);
            Thread.sleep(8);
        }
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Uri documentUri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/document/" + Uri.encode(name));
    }

    static void registerDocuments() {
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
    }

    /**
     * The host's document provider: each document is named by its last path segment and has
     * 2,600,000 bytes; "unwritable.png" opens no stream and "portrait.mp4" is the turned clip.
     */
    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {uri.getLastPathSegment(), 2_600_000L});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if ("unwritable.png".equals(uri.getLastPathSegment())) return null;
            try {
                String name = uri.getLastPathSegment();
                File video = "portrait.mp4".equals(name) ? portraitMp4(name) : tinyMp4(name);
                return ParcelFileDescriptor.open(video, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
