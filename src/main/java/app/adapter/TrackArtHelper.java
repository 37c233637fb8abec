/*
 * Static helpers that connect adapter rows to the app-wide media index. They bind a view's art
 * from a Trip's sortKey and shortName, set the placeholder with the application context, and
 * cancel a view's pending load.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import app.model.Trip;

import mr.dzianis.music_player.App;

public abstract class TrackArtHelper {

    public static void bindArt(View view, Trip trip) {
        App.instance().getMediaIndex().load(view, trip.sortKey, trip.shortName);
    }

    public static void initArt(Context ctx, int size) {
        final Context c = ctx.getApplicationContext();
        App.instance().getMediaIndex().setPlaceholder(c, size);
    }

    public static void releaseArt(View v) {
        App.instance().getMediaIndex().cancel(v);
    }
}
