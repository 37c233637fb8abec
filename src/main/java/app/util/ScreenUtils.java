/*
 * Small display helpers: rounding up to an even number, and a maximum artwork size cached in a
 * static field after the first call.
 */
package app.util;

import android.content.Context;
import android.util.DisplayMetrics;

public abstract class ScreenUtils {
    private static int cachedMaxSize = -1;

    public static int roundUpToEven(int x) {
        return x % 2 != 0 ? x + 1 : x;
    }

    public static int getMaxArtSize(Context ctx) {
        if (cachedMaxSize < 1) {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // About min(1.2 × sqrt(width × height), 0.75 × longer side): 1080×1920 gives min(1728,
            // 1440) = 1440, which later calls keep returning.
            cachedMaxSize = (int) Math.min(Math.sqrt(dm.widthPixels * dm.heightPixels * 1.4399999F),
                    0.75f * Math.max(dm.widthPixels, dm.heightPixels));
        }
        return cachedMaxSize;
    }
}
