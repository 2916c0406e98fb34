package com.obroren.htcviveserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.jalvera.minilauncher.streamingserver.StreamingServer;
import com.obroren.htcviveserver.connection.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class StreamingControlTest {
    /**
     * A full start command; its height, bitrate, mediatype, frame, flopMode and avrageSpeedThrshld
     * fields are each checked after it is sent by an authenticated viewer.
     */
    private static final String START = "{\"msg_type\":\"CMD\",\"cmd\":\"start\",\"height\":\"720\",\"fps\":\"30\",\"bitrate\":\"2048000\""
            + ",\"mediatype\":\"1\",\"EnableABR\":\"false\",\"poorSpeedThrshld\":\"100\",\"avrageSpeedThrshld\":\"200\""
            + ",\"goodSpeedThrshld\":\"300\",\"frame\":\"left_screen\",\"flopMode\":\"Flop\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void viewerAuthenticatesStartsKeepsAliveStopsAndIsReplaced() throws Exception {
        // connect below retries until the port accepts, so the test does not depend on when
        // listening begins.
        StreamingServer.getInstance(app).startServer();
        try (Socket viewer = connect()) {
            PrintWriter out = new PrintWriter(viewer.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(viewer.getInputStream()));
            out.println(START); // before AUTH: ignored
            out.println("{\"cmd\":\"start\"}"); // no msg_type: ignored
            out.println("{\"msg_type\":\"AUTH\",\"key\":\"KEY_OTHER\"}");
            // Each AUTH gets exactly one line back, and the ignored commands before it send
            // nothing; otherwise this readLine would see their reply instead.
            assertEquals("{\"msg_type\":\"AUTH\",\"response\":\"Rejected\"}", in.readLine());
            out.println(START); // after a rejected key: ignored
            out.println("{\"msg_type\":\"AUTH\",\"key\":\"KEY_PLACEHOLDER_07\"}");
            assertEquals("{\"msg_type\":\"AUTH\",\"response\":\"Accepted\"}", in.readLine());
            // Authentication alone starts no service: the shadow records started services in
            // order, and its queue is still empty here.
            assertNull(shadowOf(app).getNextStartedService());

            out.println("{\"msg_type\":\"CMD\"}"); // no cmd: ignored
            out.println(START);
            // The reply to start reuses the AUTH Accepted line; the CMD without cmd just before it
            // sent nothing back.
            assertEquals("{\"msg_type\":\"AUTH\",\"response\":\"Accepted\"}", in.readLine());
            Intent mbservice = shadowOf(app).getNextStartedService();
            assertEquals(Mbservice.class.getName(), mbservice.getComponent().getClassName());
            // clientIp is the viewer's address in InetAddress string form, with a leading slash
            // and no host name.
            assertEquals("/127.0.0.1", mbservice.getStringExtra("clientIp"));
            assertEquals("720", mbservice.getStringExtra("frameheight"));
            assertEquals("2048000", mbservice.getStringExtra("bitrate"));
            assertEquals("1", mbservice.getStringExtra("mediatype"));
            // flopMode Flop becomes ScreenFlip.flipVert in the static Server.FlipOpt, frame lands
            // in the MY_PREFS_NAME preferences and avrageSpeedThrshld in
            // ScreenEncoder.KbpsAverage.
            assertEquals(ScreenFlip.flipVert, Server.FlipOpt);
            assertEquals("left_screen", app.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE).getString("frame", null));
            assertEquals(200, (int) ReflectionHelpers.getStaticField(ScreenEncoder.class, "KbpsAverage"));

            out.println("{\"msg_type\":\"CMD\",\"cmd\":\"keepAlive\"}");
            assertEquals("{\"msg_type\":\"KPALIV\",\"response\":\"Accepted\"}", in.readLine());
            // ADBR carries a throughput figure and is answered with a CMD line, unlike keepAlive's
            // KPALIV.
            out.println("{\"msg_type\":\"CMD\",\"cmd\":\"ADBR\",\"Throughput\":\"5000\"}");
            assertEquals("{\"msg_type\":\"CMD\",\"response\":\"Accepted\"}", in.readLine());

            out.println("{\"msg_type\":\"CMD\",\"cmd\":\"stop\"}");
            // After stop the server closes the control socket, so readLine returns null instead of
            // blocking.
            assertNull(in.readLine());
            Intent stopped = null;
            // The stop may be recorded after the socket closes, so the stopped-service queue is
            // polled up to 100 times at 20 ms, about two seconds; a null after that fails at
            // getComponent.
            for (int i = 0; i < 100 && stopped == null; i++) {
                Thread.sleep(20);
                stopped = shadowOf(app).getNextStoppedService();
            }
            assertEquals(Mbservice.class.getName(), stopped.getComponent().getClassName());
        }

        // the video sender's close after the stop finds no viewer; a new viewer still replaces
        // the old one, whose thread ends, and a viewer's thread ends when it leaves
        TcpServerService.closeChildServers();
        // The Server and its ctrlSocketThread field are read by reflection so the test can join
        // each viewer's control thread.
        Server server = ReflectionHelpers.getStaticField(TcpServerService.class, "masterSrvrObj");
        Thread secondThread;
        try (Socket first = connect()) {
            // With a timeout, a first viewer that is never closed fails the readLine below instead
            // of hanging the test.
            first.setSoTimeout(5000);
            BufferedReader firstIn = new BufferedReader(new InputStreamReader(first.getInputStream()));
            // A different key from the one used above is also accepted, so more than one key
            // passes AUTH.
            new PrintWriter(first.getOutputStream(), true).println("{\"msg_type\":\"AUTH\",\"key\":\"KEY_PLACEHOLDER_02\"}");
            assertEquals("{\"msg_type\":\"AUTH\",\"response\":\"Accepted\"}", firstIn.readLine());
            Thread firstThread = ReflectionHelpers.getField(server, "ctrlSocketThread");
            try (Socket second = connect()) {
                // Merely connecting, before the second viewer sends any AUTH, closes the first
                // viewer's socket.
                assertNull(firstIn.readLine());
                PrintWriter out = new PrintWriter(second.getOutputStream(), true);
                out.println("{\"msg_type\":\"AUTH\",\"key\":\"KEY_PLACEHOLDER_01\"}");
                assertEquals("{\"msg_type\":\"AUTH\",\"response\":\"Accepted\"}",
                        new BufferedReader(new InputStreamReader(second.getInputStream())).readLine());
                // The replaced viewer's thread must end within five seconds.
                firstThread.join(5000);
                assertFalse(firstThread.isAlive());
                // The field now holds the second viewer's thread.
                secondThread = ReflectionHelpers.getField(server, "ctrlSocketThread");
            }
        }
        // Leaving the try blocks closed both sockets, so the second viewer's thread must end on
        // its own.
        secondThread.join(5000);
        assertFalse(secondThread.isAlive());
    }

    /**
     * Tries up to 100 times at 50 ms, about five seconds. The return after fail is never reached,
     * since fail always throws, but Java requires a return there.
     */
    private static Socket connect() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                return new Socket("127.0.0.1", 4444);
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
        fail("nothing listens on 4444");
        return null;
    }
}
