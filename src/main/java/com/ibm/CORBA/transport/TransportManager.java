package com.ibm.CORBA.transport;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.Connection;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * Owns the ORB's listener and connections: one client connection per partner host and port, a
 * reader for each connection, and the reclaiming of idle connections above MaxOpenConnections.
 */
public class TransportManager {
    private final com.ibm.rmi.iiop.ORB orb;
    private Transport transport;
    private ServerSocket listener;
    private final Hashtable connections = new Hashtable();
    private final List allConnections = new ArrayList();
    private boolean shutdown = false;

    public TransportManager(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public synchronized void setTransport(Transport t) {
        transport = t;
    }

    /** Opens the listener on com.ibm.CORBA.LocalHost and ListenerPort (0: any free port). */
    public synchronized void initTransports() {
        if (listener != null)
            return;
        try {
            listener = transport.createServerSocket(orb.getORBServerHost(), orb.getListenerPort(), orb.getServerSocketQueueDepth());
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "initTransports:52", e);
            throw new COMM_FAILURE("initTransports:" + e, 1229124360, CompletionStatus.COMPLETED_NO);
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this, "initTransports:56", "Listening on " + listener.getLocalSocketAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "ORB listener " + listener.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** The port the listener is bound to, or 0 when there is none. */
    public synchronized int getListenerPort() {
        return listener == null ? 0 : listener.getLocalPort();
    }

    /** The profile template (host and port, no key) of the objects this ORB serves. */
    public com.ibm.CORBA.iiop.Profile getServerIIOPProfile() {
        initTransports();
        return new com.ibm.rmi.Profile(orb.getMaxGIOPMinor(), orb.getORBServerHost(), getListenerPort(), null);
    }

    private void accept() {
        ServerSocket ss = listener;
        while (true) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "accept:82", "Listener closed: " + e);
                return;
            }
            try {
                ConnectionKey key = new ConnectionKey(s.getInetAddress().getHostAddress(), s.getPort());
                startConnection(s, key, true);
            } catch (Exception e) {
                // Also when the ORB is destroyed while the socket is taken in.
                ORBRas.orbTrcLogger.exception(4104L, this, "accept:89", e);
                try {
                    s.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    private Connection startConnection(Socket s, ConnectionKey key, boolean isServer) throws IOException {
        s.setTcpNoDelay(true);
        if (isServer && orb.getServerKeepAlive())
            s.setKeepAlive(true);
        final Connection conn = new Connection(orb, orb.getServerGIOP(), isServer);
        conn.setConnectionKey(key);
        conn.setStreams(s.getInputStream(), new BufferedOutputStream(s.getOutputStream()),
                new TransportConnection(this, s, key, conn));
        synchronized (this) {
            if (shutdown) {
                s.close();
                throw new IOException("ORB shut down");
            }
            if (!isServer)
                connections.put(key, conn);
            allConnections.add(conn);
        }
        orb.getReaderPool().startReader(new Runnable() {
            public void run() {
                try {
                    while (!conn.isClosed())
                        conn.doReaderWorkOnce();
                } catch (Exception e) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, this, "reader:117", "Reader ends: " + e);
                }
            }
        });
        reclaimConnections(conn);
        return conn;
    }

    /**
     * The client connection to host:port, opened when there is none or the old one has closed.
     * A connection accepted from that partner serves as well (client callbacks).
     */
    public Connection getConnection(String host, int port) {
        ConnectionKey key = new ConnectionKey(host, port);
        Connection conn;
        Object[] all;
        // The connections' locks are not taken under this one: a connection's first request
        // takes this one under its own (the codebase servant opens the listener).
        synchronized (this) {
            conn = (Connection) connections.get(key);
            all = allConnections.toArray();
        }
        if (conn != null && !conn.isClosed())
            return conn;
        for (int i = 0; i < all.length; i++) {
            Connection c = (Connection) all[i];
            if (key.equals(c.getConnectionKey()) && !c.isClosed())
                return c;
        }
        try {
            Socket s = transport.createSocket(host, port, orb.getConnectTimeout());
            return startConnection(s, key, false);
        } catch (SocketTimeoutException e) {
            throw new COMM_FAILURE("Connect to " + key + " timed out", 1229124361, CompletionStatus.COMPLETED_NO);
        } catch (IOException e) {
            throw new COMM_FAILURE("Connect to " + key + ": " + e, 1229124362, CompletionStatus.COMPLETED_NO);
        }
    }

    synchronized void removeConnection(ConnectionKey key, Connection conn) {
        if (key != null && connections.get(key) == conn)
            connections.remove(key);
        allConnections.remove(conn);
    }

    /**
     * Above MaxOpenConnections, closes the stalest idle connections until MinOpenConnections are
     * left, sparing the one just opened.
     */
    private void reclaimConnections(Connection fresh) {
        List idle = new ArrayList();
        Object[] all;
        synchronized (this) {
            if (allConnections.size() <= orb.getHighWaterMark())
                return;
            all = allConnections.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            Connection c = (Connection) all[i];
            if (c != fresh && !c.isBusy())
                idle.add(c);
        }
        int excess = allConnections.size() - orb.getLowWaterMark();
        while (excess > 0 && !idle.isEmpty()) {
            Connection stalest = null;
            for (int i = 0; i < idle.size(); i++) {
                Connection c = (Connection) idle.get(i);
                if (stalest == null || c.isMoreStaleThan(stalest))
                    stalest = c;
            }
            idle.remove(stalest);
            try {
                stalest.cleanUp();
                excess--;
            } catch (Exception e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, this, "reclaimConnections:181", e.toString());
            }
        }
    }

    /** Closes the listener and every connection. */
    public void shutdown() {
        Object[] conns;
        synchronized (this) {
            shutdown = true;
            try {
                if (listener != null)
                    listener.close();
            } catch (IOException e) {
            }
            conns = allConnections.toArray();
        }
        for (int i = 0; i < conns.length; i++)
            ((Connection) conns[i]).delete();
    }
}
