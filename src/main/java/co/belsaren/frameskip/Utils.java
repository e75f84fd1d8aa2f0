package co.belsaren.frameskip;

import android.content.Context;

public final class Utils {
    /**
     * Converts Android dp to pixels with the context's display density.
     */
    public static float pxFromAndroidDp(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
