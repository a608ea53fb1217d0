package com.ibm.CORBA.iiop;

/**
 * The server side of a subcontract: it exports servants and serves their requests.
 */
public interface ServerSubcontract {
    /** Exports the servant and sets its delegate; returns its IOR. */
    IOR createObjref(UserKey key, Object servant, Profile profile);

    void destroyObjref(Object servant);

    /** The servant (an ObjectImpl or a Tie) exported under the key, or null. */
    Object getServant(ObjectKey key);

    /** Serves the request; returns the reply, or null for a one-way request. */
    org.omg.CORBA.portable.OutputStream dispatch(com.ibm.rmi.iiop.ServerRequestImpl request);

    /** Null when the object is here, its new IOR when it has moved; OBJECT_NOT_EXIST when unknown. */
    IOR locate(ObjectKey key);
}
