/*
 * Drives the app under Robolectric the way a headset's Android system would. Setters seed the
 * serial, permissions, packages, battery, storage, server-address file and NSD server, and boot()
 * sends BOOT_COMPLETED before launching the app's launcher activity. pump() idles the main looper
 * and repeats until a round starts, stops or hands nothing: it builds or re-commands services kept
 * by class name, destroys stopped ones, starts or fronts activities, answers NSD listeners and
 * performs pending deletions, then prints broadcasts sent to other packages. handedNsd limits each
 * listener to one callback, and broadcastsSeen makes sure each broadcast is printed once.
 */
package headset;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

/**
 * Stand-in for the headset's Android system around the app, not a real device: it keeps the
 * packages, battery, storage and serial, boots the app, builds the services and activities the
 * app starts, keeps the task in front, plays the network service discovery and the package
 * installer, and prints what the app sends to other apps. Runs inside Robolectric, on its main
 * thread.
 */
public class HeadsetSystem {
    public static final String SERVICE_TYPE = "_command._tcp.";
    public static final String SERVICE_NAME = "CCS Device";
    public static final ComponentName HOME = new ComponentName("com.headset.home", "com.headset.home.Home");

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Object> handedNsd = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private int broadcastsSeen;
    private int startId;
    private String nsdHost;
    private int nsdPort;

    public void setSerial(String serial) {
        ShadowBuild.setSerial(serial);
    }

    /** The privileged permissions a headset gives this app. */
    public void grantPrivileged() {
        shadowApp.grantPermissions(android.Manifest.permission.INSTALL_PACKAGES,
                android.Manifest.permission.DELETE_PACKAGES);
    }

