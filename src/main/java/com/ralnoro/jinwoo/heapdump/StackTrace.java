/*
 * Collects a stack trace's frame IDs in the order they are added and, for each frame number, the
 * object IDs attached to it. Each collection is created lazily on its first add, so it may be null
 * until then.
 */
package com.ralnoro.jinwoo.heapdump;

import java.util.ArrayList;
import java.util.HashMap;

public class StackTrace{
	public long stackTraceSerialNumber;
	public HashMap<Long, ArrayList<Long>> threadLocalObjects;
	/**
	 * Returns 0 while no frame has been added, because the list is still null.
	 */
	public long getnFrames() {
		if (stackFrameIDs ==  null)
			return 0L;
		
		return stackFrameIDs.size();
	}

	public ArrayList<Long> stackFrameIDs = null;
	
	public StackTrace() {}

	public StackTrace(long stackTraceSerialNumber) {
		super();
		this.stackTraceSerialNumber = stackTraceSerialNumber;
	}

	public static void main(String[] args) {
	}
	
	/**
	 * Groups objectIDs by frameNumber. Duplicates are kept, so adding the same pair twice lists
	 * the object twice.
	 */
	public void addThreadLocalObject(long frameNumber, long objectID) {
		if (threadLocalObjects == null)
			threadLocalObjects = new HashMap<>();
		
		ArrayList<Long> objects = threadLocalObjects.get(frameNumber);
		
		if (objects == null) {
			objects = new ArrayList<>();
			objects.add(objectID);
			
			threadLocalObjects.put(frameNumber, objects);
		} else {
			objects.add(objectID);
		}	
	}
	
	public void addStackFrame(long stackFrameID) {
		if (stackFrameIDs == null)
			stackFrameIDs = new ArrayList<>();
		
		// Call order sets frame order, so frames must be added in trace order.
		stackFrameIDs.add(stackFrameID);
	}
}
