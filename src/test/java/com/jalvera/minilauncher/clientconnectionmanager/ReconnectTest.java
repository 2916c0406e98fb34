package com.jalvera.minilauncher.clientconnectionmanager;

import static org.junit.Assert.assertEquals;

import com.jalvera.minilauncher.Classroom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import controlserver.ControlServer;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    @Test
    public void serverThatGoesAwayIsRetriedUntilItIsBack() throws Exception {
        ReflectionHelpers.setStaticField(ClientConnectionManager.class, "HEARTBEAT_INTERVAL", 300);
        ReflectionHelpers.setStaticField(ClientConnectionManager.class, "RRETRY_INTERVAL", 300);
        try (Classroom classroom = new Classroom()) {
            classroom.server.close();
            // the first retries, to the server's address on the default port, find nothing there
            Thread.sleep(2000);
            ControlServer back = new ControlServer(3000);
            try {
                assertEquals("register:" + Classroom.SERIAL, back.received.poll(15, TimeUnit.SECONDS));
            } finally {
                back.close();
            }
        }
    }
}
