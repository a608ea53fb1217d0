package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAPackage.*;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * A POA. Its object keys carry its full name ("RootPOA/child") and the object id; requests reach
 * it through getServant and postInvoke, from GenericPOAClientSC within the ORB and from
 * ServantDelegate.dispatch for remote callers.
 */
public class POAImpl extends LocalObject implements POA {
    protected final com.ibm.rmi.iiop.ORB orb;
    protected final String name;
    private final POAImpl parent;
    final POAManagerImpl manager;
    private final String path;
    private final ServantDelegate delegate;

    // The policies; MAIN_THREAD_MODEL is served as SINGLE_THREAD_MODEL.
    private final boolean uniqueId, systemId, implicit, retain;
    private final int processing;
    private final ReentrantLock single;

    private final Hashtable children = new Hashtable();
    /** The active object map: object id (as key(id)) to servant. */
    private final Hashtable objects = new Hashtable();
    /** With UNIQUE_ID, each active servant's object id. */
    private final IdentityHashMap servantIds = new IdentityHashMap();
    private AdapterActivator activator;
    private ServantManager servantManager;
    private Servant defaultServant;
    private volatile boolean destroyed;

    private static long nextId = System.currentTimeMillis();

    /** policy holds the value of each POA policy, indexed by its type less THREAD_POLICY_ID. */
    private POAImpl(com.ibm.rmi.iiop.ORB orb, String name, POAImpl parent, POAManagerImpl manager, int[] policy,
            ServantDelegate delegate) {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
        this.manager = manager;
        this.delegate = delegate;
        path = parent == null ? name : parent.path + "/" + name;
        single = policy[0] != ThreadPolicyValue._ORB_CTRL_MODEL ? new ReentrantLock() : null;
        uniqueId = policy[2] == IdUniquenessPolicyValue._UNIQUE_ID;
        systemId = policy[3] == IdAssignmentPolicyValue._SYSTEM_ID;
        implicit = policy[4] == ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION;
        retain = policy[5] == ServantRetentionPolicyValue._RETAIN;
        processing = policy[6];
        manager.poas.add(this);
    }

