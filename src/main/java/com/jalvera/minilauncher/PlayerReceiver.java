/*
 * Routes each broadcast by action. Boot or replacement of this app starts MainService if it is not
 * running, and download, uninstall and load events go to the client connection manager. Battery
 * and user-data events also start MainService and, through START_SD, the streaming service before
 * forwarding. VR runtime and launcher events toggle MainService.isRoomSetUp, a course-start
 * request launches the package and records it in MainService.COURSE_PACKAGE, and kiosk status
 * commands lock or unlock the monitor. State reaches MainService only through its static fields
 * and enableKioskModeMonitor.
 */
package com.jalvera.minilauncher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.jalvera.minilauncher.clientconnectionmanager.ClientConnectionManager;
import com.jalvera.minilauncher.clientconnectionmanager.Utils;

public class PlayerReceiver extends BroadcastReceiver {
    private static String TAG = "clientCM";
    /**
     * START_SD is sent explicitly to StreamingReceiver in this app, which then starts
     * StreamingService.
     */
    private static final String START_SD_INTENT = "com.jalvera.minilauncher.START_SD";
    private static final String ML = "com.jalvera.minilauncher";
    private static final String ML_RECEIVER = "com.jalvera.minilauncher.StreamingReceiver";

    private static final String CONTROLLER_BATTERY_INTENT = "com.jalvera.defaultscene.CONTROLLER_BATTERY_INFO";
    private static final String USER_BI_INTENT = "com.jalvera.BI.UserBI";

    @Override
    public void onReceive(final Context context, Intent intent) {

        final String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d(TAG, "receive intent == " + intent);
        }
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // Guarded by the static flag, so a boot or update while the service already runs
                // does not start it again.
                if(!MainService.isRunning) {
                    Log.d(TAG, "receive intent " + intent.getAction());
                    Log.d(TAG, "start service ");
                    Intent service = new Intent(context, MainService.class);
                    ContextCompat.startForegroundService(context, service);
                }
                break;
            case "com.jalvera.WTC.DOWNLOAD_PROGRESS":
            {
                Log.d(TAG, "receive intent " + intent.getAction());
                // A missing progress extra counts as 1.0, meaning finished. Only exactly 1.0
                // records the package with its last-modified date in the installed list, but every
                // value, for example 0.5, is still forwarded.
                float progress = intent.getFloatExtra("progress",1.0f);
                if(progress == 1.0f) {
                    Log.d(TAG, "add installed wtc " + intent.getStringExtra("package") + " " + intent.getStringExtra("lastmodifieddate"));
                    Utils.setInstalledList(intent.getStringExtra("package"), intent.getStringExtra("lastmodifieddate"), context);
                }
                Log.d(TAG, " com.jalvera.WTC.DOWNLOAD_PROGRESS " + progress + " " + intent.getStringExtra("package") +
                        " " + intent.getStringExtra("lastmodifieddate") + " " + intent.getStringExtra("apk"));
                ClientConnectionManager.getInstance(context.getApplicationContext()).sendWTCDownloadProgress(progress,intent.getStringExtra("package"),intent.getStringExtra("lastmodifieddate"),intent.getStringExtra("apk"));
            }
                break;
            case "com.jalvera.WTC.UNINSTALL_SUCCESS":
            {
                Log.d(TAG, "receive intent " + intent.getAction());
                String packageName = intent.getStringExtra("package");
                Log.d(TAG, "WTC unistall finished " + packageName);
                ClientConnectionManager.getInstance(context.getApplicationContext()).sendWTCUninstallFinished(packageName);
            }
                break;
            case "com.jalvera.WTC.LOAD_END":
                Log.d(TAG, "receive intent " + intent.getAction());
                Log.d(TAG, "com.jalvera.WTC.LOAD_END " + intent.getStringExtra("wtcscene") + " " + intent.getStringExtra("package"));
                ClientConnectionManager.getInstance(context.getApplicationContext()).sendWTCLoadEnd(intent.getStringExtra("wtcscene"),intent.getStringExtra("package"));
                break;

