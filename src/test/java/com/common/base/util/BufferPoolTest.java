/*
 * Checks BufferPool through its shared instance. Obtained buffers are 65536 bytes, a recycled
 * buffer is the next one handed out, buffers of other sizes are refused, and the pool keeps at
 * most 32.
 */
package com.common.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BufferPoolTest {

    @Test
    public void buffersOf64KiBAreHandedOutAgainAndAtMost32Kept() {
        BufferPool pool = BufferPool.getInstance();
        byte[] buffer = pool.obtainBuffer();
        assertEquals(65536, buffer.length);
        assertTrue(pool.recycleBuffer(buffer));
        assertSame(buffer, pool.obtainBuffer());
        // A 1 KiB buffer is refused, so the pool stays empty and the next obtain must make a new
        // buffer.
        assertFalse(pool.recycleBuffer(new byte[1024]));
        assertNotSame(buffer, pool.obtainBuffer());

        // All 32 recycles succeed only if the pool is empty here; the 33rd is then refused.
        for (int i = 0; i < 32; i++) {
            assertTrue(pool.recycleBuffer(new byte[65536]));
        }
        assertFalse(pool.recycleBuffer(new byte[65536]));
    }
}
