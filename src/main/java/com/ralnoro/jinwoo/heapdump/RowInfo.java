/*
 * Package-private holder for first, last and max int values, all set by the constructor.
 */
package com.ralnoro.jinwoo.heapdump;

public class RowInfo {
	int last;
	int first;
	int max;
	
	public RowInfo(int first, int last, int max) {
		this.first = first;
		this.last = last;
		this.max = max;
	}

	public static void main(String[] args) {

	}

}
