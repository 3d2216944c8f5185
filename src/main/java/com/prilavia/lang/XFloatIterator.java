package com.prilavia.lang;

/**
 * Iterates a sequence of float values without boxing them.
 */
public interface XFloatIterator {
    /**
     * Moves the cursor back to the first element
     */
    XFloatIterator toFirst();

    /**
     * Indicates whether another element can be read with next()
     */
    boolean hasNext();

    /**
     * Returns the element at the cursor and advances the cursor
     */
    float next();

    /**
     * Removes the last element read, where supported
     */
    void remove();
}
