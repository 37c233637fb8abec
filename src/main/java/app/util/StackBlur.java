/*
 * Blurs a bitmap in place with a stack blur, a moving average with triangular weights over each
 * color channel, run first along rows and then along columns. blur hands the bitmap to
 * blurInPlace, which copies the pixels into an int array, runs stackBlur on it and writes the
 * result back. stackBlur keeps the row-pass red, green and blue in separate arrays, then writes
 * the column pass into the pixel array while keeping each pixel's alpha.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

// stack blur
public abstract class StackBlur {
    private static final ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
    private static int[] pixel = null;

    /**
     * Returns null for a radius below 1 without touching the bitmap; an error during the blur is
     * logged and leaves the bitmap unchanged.
     */
    private static Bitmap blurInPlace(Bitmap bitmap, int radius) {
        if (radius < 1) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int l = w * h;
        int[] map;
        try {
            map = new int[l];
            bitmap.getPixels(map, 0, w, 0, 0, w, h);
            stackBlur(map, w, h, radius);
        } catch (ArrayIndexOutOfBoundsException err) {
            map = null;
            AppLogger.log(6, "b.ei.rul", w + " x " + h + ", ");
            AppLogger.logError(err);
        } catch (Throwable err) {
            map = null;
            AppLogger.log(6, "b.th.rul", w + " x " + h + ", ");
            AppLogger.logError(err);
        }

        if (map != null) {
            // setPixels needs a mutable bitmap and runs outside the try, so an exception here
            // reaches the caller.
            bitmap.setPixels(map, 0, w, 0, 0, w, h);
        }

        return bitmap;
    }

    private static int[] stackBlur(int[] pix, int w, int h, int radius) {
        int wm = w - 1;
        int hm = h - 1;
        int wh = w * h;
        // The kernel weights are radius+1-|i| for i from -radius to radius and sum to
        // (radius+1)^2; for radius 2 the weights are 1, 2, 3, 2, 1 and divsum is 9.
        int div = radius + radius;
        int divsum = (div + 2) >> 1;
        divsum *= divsum;
        int[] r = new int[wh];
        int[] g = new int[wh];
        int[] b = new int[wh];
        int[] vmin = new int[Math.max(w, h)];
        // dv turns a weighted sum into an average by lookup; a channel sum is at most 255 *
        // divsum, so the index stays inside the table.
        int[] dv = new int[256 * divsum];
        for (int i = 0; i < 256 * divsum; i++) {
            dv[i] = i / divsum;
        }
        int yp, yi, yw, rsum, gsum, bsum, p, x, y, i, c, rbs;
        int routIn, goutIn, boutIn, rinSum, ginSum, binSum;
        int r1 = radius + 1;
        // Ring buffer holding the div+1 pixels of the current window; c marks the center entry.
        int[][] stack = new int[div + 1][3];

        yw = yi = 0;
        for (y = 0; y < h; y++) {
            rsum = gsum = bsum = 0;
            routIn = goutIn = boutIn = rinSum = ginSum = binSum = 0;

            for (i = -radius; i <= radius; i++) {
                // Indices before 0 or past the last column clamp to the edge pixel, so edge colors
                // repeat.
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                stack[i + radius][0] = (p & 0xff0000) >> 16;
                stack[i + radius][1] = (p & 0xff00) >> 8;
                stack[i + radius][2] = p & 0xff;
                rbs = r1 - Math.abs(i);
                rsum += stack[i + radius][0] * rbs;
                gsum += stack[i + radius][1] * rbs;
                bsum += stack[i + radius][2] * rbs;
                // The in sums hold the right half of the window and the out sums hold the center
                // and left half, so each step can shift every weight by one.
                if (i > 0) {
                    rinSum += stack[i + radius][0];
                    ginSum += stack[i + radius][1];
                    binSum += stack[i + radius][2];
                } else {
                    routIn += stack[i + radius][0];
                    goutIn += stack[i + radius][1];
                    boutIn += stack[i + radius][2];
                }
            }
            c = radius;
            for (x = 0; x < w; x++) {
                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];

                // Slides the window one pixel: drop the left half's weight, replace the oldest
                // entry with the clamped pixel radius+1 ahead, add the new right half, then move
                // the new center from the in sums to the out sums.
                rsum -= routIn;
                gsum -= goutIn;
                bsum -= boutIn;

                int stackStart = c - radius + div + 1;
                // (c - radius) modulo div+1 is the oldest entry; adding div+1 keeps the dividend
                // non-negative.
                int[] sir = stack[stackStart % (div + 1)];

                routIn -= sir[0];
                goutIn -= sir[1];
                boutIn -= sir[2];

                if (y == 0) {
                    // The clamped source column depends only on x, so it is computed on the first
                    // row and reused for every later row.
                    vmin[x] = Math.min(x + radius + 1, wm);
                }
                p = pix[yw + vmin[x]];

                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0xff00) >> 8;
                sir[2] = p & 0xff;

                rinSum += sir[0];
                ginSum += sir[1];
                binSum += sir[2];

                rsum += rinSum;
                gsum += ginSum;
                bsum += binSum;

                c = (c + 1) % (div + 1);
                sir = stack[c];

                routIn += sir[0];
                goutIn += sir[1];
                boutIn += sir[2];

                rinSum -= sir[0];
                ginSum -= sir[1];
                binSum -= sir[2];

                yi++;
            }
            yw += w;
        }
        for (x = 0; x < w; x++) {
            // Column pass over the row-pass results; yp starts radius rows above the top, and
            // Math.max clamps it to row 0.
            yp = -radius * w;

            int i2 = -radius;
            rsum = gsum = bsum = 0;
            rinSum = ginSum = binSum = 0;
            routIn = goutIn = boutIn = 0;

            for (; i2 <= radius; i2++) {
                yi = Math.max(0, yp) + x;
                stack[i2 + radius][0] = r[yi];
                stack[i2 + radius][1] = g[yi];
                stack[i2 + radius][2] = b[yi];
                rbs = r1 - Math.abs(i2);
                rsum += r[yi] * rbs;
                gsum += g[yi] * rbs;
                bsum += b[yi] * rbs;
                if (i2 > 0) {
                    rinSum += stack[i2 + radius][0];
                    ginSum += stack[i2 + radius][1];
                    binSum += stack[i2 + radius][2];
                } else {
                    routIn += stack[i2 + radius][0];
                    goutIn += stack[i2 + radius][1];
                    boutIn += stack[i2 + radius][2];
                }
                // yp stops advancing at the last row, so an image shorter than the window repeats
                // its bottom row.
                if (i2 < hm) {
                    yp += w;
                }
            }
            yi = x;
            c = radius;
            for (y = 0; y < h; y++) {
                // Keeps the original alpha and packs the averaged channels back into the ARGB int.
                pix[yi] = (pix[yi] & 0xff000000) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
                rsum -= routIn;
                gsum -= goutIn;
                bsum -= boutIn;
                int stackStart = c - radius + div + 1;
                int[] sir = stack[stackStart % (div + 1)];

                routIn -= sir[0];
                goutIn -= sir[1];
                boutIn -= sir[2];

                if (x == 0) {
                    // Row offset of the clamped row y + radius + 1, stored once while x is 0 and
                    // reused for every column.
                    vmin[y] = Math.min(y + r1, hm) * w;
                }
                p = x + vmin[y];

                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];

                rinSum += sir[0];
                ginSum += sir[1];
                binSum += sir[2];

                rsum += rinSum;
                gsum += ginSum;
                bsum += binSum;

                c = (c + 1) % (div + 1);
                sir = stack[c];

                routIn += sir[0];
                goutIn += sir[1];
                boutIn += sir[2];

                rinSum -= sir[0];
                ginSum -= sir[1];
                binSum -= sir[2];
                yi += w;
            }
        }
        return pix;
    }

    public static Bitmap blur(Bitmap bitmap, int radius) {
        // The result of blurInPlace is ignored, so the same bitmap comes back even when the radius
        // is below 1 and nothing changed.
        blurInPlace(bitmap, radius);
        return bitmap;
    }
}
