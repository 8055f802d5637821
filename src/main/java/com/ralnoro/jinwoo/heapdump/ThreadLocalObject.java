/*
 * Records one object ID tied to a thread serial number and a frame number, with a toString that
 * prints all three for logging.
 */
package com.ralnoro.jinwoo.heapdump;

public class ThreadLocalObject {
	public long objectID;
	public long threadSerialNumber;
	/**
	 * The -1 initializer never survives construction, because the only constructor always
	 * overwrites it.
	 */
	public long frameNumber = -1;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ThreadLocalObject [objectID=");
		builder.append(objectID);
		builder.append(", threadSerialNumber=");
		builder.append(threadSerialNumber);
		builder.append(", frameNumber=");
		builder.append(frameNumber);
		builder.append("]");
		return builder.toString();
	}

	public ThreadLocalObject(long objectID, long threadSerialNumber, long frameNumber) {
		this.objectID = objectID;
		this.threadSerialNumber = threadSerialNumber;
		this.frameNumber = frameNumber;
	}

	public static void main(String[] args) {

	}
}
