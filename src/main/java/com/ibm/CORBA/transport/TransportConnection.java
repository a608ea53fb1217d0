package com.ibm.CORBA.transport;

import java.io.IOException;
import java.net.Socket;

/**
 * The socket under a GIOP connection.
 */
public class TransportConnection {
    private final TransportManager manager;
    private final Socket socket;
    private final ConnectionKey key;
    private final com.ibm.rmi.iiop.Connection connection;

    public TransportConnection(TransportManager manager, Socket socket, ConnectionKey key,
            com.ibm.rmi.iiop.Connection connection) {
        this.manager = manager;
        this.socket = socket;
        this.key = key;
        this.connection = connection;
    }

    public String getLocalHost() {
        return socket.getLocalAddress().getHostAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public String getRemoteHost() {
        return socket.getInetAddress().getHostAddress();
    }

    public int getRemotePort() {
        return socket.getPort();
    }

    /** Called before each message is written; marks the connection as the freshest. */
    public void preWrite(boolean expectReply) {
        connection.updateTimeStamp();
    }

    /** Called before the writer waits for its reply. */
    public void preReply() {
    }

    /** Closes the socket and drops the connection from the transport manager. */
    public void removeConnection() {
        manager.removeConnection(key, connection);
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public String getConnectionParameterString() {
        return "local=" + getLocalHost() + ":" + getLocalPort() + " remote=" + getRemoteHost() + ":" + getRemotePort();
    }

    public Object getConnectionData() {
        return socket;
    }

    public String toString() {
        return getConnectionParameterString();
    }
}
