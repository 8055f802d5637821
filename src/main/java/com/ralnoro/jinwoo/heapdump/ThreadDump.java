/*
 * Node value for a thread tree, which takes one of several shapes depending on the constructor
 * used. It can be a thread with name, priority, tid, daemon flag and numeric state, a stack frame
 * line, a frame with its local variable IDs, or a variable with an object ID and name. Numeric
 * states map to text through the parallel stateCode and stateString arrays, and codes that match
 * nothing report UNKNOWN. Priority and tid stay -1 and the state stays 0 when unset, and the tree
 * item's toString skips them.
 */
package com.ralnoro.jinwoo.heapdump;

import java.util.ArrayList;

public class ThreadDump {

	/**
	 * Parallel arrays: the code at index i maps to the text at index i, so both must keep the same
	 * order and length. The final -1 pairs with UNKNOWN.
	 */
	static int[] stateCode = {5, 225, 401, 417, 657, 673, 1025, 2, -1};
	static String[] stateString = new String[] {"RUNNABLE", "TIMED_WAITING (sleep)", "WAITING (monitor)",
			"TIMED_WAITING (monitor)", "WAITING (park)", "TIMED_WAITING (park)", "BLOCKED (monitor)", "TERMINATED",
			"UNKNOWN"};

	public Long objectID;
	int serialNumber;
	int stackTraceSerialNumber;

	String name = null;
	/**
	 * 0 means no state, in which case getState returns null rather than UNKNOWN.
	 */
	private int stateID = 0;
	int priority = -1;
	long tid = -1;
	boolean isDaemon;
	/**
	 * Written only by setState; getState derives its text from stateID and does not read this
	 * field.
	 */
	String state;
	public ArrayList<ThreadDump> stackFrame;
	public ArrayList<Long> localVariables;
	public String className;
	public String methodName;
	public String sourceFileName;
	public int lineNumber;
	public FrameRecord frameRecord;
	public String objectName;
	
	public FrameRecord getFrameRecord() {
		return frameRecord;
	}

	public void setFrameRecord(FrameRecord frameRecord) {
		this.frameRecord = frameRecord;
	}

	public ThreadDump(String name, int priority, long tid, boolean isDaemon, int state, ArrayList<ThreadDump> stackFrame)
	{
		this.name = name;
		this.priority = priority;
		this.tid = tid;
		this.isDaemon = isDaemon;
		this.stateID = state;
		this.stackFrame = stackFrame;
		
		// Built after stateID is assigned, because getState reads it.
		this.frameRecord = new FrameRecord(name, getState());
	}

	public ThreadDump() {}

	public ThreadDump(String stackFrame) {
		this.name = stackFrame;
	}

	public ThreadDump(FrameRecord frameRecord, ArrayList<Long> locals) {
		this.frameRecord = frameRecord;
		this.localVariables = locals;
	}

	public ThreadDump(Long objectID, String objectName) {
		this.objectID = objectID;
		this.objectName = objectName;
	}

	/**
	 * Returns the position of stateID in stateCode, or the last index (UNKNOWN) when no code
	 * matches, e.g. 401 gives 2.
	 */
	public int getStateIndex() {
		for (int i = 0; i < stateCode.length; i++) {
			if (stateID == stateCode[i])
				return i;
		}
		return stateString.length -1;
	}
	
	/**
	 * E.g. 1025 gives BLOCKED (monitor), and 3 matches nothing so it gives UNKNOWN.
	 */
	public String getStateString(int code) {
		for (int i = 0; i < stateCode.length; i++) {
			if (code == stateCode[i])
				return stateString[i];
		}
		return stateString[stateString.length -1];
	}

	public static void main(String[] args) {

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	public boolean isDaemon() {
		return isDaemon;
	}

	public void setDaemon(boolean isDaemon) {
		this.isDaemon = isDaemon;
	}

	public String getState() {
		if (stateID == 0) return null;
		
		return getStateString(stateID);
	}

	public void setState(String state) {
		this.state = state;
	}
	
	public int getStateID() {
		return stateID;
	}

	public void setStateID(int stateID) {
		this.stateID = stateID;
	}

	/**
	 * A missing name or state prints as null, e.g. main,null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(getName());
		sb.append(',');
		sb.append(getState());
		
		return sb.toString();
	}
	
}
