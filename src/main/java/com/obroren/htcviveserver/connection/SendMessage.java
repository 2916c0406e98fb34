/*
 * Sends one String to a host and port on an AsyncTask background thread over a fresh TCP socket,
 * then reports the outcome through a Callback: onSuccess after the write is flushed, onFail on any
 * exception. The last socket opened is kept in a static field so closeMsgSender can close it
 * later.
 */
package com.obroren.htcviveserver.connection;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class SendMessage extends AsyncTask<Void, Void, String> {

    private final String TAG = "HVD_SNDMSG";
    private String dstAddress;
    private int dstPort;
    private String message;
    private Callback callback;
    /**
     * Static, so it is shared by every SendMessage: closeMsgSender closes whichever socket was
     * opened most recently by any instance.
     */
    private static Socket clientSocket = null;

    public SendMessage(String addr, int port, String message, Callback callback) {
        dstAddress = addr;
        dstPort = port;
        this.message = message;
        this.callback = callback;
    }

    /**
     * Always returns null; the result reaches the caller only through the callback, which runs on
     * this background thread rather than the UI thread.
     */
    @Override
    protected String doInBackground(Void... arg0) {
        ObjectOutputStream out;

        try {
            // addresses from InetAddress.toString() start with "/"
            if (dstAddress.contains("/")) {
                Log.d(TAG, "dstAddress: " + dstAddress);
                // Drops only the first character, so the address must have the slash at its start.
                dstAddress = dstAddress.substring(1);
            }
            Log.d(TAG, "dstAddress: " + dstAddress);
            Log.d(TAG,"dstport: " + dstPort);
            clientSocket = new Socket(dstAddress, dstPort);
            Log.d(TAG, "Connected, Sending: " + message);

            if (clientSocket != null) {
                // ObjectOutputStream writes a Java serialization stream header and the serialized
                // String, not plain text, so the receiver has to read it with an
                // ObjectInputStream.
                out = new ObjectOutputStream(clientSocket.getOutputStream());

                out.writeObject(message);
                out.flush();
                Log.d(TAG, "DONE: " + message);
                callback.onSuccess();
            }

        } catch (Exception e) {
            callback.onFail();
            e.printStackTrace();
        }
        return null;
    }

    public void closeMsgSender() {
        try {
            if (clientSocket != null && !clientSocket.isClosed()) {
                clientSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
