package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.NoSuchElementException;

/** 
 * XLongSequence represents a sequence of longs held in native memory, either wrapping existing
 * memory or owning a copy of it.
 * 
 * XLongSequence may operate direct from buffer memory so there is no heap storage or garbage collection overhead.
 */
public final class XLongSequence implements XLongIterator
{
    /**
     * Two independent bits in _flags: whether the fields below describe a valid view, and whether
     * the block at _addr was allocated here and must be freed by reset().
     */
    private static final byte FLG_INITIALIZED = 1 << 0;
    private static final byte FLG_OWNED = 1 << 1;
    
    private byte _flags;
    /**
     * For wrapped data this is the caller's memory; for copies it is a block allocated by
     * setFrom() and released by reset().
     */
    private long _addr;
    /**
     * Byte offset from _addr to the first element; copies always start at 0.
     */
    private int _offset;
    private int _nelem;
    /**
     * Single shared cursor for next(); iterator() returns this same instance, so only one pass can
     * run at a time.
     */
    private int _index;
    
    private XLongSequence() {
    }
    
    /**
     * Creates a new instance of XLongSequence
     */
    public static final XLongSequence create() {
        // Instances start uninitialized; every accessor except reset() throws until wrap() or
        // setFrom() is called.
        return new XLongSequence();
    }
    
    private final XLongSequence setInitialized(boolean val) {
        if (val) {
            _flags |= FLG_INITIALIZED;
        }
        else {
            _flags &= ~FLG_INITIALIZED;
        }
        return this;
    }

    /**
     * Indicates whether or not this instance has been initialized
     */
    public final boolean isInitialized() {
        return (_flags & FLG_INITIALIZED) != 0;
    }
    
    private final XLongSequence setOwned(boolean val) {
        if (val) {
            _flags |= FLG_OWNED;
        }
        else {
            _flags &= ~FLG_OWNED;
        }
        return this;
    }

    /**
     * Indicates whether or not this instance owns the data backing it (as opposed to simply wrapping
     * an existing backing array)
     */
    public final boolean isOwned() {
        return (_flags & FLG_OWNED) != 0;
    }
    
    /**
     * Extracts the value in buffer at the given index
     */
    public final static long getAt(IOBuffer buffer, int index) {
        // Elements are 8 bytes wide. With a 20-byte buffer, index 1 gives offset 8 (at most 12,
        // accepted) and index 2 gives 16 (rejected), so a trailing partial long is never read.
        int offset = (index * 8);
        if (offset < 0 || offset > (buffer.getLength() - 8) ) {
            throw new IllegalArgumentException("index out of bounds");
        }
        return buffer.getLong(offset);
    }
    
