/*
 * Runs a TCP control server that serves one client at a time: the constructor starts an accept
 * thread, and each accepted socket gets a reader thread that passes every line to
 * parseClientMsgAndReply. A client must first send an AUTH message whose key is in mHashSet; only
 * then are CMD messages (start, stop, ADBR, keepAlive) acted on, which configure ScreenEncoder,
 * start or stop Mbservice and reply with a Gson-encoded RespModel line. A new connection first
 * drops the previous one, and a full stop needs the sockets closed as well as the stop flag set,
 * since the loops check the flag only between blocking calls.
 */
package com.obroren.htcviveserver.connection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obroren.htcviveserver.Mbservice;
import com.obroren.htcviveserver.ScreenEncoder;
import com.obroren.htcviveserver.ScreenFlip;
import com.obroren.htcviveserver.TcpServerService;
import com.obroren.htcviveserver.model.RespModel;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Core of the server thread
 * this takes care of all the communication with the client
 * Creates a listening socket on port self_port
 * listen's new connection if new clients wants to connect
 * Processes message received from client, eg. Key's Verify, Start streaming, Stop Streaming, throughput updates, keep alive
 * Send replies to client if any
 **/

public class Server {

    private static Context tcpContext = null;
    /**
     * Static count of open client connections, raised per accept and lowered in
     * closeChildConnection without going below zero.
     */
    private static int numClients = 0;
    /**
     * Volatile because it is written by the caller of setStopFlag and read by the accept and
     * reader threads.
     */
    private volatile boolean stop = false;
    private int self_port;
    private String self_ip_address = "";

    /**
     * Set by each start command: Flop gives flipVert, anything else None; it stays Auto until the
     * first start.
     */
    public static ScreenFlip FlipOpt = ScreenFlip.Auto;
    static String[] key_list = {"KEY_PLACEHOLDER_01", "KEY_PLACEHOLDER_02", "KEY_PLACEHOLDER_03", "KEY_PLACEHOLDER_04",
                    "KEY_PLACEHOLDER_05", "KEY_PLACEHOLDER_06", "KEY_PLACEHOLDER_07", "KEY_PLACEHOLDER_08",
                    "KEY_PLACEHOLDER_09", "KEY_PLACEHOLDER_10"};

    /**
     * Keys accepted by AUTH; the lookup is an exact, case-sensitive match against key_list.
     */
    static HashSet<String> mHashSet = new HashSet<String>(Arrays.asList(key_list));

    private final String TAG = "HVD_SRVR";
    private Socket ctrlSocket = null;
    /**
     * Volatile since the reader thread sets it and closeChildConnection, run from other threads,
     * clears it.
     */
    private volatile boolean authenticated = false;
    private ServerSocket accepterSocket = null;
    /**
     * Reader and writer are static and replaced on every accept, so replies from sendAuthResult
     * always go to the most recent connection.
     */
    private static BufferedReader msgReader = null;
    private static PrintWriter msgWriter = null;
    private Callback callback;
    private static String clientIp;
    private static String clientPort;
    private Thread ctrlSocketThread;
    private static Thread mainServer;

    public ServerSocket getServerSocket() {return accepterSocket;}

    public Thread getMasterThread(){return mainServer;}

    public Socket getChildSocket() {return ctrlSocket;}

    public int getClientPort() {return Integer.parseInt(clientPort);}

    public String getClientIp() {return clientIp;}

    /**
     * The ServerSocket is created on the new thread, so getServerSocket can still return null
     * right after this constructor returns.
     */
    public Server(Context context,String self_ip_address,int self_port){
        this.tcpContext = context;
        this.self_port = self_port;
        this.self_ip_address = self_ip_address;

        mainServer = new MainTcpServerThread();
        mainServer.start();
    }

