package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.CurrentPackage.NoContext;

/**
 * PortableServer::Current: the POA and object id of the call the thread is serving. Each thread
 * keeps a stack of its calls, as calls within one ORB nest.
 */
public class POACurrent extends LocalObject implements Current {
    /** The innermost call of the thread: { POAImpl, byte[] id, Servant, the call outside it }. */
    private static final ThreadLocal calls = new ThreadLocal();

    static void push(POAImpl poa, byte[] id, Servant servant) {
        calls.set(new Object[] { poa, id, servant, calls.get() });
    }

    static void pop() {
        calls.set(((Object[]) calls.get())[3]);
    }

    /** The innermost call of the thread, or null. */
    static Object[] top() {
        return (Object[]) calls.get();
    }

    /** The innermost call of the thread when it is on the servant, or null. */
    static Object[] top(Servant servant) {
        Object[] call = top();
        return call != null && call[2] == servant ? call : null;
    }

    public POA get_POA() throws NoContext {
        if (top() == null)
            throw new NoContext();
        return (POA) top()[0];
    }

    public byte[] get_object_id() throws NoContext {
        if (top() == null)
            throw new NoContext();
        return (byte[]) top()[1];
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableServer/Current:1.0" };
    }
}
