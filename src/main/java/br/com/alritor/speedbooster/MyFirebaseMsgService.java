/*
 * Turns each incoming Firebase message into a system notification that opens PrincipalActivity
 * with a flag extra when tapped. onMessageReceived builds the launch intent and makes sure the
 * channel exists on Android 8 and later. It then posts the message's title and body through that
 * channel.
 */
package br.com.alritor.speedbooster;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMsgService extends FirebaseMessagingService {

    /**
     * The same id creates the channel and builds the notification, so the two always match.
     */
    private static final String CANAL = "alertas";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // O toque na notificação abre os alertas (PrincipalActivity lê este extra)
        Intent intent = new Intent(this, PrincipalActivity.class);
        // With CLEAR_TOP, a PrincipalActivity already in the task comes to the front and the
        // activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("MyFirebaseMsgService", true);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8 a notification needs a channel; creating an existing one changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CANAL,
                    getString(R.string.aviso_alertas), NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_car)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // With the fixed id 0, each new message replaces the one still on screen.
        notificationManager.notify(0, builder.build());
    }
}
