package com.ibm.rmi.iiop;

import java.util.LinkedList;

/**
 * Keeps released buffers of one size for reuse, up to its capacity.
 */
public class BufferPool {
    private final String name;
    private final int bufferSize;
    private final int capacity;
    private final LinkedList free = new LinkedList();

    public BufferPool(String name, int bufferSize, int capacity) {
        this.name = name;
        this.bufferSize = bufferSize;
        this.capacity = capacity;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public synchronized byte[] getBuffer() {
        return free.isEmpty() ? new byte[bufferSize] : (byte[]) free.removeFirst();
    }

    /** Keeps the buffer if it is of this pool's size and the pool is not full. */
    public synchronized void releaseBuffer(byte[] buf) {
        if (buf != null && buf.length == bufferSize && free.size() < capacity)
            free.add(buf);
    }

    public String toString() {
        return name + "[" + bufferSize + " bytes, " + free.size() + "/" + capacity + " free]";
    }
}
