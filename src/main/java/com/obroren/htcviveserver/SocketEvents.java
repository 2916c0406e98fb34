package com.obroren.htcviveserver;

/**
 * Callback for text messages received on a connection.
 */
public interface SocketEvents {
    /**
     * called when we receive a new message
     * @param rcvdmsg the received message
     */
    void receivedNewMessage(String rcvdmsg);
}
