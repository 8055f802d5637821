/*
 * Holds one thread entry of a root set: the thread object's ID and the serial numbers of the
 * thread and of its stack trace. It is built once by the constructor, and toString lists all three
 * values for printing.
 */
package com.ralnoro.jinwoo.heapdump;

public class RootThreadObject {
	public long threadObjectID;
	public long threadSerialNumber;
	public long stackTraceSerialNumber;
	
	public RootThreadObject(long threadObjectID, long threadSerialNumber, long stackTraceSerialNumber) {
		super();
		this.threadObjectID = threadObjectID;
		this.threadSerialNumber = threadSerialNumber;
		this.stackTraceSerialNumber = stackTraceSerialNumber;
	}

	/**
	 * The fields appear in declaration order as name=value pairs inside brackets, e.g.
	 * RootThreadObject [threadObjectID=7, threadSerialNumber=1, stackTraceSerialNumber=2].
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RootThreadObject [threadObjectID=");
		builder.append(threadObjectID);
		builder.append(", threadSerialNumber=");
		builder.append(threadSerialNumber);
		builder.append(", stackTraceSerialNumber=");
		builder.append(stackTraceSerialNumber);
		builder.append("]");
		return builder.toString();
	}
	
	public static void main(String[] args) {

	}

}
