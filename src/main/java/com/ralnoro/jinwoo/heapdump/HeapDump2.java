package com.ralnoro.jinwoo.heapdump;

import com.ralnoro.jinwoo.util.QuickSort;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.regex.Pattern;

import javafx.application.Platform;

import javax.swing.tree.DefaultMutableTreeNode;

public class HeapDump2 {
	/**
	 * 0 until the finalizer class name string has been read.
	 */
	long finalizerStringID = 0;
	static String finalizer = "java/lang/ref/Finalizer";
	/**
	 * -1 until the LOAD CLASS record of the finalizer class is read in the second pass. Instances
	 * and object arrays whose class ID matches get FINALIZER.
	 */
	private long finalizerClassSerialNumber = -1;
	private long finalizerClassID = -1;

	long heapSize = 0;
	long primitive = 0;
	long objectArray = 0;
	long instance = 0;

	static NumberFormat numberFormat = NumberFormat.getInstance();
	static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	HashMap<String, String> systemProperties = null;
	HashMap<String, String> summaryProperties = null;

	public int[] threadStateCount;
	/**
	 * Smallest class serial seen in the first pass. All class tables are indexed by serial -
	 * minClassSerialNumber; with minClassSerialNumber 1, serial 5 uses slot 4. The tables hold
	 * classCount entries, so serials must run without gaps from minClassSerialNumber.
	 */
	public long minClassSerialNumber = Long.MAX_VALUE;
	/**
	 * initial size and growth step of the temporary reference buffer
	 */
	private static final int MAX_REFERENCE = 100_000;

	boolean debug = false;
	// per object flag bits
	static final byte VISITED = (byte) 0x01;
	static final byte COUNTED = (byte) 0x02;
	static final byte HASPARENT = (byte) 0x04;
	static final byte SORTED = (byte) 0x08;
	static final byte FINALIZER = (byte) 0x10;
	static final byte ISOARRAY = (byte) 0x20;
	static final byte ISPARRAY = (byte) 0x40;
	static final byte ISCLASS = (byte) 0x80;
	/**
	 * Equals FINALIZER | ISPARRAY (0x10 | 0x40), so setting it also sets the ISPARRAY bit. That is
	 * why every primitive-array test in this class also requires FINALIZER to be clear, and why
	 * dfs compares against the whole mask and not a single bit.
	 */
	static final byte HAS_NON_FINALIZER_PARENT = (byte) 0x50;

	private static final int classDumpTag = 0x20;
	private static final int instanceDumpTag = 0x21;
	public static final int primitiveArrayTag = 0x23;
	public static final int objectArrayDumpTag = 0x22;

	// JVM array type descriptors and their readable names
	private static String[] arrayNames = { "[Z", "[C", "[F", "[D", "[B", "[S", "[I", "[J", "[L" };
	private static String[] translatedPrimitiveArrayNames = { "boolean", "char", "float", "double", "byte", "short", "int",
			"long", "" };
	private static String[] primitiveArrayNames = { "boolean[]", "char[]", "float[]", "double[]", "byte[]", "short[]", "int[]",
			"long[]" };
	/**
	 * Kept after parsing, because the field and content accessors seek into the file on demand.
	 */
	MappedReader in;
	private int bodyOffset;
	public int[] classObjectIndex;
	public int[] classStringIndex;
	public int[] instanceSize;
	public int[] superClassSerialNumber;
	public int[] classes;
	public int[] instanceCount;
	// instance field types per class, null when the class has no instance fields
	byte[][] instanceFieldType;
	/**
	 * Object indexes referenced by each object; null for objects without references.
	 */
	private int[][] objectReference;
	private long[] objectID;

	/**
	 * File position of each object's sub-tag byte; 0 for objects that have no dump record.
	 */
	private long[] objectLocation;

	/**
	 * Holds the shallow size after the second pass and the subtree total after
	 * pseudoRetainedSuspect.
	 */
	long[] retained;
	private byte[] flags;
	private int[] classSerialNumberInt;
	private short[] classSerialNumberShort;

	int objectIndex = 0;

	/**
	 * Tree parent assigned by dfs; -1 for roots and for objects never reached.
	 */
	int[] parentIndex;
	int[] suspectIndex;
	private ArrayList<Long> objectList = new ArrayList<>();
	ArrayList<RootThreadObject> rootThreadObjects = new ArrayList<>();

	int[] tempIntArray;

	int tempIntArrayPointer = 0;

	private long[] stringID;

	private String[] stringArray;

	HashMap<Long, StackFrame> stackFrameMap = new HashMap<>();

	HashMap<Long, StackTrace> stackTraceMap = new HashMap<>();


	private int classCount = 0;

	/**
	 * Masks 4-byte values to unsigned, so IDs above 0x7fffffff stay positive longs and sort in the
	 * same order they compare.
	 */
	private static final long U4MASK = 0x00000000ffffffffL;
	private static final int U1MASK = 0x000000ff;
	private static final int U2MASK = 0x0000ffff;

	private static final long CLASS_SIZE = 32;
	private static final long objectOverhead64 = 16;
	private static final long objectOverhead32 = 8;

	private static long SUSPECT_MIN;

	private static final float SUSPECT_RATIO = 0.8f;

	private static final float SUSPECT_MIN_RATIO = 0.05f;

	int idSize;

	private long timestamp;

	private String formatName;

	private HashMap<Long, String> stringMap;

	short[] tempShort = null;

	public File file;

	public boolean showAsString;
	public int numberOfRoot;
	public int[] rootIndex;
	public int[] pureRootIndex;
	public int[] pseudoRootIndex;

	ArrayList<Integer> rootArray;

	boolean hasAnyChild;

	int v;

	long biggest;

	long sum;

	int[] referenceIndex;

	public long fileSize;

	private ArrayList<Integer> suspectList = new ArrayList<>();
	DefaultMutableTreeNode suspectTreeRoot;
	HashMap<Integer, DefaultMutableTreeNode> suspectTreeNodeMap;

	public HeapDump2() {
	}

