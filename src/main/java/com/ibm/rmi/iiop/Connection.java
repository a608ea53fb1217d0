/*
 * Manages one GIOP connection over a transport's input and output streams, acting both as a client
 * channel and as a server endpoint. Outgoing two-way messages go through send, which registers a
 * call entry in out_calls and blocks until the reader thread supplies a reply; that thread loops
 * on doReaderWorkOnce, which frames the next message in createInputStream and dispatches it in
 * processInput. Incoming requests are handed to pool threads that run doWork and respondTo, while
 * later fragments are queued per request id in the fragments table and taken by getNextFragment. A
 * state field guarded by the instance monitor gates writes: nothing is sent until setStreams moves
 * the connection from OPENING to ESTABLISHED, and purge_calls fails pending calls and fragment
 * readers and ends in CLOSED. Service contexts, negotiated code sets and partner version data are
 * cached per connection so later messages can carry shorter context lists.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.TransportConnection;
import org.omg.CORBA.ValueDefPackage.FullValueDescription;
import org.omg.IOP.CodeSets;
import org.omg.IOP.SendingContextRunTime;
import org.omg.SendingContext.CodeBase;
import org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

/**
 * Each instance owns its receive buffer, call table and fragment table, so one object serves all
 * traffic with a single partner; the instance monitor guards state changes, purge_calls, cleanUp,
 * request counting and building the request contexts, while separate lock objects guard the code
 * sets, the codebase reference and the addressing disposition.
 */
