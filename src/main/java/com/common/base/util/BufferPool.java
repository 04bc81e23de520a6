/*
 * Keeps one shared pool of reusable 64 KiB byte arrays. obtainBuffer takes a pooled array or
 * allocates a new one when the pool is empty. recycleBuffer takes back only arrays of exactly
 * 65536 bytes, and only while fewer than 32 are held.
 */
package com.common.base.util;

import java.util.Queue;

public final class BufferPool {
    private static final BufferPool INSTANCE = new BufferPool();
    private final Queue<byte[]> queue = QueueUtil.createQueue(0);

    private BufferPool() {
    }

    public static BufferPool getInstance() {
        return INSTANCE;
    }

    public final byte[] obtainBuffer() {
        byte[] buf;
        // Only the poll is done under the lock; a fresh array is allocated outside it.
        synchronized (this.queue) {
            buf = this.queue.poll();
        }
        if (buf == null) {
            return new byte[65536];
        }
        return buf;
    }

    public final boolean recycleBuffer(byte[] data) {
        boolean kept;
        int length = data.length;
        // An array of any other size is rejected and left to the caller, so every pooled array has
        // the size obtainBuffer promises.
        if (length != 65536) {
            return false;
        }
        synchronized (this.queue) {
            if (this.queue.size() < 32) {
                this.queue.offer(data);
                kept = true;
            } else {
                kept = false;
            }
        }
        return kept;
    }
}
