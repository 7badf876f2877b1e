/*
 * Builds and posts ongoing notifications that open MainActivity with the extra isFirst set to
 * false, using the "default" channel on Android O and later. The constructor creates that channel.
 * The two builder methods differ only in icon and in the single-top flag, notify builds and posts
 * a builder under an id, and close cancels all of this app's notifications. The
 * NotificationManager is fetched once and cached.
 */
package alreno.com.calleridapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

class NotificationHelper extends ContextWrapper {

    public static final String PRIMARY_CHANNEL = "default";
    private NotificationManager manager;

    public NotificationHelper(Context context) {
        super(context);

        // Notification channels exist only from Android O, and notifications posted there need
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The same string "default" serves as both the channel id and its user-visible name.
            NotificationChannel notificationChannel = new NotificationChannel(PRIMARY_CHANNEL,
                    PRIMARY_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            getManager().createNotificationChannel(notificationChannel);

        }

    }

    /**
     * Returns a builder without posting it; notify() does the posting. FLAG_ACTIVITY_SINGLE_TOP
     * makes a tap reuse MainActivity when it is already at the top instead of starting a new
     * instance.
     */
    public Notification.Builder getPlayNotification(String title, String body) {

        Intent targetIntent = new Intent(this, MainActivity.class);
        targetIntent.putExtra("isFirst", false);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Adds MainActivity's declared parent activities under it, so Back after a tap follows
        // that parent chain.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(targetIntent);

        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
        // with those of this intent.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // From O the builder must name a channel; older versions use the constructor without one.
        // setOngoing keeps the user from swiping the notification away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return new Notification.Builder(getApplicationContext(), PRIMARY_CHANNEL)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(getPlaySmallIcon())
                    .setOngoing(true);

        else
            return new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(getPlaySmallIcon())
                    .setOngoing(true);

    }

    /**
     * Same as getPlayNotification but with the pause icon and without FLAG_ACTIVITY_SINGLE_TOP.
     */
    public Notification.Builder getPauseNotification(String title, String body) {

        Intent targetIntent = new Intent(this, MainActivity.class);
        targetIntent.putExtra("isFirst", false);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(targetIntent);

        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return new Notification.Builder(getApplicationContext(), PRIMARY_CHANNEL)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(getPauseSmallIcon())
                    .setOngoing(true);

        else
            return new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(getPauseSmallIcon())
                    .setOngoing(true);

    }

    /**
     * Posting again with the same id replaces the earlier notification rather than adding another.
     */
    public void notify(int id, Notification.Builder notification) {
        getManager().notify(id, notification.build());
    }

    /**
     * Cancels every notification this app has posted, not only one id.
     */
    public void close() {
        getManager().cancelAll();
    }

    /**
     * The constructor calls this on Android O and later, so the manager is already cached there
     * before any notification is posted.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private int getPauseSmallIcon() {
        return android.R.drawable.ic_media_pause;
    }

    private int getPlaySmallIcon() {
        return android.R.drawable.ic_media_play;
    }

}
