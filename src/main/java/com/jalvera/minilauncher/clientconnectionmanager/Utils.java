/*
 * Reports device facts (serial, model, battery level, free internal storage in MB, installed
 * packages) and keeps two pieces of persisted state: a kiosk-mode flag in shared preferences, and
 * a JSON map from package name to version stored in a file in the app's files directory. The
 * synchronized list methods lock on the class and do read-modify-write through readAppList and
 * writeAppList, so concurrent updates don't overwrite each other. A missing or unreadable list
 * reads as an empty map, so the next update writes a file holding only that one entry.
 */
package com.jalvera.minilauncher.clientconnectionmanager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Utils {
  private static final String KIOSK_PREFS = "kiosk_pref";
  private static final String KIOSK_PREFS_MODE = "kiosk_pref_mode";
  private static final String APP_LIST_FILE_NAME = "applist.txt";
  private static final int MBFactor = 1024 * 1024;

  /**
   * Retrieves the serial number. Should be used carefully.
   *
   * @return The Serial Number
   */
  public static String getSerial() {
    String serial;
    // Android O and later read the serial through Build.getSerial(); older versions use the
    // Build.SERIAL field.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      serial = Build.getSerial();
    } else {
      serial = Build.SERIAL;
    }
    return serial;
  }

  /**
   * Retrieved the Model value set by the manufacturer.
   *
   * @return The model value.
   */
  public static String getModel() {
    return Build.MODEL;
  }

  public static int getBatteryLevel(Context context) {
    // Passing a null receiver returns the last sticky battery broadcast without registering
    // anything, so nothing needs to be unregistered.
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent batteryStatus = context.registerReceiver(null, ifilter);

    // The level is read as-is and not divided by EXTRA_SCALE; -1 is returned when the extra is
    // absent.
    return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
  }

  public static int getAvailableInternalMemorySize() {
    File path = Environment.getDataDirectory();
    StatFs stat = new StatFs(path.getPath());
    long blockSize = stat.getBlockSizeLong();
    long availableBlocks = stat.getAvailableBlocksLong();
    // Available bytes are divided by 1024*1024 to give whole megabytes, e.g. 500,000 blocks × 4096
    // bytes = 2,048,000,000 bytes, which gives 1953 MB after integer division.
    return (int) ((availableBlocks * blockSize)/MBFactor);
  }


  public static boolean checkIfAppListExists(Context context) {
    File f = new File(getAppPath(context) +File.separator+APP_LIST_FILE_NAME);
    return f.exists();
  }
  private static JSONObject readAppList(Context context) {
    JSONParser jsonParser = new JSONParser();

    // The list file lives in the application context's files directory, the same path used by
    // writeAppList and checkIfAppListExists.
    try (FileReader reader = new FileReader(getAppPath(context)+ File.separator+APP_LIST_FILE_NAME))
    {
      //Read JSON file
      return (JSONObject) jsonParser.parse(reader);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    }
    // Any missing file, read error or malformed JSON gives an empty map rather than null, so
    // callers can always call get and put on the result.
    return new JSONObject();
  }

  private static void  writeAppList(JSONObject response,Context context) {
    // FileWriter truncates the file, so the whole map is rewritten on each save.
    try (FileWriter file = new FileWriter(getAppPath(context)+File.separator+APP_LIST_FILE_NAME)) {
      file.write(response.toString());
      file.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  public static synchronized JSONObject getInstalledList(Context context) {
    return readAppList(context);
  }
  public static synchronized String getInstalledAppVersion(String packageName,Context context) {
    JSONObject listMap = readAppList(context);
    // A package with no entry gives an empty string.
    return String.valueOf( listMap.getOrDefault(packageName,""));
  }


  public static synchronized void setInstalledList(String packageName, String version, Context context) {
    JSONObject listMap =  readAppList(context);
    // An existing entry for the package is replaced with the new version.
    listMap.put(packageName, version);
    writeAppList(listMap,context);
  }

  public static synchronized void setDefaultList( JSONObject defaultMaps,Context context) {
    writeAppList(defaultMaps,context);
  }

  public static synchronized void removeInstalledList(String packageName, Context context) {
    JSONObject listMap = readAppList(context);
    // The file is rewritten only when the package has a non-null entry, so removing an unknown
    // package leaves the file untouched.
    if(listMap.getOrDefault(packageName,null)!=null) {
      listMap.remove(packageName);
      writeAppList( listMap,context);
    }
  }
  public static String getAppPath(Context context) {
    Context appContext = context.getApplicationContext();
    return appContext.getFilesDir().getPath();
  }

  public static boolean isPackageExisted(Context context, String targetPackage){
    PackageManager pm=context.getPackageManager();
    try {
      pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }

  public static long getFileSize(String path){
    File f = new File(path);
    if(f.exists()) {
      return f.length();
    }
    return 0;
  }
  /*
  * retrieve the locking mode of the shared preference
  * */
  public static boolean getPreferenceKioskMode(Context context)
  {
    // Kiosk mode defaults to true when the flag has never been stored.
    SharedPreferences pref = context.getSharedPreferences(KIOSK_PREFS,Context.MODE_PRIVATE);

    boolean bMode = true;
    if(pref!=null)
    {
      bMode = pref.getBoolean(KIOSK_PREFS_MODE,true);
    }

    return bMode;
  }
  /* set the kiosk mode
  * */
  public static void setPreferenceKioskMode(Context context,boolean bMode)
  {
    SharedPreferences pref = context.getSharedPreferences(KIOSK_PREFS,Context.MODE_PRIVATE);

    if(pref!=null) {
      // apply() updates the in-memory preferences at once and writes them to disk in the
      // background.
      pref.edit().putBoolean(KIOSK_PREFS_MODE, bMode).apply();
    }
  }
}
