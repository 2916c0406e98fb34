/*
 * Installs an APK file, either through a PackageInstaller session or, when the app lacks
 * INSTALL_PACKAGES, by handing the file to the system installer screen through a FileProvider
 * content URI. The static install entry point checks the file, runs init once to start a shared
 * handler thread and register a receiver, and then builds an instance that picks the path. On the
 * session path, initView reads package details by reflection and posts doPackageStage to the
 * install thread, which copies the file into a session and commits it with a broadcast
 * PendingIntent. The receiver routes the result back through sMapInstalling to onPackageInstalled.
 * Each instance counts itself in sInstanceCount, and closing the last one tries to tear down the
 * shared thread and receiver.
 */
package com.jalvera.minilauncher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionParams;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class InstallAppProgress {

    private static final String TAG = "InstallAppProgress";
    /**
     * The commit PendingIntent is built with this action and the receiver filters on it, so the
     * two must stay identical.
     */
    private static final String BROADCAST_ACTION = "com.android.packageinstaller.ACTION_INSTALL_COMMIT";
    /**
     * The receiver is registered with this permission, so only senders holding INSTALL_PACKAGES
     * can deliver to it.
     */
    private static final String BROADCAST_SENDER_PERMISSION = "android.permission.INSTALL_PACKAGES";

    /**
     * Maps a session id to the instance that staged it, so the commit result can be routed back.
     * Entries are added in doPackageStage, on the install thread, and removed in
     * onPackageInstalled, on either thread.
     */
    private static ConcurrentHashMap<Integer, InstallAppProgress> sMapInstalling = new ConcurrentHashMap<>();

    /**
     * Handles every commit result. A pending-user-action status only launches the system
     * confirmation activity, and the instance stays in sMapInstalling so the later final broadcast
     * for the same session still finds it. Any other status is adjusted and passed to the instance
     * mapped to the session id. Results for unmapped ids are dropped, including the MIN_VALUE
     * default used when the extra is missing.
     */
    private static final BroadcastReceiver sBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, Integer.MIN_VALUE /* defaultValue */);

            Log.d(TAG, "=>" + packageName + " : " + sessionId);
            Log.d(TAG, "=>" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));

            final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);

            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // STATUS_PENDING_USER_ACTION
                Intent confirmIntent = intent.getParcelableExtra(
                        Intent.EXTRA_INTENT);
                context.startActivity(confirmIntent);
            } else {
                // The legacy package manager code is read only to refine a conflict; it is
                // compared against INSTALL_FAILED_UPDATE_INCOMPATIBLE (-7).
                int legacyStatus = intent.getIntExtra("android.content.pm.extra.LEGACY_STATUS", Integer.MIN_VALUE);
                int errorCode = status;

                // Example: status 5 (conflict) with legacy code -7 becomes 107. A conflict with
                // any other legacy code, and every other status, passes through as the raw
                // PackageInstaller value.
                if (status == PackageInstaller.STATUS_FAILURE_CONFLICT
                        && legacyStatus == INSTALL_FAILED_UPDATE_INCOMPATIBLE) {
                    errorCode = ResultCallback.STATUS_FAILURE_CONFLICT_UPDATE_INCOMPATIBLE;
                }
                final InstallAppProgress installer = sMapInstalling.get(sessionId);
                if (installer != null) {
                    installer.onPackageInstalled(errorCode);
                }
            }
        }
    };
    private static Context sContext = null;

    /**
     * Runs once per lifecycle: a non-null sContext means the thread and receiver already exist.
     * tryDeinit clears sContext, so a later call builds both again.
     */
    static void init(Context ctx) {
        Log.i(TAG, "***  init: " + ctx);
        if (sContext != null) {
            Log.i(TAG, "already init ! ignore.");
            return;
        }
        sContext = ctx;
        // A single handler thread runs staging work off the caller's thread, one install after
        // another; tryDeinit quits its looper.
        sInstallThread = new HandlerThread("InstallThread");
        sInstallThread.start();
        sInstallHandler = new Handler(sInstallThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ACTION);
        sContext.getApplicationContext().registerReceiver(sBroadcastReceiver, filter, BROADCAST_SENDER_PERMISSION, null);
    }

    /**
     * Callback for installation operation result.
     */
    public interface ResultCallback {
        /**
         * Codes 0 to 7 and -1 use the same numbers as PackageInstaller's status values, so system
         * statuses reach callers unchanged; 106 and 107 are this class's own extensions.
         */
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_FAILURE = 1;
        public static final int STATUS_FAILURE_BLOCKED = 2;
        public static final int STATUS_FAILURE_ABORTED = 3;
        public static final int STATUS_FAILURE_INVALID = 4;
        public static final int STATUS_FAILURE_CONFLICT = 5;
        public static final int STATUS_FAILURE_STORAGE = 6;
        public static final int STATUS_FAILURE_INCOMPATIBLE = 7;
        public static final int STATUS_PENDING_USER_ACTION = -1;
        /**
         * An extended code for STATUS_FAILURE_CONFLICT,
         * used when the legacy status is INSTALL_FAILED_UPDATE_INCOMPATIBLE.
         */
        public static final int STATUS_FAILURE_CONFLICT_UPDATE_INCOMPATIBLE = 107;
        /**
         * An extended code for STATUS_FAILURE_STORAGE,
         * which indicates app can only be installed into the internal only storage.
         */
        public static final int STATUS_FAILURE_STORAGE_INTERNAL_ONLY_APK = 106;

        /**
         * Processes the result.
         * @param resultCode one of the constants defined above.
         */
        void done(int resultCode);
    }

    /**
     * -9999 marks a location not read yet. isInternalOnlyApk treats it, like any value other than
     * AUTO or PREFER_EXTERNAL, as internal-only.
     */
    private int installLocation = -9999;
    /**
     * May be null; onPackageInstalled then only unmaps and closes.
     */
    ResultCallback mCallback;
    /**
     * Stays 0 until doPackageStage creates a session.
     */
    int mSessionId;

    /**
     * A null path or a missing file reports STATUS_FAILURE to cb at once, without calling init.
     * Otherwise the result can come synchronously on the caller's thread, later on the install
     * thread, or from the receiver.
     */
    public static void install(Context context, String filePath, ResultCallback cb) {
        File file = null;
        if (filePath != null) {
            file = new File(filePath);
            if (!file.exists()) {
                file = null;
            }
        }
        Log.i(TAG, "install: " + filePath + ", exists=" + (file != null));
        if (file != null) {
            init(context);
            InstallAppProgress installer = new InstallAppProgress(cb);
            // Uri.fromFile gives a file scheme, so the scheme check in install(Uri) passes.
            installer.install(Uri.fromFile(file));
        } else {
            Log.e(TAG, "install file does not exist! " + filePath);
            if (cb != null) {
                cb.done(ResultCallback.STATUS_FAILURE);
            }
        }
    }

    /**
     * Accepts a null, file or package scheme; any other scheme reports INVALID through the
     * callback and then throws. Requires init to have run, because it reads sContext. Without
     * INSTALL_PACKAGES it falls back to the installer screen; with it, it takes the session path.
     */
    public void install(Uri mPackageURI) {
        Log.i(TAG, "install: " + mPackageURI);


        final String scheme = mPackageURI.getScheme();
        if (scheme != null && !"file".equals(scheme) && !"package".equals(scheme)) {
            onPackageInstalled(ResultCallback.STATUS_FAILURE_INVALID);
            throw new IllegalArgumentException("unexpected scheme " + scheme);
        }

        if(sContext.checkSelfPermission(android.Manifest.permission.INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Don't have INSTALL_PACKAGES");
            requestInstall(mPackageURI);
        } else {
            Log.d(TAG, "have INSTALL_PACKAGES!!!!");
            initView(mPackageURI);
        }
    }

    /**
     * Final step on every path. A storage failure becomes 106 when the location is internal-only.
     * Example: status 6 with installLocation INTERNAL_ONLY gives 106, while with AUTO it stays 6.
     */
    void onPackageInstalled(int errorCode) {
        if (ResultCallback.STATUS_FAILURE_STORAGE == errorCode
                && isInternalOnlyApk()
                ) {
            errorCode = ResultCallback.STATUS_FAILURE_STORAGE_INTERNAL_ONLY_APK;
        }
        Log.i(TAG, "onPackageInstalled: " + errorCode);
        if (mCallback != null)
            mCallback.done(errorCode);
        // The session is unmapped before close because close may call tryDeinit, which tears down
        // only when the map is empty.
        sMapInstalling.remove(mSessionId);
        close();
    }

    public static final int UID_UNKNOWN = -1;

    /**
     * Legacy package manager failure code that the receiver compares with the LEGACY_STATUS extra.
     */
    public static final int INSTALL_FAILED_UPDATE_INCOMPATIBLE = -7;

    private static Handler sInstallHandler;
    private static HandlerThread sInstallThread;


    /**
     * Each construction increments sInstanceCount and sets bInited; close undoes this exactly
     * once.
     */
    protected InstallAppProgress(ResultCallback cb) {
        sInstanceCount++;
        Log.i(TAG, "new InstallAppProgress: " + this + " : " + sInstanceCount);

        mCallback = cb;
        bInited = true;
    }

    boolean bInited = false;
    /**
     * bInited keeps the count from dropping twice when close runs both from onPackageInstalled and
     * from finalize. When the count reaches zero, tryDeinit attempts teardown.
     */
    protected void close() {
        if(bInited) {
            bInited = false;
            sInstanceCount--;
            Log.i(TAG, "close InstallAppProgress: " + this + " : " + sInstanceCount);
            if (sInstanceCount<=0)
                tryDeinit();
        }
        else {
            Log.i(TAG, "ignore: InstallAppProgress is closed: " + this + " : " + sInstanceCount);
        }
    }

    static int sInstanceCount = 0;


    /**
     * Returns the replace-existing flag (0x2) when the package manager knows the name, which
     * through MATCH_UNINSTALLED_PACKAGES includes uninstalled packages whose data was kept. It
     * returns 0 when the lookup throws NameNotFoundException.
     */
    int getInstallFlags(final String packageName) {
        final PackageManager packageManager = sContext.getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo(packageName,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES);
            if (pi != null) {
                return PackageManager_INSTALL_REPLACE_EXISTING;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return 0;
    }

    /**
     * Install flags are single bits meant to be combined with OR.
     */
    public static final int PackageManager_INSTALL_REPLACE_EXISTING = 0x00000002;
    public static final int PackageManager_INSTALL_INTERNAL = 0x00000010;
    public static final int PackageManager_INSTALL_EXTERNAL = 0x00000008;

    /**
     * True for every location except AUTO and PREFER_EXTERNAL, so UNSPECIFIED, INTERNAL_ONLY and
     * the -9999 initial value all count as internal-only.
     */
    private boolean isInternalOnlyApk() {
        return !((PackageInfo.INSTALL_LOCATION_AUTO == installLocation)
                || (PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL == installLocation));
    }

    /**
     * Opens the system installer activity on a content URI, so no session exists and the receiver
     * never reports on this path. For that reason it reports PENDING_USER_ACTION (-1) right after
     * starting the activity and closes the instance. Needs a FileProvider declared under the
     * authority below whose paths cover the file.
     */
    void requestInstall(Uri mPackageURI) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the installer screen open the content URI. NEW_TASK is needed
        // because sContext may not be an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // install it by startActivity Intent.ACTION_VIEW

        File apkPath = new File(mPackageURI.getPath());
        // Example: package com.jalvera.minilauncher gives the authority
        // com.jalvera.minilauncher.fileprovider.
        String AUTHORITY = sContext.getPackageName() + ".fileprovider";
        Log.w(TAG, "Request Install: " + AUTHORITY + " : " + apkPath);

        // If the file lies outside the provider's configured paths, getUriForFile throws
        // IllegalArgumentException, which reaches the caller of install before any result is
        // reported.
        Uri contentUri = FileProvider.getUriForFile(sContext, AUTHORITY, apkPath);
        Log.w(TAG, "Request Install: " + contentUri);

        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        sContext.startActivity(intent);

        onPackageInstalled(ResultCallback.STATUS_PENDING_USER_ACTION);
    }


    /**
     * Runs on the install thread. The id is mapped to this instance before any copying, so the
     * result broadcast can find it. An IOException abandons the session and reports
     * STATUS_FAILURE. The session object is closed in every case, and closing it does not cancel a
     * commit already made.
     */
    private void doPackageStage(PackageManager pm, PackageInstaller.SessionParams params, Uri mPackageURI) {
        PackageInstaller installer = pm.getPackageInstaller();
        PackageInstaller.Session session = null;
        try {
            final String packageLocation = mPackageURI.getPath();
            final File packageFile = new File(packageLocation);
            mSessionId = installer.createSession(params);

            // Example: a 200,000-byte file is copied in about four reads, three full 65,536-byte
            // chunks and one of 3,392 bytes, though a read may return fewer bytes.
            final byte[] buffer = new byte[65536];
            session = installer.openSession(mSessionId);
            Log.i(TAG, "mSessionId= " + mSessionId);
            sMapInstalling.put(mSessionId, this);

            // The session's stream opens first, so a failure there leaves no file stream open.
            final long sizeBytes = packageFile.length();
            // The name identifies this file within the session, and passing the length lets the
            // installer size its storage up front.
            final OutputStream out = session.openWrite("PackageInstaller", 0, sizeBytes);
            final InputStream in = new FileInputStream(packageFile);

            Method m=null;
            float total = 0;
            float last = 0;
            try {
                // If addProgress is missing, m stays null and the copy continues without progress
                // updates.
                m = session.getClass().getMethod("addProgress", float.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            try {
                int c;

                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                    if (sizeBytes > 0) {
                        // Each chunk reports its own fraction, not a running total: a 65,536-byte
                        // chunk of a 262,144-byte file reports 0.25. The sizeBytes > 0 check
                        // avoids dividing by zero for an empty file.
                        last = c/ (float) sizeBytes;
                        total += last;
                        if (m != null) {
                            try {
                                m.invoke(session, last);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // fsync makes sure the written bytes reach storage before the streams close and
                // the session is committed.
                session.fsync(out);
                Log.i(TAG, "session.fsync(out)");
            } finally {
                in.close();
                out.close();
            }

            // Create a PendingIntent and use it to generate the IntentSender
            Intent broadcastIntent = new Intent(BROADCAST_ACTION);
            PendingIntent pendingIntent;
            // Using the session id as the request code keeps each session's PendingIntent
            // distinct, so FLAG_UPDATE_CURRENT for one install does not replace another's.
            pendingIntent = PendingIntent.getBroadcast(
                    sContext,
                    mSessionId /*requestCode*/,
                    broadcastIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // commit returns at once; the outcome arrives later as a broadcast, possibly first as
            // PENDING_USER_ACTION.
            session.commit(pendingIntent.getIntentSender());
            Log.i(TAG, "session.commit");
        }
        catch (IOException e) {
            // A session that was not committed is abandoned, so the system drops what it staged.
            if (session != null) {
                session.abandon();
            }
            onPackageInstalled(ResultCallback.STATUS_FAILURE);
        }
        finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Prepares session parameters on the caller's thread, then posts the staging step. A package
     * scheme or an unreadable file reports INVALID without creating a session. Package name and
     * install location come from the hidden PackageParser, and installed size from PackageHelper,
     * both through reflection. If any of that throws, the size falls back to the APK length, and
     * values read before the failure remain set.
     */
    void initView(Uri mPackageURI) {
        final PackageManager pm = sContext.getPackageManager();

        if ("package".equals(mPackageURI.getScheme())) {
            Log.e(TAG, "doesn't support \"package\" Scheme: " + mPackageURI);
            onPackageInstalled(ResultCallback.STATUS_FAILURE_INVALID);
            return;
        }

        final SessionParams params = new SessionParams(SessionParams.MODE_FULL_INSTALL);

        // package detail
        String packageName = null;
        // Reset to UNSPECIFIED so that a failed parse still leaves a defined value, which
        // isInternalOnlyApk treats as internal-only.
        installLocation = PackageInfo.INSTALL_LOCATION_UNSPECIFIED;
        String abi = null;
        // check apkPath
        final File file = new File(mPackageURI.getPath());
        if (!file.canRead()) {
            Log.e(TAG, "!file.canRead()");
            onPackageInstalled(ResultCallback.STATUS_FAILURE_INVALID);
            return;
        }

        // The value -9999 shows in the log only when the installed size could not be calculated.
        long sizeBytes = -9999L;

        try {
            Class<?> packageParser = Class.forName("android.content.pm.PackageParser");
            Method parseMethod = packageParser.getMethod("parsePackageLite", File.class, int.class);
            Object packageLite = parseMethod.invoke(null, file, 0);
            Class<?> packageParserPackageLite = Class.forName("android.content.pm.PackageParser$PackageLite");
            Field packageName_field = packageParserPackageLite.getField("packageName");
            Field installLocation_field = packageParserPackageLite.getField("installLocation");
            packageName = (String) packageName_field.get(packageLite);
            installLocation = installLocation_field.getInt(packageLite);
            Log.i(TAG, packageName + "apk install location= " + installLocation);

            // When sForceInstallLocation is set, it replaces the manifest's location for every
            // install that follows.
            if(sForceInstallLocation != null) {
                Log.i(TAG, "apply sForceInstallLocation=" + sForceInstallLocation);
                installLocation = sForceInstallLocation;
            }
            else {
                isInternalOnlyApk();
            }

            params.setAppPackageName(packageName);
            params.setInstallLocation(installLocation);

            Class<?> packageHelper = Class.forName("com.android.internal.content.PackageHelper");

            // Calculate the package size (for installation with sufficient storage space checking)
            Method method = packageHelper.getMethod("calculateInstalledSize",
                    packageParserPackageLite, boolean.class, String.class);
            // Reads abiOverride from the newly built params, so the size calculation uses the
            // session's own override.
            Field abiOverride_field = SessionParams.class.getField("abiOverride");
            abiOverride_field.setAccessible(true);
            abi = (String)abiOverride_field.get(params);
            // Example: if calculateInstalledSize is missing, the catch block sets the size to
            // file.length(), for example 5,000,000 for a 5 MB APK.
            sizeBytes = (Long) method.invoke(null, packageLite, false, abi);
            params.setSize(sizeBytes);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot parse package " + file + ". Assuming defaults.");
            Log.e(TAG, "Cannot calculate installed size " + file + ". Try only apk size.");
            params.setSize(file.length());
        }
        Log.i(TAG, "params: packageName=" + packageName
                + ", installLocation=" + installLocation
                + ", abi=" + abi
                + ", size=" + sizeBytes
                + ", file.length=" + file.length()
        );

        // Posting keeps the blocking copy off the caller's thread. It also lines installs up on
        // the single install thread.
        sInstallHandler.post(new Runnable() {
            @Override
            public void run() {
                doPackageStage(pm, params, mPackageURI);
            }
        });
    }

    /**
     * Teardown happens only when no session is mapped and nothing is queued. Runnables posted with
     * post carry what 0, so hasMessages(0) also sees a queued staging task. Clearing sContext lets
     * the next init rebuild the thread and receiver.
     */
    static void tryDeinit() {
        boolean bInstalling = sInstallHandler.hasMessages(0);
        if(sMapInstalling.size()<=0 && !bInstalling) {
            if (sContext == null) {
                Log.w(TAG, "already deinit ! ignore.");
                return;
            }
            Log.i(TAG, "***  deinit: " + sContext);
            try {
                // An IllegalArgumentException from a receiver that is not registered is only
                // logged, so teardown continues.
                sContext.getApplicationContext().unregisterReceiver(sBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, e.getMessage());
            }

            // quitSafely lets messages that are already due run and then stops the thread; the
            // next init creates a new one.
            sInstallThread.getLooper().quitSafely();
            sContext = null;
        }
        else {
            Log.i(TAG, "already in progress! ignore deinit." + bInstalling);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Log.i(TAG, "finalize");
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Public and static, so a value set here applies to every later initView until it is reset to
     * null.
     */
    public static Integer sForceInstallLocation = null;
}
