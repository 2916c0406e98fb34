/*
 * Checks MainActivity's start-up with Robolectric. When MainService.isRunning is false, creating
 * the activity starts MainService; in either case the activity finishes at once, yet its start and
 * stop buttons still exist. The second test also clicks the buttons: stop sends a stop for
 * MainService, and start sends a start. tearDown clears isRunning because the flag is static and
 * would leak into the next test.
 */
package com.jalvera.minilauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        MainService.isRunning = false;
    }

    @Test
    public void openingStartsMainServiceAndCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.start_service_button));
        assertNotNull(activity.findViewById(R.id.stop_service_button));
    }

    @Test
    public void openedWhileRunningOnlyClosesAndButtonsStopAndStart() {
        // Set before create so the activity treats the service as running and starts nothing.
        MainService.isRunning = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        assertNull(app.getNextStartedService());
        assertTrue(activity.isFinishing());

        ((Button) activity.findViewById(R.id.stop_service_button)).performClick();
        assertEquals(MainService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

        // Cleared before the click so the start button acts as it would for a stopped service.
        MainService.isRunning = false;
        ((Button) activity.findViewById(R.id.start_service_button)).performClick();
        assertEquals(MainService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }
}
