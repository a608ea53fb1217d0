/*
 * Creates the transport manager, both GIOP endpoints and the stream format context lazily under
 * the ORB's lock, each once per ORB, since the fields are set nowhere else. It also builds the CDR
 * and IIOP streams that the rest of the ORB fills. The input stream factories read big-endian GIOP
 * 1.2 unless they are told otherwise. The protected redeclarations below only forward to the
 * superclass.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.transport.TransportManager;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.ServerGIOP;

/**
 * The IIOP layer of the ORB: its streams, transport manager and GIOP endpoints. It makes the
 * members that Connection and the streams of this package use reachable from here.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB {
    private TransportManager transportManager;
    private ServerGIOP serverGIOP;
    private ClientGIOP clientGIOP;
    private ServiceContext streamFormatVersionCtx;

    protected ORB() {
        super();
    }

    public synchronized TransportManager getTransportManager() {
        if (transportManager == null)
            transportManager = new TransportManager(this);
        return transportManager;
    }

    public synchronized ServerGIOP getServerGIOP() {
        if (serverGIOP == null)
            serverGIOP = new ServerGIOP(this);
        return serverGIOP;
    }

    protected synchronized ClientGIOP getClientGIOP() {
        if (clientGIOP == null)
            clientGIOP = new ClientGIOP(this);
        return clientGIOP;
    }

    /** The stream format version context (RMI-IIOP stream format 1) sent with GIOP 1.2. */
    protected synchronized ServiceContext getStreamFormatVersionCtx() {
        if (streamFormatVersionCtx == null)
            streamFormatVersionCtx = new com.ibm.rmi.ServiceContext(17, new byte[] { 0, 1 });
        return streamFormatVersionCtx;
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] buf, int bsize) {
        return new CDRInputStream(this, buf, 0, bsize, false, 2);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] buf, int bsize, int offset, int bufSize) {
        return new CDRInputStream(this, buf, offset, bsize, false, 2);
    }

    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] buf, int bsize, boolean little) {
        return new CDRInputStream(this, buf, 0, bsize, little, 2);
    }

    /**
     * Here end, not bsize, bounds the stream, and reading starts at index 0.
     */
    protected com.ibm.CORBA.iiop.CDRInputStream newInputStream(byte[] buf, int bsize, boolean little, int giop_minor, int end) {
        return new CDRInputStream(this, buf, 0, end, little, giop_minor);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        return new CDROutputStream(this);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int can_replace_boundary, int specifiedGIOPVersion) {
        // can_replace_boundary is not passed on, so only the GIOP minor sets the stream's version.
        return new CDROutputStream(this, specifiedGIOPVersion);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection conn) {
        // Uses the ORB's maximum GIOP minor. The connection then supplies the negotiated code sets
        // when it has them.
        return new IIOPOutputStream(this, conn);
    }

    protected com.ibm.CORBA.iiop.IIOPOutputStream newOutputStream(Connection conn, byte major, byte minor) {
        return new IIOPOutputStream(this, conn, major, minor);
    }

    // The members below are declared again so that the classes of this package reach them.

    protected int getBufferSize() {
        return super.getBufferSize();
    }

    protected int getFragmentSize() {
        // A size of 0 or less turns fragmenting off in IIOPOutputStream, whose reserve and
        // write_octet_array otherwise split requests and replies at this size.
        return super.getFragmentSize();
    }

    protected ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    }

    protected com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    protected org.omg.CORBA.portable.ObjectImpl getCodeBaseServant(PartnerVersion partner) {
        return super.getCodeBaseServant(partner);
    }

    protected boolean getAllowUserInterrupt() {
        return super.getAllowUserInterrupt();
    }

    protected ThreadPool getThreadPool() {
        return super.getThreadPool();
    }

    protected int getServerId() {
        return super.getServerId();
    }

    public int getServerSocketQueueDepth() {
        // Makes the superclass's socket queue depth public under this name.
        return getSocketQueueDepth();
    }

    protected void checkState() {
        super.checkState();
    }
}
