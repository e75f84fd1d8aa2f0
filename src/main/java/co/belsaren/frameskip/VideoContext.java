/*
 * Keeps per-video state keyed by a content URI: a display name, the last access time, and an
 * ascending list of timing points in milliseconds. It also holds a copy of that list as it stood
 * before the last toggle. resolveName fills the name from the content resolver,
 * toggleTimingTablePoints edits the points, and getTimingTablePoints hands out a copy. The class
 * is Serializable, while hasPermission and statistics are transient.
 */
package co.belsaren.frameskip;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class VideoContext implements Serializable {

    public final String uri;
    public long accessedTime;
    public ArrayList<Long> points;
    /**
     * Set to a copy of points at the start of each toggle; starts as an empty list.
     */
    public List<Long> lastpoints;
    public String name;
    /**
     * Transient fields skip serialization, and this constructor does not run on deserialization. A
     * deserialized object therefore has hasPermission false and statistics null until they are
     * set.
     */
    public transient boolean hasPermission;
    public transient Map statistics;

    public VideoContext(String uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        this.uri = uri;
        this.points = new ArrayList<>();
        this.lastpoints = EmptyList.INSTANCE;
        // Placeholder until resolveName runs; it becomes "Unknown Name" if resolution fails.
        this.name = "Unresolved";
        this.hasPermission = true;
        this.statistics = new LinkedHashMap();
    }

    /**
     * Cuts at the last dot: clip.final.mp4 gives clip.final, a name without a dot comes back
     * whole, and .mp4 gives an empty string.
     */
    public final String getNameWithoutExtension() {
        String s = this.name;
        Intrinsics.checkNotNullParameter(s, "<this>");
        int indexOf = s.lastIndexOf('.');
        if (indexOf < 0) return this.name;
        String substring = this.name.substring(0, indexOf);
        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
        return substring;
    }

    public final List<Long> getTimingTablePoints() {
        // Returns a new list, so callers cannot change points through it.
        return CollectionsKt.toList(this.points);
    }

    public final void resolveName(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Uri parse = Uri.parse(this.uri);
        Intrinsics.checkNotNullExpressionValue(parse, "parse(...)");
        try {
            // The name comes from the DISPLAY_NAME column of the first row; a null cursor or an
            // empty result falls through to the fallback name.
            Cursor cursor = context.getContentResolver().query(parse, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String string = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                        this.name = string;
                        return;
                    }
                } finally {
                    // Closes the cursor on the early return and when an exception is thrown.
                    CloseableKt.closeFinally(cursor, null);
                }
            }
        } catch (Exception e) {
            // any failure falls back to the placeholder name below
        }
        this.name = "Unknown Name";
    }

    /**
     * Removes point if present, otherwise inserts it before the first larger point. This keeps points
     * ascending without duplicates. Returns true when added and false when removed. For example,
     * [100, 300] toggled with 200 gives [100, 200, 300].
     */
    public final boolean toggleTimingTablePoints(long point) {
        // The snapshot is taken before any change, so lastpoints holds the prior state whether
        // this call adds or removes.
        this.lastpoints = CollectionsKt.toList(this.points);
        boolean added = false;
        if (this.points.contains(point)) {
            // Boxing selects remove(Object), so the value point is removed rather than the element at
            // index point.
            this.points.remove(Long.valueOf(point));
        } else {
            int i = 0;
            if (this.points.size() > 0) {
                int size = this.points.size();
                while (i < size) {
                    long longValue = this.points.get(i);
                    if (longValue > point) {
                        this.points.add(i, Long.valueOf(point));
                        return true;
                    }
                    i++;
                }
                this.points.add(Long.valueOf(point));
            } else {
                this.points.add(Long.valueOf(point));
            }
            added = true;
        }
        return added;
    }
}