    /** The RootPOA, and the servant delegate and server subcontract (id 2) of the ORB's POAs. */
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) {
        ServantDelegate sd = new ServantDelegate((com.ibm.CORBA.iiop.ORB) orb);
        sd.root = new POAImpl(orb, "RootPOA", null, new POAManagerImpl(), new int[] { 0, 0, 0, 1, 0, 0, 0 }, sd);
        ((com.ibm.rmi.SubcontractRegistry) orb.getSubcontractRegistry()).registerServerSubcontract(2, sd);
        return sd.root;
    }

    /**
     * The POA of the ORB with the given full name, as an object key holds it; adapter activators
     * make missing POAs on the way. OBJECT_NOT_EXIST when there is none.
     */
    public static POAImpl getPOA(com.ibm.rmi.corba.ORB orb, byte[] name) {
        POAImpl poa = ((ServantDelegate) orb.getSubcontractRegistry().getServerSubcontract(2)).root;
        String[] names = new String(name).split("/");
        try {
            for (int i = 1; i < names.length; i++)
                poa = (POAImpl) poa.find_POA(names[i], true);
        } catch (AdapterNonExistent e) {
            poa = null;
        }
        if (poa == null || poa.destroyed)
            throw new OBJECT_NOT_EXIST("No POA " + new String(name), 1330446338, CompletionStatus.COMPLETED_NO);
        return poa;
    }

    private static String key(byte[] id) {
        return new String(id, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * The servant for a request on the object, from the active object map, the servant manager
     * or the default servant, after the POAManager admits the request. On success the call is
     * counted, holds the SINGLE_THREAD_MODEL lock and is current on the thread until postInvoke;
     * on failure nothing is left to undo. A servant manager's ForwardRequest goes to the caller.
     */
    public Servant getServant(byte[] objectId, CookieHolder cookieHolder, String operation)
            throws POADestroyed, ForwardRequest {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getServant:109", path, operation);
        if (destroyed)
            throw new POADestroyed(path);
        manager.enter();
        if (single != null)
            single.lock();
        Servant servant = null;
        try {
            if (destroyed) // while the request waited to enter
                throw new POADestroyed(path);
            if (retain) {
                synchronized (this) {
                    servant = (Servant) objects.get(key(objectId));
                    if (servant == null && processing == RequestProcessingPolicyValue._USE_SERVANT_MANAGER) {
                        servant = ((ServantActivator) servantManager()).incarnate(objectId, this);
                        activate(objectId, servant);
                    }
                }
            } else if (processing == RequestProcessingPolicyValue._USE_SERVANT_MANAGER) {
                servant = ((ServantLocator) servantManager()).preinvoke(objectId, this, operation, cookieHolder);
            }
            if (servant == null && processing == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT) {
                servant = defaultServant;
                if (servant == null)
                    throw new OBJ_ADAPTER("No default servant", 1330446339, CompletionStatus.COMPLETED_NO);
            }
            if (servant == null)
                throw new OBJECT_NOT_EXIST("Object not active", 1330446340, CompletionStatus.COMPLETED_NO);
            servant._set_delegate(delegate);
        } finally {
            if (servant == null)
                release();
        }
        POACurrent.push(this, objectId, servant);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getServant:145", servant.getClass());
        return servant;
    }

    private ServantManager servantManager() {
        if (servantManager == null)
            throw new OBJ_ADAPTER("No servant manager", 1330446340, CompletionStatus.COMPLETED_NO);
        return servantManager;
    }

    /**
     * Ends a call that getServant admitted (a null servant means it refused the call): a servant
     * locator gets its postinvoke with the cookie of its preinvoke.
     */
    public void postInvoke(Servant servant, byte[] objectId, CookieHolder cookieHolder, String operation) {
        if (servant == null)
            return;
        try {
            if (!retain && processing == RequestProcessingPolicyValue._USE_SERVANT_MANAGER)
                ((ServantLocator) servantManager).postinvoke(objectId, this, operation, cookieHolder.value, servant);
        } finally {
            POACurrent.pop();
            release();
        }
    }

    private void release() {
        if (single != null)
            single.unlock();
        manager.exit();
    }

    /** Nothing is left to release here: postInvoke ended the call. */
    public void returnServant(byte[] objectId) {
    }

    /** The servant active with the id, for ServantDelegate.getServant; null when none is. */
    Servant activeServant(byte[] id) {
        return (Servant) objects.get(key(id));
    }

    private synchronized void activate(byte[] id, Servant servant) {
        objects.put(key(id), servant);
        if (uniqueId)
            servantIds.put(servant, id);
        servant._set_delegate(delegate);
    }

    /** For POAManager.deactivate and destroy: a servant activator etherealizes every servant. */
    synchronized void etherealizeAll() {
        if (retain && servantManager instanceof ServantActivator) {
            for (Enumeration e = objects.keys(); e.hasMoreElements();) {
                String id = (String) e.nextElement();
                ((ServantActivator) servantManager).etherealize(id.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1),
                        this, (Servant) objects.get(id), true, false);
            }
        }
        objects.clear();
        servantIds.clear();
    }

    /** A reference to the object of this POA with the id, of the servant's most derived type. */
    org.omg.CORBA.Object reference(byte[] id, Servant servant) {
        return create_reference_with_id(id, servant._all_interfaces(this, id)[0]);
    }

    // POA operations

    public POA create_POA(String adapter_name, POAManager a_POAManager, Policy[] policies)
            throws AdapterAlreadyExists, InvalidPolicy {
        int[] policy = { 0, 0, 0, 1, 1, 0, 0 };
        for (int i = 0; i < policies.length; i++)
            if (policies[i] instanceof POAPolicy)
                policy[((POAPolicy) policies[i]).type - THREAD_POLICY_ID.value] = ((POAPolicy) policies[i]).value;
        // IMPLICIT_ACTIVATION needs SYSTEM_ID and RETAIN; NON_RETAIN needs a servant manager or a
        // default servant.
        if ((policy[4] == 0 && (policy[3] == 0 || policy[5] == 1)) || (policy[5] == 1 && policy[6] == 0))
            throw new InvalidPolicy((short) 0);
        synchronized (this) {
            if (children.containsKey(adapter_name))
                throw new AdapterAlreadyExists();
            POAImpl poa = new POAImpl(orb, adapter_name, this,
                    a_POAManager == null ? new POAManagerImpl() : (POAManagerImpl) a_POAManager, policy, delegate);
            children.put(adapter_name, poa);
            return poa;
        }
    }

    public POA find_POA(String adapter_name, boolean activate_it) throws AdapterNonExistent {
        POA poa = (POA) children.get(adapter_name);
        if (poa == null && activate_it && activator != null && activator.unknown_adapter(this, adapter_name))
            poa = (POA) children.get(adapter_name);
        if (poa == null)
            throw new AdapterNonExistent();
        return poa;
    }

    /**
     * Destroys the children first; later requests get POADestroyed and look the POA up again, so
     * they reach a POA re-created under the same name. A refused wait_for_completion (see
     * refuseWait) leaves every POA as it was.
     */
    public void destroy(boolean etherealize_objects, boolean wait_for_completion) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "destroy:246", path);
        if (wait_for_completion)
            refuseWait();
        Object[] all = children.values().toArray();
        for (int i = 0; i < all.length; i++)
            ((POA) all[i]).destroy(etherealize_objects, wait_for_completion);
        if (parent != null)
            parent.children.remove(name);
        destroyed = true;
        manager.poas.remove(this);
        if (wait_for_completion)
            manager.waitIdle();
        if (etherealize_objects)
            etherealizeAll();
    }

    /** BAD_INV_ORDER when the manager of this POA or of a descendant counts the thread's request. */
    private void refuseWait() {
        manager.refuseWait();
        Object[] all = children.values().toArray();
        for (int i = 0; i < all.length; i++)
            ((POAImpl) all[i]).refuseWait();
    }

    public ThreadPolicy create_thread_policy(ThreadPolicyValue value) {
        return new POAPolicy.ThreadModel(value.value());
    }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue value) {
        return new POAPolicy.Lifespan(value.value());
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue value) {
        return new POAPolicy.IdUniqueness(value.value());
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue value) {
        return new POAPolicy.IdAssignment(value.value());
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue value) {
        return new POAPolicy.ImplicitActivation(value.value());
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue value) {
        return new POAPolicy.ServantRetention(value.value());
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue value) {
        return new POAPolicy.RequestProcessing(value.value());
    }

    public String the_name() {
        return name;
    }

    public POA the_parent() {
        return parent;
    }

    public POA[] the_children() {
        return (POA[]) children.values().toArray(new POA[0]);
    }

    public POAManager the_POAManager() {
        return manager;
    }

    public AdapterActivator the_activator() {
        return activator;
    }

    public void the_activator(AdapterActivator value) {
        activator = value;
    }

    public ServantManager get_servant_manager() throws WrongPolicy {
        policy(processing == RequestProcessingPolicyValue._USE_SERVANT_MANAGER);
        return servantManager;
    }

    /** The manager must be a ServantActivator with RETAIN, a ServantLocator with NON_RETAIN. */
    public void set_servant_manager(ServantManager imgr) throws WrongPolicy {
        policy(processing == RequestProcessingPolicyValue._USE_SERVANT_MANAGER);
        if (servantManager != null || !(retain ? imgr instanceof ServantActivator : imgr instanceof ServantLocator))
            throw new OBJ_ADAPTER("Servant manager already set or of the wrong kind", 1330446342, CompletionStatus.COMPLETED_NO);
        servantManager = imgr;
    }

    public Servant get_servant() throws NoServant, WrongPolicy {
        policy(processing == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT);
        if (defaultServant == null)
            throw new NoServant();
        return defaultServant;
    }

    public void set_servant(Servant p_servant) throws WrongPolicy {
        policy(processing == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT);
        p_servant._set_delegate(delegate);
        defaultServant = p_servant;
    }

    private static void policy(boolean ok) throws WrongPolicy {
        if (!ok)
            throw new WrongPolicy();
    }

    private static synchronized byte[] newId() {
        return java.nio.ByteBuffer.allocate(8).putLong(++nextId).array();
    }

    public synchronized byte[] activate_object(Servant p_servant) throws ServantAlreadyActive, WrongPolicy {
        policy(systemId && retain);
        if (uniqueId && servantIds.containsKey(p_servant))
            throw new ServantAlreadyActive();
        byte[] id = newId();
        activate(id, p_servant);
        return id;
    }

    public synchronized void activate_object_with_id(byte[] id, Servant p_servant)
            throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy {
        policy(retain);
        if (objects.containsKey(key(id)))
            throw new ObjectAlreadyActive();
        if (uniqueId && servantIds.containsKey(p_servant))
            throw new ServantAlreadyActive();
        activate(id, p_servant);
    }

    /** The servant leaves the active object map at once; a servant activator etherealizes it. */
    public void deactivate_object(byte[] oid) throws ObjectNotActive, WrongPolicy {
        policy(retain);
        Servant servant;
        boolean remaining;
        synchronized (this) {
            servant = (Servant) objects.remove(key(oid));
            if (servant == null)
                throw new ObjectNotActive();
            servantIds.remove(servant);
            remaining = objects.contains(servant);
        }
        if (servantManager instanceof ServantActivator)
            ((ServantActivator) servantManager).etherealize(oid, this, servant, false, remaining);
    }

    public org.omg.CORBA.Object create_reference(String intf) throws WrongPolicy {
        policy(systemId);
        return create_reference_with_id(newId(), intf);
    }

    public org.omg.CORBA.Object create_reference_with_id(byte[] oid, String intf) {
        com.ibm.CORBA.iiop.ORB o = (com.ibm.CORBA.iiop.ORB) orb;
        Profile p = o.getTransportManager().getServerIIOPProfile();
        ObjectKey key = new ObjectKey(2, o.getTransientServerId(), path.getBytes(), oid);
        return o.IORToObject(new com.ibm.rmi.IOR(o, intf, p.getHost(), p.getPort(), key, null));
    }

    /**
     * The id of the servant: the current object's when the thread serves a call on it here, its
     * id when active with UNIQUE_ID, or a new id when IMPLICIT_ACTIVATION activates it.
     */
    public byte[] servant_to_id(Servant p_servant) throws ServantNotActive, WrongPolicy {
        policy(retain || processing == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT);
        Object[] call = POACurrent.top(p_servant);
        if (call != null && call[0] == this)
            return (byte[]) call[1];
        synchronized (this) {
            byte[] id = uniqueId ? (byte[]) servantIds.get(p_servant) : null;
            if (id == null && implicit) {
                id = newId();
                activate(id, p_servant);
            }
            if (id == null)
                throw new ServantNotActive();
            return id;
        }
    }

    public org.omg.CORBA.Object servant_to_reference(Servant p_servant) throws ServantNotActive, WrongPolicy {
        return reference(servant_to_id(p_servant), p_servant);
    }

    public Servant reference_to_servant(org.omg.CORBA.Object reference)
            throws ObjectNotActive, WrongPolicy, WrongAdapter {
        policy(retain || processing == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT);
        return id_to_servant(reference_to_id(reference));
    }

    public byte[] reference_to_id(org.omg.CORBA.Object reference) throws WrongAdapter, WrongPolicy {
        ObjectKey key = orb.objectToIOR(reference).getProfile().getObjectKeyObject();
        if (key.getPOAName() == null || !path.equals(new String(key.getPOAName())))
            throw new WrongAdapter();
        return key.getUserKeyObject().getBytes();
    }

    public Servant id_to_servant(byte[] oid) throws ObjectNotActive, WrongPolicy {
        policy(retain || processing == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT);
        Servant servant = retain ? activeServant(oid) : null;
        if (servant == null)
            servant = defaultServant;
        if (servant == null)
            throw new ObjectNotActive();
        return servant;
    }

    public org.omg.CORBA.Object id_to_reference(byte[] oid) throws ObjectNotActive, WrongPolicy {
        policy(retain);
        Servant servant = activeServant(oid);
        if (servant == null)
            throw new ObjectNotActive();
        return reference(oid, servant);
    }

    public byte[] id() {
        return path.getBytes();
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableServer/POA:2.3" };
    }
}
