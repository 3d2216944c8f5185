package com.prilavia.lang;

import com.prilavia.io.IOBuffer;

import java.util.Date;
import java.util.NoSuchElementException;

/**
 * An effecient sequence of date values. This class will avoid boxing date primitives and should thus be used in
 * preference to <code>XList<Date></code> or <code>long[]</code> for better performance.
 */
public final class XDateSequence implements XDateIterator 
{
	/**
	 * Each element is an 8-byte long timestamp in native memory, read at _addr + _offset + index *
	 * 8 and turned into a Date only on request. Both state bits share the one _flags byte. A new
	 * instance has neither bit set, so every accessor throws until wrap() or setFrom() is called.
	 */
	private final static byte FLG_INITIALIZED = 1;
	private final static byte FLG_OWNED = 2;
	
    private byte _flags;
	private long _addr;
    private int _offset;
    private int _nelem;
    private int _index;
        
    private XDateSequence() {        
    }
    
    /**
     * Instances come only from this factory, and each one starts uninitialized.
     */
    public final static XDateSequence create() { 
        return new XDateSequence();
    }
    
    private final XDateSequence setInitialized(boolean val) {
        if(val) {
            _flags |= FLG_INITIALIZED;
        }
        else {
            _flags &= ~FLG_INITIALIZED;
        }
        return this;
    }
    public final boolean isInitialized() {
        return (_flags & FLG_INITIALIZED) != 0;
    }

