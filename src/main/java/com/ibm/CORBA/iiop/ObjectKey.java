package com.ibm.CORBA.iiop;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An object key. A key made by this ORB carries the server id, the subcontract id, the POA name
 * (POA keys only) and the object id; any other key is foreign: server id and subcontract id -1,
 * no POA name, and the whole key as object id.
 */
public final class ObjectKey {
    /** Subcontract ids: objects exported by ORB.connect, POA objects, the bootstrap server. */
    public static final int CONNECT = 0, POA = 1, BOOTSTRAP = 2;

    /**
     * Marks keys built by this class. A key that does not start with it is treated as foreign.
     */
    private static final int MAGIC = 0x4F524B31;

    private final byte[] key;
    private int serverId = -1;
    private int subcontractId = -1;
    private byte[] poaName;
    private byte[] objectId;

    public ObjectKey(int serverId, int subcontractId, byte[] poaName, byte[] objectId) {
        // Layout: magic, server id and subcontract id (4 bytes each, big-endian), POA name length
        // (2 bytes, -1 for none), POA name, object id. Example: no POA name and a 1-byte id give
        // 14 + 1 = 15 bytes.
        this(ByteBuffer.allocate(14 + (poaName == null ? 0 : poaName.length) + objectId.length)
             .putInt(MAGIC).putInt(serverId).putInt(subcontractId)
             .putShort((short) (poaName == null ? -1 : poaName.length))
             .put(poaName == null ? new byte[0] : poaName).put(objectId).array());
    }

    public ObjectKey(byte[] key) {
        this.key = key;
        // Stays the whole key unless the header below is recognised.
        objectId = key;
        ByteBuffer b = ByteBuffer.wrap(key);
        // Under 14 bytes there is no room for the header, so the key is foreign.
        if (key.length >= 14 && b.getInt() == MAGIC) {
            serverId = b.getInt();
            subcontractId = b.getInt();
            // A negative length means no POA name, and getPOAName then returns null.
            int n = b.getShort();
            if (n >= 0) {
                poaName = new byte[n];
                // A length longer than the bytes left throws BufferUnderflowException.
                b.get(poaName);
            }
            objectId = new byte[b.remaining()];
            b.get(objectId);
        }
    }

    public int getServerId() {
        return serverId;
    }

    public int getSubcontractId() {
        return subcontractId;
    }

    public byte[] getPOAName() {
        return poaName;
    }

    /** The object id. */
    public byte[] getBytes() {
        return objectId;
    }

    /** The whole key as it goes on the wire. */
    public byte[] getKey() {
        return key;
    }

    public boolean equals(Object o) {
        // Equality and hash use the whole wire key, so keys compare by their bytes alone.
        return o instanceof ObjectKey && Arrays.equals(key, ((ObjectKey) o).key);
    }

    public int hashCode() {
        return Arrays.hashCode(key);
    }

    public String toString() {
        // The object id is decoded with the platform's default charset.
        return "ObjectKey[server=" + serverId + ",subcontract=" + subcontractId + ",id=" + new String(objectId) + "]";
    }
}
