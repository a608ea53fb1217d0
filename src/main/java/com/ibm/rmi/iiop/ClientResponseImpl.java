package com.ibm.rmi.iiop;

/**
 * The reply to a request this ORB sent.
 */
public class ClientResponseImpl extends IIOPInputStream implements com.ibm.CORBA.iiop.ClientResponse {
    public ClientResponseImpl(Connection conn, byte[] buf, ReplyMessage message, int offset) {
        super(conn, buf, message, offset);
    }
}
