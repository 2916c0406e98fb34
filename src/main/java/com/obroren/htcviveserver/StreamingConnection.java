package com.obroren.htcviveserver;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Manages the control streaming and video streaming connections between the sender and receiver
 */
public final class StreamingConnection implements Closeable {

    private Socket childSocket = null;
    private ServerSocket serverSocket;
    private final String TAG = "HVD_STRCONJ";

    private OutputStream outputStream;
    private InputStream inputStream;

    private StreamingConnection(Socket childSocket, ServerSocket rcvdserverSocket) throws IOException {
        this.childSocket = childSocket;
        this.serverSocket = rcvdserverSocket;
        this.inputStream = childSocket.getInputStream();
        this.outputStream = childSocket.getOutputStream();
    }

    /**
     * The server socket is closed whether accept succeeds or throws, so each open accepts exactly
     * one client.
     */
    private static Socket listenAndAccept(ServerSocket rcvdserverSocket) throws IOException {
        Socket sock = null;
        try {
            sock = rcvdserverSocket.accept();
        } finally {
            rcvdserverSocket.close();
        }
        return sock;
    }

    /**
     * Listens on the given port and accepts a single client connection
     *
     * @param ipAddr   expected address of the connecting client
     * @param port     local port to listen on
     * @return StreamingConnection instance, or null, with the client's socket closed, if the
     *         client address does not match
     * @throws IOException If failure occurred
     */
    public static StreamingConnection open(String ipAddr, int port)
            throws IOException {
        StreamingConnection connection = null;
        ServerSocket lpServerSocket = new ServerSocket(port);
        //marks as reusable after socket closed.
        lpServerSocket.setReuseAddress(true);
        Socket lClientSocket = listenAndAccept(lpServerSocket);
        // InetAddress.toString gives the form "hostname/address". For an accepted socket this is
        // usually "/" followed by the IP, so ipAddr must match that form.
        if (lClientSocket != null && lClientSocket.getInetAddress().toString().equals(ipAddr)) {
            connection = new StreamingConnection(lClientSocket, lpServerSocket);
        } else if (lClientSocket != null) {
            lClientSocket.close();
        }
        return connection;
    }


    @Override
    public void close() throws IOException {
        // Both directions are shut down before closing. The server socket is left to
        // closeStreamingSocket.
        if (childSocket != null) {
            childSocket.shutdownInput();
            childSocket.shutdownOutput();
            if(!childSocket.isClosed()) childSocket.close();
        }
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public Socket getChildSocket() {
        return childSocket;
    }

    public ServerSocket getServerSocket() {
        return serverSocket;
    }

    /**
     * Closes the server socket, if listenAndAccept has not already, and the client's stream.
     */
    public void closeStreamingSocket(){
        try {
            if(serverSocket != null && !serverSocket.isClosed()) serverSocket.close();
            close();
        }catch (IOException except){
            except.printStackTrace();
        }
    }
}
