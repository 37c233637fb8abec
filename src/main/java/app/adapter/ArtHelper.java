/*
 * Static helpers that pass art loading, placeholder setup and cancellation for a view straight to
 * the app-wide media cache reached through App; setup passes the application context.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import mr.dzianis.music_player.App;

public abstract class ArtHelper {

    public static void loadArt(View view, long id, String key) {
        App.instance().getMediaCache().load(view, id, key);
    }

    public static void initArt(Context ctx, int size) {
        final Context c = ctx.getApplicationContext();
        App.instance().getMediaCache().setPlaceholder(c, size);
    }

    public static void releaseArt(View v) {
        App.instance().getMediaCache().cancel(v);
    }
}
