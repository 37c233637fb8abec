/*
 * Glide bitmap transformation that crops the centre of an image into a square. The square's side
 * is the smaller of the requested size and the source's own shorter side, so a small source is
 * never enlarged.
 */
package app.image;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

public class SquareCenterCrop extends BitmapTransformation {

    private static final byte[] cacheKeyBytes = "example.player.music.h.glide.my.sc".getBytes(Key.CHARSET);
    public static final BitmapTransformation INSTANCE = new SquareCenterCrop();

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The fixed bytes go into the disk cache key, which keeps cached results of this crop
        // apart from other transformations.
        messageDigest.update(cacheKeyBytes);

    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap original, int width, int height) {
        int out = Math.min(width, height);
        // Example: a 300x200 request on a 150x400 source gives out 200 and min 150, so the crop is
        // 150x150.
        int min = Math.min(out, Math.min(original.getWidth(), original.getHeight()));
        return TransformationUtils.centerCrop(pool, original, min, min);
    }

    @Override
    public boolean equals(Object o) {
        // Every instance behaves alike, so equality checks only the type, and hashCode returns one
        // constant to match.
        return o instanceof SquareCenterCrop;
    }

    @Override
    public int hashCode() {
        return -1727571923;
    }
}
