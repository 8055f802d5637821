/*
 * Holds either one stack frame's class, method, signature, source file and line, or a thread's
 * name and state. The two formatters each build a string from whichever parts are set and return
 * null when none are.
 */
package com.ralnoro.jinwoo.heapdump;

/**
 * This class represent a stack frame. 
 * It will save information such as source file name, class name, method name, and line number
 */

public class FrameRecord {
	public String className;
	public String methodName;
	public String sourceFileName;
	public int    lineNumber;
	public String state;
	public String threadName;
	public String methodSignature;
	
	public FrameRecord(String className, String methodName, String sourceFileName, int lineNumber, String methodSignature) {
		this.className = className;
		this.methodName = methodName;
		this.sourceFileName = sourceFileName;
		this.lineNumber = lineNumber;
		this.methodSignature = methodSignature;
	}
	public FrameRecord() {}
	
	public FrameRecord(String name, String state) {
		this.state = state;
		threadName = name;
	}
	/**
	 * Builds "File.java:42"; line -2 appends "Compiled" and -3 appends "Native", while 0, -1 and
	 * other negatives add nothing. Prints an empty line first.
	 */
	public String getSource() {
		System.out.println();
		StringBuilder sb = new StringBuilder();
        if (sourceFileName != null) {
            sb.append(sourceFileName).append(':');
        }
        if (lineNumber  == -2) sb.append("Compiled");
        else if (lineNumber == -3) sb.append("Native");
        else if (lineNumber > 0) {
        	sb.append(lineNumber);
        }
        if (sb.length() > 0) {
        	return sb.toString();
        }
        else return null;
	}

	/**
	 * Joins className, a dot, methodName and methodSignature, with no separator before the
	 * signature, skipping null parts; e.g. "A", "b" and "(I)V" give "A.b(I)V". A null className
	 * also drops the dot.
	 */
	public String getStackFrame() {
		System.out.println();
		StringBuilder sb = new StringBuilder();
        if (className != null) {
            sb.append(className).append('.');
        }
        if (methodName != null) {	            
        	sb.append(methodName);
        }
        if (methodSignature != null) {
        	sb.append(methodSignature);	        	
        }
        if (sb.length() != 0) {
        	return sb.toString();
        }
        else return null;
	}
	
}
