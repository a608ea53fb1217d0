/*
 * Opens client and listening sockets over plain TCP for the ORB's transport layer.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The default transport: plain TCP sockets.
 */
public class TCPTransport implements Transport {
    public Socket createSocket(String host, int port, int timeout) throws IOException {
        Socket s = new Socket();
        // A negative timeout is clamped to 0, which Socket.connect treats as waiting with no
        // limit.
        s.connect(new InetSocketAddress(host, port), Math.max(timeout, 0));
        return s;
    }

    public ServerSocket createServerSocket(String host, int port, int backlog) throws IOException {
        // A null host binds the listener to every local address; any other name is resolved first.
        return new ServerSocket(port, backlog, host == null ? null : InetAddress.getByName(host));
    }
}
