/*
 * Exercises the commands a classroom server sends over the session. Each command is written as one
 * line through Classroom.command, which returns the direct reply or null. Later asynchronous
 * reports are caught with Classroom.await, and outgoing intents with Classroom.broadcast. Cases
 * cover plain queries, malformed input, app start and stop, FTP downloads with progress and
 * cancel, silent and interactive installs, uninstall, scene commands routed to the default scene,
 * and kiosk settings. A fresh Classroom is built before each test and closed after it, and two
 * helpers build the download and install JSON so tests only pass the fields that vary.
 */
package com.jalvera.minilauncher.clientconnectionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.jalvera.minilauncher.Classroom;
import com.jalvera.minilauncher.InstallDirector;
import com.jalvera.minilauncher.MainService;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import controlserver.ControlServer;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * The download helper always puts this package in its package field, so tests use replace when
     * a different package is needed.
     */
    private static final String COURSE = "com.example.course";
    private Classroom classroom;
    /**
     * The app's internal files directory, where downloads land and where install looks for its
     * APKs.
     */
    private File files;

    @Before
    public void connect() throws Exception {
        classroom = new Classroom();
        files = classroom.headset.app.getFilesDir();
    }

    @After
    public void tearDown() throws Exception {
        classroom.close();
    }

    @Test
    public void queriesAreAnswered() throws Exception {
        // A line that is neither JSON nor a known text command gets no reply, while "send command"
        // is acknowledged directly.
        assertNull(classroom.command("hello"));
        assertEquals("ACK Send Command", classroom.command("send command"));
        // Recording version 3 for the course makes the applist map carry it as the string "3".
        Utils.setInstalledList(COURSE, "3", classroom.headset.app);
        JSONObject applist = new JSONObject(classroom.command("{\"api\":\"applist\"}"));
        assertEquals(Utils.getModel(), applist.getString("modelname"));
        assertEquals("3", new JSONObject(applist.getString("map")).getString(COURSE));
        // Answering an applist request is what marks the session as connected to the server.
        assertTrue(MainService.isConnectedToVCCP);
        assertEquals(80, new JSONObject(classroom.command("{\"api\":\"battery\"}")).getInt("battery"));
        int storage = new JSONObject(classroom.command("{\"api\":\"storage\"}")).getInt("storage");
        assertEquals(Utils.getAvailableInternalMemorySize(), storage);
        assertTrue(storage > 0);
        JSONObject info = new JSONObject(classroom.command("{\"api\":\"deviceInfo\"}"));
        assertEquals(80, info.getInt("battery"));
        // coba reads -1 here, the left controller level before any controller battery has been
        // reported.
        assertEquals(-1, info.getInt("coba"));
        assertEquals("stop", new JSONObject(classroom.command("{\"api\":\"downloadStatus\"}")).getString("downloadStatus"));
        ClientConnectionManager.controllerBatteryLevel = 70;
        // A coba request gets no direct reply; the report arrives later on the stream, pairing
        // left -1 with the right level 70 set just above.
        assertNull(classroom.command("{\"api\":\"coba\"}"));
        classroom.await("{\"api\":\"coba\",\"cobal\":\"-1\",\"cobar\":\"70\"}"::equals);
    }

    @Test
    public void badLinesLeaveTheSessionUp() throws Exception {
        // Through command, a line that is not JSON surfaces as JSONException, while an unknown api
        // simply returns null.
        try {
            classroom.command("not json");
            fail();
        } catch (JSONException expected) {
        }
        assertNull(classroom.command("{\"api\":\"unknown\"}"));
        // Sent straight from the server, the same bad lines must not end the session: the final
        // "send command" is still acknowledged after them.
        classroom.server.send("not json");
        classroom.server.send("{\"api\":\"unknown\"}");
        classroom.server.send("send command");
        classroom.await("ACK Send Command"::equals);
    }

    @Test
    public void startStopAndActionsGoToTheRightApp() throws Exception {
        // start replies with status 1 and makes the course the top package.
        JSONObject started = new JSONObject(classroom.command("{\"api\":\"start\",\"package\":\"" + COURSE + "\"}"));
        assertEquals(1, started.getInt("status"));
        assertEquals(COURSE, MainService.TOP_PACKAGE);

        // startaction goes out as a broadcast aimed at the top package, carrying the number as
        // action_number.
        classroom.command("{\"api\":\"startaction\",\"startaction\":\"4\"}");
        Intent action = classroom.broadcast("com.jalvera.customizeteach.ACTION");
        assertEquals(COURSE, action.getComponent().getPackageName());
        assertEquals("4", action.getStringExtra("action_number"));

        // stop replies with the default scene, makes it the top package, and broadcasts WTC.START
        // to it, a connect state, and the deviceNumber from the request.
        JSONObject stopped = new JSONObject(classroom.command("{\"api\":\"stop\",\"package\":\"" + COURSE + "\",\"deviceNumber\":\"12\"}"));
        assertEquals(MainService.DEFAULT_SCENE, stopped.getString("package"));
        assertEquals(MainService.DEFAULT_SCENE, MainService.TOP_PACKAGE);
        assertEquals(MainService.DEFAULT_SCENE, classroom.broadcast("com.jalvera.WTC.START").getComponent().getPackageName());
        assertEquals("connect", classroom.broadcast("com.jalvera.CONNECT.STATE").getStringExtra("STATE"));
        assertEquals("12", classroom.broadcast("com.jalvera.DEVICE.NUMBER").getStringExtra("NUMBER"));

        // The package name deviceID only republishes the device number, as numberChange does.
        JSONObject id = new JSONObject(classroom.command("{\"api\":\"start\",\"package\":\"deviceID\",\"deviceNumber\":\"5\"}"));
        assertEquals(1, id.getInt("status"));
        assertEquals("5", classroom.broadcast("com.jalvera.DEVICE.NUMBER").getStringExtra("NUMBER"));
        assertEquals(1, new JSONObject(classroom.command("{\"api\":\"numberChange\",\"deviceNumber\":\"6\"}")).getInt("status"));
        assertEquals("6", classroom.broadcast("com.jalvera.DEVICE.NUMBER").getStringExtra("NUMBER"));
    }

    @Test
    public void downloadReportsEachStepAndCanBeCancelled() throws Exception {
        // The FTP root holds a 300000-byte APK of random bytes and a 200 MiB file made with
        // setLength, large enough that its transfer is still running when it is cancelled.
        File served = Files.createTempDirectory("ftp").toFile();
        byte[] apk = new byte[300000];
        // The fixed seed of 1 gives the same file content on every run.
        new java.util.Random(1).nextBytes(apk);
        Files.write(new File(served, "course.apk").toPath(), apk);
        try (RandomAccessFile big = new RandomAccessFile(new File(served, "big.apk"), "rw")) {
            big.setLength(200L * 1024 * 1024);
        }
        // Port 0 lets the FTP server pick a free port, which is read back from its default
        // listener.
        FtpServer ftp = ControlServer.startFtp(0, "test", "classroom", served);
        try {
            int port = ((DefaultFtpServer) ftp).getListener("default").getPort();
            classroom.command(download("course.apk", apk.length, port));
            // reports arrive in any order: by value they rise to 100 in four steps or more
            java.util.TreeSet<Integer> percents = new java.util.TreeSet<>();
            // Reports can arrive out of order, so awaiting continues until 100 has been seen and
            // at least four distinct values are collected.
            while (!percents.contains(100) || percents.size() < 4) {
                percents.add(percent(classroom.await("\"apk\":\"course.apk\"")));
            }
            assertEquals(100, (int) percents.last());
            // The downloaded file must match the served one byte for byte.
            assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(new File(files, "course.apk").toPath())));

            classroom.command(download("big.apk", 200L * 1024 * 1024, port));
            // Matches a percent beginning with the digit 2, such as 2 or 25, which shows the
            // transfer is under way before it is cancelled.
            classroom.await("\"apk\":\"big.apk\",\"percent\":\"2");
            assertEquals("running", new JSONObject(classroom.command("{\"api\":\"downloadStatus\"}")).getString("downloadStatus"));
            classroom.command("{\"api\":\"cancelDownload\"}");
            // A cancel is reported as -1, and the partial file is removed, which is checked by
            // polling until it is gone.
            classroom.await("\"apk\":\"big.apk\",\"percent\":\"-1\"");
            Classroom.until(() -> !new File(files, "big.apk").exists());
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void downloadRules() throws Exception {
        // An APK already in files with the 10 bytes requested is reported as 100 without
        // contacting port 1.
        Files.write(new File(files, "have.apk").toPath(), new byte[10]);
        classroom.command(download("have.apk", 10, 1));
        classroom.await("\"percent\":\"100\"");

        // With the course already installed at the requested version 3, other.apk is also reported
        // as 100 without a transfer.
        classroom.headset.installPackage(COURSE, 3);
        Utils.setInstalledList(COURSE, "3", classroom.headset.app);
        classroom.command(download("other.apk", 10, 1));
        classroom.await("\"percent\":\"100\"");

        // A name containing .. under another package starts no download task.
        classroom.command(download("../escape.apk", 10, 1).replace(COURSE, "com.example.other"));
        assertNull(ServerCommandParser.getInstance().getDownloadTask());

        // Binding port 0 and closing the socket gives a port with nothing listening, so the
        // download fails and reports -1.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            free.close();
            classroom.command(download("none.apk", 10, free.getLocalPort()).replace(COURSE, "com.example.other"));
        }
        classroom.await("\"percent\":\"-1\"");
    }

    @Test
    public void installedSilentlyThenStatusAppListAndStorage() throws Exception {
        // With install permission granted and every committed session answered with success,
        // installation runs without the installer screen.
        classroom.headset.grantPrivileged();
        classroom.headset.onInstallCommitted(
                sessionId -> classroom.headset.sendInstallResult(sessionId, PackageInstaller.STATUS_SUCCESS, null));
        File apk = new File(files, "course.apk");
        Files.write(apk.toPath(), new byte[1000]);
        classroom.command(install("course.apk", COURSE, "3"));
        // A successful install reports status 1, then an applist containing the course and a
        // storage report, and the APK file is deleted.
        JSONObject status = new JSONObject(classroom.await("\"api\":\"install\""));
        assertEquals(1, status.getInt("status"));
        assertTrue(classroom.await("\"api\":\"applist\"").contains(COURSE));
        classroom.await("\"api\":\"storage\"");
        assertFalse(apk.exists());
    }

    @Test
    public void installRules() throws Exception {
        String self = classroom.headset.app.getPackageName();
        // With this app recorded at 1007002, a request for the lower 1007001 is refused with
        // status 0.
        Utils.setInstalledList(self, "1007002", classroom.headset.app);
        classroom.command(install("old.apk", self, "1007001"));
        assertEquals(0, new JSONObject(classroom.await("\"api\":\"install\"")).getInt("status"));

        // A name reaching outside files through .. is also refused with status 0.
        classroom.command(install("../outside.apk", COURSE, "3"));
        assertEquals(0, new JSONObject(classroom.await("\"api\":\"install\"")).getInt("status"));

        // When the installed version already matches, status 1 comes at once, even though no
        // course.apk exists.
        classroom.headset.installPackage(COURSE, 3);
        Utils.setInstalledList(COURSE, "3", classroom.headset.app);
        classroom.command(install("course.apk", COURSE, "3"));
        assertEquals(1, new JSONObject(classroom.await("\"api\":\"install\"")).getInt("status"));

        // without INSTALL_PACKAGES the installer screen opens on the shared file
        Files.write(new File(files, "next.apk").toPath(), new byte[100]);
        classroom.command(install("next.apk", "com.example.next", "1"));
        Intent view = shadowOf(classroom.headset.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The installer view opens on a content URI under the app's fileprovider authority, with
        // path files/next.apk.
        assertEquals("content://" + self + ".fileprovider/files/next.apk", view.getData().toString());
    }

    @Test
    public void uninstallReportsStatusAndAppList() throws Exception {
        classroom.headset.installPackage(COURSE, 3);
        Utils.setInstalledList(COURSE, "3", classroom.headset.app);
        // Uninstall replies with status 1 and then an applist without the course; pumping the
        // headset completes the removal.
        classroom.command("{\"api\":\"uninstall\",\"package\":\"" + COURSE + "\"}");
        assertEquals(1, new JSONObject(classroom.await("\"api\":\"uninstall\"")).getInt("status"));
        assertFalse(classroom.await("\"api\":\"applist\"").contains(COURSE));
        classroom.headset.pump();
        assertFalse(Utils.isPackageExisted(classroom.headset.app, COURSE));

        // An absent package still reports status 1.
        classroom.command("{\"api\":\"uninstall\",\"package\":\"com.example.absent\"}");
        assertEquals(1, new JSONObject(classroom.await("\"package\":\"com.example.absent\"")).getInt("status"));

        // normalUninstall opens the system delete screen with a package: URI.
        InstallDirector.normalUninstall(classroom.headset.app, "com.example.absent");
        Intent delete = shadowOf(classroom.headset.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.absent", delete.getDataString());
    }

    @Test
    public void wtcCommandsGoToTheDefaultScene() throws Exception {
        // startwtc broadcasts WTC.START to the default scene, carrying the scene id.
        classroom.command("{\"api\":\"startwtc\",\"package\":\"wtc1\",\"lastmodifieddate\":\"d1\",\"wtcscene\":\"s1\"}");
        Intent start = classroom.broadcast("com.jalvera.WTC.START");
        assertEquals(MainService.DEFAULT_SCENE, start.getComponent().getPackageName());
        assertEquals("s1", start.getStringExtra("wtcscene"));

        classroom.command("{\"api\":\"downloadwtc\",\"apk\":\"w.apk\",\"user\":\"u\",\"pass\":\"p\",\"port\":\"21\",\"package\":\"wtc1\",\"lastmodifieddate\":\"d1\"}");
        Intent download = classroom.broadcast("com.jalvera.WTC.FILE");
        assertEquals("download", download.getStringExtra("command"));
        assertEquals("127.0.0.1", download.getStringExtra("url"));
        assertEquals("21", download.getStringExtra("port"));

        // cancelWTCDownload and uninstallwtc reuse WTC.FILE, with the commands cancel and
        // uninstall.
        classroom.command("{\"api\":\"cancelWTCDownload\"}");
        assertEquals("cancel", classroom.broadcast("com.jalvera.WTC.FILE").getStringExtra("command"));
        classroom.command("{\"api\":\"uninstallwtc\",\"package\":\"wtc1\",\"lastmodifieddate\":\"d1\"}");
        Intent uninstall = classroom.broadcast("com.jalvera.WTC.FILE");
        assertEquals("uninstall", uninstall.getStringExtra("command"));
        assertEquals("wtc1", uninstall.getStringExtra("package"));
    }

    @Test
    public void contentAndPlayingModeGoToTheDefaultScene() throws Exception {
        classroom.command("{\"api\":\"sendstatus\",\"statusjson\":\"{}\"}");
        assertEquals("update_status", classroom.broadcast("com.jalvera.APPLIST").getStringExtra("command"));
        classroom.command("{\"api\":\"sendassets\",\"assetsjson\":\"[1]\"}");
        Intent assets = classroom.broadcast("com.jalvera.APPLIST");
        assertEquals("update_icon", assets.getStringExtra("command"));
        assertEquals("[1]", assets.getStringExtra("json"));
        assertEquals("127.0.0.1", assets.getStringExtra("url"));
        assertEquals(5000, assets.getIntExtra("port", 0));
        classroom.command("{\"api\":\"sendcontentjson\",\"contentjsonfile\":\"c.json\"}");
        assertEquals("c.json", classroom.broadcast("com.jalvera.APPLIST").getStringExtra("name"));

        MainService.TOP_PACKAGE = COURSE;
        // playingmode 0 is free and keeps the top package, while 1 is control and resets the top
        // package to the default scene.
        classroom.command("{\"api\":\"setplayingmode\",\"playingmode\":0}");
        assertEquals("free", classroom.broadcast("com.jalvera.APPLIST").getStringExtra("mode"));
        assertEquals(COURSE, MainService.TOP_PACKAGE);
        classroom.command("{\"api\":\"setplayingmode\",\"playingmode\":1}");
        assertEquals("control", classroom.broadcast("com.jalvera.APPLIST").getStringExtra("mode"));
        assertEquals(MainService.DEFAULT_SCENE, MainService.TOP_PACKAGE);
    }

    @Test
    public void kioskCommandsKeepTheSetting() throws Exception {
        // MainService's application context is set directly so the kiosk handlers have a context
        // for saving preferences.
        ReflectionHelpers.setStaticField(MainService.class, "mApplicationContext", classroom.headset.app);
        // The password is kept in MainService and broadcast as update_kiosk_pass, and
        // kioskmodeenable false turns off both the monitor flag and the saved preference.
        classroom.command("{\"api\":\"setkioskmodepassword\",\"kioskmodepass\":\"1234\",\"kioskmodeenable\":false}");
        assertEquals("1234", MainService.strKioskModePass);
        Intent pass = classroom.broadcast("com.jalvera.APPLIST");
        assertEquals("update_kiosk_pass", pass.getStringExtra("command"));
        assertEquals("1234", pass.getStringExtra("pass"));
        assertFalse(MainService.KioskModeMonitorEnable);
        assertFalse(Utils.getPreferenceKioskMode(classroom.headset.app));

        // setkioskmodeenable true turns both on again.
        classroom.command("{\"api\":\"setkioskmodeenable\",\"kioskmodeenable\":true}");
        assertTrue(MainService.KioskModeMonitorEnable);
        assertTrue(Utils.getPreferenceKioskMode(classroom.headset.app));
    }

    /**
     * Builds a download command with the credentials test and classroom that the FTP server above
     * accepts, the course as package, version "3", and size and port as bare numbers.
     */
    private static String download(String apk, long size, int port) {
        return "{\"api\":\"download\",\"apk\":\"" + apk + "\",\"size\":" + size + ",\"user\":\"test\",\"pass\":\"classroom\""
                + ",\"port\":" + port + ",\"package\":\"" + COURSE + "\",\"version\":\"3\"}";
    }

    /**
     * Builds an install command; version is sent as a string, so "1007001" is compared against the
     * recorded "1007002".
     */
    private static String install(String apk, String packageName, String version) {
        return "{\"api\":\"install\",\"apk\":\"" + apk + "\",\"package\":\"" + packageName + "\",\"version\":\"" + version + "\"}";
    }

    /**
     * The percent field is sent as a string, so it is parsed to an int here.
     */
    private static int percent(String line) throws JSONException {
        return Integer.parseInt(new JSONObject(line).getString("percent"));
    }
}
