package com.ibm.CORBA.transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The plugin that makes the sockets of the ORB's connections and listener.
 */
public interface Transport extends com.ibm.CORBA.iiop.Plugin {
    /** A timeout of 0 or less waits as long as the system does. */
    Socket createSocket(String host, int port, int timeout) throws IOException;

    ServerSocket createServerSocket(String host, int port, int backlog) throws IOException;
}
