/*
 * Declares the bookkeeping for an index over heap objects: one byte of bit flags per entry, four
 * record tag codes, unsigned 16- and 32-bit limits and masks, per-class size and offset tables,
 * lookup maps for strings, classes, stack frames and traces, and a volatile address array. Every
 * constructor and method body throws java.lang.Error at once, so no instance can be built and no
 * lookup returns; only the static constants can be used from other code. Error is not a subclass
 * of Exception, so the throws Exception clauses here and any catch (Exception) around these calls
 * do not intercept it.
 */
package com.ralnoro.jinwoo.heapdump;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;

import javafx.scene.control.TextArea;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Most fields belong to an instance, but arrayCode, arrayValue, arrayClassIndex and fileName are
 * static, so all HeapDumpBackup objects in the JVM share one copy, and a value assigned through
 * one instance is seen by every other.
 */
public class HeapDumpBackup {

	 // flags
    static final byte VISITED = 0x01;
    /**
     * Each flag is a distinct bit (VISITED 1, COUNTED 2, HASPARENT 4, SORTED 8), so several fit in
     * one byte and combine with OR: VISITED|SORTED is 0x09, and (0x09 & COUNTED) is 0, so COUNTED
     * reads as unset while VISITED and SORTED read as set.
     */
    static final byte COUNTED = 0x02;
    static final byte HASPARENT = 0x04;
    static final byte SORTED = 0x08;
    
    Map<String, String> systemProperties;
	
	public static final String javaLangSystem = "java.lang.System";
	public boolean showAsString;

	/**
	 * The tag codes run consecutively from 0x20 to 0x23; the two public ones can be read by other
	 * classes in the program, the two private ones only inside this class.
	 */
	private static final int instanceDumpTag		= 0x21;		// 33
	private static final int classDumpTag			= 0x20;		// 32
	public static final int primitiveArrayTag		= 0x23;		// 35
	public static final int objectArrayDumpTag		= 0x22;			// 34
	
	private static Logger log;
    
    /**
     * Integer.MAX_VALUE * 2L + 1L is 2147483647 * 2 + 1 = 4294967295, the largest unsigned 32-bit
     * value; the L suffix makes the multiplication long, whereas in int arithmetic the same
     * expression would wrap to -1.
     */
    public static final long maxInteger = Integer.MAX_VALUE * 2L + 1L;
    /**
     * 32767 * 2 + 1 = 65535, the largest unsigned 16-bit value; it stays inside int range, so no
     * long arithmetic is needed here.
     */
    public static final int maxShort = Short.MAX_VALUE * 2 + 1;
    
    /**
     * ANDing a sign-extended int with this mask keeps only its low 32 bits and so reads it as
     * unsigned: (long)-1 & maskInteger is 4294967295, equal to maxInteger. The L suffix matters,
     * since the int literal 0xFFFFFFFF is -1 and would widen to a 64-bit mask of all ones that
     * changes nothing.
     */
    public static final long maskInteger = 0xFFFFFFFFL;
    /**
     * Same unsigned reading for 16-bit values: a short of -1 promotes to int -1, and -1 & 0xFFFF
     * is 65535, equal to maxShort.
     */
    public static final int maskShort = 0xFFFF;
    
    ArrayList<Long> rootList;
	
	DynamicArray instanceClassIndexArray;	// instance to class index
	DynamicArray referenceArray; // index array for referencing other objects
	DynamicArray stringArray;
	DynamicArray classStringIndexArray;	// used for accessing static fields
	DynamicArray classSerialNumberArray;
	DynamicArray fileOffsetArray;	// file offset for getting primitive array size
	
	/**
	 * Keys are boxed Integer; a get with a long argument boxes to Long, which never equals an
	 * Integer, so map.get(5L) finds nothing where map.get(5) would find the entry.
	 */
	HashMap<Integer, Long> primitiveArrayobjectArraySizeTempMap;
	/**
	 * Keys are boxed Long, the reverse of the map above: get with an int argument boxes to
	 * Integer, so map.get(5) misses an entry stored under 5L.
	 */
	HashMap<Long, StackFrame> stackFrameMap;
	HashMap<Long, StackTrace> stackTraceMap;
	/**
	 * get returns null for an unknown class name, and assigning that null to an int variable
	 * unboxes it and throws NullPointerException, so a missing name must be checked before
	 * unboxing.
	 */
	HashMap<String, Integer> classNameMap;
	ArrayList<RootThreadObject> rootThreadObjects;
	
