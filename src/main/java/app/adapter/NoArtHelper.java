/*
 * Same static entry points as the art helpers, but every method body is empty, so calls load,
 * prepare and release nothing.
 */
package app.adapter;

import android.content.Context;
import android.widget.ImageView;

public abstract class NoArtHelper {
    public static void loadArt(ImageView view, long id, String key) {

    }

    public static void initArt(Context ctx, int size) {
    }


    public static void releaseArt(ImageView v) {

    }
}
