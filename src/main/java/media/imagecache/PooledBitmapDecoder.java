/*
 * Decodes cached thumbnail files into bitmaps, reusing earlier bitmaps of the target size as
 * decode buffers. Bitmaps are kept in two pools split by config (RGB_565 or other), each capped at
 * maxPoolCount. releaseBitmap fills the pools and decodeWithPool draws from them through
 * BitmapFactory's inBitmap. Pool access is guarded by the lock passed in, which ThumbnailLoader
 * shares with its cache.
 */
package media.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import app.model.Cursor2;
import app.util.BitmapLoader2;
import app.util.BitmapUtils;

public class PooledBitmapDecoder {
    private final ObjectPool<Bitmap> rgb565Pool = new ObjectPool<Bitmap>(10, 3);
    private final ObjectPool<Bitmap> argbPool = new ObjectPool<Bitmap>(5, 2);
    private final int maxPoolCount;
    private final Object lock;
    private int targetSize;

    public PooledBitmapDecoder(int size, int poolSize, Object lock) {
        targetSize = size;
        maxPoolCount = poolSize;
        this.lock = lock != null ? lock : new Object();
    }

    public void releaseBitmap(Bitmap bitmap) {
        // Only exact targetSize squares are pooled: with targetSize 96, a 96x96 bitmap may be kept
        // but a 96x80 one is recycled at once. A full pool also leads to recycle.
        if (bitmap.getWidth() != targetSize || bitmap.getHeight() != targetSize) {
            bitmap.recycle();
            return;
        }
        ObjectPool<Bitmap> pool = bitmap.getConfig() == Bitmap.Config.RGB_565 ? rgb565Pool : argbPool;
        synchronized (lock) {
            if (pool.size() < maxPoolCount) {
                pool.release(bitmap);
                return;
            }
        }
        bitmap.recycle();
    }

    private Bitmap decodeWithPool(String path, BitmapFactory.Options opts) {
        // Decoded bitmaps are made mutable so they can later be pooled and offered as an inBitmap.
        opts.inMutable = true;
        ObjectPool<Bitmap> pool = opts.inPreferredConfig == Bitmap.Config.RGB_565 ? rgb565Pool : argbPool;

        synchronized (lock) {
            opts.inBitmap = pool.acquire();
        }
        Bitmap bitmap = BitmapLoader2.decodeFileWithRetry(path, opts);
        if (bitmap == null) {
            // the reused bitmap may not fit; retry without it
            if (opts.inBitmap != null) {
                releaseBitmap(opts.inBitmap);
                opts.inBitmap = null;
                bitmap = BitmapLoader2.decodeFileWithRetry(path, opts);
            }
        } else {
            // If the decoder returned a new bitmap instead of the one offered, the unused buffer
            // goes back through releaseBitmap.
            if (bitmap != opts.inBitmap && opts.inBitmap != null) {
                releaseBitmap(opts.inBitmap);
                opts.inBitmap = null;
            }
        }
        return bitmap;
    }

    public Bitmap decodeFile(File file, String path) {
        Cursor2 dim = BitmapUtils.readJpegSize(file);
        if (dim.start <= 1 && dim.end <= 1) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The pool is chosen from this config, so a file whose size read is flagged selected is
        // decoded as ARGB_8888 into argbPool.
        opts.inPreferredConfig = dim.selected ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        return decodeWithPool(path, opts);
    }
}
