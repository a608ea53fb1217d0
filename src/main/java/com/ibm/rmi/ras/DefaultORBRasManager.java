package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.ras.ORBLogger;

/**
 * The RAS manager used when com.ibm.CORBA.RasManager names none, or one that cannot be loaded.
 */
public class DefaultORBRasManager implements ORBRasManager {
    public ORBLogger createOrbMsgLogger(String org, String prod, String comp, String name) {
        return new ORBLogger(false);
    }

    public ORBLogger createOrbTrcLogger(String org, String prod, String comp, String name) {
        return new ORBLogger(true);
    }
}
