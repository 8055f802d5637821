/*
 * Holds one stack frame. The method name, the signature and the source file are stored as string
 * IDs rather than text, next to a class serial number and a line number. toString lists these five
 * values for printing.
 */
package com.ralnoro.jinwoo.heapdump;

public class StackFrame{
	public long methodNameStringID;
	public long methodSignatureStringID;
	public long sourceFileNameStringID;
	public int classSerialNumber;
	public int lineNumber;
	/**
	 * Package-private and set by neither constructor, so it stays 0 unless code in the package
	 * assigns it; toString leaves it out.
	 */
	long id;
	/**
	 * The no-argument form leaves every field at zero, to be filled in by direct field assignment.
	 */
	public StackFrame() {}
	
	public StackFrame(long methodNameStringID, long methodSignatureStringID, long sourceFileNameStringID,
			int classSerialNumber, int lineNumber) {
		super();
		this.methodNameStringID = methodNameStringID;
		this.methodSignatureStringID = methodSignatureStringID;
		this.sourceFileNameStringID = sourceFileNameStringID;
		this.classSerialNumber = classSerialNumber;
		this.lineNumber = lineNumber;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("StackFrame [methodNameStringID=");
		builder.append(methodNameStringID);
		builder.append(", methodSignatureStringID=");
		builder.append(methodSignatureStringID);
		builder.append(", sourceFileNameStringID=");
		builder.append(sourceFileNameStringID);
		builder.append(", classSerialNumber=");
		builder.append(classSerialNumber);
		builder.append(", lineNumber=");
		builder.append(lineNumber);
		builder.append("]");
		return builder.toString();
	}

	public static void main(String[] args) {

	}
}
