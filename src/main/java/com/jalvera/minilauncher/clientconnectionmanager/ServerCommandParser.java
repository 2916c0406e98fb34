/*
 * Handles text messages that arrive from a server connection. The two keep-alive strings are
 * answered directly, and anything else is parsed as JSON and dispatched on its "api" field. Most
 * commands either read device state and return the request JSON with added fields as the reply, or
 * forward work as explicit broadcasts to a receiver in the default-scene package. Install,
 * uninstall and download commands start work whose result is reported later through
 * ClientConnectionManager. The single instance from getInstance keeps the current download task
 * and the last started package for later commands, and each parsed message updates the
 * last-command time.
 */
package com.jalvera.minilauncher.clientconnectionmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvera.minilauncher.InstallAppProgress;
import com.jalvera.minilauncher.InstallDirector;
import com.jalvera.minilauncher.MainService;
import com.jalvera.minilauncher.ftp.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommandParser {

    /**
     * Log tag shared by the parser and both callback classes.
     */
    private static final String TAG = "clientCM";
    /**
     * Intent extra name that carries the sub-command in broadcasts to the default scene; it has
     * the same value as WTCCOMMAND.
     */
    public static final String COMMAND = "command";

    /**
     * Values of the "api" field that parseCommand switches on, mixed with JSON keys read from or
     * added to the request; several strings serve as both.
     */
    public static final String      INSTALL = "install";
    public static final String      PACKAGE = "package";
    public static final String      API = "api";
    public static final String      APP_LIST = "applist";
    public static final String      BATTERY = "battery";
    public static final String      STORAGE = "storage";
    public static final String      DEVICE_INFO = "deviceInfo";
    public static final String      START = "start";
    public static final String      STOP = "stop";
    public static final String      STATUS = "status";
    public static final String 		CANCEL_DOWNLOAD = "cancelDownload";
    public static final String      UNINSTALL = "uninstall";
    public static final String      START_ACTION_EXTRA = "start_action_extra";
    public static final String      STARTACTION = "startaction";

    public static final String 		DOWNLOADWTC = "downloadwtc";
    public static final String 		CANCEL_WTC_DOWNLOAD = "cancelWTCDownload";
    public static final String 		UNINSTALLWTC = "uninstallwtc";
    /**
     * Status codes sent back through ClientConnectionManager and written into the "status" field
     * of replies.
     */
    public static final int         COMMAND_SUCCESS = 1;
    public static final int         COMMAND_FAILED = 0;

    public static final String      STARTWTC = "startwtc";
    public static final String      WTCSCENE = "wtcscene";
    public static final String      LASTMODIFIEDDATE = "lastmodifieddate";

    public static final String      VERSION = "version";
    public static final String      APKNAME = "apk";
    public static final String      DOWNLOAD = "download";
    public static final String      NUMBERCHANGE = "numberChange";
    public static final String      DEVICE_NUMBER = "deviceNumber";
    public static final String      SEND_STATUS = "sendstatus";
    public static final String      SEND_CONTENTJSON = "sendcontentjson";
    public static final String      SEND_ASSETS = "sendassets";
    public static final String      SET_KIOSKMODE_PASSWORD = "setkioskmodepassword";
    public static final String		SET_KIOSKMODE_ENABLE = "setkioskmodeenable";
    public static final String      USER_BI = "userbi";
    public static final String      SET_PLAYINGMODE = "setplayingmode";
    public static final String 		WTCSCENE_CHANGED = "runningwtcsceneStatus";
    public static final String      APP_MAP = "map";

    /**
     * Fixed FTP credentials put into the SEND_ASSETS and SEND_CONTENTJSON broadcasts, together
     * with ftpPort and the server IP.
     */
    private static final String 	USER = "test";
    private static final String 	PAS = "<FTP_PASSWORD>";

    /**
     * A START or STOP whose package equals this value only forwards a device number and does not
     * switch packages.
     */
    private static final String 	Set_Device_ID = "deviceID";
    private static final String     START_SD_INTENT = "com.jalvera.minilauncher.START_SD";
    private static final String     Device_Number = "com.jalvera.DEVICE.NUMBER";
    private static final String     Device_Number_Extra = "NUMBER";
    public static final String		APP_LIST_COMMAND = "com.jalvera.APPLIST";
    private static final String		COMMAND_PARA = ":";

    /**
     * Class name used as the receiver component in every explicit broadcast here; STARTACTION
     * pairs it with the last started package instead of DEFAULT_SCENE.
     */
    private static final String 	DEFAULT_SCENE_RECEIVER = "com.advive.testaar.MyBroadcastReceiver";
    private static final String 	DEFAULT_SCENE = "com.jalvera.defaultscene";

    /**
     * Used both as the "api" value that asks for download state and as the reply key that carries
     * "running" or "stop".
     */
    private static final String     DOWNLOAD_STATUS = "downloadStatus";
    private static final String     DOWNLOAD_STATUS_STOP = "stop";
    private static final String     DOWNLOAD_STATUS_RUNNING = "running";

    public static final String      PERCENT = "percent";

    private static final String     MODEL_NAME = "modelname";
    private static final String     FTP_USER = "user";
    private static final String     FTP_PASS = "pass";
    private static final String     FTP_URL = "url";
    private static final String     FTP_PORT = "port";
    protected static final String 	SN = "sn";
    private static final String     FTP_SIZE = "size";
    /**
     * Port sent with the asset and content broadcasts; DOWNLOAD and DOWNLOADWTC take their port
     * from the command instead.
     */
    private static int ftpPort = 5000;

    public static final String 		COMMAND_UPDATE_ICON = "update_icon";
    public static final String      COMMAND_UPDATE_LIST = "update_list";
    public static final String      COMMAND_UPDATE_STATUS = "update_status";
    public static final String      COMMAND_MODE_CHANGE = "mode_change";

    public static final String      CONTROLLER_BATTERY = "coba";
    public static final String      CONTROLLER_BATTERY_L = "cobal";
    public static final String      CONTROLLER_BATTERY_R = "cobar";

    // wtc command
    public static final String WTCCONTENT_ID = "wtccontentid";
    public static final String WTCCOMMAND = "command";
    public static final String WTCSCENE_ID = "wtcsceneid";

    /**
     * Process-wide singleton state; lastCommandDate is static, so every caller sees the same
     * timestamp.
     */
    private static ServerCommandParser instance = null;
    private static Date lastCommandDate = null;

    /**
     * Current FTP download task. DOWNLOAD sets it, CANCEL_DOWNLOAD or clearDownloadTask clears it,
     * and DOWNLOAD_STATUS reads it.
     */
    private DownloadTask dt = null;
    /**
     * Package most recently chosen by START or STOP; STARTACTION sends its broadcast to this
     * package, or to the initial value if nothing has been started yet.
     */
    private String customizedPackage = "com.htc.ad.hola_interact";

    private ServerCommandParser() {}

    public DownloadTask getDownloadTask() {
        return this.dt;
    }

    public void clearDownloadTask() {
        this.dt = null;
    }

    /**
     * Creates the instance on first call and sets lastCommandDate to that moment, so
     * getLastCommandTime returns a non-null date once getInstance has been called.
     */
    public static ServerCommandParser getInstance() {
        if (null == instance) {
            instance = new ServerCommandParser();
        }

        if (null == lastCommandDate) {
            lastCommandDate = new Date();
        }

        return instance;
    }

    /**
     * Locks on the singleton, which must already exist; this holds because the method is only
     * reached from parseCommand on that instance.
     */
    private void setLastCommandTime() {
        synchronized(instance) {
            lastCommandDate = new Date();
        }
    }

    public Date getLastCommandTime() {
        return lastCommandDate;
    }

    /**
     * Resolves both paths to canonical form and requires the target to lie strictly below the
     * base. Example with base /data/files: "a.apk" gives /data/files/a.apk, which starts with
     * "/data/files/", so true; "../a.apk" gives /data/a.apk, so false. An empty name resolves to
     * the base itself, which lacks the trailing separator, so false. Any IOException also gives
     * false.
     */
    private static boolean isInsideDir(String baseDir, String name) {
        try {
            File base = new File(baseDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the reply to send right away, or null when there is none (including unknown api
     * values). Throws JSONException for text that is not JSON or when a required key is missing,
     * in which case any broadcasts already sent for that command stay sent.
     */
    public String parseCommand(String message, final Context context, ClientConnectionManager ccm) throws JSONException {
        String returnMessage = null;

        // A null message returns before the timestamp is touched, so it does not count as a
        // command.
        if (null == message) {
            return null;
        }

        // Recorded before dispatch, so keep-alives and commands that fail to parse still update
        // the time.
        setLastCommandTime();

        if (message.equals("hello")) {
            Log.d(TAG, "Alive!");
        } else if (message.equals("send command")) {
            returnMessage = "ACK Send Command";
        } else {
            JSONObject json = new JSONObject(message);
            // getString throws when "api" is absent; an api value with no case falls through and
            // the method returns null.
            switch (json.getString(API)) {
                // INSTALL runs checks in order (self-downgrade, same version already installed,
                // file name inside the files directory). It removes the old package, then starts
                // the install, and reports the result asynchronously.
                case INSTALL: {
                    try {
                        // Downgrade guard for this app's own package only: both versions are
                        // parsed as integers. For example, installed "12" and requested "11" gives
                        // 12 > 11, so FAILED is reported and the break leaves the switch. A
                        // non-numeric version or missing key is logged by the catch, and
                        // installation continues.
                        if (json.getString(PACKAGE).equals(context.getApplicationContext().getPackageName())) {
                            if ( Integer.parseInt(Utils.getInstalledAppVersion(json.getString(PACKAGE), context)) > Integer.parseInt(json.getString(VERSION)) ) {
                                Log.d(TAG, "version downgrade "+json.getString(VERSION));
                                ccm.sendInstallAPKStatus((json.getString(APKNAME)),json.getString(VERSION),json.getString(PACKAGE),COMMAND_FAILED);
                                break;
                            }
                        }

                    }
                    catch (Exception ex) {
                        Log.d(TAG, " "+ex);
                    }

                    // Versions are compared as strings here, so "10" and "010" count as different
                    // and would not skip the install.
                    if ( (Utils.isPackageExisted(context,json.getString(PACKAGE))) && (Utils.getInstalledAppVersion(json.getString(PACKAGE),context).equals(json.getString(VERSION))) ) {
                        Log.d(TAG, "do not install because package already existed " + json.getString(PACKAGE));
                        ccm.sendInstallAPKStatus((json.getString(APKNAME)),json.getString(VERSION),json.getString(PACKAGE),COMMAND_SUCCESS);
                        break;
                    }

                    // The APK name comes from the server, so it must resolve inside the files
                    // directory before it is used to build the install path.
                    if (!isInsideDir(context.getApplicationContext().getFilesDir().getPath(), json.getString(APKNAME))) {
                        Log.e(TAG, "invalid apk name " + json.getString(APKNAME));
                        ccm.sendInstallAPKStatus((json.getString(APKNAME)),json.getString(VERSION),json.getString(PACKAGE),COMMAND_FAILED);
                        break;
                    }

                    // Remove the old version, except for the launcher and the default scene
                    if ( (Utils.isPackageExisted(context,json.getString(PACKAGE))) ){
                        // Both the launcher package and the default scene are updated in place,
                        // without uninstalling first. No callback is passed, so this removal sends
                        // nothing to the server.
                        if (!json.getString(PACKAGE).equals("com.jalvera.minilauncher") && !json.getString(PACKAGE).equals(DEFAULT_SCENE)){
                            InstallDirector.silentUninstall(context,
                                    json.getString(PACKAGE),
                                    null);
                        }
                    }

                    // Install the new version
                    String filePath = context.getApplicationContext().getFilesDir().getPath() + File.separator +
                            json.getString(APKNAME);
                    // Only for this app's own package, the installed list gets the new version
                    // before the install starts instead of in InstallCallback.
                    if (json.getString(PACKAGE).equals(context.getApplicationContext().getPackageName())) {
                        Utils.setInstalledList(json.getString(PACKAGE),json.getString(VERSION),context);
                    }

                    // The outcome arrives later in InstallCallback.done, which deletes the APK and
                    // reports the status, so INSTALL returns no immediate reply.
                    InstallAppProgress.install(context,filePath,new InstallCallback(filePath, ccm, json.getString(APKNAME),json.getString(VERSION),json.getString(PACKAGE)));
                    break;
                }

                case UNINSTALL: {
                    // 移除一个应用，未安装时直接返回成功
                    if ( (Utils.isPackageExisted(context,json.getString(PACKAGE))) ) {
                        // The result is reported from UninstallCallback once the uninstall
                        // finishes.
                        InstallDirector.silentUninstall(context,
                                json.getString(PACKAGE),
                                new UninstallCallback(json.getString(PACKAGE), ccm));
                    }
                    else {
                        ccm.sendUninstallAPKStatus(json.getString(PACKAGE),COMMAND_SUCCESS);
                    }
                    break;
                }

                case APP_LIST: {

                    // An APP_LIST request is taken as the sign that the server connection is
                    // established.
                    MainService.isConnectedToVCCP = true;

                    // The reply is the request JSON with the model name and the installed-app map,
                    // sent as the map's string form.
                    json.put(MODEL_NAME,Utils.getModel());
                    json.put(APP_MAP,Utils.getInstalledList(context).toString());
                    returnMessage = json.toString();
                    break;
                }

                case BATTERY: {
                    json.put(BATTERY,Utils.getBatteryLevel(context));
                    returnMessage = json.toString();
                    break;
                }

                // No reply is returned; the connection manager sends the controller levels itself.
                case CONTROLLER_BATTERY: {
                    // Send controller battery level to server.
                    ccm.sendControllerBatteryLevel();
                    break;
                }

                case STORAGE: {
                    json.put(STORAGE,Utils.getAvailableInternalMemorySize());
                    returnMessage = json.toString();
                    break;
                }

                // Combines the battery and storage replies and adds the controller battery value
                // held in a static field of ClientConnectionManager.
                case DEVICE_INFO: {
                    json.put(BATTERY,Utils.getBatteryLevel(context));
                    json.put(STORAGE,Utils.getAvailableInternalMemorySize());
                    json.put(CONTROLLER_BATTERY,ClientConnectionManager.controllerBatteryLevel);
                    returnMessage = json.toString();
                    break;
                }

                // START and STOP share one block; the api value is checked again below to pick the
                // target package.
                case START:
                case STOP: {
                    // Package "deviceID" only sets the device number
                    if (Set_Device_ID.equals(json.getString(PACKAGE))) {
                        Log.d(TAG, "set device number == " + json.getString(DEVICE_NUMBER));
                        String deviceNumber = json.getString(DEVICE_NUMBER);
                        Intent deviceintent = new Intent(Device_Number);
                        deviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        deviceintent.putExtra(Device_Number_Extra, deviceNumber);
                        deviceintent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                        context.sendBroadcast(deviceintent);
                        // The device-number form replies with success and leaves the top package
                        // and customizedPackage unchanged.
                        json.put(STATUS, COMMAND_SUCCESS);
                        returnMessage = json.toString();
                        break;
                    }

                    Log.d(TAG, "package == " + json.getString(PACKAGE));
                    String packageName;
                    // STOP always resolves to the default scene. For example,
                    // {"api":"stop","package":"x"} targets the default scene, and the reply's
                    // package field is rewritten to it.
                    if (json.getString(API).equals(START)) {
                        packageName = json.getString(PACKAGE);
                    } else {
                        packageName = DEFAULT_SCENE;
                    }

                    // Both this broadcast and the connect-state one below go out only when the
                    // target is the default scene, and in this order.
                    if (packageName.equals(DEFAULT_SCENE)) {
                        // Start Empty WTC Scene
                        Log.d(TAG, "start empty defaultscene wtc ");
                        String WTC_START_INTENT = "com.jalvera.WTC.START";
                        Intent wtcempty_intent = new Intent(WTC_START_INTENT);
                        wtcempty_intent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                        context.sendBroadcast(wtcempty_intent);
                    }

                    if(packageName.equals(DEFAULT_SCENE))
                    {
                        // Send connect state to the default scene
                        Log.d(TAG, "send connect state");
                        String CONNECT_STATE = "com.jalvera.CONNECT.STATE";
                        String CONNECT_STATE_EXTRA = "STATE";
                        String CONNECT_STATE_EXTRA_CONNECT = "connect";
                        Intent connect_intent = new Intent(CONNECT_STATE);
                        connect_intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        connect_intent.putExtra(CONNECT_STATE_EXTRA, CONNECT_STATE_EXTRA_CONNECT);
                        connect_intent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                        context.sendBroadcast(connect_intent);
                    }


                    // Send device number
                    if (json.has(DEVICE_NUMBER) && json.getString(DEVICE_NUMBER).length()>0 && packageName.equals(DEFAULT_SCENE)) {
                        Log.d(TAG, "set device number=" + json.getString(DEVICE_NUMBER));
                        String deviceNumber = json.getString(DEVICE_NUMBER);
                        Intent deviceintent = new Intent(Device_Number);
                        deviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        deviceintent.putExtra(Device_Number_Extra, deviceNumber);
                        deviceintent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                        context.sendBroadcast(deviceintent);
                    }
                    
                    // Global foreground state follows the chosen package, the course package is
                    // cleared, and customizedPackage becomes the STARTACTION target.
                    MainService.TOP_PACKAGE = packageName;
                    customizedPackage = packageName;
                    MainService.COURSE_PACKAGE = null;

                    // The reply reports the resolved package, which can differ from the requested
                    // one when STOP was sent.
                    json.put(PACKAGE, packageName);
                    json.put(STATUS, COMMAND_SUCCESS);
                    returnMessage = json.toString();

                    break;
                }

                case STARTACTION: {
                    // The action goes to the last started package
                    String targetPackage = customizedPackage;


                    String COM_ACTION = "com.jalvera.customizeteach.ACTION";
                    Intent intent = new Intent(COM_ACTION);
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    // The action number is read from the key "startaction", the same string as the
                    // STARTACTION api value.
                    intent.putExtra("action_number", json.getString("startaction"));
                    intent.setComponent(new ComponentName(targetPackage, DEFAULT_SCENE_RECEIVER));
                    Log.d(TAG, " start action = " + json.getString("startaction") + " to " + targetPackage);
                    context.sendBroadcast(intent);
                    break;
                }

                case STARTWTC: {
                    // Start Specific WTC Scene
                    String WTC_START_INTENT = "com.jalvera.WTC.START";
                    // The package, lastmodifieddate and wtcscene keys are all required; a missing
                    // one throws before anything is broadcast.
                    Intent wtcstart_intent = new Intent(WTC_START_INTENT);
                    wtcstart_intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    wtcstart_intent.putExtra("package", json.getString(PACKAGE));
                    wtcstart_intent.putExtra("lastmodifieddate", json.getString(LASTMODIFIEDDATE));
                    wtcstart_intent.putExtra("wtcscene", json.getString(WTCSCENE));
                    wtcstart_intent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                    context.sendBroadcast(wtcstart_intent);
                    Log.d(TAG, " start wtc scene = " + json.getString(PACKAGE));

                    break;
                }

                case DOWNLOAD: {
                    // All fields are read up front, so a command missing any of them throws before
                    // any check or download starts.
                    String apkPath = context.getApplicationContext().getFilesDir().getPath();
                    String apkName = json.getString(APKNAME);
                    long apkSize = json.getLong(FTP_SIZE);
                    String user = json.getString(FTP_USER);
                    String pas = json.getString(FTP_PASS);
                    int port = json.getInt(FTP_PORT);
                    String packageName = json.getString(PACKAGE);
                    String version = json.getString(VERSION);
                    // An APK name outside the files directory stops the command without any status
                    // sent back.
                    if (!isInsideDir(apkPath, apkName)) {
                        Log.e(TAG, "invalid apk name " + apkName);
                        break;
                    }
                    // If a file of exactly the announced size is already present (for example,
                    // size 1048576 and a local file of 1048576 bytes), 100 percent is reported and
                    // nothing is fetched.
                    long fileSize = Utils.getFileSize(apkPath + File.separator + apkName);

                    if (apkSize == fileSize) {
                        Log.d(TAG, "do not download because downloaded file already existed " + json.getString(PACKAGE));
                        ccm.sendDownloadAPKStatus(apkName, 100, packageName, version);
                        break;
                    }

                    // A package already installed at the same version string is also reported as
                    // 100 percent without downloading.
                    if ( (Utils.isPackageExisted(context,json.getString(PACKAGE))) && (Utils.getInstalledAppVersion(json.getString(PACKAGE),context).equals(version)) ) {
                        Log.d(TAG, "do not download because package already existed " + json.getString(PACKAGE));
                        ccm.sendDownloadAPKStatus(apkName, 100, packageName, version);
                        break;
                    }

                    // dt now refers to the new task, so later CANCEL_DOWNLOAD and DOWNLOAD_STATUS
                    // act on it. The host is the connected server's IP, and the port and
                    // credentials come from the command.
                    dt = new DownloadTask(ccm.getServerIP(), port, user, pas, apkName, apkSize, apkPath, ccm, packageName, version);
                    dt.execute();
                    break;
                }

                // The default scene does this download itself; the port goes as a string extra
                // here, while DOWNLOAD reads it as an int.
                case DOWNLOADWTC: {
                    // use wtc scene manager download apk
                    String WTC_FILE_INTENT = "com.jalvera.WTC.FILE";
                    String apkName = json.getString(APKNAME);
                    Intent wtcfileintent = new Intent(WTC_FILE_INTENT);
                    wtcfileintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    wtcfileintent.putExtra("user", json.getString(FTP_USER));
                    wtcfileintent.putExtra("pass", json.getString(FTP_PASS));
                    wtcfileintent.putExtra("port", json.getString(FTP_PORT));
                    wtcfileintent.putExtra("url", ccm.getServerIP());
                    wtcfileintent.putExtra("package", json.getString(PACKAGE));
                    wtcfileintent.putExtra("apk", apkName);
                    wtcfileintent.putExtra("command", "download");
                    wtcfileintent.putExtra("lastmodifieddate", json.getString(LASTMODIFIEDDATE));
                    wtcfileintent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                    context.sendBroadcast(wtcfileintent);
                    Log.d(TAG, " download wtc scene = " + json.getString(PACKAGE));

                    break;

                }

                case CANCEL_WTC_DOWNLOAD: {
                    // use wtc scene manager cancel apk

                    String WTC_FILE_INTENT = "com.jalvera.WTC.FILE";
                    // Only the "cancel" sub-command is sent, with no package, so the receiver
                    // decides which download to stop.
                    Intent wtcfileintent = new Intent(WTC_FILE_INTENT);
                    wtcfileintent.putExtra("command", "cancel");
                    wtcfileintent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                    context.sendBroadcast(wtcfileintent);


                    Log.d(TAG, "start to CANCEL_WTC_DOWNLOAD ");

                    break;

                }

                // Only a task in the RUNNING state is interrupted and cleared; a pending or
                // finished task stays in dt. No reply is returned.
                case CANCEL_DOWNLOAD: {
                    if (dt != null) {
                        if (dt.getStatus() == AsyncTask.Status.RUNNING) {
                            Log.d(TAG, "cancel download task! ");
                            dt.interrupt();
                            dt = null;
                        }
                    }

                    break;
                }

                case DOWNLOAD_STATUS: {
                    // The reply is "running" only while dt exists and is running; no task, or a
                    // pending or finished one, gives "stop".
                    if (dt != null && dt.getStatus() == AsyncTask.Status.RUNNING) {
                        Log.d(TAG, "download running ");
                        json.put(DOWNLOAD_STATUS, DOWNLOAD_STATUS_RUNNING);
                    } else {
                        Log.d(TAG, "download stopped ");
                        json.put(DOWNLOAD_STATUS, DOWNLOAD_STATUS_STOP);
                    }
                    returnMessage = json.toString();
                    break;
                }

                case UNINSTALLWTC: {
                    // use wtc scene manager uninstall apk

                    String WTC_FILE_INTENT = "com.jalvera.WTC.FILE";
                    // Asks the default scene to remove a scene package identified by both package
                    // name and last-modified date.
                    Intent wtcfileintent = new Intent(WTC_FILE_INTENT);
                    wtcfileintent.putExtra("package", json.getString(PACKAGE));
                    wtcfileintent.putExtra("lastmodifieddate", json.getString(LASTMODIFIEDDATE));
                    wtcfileintent.putExtra("command", "uninstall");
                    wtcfileintent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                    context.sendBroadcast(wtcfileintent);

                    Log.d(TAG, " UNINSTALLWTC  =" + json.getString(PACKAGE) + " " + json.getString(LASTMODIFIEDDATE));

                    break;
                }

                // Success is always returned, even when no device number was supplied.
                case NUMBERCHANGE: {
                    Log.d(TAG, "number change");

                    // Send device number
                    if (json.has(DEVICE_NUMBER) && json.getString(DEVICE_NUMBER).length()>0) {
                        Log.d(TAG, "set device number=" + json.getString(DEVICE_NUMBER));
                        String deviceNumber = json.getString(DEVICE_NUMBER);
                        Intent intent = new Intent(Device_Number);
                        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        intent.putExtra(Device_Number_Extra, deviceNumber);
                        intent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                        context.sendBroadcast(intent);
                    }

                    json.put(STATUS, COMMAND_SUCCESS);
                    returnMessage = json.toString();
                    break;
                }

                // The nested "statusjson" string is forwarded unchanged as the "json" extra with
                // the update_status sub-command.
                case SEND_STATUS: {
                    Log.d(TAG, "send status =" + json.getString("statusjson"));

                    Intent broadcastIntent = new Intent(APP_LIST_COMMAND);
                    broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    broadcastIntent.putExtra(COMMAND, COMMAND_UPDATE_STATUS);
                    broadcastIntent.putExtra("json", json.getString("statusjson"));
                    broadcastIntent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                    context.sendBroadcast(broadcastIntent);
                    break;
                }

                // The nested "assetsjson" string is sent with the update_icon sub-command, along
                // with the fixed FTP credentials, port and server IP so the receiver can fetch the
                // assets.
                case SEND_ASSETS: {
                    Log.d(TAG, "send assets =" + json.getString("assetsjson"));

                    Intent broadcastIntent = new Intent(APP_LIST_COMMAND);
                    broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    broadcastIntent.putExtra(COMMAND, COMMAND_UPDATE_ICON);
                    broadcastIntent.putExtra("json", json.getString("assetsjson"));

                    broadcastIntent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));

                    broadcastIntent.putExtra(FTP_USER, USER);
                    broadcastIntent.putExtra(FTP_PASS, PAS);
                    broadcastIntent.putExtra(FTP_PORT, ftpPort);
                    broadcastIntent.putExtra(FTP_URL, ccm.getServerIP());

                    context.sendBroadcast(broadcastIntent);
                    break;
                }

                // Only the content file name is sent, under "name", with the same FTP details, so
                // the receiver fetches the file itself.
                case SEND_CONTENTJSON: {
                    Log.d(TAG, "set content =" + json.getString("contentjsonfile"));

                    Intent broadcastIntent = new Intent(APP_LIST_COMMAND);
                    broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    broadcastIntent.putExtra(COMMAND, COMMAND_UPDATE_LIST);
                    broadcastIntent.putExtra("name", json.getString("contentjsonfile"));

                    broadcastIntent.putExtra(FTP_USER, USER);
                    broadcastIntent.putExtra(FTP_PASS, PAS);
                    broadcastIntent.putExtra(FTP_PORT, ftpPort);
                    broadcastIntent.putExtra(FTP_URL, ccm.getServerIP());

                    broadcastIntent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                    context.sendBroadcast(broadcastIntent);
                    break;
                }

                // The password is stored in MainService and broadcast before "kioskmodeenable" is
                // read, so if that key is missing the password change has already taken effect
                // when JSONException is thrown.
                case SET_KIOSKMODE_PASSWORD: {
                    String strPass = json.getString("kioskmodepass");

                    MainService.strKioskModePass = strPass;

                    Intent broadcastIntent = new Intent(APP_LIST_COMMAND);
                    broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    broadcastIntent.putExtra(COMMAND, "update_kiosk_pass");
                    broadcastIntent.putExtra("pass", strPass);
                    broadcastIntent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                    context.sendBroadcast(broadcastIntent);

                    Boolean bKioskMode = json.getBoolean("kioskmodeenable");

                    MainService.enableKioskModeMonitor(bKioskMode);

                    Log.d(TAG, "set Kiosk Mode Pass =" + strPass + " bKioskMode = " + bKioskMode);

                    break;
                }

                // Only toggles the kiosk monitor; the stored password is left as it is.
                case SET_KIOSKMODE_ENABLE:
                {
                    Boolean bKioskMode = json.getBoolean("kioskmodeenable");
                    Log.d(TAG, "set Kiosk Mode enable =" + bKioskMode);

                    MainService.enableKioskModeMonitor(bKioskMode);
                    break;
                }

                // A playing mode of 0 means "free"; any other integer means "control" and also
                // resets the foreground state to the default scene.
                case SET_PLAYINGMODE: {

                    Log.d(TAG, "set playing mode =" + json.getInt("playingmode"));

                    Intent broadcastIntent = new Intent(APP_LIST_COMMAND);

                    broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    broadcastIntent.putExtra(COMMAND, COMMAND_MODE_CHANGE);

                    if (json.getInt("playingmode") == 0) {
                        broadcastIntent.putExtra("mode", "free");
                    } else {
                        broadcastIntent.putExtra("mode", "control");

                        MainService.TOP_PACKAGE = DEFAULT_SCENE;
                        MainService.COURSE_PACKAGE = null;
                    }

                    broadcastIntent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
                    context.sendBroadcast(broadcastIntent);
                    break;
                }
            }
        }

        // Null unless the command case set a reply.
        return returnMessage;
    }

    /**
     * Maps the interface's CB_SUCCESS code to COMMAND_SUCCESS and every other code to
     * COMMAND_FAILED for the uninstalled package.
     */
    class UninstallCallback implements InstallDirector.CommonCallback {
        private String packageName;
        private ClientConnectionManager ccm;

        public UninstallCallback(String name, ClientConnectionManager clientConn) {
            this.ccm = clientConn;
            packageName = name;
        }

        @Override
        public void done(int code, String message) {
            Log.d(TAG, "uninstall : c= " + code + " m= " + message);

            if (code == CB_SUCCESS) {
                ccm.sendUninstallAPKStatus(packageName, COMMAND_SUCCESS);
            } else {
                ccm.sendUninstallAPKStatus(packageName, COMMAND_FAILED);
            }
        }
    }

    /**
     * Holds the install request's details until the installer finishes, then cleans up the APK and
     * reports the result.
     */
    class InstallCallback implements InstallAppProgress.ResultCallback {
        private ClientConnectionManager ccm;
        private String filePath;
        private String apkName;
        private String version;
        private String packageName;

        public InstallCallback(String path, ClientConnectionManager ccm,String name,String ver,String pkName) {
            this.filePath = path;
            this.ccm = ccm;
            apkName = name;
            version = ver;
            packageName = pkName;
        }

        @Override
        public void done(int status) {
            // Delete the installation file.
            Log.d(TAG, "status=====  "+status);

            // The APK is deleted whether or not the install succeeded, so it no longer sits in the
            // files directory for a later DOWNLOAD size check.
            File file = new File(filePath);
            if (file.delete()) {
                Log.d(TAG,"File deleted successfully");
            }
            else {
                Log.e(TAG,"Failed to delete the file");
            }

            // Only STATUS_SUCCESS counts as success; every other status is reported as
            // COMMAND_FAILED.
            if (status == STATUS_SUCCESS) {
                ccm.sendInstallAPKStatus(apkName,version,packageName,COMMAND_SUCCESS);
            } else {
                ccm.sendInstallAPKStatus(apkName,version,packageName,COMMAND_FAILED);
            }
        }
    }
}