	OffsetFile locationIndex;
	
	private long nStringDump;
	private int nClassDump;
	private long nInstanceDump;
	private long nDump;
	private long nObjectArrayDump;
	private long nPrimitiveArrayDump;
	
	public int getPrimitiveArrayType(String type) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private static String[] arrayCode;
	private static String[] arrayValue;
	private static int[] arrayClassIndex;
	
	private int[] classInstanceSize;
	private int[] classSize;
	/**
	 * A short holds -32768 to 32767, so an offset above 32767 stored here reads back negative;
	 * masking with maskShort recovers it, for example (short)40000 is -25536 and -25536 & 0xFFFF
	 * is 40000. Each row of this two-dimensional array can have its own length.
	 */
	private short[][] classInstanceReferenceOffset;
	
	long[] retained;
	byte[] flags;
	int[] rootIndex;
	int numberOfRoot;
	
	boolean debug;
	
	/**
	 * Raw LinkedHashMap: keys and values are unchecked Object, so reads need casts that can fail
	 * only at run time, and iteration follows insertion order unless the map is constructed in
	 * access order.
	 */
	LinkedHashMap objectMap;
	private LinkedHashMap stringMap;
	
	BufferedFileReader br;
	private long timestamp;
	short[] tempShort;
	private boolean cancelled;
	/**
	 * volatile covers only the array reference: a thread reading the field after another thread
	 * assigns a new array sees that new array, but writes to its individual elements get no such
	 * visibility guarantee.
	 */
	volatile long[] addressArray;
	int root;
	public File file;
	static String fileName;
	int count;
	
	public HeapDumpBackup() {
		throw new Error("Unresolved compilation problems: \n\tThe constructor ParserTask(HeapDumpBackup, long, long, Stage) is undefined\n\tThe method setOnSucceeded(EventHandler<WorkerStateEvent>) in the type Task<Void> is not applicable for the arguments ((WorkerStateEvent event) -> {})\n\tThe method displayHeapDump(HeapDump) in the type Main is not applicable for the arguments (HeapDumpBackup)\n\tThe constructor RetainedSizeTask(HeapDumpBackup, int, int, Stage) is undefined\n\tThe method setOnSucceeded(EventHandler<WorkerStateEvent>) in the type Task<Void> is not applicable for the arguments ((WorkerStateEvent event) -> {})\n\tThe constructor JavaObject(HeapDumpBackup, Object, int, int) is undefined\n\tThe constructor JavaObject(HeapDumpBackup, Object, int) is undefined\n\tThe constructor JavaObject(HeapDumpBackup, Object) is undefined\n\tThe constructor TestPanel(HeapDumpBackup) is undefined\n\tThe constructor JavaObject(HeapDumpBackup, int, int) is undefined\n\tThe constructor JavaObject(HeapDumpBackup, int, int) is undefined\n\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n\tThe constructor FieldDump(HeapDumpBackup, int, String, long) is undefined\n\tThe constructor FieldDump(HeapDumpBackup, int, String, long) is undefined\n\tThe constructor FieldDump(HeapDumpBackup, int, String, long) is undefined\n\tThe method inspectJavaObject(Object, String) in the type Main is not applicable for the arguments (Object)\n\tThe constructor JavaObject(HeapDumpBackup, Object, int, int) is undefined\n\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n");
	}
	public HeapDumpBackup(File file) {
		throw new Error("Unresolved compilation problems: \n\tThe constructor ParserTask(HeapDumpBackup, long, long, Stage) is undefined\n\tThe method setOnSucceeded(EventHandler<WorkerStateEvent>) in the type Task<Void> is not applicable for the arguments ((WorkerStateEvent event) -> {})\n\tThe method displayHeapDump(HeapDump) in the type Main is not applicable for the arguments (HeapDumpBackup)\n\tThe constructor RetainedSizeTask(HeapDumpBackup, int, int, Stage) is undefined\n\tThe method setOnSucceeded(EventHandler<WorkerStateEvent>) in the type Task<Void> is not applicable for the arguments ((WorkerStateEvent event) -> {})\n\tThe constructor JavaObject(HeapDumpBackup, Object, int, int) is undefined\n\tThe constructor JavaObject(HeapDumpBackup, Object, int) is undefined\n\tThe constructor JavaObject(HeapDumpBackup, Object) is undefined\n\tThe constructor TestPanel(HeapDumpBackup) is undefined\n\tThe constructor JavaObject(HeapDumpBackup, int, int) is undefined\n\tThe constructor JavaObject(HeapDumpBackup, int, int) is undefined\n\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n\tThe constructor FieldDump(HeapDumpBackup, int, String, long) is undefined\n\tThe constructor FieldDump(HeapDumpBackup, int, String, long) is undefined\n\tThe constructor FieldDump(HeapDumpBackup, int, String, long) is undefined\n\tThe method inspectJavaObject(Object, String) in the type Main is not applicable for the arguments (Object)\n\tThe constructor JavaObject(HeapDumpBackup, Object, int, int) is undefined\n\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n");
	}
	
