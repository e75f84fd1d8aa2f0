/*
 * Checks VideoContext's timing-point toggling and extension trimming, and how
 * LookupService.storeContext keeps one directory entry per URI.
 */
package co.belsaren.frameskip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** The rules the timing table and the directory rest on. */
public class VideoContextTest {
    @Test
    public void togglingKeepsPointsAscendingWithoutDuplicatesAndRemembersTheLastTable() {
        VideoContext vc = new VideoContext("content://videos/1");
        // Each toggle of a new point returns true; inserted as 300, 100, 200, 400 but read back
        // sorted.
        assertTrue(vc.toggleTimingTablePoints(300));
        assertTrue(vc.toggleTimingTablePoints(100));
        assertTrue(vc.toggleTimingTablePoints(200));
        assertTrue(vc.toggleTimingTablePoints(400));
        assertEquals(Arrays.asList(100L, 200L, 300L, 400L), vc.getTimingTablePoints());
        // Toggling an existing point removes it and returns false.
        assertFalse(vc.toggleTimingTablePoints(200));
        assertEquals(Arrays.asList(100L, 300L, 400L), vc.getTimingTablePoints());
        // lastpoints still holds the table as it stood before the removal.
        assertEquals(Arrays.asList(100L, 200L, 300L, 400L), vc.lastpoints);
    }

    @Test
    public void nameWithoutExtensionCutsAtTheLastDot() {
        VideoContext vc = new VideoContext("content://videos/1");
        vc.name = "clip.final.mp4";
        assertEquals("clip.final", vc.getNameWithoutExtension());
        // With no dot the name comes back whole.
        vc.name = "clip";
        assertEquals("clip", vc.getNameWithoutExtension());
    }

    @Test
    public void storingReplacesTheEntryOfTheSameUriInPlace() {
        // directory is static, so it is reset to keep earlier tests' entries out of the count.
        LookupService.directory = new ArrayList<>();
        VideoContext a = new VideoContext("content://videos/a");
        VideoContext b = new VideoContext("content://videos/b");
        LookupService.storeContext(a);
        LookupService.storeContext(b);
        VideoContext a2 = new VideoContext("content://videos/a");
        LookupService.storeContext(a2);
        // a2 shares a's URI, so it takes index 0 instead of being appended as a third entry.
        assertEquals(2, LookupService.directory.size());
        assertSame(a2, LookupService.directory.get(0));
    }
}
