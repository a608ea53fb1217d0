/*
 * Wraps a key's bytes so that it equals any UserKey whose getBytes has the same contents, with a
 * matching content hash; the constructor keeps the array it is given.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

/**
 * A user key held as its bytes.
 */
public class UserKeyImpl implements UserKey {
    private final byte[] bytes;

    public UserKeyImpl(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean equals(Object o) {
        return o instanceof UserKey && java.util.Arrays.equals(bytes, ((UserKey) o).getBytes());
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(bytes);
    }
}
