/*
 * Connects to the control socket and sends AUTH. Only if the reply contains "Accepted" does it
 * send start, with its settings taken from system properties. It then opens daemon receiver
 * threads on 7008 and/or 7007, depending on mediatype; each tries to connect up to 50 times, 100
 * ms apart, and reads packets as a type byte, a flag byte, a long pts, an int resolution, an int
 * length and the payload into shared counters. After the set seconds it sends keepAlive, ADBR and
 * stop, then prints the totals.
 */
package viewer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the viewer on the PC that receives the headset's stream, not the real one. It
 * authenticates on the control socket, starts the stream, receives the video (7007) and audio
 * (7008) packets, printing a line for each, sends keepAlive and ADBR, then stop, and prints the
 * totals.
 *
 * Settings (system properties): viewer.host (127.0.0.1), viewer.port (4444), viewer.key
 * (KEY_PLACEHOLDER_01), viewer.height (720), viewer.fps (30), viewer.bitrate (1024000),
 * viewer.mediatype (2: 0 video, 1 audio, 2 both), viewer.abr (false), viewer.poor (800000),
 * viewer.average (3200000), viewer.good (4800000), viewer.frame (full_screen), viewer.flop (none;
 * Flop flips), viewer.seconds (5).
 */
public class Viewer {
    private static final String[] TYPES = {"VIDEO", "AUDIO"};
    private static final String[] FLAGS = {"FRAME", "KEY_FRAME", "CONFIG", "END"};

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("viewer.host", "127.0.0.1");
        int seconds = Integer.getInteger("viewer.seconds", 5);
        try (Socket control = new Socket(host, Integer.getInteger("viewer.port", 4444))) {
            PrintWriter out = new PrintWriter(control.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
            send(out, "{\"msg_type\":\"AUTH\",\"key\":\"" + System.getProperty("viewer.key", "KEY_PLACEHOLDER_01") + "\"}");
            String auth = reply(in);
            if (auth == null || !auth.contains("Accepted")) {
                System.out.println("[viewer] not accepted");
                return;
            }
            send(out, "{\"msg_type\":\"CMD\",\"cmd\":\"start\""
                    + ",\"height\":\"" + System.getProperty("viewer.height", "720") + "\""
                    + ",\"fps\":\"" + System.getProperty("viewer.fps", "30") + "\""
                    + ",\"bitrate\":\"" + System.getProperty("viewer.bitrate", "1024000") + "\""
                    + ",\"mediatype\":\"" + System.getProperty("viewer.mediatype", "2") + "\""
                    + ",\"EnableABR\":\"" + System.getProperty("viewer.abr", "false") + "\""
                    + ",\"poorSpeedThrshld\":\"" + System.getProperty("viewer.poor", "800000") + "\""
                    + ",\"avrageSpeedThrshld\":\"" + System.getProperty("viewer.average", "3200000") + "\""
                    + ",\"goodSpeedThrshld\":\"" + System.getProperty("viewer.good", "4800000") + "\""
                    + ",\"frame\":\"" + System.getProperty("viewer.frame", "full_screen") + "\""
                    + ",\"flopMode\":\"" + System.getProperty("viewer.flop", "") + "\"}");
            reply(in);
            int mediatype = Integer.parseInt(System.getProperty("viewer.mediatype", "2"));
            AtomicLong packets = new AtomicLong();
            AtomicLong bytes = new AtomicLong();
            if (mediatype == 1 || mediatype == 2) {
                receive(host, 7008, packets, bytes);
            }
            if (mediatype == 0 || mediatype == 2) {
                receive(host, 7007, packets, bytes);
            }
            Thread.sleep(seconds * 1000L);
            send(out, "{\"msg_type\":\"CMD\",\"cmd\":\"keepAlive\"}");
            reply(in);
            send(out, "{\"msg_type\":\"CMD\",\"cmd\":\"ADBR\",\"Throughput\":\"2000000\"}");
            reply(in);
            send(out, "{\"msg_type\":\"CMD\",\"cmd\":\"stop\"}");
            System.out.println("[viewer] control socket " + (in.readLine() == null ? "closed" : "open"));
            Thread.sleep(500);
            System.out.println("[viewer] total: " + packets.get() + " packets, " + bytes.get() + " payload bytes");
        }
    }

    private static void send(PrintWriter out, String line) {
        System.out.println("[viewer] > " + line);
        out.println(line);
    }

    private static String reply(BufferedReader in) throws Exception {
        String line = in.readLine();
        System.out.println("[viewer] < " + line);
        return line;
    }

    /** Connects to a stream port once the headset listens there, and prints each packet. */
    private static void receive(String host, int port, AtomicLong packets, AtomicLong bytes) {
        Thread thread = new Thread(() -> {
            Socket socket = null;
            for (int i = 0; i < 50 && socket == null; i++) {
                try {
                    socket = new Socket(host, port);
                } catch (Exception e) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
            }
            if (socket == null) {
                System.out.println("[viewer] nothing listens on " + port);
                return;
            }
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                System.out.println("[viewer] connected to " + port);
                while (true) {
                    int type = in.readUnsignedByte();
                    int flag = in.readUnsignedByte();
                    long pts = in.readLong();
                    int resolution = in.readInt();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    packets.incrementAndGet();
                    bytes.addAndGet(payload.length);
                    System.out.println("[viewer] " + port + ": " + TYPES[type] + " " + FLAGS[flag] + " pts=" + pts
                            + " resolution=" + resolution + " size=" + payload.length);
                }
            } catch (EOFException e) {
                System.out.println("[viewer] stream " + port + " closed");
            } catch (Exception e) {
                System.out.println("[viewer] stream " + port + " ended: " + e);
            }
        }, "viewer-" + port);
        thread.setDaemon(true);
        thread.start();
    }
}
