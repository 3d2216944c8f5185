package com.prilavia.lang;

/**
 * Iterates a sequence of double values without boxing them.
 */
public interface XDoubleIterator {
    /**
     * Moves the cursor back to the first element
     */
    XDoubleIterator toFirst();

    /**
     * Indicates whether another element can be read with next()
     */
    boolean hasNext();

    /**
     * Returns the element at the cursor and advances the cursor
     */
    double next();

    /**
     * Removes the last element read, where supported
     */
    void remove();
}
