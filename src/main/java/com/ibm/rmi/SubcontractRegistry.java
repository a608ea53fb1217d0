package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.rmi.corba.INSRegistry;

import java.util.Hashtable;

/**
 * Server subcontracts by id (0: ORB.connect, 1: ORB.register, 2: the POA), the bootstrap server
 * and the INS registry for keys that no subcontract id names, and the client delegate for an IOR.
 */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {
    private final com.ibm.CORBA.iiop.ORB orb;
    private final Hashtable serverSubcontracts = new Hashtable();
    private INSRegistry insRegistry = null;
    private ObjectKey bootstrapKey = null;
    private ServerSubcontract bootstrapServer = null;

    public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public void registerDefaultSubcontracts() {
        registerServerSubcontract(0, new com.ibm.CORBA.iiop.ServerDelegate(orb, 0));
        registerServerSubcontract(1, new com.ibm.CORBA.iiop.ServerDelegate(orb, 1));
    }

    public void registerServerSubcontract(int id, ServerSubcontract ss) {
        serverSubcontracts.put(new Integer(id), ss);
    }

    public ServerSubcontract getServerSubcontract(int id) {
        return (ServerSubcontract) serverSubcontracts.get(new Integer(id));
    }

    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        if (key.getSubcontractId() >= 0)
            return getServerSubcontract(key.getSubcontractId());
        if (bootstrapServer != null && key.equals(bootstrapKey))
            return bootstrapServer;
        if (insRegistry != null && insRegistry.isRegistered(key))
            return insRegistry;
        return null;
    }

    public ClientSubcontract getClientSubcontract(IOR ior) {
        com.ibm.CORBA.iiop.ClientDelegate cd;
        ObjectKey key = ior.getProfile() == null ? null : ior.getProfile().getObjectKeyObject();
        if (key != null && key.getPOAName() != null)
            cd = new com.ibm.rmi.poa.GenericPOAClientSC();
        else {
            // A servant of this ORB: the delegate runs calls on it directly.
            cd = new com.ibm.CORBA.iiop.ClientDelegate();
            ServerSubcontract ss = key == null || key.getSubcontractId() < 0 ? null : getServerSubcontract(key);
            Object servant = ss == null ? null : ss.getServant(key);
            if (servant != null) {
                cd.setOrb(orb, (com.ibm.rmi.IOR) ior, servant, ss);
                return cd;
            }
        }
        cd.setOrb(orb, (com.ibm.rmi.IOR) ior);
        return cd;
    }

    public void setINSRegistry(INSRegistry registry) {
        insRegistry = registry;
    }

    /** Serves the initial references of this ORB under the key (see ORB.createBootstrapServer). */
    public void createBootstrapServer(ObjectKey key) {
        bootstrapKey = key;
        bootstrapServer = new com.ibm.rmi.corba.BootstrapServer(orb);
    }
}
