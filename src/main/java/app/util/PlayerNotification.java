/*
 * Builds the playback notification and the PendingIntents behind its buttons. The constructor
 * creates the PendingIntents once. Each createNotification stores the track and play state,
 * creates channel "001", then builds one of two forms chosen by AppPrefs.shouldUseNewNotiStyle():
 * a MediaStyle notification with standard actions, or custom compact and expanded RemoteViews.
 * Every button sends an action to ServiceMusic, and tapping the body opens ActivityMain.
 * setMediaSession must be called before building for the MediaStyle form to carry a session token.
 */
package app.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.RemoteViews;

import app.model.Trip;
import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ServiceMusic;
import app.music.ui.DrawableIds;
import app.music.ui.LayoutIds;
import res.StringIds;
import app.music.ui.ViewIds;

/** Build the notification to display when playing media. */
public class PlayerNotification {

    private final Context context;
    private Trip track;
    /**
     * Hold the state from the latest createNotification call and are read while building.
     */
    private boolean playing;
    private boolean showPlaceholder;

    // Intents
    private PendingIntent intentStop;
    private PendingIntent intentNext;
    private PendingIntent intentPlayPause;
    private PendingIntent contentIntent;
    private PendingIntent intentPrev;
    private MediaSessionCompat mediaSession;

    public PlayerNotification(Context context) {
        // The application context is kept rather than the caller's, so holding this object does
        // not retain an activity.
        this.context = context.getApplicationContext();
        createIntents();
    }

    public Notification createNotification(boolean useSmallIcon, Trip track,
            boolean playing, boolean showPlaceholder) {
        this.track = track;
        this.playing = playing;
        this.showPlaceholder = showPlaceholder;
        // The channel is created first because the builder below targets the same id.
        NotificationChannels.createChannel(context, "001", 0);
        return buildNotification(useSmallIcon);
    }

    public void cancelNotification() {
        NotificationChannels.ensureChannel(context, "001");
    }
    
    private Notification buildNotification(boolean noHeadup) {
        Context context = this.context;
        // With a placeholder, the title becomes the app name and the custom layouts get an empty
        // subtitle, but setContentText still reads track.headsign, so track must be non-null
        // either way.
        String headsign = showPlaceholder ? LocaleHelper.getString(context, StringIds.appName) : track.serviceId;

        // setOngoing receives the useSmallIcon flag passed to createNotification, so that flag
        // decides whether the user can swipe the notification away.
        androidx.core.app.NotificationCompat.Builder b = new androidx.core.app.NotificationCompat.Builder(context, "001")
                .setSmallIcon(ResourceIds.secondaryDrawableId)
                .setContentTitle(headsign)
                .setContentText(track.headsign)
                .setContentIntent(contentIntent)
                .setOngoing(noHeadup)
                .setAutoCancel(false)
                .setShowWhen(false)
                .setVisibility(1)
                .setPriority(2)
                .setCategory("service");

        if (AppPrefs.shouldUseNewNotiStyle()) {
            int playPauseIconId = playing ? DrawableIds.pause : DrawableIds.play;
            // Art is requested with size argument 4, the same as the expanded custom layout.
            Bitmap albumArt = App.getServiceController().getItemBitmap(4, track);
            b.setSubText(track.shortName)
                    .setLargeIcon(albumArt);
            // Play/pause swaps its icon with the play state. The order prev, play/pause, next
            // matters because the compact view below shows indices 0, 1 and 2.
            b.addAction(DrawableIds.prev,
                    LocaleHelper.getString(context, StringIds.prevTrack), intentPrev)
                    .addAction(playPauseIconId,
                            LocaleHelper.getString(context, StringIds.pause), intentPlayPause)
                    .addAction(DrawableIds.next,
                            LocaleHelper.getString(context, StringIds.nextTrack), intentNext);
            // An empty action with no intent sits at index 3, ahead of quit at index 4, so quit is
            // outside the compact view.
            b.addAction(0, "", null);
            b.addAction(DrawableIds.quit,
                    LocaleHelper.getString(context, StringIds.quit), intentStop);

            androidx.media.app.NotificationCompat.MediaStyle mns = new androidx.media.app.NotificationCompat.MediaStyle();
            MediaSessionCompat mediaSession = this.mediaSession;
            // Without a session, the token is null and the style is built unlinked.
            b.setStyle(mns
                    .setMediaSession(mediaSession != null ? mediaSession.getSessionToken() : null)
                    .setShowActionsInCompactView(0, 1, 2));
        } else {
            String text = showPlaceholder ? "" : TimeFormat.formatTrackTitle(track);

            RemoteViews contentView = new RemoteViews(context.getPackageName(), LayoutIds.notification);
            contentView.setTextViewText(ViewIds.title, headsign);
            contentView.setTextViewText(ViewIds.subtitle, text);

            // The compact layout shows the stop button only when AppPrefs.isNotiClose() is set;
            // the expanded one always shows it and asks for the downscaled art.
            styleViews(contentView, AppPrefs.isNotiClose(), false);
            b.setCustomContentView(contentView);

            // With isNotiCompactOnly set, no expanded view is supplied.
            if (!AppPrefs.isNotiCompactOnly()) {
                contentView = new RemoteViews(context.getPackageName(), LayoutIds.notificationBig);
                contentView.setTextViewText(ViewIds.title, headsign);
                contentView.setTextViewText(ViewIds.subtitle, text);
                styleViews(contentView, true, true);
                b.setCustomBigContentView(contentView);
            }
        }

        return b.build();
    }

