package mr.dzianis.music_player;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import app.model.Trip;
import app.music.ui.DrawableIds;
import app.music.ui.ViewIds;
import app.util.ArtworkCache;
import app.util.PlayerNotification;

/**
 * The 4x1 home-screen widget: the playing song's art (ArtworkCache's widget 4 art), title and artist, with previous,
 * play/pause and next, which start ServiceMusic with its commands as the notification's buttons do. ServiceMusic
 * updates both widget kinds when the song or the play state changes and when their art is ready.
 */
public class ReceiverWidget4 extends AppWidgetProvider {
	@Override
	public void onEnabled(Context context) {
		// The platform calls onEnabled when the first widget of this kind is placed, not for each
		// later one.
		App.getServiceController().onWidgetVisible();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
		updateAll(context);
	}

	public static void updateAll(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// getAppWidgetIds matches the exact component, so ReceiverWidget1's widgets are not in
		// this list even though it extends this class. The small ones are fetched next.
		int[] ids = manager.getAppWidgetIds(new ComponentName(context, ReceiverWidget4.class));
		if (ids.length > 0) manager.updateAppWidget(ids, build(context, false));
		ids = manager.getAppWidgetIds(new ComponentName(context, ReceiverWidget1.class));
		if (ids.length > 0) manager.updateAppWidget(ids, build(context, true));
	}

	/** The widget as it looks now: the small one shows widget 1 art and play/pause only. */
	static RemoteViews build(Context context, boolean small) {
		Trip trip = ServiceMusic.getCurrentState();
		int kind = small ? 32 : 64;
		ArtworkCache artwork = App.getServiceController();
		Bitmap art = artwork.getItemBitmap(kind, trip);
		// With no art yet, the cover is left empty and the art is requested. ServiceMusic updates
		// the widgets again once it is ready.
		if (art == null) artwork.requestItem(kind, trip);
		RemoteViews views = new RemoteViews(context.getPackageName(), small ? R.layout.widget_1x1 : R.layout.widget_4x1);
		views.setImageViewBitmap(ViewIds.cover, art);
		views.setImageViewResource(ViewIds.btnPlayPause, ServiceMusic.isPlayingStatic() ? DrawableIds.pause : DrawableIds.play);
		views.setOnClickPendingIntent(ViewIds.btnPlayPause, PlayerNotification.createServiceIntent(context, ServiceMusic.ACTION_PLAY_PAUSE, null));
		if (!small) {
			views.setTextViewText(ViewIds.title, trip.serviceId);
			views.setTextViewText(ViewIds.subtitle, trip.headsign);
			views.setOnClickPendingIntent(ViewIds.btnPrev, PlayerNotification.createServiceIntent(context, ServiceMusic.ACTION_PREV, null));
			views.setOnClickPendingIntent(ViewIds.btnNext, PlayerNotification.createServiceIntent(context, ServiceMusic.ACTION_NEXT, null));
		}
		return views;
	}
}