    private final XDateSequence setOwned(boolean val) {
    	if(val) {
            _flags |= FLG_OWNED;
        }
        else {
            _flags &= ~FLG_OWNED;
        }
        return this;
    }
    public final boolean isOwned() {
        return (_flags & FLG_OWNED) != 0;
    }


    
    /**
     * Returns the value pointed to by the timestamp index for the given address.
     * @param buffer The buffer to read from
     * @param index The index of the element to return
     */
    public final static long getAtAsTimestamp(final IOBuffer buffer, final int index) 
    {
    	// The index becomes a byte offset, and a whole 8-byte long must fit. With a 32-byte buffer
    	// the last valid offset is 24, which is index 3. A negative index gives a negative offset
    	// and is rejected.
    	final int offset = (index * 8);
    	if ((offset < 0) || (offset > (buffer.getLength() - 8))) {
    		throw new IllegalArgumentException("index out of bounds");
    	}
    	return buffer.getLong(offset);
    }    
    

    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public XDateIterator toFirst() {
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        _index = 0;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public final boolean hasNext() {
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		return _index < _nelem;
	}

    /**
     * {@inheritDoc}
     */
    @Override
	public final Date next() {
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		// Each call allocates a new Date. Use nextAsTimestamp() to read the raw value without
		// allocating.
		return new Date(nextAsTimestamp());
	}    

    /**
     * {@inheritDoc}
     */
    @Override
	public final long nextAsTimestamp() {
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		if(_index == _nelem) {
			throw new NoSuchElementException("no more elements");
		}
		// The post-increment reads the current element and then moves the cursor on. Element 2 is
		// read at byte _offset + 16.
		return IOBuffer.getLong(_addr, _offset + (_index++ * 8));
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Wraps caller memory without copying it, so that memory must stay valid while this sequence
	 * reads it, and reset() never frees it. Any block this instance owned is freed first, before
	 * _addr is overwritten.
	 */
	public final XDateSequence wrap(final long addr, final int offset, final int numBytes) {
        reset();
        _addr = addr;
        _offset = offset;
        // A byte count that is not a multiple of 8 drops the remainder: 20 bytes give 2
        // timestamps.
        _nelem = numBytes / 8;
        _index = 0;
        setInitialized(true).setOwned(false); 
        return this;
	}
	
	public final XDateSequence wrap(final IOBuffer buffer, final int offset, final int numBytes) {
        return wrap(buffer.getNativeAddress(), offset, numBytes);
	}    		
	
	/**
	 * Copies the whole elements in numBytes into a newly allocated block that this instance owns
	 * and frees in reset(). The source can be released after this returns.
	 */
	public final XDateSequence setFrom(long addr, final int offset, final int numBytes) {
		reset();
		_addr = IOBuffer.allocateMemoryBlock(numBytes / 8 * 8, false);
		IOBuffer.copy(addr, offset, _addr, 0, numBytes / 8 * 8);
		_nelem = numBytes / 8;
		_offset = 0;
		_index = 0;
        setInitialized(true).setOwned(true);
        return this;
	}
 
	public final XDateSequence setFrom(IOBuffer buffer, final int offset, final int numBytes) {
  	    reset();
        _addr = IOBuffer.allocateMemoryBlock(numBytes / 8 * 8, false);
        IOBuffer.copy(buffer.getNativeAddress(), offset, _addr, 0, numBytes / 8 * 8);
        _nelem = numBytes / 8;
        _offset = 0;
        _index = 0;
        setInitialized(true).setOwned(true);
        return this;
    }
	/**
	 * If the source is uninitialized, this sequence is left uninitialized, not empty. The copy
	 * takes the source's elements from its offset onward and starts at byte 0 of the new block;
	 * the source's cursor is not copied.
	 * A sequence given itself is left as it is.
	 */
	public final XDateSequence setFrom(XDateSequence sequence) {
		if(sequence == this) return this;
		reset();
		if(sequence.isInitialized()) {
			final int numBytes = sequence.serializedLength();
			_addr = IOBuffer.allocateMemoryBlock(numBytes, false);
			IOBuffer.copy(sequence._addr, sequence._offset, _addr, 0, numBytes);
			_nelem = sequence.numElements();
			_offset = 0;
			_index = 0;
			setInitialized(true).setOwned(true);
		}
		return this;
	}
	public final XDateSequence setFrom(XDateIterator iterator) {
		if(iterator == this) return this;
		reset();
	    // Only another XDateSequence is accepted. Any other iterator throws, and by then this
	    // sequence has already been reset.
	    if(iterator instanceof XDateSequence) {
	    	return this.setFrom((XDateSequence)iterator);
	    }
	    else {
	        // XXX: support the generic case
	    	throw new IllegalArgumentException("iterator implementations other than XDateSequence are not currently supported");
	    }	
	}
	
	/**
     *@return The number of elements in the sequence
     */
	public final int numElements() 
    {
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		return _nelem;
    }
	
	/**
	 * @return The serialized length of the underlying representation
	 */
    public final int serializedLength() 
    {
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		return _nelem * 8;
    }
	
    /**
     *@return The element at the specified array index
     */
    public final Date getAt(final int index) 
    {
		return new Date(getAtAsTimestamp(index));
    }
    
    public final long getAtAsTimestamp(final int index) 
    {
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
		// This is the same as index >= _nelem, so with no elements every index is rejected.
		if (index < 0 || index > (this._nelem - 1)) {
			throw new IllegalArgumentException("invalid index");
		}		
		return IOBuffer.getLong(this._addr, this._offset + (index * 8));
    }

    /**
     * Returns the sequence represented as a date array
     * @param dst The array to copy to
     * @param offset The offset to copy at
     * @return The total length copied
     */
    public final int getTo(final Date[] dst, final int offset) 
    {
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
        int i = 0;
        // iterator() returns this instance, so this loop rewinds the shared cursor and leaves it
        // at the end. An iteration already in progress on this sequence loses its position. dst
        // needs room for _nelem Dates starting at offset.
        final XDateIterator iterator = iterator();
        while(iterator.hasNext()) {
            dst[offset + i] = iterator.next(); 
            i++;
        }
    	// The return value is in bytes, not Dates: 3 elements return 24.
    	return serializedLength();
    }

    /**
     * Returns the sequence represented as a long array
     * @param dst The array to copy to
     * @param offset The offset to copy at
     * @return The total length copied
     */
    public final int getTo(final long[] dst, final int offset) 
    {
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	// Copies _nelem longs, while the return value is in bytes: 3 elements return 24.
    	IOBuffer.getTo(this._addr, this._offset, dst, offset, this._nelem);
        return serializedLength();
    }

    /**
     * Returns the sequence represented as a byte array
     * @param dst The array to copy to
     * @param offset The offset to copy at
     * @return The total length copied
     */
    public final int getTo(final byte[] dst, final int offset) 
    {
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	final int length = serializedLength();
    	IOBuffer.getTo(this._addr, this._offset, dst, offset, length);        
        return length;
    }
    
    /**
     * Returns the sequence represented as a native byte array
     * @param naddr The array to copy to
     * @param offset The offset to copy at
     * @return The total length copied
     */
    public final int getTo(long naddr, final int offset) 
    {
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");    	
    	final int length = serializedLength();
    	IOBuffer.copy(this._addr, this._offset, naddr, offset, length);
        return length;
    }

    /**
     * Returns the sequence represented as an {@link IOBuffer}
     * @param buffer The io buffer to write to
     * @param offset The offset to copy at
     * @return The total length copied
     */
    public final int getTo(IOBuffer buffer, final int offset) 
    {
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");
    	final int length = serializedLength();
    	buffer.putFrom(offset, this._addr, this._offset, length);
        return length;
    }
    
    /**
     * <b>Note:</b> This will reuse the {@link XDateIterator} instance. If two iterators are required over the sequence then
     * two calls to {@link #iterator()} should be made (with a {@link #toFirst()} on the first {@link XDateIterator} instance).
     */
    public final XDateIterator iterator() {
        // Returns this instance, so all iterators share one cursor, and each call rewinds it to
        // the start.
        if(!isInitialized()) throw new IllegalStateException("sequence not initialized. use wrap() or setFrom() to initialize the sequence");        
        return this.toFirst();
    }

    /**
     * Reinitializes the sequence (if allocated). Will return the underlying sequence memory if allocated.
     * Subsequent to calling this method, the sequence can be reused again. This function will return the underlying
     * sequence memory to the heap if the sequence was constructed using {@link #setFrom(IOBuffer, int, int)}
     * or {@link #setFrom(long, int, int)}
     */
    public final XDateSequence reset() 
    {
    	// Memory is freed only when it is owned and the address is non-zero. Wrapped memory
    	// belongs to the caller.
    	if(isInitialized()) {
    	    // free the memory if owned
		    if(isOwned()) {
			    if(_addr != 0L) {
				    // The free has to come before setInitialized(false), because
				    // serializedLength() throws once the sequence is uninitialized. The owned bit
				    // is left as it is; the next wrap() or setFrom() sets it.
				    IOBuffer.freeMemoryBlock(_addr, serializedLength());
			    }
		    }
		    setInitialized(false);
	    }
           
        return this;
    }
}
