package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.UserKeyImpl;

/**
 * An object key made by this ORB: a magic number, the server subcontract id, the server id, the
 * POA name (for POA objects) and the user key. Keys that do not start with the magic number (INS
 * keys such as "NameService") are all user key, with subcontract id -1.
 */
public class ObjectKey {
    public static final int MAGIC = 0x49424d4b;

    private final byte[] bytes;
    private int subcontractId = -1;
    private int serverId = -1;
    private byte[] poaName = null;
    private byte[] userKey;

    public ObjectKey(byte[] bytes) {
        this.bytes = bytes;
        userKey = bytes;
        if (bytes.length >= 13 && readInt(bytes, 0) == MAGIC) {
            int poaLen = readInt(bytes, 9);
            if (poaLen >= -1 && 13 + Math.max(poaLen, 0) <= bytes.length) {
                subcontractId = bytes[4];
                serverId = readInt(bytes, 5);
                int pos = 13;
                if (poaLen >= 0) {
                    poaName = new byte[poaLen];
                    System.arraycopy(bytes, pos, poaName, 0, poaLen);
                    pos += poaLen;
                }
                userKey = new byte[bytes.length - pos];
                System.arraycopy(bytes, pos, userKey, 0, userKey.length);
            }
        }
    }

    /** A null poaName marks an object that no POA holds. */
    public ObjectKey(int subcontractId, int serverId, byte[] poaName, byte[] userKey) {
        int poaLen = poaName == null ? 0 : poaName.length;
        bytes = new byte[13 + poaLen + userKey.length];
        writeInt(bytes, 0, MAGIC);
        bytes[4] = (byte) subcontractId;
        writeInt(bytes, 5, serverId);
        writeInt(bytes, 9, poaName == null ? -1 : poaLen);
        if (poaName != null)
            System.arraycopy(poaName, 0, bytes, 13, poaLen);
        System.arraycopy(userKey, 0, bytes, 13 + poaLen, userKey.length);
        this.subcontractId = subcontractId;
        this.serverId = serverId;
        this.poaName = poaName;
        this.userKey = userKey;
    }

    private static int readInt(byte[] b, int pos) {
        return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
    }

    private static void writeInt(byte[] b, int pos, int v) {
        b[pos] = (byte) (v >>> 24);
        b[pos + 1] = (byte) (v >>> 16);
        b[pos + 2] = (byte) (v >>> 8);
        b[pos + 3] = (byte) v;
    }

    public int getSubcontractId() {
        return subcontractId;
    }

    public int getServerId() {
        return serverId;
    }

    public byte[] getPOAName() {
        return poaName;
    }

    public UserKey getUserKeyObject() {
        return new UserKeyImpl(userKey);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public boolean equals(Object o) {
        return o instanceof ObjectKey && java.util.Arrays.equals(bytes, ((ObjectKey) o).bytes);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(bytes);
    }

    public String toString() {
        return "ObjectKey[" + com.ibm.rmi.util.Utility.toHex(bytes, 0, bytes.length) + "]";
    }
}