    @Override
    public XLongIterator toFirst() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        
        _index = 0;
        return this;
    }

    @Override
    public final boolean hasNext() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        
        return _index < _nelem;
    }

    @Override
    public final long next() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        
        // At the end the cursor equals _nelem, and reading further throws instead of touching
        // memory past the sequence.
        if (_index == _nelem) {
          throw new NoSuchElementException("no more elements");
        }
        // Post-increment reads the current element, then advances the cursor by one.
        return IOBuffer.getLong(_addr, _offset + (_index++ * 8));
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException(); 
    }

    /**
     * Wraps the given buffer's data in this sequence
     */
    public final XLongSequence wrap(long addr, int offset, int len) {
        // Frees any previously owned block before _addr is overwritten; afterwards it could no
        // longer be reached to free.
        reset();
        
        _addr = addr;
        _offset = offset;
        // Bytes beyond a whole number of longs are ignored; for example, len 20 gives 2 elements
        // and a serializedLength() of 16.
        _nelem = len / 8;
        _index = 0;
        
        // Not owned: the caller's memory must stay valid while this sequence reads it, and reset()
        // will not free it.
        setInitialized(true).setOwned(false);
        return this;
    }
    
    /**
     * Wraps the given buffer's data in this sequence
     */
    public final XLongSequence wrap(IOBuffer buffer, int offset, int len) {
        return wrap(buffer.getNativeAddress(), offset, len);
    }
    
    /**
     * Copies the given data to this sequence
     */
    public final XLongSequence setFrom(long addr, int offset, int len){
        reset();
        
        // The copy is independent of the source, which may be reused or released once this
        // returns.
        _addr = IOBuffer.allocateMemoryBlock(len / 8 * 8, false);
        IOBuffer.copy(addr, offset, _addr, 0, len / 8 * 8);

        _nelem = len / 8;
        _offset = 0;
        _index = 0;
        
        setInitialized(true).setOwned(true);
        return this;
    }
    
    /**
     * Copies the given data to this sequence
     */
    public final XLongSequence setFrom(IOBuffer buffer, int offset, int len) {
        reset();
        
        _addr = IOBuffer.allocateMemoryBlock(len / 8 * 8, false);
        IOBuffer.copy(buffer.getNativeAddress(), offset, _addr, 0, len / 8 * 8);

        _nelem = len / 8;
        _offset = 0;
        _index = 0;
        
        setInitialized(true).setOwned(true);
        return this;
    }

    /**
     * Sets this sequence to a copy of the given sequence (deep clone). A sequence given itself is
     * left as it is.
     */
    public final XLongSequence setFrom(XLongSequence sequence) {
        if (sequence == this)
            return this;
        reset();
        
        // An uninitialized source leaves this sequence uninitialized, since reset() has already
        // run.
        if (sequence.isInitialized()) {
            int serializedLength = sequence.serializedLength();
            _addr = IOBuffer.allocateMemoryBlock(serializedLength, false);
             
            // Reads from the source's own offset, so a wrapped source is copied from its window
            // rather than its base address.
            IOBuffer.copy(sequence._addr, sequence._offset, _addr, 0, serializedLength);

            _nelem = sequence.numElements();
            _offset = 0;
            _index = 0;
            
            setInitialized(true).setOwned(true);
        }
      
        return this;
    }
    
    /**
     * Sets this sequence from an XLongIterator 
     * @param iterator The instance from which to source the sequence
     * @return this instance, for chaining
     */
    public final XLongSequence setFrom(XLongIterator iterator) {
        if (iterator == this)
            return this;
        reset();
        
        // If it's a sequence we can just do the setFrom(XLongSequence)
        //
        if (iterator instanceof XLongSequence) {
            // reset() runs again inside this call, which is harmless because this instance is
            // already uninitialized.
            return setFrom((XLongSequence)iterator);
        }
        
        // Otherwise we don't support other implementations for now
        throw new IllegalArgumentException("iterator implementations other than XLongSequence are not currently supported");
    }

    /**
     * Returns the number of longs in the sequence.
     */
    public final int numElements() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
      
        return _nelem;
    }

    /**
     * Returns the number of bytes needed to represent the sequence for serialization.
     */
    public final int serializedLength() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
      
        return _nelem * 8;
    }

    /**
     * Extracts the value at the given index
     */
    public final long getAt(int index) {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
      
        // With zero elements every index is rejected.
        if (index < 0 || index > _nelem - 1) {
          throw new IllegalArgumentException("invalid index");
        }
      
        return IOBuffer.getLong(_addr, _offset + (index * 8));
    }

    /**
     * Copies the long sequence to the specified destination array
     */
    public final int getTo(long[] val, int offset) {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
      
        // The count here is in elements, but the return value is in bytes; for example, 3 longs
        // fill 3 array slots and the method returns 24.
        IOBuffer.getTo(_addr, _offset, val, offset, _nelem);
        return serializedLength();
    }

    /**
     * Copies the long sequence to the specified destination array
     */
    public final int getTo(byte[] val, int offset) {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
      
        int serializedLength = serializedLength();
        // Copies raw memory and returns the number of bytes written.
        IOBuffer.getTo(_addr, _offset, val, offset, serializedLength);
        return serializedLength;
    }

    /**
     * Copies the long sequence to the specified destination buffer
     */
    public final int getTo(long addr, int offset) {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
      
        final int serializedLength = serializedLength();
        IOBuffer.copy(_addr, _offset, addr, offset, serializedLength);
        return serializedLength;
    }

    /**
     * Copies the long sequence to the specified destination buffer
     */
    public final int getTo(IOBuffer val, int offset) {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
      
        final int serializedLength = serializedLength();
        val.putFrom(offset, _addr, _offset, serializedLength);
        return serializedLength;
    }
    
    /**
     * Gets an iterator for iterating the sequence elements
     */
    public final XLongIterator iterator() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
      
        // Rewinds and returns this instance, not a separate iterator.
        return toFirst();
    }
    
    /**
     * Resets this instance
     */
    public final XLongSequence reset() {
        if (isInitialized()) {
            if (isOwned() && _addr != 0) {
                // The size is taken before the initialized flag is cleared, because
                // serializedLength() throws once the flag is off.
                IOBuffer.freeMemoryBlock(_addr, serializedLength());
            }
            // The owned bit is left as is; every initializing path sets it explicitly.
            setInitialized(false);
        }
        return this;
    }
}
