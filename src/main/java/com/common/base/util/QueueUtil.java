package com.common.base.util;

import java.util.ArrayDeque;
import java.util.Queue;

public final class QueueUtil {
    /**
     * A new empty queue; the capacity is only the room it starts with, and it grows as needed.
     */
    public static <T> Queue<T> createQueue(int initialCapacity) {
        return new ArrayDeque<>(initialCapacity);
    }
}
