/*
 * Turns each incoming push message into a system notification titled with the app's label and
 * showing the message's param2 value. Tapping it opens the splash screen with a push-specific
 * action. After posting, it sends a global broadcast telling any listening part of the app that
 * information was updated.
 */
package com.peltario.taxiseven.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.ui.activity.SplashActivity;

public class TaxiGcmListenerService extends GcmListenerService
{
    private static final String TAG = "TopTripsGcmListenerService";

    /**
     * Вызывается при получении сообщения GCM
     *
     * @param from         Sender ID отправителя запроса
     * @param data         Набор данных, отправленный с помощью GCM
     */
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        // The shown text comes from the param2 key; if that key is missing the content text is
        // null and the notification has only a title.
        String message = data.getString("param2");
        // labelRes is the resource id of the application label, so the title follows the app name
        // in the current locale.
        sendNotification(getString(getApplicationInfo().labelRes), message);
    }

    /**
     * Создание и показ уведомления, содержащего полученное сообщение.
     *
     * @param title      Заголовок уведомления.
     * @param message    Сообщение данных в строке.
     */
    private void sendNotification(String title, String message)
    {
        Intent intent = new Intent(this, SplashActivity.class);
        // The custom action lets the splash screen tell a push-opened launch apart from a normal
        // one.
        intent.setAction("com.peltario.taxiseven.ACTION_OPEN_WITH_PUSH");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent be used once; request code 0 is the same for every
        // message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_stat)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.launcher_icon))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 0 makes each new message replace the previous notification rather than
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());

        Intent updateIntent = new Intent("com.peltario.taxiseven.ACTION_INFO_UPDATED");
        // Sent with sendBroadcast, so it is a system-wide broadcast, not a LocalBroadcastManager
        // one.
        sendBroadcast(updateIntent);
    }
}
