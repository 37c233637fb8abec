/*
 * Colour arithmetic on packed ARGB ints, plus icon tinting with the current accent colour.
 * getTintedBitmap keeps a static cache of tinted icons keyed by icon id, and throws the whole
 * cache away whenever the accent colour read from the app state differs from the one the cache was
 * built for. Other helpers set or scale alpha, blend, grey out, format and parse colour values.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.SparseArray;

import app.diff.DrawableProvider;
import app.music.ui.ResourceStyles;
import mr.dzianis.music_player.App;

public abstract class ColorUtils {

    private static SparseArray thumbCache;
    private static final PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    /**
     * Accent colour that the current thumbCache was built for. It starts at -1.
     */
    private static int cachedTintColor = -1;

    public static int opaque(int color) {
        return 0xFF000000 | color;
    }

    /**
     * The copy is needed because drawableToBitmap may return the drawable's own bitmap, and only a
     * mutable bitmap can back a Canvas. Drawing the bitmap onto itself with SRC_IN keeps each
     * pixel's alpha and replaces its colour with the accent.
     */
    private static Bitmap tintBitmap(Context c, int iconId) {
        Bitmap bitmap = BitmapUtils.drawableToBitmap(
                DrawableProvider.getDrawable(c, iconId)
        ).copy(Bitmap.Config.ARGB_8888, true);
        int accentColor = App.instance().getAppState().e().colorAt(11);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(accentColor, tintMode));
        new Canvas(bitmap).drawBitmap(bitmap, 0.f, 0.f, paint);
        return bitmap;
    }

    public static Bitmap getTintedBitmap(Context c, int iconId) {
        int accentColor = App.instance().getAppState().e().colorAt(11);

        SparseArray cache = thumbCache;
        // A changed accent colour, or no cache yet, replaces the cache with an empty one, so icons
        // tinted with an older colour are never returned.
        if (cache != null && cachedTintColor == accentColor) {
            Bitmap bitmap = (Bitmap) cache.get(iconId);
            if (bitmap != null)
                return bitmap;
        } else {
            cachedTintColor = accentColor;
            thumbCache = new SparseArray<>();
        }

        Bitmap bitmap = tintBitmap(c, iconId);
        thumbCache.put(iconId, bitmap);
        return bitmap;
    }

    /**
     * @param factor 0..1(1 means opaque)
     **/
    public static int withAlphaFactor(final int color, float factor) {
        // Scales the existing alpha: 0xFF with factor 0.5 gives (int) 127.5 = 0x7F.
        return (color & 0x00FFFFFF) | ((int) (Color.alpha(color) * factor) << 24);
    }

    /**
     * @param alpha 0..255(255 means opaque)
     **/
    public static int withAlpha(final int color, int alpha) {
        // alpha is shifted unmasked, so it must stay within 0..255.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    public static int getAccentColor() {
        return ResourceStyles.accent;
    }

    public static String toHexString(int color) {
        return String.format("%08X", color);
    }

    /**
     * Empty or null input gives 0 and a leading '#' is dropped. Six hex digits get an opaque
     * alpha, so "#FF0000" gives 0xFFFF0000. Other lengths keep the parsed bits as is, and any
     * parse failure is rethrown as NumberFormatException.
     */
    public static int parseColor(String s) {
        if (s == null || s.isEmpty())
            return 0;
        if (s.charAt(0) == '#')
            s = s.substring(1);

        final long value;
        try {
            value = Long.parseLong(s, 16);
        } catch (Throwable e) {
            throw new NumberFormatException();
        }
        return (int) (s.length() == 6 ? value | 0x00_00_00_00_FF_00_00_00L : value);
    }

    public static int translucent(int color) {
        // Keeps the RGB bits and sets alpha to 0x33.
        return color & 0x00_FF_FF_FF | 0x33_00_00_00;
    }

    /**
     * Moves each back channel toward the front channel by alpha times the front's own opacity, and
     * keeps the back's alpha. Black back, opaque white front, alpha 0.5 gives (127, 127, 127).
     */
    public static int blendColors(int back, int front, final float alpha) {
        final int bR = Color.red(back);
        final int bG = Color.green(back);
        final int bB = Color.blue(back);
        final float a = alpha * (Color.alpha(front) / 255f);
        return Color.argb(
                Color.alpha(back),
                (int) (bR + (Color.red(front) - bR) * a),
                (int) (bG + (Color.green(front) - bG) * a),
                (int) (bB + (Color.blue(front) - bB) * a)
        );
    }

    public static int replaceAlpha(final int color, int alpha) {
        // Only the top byte of the alpha argument is kept, so it must already be shifted, for
        // example 0x80000000.
        return color & 0x00_FF_FF_FF | alpha & 0xFF_00_00_00;
    }

    public static int grayscale(int color, int alpha) {
        // The grey level is the integer mean of the three channels.
        final int gray = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
        return Color.argb(alpha, gray, gray, gray);
    }

}
