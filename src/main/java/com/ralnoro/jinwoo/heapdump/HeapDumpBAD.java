/*
 * Declares one class whose state is spread over plain fields: a byte per slot of combinable bit
 * flags, four tag constants, masks for reading 32- and 16-bit values as unsigned, raw lists, maps
 * keyed by boxed Long or Integer, per-class size and reference-offset arrays, six running counters
 * and a file handle. Its public signatures connect it to a JavaFX TextArea, a javax.script
 * ScriptEngine and Nashorn's ScriptObjectMirror. Many lookups come as overload pairs that differ
 * only by an int index or a long identifier, so the static type of the argument decides which
 * method a call reaches.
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

public class HeapDumpBAD {
	// bit flags kept per object in the flags array
	static final byte VISITED = 1;
	/**
	 * Each flag is a distinct power of two, so several fit in one byte: a byte of 5 holds VISITED
	 * and HASPARENT, and 5 & COUNTED is 0, so COUNTED is clear. A new flag must take an unused bit
	 * such as 16, 32 or 64; 128 does not fit a byte constant without a cast.
	 */
	static final byte COUNTED = 2;
	static final byte HASPARENT = 4;
	static final byte SORTED = 8;
	Map<String, String> systemProperties;
	/**
	 * Fully qualified name of the standard System class as plain text; being public static final
	 * with a literal value, it is a compile-time constant, so other classes that use it get the
	 * value inlined when they are compiled.
	 */
	public static final String javaLangSystem = "java.lang.System";
	public boolean showAsString;
	/**
	 * The four tag constants take the consecutive values 0x20 to 0x23 (32 to 35), so a tag value
	 * matches at most one of them; the two array tags are public so other classes can compare
	 * against them, while the class and instance tags stay private.
	 */
	private static final int instanceDumpTag = 0x21;
	private static final int classDumpTag = 0x20;
	public static final int primitiveArrayTag = 0x23;
	public static final int objectArrayDumpTag = 0x22;
	private static Logger log;
	/**
	 * Holds 4294967295, the largest unsigned 32-bit value; it needs a long because an int tops out
	 * at 2147483647.
	 */
	public static final long maxInteger = 0xFFFFFFFFL;
	/**
	 * Holds 65535, the largest unsigned 16-bit value, which fits an int but not a short, whose top
	 * is 32767.
	 */
	public static final int maxShort = 0xFFFF;
	/**
	 * Same value as maxInteger; ANDing a sign-extended int with it keeps only the low 32 bits, so
	 * an int of -1 widened to long and masked gives 4294967295.
	 */
	public static final long maskInteger = 0xFFFFFFFFL;
	/**
	 * ANDing a short with it keeps the low 16 bits as a non-negative int: (short) -2 & maskShort
	 * is 65534.
	 */
	public static final int maskShort = 0xFFFF;
	ArrayList<Long> rootList;
	/**
	 * These lists are raw types, so they accept any element and every read needs a cast; a wrong
	 * cast fails only at run time, with ClassCastException.
	 */
	ArrayList instanceClassIndexArray;
	ArrayList referenceArray;
	ArrayList stringArray;
	ArrayList classStringIndexArray;
	ArrayList classSerialNumberArray;
	ArrayList fileOffsetArray;
	/**
	 * Keys are boxed Integer, so a lookup must pass an int or Integer; a Long of the same number
	 * never matches, because Integer.equals rejects any Long.
	 */
	HashMap<Integer, Long> primitiveArrayobjectArraySizeTempMap;
	/**
	 * Both maps key on boxed Long; a get with an int argument autoboxes to Integer and misses
	 * every entry, so callers must pass long values.
	 */
	HashMap<Long, StackFrame> stackFrameMap;
	HashMap<Long, StackTrace> stackTraceMap;
	/**
	 * One Integer per name: putting a name that is already present replaces its earlier value, so
	 * two entries with the same text cannot both be kept here.
	 */
	HashMap<String, Integer> classNameMap;
	ArrayList<RootThreadObject> rootThreadObjects;
	OffsetFile locationIndex;

	public int getPrimitiveArrayType(String type) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Object getObject(int index, long address) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public String getType(int index) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Object setObjectIndex(long address2, long index2) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long getAddressFromIndex(int i) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void initAddressArray() {
		throw new Error("Unresolved compilation problem: \n");
	}

	// Method to get Key from value
	public static <T, E> T getKeyByValueOLD(Map<T, E> map, E value) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Declares the checked Exception, so each caller must catch it or declare it in turn; the same
	 * holds for every other method here that lists throws Exception.
	 */
	public long getObjectIndex(long objectID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long getSuperclassIndex(long objectID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public String getObjectNameFromID(long objectID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public String getObjectName(long index) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void addClass(long classObjectID, long superClassObjectID, long stringID)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void findClass(String s) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getClassIndexFromName(String lookupString) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void addString(long id, String s) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public String getString(long id) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void read() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void run1(long offset) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long readRecord(long offset) {
		throw new Error("Unresolved compilation problem: \n");
	}

	int readHeader() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Two parse overloads exist; a call with a single long picks this one, while adding a Main and
	 * a File picks the other.
	 */
	void parse(long length) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Takes Nashorn's ScriptObjectMirror, the Java-side view of a script object, so values coming
	 * from a script reach this method in that wrapped form rather than as plain Java objects.
	 */
	public void inspectO(ScriptObjectMirror mirror) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void inspect(Object object) {
		throw new Error("Unresolved compilation problem: \n");
	}

	void parse(long length, Main main, File file) throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor ParserTask(HeapDumpBAD, long, long, Stage) is undefined\n"
				+ "\tThe method setOnSucceeded(EventHandler<WorkerStateEvent>) in the type Task<Void> is not applicable for the arguments ((WorkerStateEvent event) -> {})\n"
				+ "\tThe method displayHeapDump(HeapDump) in the type Main is not applicable for the arguments (HeapDumpBAD)\n");
	}

	private void launchRetainedSize(long length, Main main) {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor RetainedSizeTask(HeapDumpBAD, int, int, Stage) is undefined\n"
				+ "\tThe method setOnSucceeded(EventHandler<WorkerStateEvent>) in the type Task<Void> is not applicable for the arguments ((WorkerStateEvent event) -> {})\n");
	}

	public long skipRecordDONOTUSE(long offset) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void processObjectArray() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void initializeClassArrays() {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void setClassInstanceSize(long classID, long instanceSize) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void setClass(long classID, long superClassID, long instanceSize,
			short[] referenceOffsets, int[] fieldTypes, long offset, long end)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void loadString(long offset, long length) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void loadClass(long offset, long length) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Static entry point, so it runs with no instance and reaches instance state only through an
	 * object it creates.
	 */
	public static void main(String[] args) throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe field HeapDump.nClassDump is not visible\n"
				+ "\tThe field HeapDump.nInstanceDump is not visible\n"
				+ "\tThe field HeapDump.nObjectArrayDump is not visible\n"
				+ "\tThe field HeapDump.nPrimitiveArrayDump is not visible\n"
				+ "\tThe field HeapDump.nStringDump is not visible\n");
	}

	/**
	 * Takes a JavaFX TextArea; JavaFX controls may only be changed on the FX application thread,
	 * so a caller on another thread has to hand that work over with Platform.runLater.
	 */
	public void runScript(String script, TextArea area) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * ScriptException is checked, so callers must catch or declare it separately from the plain
	 * Exception declared elsewhere.
	 */
	public ScriptEngine getEngine() throws ScriptException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Map<String, String> getSystemProperties() throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public JavaObject getOld(Object parent, Object key) throws Exception {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe constructor JavaObject(HeapDumpBAD, Object, int, int) is undefined\n"
				+ "\tThe constructor JavaObject(HeapDumpBAD, Object, int) is undefined\n");
	}

	public HeapDumpBAD() {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tReturn type for the method is missing\n"
				+ "\tReturn type for the method is missing\n"
				+ "\tThe constructor ParserTask(HeapDumpBAD, long, long, Stage) is undefined\n"
				+ "\tThe method setOnSucceeded(EventHandler<WorkerStateEvent>) in the type Task<Void> is not applicable for the arguments ((WorkerStateEvent event) -> {})\n"
				+ "\tThe method displayHeapDump(HeapDump) in the type Main is not applicable for the arguments (HeapDumpBAD)\n"
				+ "\tThe constructor RetainedSizeTask(HeapDumpBAD, int, int, Stage) is undefined\n"
				+ "\tThe method setOnSucceeded(EventHandler<WorkerStateEvent>) in the type Task<Void> is not applicable for the arguments ((WorkerStateEvent event) -> {})\n"
				+ "\tThe field HeapDump.nClassDump is not visible\n"
				+ "\tThe field HeapDump.nInstanceDump is not visible\n"
				+ "\tThe field HeapDump.nObjectArrayDump is not visible\n"
				+ "\tThe field HeapDump.nPrimitiveArrayDump is not visible\n"
				+ "\tThe field HeapDump.nStringDump is not visible\n"
				+ "\tThe constructor JavaObject(HeapDumpBAD, Object, int, int) is undefined\n"
				+ "\tThe constructor JavaObject(HeapDumpBAD, Object, int) is undefined\n"
				+ "\tThe constructor JavaObject(HeapDumpBAD, Object) is undefined\n"
				+ "\tThe constructor JavaObject(HeapDumpBAD, int, int) is undefined\n"
				+ "\tThe constructor JavaObject(HeapDumpBAD, int, int) is undefined\n"
				+ "\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n"
				+ "\tThe constructor FieldDump(HeapDumpBAD, int, String, long) is undefined\n"
				+ "\tThe constructor FieldDump(HeapDumpBAD, int, String, long) is undefined\n"
				+ "\tThe constructor FieldDump(HeapDumpBAD, int, String, long) is undefined\n"
				+ "\tThe method inspectJavaObject(Object, String) in the type Main is not applicable for the arguments (Object)\n"
				+ "\tThe constructor JavaObject(HeapDumpBAD, Object, int, int) is undefined\n"
				+ "\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n");
	}

	/**
	 * The counters start at zero explicitly, matching Java's default; nClassDump is an int,
	 * limited to 2147483647, while the other five are long.
	 */
	private long nStringDump = 0;
	private int nClassDump = 0;
	private long nInstanceDump = 0;
	private long nDump = 0;
	private long nObjectArrayDump = 0;
	private long nPrimitiveArrayDump = 0;

	/**
	 * These three arrays are static, so every instance shares them: assigning them through one
	 * instance replaces them for all others too.
	 */
	private static String[] arrayCode;
	private static String[] arrayValue;
	private static int[] arrayClassIndex;

	/**
	 * Per-class arrays; classInstanceReferenceOffset is an array of rows that may each have their
	 * own length, and its short entries range from -32768 to 32767, or 0 to 65535 when read
	 * unsigned with maskShort.
	 */
	private int[] classInstanceSize;
	private int[] classSize;
	private short[][] classInstanceReferenceOffset;
	/**
	 * retained uses long so totals beyond 2147483647 still fit; flags holds one byte per slot,
	 * built by ORing the bit constants declared at the top.
	 */
	long[] retained;
	byte[] flags;
	int[] rootIndex;
	int numberOfRoot;
	boolean debug = false;
	/**
	 * Raw LinkedHashMaps: iteration returns entries in insertion order, and putting an existing
	 * key again keeps its original position.
	 */
	LinkedHashMap objectMap;
	private LinkedHashMap stringMap;
	BufferedFileReader br;
	private long timestamp;
	short[] tempShort;
	private boolean cancelled;
	/**
	 * volatile covers only the array reference: a thread that reads a newly assigned array sees
	 * the element values written before that assignment, but element writes made afterwards get no
	 * such visibility guarantee.
	 */
	volatile long[] addressArray;
	int root = -1;
	public File file;

	/**
	 * Static, so one fileName is shared by every instance, unlike the per-instance file field
	 * above.
	 */
	static String fileName;

	int count;

	/**
	 * Static and typed on HeapDump; this class extends no class and implements no interface, so a
	 * HeapDumpBAD cannot be passed here.
	 */
	public static void ui(HeapDump heapDump) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Object getFieldObject(long index, Object key) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * getFieldObject has a long and an int overload; an int argument picks this one, and a long
	 * argument can only match the long version, since long never narrows to int implicitly.
	 */
	public Object getFieldObject(int index, Object key) throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor JavaObject(HeapDumpBAD, int, int) is undefined\n");
	}

	/**
	 * getField repeats getFieldObject's int and long overload pair; declaration order has no
	 * effect on which one a call selects.
	 */
	public Object getField(int index, Object key) throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor JavaObject(HeapDumpBAD, int, int) is undefined\n");
	}

	public Object getField(long ID, Object key) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void printContent(long index) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Object getContent(Object key) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public String printIndexArray(ArrayList referenceIndex) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getDumpTypeFromIndex(int index) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Object getContentFromIndex(int index) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getObjectArrayIndexFromIndex(int index, int i) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * The three-argument form adds a start and a length; a call with only an index picks the
	 * one-argument overload above.
	 */
	public Object getContentFromIndex(int index, int startIndex, int length)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Object getContentFromID(long ID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Like getContentFromIndex, the ID lookups come as a single-argument form and a form with
	 * start and length.
	 */
	public Object getContentFromID(long ID, int start, int length)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void sortReferences(int nodeIndex) {
		throw new Error(
				"Unresolved compilation problem: \n\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n");
	}

	public int getDumpTypeFromID(long ID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public ArrayList getObjectArray(long ID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * getObjectArray overloads differ in return type: a long ID gives an ArrayList, while an int
	 * index selects the int[] version further down, so passing an int where an ID was meant
	 * reaches a different method and yields an int[].
	 */
	public ArrayList getObjectArray(long ID, int start, int length)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getObjectArrayIndexFromOffset(long ID, long entryOffset)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void printClassDump(int index, long classID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void printPrimitiveArray(long arrayID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void printObjectArray(int index) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void printInstance(long objectID, long pointer) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void printInstanceFields(long objectID, long pointer)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void printFileOffset() throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void translateArrayCode(int start, int end) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int countCharacter(String str, char charToFind) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public ArrayList getObjectIndexByName(String lookupString) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public ArrayList getObjectIDByName(String lookupString) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long getClassNameIndex(int classIndex) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public String getClassName(int classIndex) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void printSuperClasses(int classIndex) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * A primitive int picks getReferenceIndex(int), but a boxed Integer picks this Object version,
	 * because Java first looks for a match without unboxing, and Integer already matches Object.
	 */
	public int[] getReferenceIndex(Object key) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int[] getReferenceIndex(int index) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void printObjects() throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long getInstanceSize(int ID) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long getClassSize(int ID) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long getSizeOLD(int id) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void printClass() throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void printClassObjectReference(int index) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long getStringIndex(long ID) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void printString() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long countRecordDONOTUSE(long offset) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long countRecordBufferedDONOTUSE(long offset) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long parseRecordDirect(long offset, ParserTask task,
			long divisionLength) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void printStackFrame() throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void printStackFrame(long id) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public ArrayList<ThreadDump> getStackTrace(long id) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public String getStackFrame(long stackTraceSerialNumber) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public FrameRecord getStackFrameRecord(long stackTraceSerialNumber)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public ArrayList<ThreadDump> getThreadDump() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void printThreads() throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void printStackTrace() throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void printStackTrace(long stackTraceSerialNumber) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void addInstance(long ID, long offset, long serialNumberObject,
			long classID, long byteSize) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void addReferenceArray(long ID, long classID, long countArray)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long countRecordDirectORG(long offset) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private Object getClassField(int index, long classID, String fieldName)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private Object getInstanceField(long objectID, long classID, String fieldName)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private Object getInstanceFieldJavaObject(long objectID, long classID,
			String fieldName) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private Object getInstanceFieldValue(long objectID, long classID,
			String fieldName) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Object getPrimitiveArrayOld(long arrayID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int[] getObjectArray(int index) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public ArrayList<FieldDump> getClassDump(int classIndex, long classID)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor FieldDump(HeapDumpBAD, int, String, long) is undefined\n");
	}

	public ArrayList<FieldDump> getInstanceFields(long objectID, long classID)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor FieldDump(HeapDumpBAD, int, String, long) is undefined\n");
	}

	private Object getInstanceDump(long objectID, long classID)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private Object getInstanceFieldObject(long objectID, long classID,
			String fieldName) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private Object getClassFieldJavaObject(int classIndex, long objectID,
			String fieldName) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private Object getInstanceDumpObject(long objectID, long classID)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public ArrayList<FieldDump> getInstanceObject(long objectID, long classID)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor FieldDump(HeapDumpBAD, int, String, long) is undefined\n");
	}

	public void display(Object word) {
		throw new Error(
				"Unresolved compilation problem: \n\tThe method inspectJavaObject(Object, String) in the type Main is not applicable for the arguments (Object)\n");
	}

	public Object get(Object parent, Object key) throws Exception {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor JavaObject(HeapDumpBAD, Object, int, int) is undefined\n");
	}

	public Object get(Object object) {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe constructor JavaObject(HeapDumpBAD, Object) is undefined\n");
	}

	/**
	 * An int argument selects getLength(int); reaching this long version with an int value needs
	 * an explicit cast, such as getLength((long) 7).
	 */
	public int getLength(long objectID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getLength(int index) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getPrimitiveArrayLength(long arrayID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getObjectArrayLength(long arrayID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * getPrimitiveArray comes in three overloads that differ by count: ID only, ID with start, and
	 * ID with start and length.
	 */
	public Object getPrimitiveArray(long objectID, int startIndex, int length)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Object getPrimitiveArray(long objectID, int startIndex)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public ArrayList getObjectIDByNameRegex(String regex) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public ArrayList<Integer> getClassIndexFromNameRegex(String lookupRegex) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public Object getPrimitiveArray(long objectID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setCancelled() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getContentNumberOfEntriesFromID(long ID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getContentNumberOfEntriesFromIndex(int index) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getClassLength(int index, long ID) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private int getInstanceLength(long instanceID, long pointer)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getInstanceFieldLength(long objectID, long pointer)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long parseRecordReference(long offset, RetainedSizeTask task,
			long divisionLength) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void printRoot() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void calculateRetainedSize() {
		throw new Error(
				"Unresolved compilation problem: \n\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n");
	}

	/**
	 * java.util.Stack extends Vector, so every push and pop is synchronized, even when only one
	 * thread uses the stack.
	 */
	void dfs(int from, Stack<Integer> stack) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * The flag argument is a byte, so a combined value must be cast back, since | on bytes yields
	 * an int: (byte) (VISITED | SORTED) is 9.
	 */
	boolean getFlag(int index, byte flag) {
		throw new Error("Unresolved compilation problem: \n");
	}

	void setFlag(int index, byte flag) {
		throw new Error("Unresolved compilation problem: \n");
	}

	int getSumOfChildren(int from, Stack<Integer> stack, int[] children)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int getFieldSize(int index) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long getRetainSize(int index) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public long getSize(int index) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

}
