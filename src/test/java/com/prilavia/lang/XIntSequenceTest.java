/*
 * Unit tests for XIntSequence, run against one direct buffer of three native-order ints followed
 * by two spare bytes. Each test builds sequences from that buffer, by wrapping it in place or by
 * copying it with setFrom, and then checks element reads, iteration, copying out, bounds checks
 * and the state after reset. Because the buffer is rebuilt before every test, writes made to it in
 * one test never reach another.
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

public class XIntSequenceTest {
    private static final int W = Integer.BYTES;
    private static final int[] VALUES = {7, -3, 1 << 20};
    /**
     * 3 elements times 4 bytes gives 12 bytes.
     */
    private static final int BYTES = VALUES.length * W;

    /** The values in native order, then two bytes short of a further element. */
    private ByteBuffer data;
    /**
     * Wraps the same direct memory as data, so a write through data is what an in-place sequence
     * reads next.
     */
    private IOBuffer buffer;

    @Before
    public void setUp() {
        // Capacity is 12 + 4 - 2 = 14 bytes, so the last 2 bytes can never hold a whole int.
        data = ByteBuffer.allocateDirect(BYTES + W - 2).order(nativeOrder());
        for (int value : VALUES) {
            data.putInt(value);
        }
        buffer = new IOBuffer(data);
    }

    @Test
    public void wrapReadsCallerMemoryInPlace() {
        XIntSequence sequence = XIntSequence.create().wrap(buffer, 0, buffer.getLength());
        // Over all 14 bytes only 3 whole ints fit, so the 2 spare bytes add no element and the
        // serialized length stays 12.
        assertEquals(VALUES.length, sequence.numElements());
        assertEquals(BYTES, sequence.serializedLength());
        assertEquals(VALUES[2], sequence.getAt(2));
        // Overwrites element 1 in the shared memory; a wrapped sequence sees 99 because it does
        // not copy.
        data.putInt(W, 99);
        assertEquals(99, sequence.getAt(1));

        // Starting 4 bytes in with 8 bytes gives 2 elements, so old index 1 becomes index 0 and
        // index 2 falls outside.
        sequence.wrap(buffer.getNativeAddress(), W, BYTES - W);
        assertEquals(99, sequence.getAt(0));
        assertEquals(VALUES[2], sequence.getAt(1));
        assertThrows(IllegalArgumentException.class, () -> sequence.getAt(2));
        assertThrows(IllegalArgumentException.class, () -> sequence.getAt(-1));
    }

    @Test
    public void setFromCopiesIntoOwnedMemory() {
        XIntSequence window = XIntSequence.create().wrap(buffer, W, BYTES - W);
        XIntSequence fromBuffer = XIntSequence.create().setFrom(buffer, 0, buffer.getLength());
        XIntSequence fromAddress = XIntSequence.create().setFrom(buffer.getNativeAddress(), W, W);
        XIntSequence fromSequence = XIntSequence.create().setFrom(window);
        XIntSequence fromIterator = XIntSequence.create().setFrom((XIntIterator)window);
        // These writes come after every copy was taken, so the copies below must still hold the
        // original values.
        data.putInt(W, 99).putInt(2 * W, 98);

        assertEquals(VALUES.length, fromBuffer.numElements());
        assertEquals(VALUES[1], fromBuffer.getAt(1));
        // One element from byte 4 for 4 bytes, which is VALUES[1].
        assertEquals(VALUES[1], fromAddress.getAt(0));
        assertEquals(2, fromSequence.numElements());
        assertEquals(VALUES[2], fromSequence.getAt(1));
        assertEquals(VALUES[1], fromIterator.getAt(0));

        // Copying from a sequence that was never initialized leaves the target uninitialized too.
        fromBuffer.setFrom(XIntSequence.create());
        assertFalse(fromBuffer.isInitialized());
        XIntIterator other = new XIntIterator() {
            public XIntIterator toFirst() { return this; }
            public boolean hasNext() { return false; }
            public int next() { throw new NoSuchElementException(); }
            public void remove() { }
        };
        // An iterator that is not a sequence is rejected, even though it has no elements.
        assertThrows(IllegalArgumentException.class, () -> fromAddress.setFrom(other));
    }

    @Test
    public void iteratorWalksElementsAndRewinds() {
        XIntSequence sequence = XIntSequence.create().wrap(buffer, 0, buffer.getLength());
        XIntIterator iterator = sequence.iterator();
        for (int value : VALUES) {
            assertTrue(iterator.hasNext());
            assertEquals(value, iterator.next());
        }
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
        // toFirst rewinds the spent iterator, and a fresh iterator also starts at element 0.
        assertEquals(VALUES[0], iterator.toFirst().next());
        assertEquals(VALUES[0], sequence.iterator().next());
        assertThrows(UnsupportedOperationException.class, iterator::remove);
    }

    @Test
    public void getToCopiesOutAndReturnsBytes() {
        XIntSequence sequence = XIntSequence.create().wrap(buffer, 0, buffer.getLength());
        int[] values = new int[VALUES.length + 1];
        // The return value is a byte count (12), not an element count (3); copying starts at array
        // index 1.
        assertEquals(BYTES, sequence.getTo(values, 1));
        assertEquals(VALUES[0], values[1]);
        assertEquals(VALUES[2], values[3]);

        byte[] bytes = new byte[BYTES + 1];
        assertEquals(BYTES, sequence.getTo(bytes, 1));
        // Element 2 lands at byte 1 + 2 * 4 = 9.
        assertEquals(VALUES[2], ByteBuffer.wrap(bytes).order(nativeOrder()).getInt(1 + 2 * W));

        ByteBuffer out = ByteBuffer.allocateDirect(BYTES + W).order(nativeOrder());
        IOBuffer target = new IOBuffer(out);
        // With a 4-byte offset, element 0 sits at byte 4 and element 2 at byte 12.
        assertEquals(BYTES, sequence.getTo(target, W));
        assertEquals(VALUES[0], out.getInt(W));
        assertEquals(VALUES[2], out.getInt(3 * W));
        // Copying to offset 0 puts element 2 at byte 8.
        assertEquals(BYTES, sequence.getTo(target.getNativeAddress(), 0));
        assertEquals(VALUES[2], out.getInt(2 * W));
    }

    @Test
    public void staticGetAtReadsWholeElementsOnly() {
        assertEquals(VALUES[2], XIntSequence.getAt(buffer, 2));
        // Index 3 would need bytes 12 to 16, but only 14 exist, so the partial element is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> XIntSequence.getAt(buffer, 3));
        assertThrows(IllegalArgumentException.class, () -> XIntSequence.getAt(buffer, -1));
    }

    @Test
    public void resetLeavesSequenceUnusableUntilReinitialized() {
        XIntSequence sequence = XIntSequence.create();
        // A freshly created sequence counts as uninitialized until wrap or setFrom is called.
        assertThrows(IllegalStateException.class, sequence::numElements);
        sequence.setFrom(buffer, 0, BYTES).reset();
        for (ThrowingRunnable call : new ThrowingRunnable[] {sequence::serializedLength, () -> sequence.getAt(0),
                sequence::iterator, sequence::hasNext, () -> sequence.getTo(new byte[BYTES], 0)}) {
            assertThrows(IllegalStateException.class, call);
        }

        // reset does not block reuse: wrapping again makes the sequence readable.
        sequence.wrap(buffer, 0, BYTES).reset();
        assertEquals(VALUES[1], sequence.wrap(buffer, 0, BYTES).getAt(1));
    }
}
