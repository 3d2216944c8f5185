package com.prilavia.io;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/**
 * IOBuffer gives access to native memory, either through static methods on a raw address or
 * through an instance over a caller's direct ByteBuffer.
 *
 * Values are read and copied in the machine's native byte order. Nothing here checks bounds; the
 * caller keeps each address and offset within its memory.
 */
public final class IOBuffer {
    private static final Unsafe UNSAFE;
    private static final long ADDRESS_OFFSET;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe)field.get(null);
            ADDRESS_OFFSET = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
        }
        catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Held so the buffer's memory is not released while this instance reads it.
     */
    private final ByteBuffer _buffer;
    private final long _addr;
    private final int _length;

    /**
     * Creates an IOBuffer over the memory of the given direct buffer; its length is the buffer's
     * capacity.
     */
    public IOBuffer(ByteBuffer buffer) {
        if (!buffer.isDirect()) {
            throw new IllegalArgumentException("buffer must be direct");
        }
        _buffer = buffer;
        _addr = UNSAFE.getLong(buffer, ADDRESS_OFFSET);
        _length = buffer.capacity();
    }

    /**
     * Returns the length of this buffer in bytes
     */
    public final int getLength() {
        return _length;
    }

    /**
     * Returns the native address of the first byte of this buffer
     */
    public final long getNativeAddress() {
        return _addr;
    }

    public final char getChar(int offset) {
        return getChar(_addr, offset);
    }

    public final int getInt(int offset) {
        return getInt(_addr, offset);
    }

    public final long getLong(int offset) {
        return getLong(_addr, offset);
    }

    public final float getFloat(int offset) {
        return getFloat(_addr, offset);
    }

    public final double getDouble(int offset) {
        return getDouble(_addr, offset);
    }

    /**
     * Copies length bytes from srcAddr + srcOffset into this buffer at offset
     */
    public final void putFrom(int offset, long srcAddr, int srcOffset, int length) {
        copy(srcAddr, srcOffset, _addr, offset, length);
    }

    /**
     * Allocates a native block of size bytes, zeroed when clear is set. A size of 0 may give
     * address 0.
     */
    public static final long allocateMemoryBlock(int size, boolean clear) {
        long addr = UNSAFE.allocateMemory(size);
        if (clear) {
            UNSAFE.setMemory(addr, size, (byte)0);
        }
        return addr;
    }

    /**
     * Frees a block returned by allocateMemoryBlock()
     */
    public static final void freeMemoryBlock(long addr, int size) {
        UNSAFE.freeMemory(addr);
    }

    /**
     * Copies length bytes from srcAddr + srcOffset to dstAddr + dstOffset
     */
    public static final void copy(long srcAddr, int srcOffset, long dstAddr, int dstOffset, int length) {
        UNSAFE.copyMemory(srcAddr + srcOffset, dstAddr + dstOffset, length);
    }

    public static final char getChar(long addr, int offset) {
        return UNSAFE.getChar(addr + offset);
    }

    public static final int getInt(long addr, int offset) {
        return UNSAFE.getInt(addr + offset);
    }

    public static final long getLong(long addr, int offset) {
        return UNSAFE.getLong(addr + offset);
    }

    public static final float getFloat(long addr, int offset) {
        return UNSAFE.getFloat(addr + offset);
    }

    public static final double getDouble(long addr, int offset) {
        return UNSAFE.getDouble(addr + offset);
    }

    /**
     * Copies count bytes from addr + offset into dst starting at dstOffset
     */
    public static final void getTo(long addr, int offset, byte[] dst, int dstOffset, int count) {
        getTo(addr, offset, dst, Unsafe.ARRAY_BYTE_BASE_OFFSET, Unsafe.ARRAY_BYTE_INDEX_SCALE, dstOffset, count);
    }

    /**
     * Copies count chars from addr + offset into dst starting at dstOffset
     */
    public static final void getTo(long addr, int offset, char[] dst, int dstOffset, int count) {
        getTo(addr, offset, dst, Unsafe.ARRAY_CHAR_BASE_OFFSET, Unsafe.ARRAY_CHAR_INDEX_SCALE, dstOffset, count);
    }

    /**
     * Copies count ints from addr + offset into dst starting at dstOffset
     */
    public static final void getTo(long addr, int offset, int[] dst, int dstOffset, int count) {
        getTo(addr, offset, dst, Unsafe.ARRAY_INT_BASE_OFFSET, Unsafe.ARRAY_INT_INDEX_SCALE, dstOffset, count);
    }

    /**
     * Copies count longs from addr + offset into dst starting at dstOffset
     */
    public static final void getTo(long addr, int offset, long[] dst, int dstOffset, int count) {
        getTo(addr, offset, dst, Unsafe.ARRAY_LONG_BASE_OFFSET, Unsafe.ARRAY_LONG_INDEX_SCALE, dstOffset, count);
    }

    /**
     * Copies count floats from addr + offset into dst starting at dstOffset
     */
    public static final void getTo(long addr, int offset, float[] dst, int dstOffset, int count) {
        getTo(addr, offset, dst, Unsafe.ARRAY_FLOAT_BASE_OFFSET, Unsafe.ARRAY_FLOAT_INDEX_SCALE, dstOffset, count);
    }

    /**
     * Copies count doubles from addr + offset into dst starting at dstOffset
     */
    public static final void getTo(long addr, int offset, double[] dst, int dstOffset, int count) {
        getTo(addr, offset, dst, Unsafe.ARRAY_DOUBLE_BASE_OFFSET, Unsafe.ARRAY_DOUBLE_INDEX_SCALE, dstOffset, count);
    }

    /**
     * Copies count elements of scale bytes each from native memory into a primitive array
     */
    private static void getTo(long addr, int offset, Object dst, long base, int scale, int dstOffset, int count) {
        UNSAFE.copyMemory(null, addr + offset, dst, base + (long)dstOffset * scale, (long)count * scale);
    }
}