	public HeapDump2(String fileName) throws IOException {
		try {
			readFileMAP(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public HeapDump2(File file) {
	}

	/**
	 * Parses the file immediately. The channel throws ClosedByInterruptException when the parsing
	 * thread is interrupted during a read, and that is reported as a cancel. Other failures are
	 * printed and leave the object partly filled.
	 */
	public HeapDump2(File file, Parser parser) {
		this.file = file;
		try {
			readFileTask(file, parser);
		} catch (ClosedByInterruptException e) {
			System.out.println("Cancelled");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * True when p lies strictly above c on the parentIndex chain; an object is not its own
	 * ancestor. The walk stops at -1, which pure and pseudo roots keep.
	 */
	public boolean isAncestorOf(int p, int c) {
		int parent;
		while ((parent = parentIndex[c]) != -1) {
			if (parent == p) {
				return true;
			}
			c = parent;
		}
		return false;
	}

	/**
	 * Built on the first call and then cached, so later changes to the counters are not reflected.
	 * "Objects" is the sum of classes, instances, object arrays and primitive arrays.
	 */
	public HashMap<String, String> getSummaryProperties() {
		if (summaryProperties != null) {
			return summaryProperties;
		}
		summaryProperties = new HashMap<>();
		summaryProperties.put("Java Heap Dump Name", file.getAbsolutePath());
		summaryProperties.put("Java Heap Format", formatName);
		summaryProperties.put("File Size", numberFormat.format(fileSize));
		summaryProperties.put("Heap Dump Collection Date", dateFormat.format(new Date(timestamp)));
		summaryProperties.put("Java Heap Size (byte)", numberFormat.format(heapSize));
		summaryProperties.put("Objects", numberFormat.format(classCount + instance + objectArray + primitive));
		summaryProperties.put("Classes", numberFormat.format(classCount));
		summaryProperties.put("Instances", numberFormat.format(instance));
		summaryProperties.put("Object Arrays", numberFormat.format(objectArray));
		summaryProperties.put("Primitive Arrays", numberFormat.format(primitive));
		summaryProperties.put("Threads", numberFormat.format(rootThreadObjects.size()));
		long r = 0;
		if (pureRootIndex != null) {
			r += pureRootIndex.length;
		}
		if (pseudoRootIndex != null) {
			r += pseudoRootIndex.length;
		}
		summaryProperties.put("Root objects", numberFormat.format(r));
		summaryProperties.put("Pure Root objects", (pureRootIndex == null) ? "0" : numberFormat.format(pureRootIndex.length));
		summaryProperties.put("Pseudo Root objects",
				(pseudoRootIndex == null) ? "0" : numberFormat.format(pseudoRootIndex.length));
		summaryProperties.put("Leak Suspects", (suspectIndex == null) ? "0" : numberFormat.format(suspectIndex.length));
		return summaryProperties;
	}

	/**
	 * Collects the indexes from index upward, up to and including the topmost object, whose parent
	 * is -1. The HashSet does not keep order, so the result is not in path order. Returns null when
	 * index itself has no parent.
	 */
	public int[] getPath2Root(int index) {
		HashSet<Integer> a = new HashSet<>();
		int parent;
		while ((parent = parentIndex[index]) != -1) {
			a.add(index);
			index = parent;
		}
		if (a.size() > 0) {
			a.add(index);
			return a.stream().mapToInt(Number::intValue).toArray();
		}
		return null;
	}

	/**
	 * Only children whose tree parent is i are considered, so repeated calls walk down the
	 * parentIndex tree. Returns -1 when there is no such child or all of them retain 0 bytes.
	 */
	public int getBiggestChild(int i) {
		if (objectReference[i] == null) {
			return -1;
		}
		int[] children = objectReference[i];
		int biggestChild = -1;
		long biggest = 0;
		for (int j = 0; j < children.length; j++) {
			if (parentIndex[children[j]] == i && biggest < getRetainSize(children[j])) {
				biggest = getRetainSize(children[j]);
				biggestChild = children[j];
			}
		}
		return biggestChild;
	}

	/**
	 * Scans every reference list, so the cost grows with the total number of references. The break
	 * keeps one entry per parent even when it references index through several fields. Returns
	 * null when nothing references index.
	 */
	public int[] getParents(int index) {
		try {
			System.out.println("Finding parents of " + getObjectName(index));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		HashSet<Integer> a = new HashSet<>();

		for (int i = 0; i < objectReference.length; i++) {
			if (objectReference[i] != null) {
				for (int j = 0; j < objectReference[i].length; j++) {
					if (objectReference[i][j] == index) {
						a.add(i);
						try {
							System.out.println(getObjectName(i));
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
		}

		if (a.size() > 0) {
			return a.stream().mapToInt(Number::intValue).toArray();
		}
		return null;
	}

	public int getSuperClassSerialNumber(int classSerialNumber) {
		return superClassSerialNumber[(int) (classSerialNumber - minClassSerialNumber)];
	}

	public void setSuperClassSerialNumber(int classSerialNumber, int superClass) {
		superClassSerialNumber[(int) (classSerialNumber - minClassSerialNumber)] = superClass;
	}

	public void printRetained() {
		for (int i = 0; i < retained.length; i++) {
			if ((flags[i] & ISCLASS) == ISCLASS) {
				System.out.print("C(" + i + ")");
			} else {
				System.out.print("O(" + i + ")");
			}
			System.out.println(Long.toHexString(objectID[i]) + ":" + retained[i] + "," + getObjectSize(i));
			if (objectReference[i] != null) {
				for (int j = 0; j < objectReference[i].length; j++) {
					System.out.print(" 0x" + Long.toHexString(objectID[objectReference[i][j]]) + ":" + retained[objectReference[i][j]]
							+ "," + getObjectSize(i));
				}
				System.out.println();
			}
		}
	}

	public void pause() throws IOException {
		System.gc();
		System.out.println("Hit Enter to terminate.");
		System.in.read();
	}

	/**
	 * With 4-byte IDs the value is masked to unsigned, so the sorted objectID array and binary
	 * search see every ID as a positive number.
	 */
	public long getID(DataInputStream in) throws IOException {
		if (idSize == 8) {
			return in.readLong();
		} else {
			return (in.readInt() & U4MASK);
		}
	}

	/**
	 * Reads the file header: a NUL-terminated format name, the u4 ID size and the u4 high and low
	 * halves of the timestamp.
	 */
	int readHeaderMAP(MappedReader in) throws IOException {
		if (in != null) {
			int i = 0;
			byte[] formatByte = new byte[100];
			byte b;
			while ((b = in.readByte()) != 0 && i < formatByte.length) {
				formatByte[i++] = b;
			}
			if (i > 0) {
				formatName = new String(formatByte, 0, i);
				idSize = (int) (in.readInt() & U4MASK);
				long hims = in.readInt() & U4MASK;
				long loms = in.readInt() & U4MASK;
				// The timestamp is a millisecond value split into two u4 halves. Example: hims 1
				// and loms 5 give 4294967301.
				timestamp = ((hims & U4MASK) << 32) | (loms & U4MASK);
				if (idSize == 8) {
					stringMap = new LinkedHashMap<>();
				} else {
					stringMap = new LinkedHashMap<>();
				}
				// Bytes consumed are the name, its NUL terminator and three u4 values, so an
				// 18-character name gives 31. When the name is empty the method returns 0 and
				// idSize stays unset.
				return i + 13;
			}
		}
		return 0;
	}

	private void addInstance(long oID, long cID, long iLength, long l, long off, MappedReader br) throws Exception {
		long cIndex = getObjectIndex(cID);
		long oIndex = getObjectIndex(oID);
		if (oIndex < 0) {
			oIndex = objectIndex;
			addObject(oID);
		}
		if (cIndex < 0) {
			cIndex = objectIndex;
			addObject(cID);
		}
		addReferenceArray(oIndex, cIndex, iLength, br);
	}

	private void addRoot(long r) {
	}

	private void loadClassMAP(MappedReader in, long size) throws Exception {
		long classSerialNumber = in.readInt() & U4MASK;
		long cid = getID(in);// class ID
		in.skipBytes(4);// stack trace serial
		long sid = getID(in);// string serial

		addClass(cid, sid, classSerialNumber);

	}

	private void addClass(long cid, long sid, long classSerialNumber) {
		if (debug) {
			System.out.println("Class 0x" + Long.toHexString(cid) + ":" + getString(sid));
		}
		objectList.add(cid);
	}

	private void addClass(long cid) {
		classCount++;
		objectList.add(cid);
	}

	private void addObject(long cid) {
		objectList.add(cid);
	}

	/**
	 * objectID is sorted after the first pass. The result is negative (an insertion point) when
	 * the ID is not in the dump.
	 */
	int getObjectIndex(long cid) {
		return Arrays.binarySearch(objectID, cid);
	}

	private String getString(long sid) {
		int index = Arrays.binarySearch(stringID, sid);
		if (index >= 0) {
			return stringArray[index];
		}
		return null;
	}

	private void loadStringMAP(MappedReader in, long size) throws IOException {
		long sid = getID(in);
		// A string record body is the ID followed by the text bytes, so size 20 with 8-byte IDs
		// leaves 12 bytes. The text is UTF-8.
		int length = (int) (size - idSize);
		if (length <= 0)
			return;// empty string is not stored
		byte[] b = new byte[length];
		in.read(b);
		String str = new String(b, StandardCharsets.UTF_8);
		addString(sid, str);
	}

	private void addString(long sid, String str) {
		stringMap.put(sid, str);
		// Only the first string equal to the finalizer class name is kept; 0 means it has not been
		// seen yet. secondParse compares LOAD CLASS name IDs with it to find the finalizer class.
		if ((finalizerStringID == 0) && finalizer.equals(str)) {
			finalizerStringID = sid;
		}
	}

	/**
	 * Byte size of a basic type: 4 boolean and 8 byte take 1, 5 char and 9 short take 2, 6 float
	 * and 10 int take 4, 7 double and 11 long take 8, and 2 (object) takes idSize. Any other code
	 * throws.
	 */
	public int getTypeSize(int type) throws Exception {
		switch (type) {
		case 8:
		case 4:
			return 1;
		case 9:
		case 5:
			return 2;
		case 6:
		case 10:
			return 4;
		case 7:
		case 11:
			return 8;
		}
		// object reference
		if (type == 2) {
			return idSize;
		}
		throw new Exception("Invalid type:" + type);
	}

	private void addReferenceArray(long instanceIndex, long classIndex, long length, MappedReader br) throws Exception {
		long off = 0;
		while (off < length) {
			long id = getID(br);
			off += idSize;
			System.out.println("off:" + off);
			if (id == 0) {
				continue;// ignore null reference
			}
			int index = getObjectIndex(id);
			if (index < 0) {
				addObject(id);
			}
		}
	}

	public void readFileMAP(String fileName) throws Exception {
		MappedReader in = new MappedReader(fileName);
		int headerSize = readHeaderMAP(in);
		bodyOffset = (int) in.getBufferPosition();

		// read through the file once and get classes
		long read;
		long total = 0;
		while (true) {
			try {
				if ((read = firstParse(in)) < 0) {
					break;
				}
			} catch (EOFException e) {
				break;
			} catch (BufferUnderflowException e) {
				break;
			}
			total += read + 9;
		}
		tempShort = null;
		System.out.println("File:" + fileName);
		System.out.println("size:" + in.fileSize);
		System.out.println("total read:" + (total + headerSize));

		// After sorting, an object's index is its ID's position in this array. Every per-object
		// array below is parallel to it, and binary search on it replaces a map from ID to index.
		objectID = objectList.stream().mapToLong(Long::longValue).toArray();
		Arrays.sort(objectID);
		objectList.clear();
		objectList = null;

		stringID = new long[stringMap.size()];
		int i = 0;
		for (Long key : stringMap.keySet()) {
			stringID[i++] = key;
		}
		// stringArray is filled parallel to the sorted stringID so getString can use binary
		// search.
		Arrays.sort(stringID);
		stringArray = new String[stringID.length];
		for (int j = 0; j < i; j++) {
			stringArray[j] = stringMap.get(stringID[j]);
		}
		stringMap.clear();
		stringMap = null;
		objectReference = new int[objectID.length][];
		objectLocation = new long[objectID.length];
		// memory for retained size
		retained = new long[objectID.length];
		flags = new byte[objectID.length];
		// The per-object class serial is stored as an offset from minClassSerialNumber. Below 0xffff classes a
		// short is enough, because readers mask it back to the range 0 to 65535.
		if (classCount < 0xffff) {
			classSerialNumberShort = new short[objectID.length];
		} else {
			classSerialNumberInt = new int[objectID.length];
		}

		// read the actual objects
		in.seek(0);
		// Returns to the first record after the header for the second pass.
		in.setBufferPosition(bodyOffset);
		// this will contain class instance size for an input class
		instanceSize = new int[classCount];
		instanceCount = new int[classCount];
		classObjectIndex = new int[classCount];
		classStringIndex = new int[classCount];
		superClassSerialNumber = new int[classCount];
		for (int j = 0; j < classCount; j++) {
			classObjectIndex[j] = classStringIndex[j] = -1;
		}
		instanceFieldType = new byte[classCount][];
		tempIntArray = new int[MAX_REFERENCE];

		while (true) {
			try {
				if ((read = secondParse(in)) < 0) {
					break;
				}
			} catch (EOFException e) {
				break;
			} catch (BufferUnderflowException e) {
				break;
			}
			total += read + 9;
		}
		tempShort = null;// it is not needed any more
		tempIntArray = null;// it is not needed any more
		markRoot();
		pureRootIndex = rootArray.stream().mapToInt(k -> k).toArray();
		pseudoRetainedSuspect();
	}

	/**
	 * Shared by every dfs call and cleared at the start of each one.
	 */
	Stack<Integer> stack = new Stack<>();

	/**
	 * Runs the retained-size traversal. pureRootIndex must be filled by markRoot before this is
	 * called. Pure roots are walked first, so objects reachable from them get their parents there.
	 * Any object still unvisited afterwards that has references of its own is then walked and
	 * recorded as a pseudo root. This covers groups that reference each other but are referenced
	 * from nowhere else. Unvisited objects without references are neither walked nor listed.
	 * pseudoRootIndex stays null when no pseudo root is found.
	 */
	private void pseudoRetainedSuspect() {
		// Marks every finalizer object that a non-finalizer references. References held by
		// finalizer objects are skipped here, so links between finalizers never set the mark.
		for (int i = 0; i < objectReference.length; i++) {
			if (objectReference[i] != null) {
				// don't traverse through finalizer
				if ((flags[i] & FINALIZER) == FINALIZER) continue;
				for (int j = 0; j < objectReference[i].length; j++) {
					if ((flags[objectReference[i][j]] & FINALIZER) == FINALIZER) {
						flags[objectReference[i][j]] |= HAS_NON_FINALIZER_PARENT;
					}
				}
			}
		}
		parentIndex = new int[retained.length];
		for (int i = 0; i < parentIndex.length; i++) {
			parentIndex[i] = -1;
		}
		// parentIndex[] keeps -1 for pure roots
		try {
			for (int i = 0; i < pureRootIndex.length; i++) {
				dfs(pureRootIndex[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList<Integer> pseudo = new ArrayList<>();

		// finding pseudo roots
		for (int i = 0; i < retained.length; i++) {
			if (((flags[i] & VISITED) != VISITED) && objectReference[i] != null) {
				try {
					dfs(i);
					pseudo.add(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (pseudo.size() > 0) {
			pseudoRootIndex = pseudo.stream().mapToInt(k -> k).toArray();
			pseudo.clear();
			pseudo = null;
		}

	}

	/**
	 * rootIndex is sorted largest first, so the loop stops at the first root whose retained size
	 * is not above SUSPECT_MIN.
	 */
	private void findVerticalLeak() {

		if (this.rootIndex == null) {
			return;
		}
		// walk down the roots whose retained size is above SUSPECT_MIN
		for (int i = 0; i < rootIndex.length; i++) {
			if (getRetainSize(rootIndex[i]) > SUSPECT_MIN) {
				findPattern2Bottom(rootIndex[i]);
			} else {
				break;
			}
		}
	}

	/**
	 * Follows the biggest child down from index and looks for runs where consecutive objects share
	 * the same name ID, such as a long linked list of one node class. When a run ends, its start
	 * object becomes a suspect if the retained size drops by more than SUSPECT_MIN along the run.
	 * Example: the start retains 900,000 and the last object of the run retains 100,000; the drop
	 * of 800,000 exceeds a SUSPECT_MIN of 50,000.
	 */
	private void findPattern2Bottom(int index) {

		int i = index;
		long previousID = getObjectNameID(index);
		long count = 0;
		int start = -1;
		ArrayList<Integer> a = new ArrayList<>();
		try {
			int child;
			while ((child = getBiggestChild(i)) >= 0) {
				long id = getObjectNameID(child);
				if (id == previousID) {
					if (count == 0) {
						// start is the parent of the first matching child, so the drop is measured
						// from the object that leads into the run.
						start = i;
					}
					count++;
				} else {
					previousID = id;
					if (count > 0) {
						if (getRetainSize(start) - getRetainSize(i) > SUSPECT_MIN && !suspectList.contains(start)) {
							suspectList.add(start);
						}
						count = 0;
					}
				}
				i = child;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void writeFileLocation(MappedReader in) throws IOException {
		for (int j = 0; j < objectLocation.length; j++) {
			if (objectLocation[j] != 0) {
				in.seek(objectLocation[j]);
				byte b = in.readByte();
				System.out.println(Long.toHexString(b) + ":" + objectLocation[j]);
			}
		}
	}

	private void loadClass(DataInputStream in, long size) throws Exception {
		long classSerialNumber = in.readInt() & U4MASK;
		long cid = getID(in);// class ID
		in.skipBytes(4);// stack trace serial
		long sid = getID(in);// string serial
		addClass(cid, sid, classSerialNumber);
	}

	private void loadString(DataInputStream in, long size) throws IOException {
		long sid = getID(in);
		int length = (int) (size - idSize);
		if (length <= 0) {
			return;
		} // empty string is not stored
		byte[] b = new byte[length];
		in.read(b);
		String str = new String(b);
		addString(sid, str);
	}

	public long getID(MappedReader in) throws IOException {
		if (idSize == 8) {
			return in.readLong();
		} else {
			return (in.readInt() & U4MASK);
		}
	}

	/**
	 * First pass. It collects every object ID, all strings, classCount and minClassSerialNumber, and skips
	 * everything else. Class IDs come only from LOAD CLASS records, never from CLASS DUMP
	 * sub-records; instance and array IDs come from heap dump segments. Returns the record length,
	 * or -1 for an unknown tag, which ends the pass. The end of the file ends the pass through the
	 * exceptions caught by the caller.
	 */
	private long firstParse(MappedReader in) throws Exception {
		int tag = in.readByte() & U1MASK;
		in.skipBytes(4);// skip VM time
		long size = in.readInt() & U4MASK;
		if (debug) {
			System.out.println("tag : 0x" + Long.toHexString(tag));
		}
		if (tag == 0x02) {
			// Find minimum class serial number
			long csn = in.readu4();
			if (csn < minClassSerialNumber) {
				minClassSerialNumber = csn;
			}
			long cid = getID(in);// class ID
			in.skipBytes(4 + idSize);// stack trace serial + name string ID
			addClass(cid);
		} else if (tag == 0x01) {
			loadStringMAP(in, size);
		} else if (tag == 0x03) {
			if (debug) {
				System.out.println("Unload class");
			}
			in.skipBytes((int) size);
		} else if (tag == 0x07) {
			if (debug) {
				System.out.println("Summary");
			}
			in.skipBytes((int) size);
		} else if (tag == 0x0d) {
			if (debug) {
				System.out.println("CPU SAMPLES");
			}
			in.skipBytes((int) size);
		} else if (tag == 0x2c) {
			if (debug) {
				System.out.println("HEAP DUMP END");
			}
		} else if (tag == 0x04) {
			in.skipBytes(8 + 4 * idSize);// id + name + sig + source
		} else if (tag == 0x05) { // STACK TRACE
			in.skipBytes(8);// serial number
			long nFrames = in.readInt() & U4MASK;
			if (nFrames > 0) {
				in.skipBytes((int) (nFrames * idSize));
			}
		} else if (tag == 0x06 || tag == 0x0a) {
			in.skipBytes((int) size);// alloc sites, start thread
		} else if (tag == 0x1c || tag == 0x0c) {
			// heap dump segments are handled below
		} else {
			if (debug) {
				System.out.println("other 0x" + Long.toHexString(tag));
			}
			return -1;
		}
		if (tag == 0x1c || tag == 0x0c) {
			long segmentOffSet = 0;
			if (debug) {
				System.out.println("Heap Dump Segment:" + size);
			}
			// segmentOffSet must count exactly the bytes of each sub-record, because it alone
			// tells where the segment ends. A wrong count would make the next record header be
			// read as a sub-tag.
			while (segmentOffSet < size) {
				// read sub tag
				if (debug) {
					System.out.println("offset:" + segmentOffSet + "/" + size);
				}
				int sTag = (in.readByte() & U1MASK);
				if (debug) {
					System.out.println("tag : 0x" + Long.toHexString(sTag));
				}
				if (sTag == 0xff) {
					if (debug) {
						System.out.println("Root Dump : " + segmentOffSet);
					}
					long r = getID(in);
					if (debug) {
						System.out.println("Root Unknown Dump : " + r);
					}
					segmentOffSet += 1 + idSize;// 1 for sub tag and size for ID
					addRoot(r);
				} else if (sTag == 0x01) {
					if (debug) {
						System.out.println("JNI G Dump : " + segmentOffSet);
					}
					long r = getID(in);
					long ref = getID(in); // JNI GLOBAL REF
					if (debug) {
						System.out.println("JNI G Dump : " + r);
					}
					if (debug) {
						System.out.println("JNI G REF ID : " + ref);
					}
					segmentOffSet += 1 + idSize + idSize;// 1 for sub tag, id size for r and ref
					addRoot(r);
				} else if (sTag == 0x03 || sTag == 0x02) {
					long objectID = getID(in);
					addRoot(objectID);
					long threadSerialNumber = in.readInt() & U4MASK;
					long frameNumber = in.readInt() & U4MASK;
					if (debug) {
						System.out.println("Frame Dump : " + segmentOffSet);
					}
					segmentOffSet += (long) (1 + 4 + 4 + idSize);// sub tag, ID, 4 bytes for thread serial number, 4 for
																	// frame number
				} else if (sTag == 0x04) {
					if (debug) {
						System.out.println("Native Dump : " + segmentOffSet);
					}
					long r = getID(in);
					addRoot(r);
					in.skipBytes(4); // Thread Serial number
					if (debug) {
						System.out.println("NATIVE Dump : " + r);
					}
					segmentOffSet += 5 + idSize;// 1 for sub tag, and size for ID and 4 bytes for serial number
				} else if (sTag == 0x05) {
					if (debug) {
						System.out.println("Sticky Dump : " + segmentOffSet);
					}
					long r = getID(in);
					segmentOffSet += 1 + idSize;// 1 for sub tag and size for ID.
					addRoot(r);
				} else if (sTag == 0x06) {
					long r = getID(in);
					addRoot(r);
					if (debug) {
						System.out.println("Thread Block Dump : " + r);
					}
					if (debug) {
						System.out.println("Thread Block Dump : " + segmentOffSet);
					}
					// thread serial number 4 bytes
					in.skipBytes(4);
					segmentOffSet += (long) (5 + idSize);// 1 for sub tag, and size for ID and the 4 bytes of serial
				} else if (sTag == 0x07) {
					long r = getID(in);
					addRoot(r);
					if (debug) {
						System.out.println("Monitor Dump : " + r);
					}
					if (debug) {
						System.out.println("Monitor Dump : " + segmentOffSet);
					}
					segmentOffSet += 1 + idSize;// 1 for sub tag and size for ID.
				} else if (sTag == 0x08) {
					// the Thread object used to launch this thread.
					if (debug) {
						System.out.println("Thread Object Dump : " + segmentOffSet);
					}
					long threadObjectID = getID(in);
					addRoot(threadObjectID);
					if (debug) {
						System.out.println("Root thread object ID:" + threadObjectID);
					}
					long threadSerialNumber = in.readInt() & U4MASK;
					long stackTraceSerialNumber = in.readInt() & U4MASK;
					segmentOffSet += (long) (9 + idSize);// sub tag, ID, 4 bytes for thread serial, 4 for stack trace serial
					rootThreadObjects.add(new RootThreadObject(threadObjectID, threadSerialNumber, stackTraceSerialNumber));
				} else if (sTag == classDumpTag) {
					// Object ID of the class
					segmentOffSet++;
					getID(in);
					in.skipBytes(4 + 4 * idSize);// stack trace serial + super class ID + class loader ID + signers ID
													// + protection domain ID
					segmentOffSet += 7 * idSize + 4;// class ID, stack trace serial and the six following IDs
					in.skipBytes(idSize + idSize + 4);
					segmentOffSet += 4;// instance size
					int ncp = in.readShort() & U2MASK;
					if (debug) {
						System.out.println("constant pool " + ncp);
					}
					segmentOffSet += 2;// ncp
					if (ncp > 0) {
						for (int i = 0; i < ncp; i++) {
							in.skipBytes(2);// skip constant index
							int fieldType = in.readByte() & U1MASK;
							segmentOffSet += 3;
							int fieldSize = getTypeSize(fieldType);
							in.skipBytes(fieldSize);
							segmentOffSet += fieldSize;
						}
					}
					int nstatic = in.readShort() & U2MASK;
					if (debug) {
						System.out.println("static " + nstatic);
					}
					segmentOffSet += 2;// static count
					if (nstatic > 0) {
						for (int i = 0; i < nstatic; i++) {
							in.skipBytes(idSize);// static field ID
							int fieldType = in.readByte() & U1MASK;
							int fieldSize = getTypeSize(fieldType);
							in.skipBytes(fieldSize);// static field value
							segmentOffSet += 1 + idSize + fieldSize;
						}
					}
					int ninstance = in.readShort() & U2MASK;
					if (debug) {
						System.out.println("instance " + ninstance);
					}
					segmentOffSet += 2;
					if (ninstance > 0) {
						in.skipBytes(ninstance * (1 + idSize));
						segmentOffSet += ninstance * (1 + idSize);
					}
				} else if (sTag == instanceDumpTag) {
					instance++;
					// Object ID of the instance
					long oid = getID(in);
					addObject(oid);
					in.skipBytes(4 + idSize);// stack trace serial + class object ID
					long iLength = in.readInt() & U4MASK;
					if (debug) {
						System.out.println("Length:" + iLength);
					}
					segmentOffSet += 9 + iLength + idSize + idSize;// sub tag, ID, 4 bytes for stack trace serial, ID for
																	// class object ID, 4 bytes for length
					in.skipBytes((int) iLength);

				} else if (sTag == objectArrayDumpTag) {
					objectArray++;
					if (debug) {
						System.out.println("Object Array Dump : " + segmentOffSet);
					}
					long oID = getID(in);
					addObject(oID);
					in.skipBytes(4); // Stack Trace Serial
					int nElement = (int) (in.readInt() & U4MASK); // number of elements
					in.skipBytes(idSize); // array class ID
					segmentOffSet += (long) (5 + idSize);// 1 for sub tag, size for ID and 4 bytes for stack trace serial
					segmentOffSet += (long) (4 + idSize);// num elements and array class ID
					if (nElement > 0) {
						in.skipBytes(nElement * idSize);
						segmentOffSet += nElement * idSize;
					}
				} else if (sTag == primitiveArrayTag) {
					// Primitive array dump
					primitive++;
					long oID = getID(in);
					addObject(oID);
					in.skipBytes(4);// 4 bytes for stack trace serial
					segmentOffSet += 5 + idSize;// 1 sub tag and size for ID and 4 bytes for stack trace serial
					int nElement = (int) (in.readInt() & U4MASK); // number of elements
					segmentOffSet += 4;
					int fieldType = in.readByte() & U1MASK;
					long fSize = nElement * getTypeSize(fieldType); // element type
					if (debug) {
						System.out.println("PA:" + Long.toHexString(oID) + " size " + fSize + " for type " + fieldType + " n="
								+ nElement);
					}
					in.skipBytes((int) (fSize));
					segmentOffSet += 1 + fSize;// element type and fSize

				} else {
					System.out.println("Invalid tag : 0x" + Long.toHexString(sTag));
					return -1;
				}
			}
			return size;
		}
		return size;
	}

	private String getClassNameFromSerialNumber(int classSerialNumber) {
		return stringArray[classStringIndex[(int) (classSerialNumber - minClassSerialNumber)]];
	}

	private String getClassName(int index) {
		int classSerialNumber = getClassSerialNumber(index);
		return stringArray[classStringIndex[(int) (classSerialNumber - minClassSerialNumber)]];
	}

	/**
	 * Class names are stored with '/' separators, so dotted names are converted first. Returns -1
	 * when no class has the name.
	 */
	public int getClassSerialNumberFromString(String string) {
		// find the stringID for the class name
		if (string.contains(".")) {
			string = string.replace('.', '/');
		}
		for (int i = 0; i < classStringIndex.length; i++) {
			int index = classStringIndex[i];
			if (string.equals(stringArray[index])) {
				// match
				return (int) (i + minClassSerialNumber);
			}
		}
		return -1;
	}

	/**
	 * Grows the buffer by MAX_REFERENCE as soon as it becomes full, so the next write always has
	 * room. After the 100,000th entry the buffer becomes 200,000 long.
	 */
	private void addToTemp(int n) {
		tempIntArray[tempIntArrayPointer++] = n;
		if (tempIntArrayPointer >= tempIntArray.length) {
			int[] temp = new int[tempIntArray.length + MAX_REFERENCE];
			System.arraycopy(tempIntArray, 0, temp, 0, tempIntArray.length);
			tempIntArray = temp;
		}
	}

	/**
	 * Reads one instance's field data and records the object indexes of its non-null references.
	 * Fields are read class by class: first the object's own class, then each superclass, which is
	 * the order the instance data is laid out in. The loop ends when iLength is used up or the
	 * superclass serial is 0, which this class treats as "no superclass". Bytes left over are
	 * skipped, so the reader stops exactly at the end of the record. The CLASS DUMP of every class
	 * in the chain must have been read earlier in the same pass, because instanceFieldType is
	 * filled there.
	 */
	private void addInstanceReference(int objectIndex, int classSerialNumber, long iLength, MappedReader in) throws IOException {
		tempIntArrayPointer = 0;// initialize pointer
		if (debug) {
			System.out.println("REFs 0x" + Long.toHexString(objectID[objectIndex]));
		}
		do {
			if (debug) {
				System.out.println("class : " + getClassNameFromSerialNumber(classSerialNumber) + "@0x"
						+ Long.toHexString(objectID[classObjectIndex[(int) (classSerialNumber - minClassSerialNumber)]]));
			}
			// find each reference in instances
			byte[] offsetArray = instanceFieldType[(int) (classSerialNumber - minClassSerialNumber)];
			if (offsetArray != null) {
				for (int i = 0; i < offsetArray.length; i++) {
					if (offsetArray[i] == 2) {
						long id = getID(in);
						iLength -= idSize;
						if (id != 0) {
							int index = Arrays.binarySearch(objectID, id);
							if (debug) {
								System.out.println("Ref 0x" + Long.toHexString(id));
							}
							if (index >= 0) {
								addToTemp(index);
							}
						}
					} else {
						// skip primitive type
						try {
							int s = getTypeSize(offsetArray[i]);
							iLength -= s;
							in.skipBytes(s);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// the classSerialNumber is now serialNumber for the superclass
		} while (iLength > 0 && (classSerialNumber = superClassSerialNumber[(int) (classSerialNumber - minClassSerialNumber)]) != 0);
		// at this point all references for this instance is saved in tempIntArray,
		// so copy it to reference array
		if (tempIntArrayPointer > 0) {
			// Copied into an array of exact length. Objects without references keep a null entry,
			// which the traversals treat as a leaf.
			objectReference[objectIndex] = new int[tempIntArrayPointer];
			System.arraycopy(tempIntArray, 0, objectReference[objectIndex], 0, tempIntArrayPointer);
		}
		if (iLength > 0) {
			in.skipBytes((int) iLength);
		}
	}

	public int getClassObjectIndexFromClassSerialNumber(int classSerialNumber) {
		return classObjectIndex[(int) (classSerialNumber - minClassSerialNumber)];
	}

	/**
	 * Find retained size using depth first search
	 * 
	 * @param s int object array index
	 * @param stack stack used for the traversal
	 * @throws Exception at debug
	 */
	void dfsORG(int s, Stack<Integer> stack) throws Exception {
		System.out.println("dfs:" + s + " 0x" + Long.toHexString(objectID[s]));
		stack.clear();
		stack.push(s);
		boolean any = false;
		while (!stack.empty()) {
			s = stack.peek(); // peek will not pop the element
			System.out.println("0x" + Long.toHexString(objectID[s]));
			if ((flags[s] & VISITED) != VISITED) {
				flags[s] |= VISITED;// visit it but not pop it yet
			}
			int[] referenceIndex = objectReference[s];
			any = false;
			int v;
			if (referenceIndex != null) {
				for (int i = 0; i < referenceIndex.length; i++) {
					v = referenceIndex[i];
					if (v < 0) {
						System.out.println("Debug");
					}
					// Pushes are filtered with stack.contains, which scans the whole stack. No
					// parent is recorded, so retained sizes from this walk are not tied to
					// parentIndex.
					if ((flags[v] & VISITED) != VISITED && !stack.contains(v)) {
						stack.push(v);
						flags[v] |= HASPARENT;
						any = true;
					}
				}
			}
			if (!any) {
				// no more child is there, so calculate retained size on this object
				int sum;
				if (referenceIndex != null) {
					sum = getSumOfChildren(s, stack, referenceIndex);
				} else {
					sum = 0;
				}
				long size = getObjectSize(s);
				retained[s] = sum + size;
				stack.pop();
			}
		}
	}

	/**
	 * Shallow size in bytes. A class is 32. An object array is one ID per stored reference, or 8
	 * when it holds none. A primitive array returns retained, which still holds the data size set
	 * in secondParse because such arrays have no references for dfs to add. Anything else gets its
	 * class's instance size.
	 */
	long getObjectSize(int index) {
		if ((flags[index] & ISCLASS) == ISCLASS) {
			return CLASS_SIZE;// fixed size for a class object
		} else if ((flags[index] & ISOARRAY) == ISOARRAY) {
			// object array
			int[] r = objectReference[index];
			if (r == null || r.length == 0) {
				return objectOverhead32;
			}
			return r.length * idSize;
		} else if ((flags[index] & ISPARRAY) == ISPARRAY && (flags[index] & FINALIZER) != FINALIZER) {
			// primitive array
			return retained[index];
		}
		// instance or class size
		int classSerialNumber;
		if (classSerialNumberInt != null) {
			classSerialNumber = (int) (classSerialNumberInt[index] + minClassSerialNumber);
		} else {
			classSerialNumber = (int) ((classSerialNumberShort[index] & U2MASK) + minClassSerialNumber);
		}
		if (classSerialNumber >= 0) {
			return instanceSize[(int) (classSerialNumber - minClassSerialNumber)];
		} else {
			return 0;
		}
	}

	/**
	 * Used by dfsORG. Adds each child that is neither COUNTED nor still on the stack, and marks it
	 * COUNTED.
	 */
	int getSumOfChildren(int v, Stack<Integer> stack, int[] referenceIndex) throws Exception {
		int s = referenceIndex.length;
		int t = 0;
		for (int i = 0; i < s; i++) {
			int idx = referenceIndex[i];
			if ((flags[idx] & COUNTED) != COUNTED && !stack.contains(idx)) {
				t += retained[idx];// add to t
				flags[idx] |= COUNTED;
			}
		}
		return t;
	}

	public static void main(String args[]) throws IOException {
		for (int i = 0; i < args.length; i++) {
			new HeapDump2(args[i]);
		}
	}

	/**
	 * IDs that are not in the dump are ignored.
	 */
	public void setClassSerialNumber(long id, int serialNumber) {
		int index = Arrays.binarySearch(objectID, id);
		if (index >= 0) {
			setClassSerialNumber(index, serialNumber);
		}
	}

	public void setClassSerialNumber(int index, int serialNumber) {
		if (index >= 0) {
			if (classSerialNumberInt != null) {
				classSerialNumberInt[index] = (int) (serialNumber - minClassSerialNumber);
			} else {
				// Offsets above 32767 wrap to negative shorts and are recovered with & U2MASK. For
				// example, 40000 is stored as -25536 and read back as 40000.
				classSerialNumberShort[index] = (short) (serialNumber - (int) minClassSerialNumber);
			}
		}
	}

	/**
	 * Returns 0 when the ID is not in the dump.
	 */
	public int getClassSerialNumber(long id) {
		int index = Arrays.binarySearch(objectID, id);
		if (index >= 0) {
			return getClassSerialNumber(index);
		} else {
			return 0;
		}
	}

	public int getClassSerialNumber(int index) {
		if (classSerialNumberInt != null) {
			return (int) (classSerialNumberInt[index] + minClassSerialNumber);
		} else {
			return (int) ((classSerialNumberShort[index] & U2MASK) + minClassSerialNumber);
		}

	}

	/**
	 * For a class object this returns its superclass's class object, or -1 when there is none. For
	 * any other object it returns its own class object, or -1 when its serial is 0.
	 */
	public int getClassObjectIndex(int index) {
		if ((flags[index] & ISCLASS) == ISCLASS) {
			// If this is a class, return the object array index for the super class
			int csn = getClassSerialNumber(index);
			int sn = getSuperClassSerialNumber(csn);
			if (sn == 0) {
				return -1;
			}
			return getClassObjectIndexFromClassSerialNumber(sn);
		} else {
			int sn = getClassSerialNumber(index);
			if (sn == 0) {
				return -1;
			}
			return getClassObjectIndexFromClassSerialNumber(sn);
		}

	}

	/**
	 * Roots come from the reference graph. Every object that appears in some reference list gets
	 * HASPARENT, and every object without it is a root. numberOfRoot ends up as the number of
	 * distinct referenced objects and here only sizes the list. rootArray is created only when at
	 * least one reference exists. This must run after the second pass, when objectReference is
	 * complete.
	 */
	public void markRoot() {
		numberOfRoot = 0;
		for (int i = 0; i < flags.length; i++) {
			if (objectReference[i] != null) {
				for (int j = 0; j < objectReference[i].length; j++) {
					int index = objectReference[i][j];
					if ((flags[index] & HASPARENT) != HASPARENT) {
						numberOfRoot++;
						flags[index] |= HASPARENT;
					}
				}
			}
		}
		// objects without HASPARENT flag are the roots
		if (numberOfRoot > 0) {
			rootArray = new ArrayList<>(numberOfRoot);
			for (int i = 0; i < flags.length; i++) {
				if ((flags[i] & HASPARENT) != HASPARENT) {
					rootArray.add(i);
				}
			}
		}
	}

	/**
	 * Iterative depth-first walk from s that fills parentIndex and retained. An explicit stack
	 * keeps long reference chains from overflowing the Java call stack. A node stays on the stack
	 * until a peek finds no unvisited child; only then is it popped, and its retained size grows
	 * by the retained sizes of the children it discovered. Each object is marked VISITED when
	 * pushed, so it is pushed at most once across all calls. parentIndex records the first object
	 * that pushed it, so the result is a spanning tree, not a dominator tree. Working state lives
	 * in fields (stack, referenceIndex, v, sum, biggest, hasAnyChild), so only one traversal may
	 * run at a time.
	 */
	void dfs(int s) throws Exception {
		stack.clear();
		stack.push(s);
		flags[s] |= VISITED;
		while (!stack.empty()) {
			s = stack.peek(); // peek will not pop the element
			referenceIndex = objectReference[s];
			hasAnyChild = false;
			if (referenceIndex != null) {
				for (int i = 0; i < referenceIndex.length; i++) {
					v = referenceIndex[i];
					// Unvisited children are pushed unless s is a finalizer and the child is a
					// finalizer object that a non-finalizer also references. That child is left
					// for its other referrer, so a finalizer chain does not claim its size.
					if ((flags[v] & VISITED) != VISITED) {
						// if s is finalizer, do not go any of the non-finalizer
						if (((flags[s] & FINALIZER) == FINALIZER)
								&& (((flags[v] & HAS_NON_FINALIZER_PARENT) == HAS_NON_FINALIZER_PARENT))) {
							// skip
						} else {
							stack.push(v);
							if (parentIndex[v] == -1) {
								parentIndex[v] = s;
							}
							flags[v] |= VISITED; // mark it as visited
							hasAnyChild = true;
						}
					}
				}
			}
			if (!hasAnyChild) {
				// no more child
				s = stack.pop();
				referenceIndex = objectReference[s];
				// sum of child's size
				if (referenceIndex != null) {
					biggest = 0;
					sum = 0;
					for (int i = 0; i < referenceIndex.length; i++) {
						v = referenceIndex[i];
						// Only children whose tree parent is s are summed. COUNTED stops a child
						// from being added twice when s references it through several fields.
						if ((flags[v] & COUNTED) != COUNTED && parentIndex[v] == s) {
							// s is the parent for this node, we need sum of all children and find biggest child
							if (biggest < retained[v]) {
								biggest = retained[v];
							}
							sum += retained[v];
							flags[v] |= COUNTED; // mark it as counted
						}
					}
					if (sum > 0) {
						// sum of child + child size
						retained[s] += sum;
						// Horizontal suspect: the subtree holds more than SUSPECT_MIN bytes, but
						// no single child holds 80% of it, so the size is spread over many
						// children. Example: with heapSize 1,000,000, SUSPECT_MIN is 50,000.
						// Children summing to 60,000 whose biggest holds 40,000 (below 48,000)
						// make s a suspect. SUSPECT_MIN must already be set when dfs runs.
						if ((biggest > 0) && sum > SUSPECT_MIN && biggest < sum * SUSPECT_RATIO && !suspectList.contains(s)) {
							suspectList.add(s);
						}
					}
				}
			}
		}
	}

	/**
	 * Second pass over the same records, now with the sorted objectID table. It maps class serials
	 * to class objects and names, stores frame and trace records, and records each object's file
	 * location, shallow size, class and references. Records must come in dependency order: the
	 * LOAD CLASS of a class and of its superclass before its CLASS DUMP, and the CLASS DUMP before
	 * its instances. Unknown tags and sub-tags end the process.
	 */
	private long secondParse(MappedReader in) throws Exception {
		int tag = in.readByte() & U1MASK;
		in.skipBytes(4);// skip VM time
		long size = in.readInt() & U4MASK;
		if (debug) {
			System.out.println("tag : 0x" + Long.toHexString(tag));
		}
		if (tag == 0x02) {
			// Load class
			long oid = in.readInt() & U4MASK;
			long cid = getID(in);// class ID
			in.skipBytes(4);// stack trace serial
			long sid = getID(in);// string serial
			// oid holds the u4 class serial number of this LOAD CLASS record; minus minClassSerialNumber it
			// indexes the class tables.
			int index = Arrays.binarySearch(objectID, cid);
			if (index >= 0) {
				classObjectIndex[(int) (oid - minClassSerialNumber)] = index;
				flags[index] |= ISCLASS;
				if (sid == finalizerStringID) {// remember the finalizer class
					finalizerClassSerialNumber = oid;
					finalizerClassID = cid;
				}
			}
			int cIndex = Arrays.binarySearch(stringID, sid);
			if (cIndex >= 0) {
				classStringIndex[(int) (oid - minClassSerialNumber)] = cIndex;
			}
			// setClassSerialNumber ignores a negative index, so a class ID that is not in objectID
			// is skipped.
			setClassSerialNumber(index, (int) oid);
		} else if (tag == 0x01) {
			in.skipBytes((int) size);// don't need strings in this read
		} else if (tag == 0x03) {
			if (debug) {
				System.out.println("Unload class");
			}
			in.skipBytes((int) size);
		} else if (tag == 0x07) {
			if (debug) {
				System.out.println("Summary");
			}
			in.skipBytes((int) size);
		} else if (tag == 0x0d) {
			if (debug) {
				System.out.println("CPU SAMPLES");
			}
			in.skipBytes((int) size);
		} else if (tag == 0x2c) {
			if (debug) {
				System.out.println("HEAP DUMP END");
			}
		} else if (tag == 0x04) {
			// this is a stack frame dump
			long id = getID(in);
			long nameStringID = getID(in);
			long signatureStringID = getID(in);
			long sourceStringID = getID(in);
			long classSerialNumber = in.readInt() & U4MASK;
			int lineNumber = (int) (in.readInt() & U4MASK);
			stackFrameMap.put(id, new StackFrame(nameStringID, signatureStringID, sourceStringID, (int) classSerialNumber, lineNumber));
		} else if (tag == 0x05) { // STACK TRACE
			long stackTraceSerialNumber = (in.readInt() & U4MASK);
			if (debug) {
				System.out.println("ST Serial Number: " + stackTraceSerialNumber);
			}
			long threadSerialNumber = (in.readInt() & U4MASK);
			if (debug) {
				System.out.println("Thread Serial Number:" + threadSerialNumber);
			}
			long nFrames = (in.readInt() & U4MASK);
			if (debug) {
				System.out.println("Number of frames:" + nFrames);
			}
			StackTrace stackTrace = new StackTrace(threadSerialNumber);
			for (int i = 0; i < nFrames; i++) {
				long stackFrameID = getID(in);
				stackTrace.addStackFrame(stackFrameID);
			}
			// Traces are keyed by thread serial number, which is how frame roots and getStackTrace
			// look them up.
			stackTraceMap.put(threadSerialNumber, stackTrace);
		} else if (tag == 0x06 || tag == 0x0a) {
			in.skipBytes((int) size);// alloc sites, start thread
		} else if (tag == 0x1c || tag == 0x0c) {
			long segmentOffSet = 0;
			if (debug) {
				System.out.println("Heap Dump Segment:" + size);
			}
			while (segmentOffSet < size) {
				// read sub tag
				if (debug) {
					System.out.println("offset:" + segmentOffSet + "/" + size);
				}
				int sTag = (in.readByte() & U1MASK);
				if (debug) {
					System.out.println("tag : 0x" + Long.toHexString(sTag));
				}
				if (sTag == 0xff) {
					if (debug) {
						System.out.println("Root Dump : " + segmentOffSet);
					}
					long r = getID(in);
					if (debug) {
						System.out.println("Root Unknown Dump : " + r);
					}
					segmentOffSet += 1 + idSize;// 1 for sub tag and size for ID
					addRoot(r);
				} else if (sTag == 0x01) {
					if (debug) {
						System.out.println("JNI G Dump : " + segmentOffSet);
					}
					long r = getID(in);
					long ref = getID(in); // JNI GLOBAL REF
					if (debug) {
						System.out.println("JNI G Dump : " + r);
					}
					if (debug) {
						System.out.println("JNI G REF ID : " + ref);
					}
					segmentOffSet += 1 + idSize + idSize;// 1 for sub tag, id size for r and ref
					addRoot(r);
				} else if (sTag == 0x03 || sTag == 0x02) {
					long objectID = getID(in);
					addRoot(objectID);
					long threadSerialNumber = in.readInt() & U4MASK;
					long frameNumber = in.readInt() & U4MASK;
					// Frame-local roots are attached to their thread's trace by frame number, but
					// only if that trace was read earlier.
					StackTrace st = stackTraceMap.get(threadSerialNumber);
					if (st != null) {
						st.addThreadLocalObject(frameNumber, objectID);
					}
					if (debug) {
						System.out.println("Frame Dump : " + segmentOffSet);
					}
					segmentOffSet += (long) (1 + 4 + 4 + idSize);// sub tag, ID, 4 bytes for thread serial number, 4 for
																	// frame number
				} else if (sTag == 0x04) {
					if (debug) {
						System.out.println("Native Dump : " + segmentOffSet);
					}
					long r = getID(in);
					addRoot(r);
					in.skipBytes(4); // Thread Serial number
					if (debug) {
						System.out.println("NATIVE Dump : " + r);
					}
					segmentOffSet += 5 + idSize;// 1 for sub tag, and size for ID and 4 bytes for serial number
				} else if (sTag == 0x05) {
					if (debug) {
						System.out.println("Sticky Dump : " + segmentOffSet);
					}
					long r = getID(in);
					segmentOffSet += 1 + idSize;// 1 for sub tag and size for ID.
					addRoot(r);
				} else if (sTag == 0x06) {
					long r = getID(in);
					addRoot(r);
					if (debug) {
						System.out.println("Thread Block Dump : " + r);
					}
					if (debug) {
						System.out.println("Thread Block Dump : " + segmentOffSet);
					}
					// thread serial number 4 bytes
					in.skipBytes(4);
					segmentOffSet += (long) (5 + idSize);// 1 for sub tag, and size for ID and the 4 bytes of serial
				} else if (sTag == 0x07) {
					long r = getID(in);
					addRoot(r);
					if (debug) {
						System.out.println("Monitor Dump : " + r);
					}
					if (debug) {
						System.out.println("Monitor Dump : " + segmentOffSet);
					}
					segmentOffSet += 1 + idSize;// 1 for sub tag and size for ID.
				} else if (sTag == 0x08) {
					// the Thread object used to launch this thread.
					if (debug) {
						System.out.println("Thread Object Dump : " + segmentOffSet);
					}
					long threadObjectID = getID(in);
					addRoot(threadObjectID);
					if (debug) {
						System.out.println("Root thread object ID:" + threadObjectID);
					}
					long threadSerialNumber = in.readInt() & U4MASK;
					long stackTraceSerialNumber = in.readInt() & U4MASK;
					segmentOffSet += (long) (9 + idSize);// sub tag, ID, 4 bytes for thread serial, 4 for stack trace serial
				} else if (sTag == classDumpTag) {
					// Object ID of the class
					long cid = getID(in);
					int index = Arrays.binarySearch(objectID, cid);
					retained[index] = CLASS_SIZE;
					int cs = getClassSerialNumber(index);
					// The reader has just consumed the sub-tag and the ID, so this backs up to the
					// sub-tag byte. Every accessor that seeks to objectLocation expects to read
					// the sub-tag first. Example: with idSize 8, position 1009 gives 1000.
					objectLocation[index] = in.getFilePosition() - 1 - idSize;
					in.skipBytes(4);
					long sid = getID(in);// superClass ID
					int o = 0;
					long classLoaderid = getID(in);
					long signerid = getID(in);
					long protectionDomainid = getID(in);
					// Only nonzero loader, signers and protection domain IDs count as references;
					// o sizes their part of the list.
					if (classLoaderid > 0) {
						o++;
					}
					if (signerid > 0) {
						o++;
					}
					if (protectionDomainid > 0) {
						o++;
					}
					in.skipBytes(idSize + idSize);
					long instanceSize = in.readInt() & U4MASK;
					if (instanceSize == 0) {
						// instance size not set, use the object overhead
						if (idSize == 8) {
							instanceSize = objectOverhead64;
						} else {
							instanceSize = objectOverhead32;
						}
					}

					// A superclass ID of 0 leaves the serial at 0, which the instance readers
					// treat as no superclass. getClassSerialNumber(sid) needs the superclass's
					// LOAD CLASS to have been read already.
					if (sid != 0) {
						superClassSerialNumber[(int) (cs - minClassSerialNumber)] = this.getClassSerialNumber(sid);
					}
					this.instanceSize[(int) (cs - minClassSerialNumber)] = (int) instanceSize;

					heapSize += CLASS_SIZE;
					int t = 0;
					int[] ncpInt = null;

					int ncp = in.readShort() & U2MASK;
					if (debug) {
						System.out.println("constant pool " + ncp);
					}
					// Sub-tag 1, class ID, u4 stack trace serial, six further IDs, u4 instance
					// size and u2 constant pool count add up to 7 * idSize + 11, which is 67 with
					// 8-byte IDs.
					segmentOffSet += 7 * idSize + 11;// sub tag, class ID, stack trace serial, the six following IDs,
														// instance size and constant pool count
					if (ncp > 0) {
						ncpInt = new int[ncp];
					}
					for (int i = 0; i < ncp; i++) {
						segmentOffSet += 2;
						in.skipBytes(2);// ignore constant pool index
						int fieldType = in.readByte() & U1MASK; // const type
						int fieldSize = getTypeSize(fieldType);
						if (fieldType == 2) {
							// found a reference
							long id = getID(in);
							if (id == 0) {
								segmentOffSet += (fieldSize + 1);
								continue;
							}
							// binary search on id
							int cIndex = Arrays.binarySearch(objectID, id);
							ncpInt[t++] = cIndex;
						} else {
							in.skipBytes(fieldSize);
						}
						segmentOffSet += (fieldSize + 1);
					}
					int n = 0;
					int[] ns = null;

					int nstatic = in.readShort() & U2MASK;
					if (debug) {
						System.out.println("static " + nstatic);
					}
					segmentOffSet += 2;
					if (nstatic > 0) {
						ns = new int[nstatic];
					}
					for (int i = 0; i < nstatic; i++) {
						segmentOffSet += idSize;
						long stringID = getID(in);
						if (debug) {
							System.out.println(i + ":StringID:" + stringID);
						}
						int fieldType = in.readByte() & U1MASK;
						int fieldSize = getTypeSize(fieldType);
						if (fieldType == 2) {
							long id = getID(in);
							if (id == 0) {
								segmentOffSet += (fieldSize + 1);
								continue;
							}
							// binary search on id
							int cIndex = Arrays.binarySearch(objectID, id);
							ns[n++] = cIndex;
						} else {
							in.skipBytes(fieldSize);
						}
						segmentOffSet += (fieldSize + 1);
					}
					// get instance variables
					int ninstance = in.readShort() & U2MASK;
					if (debug) {
						System.out.println("instance " + ninstance);
					}
					segmentOffSet += 2;
					int ref = 0;
					if (ninstance > 0) {
						instanceFieldType[(int) (cs - minClassSerialNumber)] = new byte[ninstance];
					}
					for (int i = 0; i < ninstance; i++) {
						in.skipBytes(idSize);
						long id = in.readByte() & U1MASK;
						instanceFieldType[(int) (cs - minClassSerialNumber)][i] = (byte) id;
						segmentOffSet += (idSize + 1);
					}
					if (ref > 0) {
						System.out.println("\nINS 0x" + Long.toHexString(cid) + ":" + getClassNameFromSerialNumber(cs));
					}
					// save references of the class:
					// constant pool has t elements
					// static fields have n elements
					// class loader, signers and protection domain have o elements
					if ((n + t + o) > 0) {
						// Reference layout of a class object: constant pool references first, then
						// static references, then class loader, signers and protection domain.
						// Null IDs are left out.
						objectReference[index] = new int[n + t + o];
						if (t > 0) {
							// copy ncpInt
							System.arraycopy(ncpInt, 0, objectReference[index], 0, t);
						}
						if (n > 0) {
							System.arraycopy(ns, 0, objectReference[index], t, n);
						}
						if (o > 0) {
							int c = 0;
							if (classLoaderid > 0) {
								// binary search on id
								int idx = Arrays.binarySearch(objectID, classLoaderid);
								objectReference[index][n + t + c] = idx;
								c++;
							}
							if (signerid > 0) {
								// binary search on id
								int idx = Arrays.binarySearch(objectID, signerid);
								objectReference[index][n + t + c] = idx;
								c++;
							}
							if (protectionDomainid > 0) {
								// binary search on id
								int idx = Arrays.binarySearch(objectID, protectionDomainid);
								objectReference[index][n + t + c] = idx;
								c++;
							}
						}
					}
				} else if (sTag == instanceDumpTag) {
					// Object ID of the instance
					long oid = getID(in);
					int index = Arrays.binarySearch(objectID, oid);
					// save location
					objectLocation[index] = in.getFilePosition() - 1 - idSize;
					in.skipBytes(4);// skip stack trace serial
					long cid = getID(in);
					int cs = getClassSerialNumber(cid);
					setClassSerialNumber(index, cs);
					// FINALIZER lets dfs and the naming code treat instances of the finalizer
					// class apart.
					if (cid == finalizerClassID) {
						flags[index] |= FINALIZER;
					}
					// An instance's shallow size is its class's instance size; dfs adds its
					// children's sizes later.
					retained[index] = instanceSize[(int) (cs - minClassSerialNumber)];
					// add instance count
					instanceCount[(int) (cs - minClassSerialNumber)]++;
					heapSize += retained[index];
					long iLength = in.readInt() & U4MASK;
					if (debug) {
						System.out.println("Length:" + iLength);
					}
					segmentOffSet += 9 + iLength + idSize + idSize; // sub tag, ID, 4 bytes for stack trace serial, ID for
																	// class object ID, 4 bytes for length
					if (debug) {
						System.out.println("OID:0x" + Long.toHexString(oid));
					}
					// populate references
					addInstanceReference(index, cs, iLength, in); // including length for instance data
				} else if (sTag == objectArrayDumpTag) {
					// Object Array dump
					if (debug) {
						System.out.println("Object Array Dump : " + segmentOffSet);
					}
					long oid = getID(in);
					int index = Arrays.binarySearch(objectID, oid);
					objectLocation[index] = in.getFilePosition() - 1 - idSize;
					flags[index] |= ISOARRAY;
					in.skipBytes(4); // Stack Trace Serial
					int nElement = (int) (in.readInt() & U4MASK); // number of elements
					long cid = getID(in);
					if (cid == finalizerClassID) {
						flags[index] |= FINALIZER;
					}
					int cs = getClassSerialNumber(cid);
					setClassSerialNumber(index, cs);
					segmentOffSet += 9 + idSize + idSize;// 1 for sub tag, and size for ID and 4 bytes for stack trace
															// serial, 4 for numElements, sizeID for class ID
					if (nElement > 0) {
						instanceCount[(int) (cs - minClassSerialNumber)] += nElement;
						// The shallow size of an object array counts every slot, null ones
						// included, while only non-null references go into objectReference.
						retained[index] = nElement * idSize;// reference is idSize bytes
						heapSize += retained[index];
						tempIntArrayPointer = 0;// initialize pointer
						for (int i = 0; i < nElement; i++) {
							long id = getID(in);
							if (id > 0) {
								int cIndex = Arrays.binarySearch(objectID, id);
								if (cIndex >= 0) {
									addToTemp(cIndex);
								}
							}
							segmentOffSet += idSize;
						}
						// add temp to array
						if (tempIntArrayPointer > 0) {
							objectReference[index] = new int[tempIntArrayPointer];
							System.arraycopy(tempIntArray, 0, objectReference[index], 0, tempIntArrayPointer);
						}
					}
				} else if (sTag == primitiveArrayTag) {
					// Primitive Array dump
					long oid = getID(in);
					int index = Arrays.binarySearch(objectID, oid);
					// ISPARRAY tells readers that this object's class serial slot holds the
					// element type (4 to 11), not a class. Such readers also require FINALIZER to
					// be clear, because HAS_NON_FINALIZER_PARENT sets the same bit.
					flags[index] |= ISPARRAY;
					// save location
					objectLocation[index] = in.getFilePosition() - 1 - idSize;
					in.skipBytes(4);// skip stack trace serial
					segmentOffSet += 5 + idSize; // 1 sub tag and size for ID and 4 bytes for stack trace serial
					int nElement = (int) (in.readInt() & U4MASK); // number of elements
					segmentOffSet += 4;
					int fieldType = in.readByte() & U1MASK;
					// primitive arrays keep the element type as class serial number
					setClassSerialNumber(index, (int) (fieldType + minClassSerialNumber));
					long fSize = nElement * getTypeSize(fieldType); // element type
					if (nElement > 0) {
						retained[index] = fSize;
						heapSize += fSize;
					}
					in.skipBytes((int) (fSize));
					// update progress
					segmentOffSet += (1 + fSize);// element type and fSize
					continue;

				} else {
					System.out.println("Invalid tag : 0x" + Long.toHexString(sTag));
					// After an unknown sub-tag the sub-record length cannot be known, so parsing
					// cannot resume; the whole JVM exits here, not just this pass.
					System.exit(0);
					return -1;
				}
			}
			return size;
		} else {
			System.out.println("Unknown TAG: " + tag);
			System.exit(0);
		}

		return size;
	}

	public void readFileMAP(File file) throws Exception {
		MappedReader in = new MappedReader(file);
		int headerSize = readHeaderMAP(in);
		bodyOffset = (int) in.getBufferPosition();

		// read through the file once and get classes
		long read;
		long total = 0;
		while (true) {
			try {
				if ((read = firstParse(in)) < 0) {
					break;
				}
			} catch (EOFException e) {
				break;
			} catch (BufferUnderflowException e) {
				break;
			}
			total += read + 9;
		}
		tempShort = null;
		System.out.println("File:" + file);
		System.out.println("size:" + in.fileSize);
		System.out.println("total read:" + (total + headerSize));

		objectID = objectList.stream().mapToLong(Long::longValue).toArray();
		Arrays.sort(objectID);
		objectList.clear();
		objectList = null;

		stringID = new long[stringMap.size()];
		int i = 0;
		for (Long key : stringMap.keySet()) {
			stringID[i++] = key;
		}
		Arrays.sort(stringID);
		stringArray = new String[stringID.length];
		for (int j = 0; j < i; j++) {
			stringArray[j] = stringMap.get(stringID[j]);
		}
		stringMap.clear();
		stringMap = null;
		objectReference = new int[objectID.length][];
		objectLocation = new long[objectID.length];
		// memory for retained size
		retained = new long[objectID.length];
		flags = new byte[objectID.length];
		if (classCount < 0xffff) {
			classSerialNumberShort = new short[objectID.length];
		} else {
			classSerialNumberInt = new int[objectID.length];
		}

		// read the actual objects
		in.seek(0);
		in.setBufferPosition(bodyOffset);
		// this will contain class instance size for an input class
		instanceSize = new int[classCount];
		classObjectIndex = new int[classCount];
		classStringIndex = new int[classCount];
		superClassSerialNumber = new int[classCount];
		for (int j = 0; j < classCount; j++) {
			classObjectIndex[j] = classStringIndex[j] = -1;
		}
		instanceFieldType = new byte[classCount][];
		tempIntArray = new int[MAX_REFERENCE];

		while (true) {
			try {
				if ((read = secondParse(in)) < 0) {
					break;
				}
			} catch (EOFException e) {
				break;
			} catch (BufferUnderflowException e) {
				break;
			}
			total += read + 9;
		}
		tempShort = null;// it is not needed any more
		tempIntArray = null;// it is not needed any more
		System.out.println("File:" + file);
		System.out.println("size:" + in.fileSize);
		System.out.println("total read:" + (total + headerSize));

		// this will do a dfs for the tree.
		pseudoRetainedSuspect();
	}

	public void readFileTask(File file, Parser task) throws Exception {
		long start, end;
		start = System.currentTimeMillis();
		fileSize = file.length();
		in = new MappedReader(file);

		int headerSize = readHeaderMAP(in);
		// bodyOffset is where the first record starts; the second pass rewinds to it.
		bodyOffset = (int) in.getBufferPosition();

		// read through the file once and get classes
		// progress bar is updated in two halves (pass1 and pass2)
		long read;
		long total = 0;
		while (true) {
			// Each pass fills half of the progress. The first pass reports half the bytes read;
			// the second adds half the file size to half its own progress. For a 1,000,000 byte
			// file, 400,000 bytes into the second pass reports roughly 700,000.
			task.update((long) ((total + headerSize) * 0.5), fileSize);
			try {
				if ((read = firstParse(in)) < 0) {
					break;
				}
			} catch (EOFException e) {
				break;
			} catch (BufferUnderflowException e) {
				break;
			}
			// Every record has a 9-byte header (u1 tag, u4 time, u4 length) that is not part of
			// the length the parser returns.
			total += read + 9;
		}

		end = System.currentTimeMillis();
		tempShort = null;

		objectID = objectList.stream().mapToLong(Long::longValue).toArray();
		Arrays.sort(objectID);
		objectList.clear();
		objectList = null;

		stringID = new long[stringMap.size()];
		int i = 0;
		for (Long key : stringMap.keySet()) {
			stringID[i++] = key;
		}
		Arrays.sort(stringID);
		stringArray = new String[stringID.length];
		for (int j = 0; j < i; j++) {
			stringArray[j] = stringMap.get(stringID[j]);
		}
		stringMap.clear();
		stringMap = null;

		objectReference = new int[objectID.length][];
		objectLocation = new long[objectID.length];
		// memory for retained size
		retained = new long[objectID.length];
		flags = new byte[objectID.length];
		if (classCount < 0xffff) {
			classSerialNumberShort = new short[objectID.length];
		} else {
			classSerialNumberInt = new int[objectID.length];
		}

		// read the actual objects
		in.seek(0);
		// Returns to the first record after the header for the second pass.
		in.setBufferPosition(bodyOffset);
		// this will contain class instance size for an input class
		instanceSize = new int[classCount];
		instanceCount = new int[classCount];

		classObjectIndex = new int[classCount];
		classStringIndex = new int[classCount];
		superClassSerialNumber = new int[classCount];

		for (int j = 0; j < classCount; j++) {
			classObjectIndex[j] = classStringIndex[j] = -1;
		}
		instanceFieldType = new byte[classCount][];
		tempIntArray = new int[MAX_REFERENCE];

		// do second pass
		total = headerSize;
		long half = (long) (fileSize * 0.5);
		while (true) {
			task.update((long) ((total + headerSize) * 0.5) + half, fileSize);
			try {
				if ((read = secondParse(in)) < 0) {
					break;
				}
			} catch (EOFException e) {
				break;
			} catch (BufferUnderflowException e) {
				break;
			}
			total += read + 9;
		}
		tempShort = null;// it is not needed any more
		tempIntArray = null;// it is not needed any more
		end = System.currentTimeMillis();
		// markRoot needs the references built by the second pass, and pseudoRetainedSuspect needs
		// the pureRootIndex derived from it, so these steps must stay in this order.
		markRoot();// populate rootArray
		end = System.currentTimeMillis();
		pureRootIndex = rootArray.stream().mapToInt(k -> k).toArray();
		rootArray.clear();
		rootArray = null;
		// SUSPECT_MIN is static and must be set from this dump's heap size before
		// pseudoRetainedSuspect, since dfs compares subtree sums against it. Example: heapSize
		// 2,000,000 gives 100,000.
		SUSPECT_MIN = (long) (heapSize * SUSPECT_MIN_RATIO);
		pseudoRetainedSuspect();
		end = System.currentTimeMillis();
		// sort the pure root indexes
		end = System.currentTimeMillis();
		// Roots are ordered by retained size, largest first. findVerticalLeak depends on this
		// order, because it stops at the first root not above SUSPECT_MIN.
		QuickSort.dpsort(pureRootIndex, (a, b) -> retained[(int) b] - retained[(int) a]);
		if (pseudoRootIndex != null) {
			QuickSort.dpsort(pseudoRootIndex, (a, b) -> retained[(int) b] - retained[(int) a]);

			// combine it to rootIndex in the sorted order
			rootIndex = new int[pureRootIndex.length + pseudoRootIndex.length];
			System.arraycopy(pureRootIndex, 0, rootIndex, 0, pureRootIndex.length);
			System.arraycopy(pseudoRootIndex, 0, rootIndex, pureRootIndex.length, pseudoRootIndex.length);
			QuickSort.dpsort(rootIndex, (a, b) -> retained[(int) b] - retained[(int) a]);
		} else {
			rootIndex = pureRootIndex;
		}

		findVerticalLeak();
		if (suspectList.size() > 0) {
			suspectTreeRoot = new DefaultMutableTreeNode();
			suspectTreeNodeMap = new HashMap<>();
			for (int index : suspectList) {
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(index);
				suspectTreeNodeMap.put(index, node);
			}
			for (int index : suspectList) {
				// A node is attached under its nearest suspect ancestor in parentIndex.
				for (int p = parentIndex[index]; p != -1; p = parentIndex[p]) {
					if (suspectTreeNodeMap.containsKey(p)) {
						suspectTreeNodeMap.get(p).add(suspectTreeNodeMap.get(index));
						break;
					}
				}
			}
			// add top level nodes to Root
			for (int index : suspectList) {
				DefaultMutableTreeNode node = suspectTreeNodeMap.get(index);
				// Suspects without a suspect ancestor hang directly under suspectTreeRoot.
				if (node.getParent() == null) {
					suspectTreeRoot.add(node);
				}
			}
			suspectIndex = suspectList.stream().mapToInt(k -> k).toArray();
			suspectList.clear();
			suspectList = null;
			QuickSort.dpsort(suspectIndex, (a, b) -> retained[(int) b] - retained[(int) a]);
		}
		end = System.currentTimeMillis();
		// The progress window is a JavaFX stage, so it is hidden on the FX Application Thread and
		// not on the parsing thread.
		Platform.runLater(() -> task.stage.hide());
	}

	/**
	 * Reads tid, priority, daemon, threadStatus and name from each thread object. The name may
	 * resolve directly to a char[] or a String. It may also resolve to a String instance's field
	 * list, whose "value" field holds the ID of the character data. A failure on one thread is
	 * printed and the next one is tried. Returns null when no thread could be read.
	 */
	public ArrayList<ThreadDump> getThreadDump() {
		ArrayList<ThreadDump> a = new ArrayList<>();
		for (RootThreadObject rto : rootThreadObjects) {
			try {
				long tid = (long) getField(rto.threadObjectID, "tid");
				long pri = (long) getField(rto.threadObjectID, "priority");
				// daemon is a boolean field read back as an unsigned number, so 1 means true.
				boolean isDaemon = (((Long) getField(rto.threadObjectID, "daemon")) == 1) ? true : false;
				long status = (long) getField(rto.threadObjectID, "threadStatus");
				String name = null;
				java.lang.Object id = getField(rto.threadObjectID, "name");
				if (id instanceof Number) {
					java.lang.Object nameObject = getContent((long) id);
					if (nameObject instanceof char[]) {
						name = new String((char[]) nameObject);
					} else if (nameObject instanceof String) {
						name = (String) nameObject;
					} else if (nameObject instanceof ArrayList) {
						ArrayList<FieldDump> fda = (ArrayList) nameObject;
						for (FieldDump fieldDump : fda) {
							if (fieldDump.name.equals("value")) {
								if (fieldDump.value instanceof Long) {
									java.lang.Object o = getContentFromID((long) fieldDump.value);
									if (o instanceof String) {
										name = (String) o;
									} else if (o instanceof char[]) {
										name = new String((char[]) o);
									} else if (o instanceof byte[]) {
										name = getStringText((long) id);
									} else {
										throw new Exception("Unknown type");
									}
								}
							}
						}
					}
				}
				ArrayList<ThreadDump> sf = getStackTrace(rto.threadSerialNumber);
				a.add(new ThreadDump(name, (int) pri, tid, isDaemon, (int) status, sf));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (a.size() > 0) {
			return a;
		}
		return null;
	}

	/**
	 * A String name reads a field of a class or an instance; an Integer picks an element of an
	 * object array. objectReference keeps only the non-null elements of an object array, so
	 * position n means the n-th non-null element, not slot n.
	 */
	public java.lang.Object getField(int index, java.lang.Object fieldName) throws Exception {
		if (index < 0) {
			return null;
		}
		long offset = objectLocation[index];
		in.seek(offset);
		// readByte is signed, but the sub-tags 0x20 to 0x23 are below 0x80, so the cases still
		// match.
		int sTag = in.readByte();
		if (fieldName instanceof String) {
			switch (sTag) {
			case classDumpTag:// class
				return getClassField(index, offset, (String) fieldName);
			case instanceDumpTag:// instance
				return getInstanceField(index, offset, (String) fieldName);
			default:
				System.out.println("There's no field for tag:" + sTag + " index:" + index + " name:" + fieldName);
			}
		} else if (fieldName instanceof Integer) {
			switch (sTag) {
			case objectArrayDumpTag:
				// Object Array
				int[] a = objectReference[index];
				if (a != null && a.length > (int) fieldName) {
					return new JavaObject(this, a[(int) fieldName], instanceDumpTag);
				}
			}
		}
		return null;
	}

	public java.lang.Object getField(long oID, java.lang.Object fieldName) throws Exception {
		int index = getObjectIndex(oID);
		if (index < 0) {
			System.out.println("gf index not found for 0x" + Long.toHexString(oID) + ":" + oID);
			return null;
		}
		return getField(index, fieldName);
	}

	/**
	 * Looks up a static field of a class by name; the constant pool is skipped first. Values are
	 * returned the same way as instance fields: references as IDs, everything else as raw unsigned
	 * bits.
	 */
	private java.lang.Object getClassField(int classIndex, long offset, String fieldName) throws Exception {
		getObjectName(classIndex);
		// The offset also covers the class ID and the six IDs after the serial, landing on the u2
		// constant pool count: offset + 65 with 8-byte IDs.
		long segmentOffSet = offset + 7 * idSize + 9;// sTag + 4 byte serial + 4 byte instance size --> 9
		in.seek(segmentOffSet);

		int ncp = in.readu2();
		if (ncp > 0) {
			System.out.print("Constant Pool : ");
		}
		for (int i = 0; i < ncp; i++) {
			in.skipBytes(2);// skip constant index
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);
			in.skipBytes(fieldSize);// skip field value
		}
		int nstatic = in.readu2();
		segmentOffSet += 2;
		for (int i = 0; i < nstatic; i++) {
			long sid = getID(in);
			int sindex = Arrays.binarySearch(stringID, sid);
			String sname = stringArray[sindex];
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);// static field value
			segmentOffSet += 1;
			if (fieldName.compareTo(sname) == 0) {
				// we found a match
				if (fieldType == 2) {
					return getID(in);
				} else {
					long value;
					if (fieldSize == 8) {
						value = in.readu8();
					} else if (fieldSize == 4) {
						value = in.readu4();
					} else if (fieldSize == 2) {
						value = in.readu2();
					} else {
						value = in.readu1();
					}
					return value;
				}
			}
			in.skipBytes(fieldSize);// static field value
			segmentOffSet += fieldSize;
		}
		return null;
	}

	/**
	 * Name ID used to compare objects by kind. Primitive arrays get classObjectIndex.length + type
	 * + minClassSerialNumber, which lies above every class serial, so they never collide with a class. Example:
	 * with 100 classes and minClassSerialNumber 1, an int[] (type 10) gives 111.
	 */
	public long getObjectNameID(int index) {
		if (((flags[index] & ISPARRAY) == ISPARRAY) && ((flags[index] & FINALIZER) != FINALIZER)) {
			int fieldType = (int) (getClassSerialNumber(index) - minClassSerialNumber);
			return classObjectIndex.length + fieldType + minClassSerialNumber;
		} else {
			return getClassSerialNumber(index);
		}
	}

	public String getObjectName(int index) throws Exception {
		if ((flags[index] & ISCLASS) == ISCLASS) {
			return "class " + translate(getClassName(index));
		} else if ((flags[index] & ISPARRAY) == ISPARRAY && (flags[index] & FINALIZER) != FINALIZER) {
			int fieldType = (int) (getClassSerialNumber(index) - minClassSerialNumber);
			// The stored offset is the element type, and types 4 to 11 map onto the name table
			// from index 0. Example: int[] has type 10, which is index 6, giving "int[]".
			return translatedPrimitiveArrayNames[fieldType - 4] + "[]";
		} else {
			int classSerialNumber = getClassSerialNumber(index);
			return translate(stringArray[classStringIndex[(int) (classSerialNumber - minClassSerialNumber)]]);
		}
	}

	public int countCharacter(String s, char c) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Accepts both the "int[]" and "[I" forms, with any whitespace removed. Only the eight
	 * primitive kinds are checked, so "[L" never matches. Returns -1 otherwise.
	 */
	public int isPrimitiveName(String str) {
		String s = str.replaceAll("\\s+", "").trim();
		for (int i = 0; i < 8; i++) {
			if (s.equals(primitiveArrayNames[i])) {
				return i;
			}
			if (s.equals(arrayNames[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Turns a type descriptor into a readable name. Example: "[[I" becomes "int[][]", and
	 * "[[Ljava/lang/String;" becomes "java/lang/String[][]", where index + 2 skips the "[L". Names
	 * that do not start with '[' come back unchanged.
	 */
	private String translate(String raw) {
		if (raw.charAt(0) != '[') {
			return raw;
		}
		int index = -1;
		int i;
		for (i = 0; i < arrayNames.length; i++) {
			index = raw.indexOf(arrayNames[i]);
			if (index >= 0) {
				break;
			}
		}
		// if not found, return original
		if (index == -1) {
			return raw;
		}
		StringBuilder sb = new StringBuilder();
		int dimension = countCharacter(raw, '[');
		if (i == 8) {// 8 is L so it is object array
			int semi = raw.indexOf(';');
			if (semi < 0) {
				semi = raw.length() - 1;
			}
			sb.append(raw.substring(index + 2, semi));
		} else {
			sb.append(translatedPrimitiveArrayNames[i]);
		}
		for (int k = 0; k < dimension; k++) {
			sb.append("[]");
		}
		return sb.toString();
	}

	public String getObjectNameFromID(long id) throws Exception {
		int index = getObjectIndex(id);
		if (index == -1) {
			return "unknown";
		} else {
			return getObjectName(index);
		}
	}

	/**
	 * A frame's position in stackFrameIDs is the frame number used by frame roots, so the locals
	 * for frame n are looked up with n. Frames whose record is missing are skipped but still
	 * advance the count. Returns null when the thread has no trace or no readable frame.
	 */
	public ArrayList<ThreadDump> getStackTrace(long threadSerialNumber) throws Exception {
		StackTrace st = stackTraceMap.get(threadSerialNumber);
		if (st == null) {
			return null;
		}
		ArrayList<ThreadDump> a = new ArrayList<>();
		if (st.getnFrames() > 0) {
			long frameNumber = 0;
			ArrayList<Long> locals = null;
			for (long id : st.stackFrameIDs) {
				FrameRecord t = getStackFrameRecord(id);
				locals = null;
				if (st.threadLocalObjects != null) {
					locals = st.threadLocalObjects.get(frameNumber);
				}
				if (t != null) {
					a.add(new ThreadDump(t, locals));
				}
				frameNumber++;
			}
		}
		if (a.size() > 0) {
			return a;
		}
		return null;
	}

	public FrameRecord getStackFrameRecord(long ID) throws Exception {
		StackFrame sf = stackFrameMap.get(ID);
		if (sf == null) {
			return null;
		}
		String className = getClassNameFromSerialNumber(sf.classSerialNumber);
		String methodName = getString(sf.methodNameStringID);
		String sourceFileName = getString(sf.sourceFileNameStringID);
		return new FrameRecord(className, methodName, sourceFileName, sf.lineNumber, getString(sf.methodSignatureStringID));
	}

	/**
	 * An Integer is an object index, a Long is an object ID, and a JavaObject is resolved through
	 * the ID it holds; anything else gives null.
	 */
	public java.lang.Object getContent(java.lang.Object o) throws Exception {
		if (o instanceof Integer) {
			return getContentFromIndex((int) o);
		}
		if (o instanceof Long) {
			return getContentFromID((long) o);
		}
		if (o instanceof JavaObject) {
			JavaObject j = (JavaObject) o;
			if (j.object != null && j.object instanceof Long) {
				return getContentFromID((long) j.object);
			}
		}
		return null;
	}

	private java.lang.Object getInstanceDump(int instanceIndex, long instanceOffset) throws Exception {
		long segmentOffSet = instanceOffset;
		int classSerialNumber = getClassSerialNumber(instanceIndex);
		// This lands on the first byte of field data, 25 bytes past the sub-tag with 8-byte IDs.
		segmentOffSet += 9 + idSize + idSize; // sTag + 4 byte serial + 4 byte content length + idSize + idSize
		return getInstanceFieldList(segmentOffSet, classSerialNumber);
	}

	/**
	 * Two cursors advance together. segmentOffSet walks the field descriptors in the class dump,
	 * and instanceFieldOffset walks the values in the instance. Each iteration seeks to both, so
	 * each must advance by the size of the field just handled. The superclass call continues from
	 * the advanced instanceFieldOffset, since superclass values follow the subclass values. Fields
	 * are returned subclass first.
	 */
	public ArrayList<FieldDump> getInstanceFieldList(long instanceFieldOffset, int classSerialNumber) throws Exception {
		int classIndex = classObjectIndex[(int) (classSerialNumber - minClassSerialNumber)];
		long classOffset = objectLocation[classIndex];
		ArrayList<FieldDump> list = new ArrayList<>();
		long segmentOffSet = classOffset + 7 * idSize + 9;// sTag + 4 byte serial + 4 byte instance size --> 9
		in.seek(segmentOffSet);
		int ncp = in.readu2();
		segmentOffSet += 2;
		for (int i = 0; i < ncp; i++) {
			segmentOffSet += 2;// skip constant index
			in.skipBytes(2);
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);
			segmentOffSet += fieldSize + 1;// skip field type id
			in.skipBytes(fieldSize);// skip field value
		}
		int nstatic = in.readu2();
		segmentOffSet += 2;
		for (int i = 0; i < nstatic; i++) {
			segmentOffSet += idSize;
			in.skipBytes(idSize);// skip static field id
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);// static field value
			segmentOffSet += fieldSize + 1;
			in.skipBytes(fieldSize);// skip field value
		}
		int ninstance = in.readu2();
		segmentOffSet += 2;
		for (int i = 0; i < ninstance; i++) {
			in.seek(segmentOffSet);// set to point to instance field ID
			long sid = getID(in);
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);
			// read field data
			in.seek(instanceFieldOffset);
			long value;
			if (fieldSize == 8) {
				value = in.readu8();
			} else if (fieldSize == 4) {
				value = in.readu4();
			} else if (fieldSize == 2) {
				value = in.readu2();
			} else {
				value = in.readu1();
			}
			instanceFieldOffset += fieldSize;
			int index = Arrays.binarySearch(stringID, sid);
			if (index >= 0) {
				list.add(new FieldDump(this, fieldType, stringArray[index], value));
			} else {
				System.out.println("-1 index");
			}
			segmentOffSet += idSize + 1;
		}
		int sc = superClassSerialNumber[(int) (getClassSerialNumber(classIndex) - minClassSerialNumber)];
		if (sc > 0) {
			list.addAll(getInstanceFieldList(instanceFieldOffset, sc));// next class field
		}
		return list;
	}

	/**
	 * Type 2 is a reference; the codes 4 to 11 map onto the name table from index 0, so 5 gives
	 * "char".
	 */
	public String getType(int type) {
		if (type == 2) {
			return "Object";
		} else {
			return translatedPrimitiveArrayNames[type - 4];
		}
	}

	public ArrayList<FieldDump> getClassDump(int classIndex, long offset) throws Exception {
		ArrayList<FieldDump> list = new ArrayList<>();
		getObjectName(classIndex);
		long segmentOffSet = offset + 7 * idSize + 9;// sTag + 4 byte serial + 4 byte instance size --> 9
		in.seek(segmentOffSet);

		int ncp = in.readu2();
		segmentOffSet += 2;
		if (ncp > 0) {
			System.out.print("Constant Pool : ");
		}
		for (int i = 0; i < ncp; i++) {
			segmentOffSet += 2;
			in.skipBytes(2);// skip constant index
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);
			segmentOffSet += fieldSize + 1;
			in.skipBytes(fieldSize);// skip field value
		}
		int nstatic = in.readu2();
		segmentOffSet += 2;
		// read field data
		long value = 0;
		for (int i = 0; i < nstatic; i++) {
			long sid = getID(in);
			segmentOffSet += idSize;
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);// static field value
			segmentOffSet++;
			if (fieldType == 2) {
				value = getID(in);
			} else {
				if (fieldSize == 8) {
					value = in.readu8();
				} else if (fieldSize == 4) {
					value = in.readu4();
				} else if (fieldSize == 2) {
					value = in.readu2();
				} else {
					value = in.readu1();
				}
			}
			int index = Arrays.binarySearch(stringID, sid);
			if (index >= 0) {
				list.add(new FieldDump(this, fieldType, stringArray[index], value));
			} else {
				System.out.println("-1 index");
			}
			segmentOffSet += fieldSize;
		}
		return list;
	}

	/**
	 * Reads a whole primitive array into a typed Java array. The values pass through boxed objects
	 * first, and the switch casts each one back to the type the matching reader produced.
	 * showAsString turns char arrays into a String.
	 */
	public java.lang.Object getPrimitiveArray(long segmentOffSet) throws Exception {
		in.seek(segmentOffSet + 1);// skip tag
		long oID = getID(in);
		long index = getObjectIndex(oID);
		segmentOffSet += 5 + idSize;
		in.seek(segmentOffSet);
		int nElement = (int) in.readu4();
		if (nElement <= 0) {
			return null;
		}
		segmentOffSet += 4;
		int fieldType = in.readu1();
		int fieldSize = getTypeSize(fieldType);
		segmentOffSet += 1;
		Object[] array = new Object[nElement];
		for (int i = 0; i < nElement; i++) {
			if (fieldType == 6) {
				array[i] = in.getu4float();
				segmentOffSet += 4;
			} else if (fieldType == 7) {
				array[i] = in.getu8double();
				segmentOffSet += 8;
			} else {
				if (fieldSize == 8) {
					array[i] = in.readu8();
					segmentOffSet += 8;
				} else if (fieldSize == 4) {
					array[i] = in.readu4();
					segmentOffSet += 4;
				} else if (fieldSize == 2) {
					array[i] = in.readu2();
					segmentOffSet += 2;
				} else {
					array[i] = in.readu1();
					segmentOffSet += 1;
				}
			}
		}

		switch (fieldType) {
		case 4:
			// boolean
			boolean[] c = new boolean[array.length];
			for (int i = 0; i < c.length; i++) {
				c[i] = ((Integer) array[i]) != 0;
			}
			return c;
		case 5:
			// char
			char[] d = new char[array.length];
			for (int i = 0; i < d.length; i++) {
				d[i] = (char) (((Integer) array[i]).intValue());
			}
			if (showAsString) {
				return new String(d);
			} else {
				return d;
			}
		case 6:
			// float
			float[] e = new float[array.length];
			for (int i = 0; i < e.length; i++) {
				e[i] = (Float) array[i];
			}
			return e;
		case 7:
			// double
			double[] f = new double[array.length];
			for (int i = 0; i < f.length; i++) {
				f[i] = (Double) array[i];
			}
			return f;
		case 8:
			// byte
			byte[] g = new byte[array.length];
			for (int i = 0; i < g.length; i++) {
				g[i] = (byte) ((Integer) array[i]).intValue();
			}
			return g;
		case 9:
			// short
			short[] h = new short[array.length];
			for (int i = 0; i < h.length; i++) {
				h[i] = (short) ((Integer) array[i]).intValue();
			}
			return h;
		case 10:
			// int
			int[] i = new int[array.length];
			for (int j = 0; j < i.length; j++) {
				i[j] = ((Long) array[j]).intValue();
			}
			return i;
		case 11:
			// long
			long[] k = new long[array.length];
			for (int j = 0; j < k.length; j++) {
				k[j] = (long) array[j];
			}
			return k;
		default:
			System.out.println("object is not expected in primitive array");
			return null;
		}
	}

	public ArrayList getObjectArray(long segmentOffSet) throws Exception {
		segmentOffSet += 5 + idSize;
		in.seek(segmentOffSet);
		int nElement = (int) in.readu4();
		segmentOffSet += 4 + idSize;// the count, then the array class ID
		in.seek(segmentOffSet);
		if (nElement > 0) {
			ArrayList<Long> r = new ArrayList<>();
			for (int i = 0; i < nElement; i++) {
				long id = getID(in);
				r.add(id);
				segmentOffSet += idSize;
			}
			if (r.size() > 0) {
				return r;
			}
		}
		return null;
	}

	public java.lang.Object getContentFromID(long oID) throws Exception {
		int index = getObjectIndex(oID);
		if (index < 0) {
			System.out.println("gcfid index not found for 0x" + Long.toHexString(oID) + ":" + oID);
			return null;
		}
		return getContentFromIndex(index);
	}

	public java.lang.Object getContentFromIndex(int index) throws Exception {
		if (index < 0) {
			System.out.println("index is negative " + index);
			return null;
		}
		long offset = objectLocation[index];
		in.seek(offset);
		// read sub tag
		int sTag = in.readu1();
		switch (sTag) {
		case classDumpTag:// class Dump
			return getClassDump(index, offset);
		case instanceDumpTag:// instance Dump
			return getInstanceDump(index, offset);
		case objectArrayDumpTag:// Object Array Dump
			return getObjectArray(offset);
		case primitiveArrayTag:// primitive Array Dump
			return getPrimitiveArray(offset);
		}
		return null;
	}

	private java.lang.Object getInstanceField(int instanceIndex, long instanceOffset, String fieldName) throws Exception {
		long segmentOffSet = instanceOffset;

		segmentOffSet += 9 + idSize + idSize; // sTag + 4 byte serial + 4 byte content length + idSize + idSize
		int classIndex = getClassObjectIndexFromClassSerialNumber(getClassSerialNumber(instanceIndex));
		return getInstanceFieldValue(segmentOffSet, classIndex, fieldName);
	}

	/**
	 * Returns the first field with this name, searching the class itself before its superclasses,
	 * so a field redeclared in a subclass hides the superclass one. References come back as IDs
	 * and other values as raw unsigned bits, so float and double values are not converted. Returns
	 * null when no class in the chain declares the name.
	 */
	private java.lang.Object getInstanceFieldValue(long instanceFieldOffset, int classIndex, String fieldName) throws Exception {
		long classOffset = objectLocation[classIndex];
		long segmentOffSet = classOffset + 7 * idSize + 9;// sTag + 4 byte serial + 4 byte instance size --> 9
		in.seek(segmentOffSet);
		int ncp = in.readu2();
		segmentOffSet += 2;
		for (int i = 0; i < ncp; i++) {
			segmentOffSet += 2;// skip constant index
			in.skipBytes(2);
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);
			segmentOffSet += fieldSize + 1;// skip field type id
			in.skipBytes(fieldSize);// skip field value
		}
		int nstatic = in.readu2();
		segmentOffSet += 2;
		for (int i = 0; i < nstatic; i++) {
			segmentOffSet += idSize;
			in.skipBytes(idSize);// skip static field id
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);// static field value
			segmentOffSet += fieldSize + 1;
			in.skipBytes(fieldSize);// skip field value
		}

		int ninstance = in.readu2();
		segmentOffSet += 2;
		for (int i = 0; i < ninstance; i++) {
			in.seek(segmentOffSet);// set to point to instance field ID
			long sid = getID(in);
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);
			String iname = getString(sid);
			if (fieldName.compareTo(iname) == 0) {
				in.seek(instanceFieldOffset);
				long value;
				if (fieldType == 2) {
					value = getID(in);
				} else {
					if (fieldSize == 8) {
						value = in.readu8();
					} else if (fieldSize == 4) {
						value = in.readu4();
					} else if (fieldSize == 2) {
						value = in.readu2();
					} else {
						value = in.readu1();
					}
				}
				return value;
			} else {
				instanceFieldOffset += fieldSize;
			}
			segmentOffSet += idSize + 1;
		}
		int sc = superClassSerialNumber[(int) (getClassSerialNumber(classIndex) - minClassSerialNumber)];
		if (sc > 0) {
			int scindex = getClassObjectIndexFromClassSerialNumber(sc);
			if (scindex >= 0) {
				return getInstanceFieldValue(instanceFieldOffset, scindex, fieldName);
			}
		}
		return null;
	}

	public int[] getReferenceIndex(int index) throws Exception {
		return objectReference[index];
	}

	boolean getFlag(int index, byte mask) {
		if ((flags[index] & mask) == mask) {
			return true;
		} else {
			return false;
		}
	}

	void setFlag(int index, byte mask) {
		flags[index] |= mask;
	}

	public int getContentNumberOfEntriesFromID(long oID) throws Exception {
		int index = getObjectIndex(oID);
		if (index < 0) {
			System.out.println("gcnefi index not found for 0x" + Long.toHexString(oID) + ":" + oID);
			return 0;
		}
		return getContentNumberOfEntriesFromIndex(index);
	}

	/**
	 * Entry count for display: the static fields of a class, all instance fields along the
	 * superclass chain for an instance, and the element count for arrays.
	 */
	public int getContentNumberOfEntriesFromIndex(int index) throws Exception {
		if (index < 0) {
			System.out.println("index is negative " + index);
			return 0;
		}
		long offset = objectLocation[index];
		in.seek(offset);
		// read sub tag
		int sTag = in.readu1();
		switch (sTag) {
		case classDumpTag:// class Dump
			return getClassLength(index, offset);
		case instanceDumpTag:// instance Dump
			return getInstanceLength(index, offset);
		case objectArrayDumpTag:// Object Array Dump
			return getObjectArrayLength(offset);
		case primitiveArrayTag:// primitive Array Dump
			return getPrimitiveArrayLength(offset);
		}
		return 0;
	}

	public int getObjectArrayLength(long segmentOffSet) throws Exception {
		segmentOffSet += 5 + idSize;
		in.seek(segmentOffSet);
		return (int) in.readu4();
	}

	public int getPrimitiveArrayLength(long segmentOffSet) throws Exception {
		segmentOffSet += 5 + idSize;
		in.seek(segmentOffSet);
		return (int) in.readu4();
	}

	/**
	 * Skips the constant pool and returns the static field count that follows it.
	 */
	public int getClassLength(int classIndex, long offset) throws Exception {
		long segmentOffSet = offset + 7 * idSize + 9;// sTag + 4 byte serial + 4 byte instance size --> 9
		in.seek(segmentOffSet);
		int ncp = in.readu2();
		segmentOffSet += 2;

		for (int i = 0; i < ncp; i++) {
			in.skipBytes(2);// skip constant index
			segmentOffSet += 2;
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);
			segmentOffSet += fieldSize + 1;// skip field type id
			in.skipBytes(fieldSize);// skip field value
		}
		return in.readu2();
	}

	private int getInstanceLength(long instanceIndex, long instanceOffset) throws Exception {
		long segmentOffSet = instanceOffset;
		segmentOffSet += 9 + idSize + idSize; // sTag + 4 byte serial + 4 byte content length + idSize + idSize
		int classIndex = getClassObjectIndex((int) instanceIndex);
		if (classIndex < 0) {
			System.out.println("negative class index");
			System.exit(0);
		}
		return getInstanceFieldLength(segmentOffSet, classIndex);
	}

	/**
	 * Counts the instance fields of this class and all its superclasses. getClassObjectIndex of a
	 * class gives the superclass's class object, or -1 at the top of the chain.
	 */
	public int getInstanceFieldLength(long instanceFieldOffset, long classIndex) throws Exception {
		long classOffset = objectLocation[(int) classIndex];
		long segmentOffSet = classOffset + 7 * idSize + 9;// sTag + 4 byte serial + 4 byte instance size --> 9
		in.seek(segmentOffSet);
		int ncp = in.readu2();
		segmentOffSet += 2;
		for (int i = 0; i < ncp; i++) {
			segmentOffSet += 2; // skip constant index
			in.skipBytes(2);
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);
			segmentOffSet += fieldSize + 1; // skip constant type
			in.skipBytes(fieldSize);// skip field value
		}
		int nstatic = in.readu2();
		segmentOffSet += 2;
		for (int i = 0; i < nstatic; i++) {
			segmentOffSet += idSize;
			in.skipBytes(idSize);// skip static field id
			int fieldType = in.readu1();
			int fieldSize = getTypeSize(fieldType);// static field value
			segmentOffSet += fieldSize + 1;
			in.skipBytes(fieldSize);// skip field value
		}

		int ninstance = in.readu2();
		int scindex = getClassObjectIndex((int) classIndex);// index of the super class object
		if (scindex >= 0) {
			ninstance += getInstanceFieldLength(instanceFieldOffset, scindex);
		}
		return ninstance;
	}

	/**
	 * Finds the slot of childIndex's ID in an object array by scanning its elements. Returns the
	 * first matching slot, or -1 when absent; throws for anything that is not an object array.
	 */
	public int getObjectArrayIndexFromIndex(int index, int childIndex) throws Exception {
		if (index < 0) {
			System.out.println("index is negative " + index);
			return -1;
		}
		long offset = objectLocation[index];
		in.seek(offset);
		// read sub tag
		int sTag = in.readu1();
		if (sTag == objectArrayDumpTag) {
			// Object Array Dump
			long id = getAddressFromIndex(childIndex);
			if (id != 0) {
				return getObjectArrayIndexFromOffset(offset, id);
			}
		} else {
			throw new Exception("Not an object array");
		}
		return -1;
	}

	/**
	 * segmentOffSet + 5 + idSize is the element count, after the sub-tag, the ID and the u4
	 * serial. The array class ID follows and is skipped.
	 */
	public int getObjectArrayIndexFromOffset(long segmentOffSet, long id) throws Exception {
		segmentOffSet += 5 + idSize;
		in.seek(segmentOffSet);
		int nElement = (int) in.readu4();
		segmentOffSet += 4 + idSize;// cls ID
		in.skipBytes(idSize); // skip array class ID
		if (nElement > 0) {
			for (int i = 0; i < nElement; i++) {
				long id2 = getID(in);
				if (id == id2) {
					return i;
				}
				segmentOffSet += idSize;
			}
			return -1;
		}
		return -1;
	}

	public long getAddressFromIndex(int index) {
		return objectID[index];
	}

	public java.lang.Object getContentFromID(long oID, int startIndex, int amount) throws Exception {
		int index = getObjectIndex(oID);
		if (index < 0) {
			System.out.println("gcfID index not found for 0x" + Long.toHexString(oID) + ":" + oID);
			return null;
		}
		return getContentFromIndex(index, startIndex, amount);
	}

	/**
	 * Same dispatch as getContentFromIndex(int), but arrays are paged; classes and instances come
	 * back whole.
	 */
	public java.lang.Object getContentFromIndex(int index, int startIndex, int amount) throws Exception {
		if (index < 0) {
			System.out.println("index is negative " + index);
			return null;
		}
		long offset = objectLocation[index];
		in.seek(offset);
		// read sub tag
		int sTag = in.readu1();
		switch (sTag) {
		case classDumpTag:// class Dump
			return getClassDump(index, offset);
		case instanceDumpTag:// instance Dump
			return getInstanceDump(index, offset);
		case objectArrayDumpTag:// Object Array Dump
			return getObjectArray(offset, startIndex, amount);
		case primitiveArrayTag:// primitive Array Dump
			return getPrimitiveArray(offset, startIndex, amount);
		}
		return null;
	}

	/**
	 * Paged read of element IDs. It skips the element count, the array class ID and startIndex
	 * IDs, then returns at most size IDs, null IDs included. Returns null for an empty array or a
	 * start past the end.
	 */
	public ArrayList getObjectArray(long segmentOffSet, int startIndex, int size) throws Exception {
		segmentOffSet += 5 + idSize;
		in.seek(segmentOffSet);
		int nElement = (int) in.readu4();
		segmentOffSet += 4 + idSize;// cls ID
		in.skipBytes(idSize); // skip array class ID
		if (nElement > 0) {
			ArrayList<Long> r = new ArrayList<>();
			if (startIndex != 0) {
				segmentOffSet += startIndex * idSize;
				in.skipBytes(idSize * startIndex);
			}
			for (int i = startIndex; i < nElement; i++) {
				long id = getID(in);
				r.add(id);
				if (r.size() >= size) {
					break;
				}
				segmentOffSet += idSize;
			}
			if (r.size() > 0) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Paged read. Elements before startIndex are stepped over without being kept, and reading
	 * stops once size elements are collected. Example: startIndex 100 and size 50 return elements
	 * 100 to 149, or fewer at the end of the array. Each element is read after its own seek, so
	 * the reader position never drifts.
	 */
	public java.lang.Object getPrimitiveArray(long segmentOffSet, int startIndex, int size) throws Exception {
		segmentOffSet += 5 + idSize;
		in.seek(segmentOffSet);
		int nElement = (int) in.readu4();
		if (nElement <= 0) {
			return null;
		}
		segmentOffSet += 4;
		int fieldType = in.readu1();
		int fieldSize = getTypeSize(fieldType);
		segmentOffSet += 1;
		ArrayList<java.lang.Object> array = new ArrayList<>();
		for (int i = 0; i < nElement; i++) {
			in.seek(segmentOffSet);
			if (fieldType == 6) {
				// float
				if (i >= startIndex) {
					array.add(in.getu4float());
				}
				segmentOffSet += 4;
			} else if (fieldType == 7) {
				if (i >= startIndex) {
					array.add(in.getu8double());
				}
				segmentOffSet += 8;
			} else {
				if (fieldSize == 8) {
					if (i >= startIndex) {
						array.add(in.readu8());
					}
					segmentOffSet += 8;
				} else if (fieldSize == 4) {
					if (i >= startIndex) {
						array.add(in.readu4());
					}
					segmentOffSet += 4;
				} else if (fieldSize == 2) {
					if (i >= startIndex) {
						array.add(in.readu2());
					}
					segmentOffSet += 2;
				} else {
					if (i >= startIndex) {
						array.add(in.readu1());
					}
					segmentOffSet += 1;
				}
			}
			// read only the requested amount
			if (array.size() >= size) {
				break;
			}
		}
		int length = array.size();
		switch (fieldType) {
		case 4:
			ArrayList<Boolean> c = new ArrayList<>();
			for (int i = 0; i < length; i++) {
				c.add(((Integer) array.get(i)) != 0);
			}
			return c;
		case 5:
			// char
			ArrayList<Character> d = new ArrayList<>();
			for (int i = 0; i < length; i++) {
				if (array.get(i) instanceof Integer) {
					d.add((char) (((Integer) array.get(i)).intValue()));
				} else {
					d.add((char) (((Long) array.get(i)).intValue()));
				}
			}
			return d;
		case 6:
			ArrayList<Float> e = new ArrayList<>();
			for (int i = 0; i < length; i++) {
				e.add((Float) array.get(i));
			}
			return e;
		case 7:
			ArrayList<Double> f = new ArrayList<>();
			for (int i = 0; i < length; i++) {
				f.add((Double) array.get(i));
			}
			return f;
		case 8:
			ArrayList<Byte> g = new ArrayList<>();
			for (int i = 0; i < length; i++) {
				g.add((byte) ((Integer) array.get(i)).intValue());
			}
			return g;
		case 9:
			ArrayList<Short> h = new ArrayList<>();
			for (int i = 0; i < length; i++) {
				h.add((short) ((Integer) array.get(i)).intValue());
			}
			return h;
		case 10:
			ArrayList<Integer> i = new ArrayList<>();
			for (int j = 0; j < length; j++) {
				i.add(((Long) array.get(j)).intValue());
			}
			return i;
		case 11:
			ArrayList<Long> k = new ArrayList<>();
			for (int j = 0; j < length; j++) {
				k.add((long) array.get(j));
			}
			return k;
		}
		System.out.println("object is not expected in primitive array");
		return null;
	}

	public int getDumpTypeFromID(long oID) throws Exception {
		int index = getObjectIndex(oID);
		if (index < 0) {
			System.out.println("gdtfi index not found for 0x" + Long.toHexString(oID) + ":" + oID);
			return -1;
		}
		return getDumpTypeFromIndex(index);
	}

	public int getDumpTypeFromIndex(int index) throws Exception {
		if (index < 0) {
			System.out.println("index is negative " + index);
			return -1;
		}
		long offset = objectLocation[index];
		in.seek(offset);
		// read sub tag
		return in.readu1();
	}

	public int getLength(int index) throws Exception {
		if (index < 0) {
			System.out.println("index is negative " + index);
			return -1;
		}
		long offset = objectLocation[index];
		in.seek(offset);
		// read sub tag
		int sTag = in.readu1();
		switch (sTag) {
		case objectArrayDumpTag:// Object Array Dump
			return getObjectArrayLength(offset);
		case primitiveArrayTag:// primitive Array Dump
			return getPrimitiveArrayLength(offset);
		}
		return -1;
	}

	public int getLength(long oID) throws Exception {
		int index = getObjectIndex(oID);
		if (index < 0) {
			System.out.println("gl index not found for 0x" + Long.toHexString(oID) + ":" + oID);
			return -1;
		}
		return getLength(index);
	}

	public long getRetainSize(int index) {
		return retained[index];
	}

	/**
	 * Wildcard query. Dots become "\/" before '*' becomes ".*", so the dots the wildcard
	 * introduces are not turned into slashes. Brackets are escaped so array names match literally.
	 * Example: "java.util.Hash*" becomes "java\/util\/Hash.*" and matches "java/util/HashMap".
	 */
	public java.lang.Object get(Object o) {
		if (o instanceof String) {
			String str = (String) o;
			if (str.contains("*")) {
				str = str.replaceAll("\\.", "\\\\/");
				str = str.replaceAll("\\*", ".*");
				str = str.replaceAll("\\[", "\\\\[");// in Java, [ should be escaped at runtime
				str = str.replaceAll("\\]", "\\\\]");
				return getObjectIDByRegex(str);
			}
			return getObjectIDByName(str);
		}
		return new JavaObject(this, o);
	}

	/**
	 * Returns the indexes of all non-class objects whose class name matches, or null when none
	 * does.
	 */
	private java.lang.Object getObjectIDByRegex(String regex) {
		// find class serial number
		ArrayList<Integer> b = getClassSerialNumberFromRegex(regex);
		if (b != null && b.size() > 0) {
			ArrayList<Integer> a = new ArrayList<>();
			if (classSerialNumberInt != null) {
				for (int i = 0; i < classSerialNumberInt.length; i++) {
					if ((flags[i] & ISCLASS) != ISCLASS && (b.contains(classSerialNumberInt[i] + (int) minClassSerialNumber))) {
						a.add(i);
					}
				}
			} else {
				for (int i = 0; i < classSerialNumberShort.length; i++) {
					if (((flags[i] & ISCLASS) != ISCLASS) && (b.contains((classSerialNumberShort[i] & U2MASK) + (int) minClassSerialNumber))) {
						a.add(i);
					}
				}
			}
			if (a.size() > 0) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Returns the class object index of the first class with this name, or -1.
	 */
	public int getClassIndexFromName(String name) {
		if (name.contains(".")) {
			name = name.replace('.', '/');
		}
		for (int i = 0; i < classStringIndex.length; i++) {
			int index = classStringIndex[i];
			if (name.equals(stringArray[index])) {
				return classObjectIndex[i];
			}
		}
		return -1;
	}

	public ArrayList getObjectIDByName(String name) {
		// supports class name ("class ..."), primitive array name and instance class name
		int classSerialNumber;
		// Whitespace is removed before the prefix is cut. "class java.lang.String" becomes
		// "classjava/lang/String", and substring(5) leaves "java/lang/String". "CLASS " has the
		// same length, so it is cut the same way.
		if (name.startsWith("class ") || name.startsWith("CLASS ")) {
			name = name.replaceAll("\\s+", "");
			if (name.contains(".")) {
				name = name.replace('.', '/');
			}
			name = name.substring(5);
			// find the stringID for the class name
			ArrayList<Integer> a = new ArrayList<>();
			for (int i = 0; i < classStringIndex.length; i++) {
				int index = classStringIndex[i];
				if (name.equals(stringArray[index])) {
					a.add(classObjectIndex[i]);
				}
			}
			if (a.size() > 0) {
				return a;
			}
		} else {
			int p = isPrimitiveName(name);
			if (p >= 0) {
				// isPrimitiveName returns 0 to 7 in the order of the type codes 4 to 11, so p + 4
				// is the element type stored for primitive arrays. Example: "int[]" or "[I" gives
				// 6, which is type 10.
				int index = p + 4;
				ArrayList<Integer> a = new ArrayList<>();
				if (classSerialNumberInt != null) {
					for (int i = 0; i < classSerialNumberInt.length; i++) {
						if ((flags[i] & ISPARRAY) == ISPARRAY && ((flags[i] & FINALIZER) != FINALIZER)
								&& (index == classSerialNumberInt[i])) {
							a.add(i);
						}
					}
				} else {
					for (int i = 0; i < classSerialNumberShort.length; i++) {
						if (((flags[i] & ISPARRAY) == ISPARRAY) && ((flags[i] & FINALIZER) != FINALIZER)
								&& (index == (classSerialNumberShort[i] & U2MASK))) {
							a.add(i);
						}
					}
				}
				if (a.size() > 0) {
					return a;
				}
			} else {
				classSerialNumber = getClassSerialNumberFromString(name);
				if (classSerialNumber >= 0) {
					ArrayList<Integer> a = new ArrayList<>();
					if (classSerialNumberInt != null) {
						for (int i = 0; i < classSerialNumberInt.length; i++) {
							if (classSerialNumber == classSerialNumberInt[i] + (int) minClassSerialNumber) {
								a.add(i);
							}
						}
					} else {
						for (int i = 0; i < classSerialNumberShort.length; i++) {
							if (classSerialNumber == (classSerialNumberShort[i] & U2MASK) + (int) minClassSerialNumber) {
								a.add(i);
							}
						}
					}
					if (a.size() > 0) {
						return a;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Uses matches(), so the pattern must cover the whole class name. Serials are returned as
	 * minClassSerialNumber + i; null when nothing matches.
	 */
	public ArrayList<Integer> getClassSerialNumberFromRegex(String string) {
		ArrayList<Integer> r = new ArrayList<>();
		Pattern pattern = Pattern.compile(string);
		for (int i = 0; i < classStringIndex.length; i++) {
			int index = classStringIndex[i];
			if (pattern.matcher(stringArray[index]).matches()) {
				r.add((int) (minClassSerialNumber + i));
			}
		}
		if (r.size() > 0) {
			return r;
		}
		return null;
	}

	/**
	 * Follows System.props to its table array and reads the key and value of each entry, following
	 * each bucket's chain through next. Before Java 9 props is a Hashtable whose entries hold key
	 * and value; since then its entries are in map, a ConcurrentHashMap whose nodes hold key and
	 * val. A pair is kept only when both have text. Returns null when the class, a field or every
	 * entry is missing.
	 */
	public HashMap<String, String> getSystemProperties() throws Exception {
		HeapDump2 heapDump = this;
		// find System Props Class
		int index = heapDump.getClassIndexFromName("java.lang.System");
		// get prop field ID
		if (index >= 0) {
			java.lang.Object props = heapDump.getField(index, "props");
			if (props != null && props instanceof Long) {
				java.lang.Object concurrentMap = heapDump.getField((long) props, "map");
				if (concurrentMap instanceof Long && (long) concurrentMap != 0) {
					props = concurrentMap;
				}
				java.lang.Object table = heapDump.getField((long) props, "table");
				if (table != null && table instanceof Long) {
					// table is java/util/Hashtable#Entry[] or java/util/concurrent/ConcurrentHashMap#Node[]
					java.lang.Object oa = heapDump.getContent((long) table);
					if (oa != null && oa instanceof ArrayList) {
						ArrayList al = (ArrayList) oa;
						HashMap<String, String> map = new HashMap<>();
						for (java.lang.Object a : al) {
							while (a instanceof Long && (long) a != 0) {
								java.lang.Object key = heapDump.getField((long) a, "key");
								java.lang.Object value = heapDump.getField((long) a, "value");
								if (value == null) {
									value = heapDump.getField((long) a, "val");
								}
								String k = (key instanceof Long && (long) key != 0) ? getStringText((long) key) : null;
								String v = (value instanceof Long && (long) value != 0) ? getStringText((long) value) : null;
								if (k != null && v != null) {
									map.put(k, v);
								}
								a = heapDump.getField((long) a, "next");
							}
						}
						if (map.size() > 0) {
							return map;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The text of the String with this ID. Before Java 9 its value is a char[]; since then it is a
	 * byte[] with a coder: 0 is LATIN1, one byte a char, and 1 is UTF16, two bytes a char in the
	 * dumping machine's byte order, which StringUTF16.HI_BYTE_SHIFT tells (8 on big-endian).
	 * Returns null when the String has no value.
	 */
	public String getStringText(long id) throws Exception {
		java.lang.Object value = getField(id, "value");
		if (!(value instanceof Long) || (long) value == 0) {
			return null;
		}
		boolean asString = showAsString;
		showAsString = true;
		java.lang.Object text = getContent((long) value);
		showAsString = asString;
		if (text instanceof byte[]) {
			if (!Long.valueOf(1).equals(getField(id, "coder"))) {
				return new String((byte[]) text, StandardCharsets.ISO_8859_1);
			}
			int utf16 = getClassIndexFromName("java.lang.StringUTF16");
			boolean bigEndian = utf16 >= 0 && Long.valueOf(8).equals(getField(utf16, "HI_BYTE_SHIFT"));
			return new String((byte[]) text, bigEndian ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_16LE);
		}
		// an empty char[] reads as null
		return text == null ? "" : (String) text;
	}

}
