package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.ORBRas;

import java.util.ArrayList;
import java.util.List;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Runs the ORB initializers named by org.omg.PortableInterceptor.ORBInitializerClass.&lt;class&gt;
 * and holds the interceptors and slots they set up.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {
    private final com.ibm.rmi.corba.ORB orb;
    private ORBInitInfoImpl info;
    final List clientInterceptors = new ArrayList();
    final List serverInterceptors = new ArrayList();
    final List iorInterceptors = new ArrayList();
    int slotCount = 0;
    private CurrentImpl current;

    public InterceptorManager(com.ibm.rmi.corba.ORB orb) {
        this.orb = orb;
    }

    com.ibm.rmi.corba.ORB getORB() {
        return orb;
    }

    /**
     * Makes each named ORBInitializer and runs its pre_init; returns the initializers, for
     * runPostInit. A class that cannot be made is traced and skipped.
     */
    public List runPreInit(List initializerClassNames) {
        info = new ORBInitInfoImpl(this, (com.ibm.CORBA.iiop.ORB) orb);
        List initializers = new ArrayList();
        for (int i = 0; i < initializerClassNames.size(); i++) {
            String name = (String) initializerClassNames.get(i);
            try {
                Class c = javax.rmi.CORBA.Util.loadClass(name, null, null);
                initializers.add(c.newInstance());
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runPreInit:51", e);
            }
        }
        runInit(initializers, true);
        return initializers;
    }

    public void runPostInit(List initializers) {
        runInit(initializers, false);
    }

    /** An exception from an initializer is traced and ignored, as the specification asks. */
    private void runInit(List initializers, boolean pre) {
        for (int i = 0; i < initializers.size(); i++) {
            try {
                if (pre)
                    ((ORBInitializer) initializers.get(i)).pre_init(info);
                else
                    ((ORBInitializer) initializers.get(i)).post_init(info);
            } catch (RuntimeException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "runInit:70", e);
            }
        }
    }

    /** Ends initialization: the ORBInitInfo may no longer be used and PICurrent gets its slots. */
    public void initComplete(CurrentImpl current) {
        this.current = current;
        current.setSlotCount(slotCount);
        if (info != null)
            info.invalidate();
    }

    public CurrentImpl getCurrent() {
        return current;
    }

    public boolean haveLocalClientInterceptors() {
        return !orb.noLocalInterceptors() && !clientInterceptors.isEmpty();
    }

    public boolean haveLocalServerInterceptors() {
        return !orb.noLocalInterceptors() && !serverInterceptors.isEmpty();
    }

    public ClientRequestInterceptor[] getClientInterceptors() {
        return (ClientRequestInterceptor[]) clientInterceptors.toArray(new ClientRequestInterceptor[0]);
    }

    public ServerRequestInterceptor[] getServerInterceptors() {
        return (ServerRequestInterceptor[]) serverInterceptors.toArray(new ServerRequestInterceptor[0]);
    }

    public IORInterceptor[] getIORInterceptors() {
        return (IORInterceptor[]) iorInterceptors.toArray(new IORInterceptor[0]);
    }
}