    /** Build intents to be used when interacting with the notification. */
    private void createIntents() {
        Context context = this.context;
        final ComponentName service = new ComponentName(context, ServiceMusic.class);

        // All four share request code 0 but differ in action, so they stay distinct PendingIntents
        // instead of replacing one another.
        intentPrev = createServiceIntent(context, ServiceMusic.ACTION_PREV, service);
        intentNext = createServiceIntent(context, ServiceMusic.ACTION_NEXT, service);
        intentPlayPause = createServiceIntent(context, ServiceMusic.ACTION_PLAY_PAUSE, service);
        intentStop = createServiceIntent(context, ServiceMusic.ACTION_QUIT, service);

        Intent intentMain = new Intent(context, ActivityMain.class);
        // FLAG_IMMUTABLE exists only from API 23 (M), hence the version check; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing matching PendingIntent.
        contentIntent = PendingIntent.getActivity(context, 0, intentMain,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent createServiceIntent(Context context, String command, ComponentName service) {
        Intent intent = new Intent(context, ServiceMusic.class).setAction(command);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("_extra_sc", 1);
        // Creation is delegated to UiUtils.getServicePendingIntent with request code 0.
        PendingIntent pendingIntent = UiUtils.getServicePendingIntent(context, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE
                        : 0);
        return pendingIntent;
    }

    private void styleViews(RemoteViews contentView, boolean showStopButton, boolean downScale) {
        int idIconPlay = DrawableIds.play;
        int idIconPause = DrawableIds.pause;

        contentView.setViewVisibility(ViewIds.btnStop, showStopButton
                ? View.VISIBLE
                : View.GONE);

        int bgColor = 0xFF333333;
        // An opaque dark grey background is used unless the transparent preference is set.
        contentView.setInt(ViewIds.root, "setBackgroundColor", AppPrefs.isNotiTransparent() ? Color.TRANSPARENT : bgColor);
        // Buttons are tinted black on the dark layout and get filter 0 otherwise; the play/pause
        // button instead takes palette colour 11 while playing.
        int btnColor = AppPrefs.isNotiDarkLayout() ? 0xFF000000 : 0;
        if (playing) {
            contentView.setImageViewResource(ViewIds.btnPlayPause, idIconPause);
            int accentColor = App.instance().getAppState().getPalette().getColor(11);
            contentView.setInt(ViewIds.btnPlayPause, "setColorFilter", accentColor);
        } else {
            contentView.setImageViewResource(ViewIds.btnPlayPause, idIconPlay);
            contentView.setInt(ViewIds.btnPlayPause, "setColorFilter", btnColor);
        }
        contentView.setInt(ViewIds.btnPrev, "setColorFilter", btnColor);
        contentView.setInt(ViewIds.btnNext, "setColorFilter", btnColor);
        contentView.setInt(ViewIds.btnStop, "setColorFilter", btnColor);
        // The title stays more opaque than the subtitle: alpha 0xDD against 0xAA on black, and
        // 0xCC against 0x77 on white.
        if (AppPrefs.isNotiDarkLayout()) {
            contentView.setTextColor(ViewIds.title, 0xDD000000);
            contentView.setTextColor(ViewIds.subtitle, 0xAA000000);
        } else {
            contentView.setTextColor(ViewIds.title, 0xCCFFFFFF);
            contentView.setTextColor(ViewIds.subtitle, 0x77FFFFFF);
        }
        // The expanded layout requests size 4 and the compact one 8.
        final Bitmap albumArt = App.getServiceController().getItemBitmap(downScale
                ? 4 : 8, track);
        contentView.setImageViewBitmap(ViewIds.cover, albumArt);
        // Click intents are bound on every build because each call creates fresh RemoteViews.
        contentView.setOnClickPendingIntent(ViewIds.btnPrev, intentPrev);
        contentView.setOnClickPendingIntent(ViewIds.btnPlayPause, intentPlayPause);
        contentView.setOnClickPendingIntent(ViewIds.btnNext, intentNext);
        contentView.setOnClickPendingIntent(ViewIds.btnStop, intentStop);
    }

    public void setMediaSession(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }
}
