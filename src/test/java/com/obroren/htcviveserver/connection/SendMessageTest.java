/*
 * Checks that SendMessage delivers its text to the given address and port as one Java-serialized
 * String and then calls onSuccess. It also checks that onFail is called when nothing listens on
 * the port.
 */
package com.obroren.htcviveserver.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

    static class Outcome extends Callback {
        /**
         * The latch lets the test wait up to ten seconds for whichever callback runs, on any
         * thread; success is volatile and is set before the count-down.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean success;

        @Override
        public void onSuccess() {
            success = true;
            done.countDown();
        }

        @Override
        public void onFail() {
            done.countDown();
        }
    }

    @Test
    public void messageArrivesAsASerializedStringOrFails() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            Outcome sent = new Outcome();
            // The address is given with a leading slash, in the form InetAddress prints.
            new SendMessage("/127.0.0.1", listener.getLocalPort(), "frame:left", sent).execute();
            try (Socket socket = listener.accept()) {
                assertEquals("frame:left", new ObjectInputStream(socket.getInputStream()).readObject());
            }
            assertTrue(sent.done.await(10, TimeUnit.SECONDS));
            assertTrue(sent.success);
        }

        int closedPort;
        // A port that was bound and then closed refuses connections, so this send must fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        Outcome failed = new Outcome();
        new SendMessage("127.0.0.1", closedPort, "frame:left", failed).execute();
        assertTrue(failed.done.await(10, TimeUnit.SECONDS));
        assertTrue(!failed.success);
    }
}
