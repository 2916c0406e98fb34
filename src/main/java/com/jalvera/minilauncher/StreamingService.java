/*
 * Runs the streaming server inside a foreground service. Each start command makes sure the
 * notification channel exists, posts this service's notification, then asks the StreamingServer
 * singleton to start. START_STICKY asks the system to recreate the service if it is killed.
 */
package com.jalvera.minilauncher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalvera.minilauncher.streamingserver.StreamingServer;

/**
 * Foreground service that StreamingReceiver starts; it runs the streaming server.
 */
public class StreamingService extends Service {
    private static String TAG = "clientCM";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // MainService may not have run yet, so the channel is made here too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    MainService.CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // From Android O on, a notification must name an existing channel, so the channel is
            // made before the notification below is built; creating it again with the same id only
            // updates it.
            getSystemService(NotificationManager.class).createNotificationChannel(serviceChannel);
        }
        Notification notification = new NotificationCompat.Builder(this, MainService.CHANNEL_ID)
                .setContentTitle("Streaming Service")
                .setContentText("minilauncher")
                .setSmallIcon(R.drawable.ic_launcher_background)
                .build();
        // Must come after the build and before the server starts, so the service is already in the
        // foreground while the server runs.
        startForeground(2, notification);
        Log.d(TAG, "start streaming server");
        // The application context, not the service, is passed, so the singleton keeps no reference
        // to this service instance.
        StreamingServer.getInstance(getApplicationContext()).startServer();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null because the service is only started, never bound.
        return null;
    }
}
