/*
 * Offers the same get, set, add, trim, clear and length calls as the chunked array. Every value is
 * kept boxed in one ArrayList, and each long index is cast to int. length is the list size, and
 * trim only reduces the list's spare capacity.
 */
package com.ralnoro.jinwoo.heapdump;

import java.util.ArrayList;

/**
 * Variant backed by a single list of boxed values; ints are stored as Longs.
 */
public class DynamicArrayMESSED {

	int numberOfEntries = 1000000;
	private long current = 0;
	private long largestIndex = 0;
	private ArrayList arrays = new ArrayList();
	private boolean trimmed;
	private Class<?> type = null;

	public boolean isTrimmed() {
		return true;
	}

	
	public Object get(long index) throws Exception {
		
		if( index < 0)
			return null;
		// An index at or past the end returns null here, while the typed getters cast the list
		// entry directly and throw instead.
		if( index >= arrays.size())
			return null;
		return arrays.get((int)index);
	}
	public long getInt(long index) throws Exception {
		return (Long)arrays.get((int) index);
	}

	public long getLong(long index) throws Exception {
		return (Long) arrays.get((int) index);
	}
	public short getShort(long index) throws Exception {
		return (Short) arrays.get((int) index);
	}
	public byte getByte(long index) throws Exception {
		return (Byte) arrays.get((int) index);
	}
	public String getString(long index) throws Exception {
		return (String) arrays.get((int) index);
	}


	public void add(String l) throws Exception {
		arrays.add(l);
	}

	public void clear() {
		arrays.clear();
	}
	public void trim() throws Exception {
		
		arrays.trimToSize();
	}

	public void set(long index, Object value) throws Exception {
		// A gap in indexes is padded with nulls, so an index at or past the end appends at index.
		while( arrays.size() < index)
			arrays.add(null);
		// Integer and Long values are both boxed as Long, so getInt and getLong can read either
		// kind back.
		if( value instanceof Integer) {
			if( index >= arrays.size()) 
				arrays.add(Long.valueOf(((Integer) value).longValue()));
			else
				arrays.set((int)index,Long.valueOf(((Integer) value).longValue()));
		}else if( value instanceof Long) {
			if( index >= arrays.size()) 
				arrays.add(Long.valueOf((Long) value));
			else
				arrays.set((int)index,Long.valueOf((Long) value));
		}else {
			if( index >= arrays.size()) 
				arrays.add(value);
			else
				arrays.set((int)index,value);
		}
	}
	public long length() throws Exception{
		return arrays.size();
	}
}
