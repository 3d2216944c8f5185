import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XIntIterator;
import com.prilavia.lang.XIntSequence;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps ints a caller wrote to a direct buffer, copies them into an owned sequence and reads them back.
 */
public class SequenceExample {
    public static void main(String[] args) {
        ByteBuffer data = ByteBuffer.allocateDirect(5 * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 5; i++) {
            data.putInt(i * i);
        }
        IOBuffer buffer = new IOBuffer(data);

        XIntSequence wrapped = XIntSequence.create().wrap(buffer, 0, buffer.getLength());
        XIntSequence copy = XIntSequence.create().setFrom(wrapped);
        System.out.println("elements: " + copy.numElements() + ", bytes: " + copy.serializedLength());

        XIntIterator iterator = copy.iterator();
        while (iterator.hasNext()) {
            System.out.println(iterator.next());
        }

        // Frees the copy's own block; the wrapped memory stays the caller's.
        copy.reset();
        wrapped.reset();
    }
}
