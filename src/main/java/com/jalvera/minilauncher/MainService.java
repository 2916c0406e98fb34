/*
 * Runs as a sticky foreground service that, on each start, merges the version codes of a fixed
 * package set into the stored default list, tells the default scene that there is no connection,
 * connects the client connection manager and starts a monitor loop. Every 1.5 seconds the loop
 * checks the top task and relaunches the expected package while kiosk monitoring is on and room
 * setup is off. The public static fields are shared state: PlayerReceiver writes isRoomSetUp,
 * COURSE_PACKAGE and, through enableKioskModeMonitor, the kiosk flag, and the loop reads them.
 * enableKioskModeMonitor needs onStartCommand to have run first, because it writes preferences
 * through the application context stored there.
 */
package com.jalvera.minilauncher;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalvera.minilauncher.clientconnectionmanager.ClientConnectionManager;
import com.jalvera.minilauncher.clientconnectionmanager.Utils;

import java.util.List;

import org.json.simple.JSONObject;

public class MainService extends Service {
    /**
     * Action and extra sent once per start to tell the default scene that the client is not
     * connected yet.
     */
    private static final String Connect_State = "com.jalvera.CONNECT.STATE";
    private static final String Connect_State_Extra = "STATE";
    private static final String Connect_State_Extra_NotConnect = "notConnect";

    public static final String DEFAULT_SCENE  ="com.jalvera.defaultscene";

    /**
     * Receiver class inside DEFAULT_SCENE that gets the state and start broadcasts; the debug name
     * below replaces it only when bDebugFakeDS is true.
     */
    public static final String DEFAULT_SCENE_RECEIVER = "com.advive.testaar.MyBroadcastReceiver";
    private static final String DEFAULT_SCENE_RECEIVER_FAKEDS_DEBUG = DEFAULT_SCENE + ".MyBroadcastReceiver";

    /**
     * Read by the monitor loop: when true it brings TOP_PACKAGE back to the front, when false it
     * falls back to the default scene. Nothing in this class writes it.
     */
    public static boolean isConnectedToVCCP = false;
    public static boolean isRunning=false;
    private Context mContext;
    public static String TAG = "clientCM";

    /**
     * Packages whose installed version codes are merged into the default list on each start; a
     * name that is not installed is skipped.
     */
    private final String[] defaultClasses = {"com.VeyondReality.Dcp.MathCone",
            "com.VeyondReality.Dcp.MathSphere",
            "com.VeyondReality.Dcp.EyeStruct",
            "com.VeyondReality.Dcp.MoonPhas",
            "com.VeyondReality.Dcp.Sundial",
            "com.VeyondReality.Dcp.Eye2",
            "com.VeyondReality.Dcp.MathSymmetry",
            "com.VeyondReality.Dcp.MathThreeView",
            "com.VeyondReality.Dcp.FemaleGenitals",
            "com.VeyondReality.Dcp.MaleGenitals",
            "com.VeyondReality.Dcp.Vdb",
            "com.VeyondReality.Dcp.Vdd",
            "com.jalvera.defaultscene",
            "com.jalvera.minilauncher"};

