/*
 * Checks how the client finds and keeps its control-server session: registration after discovery,
 * ping and replies, battery change reports, reuse of a session when the same server resolves
 * again, and IPv4 validation. It also checks two other ways of getting a server address: a file on
 * external storage, and an HTTP lookup keyed by serial. Private methods of ClientConnectionManager
 * are called through ReflectionHelpers.
 */
package com.jalvera.minilauncher.clientconnectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Environment;

import com.jalvera.minilauncher.Classroom;
import com.jalvera.minilauncher.MainService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import controlserver.ControlServer;
import headset.HeadsetSystem;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private Classroom classroom;

    @Before
    public void connect() throws Exception {
        classroom = new Classroom();
    }

    @After
    public void tearDown() throws Exception {
        classroom.close();
    }

    @Test
    public void discoveredServerGetsRegisterPingsAndReplies() throws Exception {
        // The first line awaited after connecting is ping.
        classroom.await("ping"::equals);
        classroom.server.send("{\"api\":\"applist\"}");
        String reply = classroom.await("\"api\":\"applist\"");
        assertTrue(reply, reply.contains("\"modelname\""));
        assertTrue(MainService.isConnectedToVCCP);
        classroom.server.send("{\"api\":\"battery\"}");
        // await matches on a prefix; the direct reply carries battery as the number 80, while the
        // change report in the next test carries it as a string.
        assertEquals("{\"api\":\"battery\",\"battery\":80}", classroom.await("{\"api\":\"battery\",\"battery\":8"));
    }

    @Test
    public void deviceBatteryChangeIsReported() throws Exception {
        // Changing the battery pushes a report with no request from the server.
        classroom.headset.setBattery(55);
        classroom.await("{\"api\":\"battery\",\"battery\":\"55\"}"::equals);
    }

    @Test
    public void sameServerResolvedAgainKeepsTheSessionAndAnotherOneReplacesIt() throws Exception {
        NsdManager nsd = (NsdManager) classroom.headset.app.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(HeadsetSystem.SERVICE_NAME);
        found.setServiceType(HeadsetSystem.SERVICE_TYPE);
        // Reuses the resolve listener registered for the discovered service so that resolutions
        // can be replayed.
        NsdManager.ResolveListener listener = shadowOf(nsd).getResolveListeners(found).get(0);

        // Resolving the same host and port again must send no new register line; the server is
        // watched for 2 seconds in 100 ms polls.
        listener.onServiceResolved(resolved(classroom.server.port()));
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            String line = classroom.server.received.poll(100, TimeUnit.MILLISECONDS);
            assertFalse("a second session was opened", line != null && line.startsWith("register:"));
        }

        ControlServer other = new ControlServer(0);
        try {
            // A server on a different port replaces the session, so registration with the serial
            // arrives there within 15 seconds.
            listener.onServiceResolved(resolved(other.port()));
            assertEquals("register:" + Classroom.SERIAL, other.received.poll(15, TimeUnit.SECONDS));
        } finally {
            other.close();
        }
    }

    @Test
    public void ipv4AddressRules() {
        ClientConnectionManager ccm = classroom.ccm;
        // Valid means four decimal parts from 0 to 255, with no leading zeros and no surrounding
        // spaces; null is invalid.
        assertTrue(ccm.isValidInet4Address("127.0.0.1"));
        assertTrue(ccm.isValidInet4Address("255.255.255.0"));
        assertFalse(ccm.isValidInet4Address(null));
        assertFalse(ccm.isValidInet4Address("256.1.1.1"));
        assertFalse(ccm.isValidInet4Address("01.2.3.4"));
        assertFalse(ccm.isValidInet4Address("1.2.3"));
        assertFalse(ccm.isValidInet4Address("a.b.c.d"));
        assertFalse(ccm.isValidInet4Address("1.2.3.4 "));
    }

    @Test
    public void serverAddressFileGivesOnlyAValidAddress() throws Exception {
        assertNull(serverAddressFromFile());
        writeServerAddress("127.0.0.1\nignored");
        assertEquals("127.0.0.1", serverAddressFromFile());
        writeServerAddress("300.0.0.1");
        assertNull(serverAddressFromFile());
        writeServerAddress("classroom-server");
        assertNull(serverAddressFromFile());
    }

    @Test
    public void publicIpIsTheFirstEntryOfTheIpArray() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The fake lookup returns two IPs for the classroom serial, an empty array for EMPTY and
        // text that is not JSON for anything else.
        http.createContext("/api/getIp/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith("/" + Classroom.SERIAL) ? "{\"ip\":[\"127.0.0.2\",\"127.0.0.3\"]}"
                    : path.endsWith("/EMPTY") ? "{\"ip\":[]}" : "not json";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        try {
            // Passed as host:port, with no scheme.
            String server = "127.0.0.1:" + http.getAddress().getPort();
            // The first entry of the ip array wins, and both the empty array and the non-JSON body
            // give null.
            assertEquals("127.0.0.2", publicIp(server, Classroom.SERIAL));
            assertNull(publicIp(server, "EMPTY"));
            assertNull(publicIp(server, "OTHER"));
        } finally {
            http.stop(0);
        }
    }

    private NsdServiceInfo resolved(int port) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(HeadsetSystem.SERVICE_NAME);
        info.setServiceType(HeadsetSystem.SERVICE_TYPE);
        info.setHost(InetAddress.getByName("127.0.0.1"));
        info.setPort(port);
        return info;
    }

    private String serverAddressFromFile() {
        return ReflectionHelpers.callInstanceMethod(classroom.ccm, "getIpServerIP");
    }

    private String publicIp(String server, String serial) {
        return ReflectionHelpers.callInstanceMethod(classroom.ccm, "getPublicIp",
                ClassParameter.from(String.class, server), ClassParameter.from(String.class, serial));
    }

    /**
     * Writes serverAddress in the external storage root, the file that getIpServerIP reads.
     */
    private static void writeServerAddress(String text) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "serverAddress"))) {
            writer.write(text);
        }
    }
}
