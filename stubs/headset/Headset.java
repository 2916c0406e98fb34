/*
 * run prepares HeadsetSystem from system properties, installs PlayingSound and boots the app, then
 * loops on one thread. A daemon thread copies standard input into a queue and adds quit at its
 * end. The loop polls that queue every 50 ms, sends each parsed broadcast, advances the main
 * looper 50 ms and calls pump. PlayingSound writes a 440 Hz tone into both channels and sleeps as
 * long as those frames play, 23 ms for 4096 bytes.
 */
package headset;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the headset (the Android device), not a real one: runs the app in Robolectric with
 * its own manifest and resources, boots it and plays the system around it (HeadsetSystem).
 * Standard input takes "am broadcast -a ACTION [--es|--ei|--ef|--ez KEY VALUE]..." and "quit".
 *
 * Settings (system properties): headset.serial (HEADSET0001); headset.nsd (host:port of the
 * control server that discovery finds; none by default); headset.serverAddress (written as the
 * file serverAddress of the public route; none by default); headset.packages (installed besides
 * the app, name:versionCode,...; com.jalvera.defaultscene:1); headset.battery (80).
 */
@RunWith(RobolectricTestRunner.class)
public class Headset {
    private static final int SAMPLE_RATE = 44100;
    private static final int BYTES_PER_FRAME = 4; // 16-bit stereo

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Headset.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        HeadsetSystem system = new HeadsetSystem();
        system.setSerial(System.getProperty("headset.serial", "HEADSET0001"));
        system.grantPrivileged();
        for (String entry : System.getProperty("headset.packages", "com.jalvera.defaultscene:1").split(",")) {
            String[] parts = entry.trim().split(":");
            system.installPackage(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
        }
        system.setBattery(Integer.getInteger("headset.battery", 80));
        system.setStorageFromDisk();
        String nsd = System.getProperty("headset.nsd");
        if (nsd != null) {
            int colon = nsd.lastIndexOf(':');
            system.setNsdServer(nsd.substring(0, colon), Integer.parseInt(nsd.substring(colon + 1)));
        }
        String serverAddress = System.getProperty("headset.serverAddress");
        if (serverAddress != null) {
            system.writeServerAddress(serverAddress);
        }
        ShadowAudioRecord.setSource(new PlayingSound());
        system.watchInstaller();
        system.boot();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread stdin = new Thread(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "stdin");
        stdin.setDaemon(true);
        stdin.start();

        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) {
                line = line.trim();
                if (line.equals("quit")) {
                    break;
                }
                if (!line.isEmpty()) {
                    try {
                        Intent broadcast = HeadsetSystem.parseAmBroadcast(line);
                        System.out.println("[headset] broadcasting " + HeadsetSystem.describe(broadcast));
                        system.app.sendBroadcast(broadcast);
                    } catch (IllegalArgumentException e) {
                        System.out.println("[headset] " + e.getMessage());
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            system.pump();
        }
        System.out.println("[headset] quit");
    }

    /** What the headset plays, as REMOTE_SUBMIX records it: a tone, delivered at the real rate. */
    static class PlayingSound implements ShadowAudioRecord.AudioRecordSource {
        private long frames;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            int count = size / BYTES_PER_FRAME;
            for (int i = 0; i < count; i++, frames++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * frames / SAMPLE_RATE));
                int at = offset + i * BYTES_PER_FRAME;
                data[at] = data[at + 2] = (byte) sample;
                data[at + 1] = data[at + 3] = (byte) (sample >> 8);
            }
            try {
                Thread.sleep(1000L * count / SAMPLE_RATE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return count * BYTES_PER_FRAME;
        }
    }
}
