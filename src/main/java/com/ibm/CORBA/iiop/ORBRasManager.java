package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBLogger;

/**
 * Creates the ORB's message and trace loggers; named by com.ibm.CORBA.RasManager.
 */
public interface ORBRasManager {
    ORBLogger createOrbMsgLogger(String organization, String product, String component, String name);

    ORBLogger createOrbTrcLogger(String organization, String product, String component, String name);
}
