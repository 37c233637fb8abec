/*
 * Creates a silent notification channel on API 26 and above, choosing its name, description and
 * importance from groupMode. A channel id that already exists is left untouched, so later changes
 * to these settings don't reach it.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.music.ui.ResourceIds;

public abstract class NotificationChannels {

    public static void ensureChannel(Context context, String channelId) {
    }

    public static void createChannel(Context context, String channelId, int groupMode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager nm = getNotificationManager(context);
        if (nm.getNotificationChannel(channelId) != null)
            return;
        int nameId;
        int descId;
        int importance;
        // groupMode 1 gives minimum importance and 0 gives low importance. Any other value creates
        // no channel.
        switch (groupMode) {
            case 1:
                nameId = ResourceIds.minChannelName;
                descId = ResourceIds.minChannelDescription;
                importance = NotificationManager.IMPORTANCE_MIN;
                break;
            case 0:
                nameId = ResourceIds.lowChannelName;
                descId = ResourceIds.lowChannelDescription;
                importance = NotificationManager.IMPORTANCE_LOW;
                break;
            default:
                return;
        }

        NotificationChannel channel = new NotificationChannel(channelId,
                LocaleHelper.getString(context, nameId),
                importance);

        channel.setDescription(
                LocaleHelper.getString(context, descId)
        );
        // Lights, vibration, badge and sound are all turned off.
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        channel.setSound(null, null);

        nm.createNotificationChannel(channel);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