            case CONTROLLER_BATTERY_INTENT:
                Log.d(TAG, "receive intent " + intent.getAction());
                // onStartCommand runs only after this receiver returns, so isRunning stays false
                // below and this first event's level is stored but not sent.
                if(!MainService.isRunning) {
                    Log.d(TAG, "start sd service ");
                    Intent service = new Intent(context, MainService.class);
                    ContextCompat.startForegroundService(context, service);
                    Intent sdintent = new Intent(START_SD_INTENT);
                    sdintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    sdintent.setComponent(new ComponentName(ML, ML_RECEIVER));
                    context.sendBroadcast(sdintent);
                }
                // Two-controller form. A value of -1 marks a missing extra and leaves the stored
                // level unchanged; for example, RIGHT_BATTERY 80 without LEFT_BATTERY updates only
                // the right level.
                if(intent.hasExtra("RIGHT_BATTERY")) {
                    int controllerBatteryLevel = intent.getIntExtra("RIGHT_BATTERY", -1);
                    int leftControllerBatteryLevel = intent.getIntExtra("LEFT_BATTERY", -1);
                    Log.d(TAG, "get controller battery " + controllerBatteryLevel + " left " + leftControllerBatteryLevel);
                    if (controllerBatteryLevel != -1) {
                        ClientConnectionManager.controllerBatteryLevel = controllerBatteryLevel;
                    }
                    if (leftControllerBatteryLevel != -1) {
                        ClientConnectionManager.leftControllerBatteryLevel = leftControllerBatteryLevel;
                    }
                    if (MainService.isRunning) {
                        ClientConnectionManager.getInstance(context.getApplicationContext()).sendControllerBatteryLevel();
                    }
                } else{
                    // Single-value form: the battery extra updates only controllerBatteryLevel.
                    Log.d(TAG, " fall back to old controller battery");
                    int controllerBatteryLevel = intent.getIntExtra("battery", -1);
                    Log.d(TAG, "get controller battery " + controllerBatteryLevel );
                    if (controllerBatteryLevel != -1) {
                        ClientConnectionManager.controllerBatteryLevel = controllerBatteryLevel;
                    }

                    if (MainService.isRunning) {
                        ClientConnectionManager.getInstance(context.getApplicationContext()).sendControllerBatteryLevel();
                    }

                }
                break;
            case "com.htc.vr.launcher.EVENT": {

                String eventType = intent.getStringExtra("EventType");
                Log.d(TAG, "receive vr launcher intent " + eventType);
                // Entering the lobby ends room setup, so the kiosk monitor acts again.
                if ("EnterLobby".equals(eventType)) {
                    Log.d(TAG, "leave room setup");
                    MainService.isRoomSetUp = false;
                } else {
                    Log.d(TAG, "get " + intent);

                }

                break;
            }
            case "com.htc.vr.runtime.EVENT": {
                String eventType = intent.getStringExtra("EventType");
                Log.d(TAG, "receive vr runtime intent " + eventType);
                // Boundary loss marks room setup as active, which pauses the kiosk monitor until
                // EnterLobby arrives.
                if ("ShowBoundaryLost".equals(eventType)) {
                    Log.d(TAG, "ShowBoundaryLost");
                    MainService.isRoomSetUp = true;
                } else {
                    Log.d(TAG, "got " + intent);
                }

                break;
            }
            case "com.jalvera.DS.startCourse": {
                String packageToStart = intent.getStringExtra("package");
                Log.d(TAG, "receive intent " + intent.getAction() + " package " + packageToStart);
                PackageManager pm = context.getPackageManager();

                Intent intentlauncher = pm.getLaunchIntentForPackage(packageToStart);

                if (intentlauncher != null) {
                    Log.d(TAG,"intent " + intentlauncher);
                    intentlauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Set before the launch, so the monitor accepts the course once it comes to
                    // the front.
                    MainService.COURSE_PACKAGE = packageToStart;
                    context.startActivity(intentlauncher);
                }else{
                    Log.d(TAG, "intent null");
                }
            }
            break;
            case USER_BI_INTENT:{
                Log.d(TAG, "receive intent " + intent.getAction());
                if(!MainService.isRunning) {
                    Log.d(TAG, "start sd service ");
                    Intent service = new Intent(context, MainService.class);
                    ContextCompat.startForegroundService(context, service);
                    Intent sdintent = new Intent(START_SD_INTENT);
                    sdintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    sdintent.setComponent(new ComponentName(ML, ML_RECEIVER));
                    context.sendBroadcast(sdintent);
                }
                // userBI is forwarded only if the service was already running before this
                // broadcast, for the same reason as the battery case.
                if(intent.hasExtra("userBI")) {
                    String userBI = intent.getStringExtra("userBI");
                    Log.d(TAG, "userBI = " + userBI);
                    if (MainService.isRunning) {
                        ClientConnectionManager.getInstance(context).sendUserBI(userBI);
                    }
                }
            }
                break;
            case "com.jalvera.kiosk_status":
                onKioskStatus(context,intent);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the command extra. lock and unlock change and persist the kiosk flag through
     * MainService, and a missing or unknown command is ignored.
     */
    private void onKioskStatus(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        Log.d(TAG, "receive kiosk_status command == " + command);
        if(command == null) {
            Log.w(TAG, "receive kiosk_status command == null");
            return;
        }
        switch(command){

            case "confirm": {
                String confirm = intent.getStringExtra("confirm");
                Log.d(TAG, "receive kiosk_status confirm == " + confirm);
                if("true".equals(confirm)){

                }else if("false".equals(confirm)){

                }else{
                    Log.e(TAG, "receive kiosk_status confirm invaid!!");
                }
            }
            break;
            case "lock":{
                // Depends on MainService having started once, because the preference is written
                // with its stored application context.
                MainService.enableKioskModeMonitor(true);
                break;
            }
            case "unlock":{
                MainService.enableKioskModeMonitor(false);
                // After unlocking, the home screen is opened; a failure to start it is only
                // logged.
                try {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startMain);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                break;
            }
            default:
                return ;
        }

    }
}
