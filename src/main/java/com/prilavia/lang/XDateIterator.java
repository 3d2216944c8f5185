package com.prilavia.lang;

import java.util.Date;

/**
 * Iterates a sequence of dates held as long timestamps.
 */
public interface XDateIterator {
    /**
     * Moves the cursor back to the first element
     */
    XDateIterator toFirst();

    /**
     * Indicates whether another element can be read with next()
     */
    boolean hasNext();

    /**
     * Returns the element at the cursor as a Date and advances the cursor
     */
    Date next();

    /**
     * Returns the element at the cursor as a timestamp and advances the cursor
     */
    long nextAsTimestamp();

    /**
     * Removes the last element read, where supported
     */
    void remove();
}
