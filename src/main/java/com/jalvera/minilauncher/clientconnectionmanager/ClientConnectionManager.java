/*
 * Keeps one TLS connection from the device to a command server and reports device state over it as
 * JSON lines. connectToServer takes a wake lock and starts two searches: a background lookup of a
 * public address through a server listed in a file on external storage, and DNS-SD discovery,
 * where a resolved service with the expected name replaces the current connection. Each opened
 * socket gets a ClientRunnable. It registers with the device serial, starts a HeartBeatRunnable,
 * hands each received line to ServerCommandParser and writes back any reply. The send methods
 * write through the shared printWriter. When a session ends early or the server stays silent for
 * two heartbeat intervals, a RetryRunnable reconnects; socket, printWriter, the thread fields and
 * the connection flags are shared by all these threads.
 */
package com.jalvera.minilauncher.clientconnectionmanager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.jalvera.minilauncher.MainService;
import com.jalvera.minilauncher.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Date;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientConnectionManager {
    // Resources
    private static final String Connect_State = "com.jalvera.CONNECT.STATE";
    private static final String Connect_State_Extra = "STATE";
    private static final String Connect_State_Extra_NotConnect = "notConnect";
    private static final String Connect_State_Extra_Connect = "connect";

    private static final String DEFAULT_SCENE = "com.jalvera.defaultscene";
    private static final String DEFAULT_SCENE_RECEIVER = "com.advive.testaar.MyBroadcastReceiver";

    private static final String IPV4_REGEX =
            "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$";
    private static final Pattern IPv4_PATTERN = Pattern.compile(IPV4_REGEX);

    /**
     * Created on the first getInstance call and then reused, so only the Context passed on that
     * first call is ever kept.
     */
    private static ClientConnectionManager instance = null;
    private static String TAG = "clientCM";
    NsdManager.DiscoveryListener mDiscoveryListener;
    NsdManager.ResolveListener mResolveListener;
    PowerManager.WakeLock mWakeLock;
    /**
     * Static controller battery levels, -1 until assigned elsewhere; sendControllerBatteryLevel
     * sends both as strings, so an unset side goes out as "-1".
     */
    public static int controllerBatteryLevel = -1; //right controller
    public static int leftControllerBatteryLevel = -1;

    // Context
    private Context mContext;

    /**
     * Socket of the newest connection attempt. It is written by the public-address thread, the
     * resolve callback and RetryRunnable, and a session or heartbeat thread sets it to null only
     * while it still holds that thread's own socket.
     */
    private Socket socket;
    /**
     * Null until the first session starts, and sendCommand drops messages while it is null; each
     * new session replaces it and nothing here resets it to null when a session ends.
     */
    private PrintWriter printWriter;

    // Network
    private NsdManager mNsdManager;
    /**
     * A discovered service is resolved only when its type equals SERVICE_TYPE and its name equals
     * SERVICE_NAME exactly.
     */
    private String SERVICE_NAME = "CCS Device";
    private String SERVICE_TYPE = "_command._tcp.";
    private InetAddress hostAddress = null;
    /**
     * This is the port for the public-address path and the value closeConnection resets to; a
     * resolved NSD service, and a retry that reconnects to it, override it.
     */
    private int hostPort = 3000;
    /**
     * Last device battery level sent; starting at -1 means the first level the receiver gets
     * differs from it and is sent.
     */
    private int batteryLevel = -1;

    // Threads
    private Thread mThread;
    private Thread mHeartBeatThread;
    private Thread mRetryThread;
    /**
     * Sleep intervals in milliseconds, passed straight to Thread.sleep and, for the heartbeat,
     * doubled as the silence limit.
     */
    private static int HEARTBEAT_INTERVAL = 10000;
    private static int RETRY_INTERVAL = 10000;
    private static int PUBLIC_IP_RETRY_INTERVAL = 11000;

    /**
     * Address of the server last connected to or resolved, as a dotted string; RetryRunnable
     * reconnects to this address.
     */
    public String mServerIP = null;
    /**
     * Set when a socket to a resolved local service or a retry opens; while set, the
     * public-address path stops before connecting and stops retrying.
     */
    private boolean bConnectedToLocal = false;
    /**
     * Pairs connectToServer with disconnectToServer, so each wake lock acquire is matched by one
     * release and repeated calls do nothing.
     */
    private boolean bConnectedToServer = false;

    private ClientConnectionManager(Context context) {
        mContext = context;
    }

    public static ClientConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ClientConnectionManager(context);
        }
        return instance;
    }

    public String getServerIP() {
        return mServerIP;
    }

    /**
     * The percentage is sent as a string, e.g. 42 becomes "42"; a JSONException is only printed,
     * and the message is still sent with whatever keys were added before it.
     */
    public void sendDownloadAPKStatus(String downloadAPKName, int percentCompleted, String packageName, String versionCode) {
        JSONObject map = new JSONObject();
        try {
            map.put("api", "download");
            map.put("apk", downloadAPKName);
            map.put("percent", String.valueOf(percentCompleted));
            map.put("package", packageName);
            map.put("version", versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(map.toString());
    }

    public void sendAppList() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api", "applist");
            // The installed list is sent as its toString text inside the "map" field, not as a
            // nested JSON value.
            jsonObject.put("map", Utils.getInstalledList(mContext).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(jsonObject.toString());
    }

    public void sendStorage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api", "storage");
            jsonObject.put("storage", Utils.getAvailableInternalMemorySize());
            // Unlike most send methods, the send is inside the try, so a JSONException means
            // nothing is sent.
            sendCommand(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendInstallAPKStatus(String apkName, String version, String packageName, int status) {
        // Status 1 counts as a successful install: the package and version go into the installed
        // list first, so the app list sent afterwards already includes it.
        if (status == 1) {
            Utils.setInstalledList(packageName, version, mContext);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api", "install");
            jsonObject.put("apk", apkName);
            jsonObject.put("version", version);
            jsonObject.put("package", packageName);
            jsonObject.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(jsonObject.toString());
        // Only after a successful install do the app list and free storage follow the install
        // message.
        if (status == 1) {
            sendAppList();
            sendStorage();
        }
        Log.d(TAG, "app " + Utils.getInstalledList(mContext));
    }

    /**
     * Status 1 counts as a successful uninstall. The package is then removed from the installed
     * list before the message is sent, so the app list that follows no longer contains it.
     */
    public void sendUninstallAPKStatus(String packageName, int status) {
        if (status == 1) {
            Utils.removeInstalledList(packageName, mContext);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api", "uninstall");
            jsonObject.put("package", packageName);
            jsonObject.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(jsonObject.toString());
        // The app list and storage are sent whatever the status, so after a failed uninstall the
        // server still receives the current list.
        sendAppList();
        sendStorage();
        Log.d(TAG, "app " + Utils.getInstalledList(mContext));
    }

    /**
     * Called by batteryReceiver only when the level changes.
     */
    private void sendDeviceBatteryLevel(int batteryLevel) {
        JSONObject map = new JSONObject();
        try {
            map.put("api", "battery");
            map.put("battery", String.valueOf(batteryLevel));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(map.toString());
    }

    /**
     * Sends no uninstall message of its own, only the updated app list after removing the package.
     */
    public void sendWTCUninstallFinished(String packageName) {
        Utils.removeInstalledList(packageName, mContext);
        sendAppList();
    }

    public void sendWTCLoadEnd(String wtcscene, String contentID) {
        JSONObject map = new JSONObject();
        try {
            map.put("api", "runningwtcsceneStatus");
            map.put("wtcsceneid", wtcscene);
            map.put("wtccontentid", contentID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(map.toString());
    }

    //send progress percentage in int format
    public void sendWTCDownloadProgress(float progress, String packageName, String version, String apk) {
        JSONObject map = new JSONObject();
        try {
            map.put("api", "download");
            // The fraction is scaled and truncated: a progress of 0.456 becomes 45.6, cast to 45,
            // sent as "45".
            map.put("percent",  String.valueOf((int)(progress * 100)));
            map.put("package", packageName);
            map.put("version", version);
            map.put("apk", apk);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "send WTC download status " + map);
        sendCommand(map.toString());
    }

    public void sendControllerBatteryLevel() {
        try {
            JSONObject map = new JSONObject();
            // Left level goes under "cobal" and right level under "cobar".
            map.put("api", "coba");
            map.put("cobal", String.valueOf(leftControllerBatteryLevel));
            map.put("cobar", String.valueOf(controllerBatteryLevel));
            sendCommand(map.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendUserBI(String strUserBI) {
        try {
            JSONObject map = new JSONObject();
            map.put("api", "userbi");
            map.put("userbi", strUserBI);
            sendCommand(map.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; each message is written on its own new thread, so messages sent back to
     * back are not ordered by call order. Writes lock the writer object, as the heartbeat and
     * reply writes do, so whole lines don't interleave, and the writer's autoflush pushes each
     * println out.
     */
    private void sendCommand(final String command) {
        if (printWriter == null) {
            Log.d(TAG, "ccs not connected yet");
            return;
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                synchronized (printWriter) {
                    printWriter.println(command);
                }
            }
        });
        t.start();
    }

    public boolean isValidInet4Address(String ip) {
        if (ip == null) {
            return false;
        }
        if (!IPv4_PATTERN.matcher(ip).matches()) {
            return false;
        }
        String[] parts = ip.split("\\.");
        try {
            for (String s : parts) {
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) {
                    return false;
                }
                // Rejects forms such as "010" while still allowing a lone "0".
                if (s.length() > 1 && s.startsWith("0")) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Reads only the first line of "serverAddress" in the external storage root and returns it
     * only if it is a valid IPv4 address; a missing file, a read error or an invalid line gives
     * null, and null makes connectToPublicIp give up.
     */
    private String getIpServerIP() {
        String filename = Environment.getExternalStorageDirectory().getPath() + "/serverAddress";
        File file = new File(filename);
        if (file.exists()) {
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                String ip = bufferedReader.readLine();
                if (isValidInet4Address(ip)) {
                    return ip;
                } else {
                    Log.e(TAG, " not a valid ip " + ip);
                }
            } catch (FileNotFoundException e) {
                Log.d(TAG, "server file not found " + e);
            } catch (IOException e) {
                Log.d(TAG, "io exception " + e);
            }
        }
        return null;
    }

    //Request sent via HTTP GET requests with URLs of the format shown below
    //{serverIP}/api/getIp/{serial_number}
    private String getPublicIp(String serverIp, String sn) {
        // The request goes over plain HTTP to the address from the file, with the device serial as
        // the last path segment.
        String urlString = "http://" + serverIp + "/api/getIp/" + sn;
        URL url;
        HttpURLConnection http = null;
        String res = null;
        BufferedReader reader = null;
        try {
            url = new URL(urlString);
            http = (HttpURLConnection) url.openConnection();
            http.connect();
            InputStream stream = http.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            // The response lines are joined with "\n" and parsed as one JSON object, which must
            // hold an array "ip". A parse or I/O error, or an empty array, leaves res null, and
            // the caller keeps polling on null.
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                buffer.append(line + "\n");
            }
            Log.d(TAG, "get response " + buffer.toString());
            JSONObject jsonObject = new JSONObject(buffer.toString());
            JSONArray jsonArray = jsonObject.getJSONArray("ip"); //the first entry of the "ip" array is used
            if (jsonArray.length() > 0) {
                res = jsonArray.getString(0);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "response " + e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "response " + e);
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "response " + e);
            e.printStackTrace();
        } finally {
            // The connection is disconnected and the reader closed in every case, including after
            // an exception.
            if (http != null) {
                http.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Runs on its own thread so the file read, HTTP polling and sleeps stay off the caller's
     * thread; started by connectToServer and again by RetryRunnable.
     */
    private void connectToPublicIp() {
        // Resolve the public address through the server stored on external storage, then connect to it
        Thread t = new Thread(new Runnable() {
            public void run() {
                String serverIp = getIpServerIP();
                if (serverIp == null) {
                    Log.d(TAG, "not public ip version");
                    return;
                }
                Log.d(TAG, " " + serverIp);
                String gateIp = null;
                // Polls without limit. It sleeps PUBLIC_IP_RETRY_INTERVAL before every request,
                // including the first, until the lookup returns an address.
                while (gateIp == null) {
                    try {
                        Thread.sleep(PUBLIC_IP_RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    gateIp = getPublicIp(serverIp, Utils.getSerial());
                }
                // If discovery connected locally during the polling, the public address is dropped
                // without connecting.
                if(bConnectedToLocal) {
                    Log.d(TAG, " connect to local ready");
                    return;
                }
                // use gate ip for connecting
                Log.d(TAG, "public ip " + gateIp);
                // Retries every PUBLIC_IP_RETRY_INTERVAL until a socket opens or a local
                // connection appears.
                do {
                    // Writes the shared socket field, and on success starts a session on it, so
                    // ClientRunnable captures this socket.
                    socket = createClientSecureConnection(gateIp,hostPort);
                    if (socket != null) {
                        mServerIP =gateIp;
                        mThread = new Thread(new ClientRunnable());
                        mThread.start();
                    } else {
                        Log.e(TAG, "Connection failed");
                    }
                    // The sleep also follows a successful connect before the loop condition ends
                    // the loop.
                    try {
                        Thread.sleep(PUBLIC_IP_RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (socket == null && !bConnectedToLocal);
            }
        });
        t.start();
    }

    /**
     * The partial wake lock keeps the CPU running while the screen is off. The public-address
     * lookup and local discovery both start here, and a later local resolve closes whatever
     * connection the public path made.
     */
    public void connectToServer() {
        if (!bConnectedToServer) {
            bConnectedToServer = true;
            Log.i("minilauncher", " minilauncher starts V4+");
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
            mWakeLock.acquire();

            connectToPublicIp();

            mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
            mDiscoveryListener = new DiscoveryListener();
            mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        }
    }

    /**
     * Releases the wake lock taken in connectToServer, stops discovery and interrupts the session,
     * heartbeat and retry threads through closeConnection.
     */
    public void disconnectToServer() {
        if (bConnectedToServer) {
            bConnectedToServer = false;
            mWakeLock.release();
            if (mNsdManager != null) {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            }
            closeConnection();
        }
    }

    /**
     * Filters discovered services by type and then by name, and resolves only the one matching
     * both.
     */
    private class DiscoveryListener implements NsdManager.DiscoveryListener {
        public void onDiscoveryStarted(String regType) {
            Log.d(TAG, "Service discovery started");
        }

        public void onServiceFound(NsdServiceInfo service) {
            Log.d(TAG, "Service discovery success : " + service);
            Log.d(TAG, "Host = " + service.getServiceName());
            Log.d(TAG, "port = " + String.valueOf(service.getPort()));
            if (!service.getServiceType().equals(SERVICE_TYPE)) {
                Log.d(TAG, "Unknown Service Type: " + service.getServiceType());
            } else if (service.getServiceName().equals(SERVICE_NAME)) {
                Log.d(TAG, "Same machine: " + SERVICE_NAME);
                mResolveListener = new ResolveListener();
                mNsdManager.resolveService(service, mResolveListener);
            } else {
                Log.d(TAG, "Diff Machine : " + service.getServiceName());
            }
        }

        /**
         * A lost service restarts discovery only while no socket is open, and it uses a fresh
         * listener object for the new discovery.
         */
        public void onServiceLost(NsdServiceInfo service) {
            Log.d(TAG, "service lost = " + service);
            if (socket == null) {
                Log.d(TAG, "socket is null. rediscover service");
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                mDiscoveryListener = new DiscoveryListener();
                mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
            }
        }

        public void onDiscoveryStopped(String serviceType) {
            Log.i(TAG, "Discovery stopped: " + serviceType);
        }

        /**
         * Either failure stops discovery with this listener and does not restart it.
         */
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Discovery failed: Error code:" + errorCode);
            mNsdManager.stopServiceDiscovery(this);
        }

        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Discovery failed: Error code:" + errorCode);
            mNsdManager.stopServiceDiscovery(this);
        }
    }

    /**
     * Turns a resolved service into a connection, replacing the current one, or starts a
     * RetryRunnable if the socket cannot be opened.
     */
    private class ResolveListener implements NsdManager.ResolveListener {
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Log.e(TAG, "Resolve failed " + errorCode);
            Log.e(TAG, "serivce = " + serviceInfo);
        }

        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            Log.d(TAG, "Resolve Succeeded. " + serviceInfo);
            // A resolve of the host and port already in use keeps the current connection;
            // closeConnection sets hostAddress to null, so a resolve after it never matches here.
            if (serviceInfo.getHost().equals(hostAddress) && serviceInfo.getPort() == hostPort) {
                Log.d(TAG, "resolve same server as before");
                return;
            }

            // closeConnection runs before the new address and port are stored because it resets
            // both; it also interrupts the current session, heartbeat and retry threads.
            closeConnection();
            hostPort = serviceInfo.getPort();
            hostAddress = serviceInfo.getHost();
            mServerIP = hostAddress.getHostAddress();

            socket = createClientSecureConnection(hostAddress.getHostAddress(), hostPort);

            // On success a running download task is interrupted and cleared before the new session
            // starts. On failure, RetryRunnable keeps this resolved port and retries it after the
            // old session thread finishes.
            if (socket != null) {
                bConnectedToLocal = true;
                if(ServerCommandParser.getInstance().getDownloadTask() != null &&
                        ServerCommandParser.getInstance().getDownloadTask().getStatus() == AsyncTask.Status.RUNNING) {
                    ServerCommandParser.getInstance().getDownloadTask().interrupt();
                    ServerCommandParser.getInstance().clearDownloadTask();
                }
                mThread = new Thread(new ClientRunnable());
                mThread.start();
            } else {
                mRetryThread = new Thread(new RetryRunnable());
                mRetryThread.start();
                Log.e(TAG, "onServiceResolved createClientSecureConnection failed");
            }
        }
    }

    /**
     * Builds a trust store from the bundled BKS keystore and makes a TLS context that trusts only
     * its certificates, with no client key. createSocket(host, port) also connects, so a returned
     * socket is already connected. Any failure in loading, setup or connecting is logged and gives
     * null.
     */
    private Socket createClientSecureConnection(String hostAddress, int hostPort) {
        try (InputStream is = mContext.getResources().openRawResource(R.raw.keystore)) {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(null, null); // null param creates empty KeyStore
            keyStore.load(is, KEY_PASSWORD);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagerFactory.getTrustManagers(), null);
            SSLSocketFactory sslsocketfactory = context.getSocketFactory();
            SSLSocket sslsocket = (SSLSocket) sslsocketfactory.createSocket(hostAddress, hostPort);
            return sslsocket;
        } catch (Exception e) {
            Log.d(TAG, "createClientSecureConnection failed " + e);
            return null;
        }
    }

    /**
     * Runs one session over one socket: register, start the heartbeat, then read commands until
     * the stream ends or the thread is interrupted; cleanup follows and a "not connected"
     * broadcast is sent.
     */
    class ClientRunnable implements Runnable {
        // The session's own socket: by the time this session ends, the shared field may hold the
        // next session's.
        private final Socket sessionSocket = socket;

        public void run() {
            try {
                if (sessionSocket != null) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(sessionSocket.getInputStream()));
                    // Autoflushing writer on this session's socket; replacing the shared field
                    // points sendCommand at this session, and the first line sent registers the
                    // device serial.
                    printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sessionSocket.getOutputStream())), true);
                    printWriter.println("register:" + Utils.getSerial());
                    mHeartBeatThread = new Thread(new HeartBeatRunnable(printWriter, sessionSocket));
                    mHeartBeatThread.start();
                    // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
                    // current level at once and the first battery message follows soon after.
                    mContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    // readLine blocks and an interrupt does not unblock a socket read; the loop
                    // ends when the heartbeat closes the socket, which makes the read throw, or
                    // when the stream ends.
                    while (!Thread.currentThread().isInterrupted()) {
                        String read = bufferedReader.readLine();
                        Log.d(TAG, "receive: " + read);
                        // A null line means the server closed the stream; the thread interrupts
                        // itself so the loop condition ends the session.
                        if (read != null) {
                            try {
                                // An exception from the parser is logged and the session keeps
                                // reading; a non-null reply is written back under the writer's
                                // lock.
                                String result = ServerCommandParser.getInstance().parseCommand(read, mContext, instance);
                                if (result != null) {
                                    synchronized (printWriter) {
                                        printWriter.println(result);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Exception " + e);
                            }
                        } else {
                            Log.d(TAG, "receive null. server may be not reachable ");
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            } catch (SocketTimeoutException ste) {
                Log.e(TAG, "ClientRunnable " + ste);
            } catch (UnknownHostException e) {
                Log.e(TAG, "ClientRunnable " + e);
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "ClientRunnable " + e);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "ClientRunnable " + e);
            } finally {

                // Cleanup runs whether the session ended normally or by exception: stop a running
                // download, close this session's socket, and clear the shared field only if no
                // newer socket replaced it.
                if(ServerCommandParser.getInstance().getDownloadTask() != null &&
                        ServerCommandParser.getInstance().getDownloadTask().getStatus() == AsyncTask.Status.RUNNING) {
                    ServerCommandParser.getInstance().getDownloadTask().interrupt();
                    ServerCommandParser.getInstance().clearDownloadTask();
                }

                if (sessionSocket != null) {
                    try {
                        sessionSocket.close();
                        if (socket == sessionSocket) socket = null;
                    } catch (Exception e) {
                        Log.e(TAG, "ClientRunnable socket close " + e);
                    }
                }

                // The receiver is unregistered on each session end; an exception, for instance
                // when registration never happened, is ignored.
                try {
                    if (batteryReceiver != null) {
                        mContext.unregisterReceiver(batteryReceiver);
                    }
                } catch (Exception e) {
                    // receiver may not have been registered
                }
            }
            // Runs after cleanup: clears MainService's connection flag and broadcasts STATE
            // "notConnect" to the fixed component, with FLAG_INCLUDE_STOPPED_PACKAGES so a stopped
            // package still receives it.
            MainService.isConnectedToVCCP = false;
            Log.d(TAG, "ClientRunnable ended");
            Log.d(TAG, "send notconnect state");
            Intent intent = new Intent(Connect_State);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra(Connect_State_Extra, Connect_State_Extra_NotConnect);
            intent.setComponent(new ComponentName(DEFAULT_SCENE, DEFAULT_SCENE_RECEIVER));
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Waits for the current session thread to finish and closes its socket. It then clears the
     * local flag so the public-address path may run again. It retries mServerIP, on the port in use
     * when it was created, every RETRY_INTERVAL until a socket opens or the thread is interrupted.
     */
    class RetryRunnable implements Runnable {
        // closeConnection resets hostPort, so the port to retry is kept here.
        private final int port = hostPort;

        /**
         * Waiting for the old session first means its cleanup, including resetting the shared
         * socket, is finished before reconnecting; an interrupted wait is logged and the retry
         * goes on.
         */
        public void run() {
            if (mThread != null) {
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "RetryRunnable mThread.join " + e);
                    e.printStackTrace();
                }
            }

            try {
                // Closes whatever socket the shared field holds at this point, not just the failed
                // session's.
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {
                Log.d(TAG, "RetryRunnable close socket failed " + e);
                e.printStackTrace();
            }

            // Clearing the flag lets the public-address path connect again, running in parallel
            // with the loop below; either may write the shared socket.
            bConnectedToLocal = false;
            connectToPublicIp();
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // closeConnection interrupts any previous session, heartbeat or other retry
                    // thread before each new attempt.
                    closeConnection();
                    // Reconnects to mServerIP, which holds either the resolved local address or
                    // the public one, on the port captured at construction.
                    socket = createClientSecureConnection(mServerIP, port);
                    if (socket != null) {
                        hostPort = port;
                        bConnectedToLocal = true;
                        if(ServerCommandParser.getInstance().getDownloadTask() != null &&
                                ServerCommandParser.getInstance().getDownloadTask().getStatus() == AsyncTask.Status.RUNNING) {
                            ServerCommandParser.getInstance().getDownloadTask().interrupt();
                            ServerCommandParser.getInstance().clearDownloadTask();
                        }
                        Log.d(TAG, "RetryRunnable create ssl socket successful! ");
                        mThread = new Thread(new ClientRunnable());
                        mThread.start();
                        break;
                    } else {
                        Log.d(TAG, "RetryRunnable create ssl socket failed ");
                    }
                    // Sleep throws when the thread is interrupted, which ends the loop through the
                    // catch below, for example when a new resolve calls closeConnection.
                    Thread.sleep(RETRY_INTERVAL);
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "interrupt  RetryRunnable " + e);
            }
            Log.d(TAG, "RetryRunnable ended");
        }
    }

    /**
     * Resets the address and port so the next resolve is not taken for the same server, then
     * interrupts the threads. Sockets are not closed here; an interrupted heartbeat closes its own
     * session socket, which unblocks the session's read. The calling retry thread is left alone so
     * it doesn't interrupt its own loop.
     */
    private void closeConnection() {
        hostAddress = null;
        hostPort = 3000;

        if (mThread != null) {
            mThread.interrupt();
        }
        if (mHeartBeatThread != null) {
            mHeartBeatThread.interrupt();
        }
        if (mRetryThread != null && mRetryThread != Thread.currentThread()) {
            mRetryThread.interrupt();
        }
    }

    /**
     * Sends "ping" every HEARTBEAT_INTERVAL, the first one immediately. It ends on interrupt and
     * then closes its session's socket.
     */
    class HeartBeatRunnable implements Runnable {
        private PrintWriter pw;
        private Socket sessionSocket;

        public HeartBeatRunnable(PrintWriter pw, Socket sessionSocket) {
            this.pw = pw;
            this.sessionSocket = sessionSocket;
        }

        public void run() {
            try {
                // The first ping goes out before any sleep; an interrupt during the sleep leaves
                // through the catch, and one set between checks ends the loop at the condition.
                while (!Thread.currentThread().isInterrupted()) {
                    synchronized (pw) {
                        pw.println("ping");
                    }
                    Thread.sleep(HEARTBEAT_INTERVAL);
                    Date currentDate = new Date();
                    // Compares now against ServerCommandParser's last command time, with a limit
                    // of 20000 ms: a last command at 0 and a check at 25000 gives 25000 > 20000,
                    // so reconnecting starts.
                    if (currentDate.getTime() - ServerCommandParser.getInstance().getLastCommandTime().getTime() > HEARTBEAT_INTERVAL * 2) {
                        // No command from the server for two heartbeat intervals: drop the connection and retry
                        mThread.interrupt();
                        // The new RetryRunnable waits for the session thread to finish before
                        // reconnecting; interrupting the heartbeat field ends this loop at its
                        // next check.
                        mRetryThread = new Thread(new RetryRunnable());
                        mRetryThread.start();
                        mHeartBeatThread.interrupt();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d(TAG, "interrupt HeartBeatRunnable " + e);
            }

            // Closing this session's socket unblocks the session's pending read so its thread can
            // end; the shared field is cleared only if it still holds this socket.
            try {
                sessionSocket.close();
                if (socket == sessionSocket) socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "HeartBeatRunnable ended");
        }
    }

    /**
     * Level defaults to 0 when the extra is absent; only a level different from the last one sent
     * produces a battery message.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            if (batteryLevel != level) {
                batteryLevel = level;
                sendDeviceBatteryLevel(level);
            }
        }
    };

    /**
     * Password passed to KeyStore.load when reading the bundled keystore in
     * createClientSecureConnection.
     */
    private char[] KEY_PASSWORD = "KEYSTORE_PASSWORD".toCharArray();
}
