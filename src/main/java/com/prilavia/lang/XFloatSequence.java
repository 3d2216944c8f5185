package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.NoSuchElementException;

/** 
 * XFloatSequence represents a sequence of floats held in native memory, either wrapping existing
 * memory or owning a copy of it.
 * 
 * XFloatSequence may operate direct from buffer memory so there is no heap storage or garbage collection overhead.
 */
public final class XFloatSequence implements XFloatIterator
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
     * Single shared cursor for next(); iterator() hands out this same instance, so only one pass
     * can run at a time.
     */
    private int _index;
    
    private XFloatSequence() {
    }
    
    /**
     * Creates a new instance of XFloatSequence
     */
    public static final XFloatSequence create() {
        // Instances start uninitialized; every accessor except reset() throws until wrap() or
        // setFrom() is called.
        return new XFloatSequence();
    }
    
    private final XFloatSequence setInitialized(boolean val) {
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
    
    private final XFloatSequence setOwned(boolean val) {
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
    public final static float getAt(IOBuffer buffer, int index) {
        // The index is scaled to a byte offset from the buffer start. With a 10-byte buffer, index
        // 1 gives 4 (at most 6, accepted) and index 2 gives 8 (rejected), so a trailing partial
        // float is never read.
        int offset = (index * 4);
        if (offset < 0 || offset > (buffer.getLength() - 4) ) {
            throw new IllegalArgumentException("index out of bounds");
        }
        return buffer.getFloat(offset);
    }
    
    @Override
    public XFloatIterator toFirst() {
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
    public final float next() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        
        // At the end the cursor equals _nelem, and reading further throws instead of touching
        // memory past the sequence.
        if (_index == _nelem) {
          throw new NoSuchElementException("no more elements");
        }
        // Post-increment reads the current element, then advances the cursor by one.
        return IOBuffer.getFloat(_addr, _offset + (_index++ * 4));
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException(); 
    }

    /**
     * Wraps the given buffer's data in this sequence
     */
    public final XFloatSequence wrap(long addr, int offset, int len) {
        // Frees any previously owned block before _addr is overwritten; afterwards it could no
        // longer be reached to free.
        reset();
        
        _addr = addr;
        _offset = offset;
        // Bytes beyond a whole number of floats are ignored; for example, len 10 gives 2 elements
        // and a serializedLength() of 8.
        _nelem = len / 4;
        _index = 0;
        
        // Not owned: the caller's memory must stay valid while this sequence reads it, and reset()
        // will not free it.
        setInitialized(true).setOwned(false);
        return this;
    }
    
    /**
     * Wraps the given buffer's data in this sequence
     */
    public final XFloatSequence wrap(IOBuffer buffer, int offset, int len) {
        return wrap(buffer.getNativeAddress(), offset, len);
    }
    
    /**
     * Copies the given data to this sequence
     */
    public final XFloatSequence setFrom(long addr, int offset, int len){
        reset();
        
        // The copy is independent of the source, which may be reused or released once this
        // returns.
        _addr = IOBuffer.allocateMemoryBlock(len / 4 * 4, false);
        IOBuffer.copy(addr, offset, _addr, 0, len / 4 * 4);

        _nelem = len / 4;
        _offset = 0;
        _index = 0;
        
        setInitialized(true).setOwned(true);
        return this;
    }
    
    /**
     * Copies the given data to this sequence
     */
    public final XFloatSequence setFrom(IOBuffer buffer, int offset, int len) {
        reset();
        
        _addr = IOBuffer.allocateMemoryBlock(len / 4 * 4, false);
        IOBuffer.copy(buffer.getNativeAddress(), offset, _addr, 0, len / 4 * 4);

        _nelem = len / 4;
        _offset = 0;
        _index = 0;
        
        setInitialized(true).setOwned(true);
        return this;
    }

    /**
     * Sets this sequence to a copy of the given sequence (deep clone). A sequence given itself is
     * left as it is.
     */
    public final XFloatSequence setFrom(XFloatSequence sequence) {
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
     * Sets this sequence from an XFloatIterator 
     * @param iterator The instance from which to source the sequence
     * @return this instance, for chaining
     */
    public final XFloatSequence setFrom(XFloatIterator iterator) {
        if (iterator == this)
            return this;
        reset();
        
        // If it's a sequence we can just do the setFrom(XFloatSequence)
        //
        if (iterator instanceof XFloatSequence) {
            // reset() runs again inside this call, which is harmless because this instance is
            // already uninitialized.
            return setFrom((XFloatSequence)iterator);
        }
        
        // Otherwise we don't support other implementations for now
        throw new IllegalArgumentException("iterator implementations other than XFloatSequence are not currently supported");
    }

    /**
     * Returns the number of floats in the sequence.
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
      
        return _nelem * 4;
    }

    /**
     * Extracts the value at the given index
     */
    public final float getAt(int index) {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
      
        // With zero elements every index is rejected.
        if (index < 0 || index > _nelem - 1) {
          throw new IllegalArgumentException("invalid index");
        }
      
        return IOBuffer.getFloat(_addr, _offset + (index * 4));
    }

    /**
     * Copies the float sequence to the specified destination array
     */
    public final int getTo(float[] val, int offset) {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
      
        // The count here is in elements, but the return value is in bytes; for example, 3 floats
        // fill 3 array slots and the method returns 12.
        IOBuffer.getTo(_addr, _offset, val, offset, _nelem);
        return serializedLength();
    }

    /**
     * Copies the float sequence to the specified destination array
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
     * Copies the float sequence to the specified destination buffer
     */
    public final int getTo(long addr, int offset) {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
      
        final int serializedLength = serializedLength();
        IOBuffer.copy(_addr, _offset, addr, offset, serializedLength);
        return serializedLength;
    }

    /**
     * Copies the float sequence to the specified destination buffer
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
    public final XFloatIterator iterator() {
        if (!isInitialized())
            throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
      
        // Rewinds and returns this instance, not a separate iterator.
        return toFirst();
    }
    
    /**
     * Resets this instance
     */
    public final XFloatSequence reset() {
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
