package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The delegate of an object reference: sends its requests over IIOP to the object of its IOR,
 * or to where a location forward has sent it (locatedIOR).
 */
public class ClientDelegate extends Delegate implements com.ibm.CORBA.iiop.ClientSubcontract {
    protected ORB orb;

    /** The IOR the reference was made from. */
    protected IOR ior;

    /** Where requests go: the IOR, or the one a location forward gave. */
    protected IOR locatedIOR;

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    public IOR marshal() {
        return ior;
    }

    public void unmarshal(IOR ior) {
        this.ior = ior;
        this.locatedIOR = ior;
    }

    /** True when the IOR's type id or the stub's repository ids name the type. */
    public boolean is_a_byRepid(org.omg.CORBA.Object self, String repositoryId) {
        if (ior != null && repositoryId.equals(ior.getTypeId()))
            return true;
        if (self instanceof org.omg.CORBA.portable.ObjectImpl) {
            String[] ids = ((org.omg.CORBA.portable.ObjectImpl) self)._ids();
            for (int i = 0; i < ids.length; i++)
                if (ids[i].equals(repositoryId))
                    return true;
        }
        return false;
    }

    public boolean is_a_byServer(org.omg.CORBA.Object self, String repositoryId) {
        throw new NO_IMPLEMENT("is_a_byServer not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
        return is_a_byRepid(self, repositoryId) || is_a_byServer(self, repositoryId);
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT("non_existent not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT("get_interface_def not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    public void release(org.omg.CORBA.Object self) {
    }

    /** True when the other reference has the same IOR. */
    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        if (other == self)
            return true;
        if (!(other instanceof org.omg.CORBA.portable.ObjectImpl))
            return false;
        Delegate d = ((org.omg.CORBA.portable.ObjectImpl) other)._get_delegate();
        return d instanceof ClientDelegate && ior != null && ior.equals(((ClientDelegate) d).ior);
    }

    public int hash(org.omg.CORBA.Object self, int maximum) {
        return (int) ((ior == null ? 0 : ior.hashCode() & 0x7fffffffL) % (maximum + 1L));
    }

    public ClientResponse invoke(ClientRequest request) throws RemarshalException {
        throw new NO_IMPLEMENT("invoke not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream out) throws ApplicationException, RemarshalException {
        throw new NO_IMPLEMENT("invoke not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        throw new NO_IMPLEMENT("request not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public Request request(org.omg.CORBA.Object self, String operation) {
        throw new NO_IMPLEMENT("request not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        throw new NO_IMPLEMENT("createRequest not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected, Request requestImpl) {
        throw new NO_IMPLEMENT("createRequest not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args, NamedValue result) {
        throw new NO_IMPLEMENT("create_request not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList args, NamedValue result,
            ExceptionList exceptions, ContextList contexts) {
        throw new NO_IMPLEMENT("create_request not implemented", 1229125920, CompletionStatus.COMPLETED_NO);
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream in) {
    }
}
