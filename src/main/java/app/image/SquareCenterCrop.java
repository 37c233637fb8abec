package app.image;

import android.graphics.Bitmap;

import e2.e0_2;
import e2.h_2;

import java.security.MessageDigest;

import v1.f_2;

import y1.d_2;

public class SquareCenterCrop extends h_2 {

    /**
     * Bytes fed to the cache-key digest; any change here makes earlier cached results unreachable
     * under the new key.
     */
    private static final byte[] cacheKeyBytes = "example.player.music.h.glide.my.sc".getBytes(f_2.a);
    public static final h_2 INSTANCE = new SquareCenterCrop();

    @Override
    public void b(MessageDigest messageDigest) {
        messageDigest.update(cacheKeyBytes);

    }

    @Override
    protected Bitmap c(d_2 pool, Bitmap original, int width, int height) {
        int out = Math.min(width, height);
        int min = Math.min(out, Math.min(original.getWidth(), original.getHeight()));
        return e0_2.b(pool, original, min, min);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SquareCenterCrop;
    }

    @Override
    public int hashCode() {
        return -1727571923;
    }
}
