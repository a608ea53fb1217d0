package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.TransportConnection;

/**
 * A GIOP connection as the transport manager sees it.
 */
public interface ORBConnection {
    boolean isMoreStaleThan(ORBConnection candidate);

    boolean isBusy();

    void cleanUp() throws Exception;

    TransportConnection getTransportConnection();

    ConnectionKey getConnectionKey();

    void setConnectionKey(ConnectionKey key);
}
