/*
 * Client-side delegate for a CORBA object reference that can hand calls straight to a servant in
 * the same ORB instead of sending them over the wire. setOrb either keeps a headless callback IOR
 * or unmarshals a normal one, and fetches the subcontract registry used to find a local servant by
 * object key. Every local call must pair servant_preinvoke with servant_postinvoke, which together
 * move the servant's request counter, the server delegate's pre/postinvoke cookie, interceptors
 * and the ORB's proxy-servant slot. When the servant's class does not fit the expected type, or a
 * security manager is installed, a dynamic proxy using this delegate as its handler stands in for
 * the servant. unexport and the request counter together decide when the servant's tie is switched
 * to the ORB's disconnected delegate, and remote work falls through to the superclass.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.jvm.classloader.TransientAllocation;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.ProxyUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.PortableInterceptor.ForwardRequest;

public class ClientDelegate
        extends com.ibm.rmi.corba.ClientDelegate
        implements InvocationHandler, TransientAllocation {
    /**
     * Servant found in this ORB for the reference's object key; null when the reference is remote
     * or was unexported. Its request count decides when its tie may be disconnected.
     */
    private ServantObjectImpl localServant;
    /**
     * Set only when setServant receives a subcontract that is a ServerDelegate; while non-null,
     * each local call is bracketed by its doPreinvoke and doPostinvoke.
     */
    private ServerDelegate serverDelegate;
    /**
     * Set by unexport and cleared only by setServant with a non-null servant; while true, is_local
     * retries the registry lookup on each call.
     */
    private boolean disconnected;
    private SubcontractRegistry registry;
    /**
     * Kept only for callback references; getCallbackIOR copies its type id and object key into an
     * addressable IOR.
     */
    private IOR headlessIOR = null;
    private boolean clientCallback = false;
    /**
     * One proxy servant per stub class. Keys are weak and values are held through WeakReference,
     * so neither the class nor its proxy is kept alive by the cache; the map is synchronized
     * because several threads can reach createProxyServant at once.
     */
    private Map proxyCache = Collections.synchronizedMap(new WeakHashMap());

    /**
     * The headless flag is taken from the IOR first, because it decides whether the IOR is kept
     * for callbacks or unmarshalled as a normal target; the registry is read only after the ORB is
     * set.
     */
    public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior) {
        this.clientCallback = ior.isHeadless();
        if (this.clientCallback) {
            setHeadlessIOR(ior);
        } else {
            unmarshal(ior);
        }

        setOrb((ORB) orb);
        this.registry = ((ORB) orb).getSubcontractRegistry();
    }

    /**
     * With a null servant this also clears any local servant and server delegate, so the reference
     * behaves as remote.
     */
    public void setOrb(com.ibm.rmi.corba.ORB orb, com.ibm.rmi.IOR ior, Object corbaServant, ServerSubcontract subcon) {
        setOrb(orb, ior);
        setServant(corbaServant, subcon);
    }

    /**
     * With no requests in flight the tie is switched to the disconnected delegate at once;
     * otherwise only the disconnected flag is set, and the last decrementRequestCounter makes the
     * switch. Both methods are synchronized on this delegate so the count and the flag are read
     * together.
     */
    public final synchronized void unexport() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "unexport:223");
        if ((this.localServant != null) && (this.localServant.requestCount() == 0)) {
            ((ObjectImpl) this.localServant.tie)._set_delegate(this.orb.getDisconnectedDelegate());
        }
        this.disconnected = true;
        this.localServant = null;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "unexport:243");
    }

    public boolean isClientCallback() {
        return this.clientCallback;
    }

    /**
     * Same as the three-argument form with no connection key.
     */
    public IOR getCallbackIOR(String host, int port) {
        return getCallbackIOR(host, port, null);
    }

    /**
     * Returns null for a reference that is not headless. For a headless IOR with type id T and key
     * K, host "h" and port 900 give a new IOR for T at h:900 carrying K and the given connection
     * key.
     */
    public IOR getCallbackIOR(String host, int port, ConnectionKey connectionKey) {
        IOR callbackIOR = null;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getCallbackIOR:309", new StringBuffer().append("host=").append(host).append(",port=").append(port).append(",ConnectionKey=").append(connectionKey).toString());
        if (this.headlessIOR != null) {
            callbackIOR = new com.ibm.rmi.IOR(this.orb, this.headlessIOR.getTypeId(), host, port, this.headlessIOR.getProfile().getObjectKeyObject(), connectionKey);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "getCallbackIOR:320", callbackIOR == null ? null : callbackIOR.stringify());
        return callbackIOR;
    }

    public void setHeadlessIOR(IOR newHeadlessIOR) {
        // A previously unmarshalled target is cleared first, so the delegate does not hold both a
        // marshalled IOR and a headless one.
        if (marshal() != null) {
            unmarshal(null);
        }
        this.headlessIOR = newHeadlessIOR;
    }


    /**
     * For a local object the GetInterface special method runs on the servant's tie between
     * preinvoke and postinvoke; remote objects go to the superclass.
     */
    public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "get_interface_def:359", self == null ? null : self.getClass());
        }
        if (is_local(self)) {
            ServantObject so = (ServantObject) servant_preinvoke(self, "_interface", Object.class);
            if (so == null) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "get_interface_def:372");
                }
                return get_interface_def(self);
            }
            try {
                // The cast on the next line shows that index 1 of the special-method table is the
                // GetInterface handler.
                SpecialMethod specialMethod = SpecialMethod.getSpecialMethod(1);

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "get_interface_def:383");
                }
                return ((GetInterface) specialMethod).execute(so.tie);
            } finally {
                // Runs even when execute throws, so the request counter and interceptors set up by
                // preinvoke are always unwound.
                servant_postinvoke(self, so);
            }
        }

        return super.get_interface_def(self);
    }


    /**
     * Three steps in order of cost: a repository-id comparison that needs no call, then the IsA
     * special method on a local tie, then a query to the server.
     */
    public final boolean is_a(org.omg.CORBA.Object self, String logicalTypeId) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "is_a:413", logicalTypeId, self == null ? null : self.getClass());
        }
        if (is_a_byRepid(self, logicalTypeId)) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "is_a:423", "true");
            }
            return true;
        }

        if (is_local(self)) {
            ServantObject so = (ServantObject) servant_preinvoke(self, "_is_a", Object.class);
            if (so == null) {
                boolean b = is_a(self, logicalTypeId);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "is_a:437", String.valueOf(b));
                }
                return b;
            }
            try {
                // Index 0 of the special-method table is cast to IsA, the handler that tests the
                // tie against the type id.
                IsA isA = (IsA) SpecialMethod.getSpecialMethod(0);

                boolean b = isA.execute(so.tie, logicalTypeId);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "is_a:447", String.valueOf(b));
                }
                return b;
            } finally {
                servant_postinvoke(self, so);
            }
        }

        boolean r = is_a_byServer(self, logicalTypeId);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "is_a:461", String.valueOf(r));
        }
        return r;
    }

    /**
     * Remote objects go to the superclass. For a local one, OBJECT_NOT_EXIST or OBJ_ADAPTER raised
     * by preinvoke or by the NonExistent special method counts as true; any other system exception
     * is logged and rethrown.
     */
    public final boolean non_existent(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "non_existent:481", self == null ? null : self.getClass());
        }
        if (!is_local(self))
            return super.non_existent(self);
        try {
            ServantObject so = (ServantObject) servant_preinvoke(self, "_non_existent", Object.class);
            if (so == null) {
                boolean b = non_existent(self);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "non_existent:498", String.valueOf(b));
                }
                return b;
            }
            try {
                // Index 2 of the special-method table is cast to NonExistent.
                NonExistent nonex = (NonExistent) SpecialMethod.getSpecialMethod(2);

                boolean b = nonex.execute(so.tie);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "non_existent:511", String.valueOf(b));
                }
                return b;
            } finally {
                servant_postinvoke(self, so);
            }
        } catch (SystemException e) {
            if ((e instanceof OBJECT_NOT_EXIST)) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "non_existent:526", e.toString());
                }
                return true;
            }
            if ((e instanceof OBJ_ADAPTER)) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "non_existent:536", e.toString());
                }
                return true;
            }
            ORBRas.orbTrcLogger.exception(4104L, this, "non_existent:546", e);
            throw e;
        }
    }

    /**
     * After unexport the servant may have been exported again, so the registry is searched by the
     * IOR's object key; a hit goes through setServant, which clears disconnected. Example:
     * disconnected true and localServant null, registry now has a subcontract for the key, result
     * true.
     */
    public synchronized boolean is_local(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "is_local:579", self == null ? null : self.getClass());
        }
        if (this.disconnected) {
            lookupServant(this.ior);
        }
        boolean local = (this.localServant != null) && (!this.disconnected);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "is_local:589", String.valueOf(local));
        return local;
    }

    /**
     * Returns the servant's new count, or -1 when there is no live servant; getServantObject
     * treats any negative value as "go remote".
     */
    public final synchronized int incrementRequestCounter() {
        if ((!this.disconnected) &&
                (this.localServant != null)) {
            return this.localServant.incrementRequestCounter();
        }

        return -1;
    }

    /**
     * The tie is disconnected only when this was the last request and the servant is no longer
     * current. Example: unexport while two calls run leaves the tie attached; the second call's
     * return brings the count to 0, servantDisconnected is true, and the tie is switched.
     */
    public final synchronized void decrementRequestCounter(ServantObjectImpl servant) {
        if ((servant.decrementRequestCounter() == 0) &&
                (servantDisconnected(servant)) &&
                (servant.tie != null)) {
            ((ObjectImpl) servant.tie)._set_delegate(this.orb.getDisconnectedDelegate());
        }
    }

    /**
     * The servant passed in is the one counted at preinvoke; it differs from localServant once
     * setServant has installed a newer one.
     */
    private boolean servantDisconnected(ServantObjectImpl servant) {
        return (servant != this.localServant) || (this.disconnected);
    }

    /**
     * If the registry has no subcontract for the key, the current servant is left unchanged.
     */
    private void lookupServant(IOR ior) {
        ObjectKey key = ((com.ibm.rmi.Profile) ior.getProfile()).getObjectKeyObject();
        ServerSubcontract server = this.registry.getServerSubcontract(key);
        if (server != null)
            setServant(server.getServant(key), server);
    }

    /**
     * Order matters: runLocal check, counter increment, saving the ORB's proxy slot, first
     * interceptor pass, server preinvoke, proxy choice, second interceptor pass, then publishing
     * to the proxy slot. A null return tells the stub to take the remote path.
     */
    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self, String operation, Class expectedType) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "servant_preinvoke:687", operation, expectedType);
        }
        if (!runLocal(self, operation)) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "servant_preinvoke:697");
            }
            return null;
        }

        ServantObject servantObject = getServantObject();
        if (servantObject == null) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "servant_preinvoke:711");
            }
            return null;
        }

        // Kept so servant_postinvoke can put back whatever the ORB held before this call.
        servantObject.previousProxy = ((ORB) this.orb).getProxyServantInvoke();

        LocalRequest req = null;
        com.ibm.rmi.pi.InterceptorManager im = (com.ibm.rmi.pi.InterceptorManager) this.orb.getInterceptorManager();

        // A LocalRequest is built only when local client or server interceptors are registered;
        // without it both interceptor passes are skipped.
        if ((im.haveLocalClientInterceptors()) || (im.haveLocalServerInterceptors())) {
            req = new LocalRequest((ORB) this.orb, this.locatedIOR, operation, this, self);

            servantObject.localRequest = req;
        }
        try {
            if (req != null) {
                req.runRequestInterceptors1();
            }

            Object localServant = getLocalServant(servantObject, operation);
            servantObject.servant = localServant;
            servantObject.target = localServant;
            servantObject.byProxy = false;

            Class localServantClass = localServant.getClass();
            if (needProxyServant(self, localServantClass, expectedType)) {
                Object useServant = createProxyServant(self);

                // If a proxy cannot be created, a matching servant is used as is; only a type
                // mismatch without a proxy is an error.
                boolean typeMismatch = !expectedType.isAssignableFrom(localServantClass);
                if (useServant != null) {
                    servantObject.servant = useServant;
                    servantObject.typeMismatch = typeMismatch;
                    servantObject.byProxy = true;
                } else if (typeMismatch) {
                    throw new BAD_PARAM("Servant is not of the expected type.", 1229124126, CompletionStatus.COMPLETED_NO);
                }
            }
            if (req != null) {
                req.runRequestInterceptors2();
            }
            // Publishing lets invoke find this ServantObject; when an earlier one was saved, the
            // slot is replaced too so postinvoke's restore stays paired.
            if ((servantObject.byProxy) || (servantObject.previousProxy != null)) {
                ((ORB) this.orb).setProxyServantInvoke(servantObject);
            }
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "servant_preinvoke:786");
            }
            return servantObject;
        } catch (Throwable cause) {
            if ((cause instanceof ThreadDeath)) {
                throw ((ThreadDeath) cause);
            }
            if (req != null) {
                req.setException(cause);
            }
            servant_postinvoke(self, servantObject);

            if ((cause instanceof ForwardRequest)) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "servant_preinvoke:810", cause.toString());
                }
                return null;
            }
            ORBRas.orbTrcLogger.trace(4104L, this, "servant_preinvoke:821", cause.toString(), cause);
            if ((cause instanceof RuntimeException)) {
                throw ((RuntimeException) cause);
            }
            if ((cause instanceof Error)) {
                throw ((Error) cause);
            }
            throw new UNKNOWN(new StringBuffer().append("Unexpected preinvoke exception while executing operation: ").append(operation).append(", class: ").append(expectedType).append(". Caught ").append("exception: ").append(cause.getMessage()).toString(), 1229127301, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Restores the proxy slot, returns the servant, then runs response interceptors. A
     * ForwardRequest from them moves locatedIOR to the forward target and searches the registry
     * for a servant at that key.
     */
    public void servant_postinvoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.ServantObject servant) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "servant_postinvoke:864", self == null ? null : self.getClass());
        }
        ServantObject so = (ServantObject) servant;
        if ((so.byProxy) || (so.previousProxy != null)) {
            ((ORB) this.orb).setProxyServantInvoke(so.previousProxy);
        }
        returnLocalServant(so);

        if (so.localRequest != null) {
            LocalRequest lr = (LocalRequest) so.localRequest;
            try {
                lr.runResponseInterceptors();
            } catch (ForwardRequest forward) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "servant_postinvoke:888", forward.toString());
                }
                this.locatedIOR = this.orb.objectToIOR(forward.forward);

                lookupServant(this.locatedIOR);
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "servant_postinvoke:899");
    }

    /**
     * For a Tie, tie is the CORBA object and servant is its target; otherwise both are the same
     * object. serverDelegate is replaced only when subcon is a ServerDelegate.
     */
    public final void setServant(Object servantObj, ServerSubcontract subcon) {
        if (servantObj != null) {
            ServantObjectImpl servant = new ServantObjectImpl((ORB) this.orb);

            if ((servantObj instanceof Tie)) {
                servant.tie = ((Tie) servantObj).thisObject();
                servant.servant = ((Tie) servantObj).getTarget();
                this.disconnected = false;
            } else {
                servant.tie = servantObj;
                servant.servant = servantObj;
                this.disconnected = false;
            }
            if ((subcon instanceof ServerDelegate)) {
                this.serverDelegate = ((ServerDelegate) subcon);
            }
            this.localServant = servant;
        } else {
            this.localServant = null;
            this.serverDelegate = null;
        }
    }

    /**
     * Returns the tie, or null when the reference is disconnected or remote.
     */
    public synchronized Object getCorbaServant() {
        if ((!this.disconnected) &&
                (this.localServant != null)) {
            return this.localServant.tie;
        }
        return null;
    }


    /**
     * Returns the field as is, without the disconnected check that getCorbaServant and getTarget
     * make.
     */
    public final ServantObjectImpl getServant() {
        return this.localServant;
    }

    public Object getTarget() {
        if ((!this.disconnected) &&
                (this.localServant != null)) {
            return this.localServant.servant;
        }
        return null;
    }

    /**
     * ProxyStub clients never get a proxy; a servant that is not of the expected type always does;
     * otherwise a proxy is used only while a security manager is installed.
     */
    private boolean needProxyServant(Object client, Class servantClass, Class expectedType) {
        if ((client instanceof ProxyStub)) {
            return false;
        }
        if (!expectedType.isAssignableFrom(servantClass)) {
            return true;
        }

        if (System.getSecurityManager() == null) {
            return false;
        }
        return true;
    }

    /**
     * Proxies implement only the interfaces the stub class itself declares and use this delegate
     * as handler. A cleared weak reference makes a new one; a creation failure is logged and null
     * returned, leaving servant_preinvoke to decide.
     */
    private Object createProxyServant(org.omg.CORBA.Object client) {
        Object result = null;

        Class clientClass = client.getClass();
        WeakReference weakReference = (WeakReference) this.proxyCache.get(clientClass);
        if (weakReference != null) {
            result = weakReference.get();
        }

        if (result == null) {
            Class[] interfaces = clientClass.getInterfaces();
            try {
                result = Proxy.newProxyInstance(clientClass.getClassLoader(), interfaces, this);

                this.proxyCache.put(clientClass, new WeakReference(result));
            } catch (Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "createProxyServant:1040", ex);
            }
        }
        if ((result != null) &&
                (ORBRas.isTrcLogging)) {
            ORBRas.orbTrcLogger.trace(4112L, this, "createProxyServant:1047", "Using proxy with interfaces", result.getClass().getInterfaces());
        }
        return result;
    }

    /**
     * Hook for subclasses that must force the remote path; here every operation may run locally.
     */
    protected boolean runLocal(org.omg.CORBA.Object self, String operation) {
        return true;
    }

    /**
     * The counter is raised and the current servant taken as the new object's base under one lock,
     * so the later decrement hits that servant even if another has been set since.
     */
    protected synchronized ServantObject getServantObject() {
        // A negative count means no live servant, so the caller gets null and goes remote.
        if (incrementRequestCounter() < 0) {
            return null;
        }
        return new ServantObjectImpl((ORB) this.orb, this.localServant);
    }

    /**
     * When a server delegate exists its doPreinvoke may throw ForwardRequest, which
     * servant_preinvoke handles; the cookie and the preinvoked flag let returnLocalServant call
     * doPostinvoke exactly once.
     */
    protected Object getLocalServant(ServantObject servantObject, String operation) throws ForwardRequest {
        if (this.serverDelegate != null) {
            ((ServantObjectImpl) servantObject).preinvoked = true;
            ((ServantObjectImpl) servantObject).cookie = this.serverDelegate.doPreinvoke(servantObject.tie, operation);
        }

        return servantObject.servant;
    }

    /**
     * Decrements the servant counted in getServantObject, not the current localServant, so a
     * replaced servant is still released.
     */
    protected void returnLocalServant(ServantObject so) {
        ServantObjectImpl servant = (ServantObjectImpl) so;
        decrementRequestCounter(servant.baseServantObject);

        if (servant.preinvoked)
            this.serverDelegate.doPostinvoke(null, null, null, servant.cookie, null);
    }

    /**
     * Handler for proxy servants. The ServantObject comes from the ORB, set in servant_preinvoke,
     * and the call goes to the servant it was made for.
     */
    public final Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        ServantObject servantObject = ((ORB) this.orb).getProxyServantInvoke();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "invoke:1140", String.valueOf(method), String.valueOf(servantObject.typeMismatch));
        }
        // Without a type mismatch the method runs on the target with privilege; with one, the
        // proxy is also passed so the call can cross class loaders.
        if (!servantObject.typeMismatch) {
            return ProxyUtil.invokeWithPrivilege((ORB) this.orb, method, args, servantObject.target);
        }
        return ProxyUtil.invokeWithClassLoaders((ORB) this.orb, method, args, servantObject.target, proxy);
    }

    /**
     * The overrides below pass their arguments unchanged to the superclass.
     */
    public ClientResponse invoke(ClientRequest request)
            throws RemarshalException {
        return super.invoke(request);
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream out)
            throws ApplicationException, RemarshalException {
        return super.invoke(self, out);
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        return super.request(self, operation, responseExpected);
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation) {
        return super.request(self, operation);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        return super.createRequest(self, operation, responseExpected);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected, org.omg.CORBA.Request requestImpl) {
        return super.createRequest(self, operation, responseExpected, requestImpl);
    }

    public void setOrb(ORB orb) {
        super.setOrb(orb);
    }

    public void unmarshal(IOR ior) {
        super.unmarshal(ior);
    }

}
