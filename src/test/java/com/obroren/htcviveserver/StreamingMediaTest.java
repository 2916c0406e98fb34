/*
 * Runs Mbservice with mediatype 2 against a shadowed AudioRecord and reads its framed packets from
 * port 7008, with port 7007 connected alongside. Each start command toggles the stream. The first
 * start sends audio packets and the second closes the audio stream. After a third start, a viewer
 * that closes its audio socket turns the recorder off.
 */
package com.obroren.htcviveserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class StreamingMediaTest {

    @Test
    public void audioPacketsReachTheViewerUntilASecondStartTogglesOff() throws Exception {
        // Each read fills the request with bytes equal to their index in it and takes 20 ms, so
        // packets keep arriving at a steady pace.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) i;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Intent start = new Intent().putExtra("clientIp", "/127.0.0.1").putExtra("frameheight", "720")
                .putExtra("bitrate", "1024000").putExtra("fps", "30").putExtra("mediatype", "2").putExtra("EnableABR", "false");
        ServiceController<Mbservice> service = Robolectric.buildService(Mbservice.class, start).create();
        service.startCommand(0, 1);

        // Both media ports get a viewer although only the audio one is read; the try block closes
        // both.
        try (Socket audio = connect(7008); Socket video = connect(7007)) {
            // With a ten second timeout, a missing packet fails the test instead of blocking it.
            audio.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(audio.getInputStream());
            for (int packet = 0; packet < 3; packet++) {
                // Each packet starts with the 18-byte header that StreamingRulesTest checks: type
                // 1 for AUDIO, flag 0 for FRAME, a zero long, a zero int where video packets carry
                // their resolution, then the payload length.
                assertEquals("type AUDIO", 1, in.readUnsignedByte());
                assertEquals("flag FRAME", 0, in.readUnsignedByte());
                assertEquals(0, in.readLong());
                assertEquals(0, in.readInt());
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                // Bytes 7 and 200 match what the source wrote only if each payload holds at least
                // 201 bytes and begins at the start of a read.
                assertEquals((byte) 7, payload[7]);
                assertEquals((byte) 200, payload[200]);
            }

            // A second start with the same intent ends the stream; the loop discards whatever was
            // already sent until the socket reports end of stream or a reset.
            service.withIntent(start).startCommand(0, 2);
            try {
                while (true) {
                    in.readFully(new byte[4096]);
                }
            } catch (EOFException | java.net.SocketException closed) {
                // the stream closes
            }
        }

        // a viewer that closes the audio stream ends the recording
        service.withIntent(start).startCommand(0, 3);
        try (Socket audio = connect(7008); Socket video = connect(7007)) {
            audio.getInputStream().read();
            audio.close();
            // recorderon is polled up to 100 times at 50 ms, about five seconds, because the
            // recording may stop some time after the viewer closes.
            for (int i = 0; i < 100 && (boolean) ReflectionHelpers.getStaticField(AudioEncoder.class, "recorderon"); i++) {
                Thread.sleep(50);
            }
            assertFalse(ReflectionHelpers.getStaticField(AudioEncoder.class, "recorderon"));
        }
        service.withIntent(start).startCommand(0, 4);
    }

    /**
     * Tries up to 200 times at 50 ms, about ten seconds, so it does not matter when the service
     * starts listening; the return after fail is never reached.
     */
    static Socket connect(int port) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.io.IOException notYet) {
                Thread.sleep(50);
            }
        }
        fail("nothing listens on " + port);
        return null;
    }
}
