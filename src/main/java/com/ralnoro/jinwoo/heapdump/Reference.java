/*
 * Marks a long as an object address, so tree items look it up instead of showing a number.
 */
package com.ralnoro.jinwoo.heapdump;

public class Reference {
	public long address;

	public Reference(long address) {
		this.address = address;
	}

	public static void main(String[] args) {

	}

}
