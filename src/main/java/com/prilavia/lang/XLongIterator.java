package com.prilavia.lang;

/**
 * Iterates a sequence of long values without boxing them.
 */
public interface XLongIterator {
    /**
     * Moves the cursor back to the first element
     */
    XLongIterator toFirst();

    /**
     * Indicates whether another element can be read with next()
     */
    boolean hasNext();

    /**
     * Returns the element at the cursor and advances the cursor
     */
    long next();

    /**
     * Removes the last element read, where supported
     */
    void remove();
}
