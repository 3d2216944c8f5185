/*
 * Unit tests for XLongSequence that mirror the int tests with 8-byte elements: three native-order
 * longs in one direct buffer, followed by six spare bytes. Sequences either wrap that memory in
 * place or copy it with setFrom. The tests then check reads, iteration, copying out, bounds and
 * reset handling against the same values.
 */
package com.prilavia.lang;

import static java.nio.ByteOrder.nativeOrder;
import static org.junit.Assert.*;

import com.prilavia.io.IOBuffer;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class XLongSequenceTest {
    private static final int W = Long.BYTES;
    private static final long[] VALUES = {7L, -3L, 1L << 40};
    /**
     * 3 elements times 8 bytes gives 24 bytes.
     */
    private static final int BYTES = VALUES.length * W;

    /** The values in native order, then two bytes short of a further element. */
    private ByteBuffer data;
    /**
     * Shares memory with data, so writes through data show up in sequences that wrap it.
     */
    private IOBuffer buffer;

    @Before
    public void setUp() {
        // Capacity is 24 + 8 - 2 = 30 bytes, so the last 6 bytes fall short of a further long.
        data = ByteBuffer.allocateDirect(BYTES + W - 2).order(nativeOrder());
        for (long value : VALUES) {
            data.putLong(value);
        }
        buffer = new IOBuffer(data);
    }

    @Test
    public void wrapReadsCallerMemoryInPlace() {
        XLongSequence sequence = XLongSequence.create().wrap(buffer, 0, buffer.getLength());
        // Only 3 whole longs fit in 30 bytes, so the element count is 3 and the serialized length
        // is 24.
        assertEquals(VALUES.length, sequence.numElements());
        assertEquals(BYTES, sequence.serializedLength());
        assertEquals(VALUES[2], sequence.getAt(2));
        // Rewrites element 1 in place; a wrapped sequence reads the new value because it holds no
        // copy.
        data.putLong(W, 99);
        assertEquals(99, sequence.getAt(1));

        // From byte 8 for 16 bytes gives 2 elements, so old index 1 becomes index 0 and index 2 is
        // out of range.
        sequence.wrap(buffer.getNativeAddress(), W, BYTES - W);
        assertEquals(99, sequence.getAt(0));
        assertEquals(VALUES[2], sequence.getAt(1));
        assertThrows(IllegalArgumentException.class, () -> sequence.getAt(2));
        assertThrows(IllegalArgumentException.class, () -> sequence.getAt(-1));
    }

    @Test
    public void setFromCopiesIntoOwnedMemory() {
        XLongSequence window = XLongSequence.create().wrap(buffer, W, BYTES - W);
        XLongSequence fromBuffer = XLongSequence.create().setFrom(buffer, 0, buffer.getLength());
        XLongSequence fromAddress = XLongSequence.create().setFrom(buffer.getNativeAddress(), W, W);
        XLongSequence fromSequence = XLongSequence.create().setFrom(window);
        XLongSequence fromIterator = XLongSequence.create().setFrom((XLongIterator)window);
        // Made after every copy was taken, so the copied sequences must keep VALUES[1] and
        // VALUES[2].
        data.putLong(W, 99).putLong(2 * W, 98);

        assertEquals(VALUES.length, fromBuffer.numElements());
        assertEquals(VALUES[1], fromBuffer.getAt(1));
        // One element read from byte 8, which is VALUES[1].
        assertEquals(VALUES[1], fromAddress.getAt(0));
        assertEquals(2, fromSequence.numElements());
        assertEquals(VALUES[2], fromSequence.getAt(1));
        assertEquals(VALUES[1], fromIterator.getAt(0));

        // An uninitialized source makes the target uninitialized as well.
        fromBuffer.setFrom(XLongSequence.create());
        assertFalse(fromBuffer.isInitialized());
        XLongIterator other = new XLongIterator() {
            public XLongIterator toFirst() { return this; }
            public boolean hasNext() { return false; }
            public long next() { throw new NoSuchElementException(); }
            public void remove() { }
        };
        // A plain iterator that is not a sequence is refused, even when it is empty.
        assertThrows(IllegalArgumentException.class, () -> fromAddress.setFrom(other));
    }

    @Test
    public void iteratorWalksElementsAndRewinds() {
        XLongSequence sequence = XLongSequence.create().wrap(buffer, 0, buffer.getLength());
        XLongIterator iterator = sequence.iterator();
        for (long value : VALUES) {
            assertTrue(iterator.hasNext());
            assertEquals(value, iterator.next());
        }
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
        // toFirst rewinds the exhausted iterator, and a new iterator likewise starts at element 0.
        assertEquals(VALUES[0], iterator.toFirst().next());
        assertEquals(VALUES[0], sequence.iterator().next());
        assertThrows(UnsupportedOperationException.class, iterator::remove);
    }

    @Test
    public void getToCopiesOutAndReturnsBytes() {
        XLongSequence sequence = XLongSequence.create().wrap(buffer, 0, buffer.getLength());
        long[] values = new long[VALUES.length + 1];
        // Returns 24 bytes rather than 3 elements; writing starts at array index 1, so index 0 is
        // left untouched.
        assertEquals(BYTES, sequence.getTo(values, 1));
        assertEquals(VALUES[0], values[1]);
        assertEquals(VALUES[2], values[3]);

        byte[] bytes = new byte[BYTES + 1];
        assertEquals(BYTES, sequence.getTo(bytes, 1));
        // Element 2 starts at byte 1 + 2 * 8 = 17.
        assertEquals(VALUES[2], ByteBuffer.wrap(bytes).order(nativeOrder()).getLong(1 + 2 * W));

        ByteBuffer out = ByteBuffer.allocateDirect(BYTES + W).order(nativeOrder());
        IOBuffer target = new IOBuffer(out);
        // An 8-byte offset shifts element 0 to byte 8 and element 2 to byte 24.
        assertEquals(BYTES, sequence.getTo(target, W));
        assertEquals(VALUES[0], out.getLong(W));
        assertEquals(VALUES[2], out.getLong(3 * W));
        // At offset 0, element 2 lands at byte 16.
        assertEquals(BYTES, sequence.getTo(target.getNativeAddress(), 0));
        assertEquals(VALUES[2], out.getLong(2 * W));
    }

    @Test
    public void staticGetAtReadsWholeElementsOnly() {
        assertEquals(VALUES[2], XLongSequence.getAt(buffer, 2));
        // Index 3 covers bytes 24 to 32, past the 30 available, so it is rejected.
        assertThrows(IllegalArgumentException.class, () -> XLongSequence.getAt(buffer, 3));
        assertThrows(IllegalArgumentException.class, () -> XLongSequence.getAt(buffer, -1));
    }

    @Test
    public void resetLeavesSequenceUnusableUntilReinitialized() {
        XLongSequence sequence = XLongSequence.create();
        // A new sequence is unusable until it is wrapped or filled.
        assertThrows(IllegalStateException.class, sequence::numElements);
        sequence.setFrom(buffer, 0, BYTES).reset();
        for (ThrowingRunnable call : new ThrowingRunnable[] {sequence::serializedLength, () -> sequence.getAt(0),
                sequence::iterator, sequence::hasNext, () -> sequence.getTo(new byte[BYTES], 0)}) {
            assertThrows(IllegalStateException.class, call);
        }

        // Wrapping again after reset restores normal reads.
        sequence.wrap(buffer, 0, BYTES).reset();
        assertEquals(VALUES[1], sequence.wrap(buffer, 0, BYTES).getAt(1));
    }
}
