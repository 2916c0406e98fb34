/*
 * Holds a public permission string and private static strings for a package, scene, update action
 * and tag.
 */
package com.jalvera.minilauncher.clientconnectionmanager;

public class KioskHelper {
    public static final String HTCAPPS_PERMISSION = "com.htc.permission.APP_PLATFORM";
    /**
     * Not final, unlike the constants, so it can be reassigned.
     */
    private static String packageName = "com.htc.vive.kioskenabler";
    private static final String DEFAULT_SCENE = "com.jalvera.defaultscene";
    private static final String ACTION_COTA_INSTALL_COMPLETE = "com.htc.updater.COTA_INSTALL_COMPLETE";
    private static String nextPackage = "";
    private static String TAG = "clientCM";
}
