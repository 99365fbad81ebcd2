package com.linecorp.b612.android.utils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native memory allocator: an address names a direct buffer held here until it
 * is freed. 0 is never handed out.
 */
public class MemoryUtil {
    private static final Map<Long, ByteBuffer> blocks = new HashMap<Long, ByteBuffer>();
    private static long nextAddress = 0x1000;

    public static synchronized long alloc(int size) {
        long addr = nextAddress;
        nextAddress += Math.max(size, 1) + 16;
        blocks.put(addr, ByteBuffer.allocateDirect(Math.max(size, 1)));
        return addr;
    }

    public static synchronized void free(long addr) {
        blocks.remove(addr);
    }
}
