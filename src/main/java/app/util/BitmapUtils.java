/*
 * Helpers for scaling, cropping and converting Bitmaps, reading image dimensions from a file
 * header, and recycling bitmaps after a delay. The scaling entry points all funnel into fitBitmap,
 * which builds a scale-and-centre Matrix and draws through drawScaled onto a bitmap made by a
 * BitmapCreator. drawScaled takes a lock that is a real ReentrantLock only on listed device models
 * and a no-op everywhere else. readJpegSize reports results in a Cursor2, with start holding the
 * width and end the height.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.model.Cursor2;
import mr.dzianis.music_player.App;

public abstract class BitmapUtils {

    public interface BitmapCreator {
        Bitmap create(int w, int h, Bitmap.Config config);
    }

    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private static final BitmapCreator bitmapCreator = BitmapUtils::createBitmap;

    private static final Bitmap.Config defaultConfig = Bitmap.Config.ARGB_8888;
    /**
     * Shared by every drawScaled call. On a real lock this makes all canvas draws in this class
     * run one at a time.
     */
    private static final Lock bitmapLock;

    static {
        // Build.MODEL is wrapped in commas so it only matches a whole entry of the comma-separated
        // list, never a substring of a longer model name.
        bitmapLock = ",XT1085,XT1092,XT1093,XT1094,XT1095,XT1096,XT1097,XT1098,XT1031,XT1028,XT937C,XT1032,XT1008,XT1033,XT1035,XT1034,XT939G,XT1039,XT1040,XT1042,XT1045,XT1063,XT1064,XT1068,XT1069,XT1072,XT1077,XT1078,XT1079".contains("," + Build.MODEL + ",") ? new ReentrantLock() :
            new Lock() {
                @Override
                public void lock() {
                }

                @Override
                public void lockInterruptibly() {
                }

                @Override
                public boolean tryLock() {
                    return true;
                }

                @Override
                public boolean tryLock(long l, TimeUnit timeUnit) {
                    return true;
                }

                @Override
                public void unlock() {
                }

                @Override
                public Condition newCondition() {
                    throw new UnsupportedOperationException("So, why you call me?");
                }
            };
    }

    static Bitmap createBitmap(int w, int h, Bitmap.Config config) {
        return newBitmapOf(w, h, config);
    }

    /**
     * The source is drawn through the matrix with the filtering and dithering paint, so the
     * destination shows the scaled and offset source clipped to its own bounds.
     */
    private static void drawScaled(final Bitmap src, final Bitmap dst, Matrix m) {
        bitmapLock.lock();
        try {
            final Canvas c = new Canvas(dst);
            c.drawBitmap(src, m, paint);
            // Detaches the destination from the temporary Canvas before the lock is released.
            c.setBitmap(null);
        } finally {
            bitmapLock.unlock();
        }
    }

    public static Bitmap scaleBitmap(final Bitmap src, final int w, final int h, final Bitmap.Config config, boolean recycle) {
        return fitBitmap(bitmapCreator, src, w, h, config, recycle);
    }

    /**
     * Scales uniformly so the source covers the whole w by h target, centring it and cropping the
     * overflow on one axis. When a shortcut returns src unchanged, recycle is ignored.
     */
    public static Bitmap fitBitmap(BitmapCreator bitmapCreator, final Bitmap src, final int w, final int h, final Bitmap.Config config, boolean recycle) {
        final int sw = src.getWidth(), sh = src.getHeight();
        if (sw == w && sh == h)
            return src;

        // A square source no larger than a square target is returned unchanged, so small square
        // images are never upscaled.
        if (w == h && sw == sh && sw <= w)
            return src;

        final Bitmap image;
        final Matrix m = new Matrix();
        float scale, dx, dy;

        // Compares aspect ratios without dividing. For a 200x100 source and a 100x100 target:
        // 200*100 > 100*100, so scale = 1.0 and dx = (int)((100 - 200) * .5 + .5) = -49, which
        // crops the left and right edges.
        if (sw * h > w * sh) {
            scale = h /(float) sh;
            dx = (int)(((w - sw * scale) * .5f) + .5f);
            dy = 0;
        } else {
            scale = w /(float) sw;
            dx = 0;
            dy = (int)(((h - sh * scale) * .5f) + .5f);
        }

        m.setScale(scale, scale);
        m.postTranslate(dx, dy);

        // A null config takes the source's own config, or ARGB_8888 when the source reports none.
        image = bitmapCreator.create(w, h, config != null ? config : configOf(src));
        image.setHasAlpha(src.hasAlpha());
        drawScaled(src, image, m);

        // The source is recycled only after it has been drawn into the new bitmap.
        if (recycle)
            src.recycle();
        return image;
    }

    public static Bitmap scaleBitmapOrNull(Bitmap src, int w, int h, final Bitmap.Config config, boolean recycle) {
        return src == null ? null : scaleBitmap(src, w, h, config, recycle);
    }

    public static Bitmap scaleBitmapDefault(final Bitmap src, final int w, final int h, boolean recycle) {
        return scaleBitmapOrNull(src, w, h, null, recycle);
    }

    private static Bitmap newBitmapOf(int w, int h, final Bitmap.Config config) {
        return Bitmap.createBitmap(w, h, config != null ? config : defaultConfig);
    }

    /**
     * @return The source image center-cropped to a square no larger than its
     * smallest side and the smallest target side.
     */
    public static Bitmap centerCropSquare(final Bitmap src, final int w, final int h, boolean recycle) {
        // For a 300x200 source and a 100x150 target, m = min(200, 100) = 100, so the result is a
        // 100x100 centre crop.
        final int m = Math.min(
                Math.min(src.getWidth(), src.getHeight()),
                Math.min(w, h)
        );
        return scaleBitmap(src, m, m, null, recycle);
    }

    public static Bitmap drawableToBitmap(Drawable d) {
        return drawableToBitmapSized(d, -1);
    }

    public static Bitmap drawableToBitmapSized(Drawable d, int minSize) {
        return drawableToBitmapCopy(d, minSize, false);
    }

    /**
     * A BitmapDrawable with a bitmap is returned directly, or copied as immutable when copy is
     * true. For any other drawable, copy has no effect.
     */
    public static Bitmap drawableToBitmapCopy(Drawable d, int minSize, boolean copy) {
        if (d instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null)
                return copy ?
                        bitmap.copy(bitmap.getConfig(), false) :
                        bitmap;
        }

        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // Both sides are raised to minSize and to at least 1. A drawable with no intrinsic size
        // (-1) and minSize -1 gives 1x1.
        int width = Math.max(1, Math.max(minSize, d.getIntrinsicWidth()));
        int height = Math.max(1, Math.max(minSize, d.getIntrinsicHeight()));

        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        // When either side is 1, the drawable is not drawn and a blank bitmap is returned.
        if (width > 1 && height > 1) {
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, width, height);
            d.draw(canvas);
        }
        return bitmap;
    }

    private static Bitmap.Config configOf(Bitmap bitmap) {
        return bitmap.getConfig() != null ? bitmap.getConfig() : defaultConfig;
    }

    private static int exifOffset = -1;

    /**
     * Fills a new Cursor2: selected is false for the JPEG path and true for the other path, start
     * holds the width and end the height. A short file or any exception leaves the fields as
     * created.
     */
    public static Cursor2 readJpegSize(File f) {
        final Cursor2 result = new Cursor2();
        try (FileInputStream in = new FileInputStream(f)) {
            int n = 2;
            byte[] buf = new byte[n];
            if (in.read(buf) != buf.length)
                return result;

            // A first byte of 0xFF is taken as JPEG. The segment walk then starts right after
            // those two bytes.
            if ((buf[0] & 0xFF) == 0xFF) {//jpeg
                result.selected = false;

                // Each segment starts with 0xFF and a marker byte, followed by a big-endian 2-byte
                // length. The loop ends at the first byte that isn't 0xFF or on a short read.
                while (in.read(buf) == buf.length && (buf[0] & 0xFF) == 0xFF) {
                    byte marker = buf[1];
                    if (in.read(buf) != buf.length)
                        break;

                    // The length counts its own two bytes, so the payload still to skip is len -
                    // 2.
                    int len = (((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF));
                    // In a start-of-frame segment, one byte is skipped and then height goes into end and
                    // width into start.
                    if ((marker & 0xFF) >= 0xC0 && (marker & 0xFF) <= 0xCF
                            && marker != (byte) 0xC4 && marker != (byte) 0xC8 && marker != (byte) 0xCC) {
                        if (in.skip(1) == 1 && in.read(buf) == buf.length) {
                            // Frame-header fields are big-endian 16-bit values: height comes
                            // first, then width.
                            result.end = (buf[0] & 0xFF) << 8 | buf[1] & 0xFF;
                            if (in.read(buf) == buf.length) {
                                result.start = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
                                if (exifOffset < 0) {
                                    exifOffset = n + 108;
                                }
                            }
                        }
                        break;
                    } else {
                        len -= 2;
                        if (in.skip(len) != len)
                            break;
                        // n tracks the stream offset: 2 marker bytes, 2 length bytes and the
                        // skipped payload.
                        n += 4 + len;
                    }
                }
            } else {
                // The first 2 bytes plus 14 skipped put the read at offset 16, where a PNG header
                // stores its 4-byte big-endian width and then height.
                result.selected = true;
                // width and height are read from byte offset 16
                int wsize = 14;

                if (in.skip(wsize) == wsize) {
                    buf = new byte[8];

                    if (in.read(buf) == buf.length) {
                        result.start = ((buf[0] & 0xFF) << 24) |
                                ((buf[1] & 0xFF) << 16) |
                                ((buf[2] & 0xFF) << 8) |
                                (buf[3] & 0xFF);

                        result.end = ((buf[4] & 0xFF) << 24) |
                                ((buf[5] & 0xFF) << 16) |
                                ((buf[6] & 0xFF) << 8) |
                                (buf[7] & 0xFF);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Recycles the bitmap 111 ms later on the application's callback handler.
     */
    public static void recycleLater(Bitmap bitmap) {
        recycleDelayed(bitmap, 111L);
    }

    public static void recycleDelayed(Bitmap bitmap, long delayMillis) {
        recycleOn(bitmap, App.getCallbackHandler(), delayMillis);
    }

    /**
     * The handler holds a reference to the bitmap until the delayed recycle runs. The caller must
     * stop using the bitmap before then.
     */
    public static void recycleOn(Bitmap bitmap, Handler handler, long delayMillis) {
        handler.postDelayed(
                bitmap::recycle,
                delayMillis
        );
    }

    /**
     * The source is always recycled, except when centerCropSquare returns it unchanged as the
     * result.
     */
    public static Bitmap makeThumbnail(Bitmap source, int size) {
        return source == null ? null :
                centerCropSquare(source, size, size, true);
    }

}