    /**
     * Assigned in onStartCommand and used by the static enableKioskModeMonitor, so it is null
     * until the service has started once.
     */
    private static Context mApplicationContext;
    /**
     * Package the monitor keeps in front while connected; it starts as the default scene.
     */
    public static String TOP_PACKAGE = DEFAULT_SCENE;
    /**
     * Set when a course launch is requested. While it is non-null, the monitor allows only this
     * package or the default scene in front, and it clears the field after sending the user back
     * to the default scene.
     */
    public static String COURSE_PACKAGE;

    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    /**
     * Returns the installed version code, or null when the package manager does not know the name.
     * Callers treat null as not installed.
     */
    private Integer getVersionCode(String packagename) {
        PackageInfo mlInfo = null;
        try {
            mlInfo = getPackageManager().getPackageInfo(packagename, 0);

            Integer mlVersion = mlInfo.versionCode;
            Log.d(TAG,"default " + packagename + " " + mlVersion);
            return mlVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, packagename + " not in default list");
            return null;
        }

    }

    /**
     * Starts from the stored installed list, adds or overwrites one entry per installed default
     * package with its version code, then saves the merged object as the default list. For
     * example, a default package at version 12 is stored as its name mapped to 12.
     */
    private void setDefaultPackages(Context context) {
        JSONObject defaultList = Utils.getInstalledList(context);
        for (String defaultClass : defaultClasses) {
            Integer version = getVersionCode(defaultClass);
            if(version == null){
                continue;
            }
            defaultList.put(defaultClass, version);
        }

        Utils.setDefaultList(defaultList, context);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * True while the runtime reports boundary loss, as set by PlayerReceiver; the monitor does
     * nothing while it is true, and an EnterLobby event clears it.
     */
    public static boolean isRoomSetUp = false;
    /**
     * Reloaded from preferences on each start; enableKioskModeMonitor changes it and stores the
     * new value so it survives restarts.
     */
    public static boolean KioskModeMonitorEnable = true;
    public static void enableKioskModeMonitor(boolean bEnable) {
        Log.d(TAG, "enableKioskModeMonitor " + bEnable);
        KioskModeMonitorEnable = bEnable;
        Utils.setPreferenceKioskMode(mApplicationContext, KioskModeMonitorEnable);
    }

    public static String strKioskModePass = "";

    /**
     * When true, the not-connected broadcast targets the debug receiver name under DEFAULT_SCENE
     * instead of DEFAULT_SCENE_RECEIVER.
     */
    boolean bDebugFakeDS = false;
    /**
     * Kept so that a repeated start or onDestroy can interrupt the running loop.
     */
    private Thread monitorThread;

    /**
     * Can run many times for one instance; each call repeats the setup, reconnects and replaces
     * the monitor thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning=true;
        setDefaultPackages(this);
        Log.w(TAG,"SD version = 3.68");
        Log.w(TAG,"Commit: afda4b09, Build Date 20220121113234");
        Log.d(TAG, "app list " + Utils.getInstalledList(this));
        Log.d(TAG, "send disconnect state");
        Intent disintent = new Intent(Connect_State);
        // Stored before the kiosk preference is read, so enableKioskModeMonitor has a context from
        // here on.
        mApplicationContext = getApplicationContext();
        KioskModeMonitorEnable = Utils.getPreferenceKioskMode(mApplicationContext);
        Log.d(TAG,"KioskModeMonitorEnable " + KioskModeMonitorEnable);
        // Lets the broadcast reach the default scene even when that app is in the stopped state.
        disintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        disintent.putExtra(Connect_State_Extra, Connect_State_Extra_NotConnect);
        if(bDebugFakeDS)
            disintent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER_FAKEDS_DEBUG));
        else
            disintent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));

        // A failure here is logged as the default scene being absent and does not stop startup.
        try {
            sendBroadcast(disintent);
        } catch (Exception e1){
            Log.d(TAG, "DS is not installed");
        }
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Foreground Service")
                .setContentText("minilauncher")
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setContentIntent(pendingIntent)
                .build();
        // Follows channel creation, because on O and above the notification refers to CHANNEL_ID.
        startForeground(1, notification);
        mContext=this;
        ClientConnectionManager.getInstance(mApplicationContext).connectToServer();
        // Kiosk monitor: keeps the expected app in the foreground. There is one at a time, and it
        // ends when the service is destroyed.
        if (monitorThread != null) {
            // Interrupting ends the old thread's sleep, and its catch returns, so only the new
            // loop keeps running.
            monitorThread.interrupt();
        }
        monitorThread = new Thread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                while (true) {
                    try {
                        // The loop exits only through an interrupt during this sleep.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // While room setup is active or kiosk monitoring is off, nothing is checked
                    // and the loop sleeps again.
                    if(!isRoomSetUp && KioskModeMonitorEnable ){
                        String name;
                        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                        // The list may be empty, as newer systems give for other apps' tasks.
                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                        if (tasks.isEmpty()) {
                            continue;
                        }
                        ComponentName componentInfo = tasks.get(0).topActivity;
                        name = componentInfo.getPackageName();

                        Log.v(TAG,"name == " + name + " TOP " + TOP_PACKAGE + " Course " + COURSE_PACKAGE);

                    // A requested course takes priority over TOP_PACKAGE. For example, with
                    // COURSE_PACKAGE set and a third app on top, the default scene is launched and
                    // COURSE_PACKAGE is cleared, so the next pass uses the normal rules.
                    if(COURSE_PACKAGE != null) {
                        if ((!DEFAULT_SCENE.equals(name))
                                && (!COURSE_PACKAGE.equals(name))) {
                            Log.d(TAG, "set to DS " + COURSE_PACKAGE + " " + name);
                            PackageManager pm = getPackageManager();
                             Intent intentlauncher = pm.getLaunchIntentForPackage(DEFAULT_SCENE);


                        if (intentlauncher != null) {
                            // We found the activity now start the activity
                            intentlauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentlauncher);
                        }
                        // Cleared even when the default scene has no launch intent.
                        COURSE_PACKAGE = null;
                        }
                        // Skips the TOP_PACKAGE check for this pass while a course is set.
                        continue;
                    }

                        // Normal rule: any package other than TOP_PACKAGE in front triggers a
                        // correction.
                        if(!TOP_PACKAGE.equals(name)) {
                            // When connected, TOP_PACKAGE is brought back; if it has no launch
                            // intent, nothing starts and the check repeats on every pass.
                            if (isConnectedToVCCP) {

                                PackageManager pm = getPackageManager();
                                Intent intent = pm.getLaunchIntentForPackage(TOP_PACKAGE );

                                if (intent != null) {
                                    Log.v(TAG,"intent " + intent);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }else {
                                    Log.d(TAG, "intent null");
                                }
                            } else {
                                // When not connected, the default scene may stay in front;
                                // otherwise it gets a start broadcast and is then launched.
                                if(!DEFAULT_SCENE.equals(name)){
                                    Log.d(TAG, "start empty defaultscene wtc ");
                                    Intent wtcEmptyintent = new Intent("com.jalvera.WTC.START");
                                    wtcEmptyintent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                                    sendBroadcast(wtcEmptyintent);

                                    PackageManager pm = getPackageManager();
                                    Intent intentlauncher = pm.getLaunchIntentForPackage(DEFAULT_SCENE);
                                    if (intentlauncher != null) {
                                        intentlauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intentlauncher);
                                    }

                                }
                            }
                        }
                    }
                }
            }
        });
        monitorThread.start();

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared so that the receivers start the service again on their next trigger.
        isRunning=false;
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
        ClientConnectionManager.getInstance(mApplicationContext).disconnectToServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * Needed only on O and above, where foreground notifications require a channel; creating the
     * same channel id again does not add a second channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
