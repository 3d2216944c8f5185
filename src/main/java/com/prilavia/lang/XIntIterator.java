package com.prilavia.lang;

/**
 * Iterates a sequence of int values without boxing them.
 */
public interface XIntIterator {
    /**
     * Moves the cursor back to the first element
     */
    XIntIterator toFirst();

    /**
     * Indicates whether another element can be read with next()
     */
    boolean hasNext();

    /**
     * Returns the element at the cursor and advances the cursor
     */
    int next();

    /**
     * Removes the last element read, where supported
     */
    void remove();
}
