/*
 * Checks the float sequence over a direct buffer of three floats: wrapping reads the caller's
 * memory in place, setFrom copies into memory that later writes cannot reach, the iterator walks
 * and rewinds, getTo returns a byte count, and reset leaves the instance unusable until it is
 * wrapped or filled again. setUp rebuilds the buffer before each test, so writes to data stay
 * within one test.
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

public class XFloatSequenceTest {
    private static final int W = Float.BYTES;
    private static final float[] VALUES = {7.5f, -3f, 1e20f};
    private static final int BYTES = VALUES.length * W;

    /** The values in native order, then two bytes short of a further element. */
    private ByteBuffer data;
    private IOBuffer buffer;

    @Before
    public void setUp() {
        // Capacity is 12 + 4 - 2 = 14 bytes: three floats and 2 trailing bytes that do not make a
        // fourth.
        data = ByteBuffer.allocateDirect(BYTES + W - 2).order(nativeOrder());
        for (float value : VALUES) {
            data.putFloat(value);
        }
        buffer = new IOBuffer(data);
    }

    @Test
    public void wrapReadsCallerMemoryInPlace() {
        XFloatSequence sequence = XFloatSequence.create().wrap(buffer, 0, buffer.getLength());
        assertEquals(VALUES.length, sequence.numElements());
        // Only whole elements count, giving 3 floats and 12 bytes rather than the 14-byte
        // capacity.
        assertEquals(BYTES, sequence.serializedLength());
        assertEquals(VALUES[2], sequence.getAt(2), 0f);
        // This absolute put rewrites element 1 in place, so the wrapped sequence reads 99 without
        // being rebuilt.
        data.putFloat(W, 99);
        assertEquals(99, sequence.getAt(1), 0f);

        // Rewrapping at byte 4 for 8 bytes leaves two elements starting at the old element 1.
        sequence.wrap(buffer.getNativeAddress(), W, BYTES - W);
        assertEquals(99, sequence.getAt(0), 0f);
        assertEquals(VALUES[2], sequence.getAt(1), 0f);
        assertThrows(IllegalArgumentException.class, () -> sequence.getAt(2));
        assertThrows(IllegalArgumentException.class, () -> sequence.getAt(-1));
    }

    @Test
    public void setFromCopiesIntoOwnedMemory() {
        XFloatSequence window = XFloatSequence.create().wrap(buffer, W, BYTES - W);
        XFloatSequence fromBuffer = XFloatSequence.create().setFrom(buffer, 0, buffer.getLength());
        XFloatSequence fromAddress = XFloatSequence.create().setFrom(buffer.getNativeAddress(), W, W);
        XFloatSequence fromSequence = XFloatSequence.create().setFrom(window);
        // The cast selects the setFrom overload that reads through the iterator interface.
        XFloatSequence fromIterator = XFloatSequence.create().setFrom((XFloatIterator)window);
        // Every copy was taken before these writes, so each keeps the original floats.
        data.putFloat(W, 99).putFloat(2 * W, 98);

        assertEquals(VALUES.length, fromBuffer.numElements());
        assertEquals(VALUES[1], fromBuffer.getAt(1), 0f);
        assertEquals(VALUES[1], fromAddress.getAt(0), 0f);
        assertEquals(2, fromSequence.numElements());
        assertEquals(VALUES[2], fromSequence.getAt(1), 0f);
        assertEquals(VALUES[1], fromIterator.getAt(0), 0f);

        fromBuffer.setFrom(XFloatSequence.create());
        assertFalse(fromBuffer.isInitialized());
        XFloatIterator other = new XFloatIterator() {
            public XFloatIterator toFirst() { return this; }
            public boolean hasNext() { return false; }
            public float next() { throw new NoSuchElementException(); }
            public void remove() { }
        };
        // An iterator of another class that yields nothing is expected to be rejected.
        assertThrows(IllegalArgumentException.class, () -> fromAddress.setFrom(other));
    }

    @Test
    public void iteratorWalksElementsAndRewinds() {
        XFloatSequence sequence = XFloatSequence.create().wrap(buffer, 0, buffer.getLength());
        XFloatIterator iterator = sequence.iterator();
        for (float value : VALUES) {
            assertTrue(iterator.hasNext());
            assertEquals(value, iterator.next(), 0f);
        }
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
        assertEquals(VALUES[0], iterator.toFirst().next(), 0f);
        // A fresh iterator from the sequence starts at element 0 wherever the earlier one stands.
        assertEquals(VALUES[0], sequence.iterator().next(), 0f);
        assertThrows(UnsupportedOperationException.class, iterator::remove);
    }

    @Test
    public void getToCopiesOutAndReturnsBytes() {
        XFloatSequence sequence = XFloatSequence.create().wrap(buffer, 0, buffer.getLength());
        float[] values = new float[VALUES.length + 1];
        // The return value is 12 bytes, not 3 elements, and the values land in indices 1 to 3.
        assertEquals(BYTES, sequence.getTo(values, 1));
        assertEquals(VALUES[0], values[1], 0f);
        assertEquals(VALUES[2], values[3], 0f);

        byte[] bytes = new byte[BYTES + 1];
        assertEquals(BYTES, sequence.getTo(bytes, 1));
        // The byte offset is 1, so element 2 starts at byte 1 + 2 * 4 = 9.
        assertEquals(VALUES[2], ByteBuffer.wrap(bytes).order(nativeOrder()).getFloat(1 + 2 * W), 0f);

        ByteBuffer out = ByteBuffer.allocateDirect(BYTES + W).order(nativeOrder());
        IOBuffer target = new IOBuffer(out);
        assertEquals(BYTES, sequence.getTo(target, W));
        assertEquals(VALUES[0], out.getFloat(W), 0f);
        assertEquals(VALUES[2], out.getFloat(3 * W), 0f);
        // Copying to the raw address at offset 0 shifts element 2 from byte 12 to byte 8.
        assertEquals(BYTES, sequence.getTo(target.getNativeAddress(), 0));
        assertEquals(VALUES[2], out.getFloat(2 * W), 0f);
    }

    @Test
    public void staticGetAtReadsWholeElementsOnly() {
        assertEquals(VALUES[2], XFloatSequence.getAt(buffer, 2), 0f);
        // Index 3 would need bytes 12 to 15, but only 14 exist, so the partial element is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> XFloatSequence.getAt(buffer, 3));
        assertThrows(IllegalArgumentException.class, () -> XFloatSequence.getAt(buffer, -1));
    }

    @Test
    public void resetLeavesSequenceUnusableUntilReinitialized() {
        XFloatSequence sequence = XFloatSequence.create();
        // A sequence straight from create() has no memory yet, so even numElements throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, sequence::numElements);
        sequence.setFrom(buffer, 0, BYTES).reset();
        for (ThrowingRunnable call : new ThrowingRunnable[] {sequence::serializedLength, () -> sequence.getAt(0),
                sequence::iterator, sequence::hasNext, () -> sequence.getTo(new byte[BYTES], 0)}) {
            assertThrows(IllegalStateException.class, call);
        }

        sequence.wrap(buffer, 0, BYTES).reset();
        assertEquals(VALUES[1], sequence.wrap(buffer, 0, BYTES).getAt(1), 0f);
    }
}
