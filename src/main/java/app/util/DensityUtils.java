/*
 * Holds the display density and converts dp values to pixels with it, plus a few small numeric and
 * string helpers. density stays 1.0 until initDensity reads it from the context's display metrics.
 */
package app.util;

import android.content.Context;

public abstract class DensityUtils {

    private static float density = 1.0f;

    public static float getDensity() {
        return density;
    }

    public static int scaleInt(int value) {
        return Math.round(value * density);
    }

    public static int scaleToPx(float value) {
        return Math.round(value * density);
    }

    public static int scaleToPxAtLeastOne(float value) {
        float scaled = value * density;
        int result = Math.round(scaled);
        // Keeps tiny positive sizes visible: 0.3 at density 1.5 is 0.45, which rounds to 0 and is
        // raised to 1.
        return result == 0 && scaled > 0 ? 1 : result;
    }

    public static boolean floatEquals(float d, float m) {
        return Math.abs(d - m) < 1e-4f;
    }

    public static long hashString(String s) {
        long hash = 0;
        if (s != null) {
            int i;
            int n = s.length();
            for (i = 0; i < n; i++) {
                // Same 31-based polynomial as String.hashCode, but in a long. For example, "abc"
                // gives 96354. A negative result is negated.
                hash = (31 * hash) + s.charAt(i);
            }
        }
        return hash < 0 ? hash * -1 : hash;
    }

    public static int parseIntOr(String s, int d) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable e) {
            // Returns d for null or malformed input.
            return d;
        }
    }

    public static void initDensity(Context context) {
        try {
            density = context.getResources().getDisplayMetrics().density;
        } catch (Throwable throwable) {
            AppLogger.logError(throwable);
        }
    }

}