	public Object getObject(int index, long position) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public String getType(int index) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public Object setObjectIndexOLD(long index, long position) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long getAddressFromIndex(int index) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void initAddressArray() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Static and generic, so it needs no instance; T and E are inferred from the map passed in,
	 * and value must match the map's value type E.
	 */
	public static <T, E> T getKeyByValueOLD(Map<T, E> map, E value) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getObjectIndex(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public long getSuperclassIndex(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	
	public String getObjectNameFromID(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public String getObjectName(long index) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void addClass(long id, long superId, long nameId) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void findClass(String qualifiedClassName)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int getClassIndexFromName(String qualifiedClassName) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// add string
	public void addString(long id, String value)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get string from string id
	public String getString(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void read() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void run1(long nSize) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long readRecord(long length) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	int readHeader() {
		throw new Error("Unresolved compilation problem: \n");
	}


	void parse(long nSize) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * ScriptObjectMirror is the form in which Nashorn hands a JavaScript object to Java code,
	 * while inspect below takes any Object, so a script value can reach either method depending on
	 * the declared parameter type.
	 */
	public void inspectO(ScriptObjectMirror som)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void inspect(Object object)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	
	void parse(long nSize, Main main, File file) throws Exception
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor ParserTask(HeapDumpBackup, long, long, Stage) is undefined\n\tThe method setOnSucceeded(EventHandler<WorkerStateEvent>) in the type Task<Void> is not applicable for the arguments ((WorkerStateEvent event) -> {})\n\tThe method displayHeapDump(HeapDump) in the type Main is not applicable for the arguments (HeapDumpBackup)\n");
	}
	
	// launch retained size calculator task
	private void launchRetainedSize(long fileSize, Main main) 
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor RetainedSizeTask(HeapDumpBackup, int, int, Stage) is undefined\n\tThe method setOnSucceeded(EventHandler<WorkerStateEvent>) in the type Task<Void> is not applicable for the arguments ((WorkerStateEvent event) -> {})\n");
	}

	public long skipRecordDONOTUSE(long length) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void processObjectArray()
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public void initializeClassArrays()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// set the instance size for each class
	private void setClassInstanceSize(long classID, long size) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// set information for each class
	private void setClass(long classID, long superClassID, long classLoaderID, short[] referenceType, int[] referenceOffset, long instanceSize, long size) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void loadString(long id, long position)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private void loadClass(long id, long position) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * public static void main(String[]) is the signature the java launcher looks for, so this
	 * class can be named as a program entry point, and the throws Exception clause lets checked
	 * exceptions escape to the launcher.
	 */
	public static void main(String[] args) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * console is a JavaFX TextArea, and JavaFX requires changes to a control that is on screen to
	 * run on the FX Application Thread, so output from a script run elsewhere has to be handed to
	 * that thread.
	 */
	public void runScript(String script, TextArea console) 
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * ScriptException is checked, so every caller of getEngine must catch it or declare it.
	 */
	public ScriptEngine getEngine() throws ScriptException
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public Map<String, String> getSystemProperties() throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public JavaObject getOld(Object classObject, Object fieldObject) throws Exception
	{
		throw new Error("Unresolved compilation problems: \n\tThe constructor JavaObject(HeapDumpBackup, Object, int, int) is undefined\n\tThe constructor JavaObject(HeapDumpBackup, Object, int) is undefined\n");
	}
	
	public Object get(Object object)
	{
		throw new Error("Unresolved compilation problem: \n\tThe constructor JavaObject(HeapDumpBackup, Object) is undefined\n");
	}
	
	public static void ui(HeapDumpBackup heapDump)
	{
		throw new Error("Unresolved compilation problem: \n\tThe constructor TestPanel(HeapDumpBackup) is undefined\n");
	}
	
	/**
	 * Overloaded with getFieldObject(int, Object) below: an int first argument selects that one,
	 * and only a long, such as 7L or a long variable, reaches this one, so widening an index to
	 * long changes which method runs. getField follows the same rule.
	 */
	public Object getFieldObject(long index, Object fieldObject) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	public Object getFieldObject(int classIndex, Object instanceIndexObject) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n\tThe constructor JavaObject(HeapDumpBackup, int, int) is undefined\n");
	}
	public Object getField(int classIndex, Object instanceIndexObject) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n\tThe constructor JavaObject(HeapDumpBackup, int, int) is undefined\n");
	}
	public Object getField(long index, Object fieldObject) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// print content
	private void printContent(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public Object getContent(Object object) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public String printIndexArray(ArrayList indexArray)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int getDumpTypeFromIndex(int index) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public Object getContentFromIndex(int index) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get the object index of an array element
	public int getObjectArrayIndexFromIndex(int index, int elementIndex) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get array or string using start and end position
	public Object getContentFromIndex(int index, int start, int end) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get content from ID
	public Object getContentFromID(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get array or string from ID using start and end position
	public Object getContentFromID(long id, int start, int end) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// sort index array
	public void sortReferences(int index)
	{
		throw new Error("Unresolved compilation problem: \n\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n");
	}
	
	// get dump type from ID
	public int getDumpTypeFromID(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get object array
	public ArrayList getObjectArray(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public ArrayList getObjectArray(long id, int start, int end) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int getObjectArrayIndexFromOffset(long id, long offset) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// print class dump
	private void printClassDump(int index, long position) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// print primitive array
	private void printPrimitiveArray(long position) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// print object array
	private void printObjectArray(int index) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// print instance
	private void printInstance(long position, long nRecord) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// print instance field
	private void printInstanceFields(long position, long nRecord) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// print file offset
	public void printFileOffset() throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void translateArrayCode(int classIndex, int length) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int countCharacter(String value, char c)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get object index list by class name
	public ArrayList getObjectIndexByName(String name)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get object id list by class name
	public ArrayList getObjectIDByName(String name)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get class name index
	public long getClassNameIndex(int classIndex) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get class name
	public String getClassName(int classIndex) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void printSuperClasses(int classIndex) throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get referenced object indexes
	public int[] getReferenceIndex(Object object) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int[] getReferenceIndex(int index) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// print all objects
	private void printObjects() throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get instance size
	public long getInstanceSize(int index)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get class size
	public long getClassSize(int index)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get object size
	public long getSize(int index) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	// print class
	private void printClass() throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// print class object reference
	public void printClassObjectReference(int index)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// get string offset
	public long getStringIndex(long id)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// print all strings
	private void printString()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public long countRecordDONOTUSE(long length) throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public long countRecordBufferedDONOTUSE(long length) throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public long parseRecordDirect(long length, ParserTask task, long id) throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void printStackFrame() throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// print stack frame from id
	public void printStackFrame(long id) throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public ArrayList<ThreadDump> getStackTrace(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public String getStackFrame(long id) throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public FrameRecord getStackFrameRecord(long id) throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public ArrayList<ThreadDump> getThreadDump()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void printThreads() throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	// print stack trace
	public void printStackTrace() throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void printStackTrace(long id) throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}

	// add instance to lists
	private void addInstance(long id, long position, long classId, long length, long fileOffset) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	// add reference array
	private void addReferenceArray(long id, long offset, long size) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public long countRecordDirectORG(long position) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Object getClassField(int index, long position, String name) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Object getInstanceField(long id, long position, String name) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private Object getInstanceFieldJavaObjectOLD(long id, long position, String name) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	private Object getInstanceFieldValue(long id, long position, String name) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public Object getPrimitiveArrayOld(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * getObjectArray(5) binds here and returns int[], while getObjectArray(5L) binds to the long
	 * overload above and returns an ArrayList, so the argument's type decides the result type.
	 */
	public int[] getObjectArray(int index) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
		
	// args: classdump, id
	public ArrayList<FieldDump> getClassDump(int index, long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n\tThe constructor FieldDump(HeapDumpBackup, int, String, long) is undefined\n");
	}
	
	public ArrayList<FieldDump> getInstanceFields(long id, long position) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n\tThe constructor FieldDump(HeapDumpBackup, int, String, long) is undefined\n");
	}
	
	private Object getInstanceDump(long id, long fileOffset) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Object getInstanceFieldObject(long id, long position, String name) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Object getClassFieldJavaObject(int index, long position, String name) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Object getInstanceDumpObject(long id, long fileOffset) throws Exception
	{	
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public ArrayList<FieldDump> getInstanceObject(long id, long position) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n\tThe constructor FieldDump(HeapDumpBackup, int, String, long) is undefined\n");
	}
	
	public void display(Object object)
	{
		throw new Error("Unresolved compilation problem: \n\tThe method inspectJavaObject(Object, String) in the type Main is not applicable for the arguments (Object)\n");
	}
	
	public Object get(Object object, Object field) throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n\tThe constructor JavaObject(HeapDumpBackup, Object, int, int) is undefined\n");
	}
	
	public int getLength(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Same overload rule as the other index-or-id pairs: getLength(3) calls this int version,
	 * getLength(3L) the long version above.
	 */
	public int getLength(int index) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int getPrimitiveArrayLength(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	public int getObjectArrayLength(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public Object getPrimitiveArray(long id, int start, int end) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	public Object getPrimitiveArray(long id, int start) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public ArrayList getObjectIDByNameRegex(String regex)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public ArrayList<Integer> getClassIndexFromNameRegex(String regex)
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public Object getPrimitiveArray(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void setCancelled()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int getContentNumberOfEntriesFromID(long id) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int getContentNumberOfEntriesFromIndex(int index) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getClassLength(int index, long position) throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private int getInstanceLength(long id, long position) throws Exception 
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int getInstanceFieldLength(long id, long position) throws Exception 
	{		
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public long parseRecordReference(long length, RetainedSizeTask task, long id) throws Exception
	{		
		throw new Error("Unresolved compilation problem: \n");
	}

	public void printRoot()
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void calculateRetainedSize()
	{
		throw new Error("Unresolved compilation problem: \n\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n");
	}
	
	/**
	 * Stack elements are boxed Integers, and Stack extends Vector, so each push and pop is
	 * synchronized.
	 */
	void dfs(int index, Stack<Integer> stack) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * The flag parameter is a byte, and method calls do not narrow int constants, so getFlag(i,
	 * 0x04) does not compile; pass HASPARENT or (byte) 0x04. The same holds for setFlag.
	 */
	boolean getFlag(int index, byte flag) {
		throw new Error("Unresolved compilation problem: \n");
	}

	void setFlag(int index, byte flag) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	int getSumOfChildren(int index, Stack<Integer> stack, int[] count) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int getFieldSize(int index)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public long getRetainSize(int index)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public long getSizeMESS(int index) throws Exception
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public void addStringMESS(long id, String value)
	{
		throw new Error("Unresolved compilation problem: \n");
	}
	private Object getInstanceFieldJavaObject(long id, long position, String name) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public Object setObjectIndex(long id, long position) {
		throw new Error("Unresolved compilation problem: \n");
	}

}
