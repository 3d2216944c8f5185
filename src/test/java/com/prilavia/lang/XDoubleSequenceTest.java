/*
 * Checks the double sequence over a direct buffer of three doubles: wrapping reads the caller's
 * memory in place, setFrom copies into memory that later writes cannot reach, the iterator walks
 * and rewinds, getTo returns a byte count, and reset leaves the instance unusable until it is
 * wrapped or filled again. Comparisons use a delta of 0, so every value must come back exactly.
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

public class XDoubleSequenceTest {
    private static final int W = Double.BYTES;
    /**
     * 1e200 lies beyond float range, so it can only come back exactly through a full 8-byte double
     * read.
     */
    private static final double[] VALUES = {7.5, -3, 1e200};
    private static final int BYTES = VALUES.length * W;

    /** The values in native order, then two bytes short of a further element. */
    private ByteBuffer data;
    private IOBuffer buffer;

    @Before
    public void setUp() {
        // Capacity is 24 + 8 - 2 = 30 bytes: three doubles and 6 trailing bytes that the tests
        // expect not to be counted.
        data = ByteBuffer.allocateDirect(BYTES + W - 2).order(nativeOrder());
        for (double value : VALUES) {
            data.putDouble(value);
        }
        buffer = new IOBuffer(data);
    }

    @Test
    public void wrapReadsCallerMemoryInPlace() {
        XDoubleSequence sequence = XDoubleSequence.create().wrap(buffer, 0, buffer.getLength());
        assertEquals(VALUES.length, sequence.numElements());
        assertEquals(BYTES, sequence.serializedLength());
        assertEquals(VALUES[2], sequence.getAt(2), 0d);
        // An absolute put at byte 8 leaves the buffer's position alone and rewrites element 1,
        // which the wrapped sequence sees at once.
        data.putDouble(W, 99);
        assertEquals(99, sequence.getAt(1), 0d);

        // Rewrapping at byte 8 for 16 bytes gives a two-element window, so index 2 is out of
        // range.
        sequence.wrap(buffer.getNativeAddress(), W, BYTES - W);
        assertEquals(99, sequence.getAt(0), 0d);
        assertEquals(VALUES[2], sequence.getAt(1), 0d);
        assertThrows(IllegalArgumentException.class, () -> sequence.getAt(2));
        assertThrows(IllegalArgumentException.class, () -> sequence.getAt(-1));
    }

    @Test
    public void setFromCopiesIntoOwnedMemory() {
        // The window wraps bytes 8 to 24 in place, while the four sequences below copy before the
        // writes that follow.
        XDoubleSequence window = XDoubleSequence.create().wrap(buffer, W, BYTES - W);
        XDoubleSequence fromBuffer = XDoubleSequence.create().setFrom(buffer, 0, buffer.getLength());
        // Eight bytes from byte 8 copy exactly one element, the original element 1.
        XDoubleSequence fromAddress = XDoubleSequence.create().setFrom(buffer.getNativeAddress(), W, W);
        XDoubleSequence fromSequence = XDoubleSequence.create().setFrom(window);
        XDoubleSequence fromIterator = XDoubleSequence.create().setFrom((XDoubleIterator)window);
        data.putDouble(W, 99).putDouble(2 * W, 98);

        assertEquals(VALUES.length, fromBuffer.numElements());
        assertEquals(VALUES[1], fromBuffer.getAt(1), 0d);
        assertEquals(VALUES[1], fromAddress.getAt(0), 0d);
        assertEquals(2, fromSequence.numElements());
        assertEquals(VALUES[2], fromSequence.getAt(1), 0d);
        assertEquals(VALUES[1], fromIterator.getAt(0), 0d);

        fromBuffer.setFrom(XDoubleSequence.create());
        // A never initialized source leaves the target uninitialized as well.
        assertFalse(fromBuffer.isInitialized());
        XDoubleIterator other = new XDoubleIterator() {
            public XDoubleIterator toFirst() { return this; }
            public boolean hasNext() { return false; }
            public double next() { throw new NoSuchElementException(); }
            public void remove() { }
        };
        assertThrows(IllegalArgumentException.class, () -> fromAddress.setFrom(other));
    }

    @Test
    public void iteratorWalksElementsAndRewinds() {
        XDoubleSequence sequence = XDoubleSequence.create().wrap(buffer, 0, buffer.getLength());
        XDoubleIterator iterator = sequence.iterator();
        for (double value : VALUES) {
            assertTrue(iterator.hasNext());
            assertEquals(value, iterator.next(), 0d);
        }
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
        // toFirst rewinds the exhausted iterator to element 0.
        assertEquals(VALUES[0], iterator.toFirst().next(), 0d);
        assertEquals(VALUES[0], sequence.iterator().next(), 0d);
        assertThrows(UnsupportedOperationException.class, iterator::remove);
    }

    @Test
    public void getToCopiesOutAndReturnsBytes() {
        XDoubleSequence sequence = XDoubleSequence.create().wrap(buffer, 0, buffer.getLength());
        double[] values = new double[VALUES.length + 1];
        // The return value is 24 bytes, and the three doubles occupy indices 1 to 3.
        assertEquals(BYTES, sequence.getTo(values, 1));
        assertEquals(VALUES[0], values[1], 0d);
        assertEquals(VALUES[2], values[3], 0d);

        byte[] bytes = new byte[BYTES + 1];
        assertEquals(BYTES, sequence.getTo(bytes, 1));
        // The byte offset is 1, so element 2 starts at byte 1 + 2 * 8 = 17.
        assertEquals(VALUES[2], ByteBuffer.wrap(bytes).order(nativeOrder()).getDouble(1 + 2 * W), 0d);

        ByteBuffer out = ByteBuffer.allocateDirect(BYTES + W).order(nativeOrder());
        IOBuffer target = new IOBuffer(out);
        // Offset 8 in the target puts element 0 at byte 8 and element 2 at byte 24, which is why
        // out has room for four doubles.
        assertEquals(BYTES, sequence.getTo(target, W));
        assertEquals(VALUES[0], out.getDouble(W), 0d);
        assertEquals(VALUES[2], out.getDouble(3 * W), 0d);
        assertEquals(BYTES, sequence.getTo(target.getNativeAddress(), 0));
        assertEquals(VALUES[2], out.getDouble(2 * W), 0d);
    }

    @Test
    public void staticGetAtReadsWholeElementsOnly() {
        assertEquals(VALUES[2], XDoubleSequence.getAt(buffer, 2), 0d);
        // Index 3 would need bytes 24 to 31, but only 30 exist, so the partial element is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> XDoubleSequence.getAt(buffer, 3));
        assertThrows(IllegalArgumentException.class, () -> XDoubleSequence.getAt(buffer, -1));
    }

    @Test
    public void resetLeavesSequenceUnusableUntilReinitialized() {
        XDoubleSequence sequence = XDoubleSequence.create();
        assertThrows(IllegalStateException.class, sequence::numElements);
        sequence.setFrom(buffer, 0, BYTES).reset();
        for (ThrowingRunnable call : new ThrowingRunnable[] {sequence::serializedLength, () -> sequence.getAt(0),
                sequence::iterator, sequence::hasNext, () -> sequence.getTo(new byte[BYTES], 0)}) {
            assertThrows(IllegalStateException.class, call);
        }

        // A reset after wrap does not stop the same instance from wrapping again.
        sequence.wrap(buffer, 0, BYTES).reset();
        assertEquals(VALUES[1], sequence.wrap(buffer, 0, BYTES).getAt(1), 0d);
    }
}
