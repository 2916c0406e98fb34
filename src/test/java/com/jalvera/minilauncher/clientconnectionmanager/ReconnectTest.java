/*
 * Checks that the client keeps retrying a control server that is not there, both on the discovered
 * route and on the route through a server-address file and a public IP lookup. Retry intervals are
 * shortened through static fields so several attempts happen within the test's sleeps. Each test
 * then opens a server where the client is aiming and waits for its register line.
 */
package com.jalvera.minilauncher.clientconnectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalvera.minilauncher.Classroom;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import controlserver.ControlServer;
import headset.HeadsetSystem;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    @Test
    public void serverThatGoesAwayIsRetriedUntilItIsBack() throws Exception {
        // Heartbeat and retry are set to 300 ms so several attempts fail during the 2 second wait.
        ReflectionHelpers.setStaticField(ClientConnectionManager.class, "HEARTBEAT_INTERVAL", 300);
        ReflectionHelpers.setStaticField(ClientConnectionManager.class, "RETRY_INTERVAL", 300);
        try (Classroom classroom = new Classroom()) {
            classroom.server.close();
            // the first retries, to the discovered port, find nothing there
            Thread.sleep(2000);
            // A new server on the same port must receive registration within 15 seconds.
            ControlServer back = new ControlServer(classroom.server.port());
            try {
                assertEquals("register:" + Classroom.SERIAL, back.received.poll(15, TimeUnit.SECONDS));
            } finally {
                back.close();
            }
        }
    }

    @Test
    public void publicRouteRetriesUntilTheServerIsUpAndTheStopReleasesTheWakeLock() throws Exception {
        // Reset here because this test builds a HeadsetSystem directly instead of a Classroom.
        Classroom.resetApp();
        // Set to 100 ms here, and set to 11000 again in finally so later tests get that value.
        ReflectionHelpers.setStaticField(ClientConnectionManager.class, "PUBLIC_IP_RETRY_INTERVAL", 100);
        HeadsetSystem headset = new HeadsetSystem();
        headset.setSerial(Classroom.SERIAL);
        headset.writeServerAddress("127.0.0.1");
        HttpServer lookup = ControlServer.startLookup(80, "127.0.0.1");
        ClientConnectionManager ccm = ClientConnectionManager.getInstance(headset.app);
        try {
            ccm.connectToServer();
            // the first attempts find nothing on port 3000
            Thread.sleep(1500);
            ControlServer server = new ControlServer(3000);
            try {
                assertEquals("register:" + Classroom.SERIAL, server.received.poll(15, TimeUnit.SECONDS));
                // After disconnecting, the latest wake lock must no longer be held.
                ccm.disconnectToServer();
                assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            } finally {
                server.close();
            }
        } finally {
            lookup.stop(0);
            ReflectionHelpers.setStaticField(ClientConnectionManager.class, "PUBLIC_IP_RETRY_INTERVAL", 11000);
        }
    }
}
