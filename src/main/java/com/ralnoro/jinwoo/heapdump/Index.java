package com.ralnoro.jinwoo.heapdump;

/**
 * Holds an index together with an optional address or array index.
 */

public class Index {
	public int index = -1;
	int arrayIndex = -1;
	private long address;
	
	/**
	 * Only the index is set; arrayIndex stays -1 and address stays 0, which callers can use to
	 * tell a static entry apart.
	 */
	public Index(int staticIndex) {
		this.index = staticIndex;
	}

	/**
	 * An object entry keeps arrayIndex at -1 so it is not mistaken for an array element.
	 */
	public Index(int objectIndex, long address) {
		this.index = objectIndex;
		this.address = address;
	}
	
	public Index(int index, int arrayIndex) {
		this.index = index;
		this.arrayIndex = arrayIndex;
	}
}
