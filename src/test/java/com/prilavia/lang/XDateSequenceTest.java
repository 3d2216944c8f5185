/*
 * Checks the date sequence over a direct buffer of three 8-byte timestamps; each element can be
 * read back either as a Date or as the raw long. The tests cover in-place wrapping, copying with
 * setFrom, an iterator whose two reading methods share one cursor, getTo into Date, long, byte and
 * native targets, and reset. setUp rebuilds the buffer before each test.
 */
package com.prilavia.lang;

import static java.nio.ByteOrder.nativeOrder;
import static org.junit.Assert.*;

import com.prilavia.io.IOBuffer;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.NoSuchElementException;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class XDateSequenceTest {
    private static final int W = Long.BYTES;
    /**
     * Zero, a positive and a negative timestamp, so both signs round-trip through memory.
     */
    private static final long[] VALUES = {0L, 1_700_000_000_000L, -86_400_000L};
    private static final int BYTES = VALUES.length * W;

    /** The timestamps in native order, then two bytes short of a further element. */
    private ByteBuffer data;
    private IOBuffer buffer;

    @Before
    public void setUp() {
        // Capacity is 24 + 8 - 2 = 30 bytes: three timestamps and 6 trailing bytes that do not
        // form a fourth element.
        data = ByteBuffer.allocateDirect(BYTES + W - 2).order(nativeOrder());
        for (long value : VALUES) {
            data.putLong(value);
        }
        buffer = new IOBuffer(data);
    }

    @Test
    public void wrapReadsCallerMemoryInPlace() {
        XDateSequence sequence = XDateSequence.create().wrap(buffer, 0, buffer.getLength());
        assertEquals(VALUES.length, sequence.numElements());
        // The 6 trailing bytes are not counted, giving 3 elements and 24 bytes.
        assertEquals(BYTES, sequence.serializedLength());
        // getAt returns a Date equal to one built from the stored timestamp.
        assertEquals(new Date(VALUES[2]), sequence.getAt(2));
        data.putLong(W, 99);
        assertEquals(99, sequence.getAtAsTimestamp(1));

        // Rewrapping at byte 8 for 16 bytes leaves two elements starting at the old element 1.
        sequence.wrap(buffer.getNativeAddress(), W, BYTES - W);
        assertEquals(99, sequence.getAtAsTimestamp(0));
        assertEquals(VALUES[2], sequence.getAtAsTimestamp(1));
        assertThrows(IllegalArgumentException.class, () -> sequence.getAt(2));
        assertThrows(IllegalArgumentException.class, () -> sequence.getAtAsTimestamp(-1));
    }

    @Test
    public void setFromCopiesIntoOwnedMemory() {
        XDateSequence window = XDateSequence.create().wrap(buffer, W, BYTES - W);
        XDateSequence fromBuffer = XDateSequence.create().setFrom(buffer, 0, buffer.getLength());
        XDateSequence fromAddress = XDateSequence.create().setFrom(buffer.getNativeAddress(), W, W);
        XDateSequence fromSequence = XDateSequence.create().setFrom(window);
        // The cast selects the setFrom overload that reads through the iterator interface.
        XDateSequence fromIterator = XDateSequence.create().setFrom((XDateIterator)window);
        // These writes come after every copy above, so the copies still hold the original
        // timestamps.
        data.putLong(W, 99).putLong(2 * W, 98);

        assertEquals(VALUES.length, fromBuffer.numElements());
        assertEquals(VALUES[1], fromBuffer.getAtAsTimestamp(1));
        assertEquals(VALUES[1], fromAddress.getAtAsTimestamp(0));
        assertEquals(2, fromSequence.numElements());
        assertEquals(VALUES[2], fromSequence.getAtAsTimestamp(1));
        assertEquals(VALUES[1], fromIterator.getAtAsTimestamp(0));

        fromBuffer.setFrom(XDateSequence.create());
        assertFalse(fromBuffer.isInitialized());
        XDateIterator other = new XDateIterator() {
            public XDateIterator toFirst() { return this; }
            public boolean hasNext() { return false; }
            public Date next() { throw new NoSuchElementException(); }
            public long nextAsTimestamp() { throw new NoSuchElementException(); }
            public void remove() { }
        };
        // An iterator of another class that yields nothing is expected to be rejected.
        assertThrows(IllegalArgumentException.class, () -> fromAddress.setFrom(other));
    }

    @Test
    public void iteratorWalksElementsAndRewinds() {
        XDateSequence sequence = XDateSequence.create().wrap(buffer, 0, buffer.getLength());
        XDateIterator iterator = sequence.iterator();
        assertEquals(new Date(VALUES[0]), iterator.next());
        // next and nextAsTimestamp advance the same cursor, so mixing them still visits each
        // element once.
        assertEquals(VALUES[1], iterator.nextAsTimestamp());
        assertTrue(iterator.hasNext());
        assertEquals(VALUES[2], iterator.nextAsTimestamp());
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);
        // Both reading methods throw once the cursor has passed the last element.
        assertThrows(NoSuchElementException.class, iterator::nextAsTimestamp);
        assertEquals(VALUES[0], iterator.toFirst().nextAsTimestamp());
        assertEquals(VALUES[0], sequence.iterator().nextAsTimestamp());
        assertThrows(UnsupportedOperationException.class, iterator::remove);
    }

    @Test
    public void getToCopiesOutAndReturnsBytes() {
        XDateSequence sequence = XDateSequence.create().wrap(buffer, 0, buffer.getLength());
        Date[] dates = new Date[VALUES.length + 1];
        // Three Dates land in indices 1 to 3, and the return value is 24 bytes, not 3.
        assertEquals(BYTES, sequence.getTo(dates, 1));
        assertEquals(new Date(VALUES[0]), dates[1]);
        assertEquals(new Date(VALUES[2]), dates[3]);

        long[] values = new long[VALUES.length + 1];
        assertEquals(BYTES, sequence.getTo(values, 1));
        assertEquals(VALUES[0], values[1]);
        assertEquals(VALUES[2], values[3]);

        byte[] bytes = new byte[BYTES + 1];
        assertEquals(BYTES, sequence.getTo(bytes, 1));
        // The byte offset is 1, so element 2 starts at byte 1 + 2 * 8 = 17.
        assertEquals(VALUES[2], ByteBuffer.wrap(bytes).order(nativeOrder()).getLong(1 + 2 * W));

        ByteBuffer out = ByteBuffer.allocateDirect(BYTES + W).order(nativeOrder());
        IOBuffer target = new IOBuffer(out);
        assertEquals(BYTES, sequence.getTo(target, W));
        assertEquals(VALUES[0], out.getLong(W));
        assertEquals(VALUES[2], out.getLong(3 * W));
        // Copying to the raw address at offset 0 shifts element 2 from byte 24 to byte 16.
        assertEquals(BYTES, sequence.getTo(target.getNativeAddress(), 0));
        assertEquals(VALUES[2], out.getLong(2 * W));
    }

    @Test
    public void staticGetAtReadsWholeElementsOnly() {
        assertEquals(VALUES[2], XDateSequence.getAtAsTimestamp(buffer, 2));
        // Index 3 would need bytes 24 to 31, but only 30 exist, so the partial element is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> XDateSequence.getAtAsTimestamp(buffer, 3));
        assertThrows(IllegalArgumentException.class, () -> XDateSequence.getAtAsTimestamp(buffer, -1));
    }

    @Test
    public void resetLeavesSequenceUnusableUntilReinitialized() {
        XDateSequence sequence = XDateSequence.create();
        assertThrows(IllegalStateException.class, sequence::numElements);
        // Filling with setFrom and then resetting is expected to make every call below throw
        // IllegalStateException.
        sequence.setFrom(buffer, 0, BYTES).reset();
        for (ThrowingRunnable call : new ThrowingRunnable[] {sequence::serializedLength, () -> sequence.getAt(0),
                sequence::iterator, sequence::hasNext, () -> sequence.getTo(new byte[BYTES], 0)}) {
            assertThrows(IllegalStateException.class, call);
        }

        sequence.wrap(buffer, 0, BYTES).reset();
        assertEquals(VALUES[1], sequence.wrap(buffer, 0, BYTES).getAtAsTimestamp(1));
    }
}