public class Connection
        implements CDRConnection, PartnerVersion, com.ibm.CORBA.iiop.ORBConnection {

    /**
     * Passed as the trace source, in place of this, by getImplementation, getFVD and getBases.
     */
    private static final String thisClassName = "com.ibm.rmi.iiop.Connection";

    // Connection States
    private static final int OPENING = 1;
    /**
     * Only ESTABLISHED lets writes proceed: checkEstablished waits while the state is OPENING and
     * throws TRANSIENT for any other value, and isClosed treats every value but ESTABLISHED as
     * closed.
     */
    private static final int ESTABLISHED = 2;
    private static final int CLOSE_SENT = 3;
    private static final int CLOSE_RECVD = 4;
    private static final int ABORT = 5;
    private static final int FAILING = 6;
    private static final int CLOSED = 7;
    /**
     * Marker placed in a fragment list after the last fragment of a message.
     */
    private static final Object END_FRAG = new Object();
    /**
     * Marker that processInput pushes to the front of a fragment list when a CancelRequest
     * arrives; getNextFragment compares it by identity and turns it into a CancelRequestException.
     */
    private static final Object CANCEL_REQUEST = new Object();
    /**
     * Reasons for purge_calls: CONN_ABORT fails calls with COMPLETED_MAYBE and passes through
     * ABORT, CONN_REBIND fails them with COMPLETED_NO and passes through CLOSE_RECVD; delete()
     * hands CONN_ABORT to delete(int).
     */
    public final static int CONN_ABORT = 1;
    public final static int CONN_REBIND = 2;
    // Connection's Time Stamp
    private static long globalTimeCounter = 0;
    // Code base for streams
    private FVDCodeBaseDelegate cbd = null;
    /**
     * The ORB that owns this connection.
     */
    protected ORB orb;
    /**
     * Copied from the shared static counter by updateTimeStamp; a smaller value means an older
     * connection, which is what isMoreStaleThan compares.
     */
    protected long timeStamp = 0;
    /**
     * Set only by the three-argument constructor; cleanUp sends a CloseConnection message only
     * when this is true.
     */
    protected boolean isServer = false;
    // Maps request IDs to LinkedList instances containing the
    // per-request fragments (if any).
    protected Hashtable fragments;
    /**
     * Maps request id Integers to OutCallDesc entries of senders waiting for a reply; send adds
     * its entry and removes it in a finally block, processInput completes it, and purge_calls
     * fails and clears all of them.
     */
    private Hashtable out_calls = new Hashtable();
    /**
     * Number of server-side requests between requestBegins and requestEnds; a positive count makes
     * isBusy true and makes cleanUp refuse to close.
     */
    protected int requestCount = 0;
    protected ServerGIOP server;
    /**
     * GIOP version used by sendCloseConnection; it starts at 1.0 and is replaced by the version of
     * the first message received.
     */
    private byte GIOPMajor = (byte) 1;
    private byte GIOPMinor = (byte) 0;
    /**
     * True until createInputStream has parsed its first message header.
     */
    private boolean firstMessage = true;
    /**
     * True until the connection is first used by send, sendFragment or respondTo, so isBusy keeps
     * a fresh connection from looking idle before its first message.
     */
    private boolean newConnection = true;
    /**
     * While postInitialRequestContexts is false getServiceContexts returns the full connection
     * context list, and while postInitialReplyContexts is false getServiceContextReplyList returns
     * the reply contexts; each flag is set by its setter.
     */
    private boolean postInitialRequestContexts = false;
    private boolean postInitialReplyContexts = false;
    // Negotiated code set information, cached per connection.
    private int tcsChar = 0;
    /**
     * Both code sets stay zero until setCodeSets stores the negotiated char and wchar values;
     * reads and writes go through lockCharCodeSet.
     */
    private int tcsWChar = 0;
    private Object lockCharCodeSet = new Object();
    /**
     * codeBaseServerIOR is the partner's codebase reference; oldCodeBaseServerIOR remembers which
     * reference cbd was built for, so getFVDCodeBase rebuilds the delegate after a different IOR
     * object is set.
     */
    private IOR codeBaseServerIOR = null;
    private IOR oldCodeBaseServerIOR = null;
    private Object lockCodeBaseServerIOR = new Object();
    private String connectionString = null;
    // The connection state (see the connection states above)
    private int state;
    // Service context objects that are sent on the messages of the connection.
    private ServiceContext[] requestContexts = null;
    /**
     * Built lazily by getServiceContextReplyList and reset to null by cleanUp so it is rebuilt on
     * next use.
     */
    private ServiceContext[] replyContexts = null;
    /**
     * Full list sent with the first requests; rebuilt when code set negotiation completes after
     * the list already exists.
     */
    private ServiceContext[] connectionContexts = null;
    // TCP streams that are to be connected by this connection.
    protected InputStream inputStream;
    protected OutputStream outputStream;
    /**
     * Set by setVersionIdSent and read by isVersionIdSent; the flag never returns to false.
     */
    protected boolean versionIdSent = false;
    // Message reception parameters.
    byte[] buf;
    /**
     * Receive window in buf: bytes from startMsgOffset up to endDataOffset - 1 have been read from
     * the socket but not yet handed out, and startMsgOffset moves past each message that is handed
     * out.
     */
    private int startMsgOffset = 0;
    private int endDataOffset = 0;
    /**
     * Bytes of the current message already in buf, recomputed at the start of each
     * createInputStream and raised by readMoreData when it fills buf.
     */
    private int bytesAlreadyRead = 0;
    /**
     * Replaced by the ORB's buffer size in the three-argument constructor; reads normally target
     * the first half of buf. With 2048, halfBufferSize is 1024 and the 80% threshold used by
     * createInputStream is 819.2.
     */
    private int bufferSize = 2048;
    private int halfBufferSize = bufferSize / 2;
    /**
     * Milliseconds getNextFragment waits in total for one fragment; 0 means wait without limit.
     */
    private int fragTimeout = 0;
    // The transport connection that supports this connection.
    private TransportConnection transportConnection = null;
    /**
     * Both plugins are fetched from the ORB by pmiInit and lsdInit and may stay null; every use in
     * this class checks for null first.
     */
    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;
    // Addressing disposition
    private short addressingDisposition = (short) 0;
    private Object lockAddrDisp = new Object();
    // Object reference to the CodeBase
    private static Hashtable cbs = new Hashtable();
    // Partner level info.
    private short partnerMajor = -1;
    /**
     * All three stay -1 until the first setPartnerVersion; partnerMajor == -1 is the unset test
     * used by all three getters.
     */
    private short partnerMinor = -1;
    private short partnerExtended = -1;
    /**
     * Zero means unset; setStreamFormatVersion keeps the first non-zero value it receives.
     */
    private byte streamFormatVersion = (byte) 0;
    /**
     * Guards the lazy build of replyContexts, apart from the instance monitor used by
     * getServiceContexts, so reply building does not wait on request context building.
     */
    private final Object replyContextsLock = new Object();
    // Set to true when the code set negotiation completes for the connection.
    private boolean codeSetNegotiationCompleted = false;
    /**
     * True while processInput dispatches a message; read and written through synchronized
     * accessors so isBusy and cleanUp on other threads see the reader thread's update.
     */
    private boolean processingInput = false;
    private ConnectionKey connKey;

    /**
     * Only stamps the connection; orb, buf and fragments stay null, so this form is not ready for
     * reading or dispatching.
     */
    public Connection() {
        updateTimeStamp();
    }

    /**
     * <p>Fetches the ORB that created this connection.</p>
     */
    public ORB getORB() {
        return orb;
    }

    public IOR locate(int reqId, IOR ior, byte major_version, byte minor_version,
            short addressDisposition) {
        // Starts a locate exchange with no retries used; _locate allows exactly one retry when the
        // target asks for another addressing mode.
        return _locate(reqId, ior, major_version, minor_version, addressDisposition, 0);
    }

    private IOR _locate(int reqId, IOR ior, byte major_version, byte minor_version,
            short addressDisposition, int retries) {

        // The request is written into a fresh stream and sent as a two-way message, so send blocks
        // until the LocateReply arrives or a timeout or failure is raised.
        LocateRequestMessage lMsg = new LocateRequestMessage(reqId, ior, major_version,
                minor_version, addressDisposition);

        IIOPOutputStream os = (IIOPOutputStream) orb.newOutputStream(this, major_version,
                                                                     minor_version);
        lMsg.write(os);
        os.setMessage(lMsg);

        IIOPInputStream is = send(os, false);

        LocateReplyMessage reply = (LocateReplyMessage) is.getMessage();
        // The reply status picks the result: null means the object is at the IOR already used, a
        // new IOR means the caller must retarget, and status 0, status 4 and any unlisted value
        // become exceptions.
        switch (reply.getLocateReplyStatus()) {
        case 0: // UNKNOWN_OBJECT
            throw new OBJECT_NOT_EXIST("LocateRequest " + reqId +
                    " received LocateReply.UNKNOWN_OBJECT",
                    1229126657,
                    CompletionStatus.COMPLETED_NO);
        case 1: // OBJECT_HERE
            return null;
        case 2: // OBJECT_FORWARD
            com.ibm.rmi.IOR newIOR = new com.ibm.rmi.IOR(orb);
            // The forwarded IOR is read from the same stream, right after the reply header.
            newIOR.read(is);
            return newIOR;
        case 4: // LOC_SYSTEM_EXCEPTION
            {
                throw (reply.getSystemException());
            }
        case 5: // LOC_NEEDS_ADDRESSING_MODE
            {
                // Retries once with the disposition the server asked for and the same request id:
                // the first call has retries 0, so it becomes 1 and recurses; if the retry also
                // gets status 5, retries is 1 and INTERNAL is thrown.
                short am = reply.getAddressingDisposition();
                if (retries > 0)
                    throw new INTERNAL("LocateRequest " + reqId +
                            " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice",
                            1229125049,
                            CompletionStatus.COMPLETED_NO);
                else
                    retries++;
                return (_locate(reqId, ior, major_version, minor_version, am, retries));
            }
        default:
            // Status 3 and any other value not handled above end here.
            throw new INTERNAL("LocateRequest " + reqId +
                    " received unknown LocateReply status: " + reply.getLocateReplyStatus(),
                    1229124997,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Takes the next value of the shared counter under the class lock, so no two calls get the
     * same stamp; three connections created in turn get 0, 1 and 2, and updating the first again
     * gives it 3, making it the freshest.
     */
    public void updateTimeStamp()
    {
        synchronized (Connection.class) {
            timeStamp = globalTimeCounter++;
        }
    }

    /**
     * True when candidate is null or has a larger stamp; equal stamps give false. candidate is
     * cast to Connection, so any other ORBConnection type throws ClassCastException.
     */
    public boolean isMoreStaleThan(com.ibm.CORBA.iiop.ORBConnection candidate)
    {
        if (candidate == null)
            return true;
        if (this.timeStamp < ((Connection) candidate).timeStamp)
            return true;
        return false;
    }

    public int localPort() {
        // The local address getters go straight to the transport, so they need one set by
        // setStreams and not yet removed by purge_calls or delete.
        return transportConnection.getLocalPort();
    }

    public String localHost() {
        return transportConnection.getLocalHost();
    }

    /**
     * Every state change goes through here so threads blocked in waitForStateChange are woken and
     * re-test the state.
     */
    private synchronized void setState(int newState) {
        state = newState;
        notifyAll();
    }

    /**
     * Blocks while the state still equals pendingState; interrupts are swallowed and the wait
     * resumes, so a caller returns only after another thread calls setState with a different
     * value.
     */
    private synchronized void waitForStateChange(int pendingState) {
        while (state == pendingState) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * PMI-related method
     */
    public void pmiInit() {
        // With no ORB the plugin stays null and requestBegins and requestEnds skip the PMI calls.
        if (orb != null) {
            pmiServer = orb.getPMIServer();
        }
    }

    /**
     * LSD plugin related method
     */
    public void lsdInit() {
        if (orb != null) {
            lsdPlugin = orb.getLSDPlugin();
        }
    }

    /**
     * <p>Constructs a connection.</p>
     */

    public Connection(ORB orb,
            ServerGIOP server,
            boolean isServer)
    {
        // Buffer size, fragment timeout and default addressing disposition come from the ORB; buf
        // is allocated at full size though reads normally target its first half. The state starts
        // at OPENING, so writes and isClosed block until setStreams runs.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4132L,
                                      this,
                                      "<init>:566");

        this.orb = orb;
        this.server = server;
        this.fragments = new Hashtable();
        // Init. message reception parameters.
        bufferSize = getORB().getBufferSize();
        halfBufferSize = (bufferSize / 2);
        buf = new byte[bufferSize];
        fragTimeout = getORB().getFragmentTimeout();
        this.addressingDisposition = getORB().getAddressingDisposition();
        if (isServer) {
            this.isServer = true;
        }
        state = OPENING;
        pmiInit();

        lsdInit();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "<init>:599");
    }

    /**
     * Sets the PartnerVersion data from incoming requests.
     */
    public void setPartnerVersion(short major, short minor, short orbVersionExtended) {
        // Only set this information once.
        if (partnerMajor == -1) {
            // Double-checked: the unlocked test skips the lock once the version is set, and the
            // locked test lets only the first caller store the three values.
            synchronized (this) {
                if (partnerMajor == -1) {
                    partnerMajor = major;
                    partnerMinor = minor;
                    partnerExtended = orbVersionExtended;
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L,
                                                  this,
                                                  "setPartnerVersion:614",
                                                  "partnerVersion set to 0x" +
                                                          Integer.toHexString(major) +
                                                          ":" +
                                                          minor +
                                                          ":" +
                                                          Integer.toHexString(orbVersionExtended));
                    return;
                }
            }
        }
        // Later calls bringing a different version change nothing; the mismatch is only traced,
        // and matching calls do nothing at all.
        if (major != partnerMajor ||
            minor != partnerMinor ||
            orbVersionExtended != partnerExtended) {
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,
                                      "setPartnerVersion:628",
                                      "PartnerVersion conflict: received 0x" +
                                              Integer.toHexString(major) +
                                              ":" +
                                              minor +
                                              ":" +
                                              Integer.toHexString(orbVersionExtended) +
                                              ". Already set to 0x" +
                                              Integer.toHexString(partnerMajor) +
                                              ":" +
                                              partnerMinor +
                                              ":" +
                                              Integer.toHexString(partnerExtended));
        }
    }

    public short getPartnerMajor() {
        // While unset, the read takes the monitor so it waits for a setPartnerVersion in progress
        // and sees what it stored; once set, the values never change and are read without locking.
        if (partnerMajor == -1)
            synchronized (this) {
                return partnerMajor;
            }
        else
            return partnerMajor;
    }

    public short getPartnerMinor() {
        // Tests partnerMajor rather than partnerMinor because partnerMajor is the field that marks
        // all three as set; getPartnerExtended does the same.
        if (partnerMajor == -1)
            synchronized (this) {
                return partnerMinor;
            }
        else
            return partnerMinor;
    }

    public short getPartnerExtended() {
        if (partnerMajor == -1)
            synchronized (this) {
                return partnerExtended;
            }
        else
            return partnerExtended;
    }

    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    public void setStreamFormatVersion(byte version) {
        // The first call stores its version; a later call with a different value only traces the
        // conflict. A call with 0 leaves the field unset, so the next non-zero value is still
        // accepted.
        if (this.streamFormatVersion == 0) {
            this.streamFormatVersion = version;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                                          this,
                                          "setStreamFormatVersion:693",
                                          "streamFormatVersion=" + version);
        } else if (this.streamFormatVersion != version) {
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,
                                      "setStreamFormatVersion:699",
                                      "StreamFormatVersion conflict: received=" +
                                              version +
                                              ", already set=" +
                                              this.streamFormatVersion);
        }
    }

    /**
     * Builds the service context list for a client request.
     * <p>
     * The first time, the connection contexts (code sets, partner version,
     * stream format version and codebase) are built and returned. Once the
     * initial request contexts have been sent, a reduced list of request
     * contexts is returned instead.
     */
    public final synchronized ServiceContext[] getServiceContexts(IOR toTarget,
                                                                  byte partnerMajorVersion, byte partnerMinorVersion) {
        String methodName = "getServiceContexts";

        ArrayList connCtxList = null;
        boolean genConnectionCtxList = false;
        boolean csDirty = false;

        // A bootstrap target only gets the partner version context, and none of the connection's
        // cached context state is touched.
        if (toTarget.isBootstrap()) {
            return new ServiceContext[] { orb.getPartnerServiceCtx() };
        }

        // Code set info.
        if (!codeSetNegotiationCompleted) {
            // Negotiation runs once per connection and only when the target IOR carries a code set
            // component; a target without one leaves negotiation open for a later call.
            CodeSetComponentInfo targetInfo = (CodeSetComponentInfo) toTarget.getCodeSetComponentInfo();
            if (targetInfo != null) {
                CodeSetComponentInfo.CodeSetContext negotiated =
                        (CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo().negotiate(targetInfo);
                // When negotiation finds no common code sets no CodeSets context is added, but
                // negotiation is still marked completed below and is not retried.
                if (negotiated != null) {
                    setCodeSets(negotiated.char_data,
                                negotiated.wchar_data);
                    // The context body is an encapsulation: the endian flag first, then the
                    // negotiated code set pair.
                    com.ibm.CORBA.iiop.CDROutputStream tempos = orb.newOutputStream();
                    tempos.putEndian();
                    negotiated.write(tempos);
                    connCtxList = new ArrayList();
                    connCtxList.add(com.ibm.CORBA.iiop.ORB.createServiceContext(CodeSets.value, tempos.toByteArray()));
                    tempos.releaseBuffer();
                }
                codeSetNegotiationCompleted = true;
                // csDirty makes an already built connection list be rebuilt so it includes the new
                // CodeSets context.
                csDirty = true;
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L,
                                              this,
                                              methodName + ":763",
                                              "CodeSet Negotiation Completed");
            }
        }

        // First build, in order: the CodeSets context if any, the partner version, the stream
        // format context for GIOP 1.2 only, and the codebase context when codebase support is on;
        // a GIOP 1.2 target with a code set match and codebase support gets four contexts.
        if (connectionContexts == null) { // First time this is being called for
                                          // a connection.
            if (connCtxList == null) {
                connCtxList = new ArrayList();
            }

            // Initializing Svc Ctx
            connCtxList.add(orb.getPartnerServiceCtx());
            // Stream format version
            if (partnerMajorVersion == (byte) 1 && partnerMinorVersion == (byte) 2) {
                connCtxList.add(orb.getStreamFormatVersionCtx());
            }
            // Class definition reproduction
            if (orb.getCbSupported())
            {
                // The codebase servant reference is written into its own encapsulation stream,
                // which is released once its bytes are copied into the context.
                IIOPOutputStream os = (IIOPOutputStream) orb.newOutputStream(this);
                os.putEndian();
                os.write_Object(orb.getCodeBaseServant(this));
                connCtxList.add(com.ibm.CORBA.iiop.ORB.createServiceContext(SendingContextRunTime.value, // codebase context
                                                                   os.toByteArray()));
                os.releaseBuffer();
            }
            genConnectionCtxList = true;
        } else if (csDirty) {
            // Keeps the earlier contexts after the new CodeSets context in the rebuilt list.
            for (int i = 0; i < connectionContexts.length; i++) {
                connCtxList.add(connectionContexts[i]);
            }
            genConnectionCtxList = true;
        }

        // A new list resets the post-initial flag and the short list, so following requests send
        // the full list again until setPostInitialRequestContexts is called.
        if (genConnectionCtxList) {
            connectionContexts = (ServiceContext[]) connCtxList.toArray(new ServiceContext[connCtxList.size()]);
            postInitialRequestContexts = false;
            requestContexts = null;
        }

        // Until the caller marks the initial contexts as sent, each request gets the full list;
        // after that a short list is built once and reused.
        if (!isPostInitialRequestContexts())
            return connectionContexts;
        else if (requestContexts == null) {
            // Three choices: the full list when the ORB always sends it; partner version plus, for
            // GIOP 1.2, stream format when the partner's version is not one that caches contexts;
            // otherwise an empty array.
            if (getORB().alwaysSendConnectionContexts())
            {
                requestContexts = connectionContexts;
            } else if (!PartnerVersionUtil.requestContextsAreCached(partnerMajor,
                                                                    partnerMinor,
                                                                    partnerExtended)) {
                ArrayList reqCtxList = new ArrayList();
                reqCtxList.add(orb.getPartnerServiceCtx());
                if (partnerMajorVersion == (byte) 1 && partnerMinorVersion == (byte) 2) {
                    reqCtxList.add(orb.getStreamFormatVersionCtx());
                }
                requestContexts = (ServiceContext[]) reqCtxList.toArray(new ServiceContext[reqCtxList.size()]);
            } else
                requestContexts = new ServiceContext[0];
        }
        return requestContexts;
    }

    /**
     * Creates the service context list for a reply.
     * <p>
     * The list holds the codebase context when codebase support is enabled.
     * Once the initial reply contexts have been sent, null is returned unless
     * the ORB always sends the connection contexts.
     */
    public final ServiceContext[] getServiceContextReplyList() {
        // Reply contexts are returned while the initial ones are not marked as sent, or always
        // when the ORB is configured so; otherwise null means the reply carries none of them.
        if (getORB().alwaysSendConnectionContexts() || !isPostInitialReplyContexts()) {
            synchronized (replyContextsLock) {
                // Built once under its own lock: a single codebase context when codebase support
                // is on, otherwise an empty array.
                if (replyContexts == null) {
                    if (getORB().getCbSupported())
                    {
                        replyContexts = new ServiceContext[1];
                        IIOPOutputStream os = (IIOPOutputStream) orb.newOutputStream(this);
                        os.putEndian();
                        os.write_Object(orb.getCodeBaseServant(this));
                        replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext(SendingContextRunTime.value, // codebase context
                                                                                       os.toByteArray());
                        os.releaseBuffer();
                    } else {
                        replyContexts = new ServiceContext[0];
                    }
                }
            }
            return replyContexts;
        } else
            return null;
    }

    public void setAddressingDisposition(short addressingDisposition) {
        synchronized (lockAddrDisp) {
            this.addressingDisposition = addressingDisposition;
        }
    }

    public short getAddressingDisposition() {
        synchronized (lockAddrDisp) {
            return addressingDisposition;
        }
    }

    public boolean isPostInitialRequestContexts() {
        return postInitialRequestContexts;
    }

    public boolean isPostInitialReplyContexts() {
        return postInitialReplyContexts;
    }

    public void setPostInitialRequestContexts()
    {
        postInitialRequestContexts = true;
    }

    public void setPostInitialReplyContexts() {
        postInitialReplyContexts = true;
    }

    // Used by the class definition reproduction protocol.

    public void setCodeBaseRef(IOR cbRef) {
        synchronized (lockCodeBaseServerIOR) {
            codeBaseServerIOR = cbRef;
        }
    }

    // Used by the class definition reproduction protocol.

    public IOR getCodeBaseRef() {
        synchronized (lockCodeBaseServerIOR) {
            return codeBaseServerIOR;
        }
    }

    // Caches the negotiated code set information per connection.
    public void setCodeSets(int tcsC, int tcsW) {
        // Called by getServiceContexts with the negotiated pair; both values are stored under one
        // lock.
        synchronized (lockCharCodeSet) {
            tcsChar = tcsC;
            tcsWChar = tcsW;
        }
    }

    public int getCharCodeSet() {
        synchronized (lockCharCodeSet) {
            return tcsChar;
        }
    }

    public int getWCharCodeSet() {
        synchronized (lockCharCodeSet) {
            return tcsWChar;
        }
    }

    public CodeBase getFVDCodeBase()
    {
        synchronized (lockCodeBaseServerIOR) {
            // The delegate is rebuilt when none exists or when the codebase IOR is not the same
            // object it was built for; the test is by reference, so an equal but distinct IOR
            // object also causes a rebuild.
            if (cbd == null ||
                oldCodeBaseServerIOR != codeBaseServerIOR) {
                cbd = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
                oldCodeBaseServerIOR = codeBaseServerIOR;
            }
        }
        return cbd;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public ServerGIOP getServerGIOP() {
        return server;
    }

    public boolean isVersionIdSent() {
        return versionIdSent;
    }

    public void setVersionIdSent() {
        versionIdSent = true;
    }

    /**
     * Reads the next GIOP message from the connection.
     * <p>
     * Input data is buffered in a local byte array (sized from the ORB's
     * buffer size) to read as much data as possible from the socket at once.
     * Messages that do not fit in the local buffer are read into a separate
     * byte array.
     */
    public IIOPInputStream createInputStream()
            throws Exception {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "createInputStream:1059");
        Message inMes;
        byte[] bigBuff = null;
        // Data in buffer starts at startMsgOffset and
        // ends at endDataOffset-1.
        bytesAlreadyRead = endDataOffset - startMsgOffset;
        // The value 12 means at least one full GIOP message header.
        if (bytesAlreadyRead < 12) {
            // Shift the remaining data to a fresh buffer if the
            // current one is too full.
            if (endDataOffset > 0.8 * halfBufferSize) {
                // Compaction before a header read: when under 12 bytes are pending and the data
                // end is past 80% of the half buffer, pending bytes move to the start of a new
                // array. A new array is used because streams already built on buf keep its
                // offsets. Example: halfBufferSize 1024, startMsgOffset 900, endDataOffset 905
                // moves 5 bytes to 0, endDataOffset becomes 5, and the read asks for at least 7
                // and up to 1019 bytes.
                byte[] tempBuf = buf;
                buf = new byte[bufferSize];
                System.arraycopy(tempBuf,
                                 startMsgOffset,
                                 buf,
                                 0,
                                 bytesAlreadyRead);
                startMsgOffset = 0;
                endDataOffset = bytesAlreadyRead;
            }
            // Reads at least enough to complete the 12-byte header, and tries to fill up to the
            // half mark so following messages arrive with it.
            readMoreData(buf,
                         endDataOffset,
                         12 - bytesAlreadyRead,
                         (halfBufferSize - endDataOffset));
        }
        try {
            // A minor version above the ORB's maximum is answered with a MessageError carrying
            // that maximum, then the exception is rethrown, which leads doReaderWorkOnce to purge
            // the connection.
            inMes = Message.createMessage(buf, startMsgOffset);
            if (inMes.getGIOPMinor() > getORB().getMaxGIOPMinor())
            {
                throw new GIOPVersionException(inMes.getGIOPMajor() + "." +
                                               inMes.getGIOPMinor());
            }
        } catch (GIOPVersionException e) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L,
                                          this,
                                          "createInputStream:1100",
                                          e.toString());
            IIOPOutputStream out = new IIOPOutputStream(getORB(), this);
            Message mes = new MessageErrorMessage((byte) 1,
                                                  getORB().getMaxGIOPMinor());
            out.setMessage(mes);
            mes.write(out);
            send(out, true);
            throw e;
        }
        int inMesSz = inMes.getSize();
        // Set wire version for subsequent messages if this is the first one.
        if (firstMessage) {
            // Only the first message fixes the GIOP version later used by sendCloseConnection.
            GIOPMajor = inMes.getGIOPMajor();
            GIOPMinor = inMes.getGIOPMinor();
            this.firstMessage = false;
        }
        // A message that would run past the end of buf gets its own array of exactly inMesSz
        // bytes, with the pending bytes copied in; with buf.length 2048, startMsgOffset 100 and a
        // 3000-byte message, bigBuff is 3000 bytes and the rest is read straight into it.
        if (startMsgOffset + inMesSz > buf.length) {
            // Use a temporary IIOP message byte buffer.
            bigBuff = new byte[inMesSz];
            System.arraycopy(buf,
                             startMsgOffset,
                             bigBuff,
                             0,
                             bytesAlreadyRead);
        }
        if (inMesSz > bytesAlreadyRead) {
            // We do not have the full byte message in buff.
            int nBytesPref;
            // Inside buf, a message ending past 80% of the half is read exactly, so reads do not
            // run toward the end of buf; a smaller one reads up to the half mark to prefetch.
            // Example: startMsgOffset 0, endDataOffset 12, a 300-byte message: 300 is below 819.2,
            // so at least 288 and up to 1012 bytes are read.
            if (bigBuff == null) {
                // If the message fills more than 80% of the current half
                // of the buffer, only the bytes for the current message are
                // read; otherwise the rest of the current half is read.
                if (startMsgOffset + inMesSz > 0.8 * halfBufferSize) {
                    nBytesPref = inMesSz - bytesAlreadyRead;
                } else {
                    nBytesPref = halfBufferSize - endDataOffset;
                }
                readMoreData(buf,
                             endDataOffset,
                             inMesSz - bytesAlreadyRead,
                             nBytesPref);
            } else {
                // bigBuff reads exactly the missing bytes, so nothing beyond this message is taken
                // from the socket and no later data lands outside buf.
                readMoreData(bigBuff,
                             bytesAlreadyRead,
                             inMesSz - bytesAlreadyRead,
                             inMesSz - bytesAlreadyRead);
            }
        }
        IIOPInputStream inS = null;
        if (bigBuff == null) {
            // Use local buffer, and update MsgOffset.
            inS = createStreamObject(buf,
                                     startMsgOffset,
                                     inMes);
            // Bytes already read past this message stay in buf for the next call.
            startMsgOffset = startMsgOffset + inMesSz;
        } else {
            // Use the big IIOP message buffer.
            inS = createStreamObject(bigBuff,
                                     0,
                                     inMes);
            // Every byte from startMsgOffset on was copied into bigBuff, so moving endDataOffset
            // back marks buf as empty and the next call starts with 0 pending bytes.
            endDataOffset = startMsgOffset;
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "createInputStream:1168");
        return inS;
    }

    private IIOPInputStream createStreamObject(byte[] buf,
            int array_base,
            Message inMes)
            throws Exception {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "createStreamObject:1183");
        // Requests and replies get their own stream types; locate requests only get the ORB set;
        // the other known types get a plain IIOPInputStream on the same buffer; any other type
        // throws INTERNAL.
        switch (inMes.getType()) {
        case 0: // GIOPConstants.GIOPREQUEST:
        {
            ((RequestMessage) inMes).setOrb((com.ibm.CORBA.iiop.ORB) orb);
            ServerRequestImpl ri = new ServerRequestImpl(this,
                                                         buf,
                                                         (RequestMessage) inMes,
                                                         array_base);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                                         this,
                                         "createStreamObject:1198");
            return ri;
        }
        case 1: // GIOPConstants.GIOPREPLY:
        {
            ClientResponseImpl cri = new ClientResponseImpl(this,
                                                            buf,
                                                            (ReplyMessage) inMes,
                                                            array_base);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                                         this,
                                         "createStreamObject:1209");
            return cri;
        }
        case 2: // GIOPConstants.GIOPCANCELREQUEST:
        case 4: // GIOPConstants.GIOPLOCATEREPLY:
        case 5: // GIOPConstants.GIOPCLOSECONNECTION:
        case 6: // GIOPConstants.GIOPMESSAGEERROR:
        case 7: // GIOPConstants.GIOPFRAGMENT:
            break;
        case 3: // GIOPConstants.GIOPLOCATEREQUEST:
            ((LocateRequestMessage) inMes).setOrb((com.ibm.CORBA.iiop.ORB) orb);
            break;
        default:
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                                         this,
                                         "createStreamObject:1236");
            throw new INTERNAL("Bad GIOP message type:0x" +
                    Integer.toHexString(inMes.getType()),
                    1229125000,
                    CompletionStatus.COMPLETED_NO);
        }
        IIOPInputStream inS = new IIOPInputStream(this,
                                                  buf,
                                                  inMes,
                                                  array_base);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "createStreamObject:1227");
        return inS;
    }

    /**
     * Reads at least nBytesMin bytes from the socket into buff, trying to
     * read up to nBytesPref bytes. A SocketException is retried a few times
     * before it is rethrown.
     */
    private void readMoreData(byte[] buff, int offset,
            int nBytesMin, int nBytesPref) throws IOException {
        int errorCnt = 0;
        // we read at least nBytesMin, but attempt to read
        // nBytesPref
        int bytesRead = 0;
        // Reads until at least nBytesMin bytes have arrived, stopping after the first read that
        // reaches the minimum and never asking for more than nBytesPref in total; a read of 0
        // bytes just loops again.
        while (bytesRead < nBytesPref) {
            try {
                int auxBytes = inputStream.read(buff,
                                                offset + bytesRead,
                                                nBytesPref - bytesRead);
                // End of stream becomes an IOException, which doReaderWorkOnce handles by purging
                // the connection.
                if (auxBytes < 0) {
                    throw new IOException("bytesRead < 0");
                }
                bytesRead += auxBytes;
                // a successful read resets the error count
                errorCnt = 0;
                if (bytesRead >= nBytesMin) {
                    // if at least nBytesMin bytes have
                    // been read, it is OK to continue with
                    // the processing.
                    break;
                }
            } catch (SocketException e) {
                // Only consecutive failures count, since each successful read resets errorCnt: the
                // first five SocketExceptions in a row are retried and the sixth is rethrown.
                if (errorCnt++ >= 5) {
                    throw e;
                }
            }
        }
        // the fields bytesAlreadyRead and endDataOffset
        // only make sense for the main buffer of this object.
        if (buff == buf) {
            // Only reads into the shared receive buffer move its window; reads into a separate
            // message array leave endDataOffset and bytesAlreadyRead alone.
            endDataOffset += bytesRead;
            bytesAlreadyRead += bytesRead;
        }
    } // readMoreData

    /**
     * Dispatches a received message, including message fragments.
     */
    void processInput(IIOPInputStream in)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "processInput:1301");
        // Marks the reader as active for isBusy and cleanUp while the message is dispatched.
        setProcessingInput(true);
        Message mes = in.getMessage();
        int mesTyp = mes.getType();
        Integer mesRequestIdInteger = new Integer(mes.getRequestId());
        // Create the fragment table entry for a message that is
        // followed by fragments.
        if (mesTyp != 7 && mes.isFragmentToFollow()) {
            // The fragment list is created on the reader thread before the request is handed off,
            // so fragments arriving next are queued even if the worker has not started reading.
            fragments.put(mesRequestIdInteger,
                          new LinkedList());
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,
                                      "processInput:1322",
                                      "messageType=" + mes.getTypeName());
        switch (mesTyp) {
        case 0: // GIOPConstants.GIOPREQUEST:
        case 3: // GIOPConstants.GIOPLOCATEREQUEST:
        {
            // Requests and locate requests run on a pool thread, leaving this reader free to read
            // their fragments and other messages.
            WorkUnitImpl wu = new WorkUnitImpl(server.getRequestHandler(),
                                               this,
                                               in);
            orb.getThreadPool().startWorkerThread(wu);
            break;
        }
        case 2: // GIOPConstants.GIOPCANCELREQUEST:
        {
            // Signal the cancellation to the thread reading the fragments.
            LinkedList fragSegs = (LinkedList) fragments.get(mesRequestIdInteger);
            // The marker goes to the front so the fragment reader sees the cancel before any
            // fragments already queued.
            if (fragSegs != null) // it may be null if it arrives too early or too late
            {
                synchronized (fragSegs) {
                    fragSegs.addFirst(CANCEL_REQUEST);
                    fragSegs.notify();
                }
            }
            break;
        } // CancelRequest
        case 1: // GIOPConstants.GIOPREPLY:
        case 4: // GIOPConstants.GIOPLOCATEREPLY:
        {
            // A reply completes the waiting sender's entry once; setReceived marks the entry so a
            // later message with the same request id is not delivered to it again.
            OutCallDesc call = (OutCallDesc) out_calls.get(mesRequestIdInteger);
            if (call != null && !call.alreadyReceived()) {
                call.setReceived();
                synchronized (this) {
                    call.complete(in);
                }
            } else {
                // Pass exceptions carried by the reply on to the
                // thread reading the fragments.
                LinkedList fragSegs = (LinkedList) fragments.get(mesRequestIdInteger);
                // With no sender to complete, a system exception or user exception id carried by
                // the reply is pushed to the front of the request's fragment list, so its reader
                // throws instead of waiting.
                if (fragSegs != null) {
                    synchronized (fragSegs) {
                        if (mesTyp == 1) {
                            ReplyMessage castedReply = (ReplyMessage) mes;
                            if (castedReply.getReplyStatus() == 2) { // SYSTEM_EXCEPTION
                                fragSegs.addFirst(castedReply.getSystemException());
                            } else if (castedReply.getReplyStatus() == 1) { // USER_EXCEPTION
                                fragSegs.addFirst(castedReply.getExceptionId());
                            }
                        } else if (mesTyp == 4) // Locate Reply
                        {
                            LocateReplyMessage castedReply = (LocateReplyMessage) mes;
                            if (castedReply.getLocateReplyStatus() == 4) { // LOC_SYSTEM_EXCEPTION
                                fragSegs.addFirst(castedReply.getSystemException());
                            }
                        }
                        fragSegs.notify();
                    }
                }
            }
            break;
        } // Reply
        case 5: // GIOPConstants.GIOPCLOSECONNECTION:
        {
            // CloseConnection from the partner fails pending calls with COMPLETED_NO.
            purge_calls(CONN_REBIND);
            break;
        }
        case 6: // GIOPConstants.GIOPMESSAGEERROR:
        {
            // MessageError fails pending calls with COMPLETED_MAYBE.
            purge_calls(CONN_ABORT);
            break;
        }
        case 7: {
            // Append the fragment to the pending list of the request.
            // The last fragment is signaled by the addition of the
            // END_FRAG object to the list.
            LinkedList fragSegs = (LinkedList) fragments.get(mesRequestIdInteger);
            // Fragments are queued in arrival order; after the last one END_FRAG is appended so
            // getNextFragment knows when to drop the list entry.
            if (fragSegs != null) {
                synchronized (fragSegs) {
                    fragSegs.add(in);
                    if (!mes.isFragmentToFollow()) {
                        fragSegs.add(END_FRAG);
                    }
                    fragSegs.notify();
                }
            } else if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L,
                                          this,
                                          "processInput:1426",
                                          "Ignoring orphaned fragment (reqId=" +
                                                  mesRequestIdInteger +
                                                  ")");
            break;
        } // Fragmentation
        default:
            // Any type not handled above aborts the connection.
            purge_calls(CONN_ABORT);
            break;
        }

        setProcessingInput(false);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "processInput:1447");
    }

    /**
     * Fails all outstanding calls and fragment readers of the connection
     * with a COMM_FAILURE and closes the connection. Does nothing but mark
     * the connection closed if it is already aborted or closing.
     */
    private synchronized void purge_calls(int reason)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "purge_calls:1465",
                                      "reason=" +
                                              reason +
                                              " connection state is " +
                                              state);
        // A connection already in ABORT, CLOSE_RECVD or CLOSED is only forced to CLOSED and no
        // calls are failed. FAILING and CLOSE_SENT do not stop the purge, so send and cleanUp set
        // them first and still get a full purge.
        if (state == ABORT || state == CLOSE_RECVD || state == CLOSED) {
            if (state != CLOSED)
                setState(CLOSED);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                                         this,
                                         "purge_calls:1487");
            return;
        }
        int minorCode;
        CompletionStatus status;
        // The exception message records the state just set, 4 for a rebind or 5 for an abort.
        if (reason == CONN_REBIND) {
            setState(CLOSE_RECVD);
            status = CompletionStatus.COMPLETED_NO;
            minorCode = 1229124357;
        } else {
            setState(ABORT);
            status = CompletionStatus.COMPLETED_MAYBE;
            minorCode = 1229124358;
        }
        COMM_FAILURE e = new COMM_FAILURE("purge_calls:1508 "
                                                  + "reason=" + reason + " " + "state=" + state,
                                          minorCode,
                                          status);
        // Each pending sender is given the exception; each fragment reader gets it at the front of
        // its list and is woken, and removes its own entry when it throws it.
        for (Enumeration listCalls = out_calls.elements(); listCalls.hasMoreElements();)
        {
            OutCallDesc call = (OutCallDesc) listCalls.nextElement();
            call.exception(e);
        }
        for (Enumeration listFragSegs = fragments.elements(); listFragSegs.hasMoreElements();) {
            LinkedList fragSegs = (LinkedList) listFragSegs.nextElement();
            synchronized (fragSegs) {
                fragSegs.addFirst(e);
                fragSegs.notify();
            }
        }
        // The call table is emptied and the transport released; the fragment table is left for its
        // readers to clean up.
        out_calls.clear();
        if (transportConnection != null) {
            transportConnection.removeConnection();
            transportConnection = null;
        }
        setState(CLOSED);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "purge_calls:1552");
    }

    /**
     * Attaching the streams is what establishes the connection: threads waiting in
     * checkEstablished or isClosed wake up and see ESTABLISHED.
     */
    public void setStreams(InputStream is,
            OutputStream os,
            TransportConnection trans) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,
                                      "setStreams:1574",
                                      "setting streams into " +
                                              this +
                                              " TransportConnection's connection parameters are:" +
                                              trans.getConnectionParameterString());
        inputStream = is;
        outputStream = os;
        transportConnection = trans;
        setState(ESTABLISHED);
    } // setStreams

    public void abortConnection()
    {
        // Only the state changes; calls and transport stay as they are, and a later purge_calls
        // just moves ABORT to CLOSED without failing calls.
        setState(ABORT);
    }

    public void delete() {
        delete(Connection.CONN_ABORT);
    } // delete

    void delete(int mode) {
        // Releases the transport only; the state, pending calls and fragment lists are not
        // changed.
        if (transportConnection != null) {
            transportConnection.removeConnection();
            transportConnection = null;
        }
    } // delete

    /**
     * Sends a request and waits for its reply.
     */
    public IIOPInputStream invoke(IIOPOutputStream os)
            throws SystemException {
        return send(os, false);
    } // invoke

    /**
     * Writes a message to the connection and, unless it is one-way,
     * waits for the reply.
     * <p>
     * Returns null for a one-way message.
     */
    public IIOPInputStream send(IIOPOutputStream os, boolean one_way) {
        OutCallDesc call = null;
        // Any send marks the connection as used for isBusy.
        newConnection = false;
        Message outMes = os.getMessage();
        int outMesReqId = outMes.getRequestId();
        int outMesTyp = outMes.getType();
        IIOPInputStream in = null;
        SystemException se = null;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(8196L,
                                      this,
                                      "send:1660",
                                      "reqID=" +
                                              outMesReqId +
                                              " type=" +
                                              outMes.getTypeName());
        try {
            // The entry is registered before the message is written so a quick reply already finds
            // it; a fragment reuses the entry of its request instead of adding one.
            if (outMesTyp != 7) {
                call = new OutCallDesc();
                out_calls.put(new Integer(outMesReqId), call);
            } else {
                // Fragments use the call entry of their request.
                call = (OutCallDesc) out_calls.get(new Integer(outMesReqId));
            }
            // Waits out OPENING, then throws TRANSIENT unless the connection is established.
            checkEstablished();
            transportConnection.preWrite(!one_way);
            try
            {
                os.writeTo(outputStream);
                os.lastFragSent();
                outputStream.flush();
            } // IOExceptions are wrapped under COMM_FAILURE.
            catch (IOException ioe)
            {
                ORBRas.orbTrcLogger.exception(4104L,
                                              this,
                                              "send:1684",
                                              ioe);
                // A write failure fails every pending call on the connection, not just this one,
                // and this caller gets COMM_FAILURE with COMPLETED_NO.
                setState(FAILING);
                purge_calls(CONN_ABORT);
                throw new COMM_FAILURE(ioe.toString(),
                                       1229124368,
                                       CompletionStatus.COMPLETED_NO);
            }
            // One-way messages return null at once; the finally block still removes the entry.
            if (one_way) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(8196L,
                                             this,
                                             "send:1697",
                                             "reqID=" + outMesReqId + ":one-way");
                return null;
            }
            transportConnection.preReply();
            // length of time to wait for the reply
            long replyTimeout = 0;

            // For GIOP locate requests
            if (outMes instanceof LocateRequestMessage) {
                // Locate requests and other messages use separate timeouts from the ORB; 0 means
                // wait without limit.
                replyTimeout = orb.getLocateRequestTimeout();
            }
            // For other GIOP messages
            else {
                replyTimeout = orb.getRequestTimeout();
            }
            if (0 == replyTimeout) {
                // Waits until processInput supplies a stream or purge_calls supplies an exception.
                while ((in = call.getStream()) == null &&
                        (se = call.getException()) == null) {
                    try {
                        call.waitForResponse();
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait only when the ORB allows user interrupts;
                        // otherwise it is traced and the loop waits again.
                        if (getORB().getAllowUserInterrupt()) {
                            throw new NO_RESPONSE("Request " +
                                    outMesReqId +
                                    " interrupted by user",
                                    1229126403,
                                    CompletionStatus.COMPLETED_MAYBE);
                        } else
                        {
                            if (ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.trace(8208L,
                                                          this,
                                                          "send:1742",
                                                          "Request " + outMesReqId + " wait interrupted");
                        }
                    }
                }
            } // block until timeout occurs even when interrupted.
            else {
                // take the current time and wait up to replyTimeout msec
                long timeNow = System.currentTimeMillis();

                // when this wakes up, are we still within replyTimeout
                long timeWakeup = replyTimeout + timeNow;

                // msec remaining until we need to wake up
                long timeRemaining = replyTimeout;

                // Deadline loop: a 5000 ms timeout started at time T waits until T + 5000 at the
                // latest; a wake-up at T + 3200 with no reply leaves 1800 ms, and once the time
                // left is 0 or less NO_RESPONSE is thrown with COMPLETED_MAYBE.
                while ((in = call.getStream()) == null &&
                        (se = call.getException()) == null) {
                    if (timeRemaining <= 0) {
                        throw new NO_RESPONSE("Request " +
                                outMesReqId +
                                " timed out",
                                1229126401,
                                CompletionStatus.COMPLETED_MAYBE);
                    }
                    try {
                        call.waitForResponse(timeRemaining);
                    } catch (InterruptedException e) {
                        if (getORB().getAllowUserInterrupt()) {
                            throw new NO_RESPONSE("Request " +
                                    outMesReqId +
                                    " interrupted by user",
                                    1229126403,
                                    CompletionStatus.COMPLETED_MAYBE);
                        } else {
                            if (ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.trace(8208L,
                                                          this,
                                                          "send:1781",
                                                          "Request " + outMesReqId + " timer interrupted");
                        }
                    }
                    // get the current time, compute time remaining
                    timeRemaining = timeWakeup - System.currentTimeMillis();
                } // blocking loop
            } // timed wait

            // Did the request terminate without a response?
            if (null != se) {
                // A delivered exception, such as the COMM_FAILURE set by purge_calls, ends the
                // call.
                ORBRas.orbTrcLogger.exception(4104L,
                                              this,
                                              "send:1795",
                                              se);
                throw se;
            }
        } finally {
            // The entry is removed on every exit, so a late reply for this id finds no sender and
            // processInput either routes it to a fragment list or drops it.
            out_calls.remove(new Integer(outMesReqId));
        }
        // Reaching here means a stream arrived. When fragments follow, the reply's header fields
        // are read now, and the first fragment's communication trace is logged.
        Message inMes = in.getMessage();
        if (inMes.isFragmentToFollow())
        {
            inMes.read(in);
            if (in.isFirstFragment()) {
                in.logCommTrace();
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(8196L,
                                     this,
                                     "send:1818",
                                     "reqID=" + outMesReqId + " type=" + inMes.getTypeName());
        return in;
    } // send

    public void sendFragment(IIOPOutputStream os,
            int callId,
            int callDesc,
            boolean reuseEntry) throws Exception {
        newConnection = false;
        // Unlike send, the state is checked before any entry is registered, so a closed connection
        // leaves no entry behind.
        checkEstablished();
        try {
            synchronized (this)
            {
                // callDesc 2 drops the entry for callId; 0 and 3 register a new entry or reuse the
                // one stored on the stream, and stop with the exception if a failure was already
                // delivered to it; other values touch no entry.
                if (callDesc == 2)
                {
                    out_calls.remove(new Integer(callId));
                } else if (callDesc == 0 ||
                        callDesc == 3) {
                    OutCallDesc call = null;
                    if (!reuseEntry) // If true, the call has already been created and is
                                     // reused.
                    {
                        call = new OutCallDesc();
                        out_calls.put(new Integer(callId), call);
                        os.setCall(call);
                    } else {
                        call = os.getCall();
                    }
                    SystemException se = call.getException();
                    if (se != null)
                    {
                        ORBRas.orbTrcLogger.exception(4104L,
                                                      this,
                                                      "sendFragment:1862",
                                                      se);
                        throw se;
                    }
                }
            } // synchronized
            transportConnection.preWrite(false);
            os.writeTo(outputStream);
            outputStream.flush();
        }
        catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                                          this,
                                          "sendFragment:1875",
                                          ex);
            // Failures while registering or writing remove the entry for callId before the
            // exception is rethrown.
            out_calls.remove(new Integer(callId));
            throw ex;
        }
    } // sendFragment

    public void sendReply(com.ibm.CORBA.iiop.CDROutputStream os) throws Exception {
        checkEstablished();
        try {
            // Replies register no call; preWrite gets false, the same flag send passes for one-way
            // messages.
            transportConnection.preWrite(false);
            os.writeTo(outputStream);
            outputStream.flush();
        }
        catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                                          this,
                                          "sendReply:1907",
                                          ex);
            throw ex;
        }
    } // sendReply

    /**
     * Waits until a fragment has been queued for the request and returns it.
     * <p>
     * A queued cancellation, system exception or user exception id is thrown
     * instead; a fragment timeout throws NO_RESPONSE.
     */
    public CDRInputStream getNextFragment(int reqId, int timeout)
    {
        // The deadline comes from the connection's fragTimeout and is fixed at entry, so the limit
        // covers the whole wait for this one fragment.
        LinkedList fragSegs = null;
        long timeNow = System.currentTimeMillis();
        long timeWakeup = fragTimeout + timeNow;
        long timeRemaining = fragTimeout;
        Integer mesRequestIdInteger = new Integer(reqId);
        while (true) {
            if (fragments != null) {
                if (fragSegs == null) {
                    // The list is looked up once; a missing entry means the last fragment was
                    // already taken or the list was dropped, so the read is past the end of the
                    // data.
                    fragSegs = (LinkedList) fragments.get(mesRequestIdInteger);
                    if (fragSegs == null) {
                        // Case of read at the end of the message.
                        throw new MARSHAL("Request " +
                                reqId +
                                ":read beyond end of data. No fragments available.",
                                1229125825,
                                CompletionStatus.COMPLETED_MAYBE);
                    }
                }
            }
            CDRInputStream objFromQueue = null;
            synchronized (fragSegs) {
                // Empty list: wait to be notified by processInput or purge_calls, then recompute
                // the time left and test again; spurious wake-ups and interrupts just loop.
                if (fragSegs.isEmpty()) {
                    try {
                        // processInput signals when a fragment is added
                        if (fragTimeout == 0)
                            fragSegs.wait();
                        else // timeout specified
                        {
                            // Out of time: the entry is removed, so fragments arriving later for
                            // this id are ignored as orphans.
                            if (timeRemaining <= 0) {
                                fragments.remove(mesRequestIdInteger);
                                throw new NO_RESPONSE("Request " + reqId + ":fragment timed out",
                                                      1229126402,
                                                      CompletionStatus.COMPLETED_NO);
                            }
                            fragSegs.wait(timeRemaining);
                        }
                    } catch (InterruptedException e) {
                    }
                    timeNow = System.currentTimeMillis();
                    timeRemaining = timeWakeup - timeNow;
                    continue;
                }
                // Markers placed at the front end the read: a cancel, a system exception, or a
                // user exception id turned into UNKNOWN; each removes the entry before throwing.
                Object frag = fragSegs.removeFirst();
                if (frag == CANCEL_REQUEST) {
                    fragments.remove(mesRequestIdInteger);
                    throw new CancelRequestException();
                }
                if (frag instanceof SystemException) {
                    fragments.remove(mesRequestIdInteger);
                    throw (SystemException) frag;
                } else if (frag instanceof String) {
                    // user exception id queued by processInput
                    fragments.remove(mesRequestIdInteger);
                    throw new UNKNOWN((String) frag,
                                      1229127326,
                                      CompletionStatus.COMPLETED_MAYBE);
                }
                // When only END_FRAG remains after taking this fragment, it was the last one and
                // the entry is removed; a list [f1, f2, END_FRAG] returns f1, then f2 while
                // removing the entry, and a third call throws MARSHAL.
                if (fragSegs.size() == 1 &&
                        fragSegs.getFirst() == END_FRAG) {
                    // this is the last fragment of the message
                    fragments.remove(mesRequestIdInteger);
                }
                objFromQueue = (CDRInputStream) frag;
            }
            return objFromQueue;
        } // spin loop

    } // getNextFragment

    /**
     * Codebase references are cached in a static table shared by all connections and keyed by IOR;
     * a miss stringifies the IOR, converts it back to an object and narrows it to CodeBase before
     * caching.
     */
    private static CodeBase getCodeBase(ORB orb, IOR ior)
    {
        // test for null IORs
        if (ior == null)
            throw new MARSHAL("Can't get codebase for null IOR",
                              1229125802,
                              CompletionStatus.COMPLETED_NO);

        CodeBase codeBase;

        // First look up the codebase in the cache. If found, then use it
        // and return.
        codeBase = (CodeBase) cbs.get(ior);
        if (codeBase != null)
            return codeBase;

        // Not found, so create and cache it.
        codeBase = CodeBaseHelper.narrow(orb.string_to_object(ior.stringify()));

        cbs.put(ior,
                codeBase);
        return codeBase;
    } // getCodeBase

    public String getImplementation(String x)
    {
        // getImplementation, getFVD and getBases each log and then throw INTERNAL with
        // COMPLETED_MAYBE, whatever the argument.
        INTERNAL thrower = new INTERNAL("com.ibm.rmi.iiop.Connection.getImplementation no longer in use",
                1229125056,
                CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L,
                                      thisClassName,
                                      "getImplementation:2017",
                                      thrower);
        throw thrower;
    }

    public FullValueDescription getFVD(String x)
    {
        INTERNAL thrower = new INTERNAL("com.ibm.rmi.iiop.Connection.getFVD no longer in use",
                1229125057,
                CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L,
                                      thisClassName,
                                      "getFVD:2033",
                                      thrower);
        throw thrower;
    }

    public String[] getBases(String x)
    {
        INTERNAL thrower = new INTERNAL("com.ibm.rmi.iiop.Connection.getBases no longer in use",
                1229125058,
                CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L,
                                      thisClassName,
                                      "getBases:2048",
                                      thrower);
        throw thrower;
    } // getBases

    /**
     * Sends a GIOP CloseConnection message to the partner.
     */
    private void sendCloseConnection()
    {
        // Written with the GIOP version of the first received message, or 1.0 if none has arrived;
        // a write failure is logged and swallowed, so cleanUp goes on to purge the calls.
        Message mes = new Message(GIOPMajor,
                                  GIOPMinor);
        mes.setType(5); // GIOPCLOSECONNECTION
        IIOPOutputStream out = (IIOPOutputStream) orb.newOutputStream(this,
                                                                      GIOPMajor,
                                                                      GIOPMinor);
        mes.write(out);
        out.setMessage(mes);
        try {
            transportConnection.preWrite(false);
            out.writeTo(outputStream);
            outputStream.flush();
        }
        catch (IOException ioe) {
            ORBRas.orbTrcLogger.exception(4104L,
                                          this,
                                          "sendCloseConnection:2076",
                                          ioe);
        }
    } // sendCloseConnection

    /**
     * A connection is busy while it processes input, has requests or
     * outgoing calls in progress, or has not been used yet.
     */
    public boolean isBusy() {
        // Unlike cleanUp, this also counts a never-used connection as busy, so callers that check
        // isBusy leave alone a fresh connection that cleanUp alone would close.
        if (isProcessingInput() ||
            requestCount > 0 ||
            out_calls.size() > 0 ||
            newConnection == true)
        {
            return true;
        }
        return false;
    }

    /**
     * Closes the connection if it is not busy; throws an exception otherwise.
     */
    public synchronized void cleanUp() throws Exception {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L,
                                      this,
                                      "cleanUp:2115",
                                      "cleaning up " + this);
        // Refuses while input is being processed, requests are running or senders wait;
        // newConnection is not checked here.
        if (isProcessingInput() ||
            requestCount > 0 ||
            out_calls.size() > 0) {
            throw new Exception("Connection is busy");
        }
        try {
            // Only the server side announces the close; CLOSE_SENT is not a state at which
            // purge_calls returns early, so the purge below still fails calls and releases the
            // transport.
            if (isServer) {
                sendCloseConnection();
                setState(CLOSE_SENT);
            }
            purge_calls(CONN_REBIND);
        }
        catch (Exception e)
        {
            ORBRas.orbTrcLogger.exception(4104L,
                                          this,
                                          "cleanUp:2138",
                                          e);
        }

        // Cleared even if the purge threw, since that exception is only logged; later use rebuilds
        // the contexts from scratch.
        codeBaseServerIOR = null;
        requestContexts = null;
        replyContexts = null;
        connectionContexts = null;
    } // cleanUp

    /**
     * requestBegins and requestEnds keep requestCount and the PMI counters in step; respondTo ends
     * the count on its normal and error exits.
     */
    public synchronized void requestBegins() {
        if (pmiServer != null) {
            pmiServer.newRequest();
        }
        requestCount++;
    } // requestBegins

    public synchronized void requestEnds() {
        if (pmiServer != null) {
            pmiServer.requestCompleted();
        }
        requestCount--;
    } // requestEnds

    public boolean isClosed()
    {
        // Blocks while the connection is still OPENING; any state other than ESTABLISHED,
        // including CLOSE_SENT and FAILING, counts as closed.
        waitForStateChange(OPENING);
        if (state != ESTABLISHED)
            return true;
        else
            return false;
    } // isClosed

    public void doWork(RequestHandler handler,
            IIOPInputStream in )
    {
        IIOPOutputStream out = null;
        try {
            // Runs the request on the worker thread; the finally block removes any fragment list
            // left for the request id, so later fragments for it are ignored, and releases and
            // closes the reply stream respondTo returned.
            out = respondTo(handler,
                            in);
        } finally {
            // Release fragments still left for the request.
            Integer reqId = new Integer(in.getMessage().getRequestId());
            if (fragments.containsKey(reqId)) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L,
                                              this,
                                              "doWork:2208",
                                              "Cleaning up fragments (reqId=" + reqId + ")");
                fragments.remove(reqId);
            }

            if (out != null)
            {
                try {
                    out.releaseBuffer();
                    out.close();
                } catch (IOException ioe) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exception(4104L,
                                                      this,
                                                      "doWork:2224",
                                                      ioe);

                }
            }

        }
    } // doWork

    /**
     * Processes a received request or locate request and sends the reply.
     * <p>
     * System exceptions and other throwables raised while processing a
     * request are marshalled back to the client.
     */
    public IIOPOutputStream respondTo(RequestHandler handler, IIOPInputStream in) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "respondTo:2244",
                                      this.getConnectionString());
        // Initialize variables.
        IIOPOutputStream out = null;
        Message inM = in.getMessage();
        // Process a request only after reading the entire message body.
        if (inM.getType() == 7 || // GIOPFRAGMENT
            inM.isFragmentToFollow()) {
            // A fragmented request is read completely before processing, and the read may wait for
            // fragments queued by processInput; a cancel during the read returns null without a
            // reply and before requestCount is touched.
            try {
                inM.read(in);
                if (in.isFirstFragment()) {
                    in.logCommTrace();
                }
            } catch (CancelRequestException e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L,
                                              this,
                                              "respondTo:2267",
                                              "REQUEST CANCELLED");
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L,
                                             this,
                                             "respondTo:2274");
                return out;
            }
        }
        // Counted as running before the closed check so isBusy and cleanUp see it; on a closed
        // connection the count ends at once and null is returned.
        requestBegins();
        newConnection = false;
        if (isClosed()) {
            requestEnds();
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                                         this,
                                         "respondTo:2294");
            return out;
        }
        switch (inM.getType()) {
        case 0: // GIOPREQUEST
        {
            // Interceptors run first; a request that needs re-addressing is answered with the
            // connection's addressing disposition and never reaches the handler.
            ServerRequestImpl ri = (ServerRequestImpl) in;
            ri.runInterceptors();
            if (((RequestMessage) inM).needsReAddressing()) {
                out = (IIOPOutputStream) ri.createNeedsAddressingMode(this.addressingDisposition);
            } else {
                try {
                    // Ask the LSD plugin for a direct IOR to forward the client to.
                    IOR target = null;
                    // With no exception on the request yet and an LSD plugin present, the plugin
                    // may supply a direct IOR for the object key and the client's address;
                    // LSDPlugin_02 takes the key object, the base interface its bytes.
                    if (!ri.hasException() && lsdPlugin != null) {
                        String remoteHost = this.transportConnection.getRemoteHost();
                        int remotePort = this.transportConnection.getRemotePort();

                        if (lsdPlugin instanceof LSDPlugin_02) {
                            target = ((LSDPlugin_02) lsdPlugin).getDirectIOR(((RequestMessage) inM).getObjectKeyObject(),
                                                                             remoteHost,
                                                                             remotePort);
                        } else {
                            target = lsdPlugin.getDirectIOR(((RequestMessage) inM).getObjectKeyObject().getBytes(),
                                                            remoteHost,
                                                            remotePort);
                        }
                    }

                    // A direct IOR is answered with a LOCATION_FORWARD reply to it, and the
                    // handler is not called.
                    if (target != null) {
                        ReplyMessage mesReply = new ReplyMessage(null,
                                inM.getRequestId(),
                                3, // LOCATION_FORWARD
                                inM.getGIOPMajor(),
                                inM.getGIOPMinor());
                        out = new ServerResponseImpl(ri, mesReply, target, true);
                    } else {
                        out = (IIOPOutputStream) handler.process(ri);

                        // A one-way request sends no reply: the count ends and the handler's
                        // stream is returned for doWork to release.
                        if (ri.isOneWay()) {
                            requestEnds();
                            if (ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.exit(4100L,
                                                         this,
                                                         "respondTo:2364");
                            return out;
                        }
                    }
                }
                catch (CancelRequestException e)
                {
                    // A cancellation during processing ends the count and returns without reaching
                    // sendReply.
                    ri.createDummyExceptionResponse(new TRANSIENT("Request Cancelled",
                                                                  1330446339,
                                                                  CompletionStatus.COMPLETED_NO));
                    requestEnds();
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L,
                                                 this,
                                                 "respondTo:2384",
                                                 "REQUEST CANCELLED");
                    return out;
                } catch (SystemException se)
                {
                    // A system exception is turned into an exception reply unless the connection
                    // has closed meanwhile; if building that reply fails, the count ends and
                    // nothing is sent.
                    ORBRas.orbTrcLogger.exception(4104L,
                                                  this,
                                                  "respondTo:2394",
                                                  se);
                    try {
                        if (!isClosed()) {
                            out = (IIOPOutputStream) ri.createSystemExceptionResponse(se);
                        }
                    } catch (Exception e) {
                        ORBRas.orbTrcLogger.exception(4104L,
                                                      this,
                                                      "respondTo:2406",
                                                      e);
                        requestEnds();
                        return out;
                    }
                } catch (ThreadDeath th)
                {
                    // ThreadDeath is rethrown untouched, ahead of the general Throwable catch that
                    // would wrap it.
                    throw th;
                } catch (Throwable t)
                {
                    ORBRas.orbTrcLogger.trace(4104L,
                                              this,
                                              "respondTo:2420",
                                              "Caught an unknown Throwable, marshal SystemException back to client",
                                              t);
                    // Any other throwable reaches the client as UNKNOWN with COMPLETED_MAYBE,
                    // carrying the throwable's text.
                    SystemException se = new UNKNOWN(t.toString(),
                                                     1229127299,
                                                     CompletionStatus.COMPLETED_MAYBE);
                    try {
                        if (!isClosed()) {
                            out = (IIOPOutputStream) ri.createSystemExceptionResponse(se);
                        }
                    } catch (Exception e) {
                        ORBRas.orbTrcLogger.exception(4104L,
                                                      this,
                                                      "respondTo:2441",
                                                      e);
                        requestEnds();
                        return out;
                    }

                }
            }
            break;
        }
        // A CancelRequest has no reply of its own; processInput has already queued the cancel
        // marker for the fragment reader.
        case 2: // CANCELREQUEST
        {
            // The cancellation has been signaled to the fragment reader.
            requestEnds();
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                                         this,
                                         "respondTo:2464");
            return out;
        }
        case 3: // GIOPLOCATEREQUEST
        {
            // Locate requests build their reply in doLocateRequestWork and share the send path
            // below.
            out = doLocateRequestWork(handler,
                                      in,
                                      inM);
            break;
        }
        default:
        {
            requestEnds();
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                                         this,
                                         "respondTo:2479");
            return out;
        }
        }

        try {
            // The count ends only after the reply is written, so cleanUp cannot close the
            // connection in the middle of a reply.
            sendReply(out);
            requestEnds();
            out.releaseBuffer();
            // Stop sending the initial reply contexts once they have been
            // sent to a partner that caches them.
            if (out instanceof ServerResponseImpl &&
                PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended) &&
                ((ServerResponseImpl) out).replyHasInitialContexts()) {
                // Once a reply carrying the initial contexts reaches a partner that caches them,
                // later replies stop carrying them.
                this.setPostInitialReplyContexts();
            }
        }
        catch (Exception ex) {
            // A send failure is logged, not rethrown; the count still ends and the stream is
            // returned.
            ORBRas.orbTrcLogger.exception(4104L,
                                          this,
                                          "respondTo:2506",
                                          ex);
            requestEnds();
            return out;
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "respondTo:2517");
        return out;
    } // respondTo

    private IIOPOutputStream doLocateRequestWork(RequestHandler handler,
            IIOPInputStream in,
            Message message)
    {
        // IOR of the located object, sent back so the
        // client knows where to send the request.
        IOR forward = null;
        IIOPOutputStream out = null;
        LocateRequestMessage lreq = (LocateRequestMessage) message;

        LocateReplyMessage lresp;
        int reqId = message.getRequestId();
        SystemException saveSE = null;
        // Status choice: re-addressing needed gives 5; otherwise a direct IOR from the LSD plugin
        // or the handler's locate result gives OBJECT_FORWARD, and no IOR at all gives
        // OBJECT_HERE.
        if (lreq.needsReAddressing()) {
            lresp = new LocateReplyMessage(reqId,
                                           5, // LOC_NEEDS_ADDRESSING_MODE
                                           message.getGIOPMajor(),
                                           message.getGIOPMinor());
        } else {
            try {
                if (lsdPlugin != null) {
                    String remoteHost = this.transportConnection.getRemoteHost();
                    int remotePort = this.transportConnection.getRemotePort();
                    if (lsdPlugin instanceof LSDPlugin_02) {
                        forward = ((LSDPlugin_02) lsdPlugin).getDirectIOR(lreq.getObjectKeyObject(),
                                                                          remoteHost,
                                                                          remotePort);
                    } else {
                        forward = lsdPlugin.getDirectIOR(lreq.getObjectKeyObject().getBytes(),
                                                         remoteHost,
                                                         remotePort);
                    }
                }
                if (forward == null)
                {
                    // The handler is asked only when the plugin gave no IOR.
                    forward = handler.locate(lreq.getObjectKeyObject());
                }
                if (forward == null) {
                    lresp = new LocateReplyMessage(reqId,
                                                   1, // OBJECT_HERE
                                                   message.getGIOPMajor(),
                                                   message.getGIOPMinor());
                } else {
                    lresp = new LocateReplyMessage(reqId,
                                                   2, // OBJECT_FORWARD
                                                   message.getGIOPMajor(),
                                                   message.getGIOPMinor());
                }
            } catch (Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                                              this,
                                              "doLocateRequestWork:2589",
                                              ex);
                // A failure becomes UNKNOWN_OBJECT when it is not a system exception or preGIOP12
                // reports the message as older, since LOC_SYSTEM_EXCEPTION only exists from GIOP
                // 1.2 on; otherwise the system exception is sent back.
                if (!(ex instanceof SystemException) ||
                    message.preGIOP12()) {
                    lresp = new LocateReplyMessage(reqId,
                                                   0, // UNKNOWN_OBJECT
                                                   message.getGIOPMajor(),
                                                   message.getGIOPMinor());
                } else {
                    saveSE = (SystemException) ex;
                    lresp = new LocateReplyMessage(reqId,
                                                   4, // LOC_SYSTEM_EXCEPTION
                                                   message.getGIOPMajor(),
                                                   message.getGIOPMinor());
                }
            }
        }
        // The reply uses the request's GIOP version; the body after the header is the system
        // exception, else the addressing disposition, else the forward IOR, and OBJECT_HERE and
        // UNKNOWN_OBJECT carry no body.
        out = new IIOPOutputStream(in.getConnection().getORB(), in.getConnection(), message.getGIOPMajor(), message.getGIOPMinor());
        lresp.write(out);
        out.setMessage(lresp);
        if (saveSE != null) {
            Utility.writeSystemException(saveSE,
                                         out);
        } else if (lreq.needsReAddressing()) {
            out.write_short(addressingDisposition);
        } else if (forward != null) {
            forward.write(out);
        }
        return out;
    } // doLocateRequestWork

    /**
     * Reads and processes one message from the connection. Failures close
     * out the pending calls of the connection.
     */
    public void doReaderWorkOnce()
            throws Exception {
        try {
            IIOPInputStream in = null;
            // A read failure purges the connection with CONN_ABORT and is not rethrown, so in
            // stays null and nothing is dispatched; with trace logging off, a socket timeout is
            // still traced.
            try {
                in = createInputStream();
            } catch (IOException ioe)
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L,
                                              this,
                                              "doReaderWorkOnce:2663",
                                              "IOException [" +
                                                      ioe +
                                                      "]" +
                                                      " for " +
                                                      this);
                else if (ioe instanceof SocketTimeoutException)
                {
                    ORBRas.orbTrcLogger.trace(8200L,
                                              this,
                                              "doReaderWorkOnce:2670",
                                              "SocketTimeoutException [" +
                                                      ioe +
                                                      "]" +
                                                      " for " +
                                                      this);
                }
                purge_calls(CONN_ABORT);
            }
            if (in != null) {
                processInput(in);
            }
        } catch (ThreadDeath th)
        {
            // ThreadDeath passes through without a purge; other errors and exceptions purge with
            // CONN_ABORT, ignore anything the purge throws, and are rethrown to the caller.
            throw th;
        } catch (Error err)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4104L,
                                          this,
                                          "doReaderWorkOnce:2695",
                                          err.toString(),
                                          err);
            try {
                purge_calls(CONN_ABORT);
            }
            catch (Throwable t) {
            }
            throw err;
        } // error catch clause
        catch (Exception ex)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exception(4104L,
                                              this,
                                              "doReaderWorkOnce:2712",
                                              ex);
            try {
                purge_calls(CONN_ABORT);
            }
            catch (Throwable t) {
            }
            throw ex;
        }
    } // doReaderWorkOnce

    public String toString()
    {
        // Reports class name, identity hash, time stamp, role, numeric state and transport,
        // without waiting on the state.
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getName());
        buffer.append('@');
        buffer.append(Integer.toHexString(hashCode()));
        buffer.append(" timeStamp=" + timeStamp);
        buffer.append(" isServer=" + isServer);
        buffer.append(" state=" + state);
        buffer.append(" transportConnection=" + transportConnection);
        return buffer.toString();
    } // toString

    private void checkEstablished() {
        // Shared gate for sending and transport access: waits out OPENING, then any state but
        // ESTABLISHED throws TRANSIENT with COMPLETED_NO.
        waitForStateChange(OPENING);
        if (state != ESTABLISHED) {
            throw new TRANSIENT("Connection state: " + state,
                                1229124359,
                                CompletionStatus.COMPLETED_NO);
        }
    } // checkEstablished

    // Implementation of ORBConnection methods
    public TransportConnection getTransportConnection() {
        // Waits for the connection to open and throws TRANSIENT unless it is established.
        checkEstablished();
        return transportConnection;
    }

    public void setConnectionKey(ConnectionKey connKey) {
        this.connKey = connKey;
    }

    public ConnectionKey getConnectionKey() {
        return connKey;
    }

    public String getConnectionParameterString()
    {
        checkEstablished();
        // An established connection whose transport is already gone yields an empty string.
        if (transportConnection != null)
            return transportConnection.getConnectionParameterString();
        return "";
    } // getConnectionParameterString

    public Object getConnectionData() {
        checkEstablished();
        if (transportConnection != null)
            return transportConnection.getConnectionData();
        return null;
    } // getConnectionData

    private String getConnectionString() {
        // Built on first use from the ORB load time, ORB instance number and transport parameters
        // and then cached, so later transport changes are not shown; building it calls
        // getConnectionParameterString and so needs an established connection.
        if (connectionString == null) // built once and cached
        {
            connectionString =
                    new StringBuffer().append("P=")
                            .append(ORB.orbLoadTime)
                            .append(":")
                            .append("O=")
                            .append(this.orb.thisInstanceNumber)
                            .append(":")
                            .append(this.getConnectionParameterString())
                            .toString();
        }
        return connectionString;
    } // getConnectionString

    /**
     * Synchronized so the flag written by the reader thread is seen by threads checking isBusy or
     * cleanUp.
     */
    private synchronized boolean isProcessingInput() {
        return processingInput;
    }

    private synchronized void setProcessingInput(boolean processing) {
        processingInput = processing;
    }

}
