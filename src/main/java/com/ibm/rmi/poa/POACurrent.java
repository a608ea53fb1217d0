package com.ibm.rmi.poa;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.CurrentPackage.NoContext;

/**
 * PortableServer::Current: the POA and object id of the call the thread is serving.
 */
public class POACurrent extends LocalObject implements Current {
    public POA get_POA() throws NoContext {
        throw new NO_IMPLEMENT("get_POA not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public byte[] get_object_id() throws NoContext {
        throw new NO_IMPLEMENT("get_object_id not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public String[] _ids() {
        return new String[] { "IDL:omg.org/PortableServer/Current:1.0" };
    }
}
