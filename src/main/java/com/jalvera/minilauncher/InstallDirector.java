/*
 * Removes packages, first by calling the hidden deletePackage method found by reflection and, if
 * reflection fails, by opening the system uninstall screen. normalUninstall chooses the route:
 * only packages whose recorded installer is this app take the silent attempt, while others,
 * including packages with no recorded installer, open the uninstall screen directly. Results reach
 * an optional callback only when the silent call returns normally.
 */
package com.jalvera.minilauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InstallDirector {
    private static final String TAG = "InstallDirector";

    private static final int INSTALL_SUCCEEDED = 1;
    private static final int UNINSTALL_SUCCEEDED = 1;
    private static final int INSTALL_REPLACE_EXISTING = 2;

    public interface CommonCallback {

        int CB_ERROR = -100;
        int CB_SUCCESS = 100;
        int CB_UNKNOWN = 0;

        /**
         * Process result from privileged action.
         * @param code return different code when error or other info.
         * @param desc return message as error description.
         */
        void done(int code, String desc);
    }


    /**
     * @param pkgName package name without ".apk"
     * @param callback receives CB_SUCCESS when the package manager call went through
     */
    public static void silentUninstall(Context context, String pkgName, CommonCallback callback) {
        Log.d(TAG, "silentUninstall: " + pkgName);
        PackageManager pm;

        try {
            pm = context.getPackageManager();
            // getParamTypes supplies the parameter types of the deletePackage overload found; the
            // call passes pkgName, null and flags 0.
            pm.getClass().getMethod("deletePackage", getParamTypes(pm.getClass(),"deletePackage")).invoke(pm, pkgName, null, 0);
            if (null != callback) {
                callback.done(CommonCallback.CB_SUCCESS, "success");
            }
        } catch (NoSuchMethodException e) {
            // Each reflection failure falls back to the system uninstall screen, and the callback
            // is not called on these paths.
            Log.d(TAG, "NoSuchMethodException: " + e);
            e.printStackTrace();
            _normalUninstall(context, pkgName);
        } catch (InvocationTargetException e) {
            Log.d(TAG, "InvocationTargetException: " + e);
            e.printStackTrace();
            _normalUninstall(context, pkgName);
        } catch (IllegalAccessException e) {
            Log.d(TAG, "IllegalAccessException: " + e);
            e.printStackTrace();
            _normalUninstall(context, pkgName);
        }
    }

    public static void silentUninstall(Context context, String pkgName){
        silentUninstall(context, pkgName, null);
    }

    private static void _normalUninstall(Context ctx, String pkgName) {
        Log.d(TAG, "_normalUninstall: " + pkgName);
        // Example: pkgName com.example.app gives package:com.example.app, which the uninstall
        // screen opens for that package; NEW_TASK is needed because ctx may not be an Activity.
        Uri packageUri = Uri.parse("package:" + pkgName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(uninstallIntent);
    }

    public static void normalUninstall(Context ctx, String pkgName) {
        PackageManager pm = ctx.getPackageManager();
        String storePkgName = ctx.getPackageName();
        String installerPkgName = null;
        try {
            // An unknown package makes this throw IllegalArgumentException, which leaves
            // installerPkgName null.
            installerPkgName = pm.getInstallerPackageName(pkgName);
        } catch ( IllegalArgumentException e) {
            e.printStackTrace();
        }

        if(installerPkgName==null) {
            // The null case gets a marker that is then compared and logged like any other
            // installer name.
            installerPkgName = "adb";
        }

        Log.d(TAG, storePkgName + " normalUninstall " +  installerPkgName);
        if  (   installerPkgName != null
                &&
                installerPkgName.equalsIgnoreCase(storePkgName)
                ) {
            //try silent Uninstall
            silentUninstall(ctx, pkgName);
        }
        else {
            _normalUninstall(ctx, pkgName);
        }
    }

    /**
     * Returns the parameter types of the last public method named mName in getMethods order, or
     * null when none matches; getMethod treats null as no parameters.
     */
    private static Class<?>[] getParamTypes(Class<?> cls, String mName) {
        Class<?>[] cValue = null;
        Method[] mtd = cls.getMethods();
        for (int i = 0; i < mtd.length; i++) {
            if (!mtd[i].getName().equals(mName)) {
                continue;
            }
            cValue = mtd[i].getParameterTypes();
        }
        return cValue;
    }
}
