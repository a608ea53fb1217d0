package com.ibm.rmi.iiop;

/**
 * A connection that CDR streams read and write through: its negotiated code sets.
 */
public interface CDRConnection {
    int getCharCodeSet();

    int getWCharCodeSet();
}
