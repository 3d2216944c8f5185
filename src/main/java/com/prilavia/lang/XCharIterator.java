package com.prilavia.lang;

/**
 * Iterates a sequence of char values without boxing them.
 */
public interface XCharIterator {
    /**
     * Moves the cursor back to the first element
     */
    XCharIterator toFirst();

    /**
     * Indicates whether another element can be read with next()
     */
    boolean hasNext();

    /**
     * Returns the element at the cursor and advances the cursor
     */
    char next();

    /**
     * Removes the last element read, where supported
     */
    void remove();
}
