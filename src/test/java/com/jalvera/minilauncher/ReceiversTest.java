/*
 * Drives the app's broadcast receivers under Robolectric by sending intents into a simulated
 * headset, then checking which services start, which static fields on MainService and
 * ClientConnectionManager change, and which JSON lines reach a classroom control server. Tests
 * that need a live server session build a Classroom, and the others build only a HeadsetSystem.
 * After each broadcast the main looper is idled so the receiver has run before anything is
 * asserted. Static state is reset in tearDown so one test's flags do not leak into the next.
 */
package com.jalvera.minilauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvera.minilauncher.clientconnectionmanager.ClientConnectionManager;
import com.jalvera.minilauncher.clientconnectionmanager.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import headset.HeadsetSystem;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * Only tests that need a server session set this, so it stays null in the others.
     */
    private Classroom classroom;

    @After
    public void tearDown() throws Exception {
        // The null check is needed because the boot and room-setup tests never create a Classroom.
        if (classroom != null) {
            classroom.close();
        }
        // Called unconditionally because tests here assign static fields such as
        // MainService.isRunning directly.
        Classroom.resetApp();
    }

    @Test
    public void bootStartsMainServiceAndTheStreamingServer() throws Exception {
        HeadsetSystem headset = new HeadsetSystem();
        ShadowApplication app = shadowOf(headset.app);
        headset.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so idling it makes the receiver run before
        // the started-service queue is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedService pops requests in start order: MainService first, then
        // StreamingService.
        assertEquals(MainService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(StreamingService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // The START_SD action starts only StreamingService, and that intent is kept so it can be
        // started for real below.
        headset.app.sendBroadcast(new Intent("com.jalvera.minilauncher.START_SD"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent streaming = app.getNextStartedService();
        assertEquals(StreamingService.class.getName(), streaming.getComponent().getClassName());

        // Robolectric only records a start request, so the captured intent is started and the
        // headset pumped to actually run StreamingService, which posts its foreground notification
        // and opens its listener.
        headset.app.startService(streaming);
        headset.pump();
        assertNotNull(shadowOf(headset.service(StreamingService.class)).getLastForegroundNotification());
        Socket socket = null;
        // The listener comes up on another thread, so the connection is retried up to 100 times,
        // 50 ms apart, for about five seconds in all.
        for (int i = 0; i < 100 && socket == null; i++) {
            try {
                socket = new Socket("127.0.0.1", 4444);
            } catch (java.net.ConnectException notYet) {
                Thread.sleep(50);
            }
        }
        try (Socket control = socket) {
            PrintWriter out = new PrintWriter(control.getOutputStream(), true);
            // The PrintWriter autoflushes on println, so the AUTH line is sent before the single
            // reply line is read.
            out.println("{\"msg_type\":\"AUTH\",\"key\":\"KEY_PLACEHOLDER_01\"}");
            assertEquals("{\"msg_type\":\"AUTH\",\"response\":\"Accepted\"}",
                    new BufferedReader(new InputStreamReader(control.getInputStream())).readLine());
        }

        // With MainService marked running, package replacement must start only StreamingService;
        // the trailing assertNull proves the queue is then empty.
        MainService.isRunning = true;
        headset.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(StreamingService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertNull(app.getNextStartedService());
    }

    @Test
    public void wtcReportsAreForwardedToTheServer() throws Exception {
        classroom = new Classroom();
        // A progress of 0.456 is reported as "45": 45.6 is cut to a whole number, not rounded up.
        classroom.headset.app.sendBroadcast(new Intent("com.jalvera.WTC.DOWNLOAD_PROGRESS")
                .putExtra("progress", 0.456f).putExtra("package", "wtc1").putExtra("lastmodifieddate", "d1").putExtra("apk", "w.apk"));
        classroom.await("{\"api\":\"download\",\"percent\":\"45\",\"package\":\"wtc1\",\"version\":\"d1\",\"apk\":\"w.apk\"}"::equals);
        assertEquals("", Utils.getInstalledAppVersion("wtc1", classroom.headset.app));

        // Without a progress extra the broadcast counts as finished, so the report reads 100 and
        // d1 becomes the recorded version of wtc1.
        classroom.headset.app.sendBroadcast(new Intent("com.jalvera.WTC.DOWNLOAD_PROGRESS")
                .putExtra("package", "wtc1").putExtra("lastmodifieddate", "d1").putExtra("apk", "w.apk"));
        classroom.await("\"percent\":\"100\"");
        assertEquals("d1", Utils.getInstalledAppVersion("wtc1", classroom.headset.app));

        // After an uninstall success, the next applist sent to the server must no longer list
        // wtc1.
        classroom.headset.app.sendBroadcast(new Intent("com.jalvera.WTC.UNINSTALL_SUCCESS").putExtra("package", "wtc1"));
        assertFalse(classroom.await("\"api\":\"applist\"").contains("wtc1"));

        // LOAD_END maps wtcscene to wtcsceneid and package to wtccontentid in a
        // runningwtcsceneStatus report.
        classroom.headset.app.sendBroadcast(new Intent("com.jalvera.WTC.LOAD_END").putExtra("wtcscene", "s1").putExtra("package", "c1"));
        classroom.await("{\"api\":\"runningwtcsceneStatus\",\"wtcsceneid\":\"s1\",\"wtccontentid\":\"c1\"}"::equals);
    }

    @Test
    public void controllerBatteryAndUserBiAreReported() throws Exception {
        classroom = new Classroom();
        ShadowApplication app = shadowOf(classroom.headset.app);
        classroom.headset.app.sendBroadcast(new Intent("com.jalvera.defaultscene.CONTROLLER_BATTERY_INFO")
                .putExtra("RIGHT_BATTERY", 60).putExtra("LEFT_BATTERY", 40));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // MainService was not running: it and the streaming side are started first
        assertEquals(MainService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(StreamingService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // Right and left levels are stored in ClientConnectionManager statics even when the
        // service was not yet running.
        assertEquals(60, ClientConnectionManager.controllerBatteryLevel);
        assertEquals(40, ClientConnectionManager.leftControllerBatteryLevel);

        MainService.isRunning = true;
        // The single battery extra updates only the right level, so the report pairs the earlier
        // left 40 with the new 30.
        classroom.headset.app.sendBroadcast(new Intent("com.jalvera.defaultscene.CONTROLLER_BATTERY_INFO").putExtra("battery", 30));
        classroom.await("{\"api\":\"coba\",\"cobal\":\"40\",\"cobar\":\"30\"}"::equals);

        // The userBI text is forwarded as a JSON string value, so its inner quotes arrive escaped.
        classroom.headset.app.sendBroadcast(new Intent("com.jalvera.BI.UserBI").putExtra("userBI", "{\"score\":9}"));
        classroom.await("{\"api\":\"userbi\",\"userbi\":\"{\\\"score\\\":9}\"}"::equals);
    }

    @Test
    public void roomSetupAndCourseStart() {
        HeadsetSystem headset = new HeadsetSystem();
        // ShowBoundaryLost marks the room as set up, and EnterLobby clears the flag again.
        headset.app.sendBroadcast(new Intent("com.htc.vr.runtime.EVENT").putExtra("EventType", "ShowBoundaryLost"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(MainService.isRoomSetUp);
        headset.app.sendBroadcast(new Intent("com.htc.vr.launcher.EVENT").putExtra("EventType", "EnterLobby"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(MainService.isRoomSetUp);

        // A course package that is not installed records nothing and launches no activity.
        headset.app.sendBroadcast(new Intent("com.jalvera.DS.startCourse").putExtra("package", "com.example.absent"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(MainService.COURSE_PACKAGE);
        assertNull(shadowOf(headset.app).getNextStartedActivity());

        // Once the package is installed, the same broadcast records it as COURSE_PACKAGE and
        // launches its activity.
        headset.installPackage("com.example.course", 1);
        headset.app.sendBroadcast(new Intent("com.jalvera.DS.startCourse").putExtra("package", "com.example.course"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("com.example.course", MainService.COURSE_PACKAGE);
        assertEquals("com.example.course", shadowOf(headset.app).getNextStartedActivity().getComponent().getPackageName());
    }
}
