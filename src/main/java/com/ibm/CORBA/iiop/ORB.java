package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * The ORB that org.omg.CORBA.ORBClass=com.ibm.CORBA.iiop.ORB names.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {
    private static java.util.Random random = new java.util.Random();

    /** Identifies the transient objects of this ORB instance in their object keys. */
    private final int transientServerId = random.nextInt() & 0x7fffffff;

    public ORB() {
        super();
    }

    /**
     * The server id put in the object keys of transient objects: com.ibm.CORBA.ServerId when
     * it is set, else a number drawn for this ORB instance.
     */
    public int getTransientServerId() {
        int id = getServerId();
        return id == -1 ? transientServerId : id;
    }

    /** The arguments given to ORB.init. */
    public String[] getORBArguments() {
        return getArguments();
    }

    /** Public here, for the ORB initializers' ORBInitInfo. */
    public void register_initial_reference(String name, org.omg.CORBA.Object obj) throws org.omg.CORBA.ORBPackage.InvalidName {
        super.register_initial_reference(name, obj);
    }

    public static ServiceContext createServiceContext(int id, byte[] data) {
        return new com.ibm.rmi.ServiceContext(id, data);
    }

    /**
     * Sets up the bootstrap server, which answers the initial references requests of other ORBs
     * on this ORB's listener (their BootstrapPort is its ListenerPort). A null key means the
     * standard key "INIT".
     */
    public void createBootstrapServer(ObjectKey key) {
        ((com.ibm.rmi.SubcontractRegistry) getSubcontractRegistry()).createBootstrapServer(key == null ? new ObjectKey("INIT".getBytes()) : key);
    }

    /**
     * Wakes run() and moves the state to SHUTDOWN. Calls already in progress finish on their own.
     */
    public void shutdown(boolean wait_for_completion) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "shutdown:53", String.valueOf(wait_for_completion));
        checkState();
        if (getState() != SHUTDOWN) {
            setState(SHUTDOWN);
            getTransportManager().shutdown();
        }
        synchronized (shutdownObj) {
            shutdownObj.notifyAll();
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "shutdown:62");
    }

    /**
     * Shuts the ORB down if it is not yet, frees its thread pool and moves the state to
     * DESTROYED; every later call throws OBJECT_NOT_EXIST.
     */
    public void destroy() {
        if (getState() == DESTROYED)
            throw new OBJECT_NOT_EXIST("ORB has been destroyed", 1229126692, CompletionStatus.COMPLETED_NO);
        if (getState() != SHUTDOWN)
            shutdown(true);
        getThreadPool().cleanup();
        setState(DESTROYED);
    }

    /** Public here, for the IORs this ORB makes. */
    public CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    /** Gives a POA servant this ORB's servant delegate (Servant._this_object(orb) calls it). */
    public void set_delegate(java.lang.Object servant) {
        ((org.omg.PortableServer.Servant) servant)._set_delegate(com.ibm.rmi.poa.ServantDelegate.get(this));
    }
}