    /** Installs a package with a launcher activity. */
    public void installPackage(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = String.valueOf(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    public void setBattery(int level) {
        // Unlike Android's sticky ACTION_BATTERY_CHANGED, which also carries status, plugged,
        // health, voltage and temperature extras, this intent holds only level and scale, so
        // readers of the other extras get their defaults.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra("level", level);
        battery.putExtra("scale", 100);
        app.sendStickyBroadcast(battery);
    }

    /** The data folder's figures, from this machine's disk. */
    public void setStorageFromDisk() {
        File disk = new File(".").getAbsoluteFile();
        int block = 4096;
        ShadowStatFs.registerStats(Environment.getDataDirectory(),
                (int) Math.min(Integer.MAX_VALUE, disk.getTotalSpace() / block),
                (int) Math.min(Integer.MAX_VALUE, disk.getFreeSpace() / block),
                (int) Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / block));
    }

    /** The file of the public route. */
    public void writeServerAddress(String address) throws IOException {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "serverAddress"))) {
            writer.write(address + "\n");
        }
    }

    /** The control server that network service discovery finds. */
    public void setNsdServer(String host, int port) {
        nsdHost = host;
        nsdPort = port;
    }

    public void front(ComponentName component) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = component;
        task.baseActivity = component;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** Plays the package installer: a committed session is installed and reported. */
    public void watchInstaller() {
        final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        onInstallCommitted(sessionId -> {
            PackageInstaller.SessionInfo info = installer.getSessionInfo(sessionId);
            String packageName = info != null ? info.getAppPackageName() : null;
            System.out.println("[headset] package installer: session " + sessionId + " " + packageName);
            if (packageName != null) {
                // Unlike the real installer, which installs the committed APK with its own
                // version, this installs the session's app package name as version 1 and reads no
                // APK data. A session without an app package name is reported as
                // STATUS_FAILURE_INVALID.
                installPackage(packageName, 1);
            }
            sendInstallResult(sessionId, packageName != null ? PackageInstaller.STATUS_SUCCESS
                    : PackageInstaller.STATUS_FAILURE_INVALID, packageName);
        });
    }

    /** Calls the handler with each session the app commits. */
    public void onInstallCommitted(final IntConsumer handler) {
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int sessionId) { }
            @Override public void onBadgingChanged(int sessionId) { }
            @Override public void onActiveChanged(int sessionId, boolean active) { }
            @Override public void onProgressChanged(int sessionId, float progress) { }

            @Override
            public void onFinished(int sessionId, boolean success) {
                handler.accept(sessionId);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /** The installer's result broadcast for a session, as the commit's status receiver gets it. */
    public void sendInstallResult(int sessionId, int status, String packageName) {
        // Android delivers the result through the IntentSender the app passed to commit. Here, a
        // broadcast with this fixed action goes to the app's own package, so only a receiver for
        // this action gets it.
        Intent result = new Intent("com.android.packageinstaller.ACTION_INSTALL_COMMIT");
        result.setPackage(app.getPackageName());
        result.putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
        result.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
        result.putExtra(PackageInstaller.EXTRA_STATUS, status);
        app.sendBroadcast(result, android.Manifest.permission.INSTALL_PACKAGES);
    }

    /** BOOT_COMPLETED to the manifest's receivers, then a tap on the launcher icon. */
    public void boot() {
        front(HOME);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("[headset] tap on the icon: " + launch.getComponent().flattenToShortString());
        app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        pump();
    }

    /** One turn of the system: the main looper, then what the app asked for since the last turn. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean more = true;
        while (more) {
            more = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
                more = true;
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    System.out.println("[headset] service stopped: " + intent.getComponent().getShortClassName());
                    controller.destroy();
                }
                more = true;
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                startActivity(intent);
                more = true;
            }
            more |= handNsd();
            uninstallPending();
            shadowOf(Looper.getMainLooper()).idle();
        }
        printBroadcasts();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                System.out.println("[headset] service started: " + intent.getComponent().getShortClassName());
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            System.out.println("[headset] no such service " + name);
        }
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            if (!found.isEmpty()) {
                ActivityInfo info = found.get(0).activityInfo;
                component = new ComponentName(info.packageName, info.name);
            } else if (intent.hasCategory(Intent.CATEGORY_HOME)) {
                component = HOME;
            }
        }
        System.out.println("[headset] activity started: " + describe(intent)
                + (component != null ? " -> " + component.flattenToShortString() : ""));
        if (component == null) {
            return;
        }
        if (component.getPackageName().equals(app.getPackageName())) {
            try {
                Robolectric.buildActivity((Class<? extends android.app.Activity>) Class.forName(component.getClassName()), intent).setup();
            } catch (ClassNotFoundException e) {
                System.out.println("[headset] no such activity " + component);
            }
        } else {
            front(component);
        }
    }

    /** Carries out the deletions asked through PackageManager.deletePackage. */
    private void uninstallPending() {
        Map<String, ?> pending = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "pendingDeleteCallbacks");
        for (String packageName : new ArrayList<>(pending.keySet())) {
            // Android reports the outcome to the observer passed to deletePackage. Here, the
            // pending entry is removed and nothing is called back.
            pending.remove(packageName);
            packages.deletePackage(packageName);
            System.out.println("[headset] package uninstalled: " + packageName);
        }
    }

    /** Hands the discovery and resolve listeners the control server that discovery finds. */
    private boolean handNsd() {
        if (nsdHost == null) {
            return false;
        }
        boolean handed = false;
        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(SERVICE_NAME);
        found.setServiceType(SERVICE_TYPE);
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE)) {
            if (handedNsd.add(listener)) {
                System.out.println("[headset] discovery finds " + SERVICE_NAME);
                listener.onServiceFound(found);
                handed = true;
            }
        }
        for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(found)) {
            if (handedNsd.add(listener)) {
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(SERVICE_NAME);
                resolved.setServiceType(SERVICE_TYPE);
                try {
                    resolved.setHost(InetAddress.getByName(nsdHost));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                resolved.setPort(nsdPort);
                System.out.println("[headset] resolved " + nsdHost + ":" + nsdPort);
                listener.onServiceResolved(resolved);
                handed = true;
            }
        }
        return handed;
    }

    /** Prints each broadcast the app sent to another app. */
    private void printBroadcasts() {
        List<Intent> sent = shadowApp.getBroadcastIntents();
        for (; broadcastsSeen < sent.size(); broadcastsSeen++) {
            Intent intent = sent.get(broadcastsSeen);
            ComponentName target = intent.getComponent();
            if (target != null && !target.getPackageName().equals(app.getPackageName())) {
                System.out.println("[headset] broadcast to " + target.getPackageName() + ": " + describe(intent));
            }
        }
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new java.util.TreeSet<>(extras.keySet())) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }

    /**
     * Parses "am broadcast -a ACTION [--es KEY VALUE] [--ei KEY INT] [--ef KEY FLOAT] [--ez KEY
     * BOOL]" into the intent it sends.
     */
    public static Intent parseAmBroadcast(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length < 4 || !words[0].equals("am") || !words[1].equals("broadcast")) {
            throw new IllegalArgumentException("usage: am broadcast -a ACTION [--es|--ei|--ef|--ez KEY VALUE]...");
        }
        Intent intent = new Intent();
        for (int i = 2; i < words.length; i++) {
            String option = words[i];
            if (option.equals("-a")) {
                intent.setAction(words[++i]);
                continue;
            }
            if (i + 2 >= words.length) {
                throw new IllegalArgumentException("missing KEY VALUE after " + option);
            }
            String key = words[++i];
            String value = words[++i];
            switch (option) {
                case "--es": intent.putExtra(key, value); break;
                case "--ei": intent.putExtra(key, Integer.parseInt(value)); break;
                case "--ef": intent.putExtra(key, Float.parseFloat(value)); break;
                case "--ez": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                default: throw new IllegalArgumentException("unknown option " + option);
            }
        }
        return intent;
    }
}
