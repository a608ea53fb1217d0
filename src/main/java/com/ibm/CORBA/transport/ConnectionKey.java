/*
 * Holds a host and port pair used as a hash key for connections. equals matches the port and the
 * exact host string, so one machine named once by a hostname and once by an address gives two
 * different keys.
 */
package com.ibm.CORBA.transport;

/**
 * Names the partner of a connection: its host and port.
 */
public class ConnectionKey {
    private final String host;
    private final int port;

    public ConnectionKey(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean equals(Object o) {
        return o instanceof ConnectionKey && ((ConnectionKey) o).port == port && ((ConnectionKey) o).host.equals(host);
    }

    public int hashCode() {
        return host.hashCode() ^ port;
    }

    public String toString() {
        return host + ":" + port;
    }
}
