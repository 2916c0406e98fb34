/*
 * Checks, one rule at a time, the rules behind streaming. It covers how Mbservice turns positional
 * arguments into Options, and how Size and DisplayManager pick a screen region from the frame
 * preference and the use5kHmd flag. It also covers how Device scales the video to the display, and
 * the big-endian packet header. Further tests cover how ScreenEncoder maps codec buffer flags to
 * packet flags, how its static adaptive settings follow a throughput, and how StreamingConnection
 * accepts only the expected address. Private members are reached through ReflectionHelpers, and
 * each test relies on Robolectric giving it a fresh application with empty shared preferences.
 */
package com.obroren.htcviveserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.IBinder;
import android.os.IInterface;

import com.obroren.htcviveserver.model.MediaPacket;
import com.obroren.htcviveserver.model.VideoPacket;
import com.obroren.htcviveserver.wrappers.DisplayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class StreamingRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the code under test reads, so edits here steer Size and
     * DisplayManager.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);

    /** A display service whose display 0 has the given size. */
    public static class FakeDisplayService implements IInterface {
        private final int width;
        private final int height;

        FakeDisplayService(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Every display id gets the same logical size; only logicalWidth and logicalHeight are set
         * on the returned info.
         */
        public android.view.DisplayInfo getDisplayInfo(int displayId) {
            android.view.DisplayInfo info = new android.view.DisplayInfo();
            info.logicalWidth = width;
            info.logicalHeight = height;
            return info;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    private static Options options(String... args) {
        // Calls the private static createOptions, passing the whole array as its single argument.
        return ReflectionHelpers.callStaticMethod(Mbservice.class, "createOptions", ClassParameter.from(String[].class, args));
    }

    @Test
    public void optionsArePositionalAndTheHeightRoundsDownToEight() {
        // The order is client address, height, bitrate, fps, mediatype and ABR flag. 725 rounds
        // down to 720, the multiple of eight below it, for both the maximum size and the screen
        // height.
        Options all = options("/127.0.0.1", "725", "2048000", "60", "1", "true");
        assertEquals(720, all.getMaxSize());
        assertEquals(720, all.getScreenHeight());
        assertEquals(2048000, all.getBitRate());
        assertEquals(60, all.getFps());
        assertEquals(1, all.getMediatype());
        assertTrue(all.isEnableAbr());
        // Missing trailing arguments leave bitrate and fps at 0 and ABR off; 480 is already a
        // multiple of eight and stays.
        Options some = options("/127.0.0.1", "480");
        assertEquals(480, some.getMaxSize());
        assertEquals(0, some.getBitRate());
        assertEquals(0, some.getFps());
        assertFalse(some.isEnableAbr());
    }

    @Test
    public void deviceRectFollowsTheFrameAndTheHmd() {
        Size size = new Size(1920, 1080);
        // No frame is stored yet in this test, so the rect covers the whole size.
        assertEquals(new Rect(0, 0, 1920, 1080), size.toRect(false, app));
        prefs.edit().putString("frame", "right_screen").commit();
        // right_screen selects a 1080 by 800 region inside the 1920 by 1080 size.
        assertEquals(new Rect(240, 360, 1320, 1160), size.toRect(false, app));
        // Passing true gives the whole size even with right_screen stored.
        assertEquals(new Rect(0, 0, 1920, 1080), size.toRect(true, app));
        prefs.edit().putString("frame", "LEFT_SCREEN").putBoolean("use5kHmd", true).commit();
        // With use5kHmd set, the region is 1995 by 1544 and reaches x 2315, beyond the 1920 width,
        // so the rect is not clipped to the size.
        assertEquals(new Rect(320, 440, 2315, 1984), size.toRect(false, app));
        assertTrue(size.use5kHmd(app));
    }

    @Test
    public void displaySizeFollowsTheFrameOptionAndDetectsThe5kHmd() {
        DisplayManager normal = new DisplayManager(new FakeDisplayService(2880, 1600));
        // A 2880 by 1600 display comes back whole and leaves use5kHmd unset.
        assertEquals(new Size(2880, 1600), normal.getDisplayInfo(app).getSize());
        assertFalse(prefs.getBoolean("use5kHmd", false));

        DisplayManager hmd5k = new DisplayManager(new FakeDisplayService(4896, 2448));
        // A 4896 by 2448 display makes getDisplayInfo store use5kHmd true as a side effect; with
        // no frame stored, its size comes back whole.
        assertEquals(new Size(4896, 2448), hmd5k.getDisplayInfo(app).getSize());
        assertTrue(prefs.getBoolean("use5kHmd", false));
        prefs.edit().putString("frame", "Half_Screen").commit();
        // On this display Half_Screen halves the width, 4896 to 2448, and left_screen then halves
        // both sides, giving 2448 by 1224.
        assertEquals(new Size(2448, 2448), hmd5k.getDisplayInfo(app).getSize());
        prefs.edit().putString("frame", "left_screen").commit();
        assertEquals(new Size(2448, 1224), hmd5k.getDisplayInfo(app).getSize());
    }

    @Test
    public void videoKeepsTheDeviceAspectInMultiplesOfEight() {
        // the default display here is 320x470
        Device device = new Device(options("/127.0.0.1", "240"), app);
        // The device size stays the display size; only the video size is scaled.
        assertEquals(new Size(320, 470), device.getScreenInfo().getDeviceSize());
        // A limit of 240 sets the height to 240 and scales the width by the same ratio: 240 × 320
        // / 470 ≈ 163.4, which becomes the multiple of eight 160.
        assertEquals(new Size(160, 240), device.getScreenInfo().getVideoSize());
        device.updateDeviceInfo(120);
        // updateDeviceInfo rescales the same device: 120 × 320 / 470 ≈ 81.7 gives 80 by 120.
        assertEquals(new Size(80, 120), device.getScreenInfo().getVideoSize());
        // A limit of 1080, above the 470 height, does not enlarge the video; 320 stays and 470
        // becomes 464, the multiple of eight below it.
        assertEquals(new Size(320, 464), new Device(options("/127.0.0.1", "1080"), app).getScreenInfo().getVideoSize());
    }

    @Test
    public void packetsAreFramedBigEndian() {
        // VIDEO is written as 0 and KEY_FRAME as 1. They are followed by the long, the 720 passed
        // last, the payload length 3 and the payload, all read big-endian, ByteBuffer's default
        // order.
        byte[] video = new VideoPacket(MediaPacket.Type.VIDEO, VideoPacket.Flag.KEY_FRAME, 0x0102030405060708L, new byte[]{9, 8, 7}, 720).toByteArray();
        ByteBuffer read = ByteBuffer.wrap(video);
        assertEquals(0, read.get());
        assertEquals(1, read.get());
        assertEquals(0x0102030405060708L, read.getLong());
        assertEquals(720, read.getInt());
        assertEquals(3, read.getInt());
        assertEquals(9, read.get());
        // Payload byte 9 follows two single bytes, an 8-byte long and two 4-byte ints, so the
        // header is 18 bytes.
        assertEquals(VideoPacket.HEADER_SIZE + 3, video.length);

        // The constructor without the last argument writes 0 where the video packet had 720; AUDIO
        // is written as 1 and FRAME as 0.
        ByteBuffer audio = ByteBuffer.wrap(new VideoPacket(MediaPacket.Type.AUDIO, VideoPacket.Flag.FRAME, 0, new byte[2]).toByteArray());
        assertEquals(1, audio.get());
        assertEquals(0, audio.get());
        audio.getLong();
        assertEquals(0, audio.getInt());
        assertEquals(2, audio.getInt());
    }

    @Test
    public void encoderFlagsChooseThePacketFlag() throws Exception {
        // The shadow encoder has 64-byte input and output buffers and copies each input to the
        // output unchanged, so each of the four inputs below comes back as one output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // Input i carries flags[i], and expected[i] is the packet flag it must produce: no flag
        // gives FRAME, KEY_FRAME gives KEY_FRAME, CODEC_CONFIG gives CONFIG and END_OF_STREAM
        // gives END.
        int[] flags = {0, MediaCodec.BUFFER_FLAG_KEY_FRAME, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, MediaCodec.BUFFER_FLAG_END_OF_STREAM};
        // The fourth argument, 720, is the value each packet carries at bytes 10 to 13.
        ScreenEncoder encoder = new ScreenEncoder(1024000, 60, 10, 720, false);
        encoder.streamVideo = true;
        BlockingQueue<byte[]> packets = ReflectionHelpers.getField(encoder, "packetQueue");
        VideoPacket.Flag[] expected = {VideoPacket.Flag.FRAME, VideoPacket.Flag.KEY_FRAME, VideoPacket.Flag.CONFIG, VideoPacket.Flag.END};
        for (int i = 0; i < flags.length; i++) {
            int index = codec.dequeueInputBuffer(1000);
            codec.getInputBuffer(index).put(new byte[]{(byte) i, 1, 2});
            codec.queueInputBuffer(index, 0, 3, i * 1000L, flags[i]);
        }
        // One encode call handles all four outputs, since all four packets are on packetQueue
        // afterwards; false means no rebuild was asked for.
        boolean rebuild = ReflectionHelpers.callInstanceMethod(encoder, "encode", ClassParameter.from(MediaCodec.class, codec));
        assertFalse(rebuild);
        for (VideoPacket.Flag flag : expected) {
            byte[] packet = packets.poll();
            assertNotNull(flag.name(), packet);
            // The flag byte equals the enum ordinal, so the order of the VideoPacket.Flag
            // constants is part of the wire format.
            assertEquals(flag.name(), flag.ordinal(), packet[1]);
            assertEquals(720, ByteBuffer.wrap(packet, 10, 4).getInt());
        }
    }

    @Test
    public void adaptiveModeFollowsTheThroughputOnlyWhenEnabled() {
        // Thresholds of 100, 200 and 300 kbps and a base of 720 are set in static state.
        ScreenEncoder.setSpeedThresholdsKbps(100, 200, 300, 720);
        // updateMediaConfig is static and acts on the state left by the latest constructor: after
        // a non-adaptive encoder, a throughput of 50 changes nothing.
        new ScreenEncoder(1024000, 30, 10, 720, false);
        ScreenEncoder.updateMediaConfig(50);
        assertMediaConfig(720, 30, false);

        new ScreenEncoder(1024000, 30, 10, 720, true);
        // Even in adaptive mode, a throughput of 0 changes nothing.
        ScreenEncoder.updateMediaConfig(0);
        assertMediaConfig(720, 30, false);
        ScreenEncoder.updateMediaConfig(50);
        // 50, below the 100 threshold, drops the resolution to 360 and asks for a rebuild; 150
        // returns to 720 and 250 climbs to 1080, each with the rebuild flag set.
        assertMediaConfig(360, 30, true);
        ScreenEncoder.updateMediaConfig(150);
        assertMediaConfig(720, 30, true);
        ScreenEncoder.updateMediaConfig(250);
        assertMediaConfig(1080, 30, true);
        // Cleared so that the next assertion reflects only the update for 400.
        ReflectionHelpers.setStaticField(ScreenEncoder.class, "resolutionUpdated", false);
        // 400, above 300, keeps 1080 and raises the frame rate from 30 to 60.
        ScreenEncoder.updateMediaConfig(400);
        // a frame rate change alone asks for no rebuild
        assertMediaConfig(1080, 60, false);
    }

    /**
     * Reads the three static fields that updateMediaConfig writes.
     */
    private static void assertMediaConfig(int resolution, int frameRate, boolean rebuild) {
        assertEquals(resolution, (int) ReflectionHelpers.getStaticField(ScreenEncoder.class, "resolution"));
        assertEquals(frameRate, (int) ReflectionHelpers.getStaticField(ScreenEncoder.class, "frameRate"));
        assertEquals(rebuild, ReflectionHelpers.getStaticField(ScreenEncoder.class, "resolutionUpdated"));
    }

    @Test
    public void streamConnectionAcceptsOnlyTheAddressThatAsked() throws Exception {
        assertNull(openWithClient("/127.0.0.2"));
        StreamingConnection connection = openWithClient("/127.0.0.1");
        assertNotNull(connection);
        // closeStreamingSocket closes the accepted socket that getChildSocket returns.
        connection.closeStreamingSocket();
        assertTrue(connection.getChildSocket().isClosed());
    }

    private static StreamingConnection openWithClient(String expected) throws Exception {
        int port;
        // Binding port 0 gets a free port from the system, which is released at once so open can
        // listen on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final int target = port;
        // The client retries up to 100 times at 20 ms until open is listening, then blocks reading
        // one byte, which keeps its socket open until the server closes it or sends something.
        Thread client = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                try (Socket socket = new Socket("127.0.0.1", target)) {
                    socket.getInputStream().read();
                    return;
                } catch (Exception notYet) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        // A daemon thread cannot keep the JVM running if its read never returns.
        client.setDaemon(true);
        client.start();
        // open accepts the client on port and returns a connection only when the client's address
        // string equals expected.
        return StreamingConnection.open(expected, port);
    }
}
