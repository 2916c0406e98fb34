package com.jalvera.minilauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.os.Looper;

import com.jalvera.minilauncher.clientconnectionmanager.Utils;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import headset.HeadsetSystem;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private static final String COURSE = "com.example.course";
    private HeadsetSystem headset;

    @Before
    public void setUp() {
        Classroom.resetApp();
        headset = new HeadsetSystem();
        headset.installPackage(MainService.DEFAULT_SCENE, 5);
        headset.installPackage("com.VeyondReality.Dcp.Vdb", 2);
        // Installed but expected missing from the recorded list, as the first test asserts.
        headset.installPackage(COURSE, 1);
        headset.front(HeadsetSystem.HOME);
        // the kiosk monitor of every MainService started in this process waits
        MainService.isRoomSetUp = true;
    }

    @After
    public void tearDown() {
        Classroom.resetApp();
    }

    /**
     * Each call creates and starts a new instance; static MainService state carries over from
     * earlier calls.
     */
    private ServiceController<MainService> start() {
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        controller.startCommand(0, 1);
        return controller;
    }

    @Test
    public void startRecordsDefaultsNotifiesAndConnects() {
        MainService service = start().get();
        assertTrue(MainService.isRunning);
        // The numbers given to installPackage come back as Long from the JSON object.
        JSONObject apps = Utils.getInstalledList(headset.app);
        assertEquals(5L, apps.get(MainService.DEFAULT_SCENE));
        assertEquals(2L, apps.get("com.VeyondReality.Dcp.Vdb"));
        assertFalse(apps.containsKey("com.VeyondReality.Dcp.Eye2"));
        assertFalse(apps.containsKey(COURSE));

        // Index 0: the connection state is the first broadcast the service sends.
        Intent state = shadowOf(headset.app).getBroadcastIntents().get(0);
        assertEquals("com.jalvera.CONNECT.STATE", state.getAction());
        assertEquals(MainService.DEFAULT_SCENE, state.getComponent().getPackageName());
        assertEquals("notConnect", state.getStringExtra("STATE"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NsdManager nsd = (NsdManager) headset.app.getSystemService(Context.NSD_SERVICE);
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_command._tcp.").size());
    }

    @Test
    public void kioskStatusLockAndUnlockOutliveARestart() throws Exception {
        ServiceController<MainService> controller = start();
        headset.app.sendBroadcast(new Intent("com.jalvera.kiosk_status").putExtra("command", "unlock"));
        // Runs the queued broadcast on the main looper so the receiver has acted before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainService.KioskModeMonitorEnable);
        Intent home = shadowOf(headset.app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        controller.destroy();
        assertFalse(MainService.isRunning);
        // Forced to true so that a false read after the restart can only come from the stored
        // setting.
        MainService.KioskModeMonitorEnable = true;
        start();
        assertFalse(MainService.KioskModeMonitorEnable);

        headset.app.sendBroadcast(new Intent("com.jalvera.kiosk_status").putExtra("command", "lock"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainService.KioskModeMonitorEnable);
        // The lock is also written to preferences, where a later start reads it.
        assertTrue(Utils.getPreferenceKioskMode(headset.app));
    }
}
