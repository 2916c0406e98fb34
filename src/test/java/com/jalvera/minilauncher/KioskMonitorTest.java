package com.jalvera.minilauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import headset.HeadsetSystem;

@RunWith(RobolectricTestRunner.class)
public class KioskMonitorTest {
    private static final String COURSE = "com.example.course";
    /**
     * An app the monitor is never told to allow, used to push the expected app out of the front.
     */
    private static final ComponentName OTHER_APP = new ComponentName("com.example.other", "com.example.other.Main");
    private HeadsetSystem headset;

    @Before
    public void setUp() {
        Classroom.resetApp();
        headset = new HeadsetSystem();
        headset.installPackage(MainService.DEFAULT_SCENE, 5);
        headset.installPackage(COURSE, 1);
        headset.front(HeadsetSystem.HOME);
    }

    @After
    public void tearDown() {
        Classroom.resetApp();
    }

    @Test
    public void kioskMonitorKeepsTheExpectedAppInFront() throws Exception {
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        // a pass with no task in front, as newer systems give for other apps' tasks
        shadowOf((ActivityManager) headset.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        // Lets monitor passes run while the task list is empty, before OTHER_APP appears in front.
        Thread.sleep(1700);
        headset.front(OTHER_APP);
        // not yet asked for the app list: the default scene, with an empty WTC start
        assertEquals(MainService.DEFAULT_SCENE, nextLaunched());
        assertEquals(MainService.DEFAULT_SCENE, Classroom.lastBroadcast(headset.app, "com.jalvera.WTC.START").getComponent().getPackageName());

        // Once connected, TOP_PACKAGE names the app to keep in front instead of the default scene.
        MainService.isConnectedToVCCP = true;
        MainService.TOP_PACKAGE = COURSE;
        assertEquals(COURSE, nextLaunched());

        // a course started by the default scene may stay in front; another app brings the scene back
        MainService.COURSE_PACKAGE = COURSE;
        headset.front(new ComponentName(COURSE, COURSE + ".MainActivity"));
        assertNothingLaunched();
        headset.front(OTHER_APP);
        assertEquals(MainService.DEFAULT_SCENE, nextLaunched());
        // Pushing the course out also clears COURSE_PACKAGE, so the course is not let back in on
        // its own.
        assertNull(MainService.COURSE_PACKAGE);

        // With OTHER_APP still in front, a set-up room and then a disabled monitor each stop any
        // launch.
        MainService.isRoomSetUp = true;
        assertNothingLaunched();
        MainService.isRoomSetUp = false;
        MainService.KioskModeMonitorEnable = false;
        assertNothingLaunched();

        // the monitor ends with the service
        MainService.KioskModeMonitorEnable = true;
        // Destroyed with every flag allowing launches and OTHER_APP in front, so any launch seen
        // afterwards would come from a monitor that outlived the service.
        service.destroy();
        assertNothingLaunched();
    }

    /**
     * Polls the started-activity queue for up to 5 s, 50 ms at a time.
     */
    private String nextLaunched() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(headset.app).getNextStartedActivity();
            if (started != null) {
                // the system brings it to the front
                headset.front(started.getComponent());
                drainLaunches();
                return started.getComponent().getPackageName();
            }
            Thread.sleep(50);
        }
        fail("nothing launched");
        return null;
    }

    /**
     * Sleeps 1.7 s, then empties every launch queued meanwhile, so the next check starts from an
     * empty queue.
     */
    private void drainLaunches() throws InterruptedException {
        Thread.sleep(1700);
        while (shadowOf(headset.app).getNextStartedActivity() != null) {
        }
    }

    /**
     * Two windows: the first discards launches already under way, and the second must add none.
     */
    private void assertNothingLaunched() throws InterruptedException {
        drainLaunches();
        Thread.sleep(1700);
        assertNull(shadowOf(headset.app).getNextStartedActivity());
    }
}
