/*
 * Renders MainActivity on a 360 by 640 dp xhdpi screen with native graphics and saves what its
 * window draws as a PNG, at the path the screenshot system property gives or else
 * target/screen.png.
 */
package co.belsaren.frameskip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches MainActivity and writes its screen to the PNG named by -Dscreenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreenshotTest {
    @Test
    public void startsLauncherAndWritesScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so posted layout work has run before capture.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Sized to the decor view's laid-out width and height.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File(System.getProperty("screenshot", "target/screen.png"));
        try (FileOutputStream os = new FileOutputStream(out)) {
            // compress returns false when the PNG cannot be written, which fails the test.
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("wrote " + out.getAbsolutePath());
    }
}