    private class MainTcpServerThread extends Thread{
        @Override
        public void run() {
            try {
                accepterSocket = new ServerSocket(self_port);
                accepterSocket.setReuseAddress(true);
                Log.e(TAG,"Waiting for new connection");
                // Closing accepterSocket from closeServer makes the blocked accept throw, which
                // leaves the loop through the catch below and ends the thread.
                while (!stop && !accepterSocket.isClosed() ) {

                    Socket tempSocket = accepterSocket.accept();
                    clientIp = tempSocket.getInetAddress().toString();

                    Log.d(TAG, "Received a new connection from: " + tempSocket.getInetAddress().toString());

                    // only one client at a time: drop the previous one
                    if(numClients > 0){
                        TcpServerService.closeChildServers();
                    }
                    numClients++;
                    // Each new connection has to send AUTH again before its commands are accepted.
                    authenticated = false;
                    ctrlSocket = tempSocket;

                    clientIp = ctrlSocket.getInetAddress().toString();
                    msgWriter = new PrintWriter(ctrlSocket.getOutputStream(), true);
                    msgReader = new BufferedReader(new InputStreamReader(ctrlSocket.getInputStream()));
                    // ctrlSocket and msgReader must be assigned before this constructor runs,
                    // because CtrlSocketThread copies them into its own final fields as it is
                    // created.
                    ctrlSocketThread = new Thread(new CtrlSocketThread());
                    ctrlSocketThread.start();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    private class CtrlSocketThread extends Thread {
        // This connection's own socket and reader: a newer client replaces the shared fields.
        private final Socket socket = ctrlSocket;
        private final BufferedReader reader = msgReader;

        @Override
        public void run() {

            String clientMsg = null;

            // The stop flag is seen only between reads; a read blocked in readLine ends only when
            // the socket is closed, through the IOException branch.
            while (!stop) {

                if(socket != null && !socket.isClosed()) {
                    try {
                        if (reader != null && msgWriter != null) {
                            clientMsg = reader.readLine();
                            // the client closed its end: close ours, which ends this thread
                            if (clientMsg == null) {
                                // After this close, the next pass finds the socket closed and
                                // leaves through the else branch.
                                socket.close();
                                continue;
                            }
                            Log.v(TAG, "New message received from client, length: " + clientMsg.length());
                            // Runs on this reader thread, so messages from one client are handled
                            // one at a time in arrival order.
                            parseClientMsgAndReply(clientMsg);
                        } else {
                            Log.e(TAG, "msgReader/msgWriter closed.");
                        }
                    } catch (IOException e) {
                        // closed by a newer client or a stop, or broken: nothing more to read
                        Log.d(TAG, "error in socket server connection ");
                        break;
                    }
                }else{
                    Log.e("childSck","closed / is null: " );
                    break;
                }
            }
            
        }
    }

    /**
     * Used for every reply, not only AUTH ones; the writer was created with autoflush, so println
     * alone already sends the line and flush repeats it.
     */
    private static void sendAuthResult(RespModel authModel){
        String replyToClient = new Gson().toJson(authModel);
        Log.d("HVD_SVRJ", "sendAuthResult: " + replyToClient);
        msgWriter.println(replyToClient);
        msgWriter.flush();
    }

    /**
     * Expects one JSON object per line. Any exception from a missing field, a non-numeric number
     * string or a bad JSON document lands in the catch at the end, which only logs it: the
     * connection stays open and no reply is sent.
     */
    private void parseClientMsgAndReply(String RcvdMessage) {
        Log.e(TAG,"parseClientMsgAndReply called: ");
        try {
            JSONObject object = new JSONObject(RcvdMessage);

            if (!object.has("msg_type")) {
                Log.e(TAG, "Invalid message received: " + RcvdMessage);
                return;
            }

            String msg_type = object.getString("msg_type");
            if (msg_type.equalsIgnoreCase("AUTH")) {
                if (!object.has("key")) {

                    Log.e(TAG, "Invalid message received: " + RcvdMessage);
                    return;
                }

                String key = object.getString("key");

                RespModel respModel = new RespModel();
                respModel.setMsg_type("AUTH");
                if (mHashSet.contains(key)) {
                    // A later AUTH with a wrong key sets this back to false, so the connection
                    // then loses command access.
                    authenticated = true;
                    respModel.setResponse("Accepted");
                    sendAuthResult(respModel);
                } else {
                    authenticated = false;
                    respModel.setResponse("Rejected");
                    sendAuthResult(respModel);
                }

            } else if (msg_type.equalsIgnoreCase("CMD")) {

                Log.e(TAG, "received command");
                // CMD before a successful AUTH is dropped without any reply to the client.
                if (!authenticated) {
                    Log.e(TAG, "Command received before successful AUTH, ignoring");
                    return;
                }
                if (!object.has("cmd")) {
                    Log.e(TAG, "Invalid message received: " + RcvdMessage);
                    return;
                }

                // Intent for Mbservice
                Intent intent = new Intent(tcpContext, Mbservice.class);
                if (object.getString("cmd").equalsIgnoreCase("start")) {

                    Log.e(TAG, "parseClientMsgAndReply: start command rcvd ");
                    // The thresholds are applied before the remaining fields are read, so a start
                    // message that lacks, say, frame still changes ScreenEncoder and FlipOpt but
                    // throws before startService and before any reply.
                    int poor = Integer.parseInt(object.getString("poorSpeedThrshld"));
                    int average = Integer.parseInt(object.getString("avrageSpeedThrshld"));
                    int good = Integer.parseInt(object.getString("goodSpeedThrshld"));
                    int defaultResolution = Integer.parseInt(object.getString("height"));
                    ScreenEncoder.setSpeedThresholdsKbps(poor, average, good, defaultResolution);


                    intent.putExtra("clientIp", this.getClientIp());
                    intent.putExtra("EnableABR", object.getString("EnableABR"));
                    intent.putExtra("frameheight", object.getString("height"));
                    intent.putExtra("fps", object.getString("fps"));
                    intent.putExtra("bitrate", object.getString("bitrate"));
                    intent.putExtra("mediatype", object.getString("mediatype"));

                    String flopMode = "";

                    if (object.has("flopMode")) {
                        flopMode = object.getString("flopMode");
                    }

                    // Exact, case-sensitive match; an absent flopMode stays empty and so selects
                    // None.
                    if (flopMode.equals("Flop")) {
                        FlipOpt = ScreenFlip.flipVert;
                    } else {
                        FlipOpt = ScreenFlip.None;
                    }

                    Log.e("FRAME_VALE", object.getString("frame") + "  OK");
                    // The frame value is passed through shared preferences instead of the intent,
                    // and apply writes it asynchronously.
                    SharedPreferences.Editor editor = tcpContext.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE).edit();
                    editor.putString("frame", object.getString("frame"));
                    editor.apply();

                    Log.e(TAG, "starting service and sending start reply");
                    tcpContext.startService(intent);
                    //respond with start
                    Log.e(TAG, "sending start reply");
                    RespModel respModel = new RespModel();
                    // The start acknowledgement is sent with msg_type AUTH, not CMD, so clients
                    // must accept AUTH Accepted as the reply to start.
                    respModel.setMsg_type("AUTH");
                    respModel.setResponse("Accepted");
                    sendAuthResult(respModel);

                } else if (object.getString("cmd").equalsIgnoreCase("stop")) {
                    Log.e(TAG, "parseClientMsgAndReply: stop command rcvd ");
                    // Closes this very connection and stops Mbservice; no reply is sent, and the
                    // reader thread then ends when its socket is closed.
                    TcpServerService.closeChildServers();
                } else if (object.getString("cmd").equalsIgnoreCase("ADBR")) {
                    // Throughput arrives as a string and is parsed to an int before being passed
                    // to ScreenEncoder.
                    ScreenEncoder.updateMediaConfig(Integer.parseInt(object.getString("Throughput")));

                    // sending confirmation
                    RespModel respModel = new RespModel();
                    respModel.setMsg_type("CMD");
                    respModel.setResponse("Accepted");
                    sendAuthResult(respModel);
                
                } else if (object.getString("cmd").equalsIgnoreCase("keepAlive")) {

                    Log.d(TAG, "parseClientMsgAndReply: KPALIV received");
                    RespModel respModel = new RespModel();
                    respModel.setMsg_type("KPALIV");
                    respModel.setResponse("Accepted");
                    sendAuthResult(respModel);
                }
            }

        } catch (Exception e1) {
            Log.e("PARSE_ERROR", "Message : " + e1.getMessage());
            e1.printStackTrace();
        }
    }

    /**
     * Returns true when there is no server socket or it is already closed, and false only when
     * close throws.
     */
    public boolean closeServer(){
        if(accepterSocket != null) {
            try {
                if(accepterSocket != null && !accepterSocket.isClosed()) {
                    accepterSocket.close();
                }
                return true;
            } catch (IOException e) {
                Log.e("SERVER","Could Not Close Server");
                e.printStackTrace();
                return  false;
            }
        }else
            return true;
    }

    /**
     * Closing the socket is what unblocks the reader thread's readLine; interrupt alone does not
     * end a blocked socket read. Clearing authenticated means the next client must send AUTH
     * again.
     */
    public void closeChildConnection(){
        authenticated = false;
        if (ctrlSocketThread != null) {
            ctrlSocketThread.interrupt();
            ctrlSocketThread = null;
        }
        if(ctrlSocket != null && !ctrlSocket.isClosed()){
            try {
                ctrlSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(tcpContext != null) {

            tcpContext.stopService(new Intent(tcpContext,Mbservice.class));
        }
        if (numClients > 0) {
            numClients--;
        }
    }

    /**
     * Only sets the flag; the accept and reader threads notice it on their next loop check, so
     * sockets must also be closed to release calls that are blocked.
     */
    public  void setStopFlag(boolean flag){
        this.stop = flag;
    }

}
