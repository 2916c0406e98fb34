/*
 * Starts StreamingService as a foreground service on boot, on replacement of this app, or on the
 * START_SD broadcast that PlayerReceiver sends; any other action is ignored.
 */
package com.jalvera.minilauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class StreamingReceiver extends BroadcastReceiver {
    private static String TAG = "clientCM";
    private static String START_SD_INTENT = "com.jalvera.minilauncher.START_SD";


    @Override
    public void onReceive(Context context, Intent intent) {
        // Boot and app replacement start the service directly, while every other action must match
        // START_SD.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())
            && !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (START_SD_INTENT.equals(intent.getAction())) {

                Log.d(TAG,"start sd streaming ");
                Intent service = new Intent(context, StreamingService.class);
                ContextCompat.startForegroundService(context, service);

            }
        } else {

            Intent service = new Intent(context, StreamingService.class);
            ContextCompat.startForegroundService(context, service);
            Log.d(TAG,"start streaming service ");
        }
    }
}
