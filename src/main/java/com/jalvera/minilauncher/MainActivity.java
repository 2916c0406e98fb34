/*
 * Starts MainService as a foreground service unless MainService.isRunning is already true, then
 * finishes itself. The layout with start and stop buttons is still inflated, and each button acts
 * only when the same flag allows it.
 */
package com.jalvera.minilauncher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity {
    private static String TAG = "clientCM";

    private Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if(MainService.isRunning){
            Log.d(TAG," service is already started");
            // finish only marks the activity to close after onCreate returns, so the rest of
            // onCreate still runs.
            finish();

        }
        else{
            Log.d(TAG,"start foreground now");
            startService();
            finish();
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = MainActivity.this;

        // --- Start service
        Button startServiceButton = findViewById(R.id.start_service_button);
        Button stopServiceButton = findViewById(R.id.stop_service_button);

        startServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!MainService.isRunning){
                    startService();
                }
            }
        });

        stopServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainService.isRunning){
                    stopService();
                }
            }
        });
    }

    public void startService(){
        Intent serviceIntent = new Intent(this, MainService.class);
        // On API 26 and later ContextCompat starts the service as a foreground service; on earlier
        // versions it uses startService.
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    public void stopService(){
        Intent serviceIntent = new Intent(this, MainService.class);
        // Calls Context's stopService(Intent) overload, not this method, so there is no recursion.
        stopService(serviceIntent);
    }
}
