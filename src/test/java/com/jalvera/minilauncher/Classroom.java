package com.jalvera.minilauncher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalvera.minilauncher.clientconnectionmanager.ClientConnectionManager;
import com.jalvera.minilauncher.clientconnectionmanager.ServerCommandParser;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import controlserver.ControlServer;
import headset.HeadsetSystem;

/**
 * Test fixture: the app on the headset stand-in, connected through network service discovery to
 * a loopback control server, as MainService joins them.
 */
public class Classroom implements AutoCloseable {
    public static final String SERIAL = "SN42";

    public final HeadsetSystem headset = new HeadsetSystem();
    public final ControlServer server;
    public final ClientConnectionManager ccm;

    public Classroom() throws Exception {
        resetApp();
        headset.setSerial(SERIAL);
        headset.setBattery(80);
        headset.setStorageFromDisk();
        server = new ControlServer(0);
        headset.setNsdServer("127.0.0.1", server.port());
        ccm = ClientConnectionManager.getInstance(headset.app);
        ccm.connectToServer();
        headset.pump();
        await(line -> line.equals("register:" + SERIAL));
    }

    /** Lines from the headset that no await has matched yet, oldest first. */
    private final List<String> unmatched = new ArrayList<>();

    /**
     * The first line from the headset that matches, among those not matched yet and then those
     * still to come, waiting up to 15 s while the system runs. The app sends each line from a
     * thread of its own, so lines sent one after another may arrive in any order.
     */
    public String await(Predicate<String> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            for (int i = 0; i < unmatched.size(); i++) {
                if (wanted.test(unmatched.get(i))) {
                    return unmatched.remove(i);
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("no such line from the headset; got " + unmatched);
            }
            String line = server.received.poll(20, TimeUnit.MILLISECONDS);
            if (line != null) {
                unmatched.add(line);
            }
            headset.pump();
        }
    }

    public String await(String part) throws InterruptedException {
        return await(line -> line.contains(part));
    }

    /** Runs the system until the condition holds, for up to 15 s. */
    public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    public String command(String json) throws Exception {
        return ServerCommandParser.getInstance().parseCommand(json, headset.app, ccm);
    }

    /** The last broadcast the app sent with this action. */
    public Intent broadcast(String action) {
        return lastBroadcast(headset.app, action);
    }

    public static Intent lastBroadcast(android.app.Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        fail("no broadcast " + action);
        return null;
    }

    @Override
    public void close() throws Exception {
        ccm.disconnectToServer();
        server.close();
        ReflectionHelpers.setStaticField(ClientConnectionManager.class, "HEARTBEAT_INTERVAL", 10000);
        ReflectionHelpers.setStaticField(ClientConnectionManager.class, "RETRY_INTERVAL", 10000);
        resetApp();
    }

    /** The app's process state as at a new start. */
    public static void resetApp() {
        ReflectionHelpers.setStaticField(ClientConnectionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ServerCommandParser.class, "instance", null);
        ClientConnectionManager.controllerBatteryLevel = -1;
        ClientConnectionManager.leftControllerBatteryLevel = -1;
        MainService.isRunning = false;
        MainService.isConnectedToVCCP = false;
        MainService.isRoomSetUp = false;
        MainService.KioskModeMonitorEnable = true;
        MainService.TOP_PACKAGE = MainService.DEFAULT_SCENE;
        MainService.COURSE_PACKAGE = null;
    }
}
