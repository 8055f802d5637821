/*
 * Loads a binary HPROF heap dump into in-memory tables and answers queries about it by seeking
 * back into the file. readHeader reads the preamble, sets the id size and creates the id maps.
 * parse, or a ParserTask, then walks the 9-byte-headed records. These fill the string and
 * class-name tables and give each object id a dense int index, with its record offset, class index
 * and referenced indexes. Every LOAD CLASS record must come before the first heap segment, because
 * the per-class arrays are sized from their count. Accessors reread records through
 * fileOffsetArray, and dfs turns reference lists into retained sizes.
 */
package com.ralnoro.jinwoo.heapdump;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.JFrame;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Reads an HPROF heap dump: a NUL-terminated format name, the id size and a timestamp, then tagged
 * records.
 *
 * Walks HPROF records, counts instance, object-array and primitive-array dumps, and passes each
 * class dump's id, super id and instance size to setClass.
 */
// Reads class, instance and array records from the heap dump file and turns
// field and element data into values.
public class HeapDump {

	/**
	 * Filled from the dumped java.lang.System properties once the parse task succeeds. It stays
	 * null when that script lookup throws or finds no entries.
	 */
	Map<String, String> systemProperties = null;
	
	public static final String javaLangSystem = "java.lang.System";
	
	/**
	 * Logger for this class. The parsing and printing code here writes to standard output directly
	 * instead.
	 */
	private static final Logger log = Logger.getLogger(HeapDump.class.getName());

	/**
	 * Largest unsigned 32-bit value. addString compares the running string count against it to
	 * decide whether the count still fits the int form that getStringIndex masks back to unsigned.
	 */
	public static final long maxInteger = 0xFFFFFFFFL;

	/**
	 * Sub-record tag of a primitive array dump inside a heap dump segment. The three other dump
	 * tags are 0x20 for a class dump, 0x21 for an instance dump and 0x22 for an object array dump.
	 */
	public static final int primitiveArrayTag = 0x23;
	public static final int maxShort = 0xFFFF;
	public static final long maskInteger = 0xFFFFFFFFL;
	public static final int maskShort = 0xFFFF;

	/**
	 * When true, char arrays decoded by getPrimitiveArray and getPrimitiveArrayOld come back as a
	 * String. When false they come back as a char[].
	 */
	public boolean showAsString = true;

	// Data structures for arrays
	ArrayList<Long> rootList = new ArrayList<>();
	/**
	 * Maps object index to class index.
	 */
	// object index --> class index (for a class: its super class index)
	HashMap instanceClassIndexArray = new HashMap<>(); //contains either class index or index of super class. when class itself, value is -1
	/**
	 * Maps object index to the indices it references.
	 * Maps object index to an int[] of referenced object indexes.
	 */
	// index --> array(refer to=index, refer to=index, ..);
	HashMap referenceArray = new HashMap<>(); //contains each object reference
	ArrayList stringArray = new ArrayList<>();
	/**
	 * Class index to the string index of that class's name, as set by addClass. The list position
	 * always equals the class index, because addClass appends or overwrites at nClassDump.
	 */
	ArrayList classStringIndexArray= new ArrayList<>();
	/**
	 * Class serial number from a LOAD CLASS record to the class index it was given. Stack frame
	 * records name their class only by serial number, so the frame printers go through this map.
	 */
	HashMap classSerialNumberArray = new HashMap<>();

	/**
	 * Object index to the Long file offset of that object's sub-record tag byte. Created only by
	 * the File constructor; every content accessor reads the tag there to decide how to decode the
	 * record.
	 */
	HashMap fileOffsetArray = null;

	/**
	 * Array index to a byte-size estimate. An object array gets count*idSize + idSize + 8, so 10
	 * references with 8-byte ids give 96; a primitive array gets its data bytes + idSize + 8.
	 * Arrays with no data get no entry.
	 */
	HashMap<Integer, Long> primitiveArrayobjectArraySizeTempMap = new HashMap<>();

	// Frames for locals
	HashMap<Long, StackFrame> stackFrameMap = new HashMap<>();
	/**
	 * Keyed by thread serial number rather than trace serial. This lets JAVA FRAME and JNI LOCAL
	 * roots, which carry only a thread serial, attach their objects to the right trace.
	 */
	HashMap<Long, StackTrace> stackTraceMap = new HashMap<>();

	/**
	 * Class name, with '/' as package separator or in the translated array form such as int[], to
	 * class index. The name lookups replace '.' with '/' before reading it.
	 */
	HashMap<String, Integer> classNameMap = new HashMap<>();

	// Roots
	ArrayList<RootThreadObject> rootThreadObjects = new ArrayList<>();

	/**
	 * Sub-record tags compared against the byte at a stored file offset to pick the decoder for
	 * that record.
	 */
	private static final int instanceDumpTag = 0x21;
	private static final int classDumpTag = 0x20;
	public static final int objectArrayDumpTag = 0x22;

	/**
	 * Descriptor prefixes that translateArrayCode scans in this order. Slots 0 to 7 line up with
	 * arrayValue and arrayClassIndex; slot 8 marks object arrays, whose element class name is cut
	 * out of the descriptor.
	 */
	private static String[] arrayCode = { "[Z", "[C", "[F", "[D", "[B", "[S", "[I", "[J", "[L" };

	/**
	 * Bits of flags[] as dfs uses them: VISITED is 1, COUNTED 2 and HASPARENT 4. dfs and
	 * getSumOfChildren test the literal values, so changing a constant here does not change them.
	 */
	static final byte VISITED = 1;
	static final byte COUNTED = 2;
	static final byte HASPARENT = 4;
	static final byte SORTED = 8;


	/**
	 * Turns a Java-style array name into the slot of its element type in arrayValue, which is the
	 * HPROF basic type minus 4. "int[]" strips to "int" and gives 6, for basic type 10. A name
	 * without a trailing [], shorter than three characters, null or with a non-primitive element
	 * gives -1.
	 */
	public int getPrimitiveArrayType(String typeName) {
		int length = typeName == null ? 0 : typeName.length();
		if (typeName != null && length > 2) {
			if (typeName.endsWith("[]")) {
				String baseType = typeName.substring(0, length - 2);
				for (int i = 0; i < arrayValue.length; i++) {
					if (arrayValue[i].equals(baseType)) {
						return i;
					}
				}

				return -1;
			}
		}

		return -1;
	}

	/**
	 * Element type names, indexed by HPROF basic type minus 4, so getType(10) yields "int" and
	 * getType(4) yields "boolean". The empty last entry pairs with the [L code, for which
	 * translateArrayCode takes the class name from the descriptor instead.
	 */
	private static String[] arrayValue = { "boolean", "char", "float", "double", "byte", "short", "int", "long", "" };

	/**
	 * Static, so it is shared by every HeapDump.
	 * Static, so it is shared by every HeapDump instance.
	 */
	private static int[] arrayClassIndex = { -1, -1, -1, -1, -1, -1, -1, -1 }; //array class index;

	/**
	 * Per class index, the instance size from its class dump, stored as int and read back
	 * unsigned. Its length equals nClassDump and marks the boundary between class and object
	 * indexes: getObjectName and getSize treat lower indexes as classes.
	 */
	private int[] classInstanceSize = null;

	/**
	 * Per class index, the byte estimate computed while parsing the class dump. getSize returns it
	 * for class indexes; the passes that call setClass with 0 leave it at 0.
	 */
	private int[] classSize = null;

	/**
	 * Per class index, the byte offsets within instance data of that class's own reference fields,
	 * or null when it has none. Readers mask each short with 0xFFFF, so offsets up to 65535
	 * survive the narrow type.
	 */
	private short[][] classInstanceReferenceOffset = null; //class to contain instance field offset that are reference types

	/**
	 * Retained size per object index. getSize reads it back for objects whose class instance size
	 * is 0.
	 */
	long[] retained;
	/**
	 * Per object index, the VISITED, COUNTED and HASPARENT bits that dfs and getSumOfChildren set
	 * and test.
	 */
	byte flags[];
	int rootIndex[];

	/**
	 * Incremented by dfs for every child it pushes onto its stack.
	 */
	int numberOfRoot;

	boolean debug = false;

	/**
	 * Boxes a raw field value by its HPROF basic type: 4 boolean, 5 char, 6 float from int bits, 7
	 * double from long bits, 8 byte, 9 short, 10 int, 11 long. Any other type, 2 in practice, is
	 * an object id and becomes an Index holding its dense index and the id.
	 */
	public Object getObject(int type, long value) {

		switch (type) {

		case 10:
			return (int) value;
		case 11:
			return value;
		case 6:
			return Float.intBitsToFloat((int) value);
		case 7:
			return Double.longBitsToDouble(value);
		// Only exactly 1 is true; a stored byte of 2 gives false.
		case 4:
			if (value == 1) {
				return new Boolean(true);
			} else {
				return new Boolean(false);
			}
		case 5:
			return (char) value;
		case 8:
			return (byte) value;
		case 9:
			return (short) value;

		default:
			// An id that is not in objectMap makes getObjectIndex return -1, and a map value of
			// the wrong type makes it throw. Either way a stack trace is printed and the caller
			// gets null.
			int index = -1;
			try {
				index = getObjectIndex(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (index < 0) {
				try {
					throw new Exception("No index:" + index);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			return new Index(index, value);
		}

	}

	/**
	 * Name of an HPROF basic type: 2 is "Object" and 4 to 11 map through arrayValue, so 7 gives
	 * "double". Codes below 4 other than 2 fall outside arrayValue.
	 */
	public String getType(int type) {

		if (type == 2) {
			return "Object";
		} else {
			return arrayValue[type - 4];
		}

	}

	/**
	 * Object id, boxed as Long, to dense index, boxed as Integer; created by readHeader. As a
	 * LinkedHashMap it iterates in first-sighting order, so the nClassDump entries added from LOAD
	 * CLASS records come first, which printClass relies on.
	 */
	LinkedHashMap objectMap; //objectID, objectIndex
	/**
	 * String id to string index; created by readHeader. addString drops strings while it is still
	 * null.
	 */
	private LinkedHashMap stringMap; //objectID, index
	/**
	 * Reader over the dump file. It also holds the id size read from the header, which every
	 * offset calculation here depends on.
	 */
	BufferedFileReader br;
	private long timestamp;
	//temporary
	short tempShort[];
	private boolean cancelled;
	/**
	 * Index to object id, the inverse of objectMap, built once by initAddressArray. It stays null
	 * until then, so getAddressFromIndex cannot be used before it.
	 */
	volatile long addressArray[];

	/**
	 * Running count of root sub-records met while parsing; the reference pass counts only thread
	 * object roots.
	 */
	int root = 0;

	public File file;

	/**
	 * Dump path that only main opens.
	 */
	static String fileName = "C:\\dev\\heapdump\\heapdump-localVariable.hprof";

	/**
	 * Leaves the reader, offset table and maps unset; only the File constructor prepares an
	 * instance for reading a dump.
	 */
	public HeapDump() {
	}

	/**
	 * Opens the reader on the absolute path and creates the offset table. readHeader must run
	 * next, to set the id size and create objectMap and stringMap before any record is parsed.
	 */
	public HeapDump(File file) {
		this.file = file;
		br = new BufferedFileReader(file.getAbsolutePath());
		fileOffsetArray = new HashMap();
	}


	public Object setObjectIndexOLD(long id, long index) {

		Object v = null;

		if (index >= 0) {

			if (br.idSize == 8) {
				v = objectMap.get(id);
				if (v != null) {
					return v;
				}
				objectMap.put(id, (int) index);
			} else {
				v = objectMap.get((int) id);
				if (v != null) {
					return v;
				}
				objectMap.put((int) id, (int) index);
			}

		}
		return null;
	}


	/**
	 * Reads addressArray, which initAddressArray has to fill first.
	 */
	public long getAddressFromIndex(int index) {

		return addressArray[index];
	}


	/**
	 * Builds the index-to-id array once, sized by the number of ids known at that moment. Entries
	 * no id maps to stay 0, as do indexes at or beyond that size. Later calls return at once, so
	 * ids added afterwards are not reflected.
	 */
	public void initAddressArray() {
		if (addressArray == null) {
			addressArray = new long[objectMap.size()];
			Set<Map.Entry<Long, Number>> set = objectMap.entrySet();
			for (Map.Entry<Long, Number> entry : set) {
				Object v = entry.getValue();
				if (v != null && v instanceof Number) {
					int idx = ((Number) v).intValue();
					if (idx >= 0 && idx < addressArray.length) {
						addressArray[idx] = entry.getKey();
					}
				}
			}
		}
	}

	public static <T, E> T getKeyByValueOLD(Map<T, E> map, E value) {
		for (Map.Entry<T, E> entry : map.entrySet()) {
			System.out.println("getKeyByValue() GET RID OF THIS METHOD");
			if (Objects.equals(value, entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Dense index of an object id, or -1 when the id is absent. The key is boxed as Long in both
	 * branches, matching setObjectIndex. A value that is not an Integer throws.
	 */
	public int getObjectIndex(long id) throws Exception {

		Object result = null;

		if (br.idSize == 8) {
			result = objectMap.get(id);
		} else {
			result = objectMap.get(id);
		}

		if (result == null) {
			return -1;
		}
		if (result instanceof Integer) {
			return (int) (((Integer) result).intValue() & 0xFFFFFFFFL);
		} else {
			throw new Exception("Invalid type for objectMap");
		}
	}


	/**
	 * For a class index, instanceClassIndexArray holds the superclass index, with -1 for none, so
	 * the value is returned as is or as -1. An unmapped index fails when the null value is
	 * unboxed.
	 */
	public long getSuperclassIndex(long index) throws Exception {
		int scindex = ((Integer) instanceClassIndexArray.get((int) index)).intValue();
		if (scindex >= 0) {
			return scindex;
		}
		return -1;
	}

	/**
	 * Returns "unknown" for an id with no index; otherwise names it through getObjectName.
	 */
	public String getObjectNameFromID(long id) throws Exception {
		long index = getObjectIndex(id);
		if (index == -1) {
			return "unknown";
		}
		return getObjectName(index);
	}

	/**
	 * Indexes from classInstanceSize.length up are objects and are named by their class. An
	 * unmapped object gives "unknown" and a class index of -1 gives "NoClassFor:" plus the index.
	 * Lower indexes are classes and are named directly, so a class reports its own name, not its
	 * superclass.
	 */
	public String getObjectName(long index) throws Exception {

		if (index >= classInstanceSize.length) {
			Object o = instanceClassIndexArray.get((int) index);
			if (o == null) {
				return "unknown";
			}
			int cIndex = ((Integer) instanceClassIndexArray.get((int) index)).intValue();
			if (cIndex == -1) {
				return "NoClassFor:" + index;
			}
			return getClassName(cIndex);
		}

		return getClassName((int) index);
	}

	/**
	 * Number of LOAD CLASS records accepted so far, which is also the next class index and, later,
	 * the size of the per-class arrays.
	 */
	private int nClassDump = 0; //# of classes printed by printClass()
	private long nInstanceDump = 0;
	/**
	 * Next free dense index. addClass advances it together with nClassDump, so object indexes
	 * start right after the class indexes.
	 */
	private long nDump = 0;
	private long nObjectArrayDump = 0;
	private long nPrimitiveArrayDump = 0;

	public void addClass(long cid, long sid, long classSerialNumber) throws Exception {
		System.out.println("classSerialNumber:"+classSerialNumber);
		classSerialNumberArray.put((int)classSerialNumber, nClassDump);
		
		if (setObjectIndex(cid, nClassDump) != null) {
			return;
		}

		int index = (int) getStringIndex(sid);
		translateArrayCode(index, nClassDump);

		// Appends when the list is exactly as long as the class count and overwrites the slot
		// otherwise, so list position and class index stay equal.
		if (classStringIndexArray.size() == nClassDump) {
			classStringIndexArray.add(index);
		} else {
			classStringIndexArray.set(nClassDump, index);
		}
		classNameMap.put((String) stringArray.get(index), nClassDump);

		nClassDump++;
		nDump++;

	}

	/**
	 * Prints whether a class name is known. Dots are turned into / because class names are stored
	 * with / as separator, so "java.lang.String" and "java/lang/String" find the same class.
	 */
	public void findClass(String className) {

		Integer index = classNameMap.get(className.replace('.', '/'));
		if (index != null) {
			String name = null;
			try {
				name = getClassName(index);
			} catch (Exception e) {
				e.printStackTrace();
			}

			System.out.println("Found " + name);
		} else {
			System.out.println(className + " not found.");
		}

	}

	/**
	 * Same lookup as findClass, returning the class index or -1. "java.lang.String" is looked up
	 * as "java/lang/String".
	 */
	public int getClassIndexFromName(String className) {

		Integer index = classNameMap.get(className.replace('.', '/'));
		if (index != null) {
			return index.intValue();

		}
		return -1;
	}

	/**
	 * Count of STRING records kept, which is also the next string index.
	 */
	private long nStringDump = 0;

	/**
	 * Assigns the next string index to a string id and appends the text, so string index and
	 * stringArray position stay equal. Counts up to 0xFFFFFFFF are stored as int; values past
	 * Integer.MAX_VALUE wrap negative and getStringIndex masks them back. 3000000000 is stored as
	 * -1294967296 and read back as 3000000000.
	 */
	public void addString(long id, String s) {
		if (stringMap == null) {
			return;
		}
		if (debug) {

			System.out.println("STRING ID:" + id);
		}
		if (br.idSize == 8) {
			if (nStringDump <= maxInteger) {
				stringMap.put(id, (int) nStringDump);
			} else {
				stringMap.put(id, nStringDump);
			}

		} else {

			if (nStringDump < maxInteger) {
				stringMap.put(id, (int) nStringDump);
			} else {
				stringMap.put(id, nStringDump);
			}
		}
		nStringDump++;

		try {
			stringArray.add(s);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Text of a string id, or null when the id has no STRING record.
	 */
	public String getString(long id) throws Exception {
		long sIndex = getStringIndex(id);
		if (sIndex == -1) {
			return null;
		}
		return (String) stringArray.get((int) sIndex);
	}

	/**
	 * Reads the preamble as readHeader does, but keeps the timestamp local and creates no maps,
	 * then hands the first record's offset to run1.
	 */
	private void read() {

		if (br.buffer != null) {
			int i = 0;
			int b;

			int limit = br.buffer[0].limit();

			// Stops at the NUL that ends the format name, or once the index passes the first
			// buffer's limit; i ends one past the NUL. For an 18-character name the NUL sits at 18
			// and i becomes 19. The id size is then read at 19, the timestamp halves at 23 and 27,
			// and records start at 31.
			while (((b = br.getu1(i++)) != 0) && (i <= limit))
				;

			if (i > 0) {

				br.fillBufferFromByteArray(0, i);

				// Length i - 1 leaves the NUL out of the name.
				String formatName = new String(br.byteBuffer, 0, i - 1);

				System.out.println(formatName);

				br.idSize = (int) br.getu4(i);

				System.out.println("id size:" + br.idSize);

				// The timestamp is two 4-byte halves, high first, of milliseconds since the epoch.
				long hims = br.getu4(i + 4);

				long loms = br.getu4(i + 8);

				// Timestamp in ms
				long ts = (hims & 0xFFFFFFFF) << 32 | (loms & 0xFFFFFFFF);

				System.out.println("TS : " + new Date(ts));

				// Now read records

				long os = i + 12;

				run1(os);
			}

		}

	}

	/**
	 * Every top-level record has a 9-byte header: a tag byte, a 4-byte time offset and a 4-byte
	 * body length. The next record therefore starts body length + 9 bytes on; a record at 31 with
	 * a 100-byte body moves the walk to 140.
	 */
	public void run1(long os) {

		long read = 0;

		while (os < br.channelSize) {
			read = readRecord(os);
			os += (read + 9);
		}

	}


	/**
	 * Loads one record body into the reader's buffer and, for HEAP DUMP (0x0C) and HEAP DUMP
	 * SEGMENT (0x1C), steps through its sub-records, only printing where each starts. Each branch
	 * adds that sub-record's size computed from br.idSize. The body length is returned for run1.
	 */
	public long readRecord(long offset) {

		int tag = br.getu1(offset);

		long size = br.getu4(offset + 5);

		br.fillBufferFromByteArray(offset + 9, (int) size);

		System.out.println(offset + ":tag:" + Long.toHexString(tag) + " length:" + size);

		if (tag == 0xC || tag == 0x1C) {

			int offSet = 0;

			// Offsets in this loop are relative to the buffered body, starting at 0, not to the
			// file.
			while (offSet < size) {

				int sTag = br.getu1FromBuffer(offSet);

				if (sTag == 0xFF) {
					// Skip Root
					System.out.println("Root Dump : " + offSet);
					offSet += 1 + br.idSize;

				} else if (sTag == 1) {
					// Skip JNI (GLOBAL)
					System.out.println("JNI G Dump : " + offSet);
					// JNI GLOBAL holds two ids: the object and the global reference.
					offSet += 1 + 2 * br.idSize;
				}

				else if (sTag == 2) {
					// Skip JNI (LOCAL)
					System.out.println("JNI L Dump : " + offSet);

					// JNI LOCAL: tag, object id, then a 4-byte thread serial and a 4-byte frame
					// number.
					offSet += 1 + 8 + br.idSize;

				} else if (sTag == 3) {
					// Skip Stack Frame
					System.out.println("Frame Dump : " + offSet);

					offSet += 1 + 8 + br.idSize;

				} else if (sTag == 4) {
					// Skip Native
					System.out.println("Native Dump : " + offSet);
					// NATIVE STACK: tag, object id and a 4-byte thread serial.
					offSet += 1 + 4 + br.idSize;

				} else if (sTag == 5) {

					offSet += 1 + br.idSize;

				} else if (sTag == 6) {
					// Skip Thread Block
					System.out.println("Thread Block Dump : " + offSet);
					offSet += 1 + 4 + br.idSize;

				} else if (sTag == 7) {
					// Skip Monitor
					System.out.println("Monitor Dump : " + offSet);
					offSet += 1 + br.idSize;

				} else if (sTag == 8) {
					// Skip Thread Object
					System.out.println("Thread Object Dump : " + offSet);
					// THREAD OBJECT: tag, thread object id, a 4-byte thread serial and a 4-byte
					// stack trace serial.
					offSet += 1 + 4 + 4 + br.idSize;

				} else if (sTag == classDumpTag) {

					// Class Dump
					System.out.println("Class Dump : " + offSet);

					offSet += 1;

					// The class id read here is not kept; this walk needs only the layout.
					br.getIDfromBuffer(offSet);

					// Fixed-size class header: seven ids and two 4-byte values
					offSet += br.idSize + 4;

					offSet += 6 * br.idSize + 4;

					// Each constant pool entry is a 2-byte pool index, a type byte and a value
					// whose width getSize gives for that type; with 8-byte ids an object entry
					// takes 2 + 1 + 8 = 11 bytes.
					int ncp = (int) br.getu2FromBuffer(offSet);

					offSet += 2;

					for (int i = 0; i < ncp; i++) {

						offSet += 2;
						int fieldType = br.getu1FromBuffer(offSet);
						int fieldSize = br.getSize(fieldType);
						offSet += 1 + fieldSize;
					}

					// Each static field is a name id, a type byte and a value of that type's
					// width.
					int nstatic = (int) br.getu2FromBuffer(offSet);
					offSet += 2;
					for (int i = 0; i < nstatic; i++) {
						offSet += br.idSize;
						int fieldType = br.getu1FromBuffer(offSet);
						int fieldSize = br.getSize(fieldType);
						offSet += 1 + fieldSize;
					}

					int ninstance = (int) br.getu2FromBuffer(offSet);

					offSet += 2;

					for (int i = 0; i < ninstance; i++) {
						// Instance field descriptors carry only a name id and a type byte, no
						// value, so each takes idSize + 1 bytes.
						offSet += br.idSize + 1;
					}

				}

				else if (sTag == instanceDumpTag) {

					// Instance Dump
					System.out.println("Instance Dump : " + offSet);

					br.getIDfromBuffer(offSet + 1);

					br.getIDfromBuffer(offSet + 5 + br.idSize);

					// Instance dump: tag, object id, 4-byte serial and class id, then the 4-byte
					// data length at 5 + 2*idSize. The data starts 9 + 2*idSize bytes in, so with
					// 8-byte ids and 24 data bytes the next sub-record is 25 + 24 = 49 bytes on.
					long iLength = br.getu4FromBuffer(offSet + 5 + (br.idSize * 2));

					offSet = (int) (offSet + 9 + (br.idSize * 2) + iLength);

					// END INSTANCE DUMP

				} else if (sTag == objectArrayDumpTag) {

					// Object Array Dump
					System.out.println("Object Array Dump : " + offSet);

					offSet += 1 + 4 + br.idSize;

					// Object array: the 4-byte count follows the tag, array id and serial; the
					// element class id and count element ids come after it.
					int nElement = (int) br.getu4FromBuffer(offSet);

					offSet += 4 + br.idSize + (nElement * br.idSize);

				} else if (sTag == primitiveArrayTag) {

					// Primitive Array Dump
					System.out.println("Primitive Array Dump : " + offSet);

					offSet += 1 + 4 + br.idSize;

					int nElement = (int) br.getu4FromBuffer(offSet);

					offSet += 4;

					// Element type byte; its width times the count is the data length, so 10 ints
					// take 40 bytes.
					int fieldType = br.getu1FromBuffer(offSet);

					offSet += 1 + (nElement * br.getSize(fieldType));

				}

			}
		}

		return size;

	}

	/**
	 * Parses the preamble, stores the id size in the reader and the timestamp here, and creates
	 * empty stringMap and objectMap. Returns the offset of the first record, or 0 when the reader
	 * has no buffer, which main treats as nothing to parse.
	 */
	int readHeader() {

		if (br.buffer != null) {
			int i = 0;
			int b;

			int limit = br.buffer[0].limit();

			while (((b = br.getu1(i++)) != 0) && (i <= limit))
				;

			if (i > 0) {

				br.fillBufferFromByteArray(0, i);

				String formatName = new String(br.byteBuffer, 0, i - 1);

				System.out.println(formatName);

				br.idSize = (int) br.getu4(i);

				System.out.println("id size:" + br.idSize);

				long hims = br.getu4(i + 4);

				long loms = br.getu4(i + 8);

				// Timestamp in ms
				timestamp = (hims & 0xFFFFFFFF) << 32 | (loms & 0xFFFFFFFF);

				System.out.println("TS : " + new Date(timestamp));

				// Created here so that addString and setObjectIndex have somewhere to write.
				// Reading a header again discards every id and string collected before.
				stringMap = new LinkedHashMap();

				if (br.idSize == 8) {
					objectMap = new LinkedHashMap();
				} else {
					objectMap = new LinkedHashMap();
				}

				return i + 12;

			}

		}
		return 0;

	}


	/**
	 * Walks every record from os to the end of the file without a progress task, building all
	 * tables through parseRecordDirect.
	 */
	void parse(long os) throws Exception {

		long read = 0;
		// Scratch buffer for class dumps, as ParserTask sets it.
		tempShort = new short[(0x7FFF)];

		while (os < br.channelSize) {
			try {

				read = parseRecordDirect(os, null, 0);

			} catch (Exception e) {
				e.printStackTrace();
				read = br.getu4d(os + 5);
			}
			// Same 9-byte header step as run1. An exception is printed and the walk goes on past
			// the failed record, by the body length in its header.
			os += (read + 9);

		}

	}

	/**
	 * Prints the own keys of the mirror's "2" member, the mirror's class name, and all of its own
	 * keys, non-enumerable ones included. It fails when "2" is missing or is not itself a script
	 * object.
	 */
	public void inspectO(ScriptObjectMirror mirror) {
		System.out.println("INSPECT:" + ((ScriptObjectMirror) mirror.get("2")).getOwnKeys(false) + ":" + mirror.getClassName() + ": "
				+ Arrays.toString(mirror.getOwnKeys(true)));

	}

	/**
	 * Prints the value's class and text and opens an empty tree table in a 300-pixel-high window.
	 * Because it creates a Stage, it has to be called on the JavaFX application thread.
	 */
	public void inspect(Object o) {

		System.out.println(o.getClass().getName());
		System.out.println(o);

		TreeTableView treeTable = new TreeTableView();
		VBox root = new VBox(treeTable);
		VBox.setVgrow(treeTable, Priority.ALWAYS);
		Scene scene = new Scene(root);
		Stage stage = new Stage();
		stage.setScene(scene);
		// Setting the title to Stage.
		stage.setTitle("Hello");

		// Displaying the contents of a scene
		stage.setHeight(300);
		stage.show();

	}

	int count=0;
	
	/**
	 * Shows a progress window owned by the main stage and parses on a background ParserTask, from
	 * the first record to the file size. When the task succeeds, the system properties are read,
	 * the retained-size pass is started and the main window shows this dump.
	 */
	void parse(long offset, Main main, File file) throws Exception {

		
		ProgressBar pb = new ProgressBar();

		VBox rootp = new VBox();
		rootp.setAlignment(Pos.CENTER);
		Stage stage = new Stage();
		Scene scene = new Scene(rootp);

		stage.initOwner(main.stage);

		stage.setScene(scene);
		// Setting the title to Stage.
		stage.setTitle(file.getAbsolutePath());

		// Displaying the contents of a scene
		stage.setHeight(300);
		stage.setWidth(800);
		Button cancelButton = new Button("Cancel");

		Label statusLabel = new Label();
		SimpleIntegerProperty ip = new SimpleIntegerProperty(0);
		// The label follows the bar's progress times 100, truncated to an int, so a progress of
		// 0.457 reads "45 %".
		ip.bind(pb.progressProperty().multiply(100));
		statusLabel.textProperty().bind(ip.asString().concat(" %"));
		rootp.getChildren().addAll(pb, statusLabel, cancelButton);
		pb.prefWidthProperty().bind(rootp.widthProperty().subtract(50));


		stage.show();

		// Passed the stage and the file size so that it can report progress against the whole
		// file.
		ParserTask task = new ParserTask(this, offset, br.channelSize, stage);

		pb.progressProperty().bind(task.progressProperty());

		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// cancel(true) interrupts the worker thread. Unbinding then leaves the bar at its
				// last value, and the window is hidden.
				task.cancel(true);
				pb.progressProperty().unbind();
				stage.hide();
			}
		});

		// Runs the task on a plain new thread, not the JavaFX thread, so the window stays
		// responsive during the parse.
		new Thread(task).start();

		// Attached after the thread starts. Task posts its state changes to the JavaFX thread, and
		// that thread is busy running this method until it returns, so the success event cannot be
		// missed.
		task.setOnSucceeded(e -> loadSystemPropertiesThenShow(offset, main, e));

	}

	/**
	 * Same progress-window pattern for the RetainedSizeTask, which covers indexes 0 up to the
	 * number of known ids. On success the bar is unbound and the window hidden through
	 * closeProgress.
	 */
	private void launchRetainedSize(long offset, Main main) {

		ProgressBar pb = new ProgressBar();

		VBox rootp = new VBox();
		rootp.setAlignment(Pos.CENTER);
		Stage stage = new Stage();
		Scene scene = new Scene(rootp);

		stage.initOwner(main.stage);

		stage.setScene(scene);
		stage.setTitle(file.getAbsolutePath());

		stage.setHeight(300);
		stage.setWidth(800);
		Button cancelButton = new Button("Cancel");

		Label statusLabel = new Label();
		SimpleIntegerProperty ip = new SimpleIntegerProperty(0);
		ip.bind(pb.progressProperty().multiply(100));
		statusLabel.textProperty().bind(ip.asString().concat(" %"));
		rootp.getChildren().addAll(pb, statusLabel, cancelButton);
		pb.prefWidthProperty().bind(rootp.widthProperty().subtract(50));

		stage.show();

		// The task range is every index known after parsing, classes and objects alike.
		RetainedSizeTask task = new RetainedSizeTask(this, 0, objectMap.size(), stage);

		pb.progressProperty().bind(task.progressProperty());

		new Thread(task).start();

		task.setOnSucceeded(e -> closeProgress(pb, stage, e));

		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				task.cancel(true);
				pb.progressProperty().unbind();
				stage.hide();
			}
		});

	}

		/**
		 * Offset file for the dump path, set by main before parsing.
		 */
		OffsetFile locationIndex =  null;	



    
    /**
     * Reads one top-level record by direct file access and returns its body length. In heap dump
     * records it steps over roots, instances and arrays, and records each class dump's instance
     * size and reference-field offsets through setClass. Other record types are only logged, most
     * only when debug is set.
     */
    public long skipRecordDONOTUSE(long offset) throws Exception {
         int tag = br.getu1(offset);
         long size = br.getu4(offset + 5);
         if( tag == 0x2 ) {
             if( debug ) {
                 System.out.println("Load class");
             }
         } else if( tag == 0x1 ) {
            if(debug) {
         	    System.out.println("STRING");
            }
         } else if( tag == 0x3 ) {
             if( debug ) {
         	    System.out.println("Unload class");
             }
         } else if( tag == 0x7 ) {
             if( debug ) {
         	    System.out.println("Summary");
             }
         } else if( tag == 0xD ) {
             if( debug ) {
         	    System.out.println("CPU SAMPLES");
             }
         } else if( tag == 0x2C ) {
             System.out.println("HEAP DUMP END");
         } else if( tag == 0x4 ) {
             if( debug ) {
         	    System.out.println("STACK FRAME");
             }
         } else if( tag == 0x5 ) {
             if( debug ) {
         	    System.out.println("STACK TRACE");
             }
         } else if( tag == 0x6 )
         	System.out.println("ALLOC SITES");
         else if( tag == 0x1C ) {
        	 System.out.println("HEAP DUMP SEG");
         }
         else if( tag == 0xC ) {
        	 System.out.println("HEAP DUMP");
         }
         else {
             if( debug ) {
                 System.out.println("other 0x" + Long.toHexString(tag));
             }
         }
         if(tag == 0x1C || tag == 0xC) {
             // skip record
        	 long segmentOffSet = offset + 9;
        	 System.out.println("Heap Dump Segment");
        	 // Sub-record offsets here are absolute file positions; the body ends size + 9 bytes
        	 // after the record start.
        	 while(segmentOffSet < (size + offset + 9)) {
	         int sTag = br.getu1(segmentOffSet);
	         if(sTag == 0xFF) {
	            if(debug) {
	                System.out.println("Root Dump : " + segmentOffSet);
	            }
	            segmentOffSet+= 1 + br.idSize;
	            continue;	            
	         } else if(sTag == 0x1) {
	            if(debug) {
	        	    System.out.println("JNI G Dump : " + segmentOffSet);
	            }
	            segmentOffSet += 1 + (br.idSize * 2);
	            continue;	            
	         } else if(sTag == 0x02) {
	            if(debug) {
	        	    System.out.println("JNI L Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 9 + br.idSize;	
		        continue;	            
	         } else if(sTag == 0x03) {
	            if(debug) {
	        	    System.out.println("Frame Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 9 + br.idSize;	
		        continue;	            
	         } else if(sTag == 0x04) {
	            if(debug) {
				    System.out.println("Native Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 5 + br.idSize;	
		        continue;	            
	         } else if(sTag == 0x05) {
	            if(debug) {
			        System.out.println("Sticky Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 1 + br.idSize;	        
		        continue;	            
	         } else if(sTag == 0x06) {
	            if(debug) {
			        System.out.println("Thread Block Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 5 + br.idSize;	        	
		        continue;	            
	         } else if(sTag == 0x07) {
	            if(debug) {
			        System.out.println("Monitor Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 1 + br.idSize;	        	
		        continue;	            
	         } else if(sTag == 0x08) {
 	            if(debug) {
		            System.out.println("Thread Object Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 9 + br.idSize;
		        continue;	            
	         } else if(sTag == classDumpTag) {  // Class Dump
	            if(debug) {
		            System.out.println("Class Dump : " + segmentOffSet);
	            }
	        	// The per-class tables are sized on the first class dump met, from the LOAD CLASS
	        	// count at that point.
	        	if(classInstanceSize == null) {
	        	    initializeClassArrays();
	        	}
		        long off = segmentOffSet;
		        segmentOffSet += 1;
		        long cid = br.getID(segmentOffSet);
		        // The super class id sits after the class id and the 4-byte stack trace serial.
		        long scid = br.getID(segmentOffSet + 4+ br.idSize);

		        // Skips seven ids and the 4-byte serial to land on the 4-byte instance size.
		        segmentOffSet += (7* br.idSize + 4);
		        long instanceSize = br.getu4(segmentOffSet);
		        
		        segmentOffSet += 4;
		        int ncp = (int)br.getu2(segmentOffSet);

		        // jump constant pool
		        segmentOffSet += 2;
		        for(int i = 0; i < ncp; i++) {
			      segmentOffSet += 2;
			      int fieldType = br.getu1(segmentOffSet);
			      int fieldSize = br.getSize(fieldType);
			        
			      segmentOffSet += fieldSize + 1;
		        }
		       // jump static fields
		        int nstatic = (int)br.getu2(segmentOffSet);
		        // jump nStatic
		        segmentOffSet += 2;
		        for(int i = 0; i < nstatic; i++) {
			      segmentOffSet += br.idSize;
			      int fieldType = br.getu1(segmentOffSet);
			      int fieldSize = br.getSize(fieldType);
			        
			      segmentOffSet += fieldSize +1;
		        }
		        int ninstance = (int)br.getu2(segmentOffSet);
		        // jump instance field descriptor
		        segmentOffSet += 2;
		        short[] refs = new short[ninstance]; 
		        int refCount = 0;
		        int instanceOffset = 0;
		        // Instance field descriptors carry no value, only a name id and a type byte, so
		        // each takes idSize + 1 bytes. Reference fields keep their byte offset in the
		        // instance data.
		        for(int i = 0; i < ninstance; i++) {
				      int fieldType = br.getu1(segmentOffSet + br.idSize);
				      // With 8-byte ids, fields int, Object, long and Object sit at 0, 4, 12 and
				      // 20, so refs holds 4 and 20.
				      if(fieldType == 0x02) {
				    	  refs[refCount++] = (short) instanceOffset;
				      }
				      instanceOffset += br.getSize(fieldType);
				      segmentOffSet += br.idSize + 1;	
		        }
		        // Trimmed copy of the offsets, or null when the class has no reference fields.
		        short[] classRefs = null;
		        if(refCount > 0) {
		        	classRefs = new short[refCount];
		        	System.arraycopy(refs, 0, classRefs, 0, refCount);
		        }
		        
		        // The class dump's own tag offset is stored; the class size is 0 in this walk.
		        setClass(cid, scid, instanceSize, classRefs, null, off, 0);
		        continue;
         	} else if(sTag == instanceDumpTag) { //Instance Dump
         		if(debug) {
		            System.out.println("Instance Dump : " + segmentOffSet);
                }
            	long iID = br.getID(segmentOffSet + 1);
            	long classID = br.getID(segmentOffSet + 5 + br.idSize);
            	
            	long iLength = br.getu4(segmentOffSet + 5 + (br.idSize * 2));
		        segmentOffSet += 9 + (br.idSize * 2) + iLength;
            	continue;
         	} else if(sTag == objectArrayDumpTag) { //Object Array Dump
         		if(debug) {
		            System.out.println("Object Array Dump : " + segmentOffSet);
                }
         		segmentOffSet += 5 + br.idSize;
         		int nElement = (int)br.getu4(segmentOffSet);
		        segmentOffSet += 4 + br.idSize + (nElement * br.idSize);
		    	processObjectArray();
		    	continue;
         	} else if(sTag == primitiveArrayTag) { //Primitive Array Dump
         		if(debug) {
		            System.out.println("Primitive Array Dump : " + segmentOffSet);
                }

         		segmentOffSet += 5 + br.idSize;

         		int nElement = (int)br.getu4(segmentOffSet);
		        segmentOffSet += 4;
		        int fieldType = br.getu1(segmentOffSet);
		        
		        segmentOffSet += 1 + (nElement * br.getSize(fieldType));
         	} else {
         		// An unknown sub-record tag has no known length, so the rest of the body is
         		// abandoned.
         		System.out.println("Invalid tag : 0x" + Long.toHexString(sTag));
         		break;
         	}
         }
         return size;
         }
         return size;
    }
    
    private void processObjectArray() {
	}

    /**
     * Sizes the per-class tables from nClassDump, so every LOAD CLASS record must already have
     * been read. A dump with no classes at all ends the whole process through System.exit.
     */
    public void initializeClassArrays() {
    	if(nClassDump == 0) {
    		System.out.println("No class dump found.");
    		System.exit(0);
    	}
     	classInstanceSize = new int[nClassDump];
     	classSize = new int[nClassDump];
     	classInstanceReferenceOffset = new short[nClassDump][];
	}
    
    /**
     * Stores an instance size at the index of class id cid, and does nothing when the id is
     * unknown. A size above 0xFFFFFFFF is reported but still stored after truncation to int.
     */
    private void setClassInstanceSize(long cid, long instanceSize) throws Exception {
    	long index = getObjectIndex(cid);
    	if(index >= 0) {
    		if(instanceSize > 0xFFFFFFFFL) {
    			System.out.println("Invalid instance value:" + instanceSize);
    		}
    		classInstanceSize[(int)index] = (int)instanceSize;
    	}
    }

    /**
     * Files what is known about a class at its index: outgoing reference indexes when given, the
     * file offset of its dump, instance size, class size and reference-field offsets. Its
     * instanceClassIndexArray slot gets the superclass index, or 0xFFFFFFFF when scid is 0, which
     * is -1 as an int. Superclass walks therefore stop at a negative value. An unknown class id is
     * only reported.
     */
    private void setClass(long cid, long scid, long size, short[] refOffsets, int[] refIndex, long offset, long sizeValue) throws Exception {
    	long classIndex = getObjectIndex(cid);
        if(refIndex != null && classIndex >= 0) {
    	    referenceArray.put((int)classIndex, refIndex);
        }
    	long superClassIndex = getObjectIndex(scid);
    	if(classIndex >= 0) {
    		fileOffsetArray.put((int)classIndex, offset);
            classInstanceSize[(int)classIndex] = (int)size;
            classSize[(int)classIndex] = (int)sizeValue;
            classInstanceReferenceOffset[(int)classIndex] = refOffsets;
       	    if(scid == 0) {
           	    instanceClassIndexArray.put((int)classIndex, 0xFFFFFFFF);
    	   }else {
               instanceClassIndexArray.put((int)classIndex, (int)superClassIndex);
    	   }
    	} else {
    		System.out.println("Abort setclass0 classIndex:" + classIndex);
    	}
    }

    /**
     * A STRING body is the string id followed by the text bytes, so a 20-byte body with 8-byte ids
     * holds 12 bytes of text. Those bytes are decoded with the platform default charset.
     */
    private void loadString(long offset, long size) {
    	long sid = br.getID(offset);
    	br.fillBufferFromByteArray(offset + br.idSize, (int)(size - br.idSize));
    	String str = new String(br.byteBuffer, 0, (int)(size - br.idSize));
    	addString(sid, str);
    }
 
    /**
     * A LOAD CLASS body holds a 4-byte class serial, the class object id, a 4-byte stack trace
     * serial and the name string id. That puts the name id at 8 + idSize.
     */
    private void loadClass(long offset, long size) throws Exception {
    	long classSerialNumber = br.getu4d(offset);
    	long cid = br.getID(offset + 4);
    	long sid = br.getID(offset + 8 + br.idSize);
    	addClass(cid, sid, classSerialNumber);
    	
    }
 
 
    /**
     * Parses the fixed dump path without any window, prints the counters and threads, then runs
     * two classpath scripts against the dump. Finally it prints every entry of props.table in the
     * first java.lang.System object.
     */
    public static void main(String[] args) throws Exception {
    	System.out.println(new Date());
    	long start = System.currentTimeMillis();

    	HeapDump heapDump = new HeapDump(new File(fileName));
    	heapDump.locationIndex = new OffsetFile(fileName);
    	
    	// 0 means no preamble could be read, so parsing is skipped.
    	long bodyOffset = heapDump.readHeader(); 
        if(bodyOffset != 0) {
    	  heapDump.parse(bodyOffset);
        }
    	long end = System.currentTimeMillis();
    	System.out.println((end-start) + " ms");
    	
        System.out.println("nClassDump:" + heapDump.nClassDump);
    	System.out.println("nInstanceDump:" + heapDump.nInstanceDump);    	
    	System.out.println("nObjectArrayDump:" + heapDump.nObjectArrayDump);    		
    	System.out.println("nPrimitiveArrayDump:" + heapDump.nPrimitiveArrayDump);    		
    	System.out.println("nString:" + heapDump.nStringDump);
    	
    	heapDump.printThreads();
    	ScriptEngineManager manager = new ScriptEngineManager();
    	ScriptEngine engine = manager.getEngineByName("JavaScript");
        engine.put("heapDump", heapDump);
    	// engine.js has to define wrapHeapDump, since it is the only script evaluated before the
    	// next call uses that function.
    	engine.eval(new InputStreamReader(heapDump.getClass().getResourceAsStream("/res/engine.js")));
        System.out.println("Script output ==");
    	engine.put("heap", engine.eval("wrapHeapDump(heapDump)"));
    	InputStream input = heapDump.getClass().getResourceAsStream("/res/test.js");
    	engine.eval(new InputStreamReader(input));
        
    	System.out.println("pa type=" + heapDump.getPrimitiveArrayType("int[]"));
    	// Each key and value is fetched by a fresh evaluation that walks down from heap again.
    	int length = (Integer)engine.eval("heap.get(\"java.lang.System\")[0].props.table.length");
    	System.out.println("length is " + length);
    	for(int i = 0; i < length; i++) {
    		String key = (String)engine.eval("heap.get(\"java.lang.System\")[0].props.table[" + i + "].key.value.toString()");
    		String value = (String)engine.eval("heap.get(\"java.lang.System\")[0].props.table[" + i + "].value.value.toString()");	
    		
    		System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!" + key + ":" + value);
    	}
    }
    
    
	/**
	 * Evaluates script text on a new thread with an engine from getEngine. Script output, script
	 * errors and ScriptException traces all go to the text area. If the engine cannot be built,
	 * the trace goes to standard error and the task ends.
	 */
	public void runScript(final String text, final TextArea consoleTextArea) {
		final Task<Void> task = new Task<Void>() {
            @Override public Void call() {
	            PrintStream printStream = 
	            		new PrintStream(new TextAreaOutputStream(consoleTextArea));
		        try {
			        ScriptEngine engine;
					try {
						engine = getEngine();
					} catch (ScriptException e1) {
						e1.printStackTrace();
						return null;
					}
					PrintWriter pw = new PrintWriter(printStream);
					engine.getContext().setWriter(pw);
					engine.getContext().setErrorWriter(pw);
					engine.eval(text);
                } catch (ScriptException e) {
                	e.printStackTrace(printStream);
                }
		        return null;
            }
        };
        
        Thread t = new Thread(task);
        t.start();
	}
	
	/**
	 * Builds a new JavaScript engine on every call. It binds this dump as heapDump, runs
	 * engine.js, and binds heap to wrapHeapDump(heapDump), the same setup as main.
	 */
	public ScriptEngine getEngine() throws ScriptException {
    	ScriptEngineManager manager = new ScriptEngineManager();
    	ScriptEngine engine = manager.getEngineByName("JavaScript");
    	
        engine.put("heapDump", this);
    	engine.eval(new InputStreamReader(this.getClass().getResourceAsStream("/res/engine.js")));
    	
    	engine.put("heap", engine.eval("wrapHeapDump(heapDump)"));
    	return engine;
	}
	
	/**
	 * Reads the first java.lang.System object's props.table through the script wrapper and copies
	 * each slot's key.value and value.value as strings. A later duplicate key replaces an earlier
	 * one. Returns null when nothing was copied.
	 */
	public Map<String, String> getSystemProperties() throws Exception{
		Map<String, String> map = new HashMap<String, String>();
    	
	    ScriptEngineManager manager = new ScriptEngineManager();
	    ScriptEngine engine = manager.getEngineByName("JavaScript");
	    
        engine.put("heapDump", this);
	    engine.eval(new InputStreamReader(this.getClass().getResourceAsStream("/res/engine.js")));
	    
	    engine.put("heap", engine.eval("wrapHeapDump(heapDump)"));
	    
	    int length = (Integer)engine.eval("heap.get(\"java.lang.System\")[0].props.table.length");
	    // array and entry are script globals, so each step starts from them instead of walking
	    // down from heap again.
	    engine.eval("var array = heap.get(\"java.lang.System\")[0].props.table");
	    String[] pair = new String[2];
	    for(int i = 0; i < length; i++) {
	    	engine.eval("var entry = array[" + i + "]");
	    	pair[0] = (String)engine.eval("entry.key.value.toString()");
	    	pair[1] = (String)engine.eval("entry.value.value.toString()");    
	    	map.put(pair[0],  pair[1]);
	    }
	    if(map.size()> 0) {
	     return map;
	    }
	    return null;		
	}

	public JavaObject getOld(Object o, Object o1) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe constructor JavaObject(HeapDump, Object, int, int) is undefined\n\tThe constructor JavaObject(HeapDump, Object, int) is undefined\n");
	}

	public Object get(Object o) {
		throw new Error("Unresolved compilation problem: \n\tThe constructor JavaObject(HeapDump, Object) is undefined\n");
	}

	/**
	 * Shows a Swing frame holding a TestPanel for the dump; closing it exits the JVM.
	 */
	public static void ui(HeapDump heapDump) {
		JFrame frame = new JFrame("FrameDemo");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(new TestPanel(heapDump), "Center");
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Resolves the id to its index, printing and returning null when it is unknown, then delegates
	 * to the index overload.
	 */
	public Object getFieldObject(long oID, Object fieldName) throws Exception {
    	int index = getObjectIndex(oID);
        if(index < 0) {
       	    System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
       	    return null;
        }
        return getFieldObject(index, fieldName);
	}

	public Object getFieldObject(int i, Object o) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe constructor JavaObject(HeapDump, int, int) is undefined\n");
	}

	public Object getField(int i, Object o) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe constructor JavaObject(HeapDump, int, int) is undefined\n");
	}

	/**
	 * Same id-to-index step as getFieldObject, then delegates to getField(int, Object).
	 */
	public Object getField(long oID, Object fieldName) throws Exception {
    	int index = getObjectIndex(oID);
        if(index < 0) {
       	    System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
       	    return null;
        }
        return getField(index, fieldName);
	}
	
	/**
	 * Dispatches on the tag byte stored at the object's record offset. The & 0xffffffffL keeps the
	 * low 32 bits of the stored Long. Tags other than the four dump types print nothing.
	 */
	private void printContent(long oID) throws Exception {
    	int index = getObjectIndex(oID);
        if(index < 0) {
       	    System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
       	    return;
        }
    	long offset = (Long)fileOffsetArray.get(index) & 0xffffffffL;
    	int sTag = br.getu1d(offset);
    	switch(sTag) {
    	case classDumpTag:
    		printClassDump(index, offset);
    		break;
    	case instanceDumpTag:
    		printInstance(index, offset);
    		break;
    	case objectArrayDumpTag:
    		printObjectArray(index);
    		break;
    	case primitiveArrayTag:
    		printPrimitiveArray(offset);
    		break;
    	}
	}
	
	/**
	 * An Integer is taken as an index and a Long as an object id. A JavaObject is followed through
	 * its object field when that holds a Long id. Anything else gives null.
	 */
	public Object getContent(Object object) throws Exception {
		if(object instanceof Integer) {
			return getContentFromIndex((Integer)object);
		} else if(object instanceof Long) {
			return getContentFromID((Long)object);
		} else if(object instanceof JavaObject) {
			JavaObject j = (JavaObject)object; 
			if(j.object != null) {
				if(j.object instanceof Long) {
					return getContentFromID((Long)j.object);
				}
			}
		}
		return null;
	}

	/**
	 * Formats ids one per line as [i], a tab, then either null for id 0 or the id in hex. Ids 0
	 * and 0x1f00 give "[0]\tnull" and "[1]\t0x1f00".
	 */
	public String printIndexArray(ArrayList indexes) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < indexes.size(); i++) {
			sb.append('[').append(i).append(']').append('\t');
			if( ((Long)indexes.get(i)) == 0) {
				sb.append("null").append('\n');
			} else {
				sb.append("0x").append(Long.toHexString((Long)indexes.get(i))).append('\n');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the sub-record tag at the index's file offset, 0x20 to 0x23 for the tags parsing
	 * records, or -1 for a negative index. An index with no stored offset fails when the null
	 * value is unboxed.
	 */
	public int getDumpTypeFromIndex(int index) throws Exception {
    	if(index < 0) {
    		System.out.println("index is negative " + index);
    		return -1;
    	}
    	long offset = (Long)fileOffsetArray.get(index) & 0xffffffffL;
    	return br.getu1d(offset);
	}
	/**
	 * Decodes an object by its tag. A class gives its static fields, an instance its fields with
	 * superclass fields after its own, an object array its element ids, and a primitive array a
	 * typed Java array or a String. Other tags give null.
	 */
	public Object getContentFromIndex(int index) throws Exception {
    	if(index < 0) {
    		System.out.println("index is negative " + index);
    		return null;
    	}
    	long offset = (Long)fileOffsetArray.get(index) & 0xffffffffL;
    	int sTag = br.getu1d(offset);
    	switch(sTag) {
    	case classDumpTag:
    		return getClassDump(index, offset);
    	case instanceDumpTag:
    		return getInstanceDump(index, offset);
    	case objectArrayDumpTag:
    		return getObjectArray(offset);
    	case primitiveArrayTag:
    		return getPrimitiveArray(offset);
    	}
    	return null;		    	
	}
    /**
     * Finds where the object at childIndex sits in the object array at index. childIndex becomes
     * an id through addressArray, so initAddressArray must have run first. Id 0 or an id not in
     * the array gives -1, and an index that is not an object array throws.
     */
    public int getObjectArrayIndexFromIndex(int index, int childIndex) throws Exception {
    	if(index < 0) {
    		System.out.println("index is negative " + index);
    		return -1;
    	}
    	long offset = (Long)fileOffsetArray.get(index) & 0xffffffffL;
    	int sTag = br.getu1d(offset);
    	if(sTag == objectArrayDumpTag) {
    		long id = getAddressFromIndex(childIndex);
            if(id != 0)
    		    return getObjectArrayIndexFromOffset(offset, id);
            else return -1;
    	}
		throw new Exception("Not an object array");
    }
    
    /**
     * Paged form of getContentFromIndex: arrays return at most amount elements from startIndex,
     * while classes and instances are returned whole.
     */
    public Object getContentFromIndex(int index, int startIndex, int amount) throws Exception {
    	if(index < 0) {
    		System.out.println("index is negative " + index);
    		return null;
    	}
    	long offset = (Long)fileOffsetArray.get(index) & 0xffffffffL;
    	int sTag = br.getu1d(offset);
    	switch(sTag) {
    	case classDumpTag:
    		return getClassDump(index, offset);
    	case instanceDumpTag:
    		return getInstanceDump(index, offset);
    	case objectArrayDumpTag:
    		return getObjectArray(offset, startIndex, amount);
    	case primitiveArrayTag:
    		return getPrimitiveArray(offset, startIndex, amount);
    	}
    	return null;		    	
	}
    /**
     * Id form of getContentFromIndex; prints and returns null for an unknown id.
     */
    public Object getContentFromID(long oID) throws Exception {
    	int index = getObjectIndex(oID);
        if(index < 0) {
       	    System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
       	    return null;
        }
        return getContentFromIndex(index);
    }
    public Object getContentFromID(long oID, int startIndex, int amount) throws Exception {
    	int index = getObjectIndex(oID);
        if(index < 0) {
       	    System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
       	    return null;
        }
        return getContentFromIndex(index, startIndex, amount);
    }
    /**
     * Id form of getDumpTypeFromIndex; prints and returns -1 for an unknown id.
     */
    public int getDumpTypeFromID(long oID) throws Exception {
    	int index = getObjectIndex(oID);
        if(index < 0) {
       	    System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
       	    return -1;
        }
        return getDumpTypeFromIndex(index);
    }
    
    /**
     * Starts at the record's tag byte. The count sits after the tag, array id and serial, 5 +
     * idSize in, and the elements follow the count and the element class id. Returns every id, 0
     * for null slots included, or null for an empty array.
     */
    public ArrayList getObjectArray(long segmentOffSet) throws Exception {
 		segmentOffSet += 5 + br.idSize;

 		int nElement = (int)br.getu4d(segmentOffSet);
 		
		segmentOffSet += 4 + br.idSize;
		if(nElement > 0) {
			ArrayList<Long> ids = new ArrayList();
			for(int i = 0; i < nElement; i++) {
				long id = br.getIDd(segmentOffSet);
	        	ids.add(id);
		        segmentOffSet += br.idSize;
			}
            if(ids.size() > 0) {
        	    return ids;
            }
		}
		return null;
	}


	/**
	 * Skips startIndex ids and collects until size ids are held, so startIndex 10 and size 5 on a
	 * 20-element array give elements 10 to 14. The size check follows the add, so a size of 0 or
	 * less still yields one element; a start at or past the end gives null.
	 */
	public ArrayList getObjectArray(long segmentOffSet , int startIndex, int size) throws Exception
	{
		segmentOffSet += ( 5+br.idSize); //tag
		int nElement = (int)br.getu4d(segmentOffSet);
		segmentOffSet += (4+br.idSize);

		if ( nElement > 0 ) {
			long id = 0;
			ArrayList r = new ArrayList();
			if ( startIndex !=0 )
				segmentOffSet += (br.idSize * startIndex);

			for ( int i=startIndex ; i<nElement ; i++ ) {
				id = br.getIDd(segmentOffSet);
				r.add(id);
				System.out.println("getObjectArray #"+i+" 0x"+Long.toHexString(id)+" offset:"+segmentOffSet);
				if ( r.size() >= size )
					break;
				segmentOffSet += (br.idSize);
			}
			if ( r.size() > 0 )
			{
				return r;
			}
		}
		return null;
	}

	/**
	 * Linear scan for the first slot holding id; -1 when none does or the array is empty.
	 */
	public int getObjectArrayIndexFromOffset(long segmentOffSet, long id) throws Exception
	{
		segmentOffSet += ( 5+br.idSize); //tag
		int nElement = (int)br.getu4d(segmentOffSet);
		segmentOffSet += (4+br.idSize);

		if ( nElement > 0 ) {
			for ( int i=0 ; i<nElement ; i++ ) {
				if ( id == br.getIDd(segmentOffSet) )
				{
					return i;
				}
				segmentOffSet += (br.idSize);
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Prints a class's name and superclass chain, then walks its dump. The constant pool count
	 * sits after the tag, seven ids and two 4-byte values, 7*idSize + 9 bytes in. Object constant
	 * pool entries print their target's name, static fields print name, type and value, and
	 * instance field descriptors print type and name.
	 */
	private void printClassDump(int classIndex, long offset) throws Exception
	{
		String name = getObjectName(classIndex);
		System.out.print("Class : " + name);
		printSuperClasses(classIndex);

		System.out.println("Instance Size : "+ getInstanceSize(classIndex));

		long segmentOffSet = offset;
		segmentOffSet += (7*br.idSize +9);

		// constant pool. don't know how to use
		int ncp = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		if ( ncp > 0 )
			System.out.print("Constant Pool : ");
		for ( int i=0 ; i<ncp ; i++ ) {
			segmentOffSet += 2; //constant pool index
			int fieldType = br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			if ( fieldType == 2 ) { //object id
				long id = br.getIDd(segmentOffSet+1);
				if ( id == 0 )
					System.out.println("null");
				else {
					long index = getObjectIndex(id);
					if ( index < 0 )
						System.out.println("index is negative : printClassDump");
					else {
						String cpName = getObjectName(index);
						System.out.println(cpName);
					}
				}
			}
			segmentOffSet += (fieldSize+1);
		}

		//static field. don't know how to use
		int nstatic = (int)br.getu2d(segmentOffSet);
		if ( nstatic > 0 )
			System.out.print("static field : ");
		segmentOffSet += 2;
		for ( int i=0 ; i<nstatic ; i++ ) {
			long sid = br.getIDd(segmentOffSet);
			int sindex = (int)getStringIndex(sid);
			System.out.print((String)stringArray.get(sindex)+":");
			segmentOffSet += br.idSize;

			int fieldType = br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += 1;
			if ( fieldType == 2 ) { //object id
				long id = br.getIDd(segmentOffSet);
				if ( id == 0 )
					System.out.println(getType(fieldType)+":null");
				else {
					long index = getObjectIndex(id);
					if ( index < 0 )
						System.out.println("index is negative : printClassDump");
					else
						System.out.println(getType(fieldType)+":"+getObjectName(index));
				}
			} else {
				long value= 0;
				// The value is read at the width getSize reports for its type and held in a long.
				if ( fieldSize == 8 )
					value = br.getu8d(segmentOffSet);
				else if ( fieldSize == 4 )
					value = br.getu4d(segmentOffSet);
				else if ( fieldSize == 2 )
					value = br.getu2d(segmentOffSet);
				else
					value = br.getu1d(segmentOffSet);
				System.out.println(getType(fieldType)+":"+value);
			}
			segmentOffSet += fieldSize;
		}

		//instance field
		int ninstance = (int)br.getu2d(segmentOffSet);
		if ( ninstance > 0 )
			System.out.print("Instance fields : ");
		segmentOffSet += 2;
		for ( int i=0 ; i<ninstance ; i++ ) {
			long sid = br.getIDd(segmentOffSet);
			int fieldType = br.getu1d(segmentOffSet+br.idSize);
			int index = (int)getStringIndex(sid);

			System.out.println(getType(fieldType)+":"+stringArray.get(index));
			segmentOffSet += (br.idSize+1);
		}
	}

	/**
	 * Decodes a primitive array record at segmentOffSet. Char elements are gathered and printed as
	 * one string; other types print one raw value per line.
	 */
	private void printPrimitiveArray(long segmentOffSet) throws Exception
	{
		long oID = br.getIDd(segmentOffSet+1);
		long index = getObjectIndex(oID);
		segmentOffSet += (5+br.idSize);
		int nElement = (int)br.getu4d(segmentOffSet); //value size
		segmentOffSet += 4;
		int fieldType = br.getu1d(segmentOffSet); //value type
		int fieldSize = br.getSize(fieldType);
		segmentOffSet += 1;

		char[] array = null;
		getObjectName(index);
		if ( fieldType == 5 ) { //char
			array = new char[nElement];
		}
		long value = 0;
		for ( int i=0 ; i<nElement ; i++ ) {
			if ( fieldSize == 8 ) {
				value = br.getu8d(segmentOffSet);
				segmentOffSet += 8;
			}
			else if ( fieldSize == 4 ) {
				value = br.getu4d(segmentOffSet);
				segmentOffSet += 4;
			}
			else if ( fieldSize == 2 ) {
				value = br.getu2d(segmentOffSet);
				segmentOffSet += 2;
			}
			else {
				value = br.getu1d(segmentOffSet);
				segmentOffSet += 1;
			}
			if ( fieldType == 5 ) { //char
				array[i] = (char)value;
			} else {
				System.out.println(value);
			}
		}
		if ( array != null ) {
			System.out.println(new String(array));
		}
	}

	/**
	 * Lists the names of the non-null elements from referenceArray, not by reading the file.
	 */
	private void printObjectArray(int index) throws Exception
	{
		String name = getObjectName(index); //obj array
		int[] referenceIndex = getReferenceIndex(index);
		System.out.println("Object Array : " + name);
		if ( referenceIndex != null ) {
			System.out.println("References : " + referenceIndex.length);
			for ( int i=0 ; i<referenceIndex.length ; i++ ) {
				String ref = getObjectName(referenceIndex[i]);
				System.out.print(" "+ref);
			}
			System.out.println();
		}
	}

	/**
	 * Field data starts 9 + 2*idSize bytes after the instance's tag, and the values are decoded
	 * against the instance's class.
	 */
	private void printInstance(long instanceIndex, long instanceOffset) throws Exception
	{
		long segmentOffSet = instanceOffset;
		getObjectName(instanceIndex); //object instance
		segmentOffSet += ( 9+ br.idSize*2);

		//object's class index
		int classIndex = (Integer)instanceClassIndexArray.get((int)instanceIndex);

		printInstanceFields(segmentOffSet,classIndex);
	}

	/**
	 * Walks the class dump at classIndex to its instance field descriptors and reads the matching
	 * values from instance data in order. It then recurses into the superclass with the advanced
	 * offset, since instance data lists a class's own fields first and inherited ones after.
	 * Reference values print the name of the object they point to.
	 */
	private void printInstanceFields(long instanceFieldOffset, long classIndex) throws Exception
	{
		long classOffset = ((Long)fileOffsetArray.get((int)classIndex)) & 0xFFFFFFFFL;
		long segmentOffSet = classOffset;
		segmentOffSet += (7*br.idSize+9);

		// constant pool. don't know how to use
		int ncp = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		for ( int i=0 ; i<ncp ; i++ ) {
			segmentOffSet += 2; //constant pool index
			int fieldType = br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += (fieldSize+1);
		}

		//static field. don't know how to use
		int nstatic = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		for ( int i=0 ; i<nstatic ; i++ ) {
			segmentOffSet += br.idSize;
			int fieldType = br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += (1+fieldSize);
		}

		//instance field
		int ninstance = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		for ( int i=0 ; i<ninstance ; i++ ) {
			long sid = br.getIDd(segmentOffSet);
			int fieldType = br.getu1d(segmentOffSet+br.idSize);
			int fieldSize = br.getSize(fieldType);
			long value = 0;
			if ( fieldSize == 8 )
				value = br.getu8d(instanceFieldOffset);
			else if ( fieldSize == 4 )
				value = br.getu4d(instanceFieldOffset);
			else if ( fieldSize == 2 )
				value = br.getu2d(instanceFieldOffset);
			else
				value = br.getu1d(instanceFieldOffset);
			instanceFieldOffset += fieldSize;
			int index = (int)getStringIndex(sid);
			if ( fieldType == 2 ) { //object reference
				String type = getObjectNameFromID(value);
				System.out.println(type+":"+stringArray.get(index));
			} else {
				System.out.println(getType(fieldType)+":"+stringArray.get(index)+":"+value);
			}
			segmentOffSet += (br.idSize+1);
		}

		// Stops once the superclass slot is negative, that is at a class without a superclass.
		int scindex = (Integer)instanceClassIndexArray.get((int)classIndex);
		if ( scindex >= 0 ) {
			printInstanceFields(instanceFieldOffset,scindex); //print super class's instance fields
		}
	}

	/**
	 * Prints the offsets of indexes 0 to size - 1, so any gap in the keys fails when the null
	 * value is unboxed.
	 */
	public void printFileOffset() throws Exception
	{
		long i=0;
		long c = fileOffsetArray.size();
		for ( ; i<c ; i++ ) {
			System.out.println(i+":of:"+(((Long)(fileOffsetArray.get((int)i))) & 0xFFFFFFFFL));
		}
	}

	public void translateArrayCode(int i, int classIndex) throws Exception
	{
		String raw = (String)stringArray.get(i);
		int index = 0;
		int j = 0;
		for ( j=0 ; j<arrayCode.length; j++ ) {
			index = raw.indexOf(arrayCode[j]);
			if ( index >= 0 ) {
				StringBuilder sb = new StringBuilder();
				int dimension = countCharacter(raw,'[');
				if ( j == 8 ) {//if contains [Ljava.lang.String;
					int semi = raw.indexOf(';');
					if ( semi < 0 )
						semi = raw.length()-1;
					sb.append(raw.substring(index+2,semi));
				} else {
					sb.append(arrayValue[j]);
					if ( dimension == 1 && arrayClassIndex[j] == -1 ) {
						arrayClassIndex[j] = classIndex;
					}
				}
				for ( int k=0; k<dimension ; k++ )
					sb.append("[]");
				stringArray.set(i,sb.toString());
				return;
			}
		}
	}

	public int countCharacter(String s, char c)
	{
		int count = 0;
		for ( int i=0 ; i<s.length() ; i++ ) {
			if ( s.charAt(i) == c ) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Collects every index from 0 to the map size whose instanceClassIndexArray value equals the
	 * named class index. Class entries hold their superclass index, so direct subclasses match
	 * along with instances. An unmapped index throws on unboxing, which is printed and skipped.
	 * Returns null when the class is unknown or nothing matches.
	 */
	public ArrayList getObjectIndexByName(String name)
	{
		int classIndex = getClassIndexFromName(name);
		if ( classIndex < 0 )
			return null;

		long length = 0;
		try {
			length = instanceClassIndexArray.size();
		} catch ( Exception e ) { e.printStackTrace(); }
		if ( length > 0 ) {
			ArrayList a = new ArrayList();
			for ( long i=0 ; i<length ; i++ ) {
				try {
					if ( ((Integer)instanceClassIndexArray.get((int)i)).intValue() == classIndex )
						a.add((int)i);
				} catch ( Exception e ) { e.printStackTrace(); }
			}
			if ( a.size() > 0 )
				return a;
			else
				return null;
		}
		return null;
	}


	/**
	 * Walks objectMap and collects the id of the named class itself and of every entry whose
	 * instanceClassIndexArray value is that class, which again includes direct subclasses. Integer
	 * keys are widened to Long so every result is a Long.
	 */
	public ArrayList getObjectIDByName(String name)
	{
		int classIndex = getClassIndexFromName(name);
		if ( classIndex >= 0 ) {
			ArrayList a = new ArrayList();
			Iterator it = objectMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				Object value = pair.getValue(); //object index
				long i = 0;
				if ( value instanceof Long )
					i = ((Long)value).longValue();
				else if ( value instanceof Integer )
					i = ((Integer)value).longValue();
				else {
					i = -1;
					System.out.println("Invalid value type:"+value+" for objectMap at getObjectIDByName()");
				}

				if ( i == classIndex ) {//if i is class
					Object ID = pair.getKey();
					if ( ID instanceof Integer )
						a.add(((Integer)ID).longValue());
					else
						a.add((Long)ID);
					continue;
				}

				try {
					Object ob = instanceClassIndexArray.get((int)i);
					int ici = -1;

					if (  ob == null ) {
						System.out.println("null:"+ob);
						continue;
					} else {
						if ( ob instanceof Integer )
							ici = (Integer)ob;
						else
							ici = ((Long)ob).intValue();

						if ( ici == classIndex ) {
							Object ID = pair.getKey();
							if ( ID instanceof Integer )
								a.add(((Integer)ID).longValue());
							else
								a.add((Long)ID);
						}
					}
				} catch ( Exception e ) { e.printStackTrace(); }
			}
			if ( a.size() > 0 )
				return a;
			else
				return null;
		}
		return null;
	}


	/**
	 * String index of a class's name as stored by addClass.
	 */
	public long getClassNameIndex(int index) throws Exception
	{
		return (Integer)classStringIndexArray.get(index);
	}

	/**
	 * Class index to name through classStringIndexArray. A -1 string index gives "NoClassNameFor:"
	 * plus the class index.
	 */
	public String getClassName(int index) throws Exception
	{
		long sIndex = (Integer)classStringIndexArray.get(index);
		if ( sIndex < 0 )
			return "NoClassNameFor:"+index;
		return (String)stringArray.get((int)sIndex);
	}

	/**
	 * Prints " > " and each superclass name up the chain until the index turns negative, then ends
	 * the line.
	 */
	public void printSuperClasses(int index) throws Exception
	{
		int scindex = (Integer)instanceClassIndexArray.get(index);
		if ( scindex >= 0 ) {
			System.out.print(" > "+getClassName(scindex));
			printSuperClasses(scindex);
		} else {
			System.out.println();
		}
	}

	/**
	 * Accepts the index as an Integer or a Double, which is truncated, and returns the indexes it
	 * references. Any other type prints a stack trace and gives null.
	 */
	public int[] getReferenceIndex(Object value) throws Exception
	{
		long index = 0;
		if(value instanceof Double){
			return (int[])referenceArray.get(((Double) value).intValue());
		}
		else if (value instanceof Integer) {
			return (int[])referenceArray.get(((Integer) value).intValue());
		}
		System.out.println("getReferenceIndex invalid value:"+value+" for index");
		Exception e = new Exception();
		e.printStackTrace();
		return null;
	}
	/**
	 * null when the object has no non-null references or was never scanned.
	 */
	public int[] getReferenceIndex(int index) throws Exception
	{
		return (int[])referenceArray.get(index);
	}
	/**
	 * Prints id, index, name and the names of referenced objects for every objectMap entry, in
	 * insertion order.
	 */
	private void printObjects() throws Exception
	{
		int index = 0;
		long id = 0;
		for ( Object e : objectMap.entrySet() ) {
			Map.Entry entry = (Map.Entry)e;
			Object value = entry.getValue(); //object index
			Object o = entry.getKey();
			long ad;
			if ( o instanceof Long )
				ad = (Long)o;
			else
				ad = (Integer)o;
			if ( value instanceof Long)
				System.out.print(Long.toHexString(ad)+":"+value+":"+getObjectName(((Long) value).longValue()));
			else
				System.out.print(Long.toHexString(ad)+":"+value+":"+getObjectName((Integer) value));
			int[] referenceIndex = getReferenceIndex(value);
			if ( referenceIndex != null ) {
				System.out.print(":");
				for (int i=0 ; i<referenceIndex.length ; i++ )
					System.out.print(""+referenceIndex[i]+":"+getObjectName(referenceIndex[i])+" ");
			}
			System.out.println();
		}
	}

	/**
	 * Unsigned instance size of a class index; a negative index is reported and gives 0.
	 */
	public long getInstanceSize(int index) {
		if ( index < 0 ) {
			System.out.println("Index is negative : getInstanceSize()");
			return 0;
		}
		return classInstanceSize[index] & 0xFFFFFFFFL;
	}

	public long getClassSize(int index) {
		if ( index < 0 ) {
			System.out.println("Index is negative : getClassSize()");
			return 0;
		}
		return classSize[index] & 0xFFFFFFFFL;
	}

	/**
	 * Shallow size that dfs adds for each node. A class index returns its class size. An object
	 * returns its class's instance size plus br.idDouble; when that instance size is 0 it uses the
	 * value already in retained for that index, or br.idDouble when that is 0. A missing or -1
	 * class gives 0.
	 */
	public long getSize(int index) throws Exception
	{
		if(index >= classInstanceSize.length){
			Object o = instanceClassIndexArray.get(index); //class index of the object
			if(o == null){
				System.out.println("NO CLASS");
				return 0;
			}else{
				int cIndex = (Integer)o;
				if(cIndex == -1){
					System.out.println("NO CLASS -1");
					return 0l;
				}
				long s =  getInstanceSize(cIndex);
				if(s != 0){
					return br.idDouble + s;
				}else{
					if(retained[index] == 0){
						return br.idDouble;
					}
					return retained[index];
				}
			}
		}else{
			return getClassSize(index);
		}
	}

	/**
	 * Relies on objectMap iterating in insertion order: the first nClassDump entries are the LOAD
	 * CLASS ids, so the loop stops after them.
	 */
	private void printClass() throws Exception
	{
		System.out.println("#Class:"+classInstanceSize.length);
		long id  = 0;
		int count=0;
		for ( Object e : objectMap.entrySet() ) {
			if (count >= nClassDump)
				break;

			Map.Entry entry = (Map.Entry)e;
			Object value = entry.getValue(); //object index
			int cindex;
			if ( value instanceof Long )
				cindex = ((Long) value).intValue();
			else
				cindex = (int)(((Integer)(value)) & 0xFFFFFFFFL);
			if ( entry.getKey() instanceof Long )
				id = (Long)entry.getKey();
			else
				id = (Integer)entry.getKey();
			System.out.print(Long.toHexString(id));
			System.out.print(":"+(classInstanceSize[cindex] &0xFFFFFFFFL));
			System.out.print(":"+getObjectName(cindex));
			printSuperClasses(cindex);
			printClassObjectReference(cindex);
			count++;
		}
	}
	/**
	 * Prints a class's reference-field offsets, masked back to unsigned, on one line; nothing for
	 * a class without them.
	 */
	public void printClassObjectReference(int cindex)
	{
		if ( classInstanceReferenceOffset[cindex] != null) {
			for ( int i=0 ; i<classInstanceReferenceOffset[cindex].length ; i++ ) {
				System.out.print(""+(classInstanceReferenceOffset[cindex][i] & 0xFFFF)+" ");
			}
			System.out.println();
		}
	}
	/**
	 * String index for a string id; Integer values are masked to unsigned, and a missing id gives
	 * -1.
	 */
	public long getStringIndex(long sid)
	{
		Object o = null;
		if ( br.idSize == 8 )
			o = stringMap.get(sid);
		else
			o = stringMap.get((int)sid);

		if (o == null) {
			if ( debug ) System.out.println("value is null for string id:"+sid);
			return -1;
		} else {
			if ( o instanceof Integer)
				return ((Integer)o) & 0xFFFFFFFFL;
			else
				return (Long)o;
		}
	}
	private void printString()
	{
	}


	/**
	 * Reads one record directly from the file. STRING and LOAD CLASS records are loaded; heap dump
	 * records register class instance sizes through setClass, with no reference offsets, and count
	 * instances and arrays. Returns the body length.
	 */
	public long countRecordDONOTUSE(long offset) throws Exception {

		int tag = br.getu1(offset);
		long size = br.getu4(offset + 1 + 4); // 4 bytes to int

		if (tag == 0x2) {
			if (debug)
				System.out.println("Load class");

			loadClass(offset + 8 + 1, size);
		} else if (tag == 0x1) { // String table
			if (debug)
				System.out.println("STRING");

			loadString(offset + 8 + 1, size);

		} else if (tag == 0x3) {
			if (debug)
				System.out.println("Unload class");
		} else if (tag == 0x7) {
			if (debug)
				System.out.println("Summary");
		} else if (tag == 0xd) {
			if (debug)
				System.out.println("CPU SAMPLES");
		} else if (tag == 0x2c) {
			if (debug)
				System.out.println("HEAP DUMP END");
		} else if (tag == 0x4) {
			if (debug)
				System.out.println("STACK FRAME");
		} else if (tag == 0x5) {
			if (debug)
				System.out.println("STACK TRACE");
		} else if (tag == 0x6) {
			System.out.println("ALLOC SITES");
		} else if (tag == 0x1c) {
			if (debug)
				System.out.println("HEAP DUMP SEG");
		} else if (tag == 0xc) {
			if (debug)
				System.out.println("HEAP DUMP");
		} else {
			if (debug)
				System.out.println("other 0x" + Long.toHexString(tag));
		}

		// need to look into heap dump segment
		if (tag == 0x1c || tag == 0xc) {
			// Sub-record offsets here are absolute file positions, starting right after the 9-byte
			// header.
			long segmentOffSet = offset + 8 + 1;

			System.out.println("Heap Dump Segment");

			while (segmentOffSet < size + offset + 8 + 1) {

				int sTag = br.getu1(segmentOffSet);
				if (sTag == 0xff) { // ROOT_UNKNOWN
					if (debug)
						System.out.println("Root Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize;
				} else if (sTag == 0x1) { // ROOT_JNI_GLOBAL
					if (debug)
						System.out.println("JNI G Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize * 2;
				} else if (sTag == 0x2) { // ROOT_JNI_LOCAL
					if (debug)
						System.out.println("JNI L Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + 4 + br.idSize;
				} else if (sTag == 0x3) { // ROOT_JAVA_FRAME
					if (debug)
						System.out.println("Frame Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + 4 + br.idSize;
				} else if (sTag == 0x4) { // ROOT_NATIVE_STACK
					if (debug)
						System.out.println("Native Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + br.idSize;
				} else if (sTag == 0x5) { // ROOT_STICKY_CLASS
					if (debug)
						System.out.println("Sticky Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize;
				} else if (sTag == 0x6) { // ROOT_THREAD_BLOCK
					if (debug)
						System.out.println("Thread Block Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + br.idSize;
				} else if (sTag == 0x7) { // ROOT_MONITOR_USED
					if (debug)
						System.out.println("Monitor Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize;
				} else if (sTag == 0x8) { // ROOT_THREAD_OBJECT
					if (debug)
						System.out.println("Thread Object Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + 4 + br.idSize;
				} else if (sTag == classDumpTag) { // class dump
					if (debug)
						System.out.println("Class Dump : " + segmentOffSet);

					if (classInstanceSize == null)
						initializeClassArrays();

					segmentOffSet += 1;

					long cid = br.getID(segmentOffSet);
					long scid = br.getID(segmentOffSet + 4 + br.idSize);
					segmentOffSet += 7 * br.idSize + 4;
					long instanceSize = br.getu4(segmentOffSet);
					segmentOffSet += 4;

					// constant pool size
					int ncp = (int) br.getu2(segmentOffSet);
					segmentOffSet += 2;

					// constant pool
					for (int i = 0; i < ncp; i++) {
						segmentOffSet += 2; // index

						int fieldType = br.getu1(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						segmentOffSet += 1 + fieldSize;
					}

					// number of static fields

					int nstatic = (int) br.getu2(segmentOffSet);
					segmentOffSet += 2;

					for (int i = 0; i < nstatic; i++) {

						segmentOffSet += br.idSize; // index

						int fieldType = br.getu1(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						segmentOffSet += 1 + fieldSize;
					}

					// number of instance fields

					int ninstance = (int) br.getu2(segmentOffSet);
					segmentOffSet += 2;

					// references are not counted, so no reference array is built
					int ref = 0;
					for (int i = 0; i < ninstance; i++) {
						int fieldType = br.getu1(segmentOffSet + br.idSize);
						segmentOffSet += br.idSize + 1;
					}

					short[] r = null;
					if (ref > 0) {
						r = new short[ref];
					}

					setClass(cid, scid, instanceSize, r, null, 0L, 0L);
				} else if (sTag == instanceDumpTag) { // class instance dump
					if (debug)
						System.out.println("Instance Dump : " + segmentOffSet);

					// The data length sits at 1 + 4 + 2*idSize. Adding the length to that position
					// and the 4 bytes of the length field gives the next sub-record.
					long iLength = br.getu4(segmentOffSet + (1 + 4 + br.idSize * 2));

					segmentOffSet += (iLength + 1 + 4 + br.idSize * 2 + 4);

					nInstanceDump++;
				} else if (sTag == objectArrayDumpTag) { // object array dump
					if (debug)
						System.out.println("Object Array Dump : " + segmentOffSet);

					segmentOffSet += (1 + 4 + br.idSize);

					int nElement = (int) br.getu4(segmentOffSet); // # elements
					segmentOffSet += (4 + br.idSize + nElement * br.idSize);

					nObjectArrayDump++;
				} else if (sTag == primitiveArrayTag) { // primitive array dump
					if (debug)
						System.out.println("Primitive Array Dump : " + segmentOffSet);

					segmentOffSet += (1 + 4 + br.idSize);

					int nElement = (int) br.getu4(segmentOffSet); // # elements
					segmentOffSet += 4;
					int fieldType = br.getu1(segmentOffSet);
					segmentOffSet += nElement * br.getSize(fieldType) + 1;

					nPrimitiveArrayDump++;
				} else {
					System.out.println("Invalid tag : 0x" + Long.toHexString(sTag));
					break;
				}

			}
			return size;
		}

		return size;
	}

	/**
	 * Same counting walk as countRecordDONOTUSE, except that the segment is first loaded into the
	 * reader's buffer and read through the FromBuffer methods.
	 */
	public long countRecordBufferedDONOTUSE(long offset) throws Exception {

		int tag = br.getu1(offset);
		long size = br.getu4(offset + 1 + 4); // 4 bytes to int

		if (tag == 0x2) {
			if (debug)
				System.out.println("Load class");

			loadClass(offset + 8 + 1, size);
		} else if (tag == 0x1) { // String table
			if (debug)
				System.out.println("STRING");

			loadString(offset + 8 + 1, size);

		} else if (tag == 0x3) {
			if (debug)
				System.out.println("Unload class");
		} else if (tag == 0x7) {
			if (debug)
				System.out.println("Summary");
		} else if (tag == 0xd) {
			if (debug)
				System.out.println("CPU SAMPLES");
		} else if (tag == 0x2c) {
			if (debug)
				System.out.println("HEAP DUMP END");
		} else if (tag == 0x4) {
			if (debug)
				System.out.println("STACK FRAME");
		} else if (tag == 0x5) {
			if (debug)
				System.out.println("STACK TRACE");
		} else if (tag == 0x6) {
			System.out.println("ALLOC SITES");
		} else if (tag == 0x1c) {
			if (debug)
				System.out.println("HEAP DUMP SEG");
		} else if (tag == 0xc) {
			if (debug)
				System.out.println("HEAP DUMP");
		} else {
			if (debug)
				System.out.println("other 0x" + Long.toHexString(tag));
		}

		// need to look into heap dump segment
		if (tag == 0x1c || tag == 0xc) {
			long segmentOffSet = offset + 8 + 1;

			System.out.println("Heap Dump Segment:" + size);

			br.fillBufferFromByteArray(segmentOffSet, (int) size);

			while (segmentOffSet < size + offset + 8 + 1) {

				int sTag = br.getu1FromBuffer(segmentOffSet);
				if (sTag == 0xff) { // ROOT_UNKNOWN
					if (debug)
						System.out.println("Root Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize;
				} else if (sTag == 0x1) { // ROOT_JNI_GLOBAL
					if (debug)
						System.out.println("JNI G Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize * 2;
				} else if (sTag == 0x2) { // ROOT_JNI_LOCAL
					if (debug)
						System.out.println("JNI L Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + 4 + br.idSize;
				} else if (sTag == 0x3) { // ROOT_JAVA_FRAME
					if (debug)
						System.out.println("Frame Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + 4 + br.idSize;
				} else if (sTag == 0x4) { // ROOT_NATIVE_STACK
					if (debug)
						System.out.println("Native Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + br.idSize;
				} else if (sTag == 0x5) { // ROOT_STICKY_CLASS
					if (debug)
						System.out.println("Sticky Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize;
				} else if (sTag == 0x6) { // ROOT_THREAD_BLOCK
					if (debug)
						System.out.println("Thread Block Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + br.idSize;
				} else if (sTag == 0x7) { // ROOT_MONITOR_USED
					if (debug)
						System.out.println("Monitor Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize;
				} else if (sTag == 0x8) { // ROOT_THREAD_OBJECT
					if (debug)
						System.out.println("Thread Object Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + 4 + br.idSize;
				} else if (sTag == classDumpTag) { // class dump
					if (debug)
						System.out.println("Class Dump : " + segmentOffSet);

					if (classInstanceSize == null)
						initializeClassArrays();

					segmentOffSet += 1;

					long cid = br.getIDfromBuffer(segmentOffSet);
					long scid = br.getIDfromBuffer(segmentOffSet + 4 + br.idSize);
					segmentOffSet += 7 * br.idSize + 4;
					long instanceSize = br.getu4FromBuffer(segmentOffSet);
					segmentOffSet += 4;

					// constant pool size
					int ncp = (int) br.getu2FromBuffer(segmentOffSet);
					segmentOffSet += 2;

					// constant pool
					for (int i = 0; i < ncp; i++) {
						segmentOffSet += 2; // index

						int fieldType = br.getu1FromBuffer(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						segmentOffSet += 1 + fieldSize;
					}

					// number of static fields

					int nstatic = (int) br.getu2FromBuffer(segmentOffSet);
					segmentOffSet += 2;

					for (int i = 0; i < nstatic; i++) {

						segmentOffSet += br.idSize; // index

						int fieldType = br.getu1FromBuffer(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						segmentOffSet += 1 + fieldSize;
					}

					// number of instance fields

					int ninstance = (int) br.getu2FromBuffer(segmentOffSet);
					segmentOffSet += 2;

					// references are not counted, so no reference array is built
					int ref = 0;
					for (int i = 0; i < ninstance; i++) {
						int fieldType = br.getu1FromBuffer(segmentOffSet + br.idSize);
						segmentOffSet += br.idSize + 1;
					}

					short[] r = null;
					if (ref > 0) {
						r = new short[ref];
					}

					setClass(cid, scid, instanceSize, r, null, 0L, 0L);
				} else if (sTag == instanceDumpTag) { // class instance dump
					if (debug)
						System.out.println("Instance Dump : " + segmentOffSet);

					long iLength = br.getu4FromBuffer(segmentOffSet + (1 + 4 + br.idSize * 2));

					segmentOffSet += (iLength + 1 + 4 + br.idSize * 2 + 4);

					nInstanceDump++;
				} else if (sTag == objectArrayDumpTag) { // object array dump
					if (debug)
						System.out.println("Object Array Dump : " + segmentOffSet);

					segmentOffSet += (1 + 4 + br.idSize);

					int nElement = (int) br.getu4FromBuffer(segmentOffSet); // # elements
					segmentOffSet += (4 + br.idSize + nElement * br.idSize);

					nObjectArrayDump++;
				} else if (sTag == primitiveArrayTag) { // primitive array dump
					if (debug)
						System.out.println("Primitive Array Dump : " + segmentOffSet);

					segmentOffSet += (1 + 4 + br.idSize);

					int nElement = (int) br.getu4FromBuffer(segmentOffSet); // # elements
					segmentOffSet += 4;
					int fieldType = br.getu1FromBuffer(segmentOffSet);
					segmentOffSet += nElement * br.getSize(fieldType) + 1;

					nPrimitiveArrayDump++;
				} else {
					System.out.println("Invalid tag : 0x" + Long.toHexString(sTag));
					break;
				}

			}
			return size;
		}

		return size;
	}



	/**
	 * Parses one top-level record and returns its body length. STRING and LOAD CLASS records fill
	 * the name tables, STACK FRAME and STACK TRACE records fill the frame maps, and heap dump
	 * records are walked to record roots, thread objects, class layouts, instances and arrays.
	 * Every id met, as a record or as a reference, gets an index once. task may be null, which
	 * skips progress updates.
	 */
	public long parseRecordDirect(long offset, ParserTask task, long channelSize) throws Exception
	{
		long size;
		int tag = br.getu1d(offset);

		size = br.getu4d(offset + 5);
		System.out.println("size:" + size);

		if (tag == 0x02) // Load Class
		{
			if (debug)
				System.out.println("Load class");
			loadClass(offset + 9, size);
		}
		else if (tag == 0x01) // STRING
		{
			if (debug)
				System.out.println("STRING");
			loadString(offset + 9, size);
		}
		else if (tag == 0x03) // Unload Class
		{
			if (debug)
				System.out.println("Unload class");
		}
		else if (tag == 0x07) // Summary
		{
			if (debug)
				System.out.println("Summary");
		}
		else if (tag == 0x0d) // CPU SAMPLES
		{
			if (debug)
				System.out.println("CPU SAMPLES");
		}
		else if (tag == 0x2c)
		{
			if (debug)
				System.out.println("HEAP DUMP END");
		}
		else if (tag == 0x04)
		{
			// STACK FRAME: frame id, method name id, signature id, source file id, then a 4-byte
			// class serial and a 4-byte line number.
			long id = br.getIDd(offset + 9);
			long nameStringID = br.getIDd(offset + 9 + br.idSize);
			long signatureStringID = br.getIDd(offset + 9 + br.idSize * 2);
			long sourceStringID = br.getIDd(offset + 9 + br.idSize * 3);
			long classSerialNumber = br.getu4d(offset + 9 + br.idSize * 4);
			int lineNumber = (int) br.getu4d(offset + 9 + br.idSize * 4 + 4);
			stackFrameMap.put(id, new StackFrame(nameStringID, signatureStringID, sourceStringID, (int) classSerialNumber, lineNumber));
		}
		else if (tag == 0x05)
		{
			// STACK TRACE: trace serial, thread serial and frame count, 4 bytes each, then that
			// many frame ids starting 12 bytes into the body.
			long stackTraceSerialNumber = br.getu4d(offset + 9);
			long threadSerialNumber = br.getu4d(offset + 9 + 4);
			long nFrames = br.getu4d(offset + 9 + 8);
			StackTrace stackTrace = new StackTrace(stackTraceSerialNumber);
			for (int i = 0; i < nFrames; i++)
			{
				long stackFrameID = br.getIDd(i * br.idSize + offset + 9 + 12);
				stackTrace.addStackFrame(stackFrameID);
			}
			// Stored under the thread serial so that frame roots, which carry only that serial,
			// can find it.
			stackTraceMap.put(threadSerialNumber, stackTrace);
		}

		if (tag == 0x0C || tag == 0x1C)
		{
			long segmentOffSet = offset + 9;
			System.out.println("Heap Dump Segment:" + new Date());

			// The first heap segment comes after all LOAD CLASS records, so the class tables can
			// be sized now.
			if (classInstanceSize == null)
				initializeClassArrays();

			while (segmentOffSet < (size + offset + 9))
			{

				// parse(long) walks without a task.
				if (task != null)
					task.update(segmentOffSet, br.channelSize);

				int sTag = br.getu1d(segmentOffSet);
				if (sTag == 0xFF)
				{
					if (debug)
						System.out.println("Root Dump : " + segmentOffSet);
					// ROOT UNKNOWN: one id. Each root id enters rootList once; contains is a
					// linear scan of the list.
					long r = br.getIDd(segmentOffSet + 1);
					System.out.println("Root Unknown Dump : " + r);
					if (!rootList.contains(r))
						rootList.add(r);
					segmentOffSet += (1 + br.idSize);
					root++;
				}
				else if (sTag == 0x01)
				{
					if (debug)
						System.out.println("JNI G Dump : " + segmentOffSet);
					root++;
					// JNI GLOBAL: the object id comes first, then the global reference id.
					long r = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(r))
						rootList.add(r);
					System.out.println("JNI G Dump : " + r);
					System.out.println("JNI G REF ID : " + br.getIDd(segmentOffSet + br.idSize));
					segmentOffSet += (1 + br.idSize * 2);

				}
				else if (sTag == 0x03 || sTag == 0x02)
				{
					root++;
					// JNI LOCAL and JAVA FRAME share a layout: object id, thread serial, frame
					// number. When the thread's trace is known, the object is noted as a local of
					// that frame.
					long objectID = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(objectID))
						rootList.add(objectID);
					long threadSerialNumber = br.getu4d(segmentOffSet + br.idSize + 1);
					long frameNumber = br.getu4d(segmentOffSet + br.idSize + 1 + 4);

					StackTrace st = stackTraceMap.get(threadSerialNumber);

					if (st != null)
					{
						st.addThreadLocalObject(frameNumber, objectID);
					}
					if (debug)
					{
						System.out.println("Frame Dump : " + segmentOffSet);
					}
					segmentOffSet += (9 + br.idSize);
				}
				else if (sTag == 0x04)
				{
					if (debug)
						System.out.println("Native Dump : " + segmentOffSet);
					// NATIVE STACK: object id then a 4-byte thread serial.
					long r = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(r))
						rootList.add(r);

					System.out.println("NATIVE Dump : " + r);
					segmentOffSet += (5 + br.idSize);
					root++;

				}
				else if (sTag == 0x05)
				{
					root++;
					if (debug)
						System.out.println("Sticky Dump : " + segmentOffSet);
					// STICKY CLASS: one class id.
					long r = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(r))
						rootList.add(r);
					segmentOffSet += (1 + br.idSize);

				}
				else if (sTag == 0x06)
				{
					root++;
					// THREAD BLOCK: object id then a 4-byte thread serial.
					long r = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(r))
						rootList.add(r);

					System.out.println("Thread Block Dump : " + r);

					if (debug)
						System.out.println("Thread Block Dump : " + segmentOffSet);

					segmentOffSet += (5 + br.idSize);

				}
				else if (sTag == 0x07)
				{
					root++;

					// MONITOR USED: one object id.
					long r = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(r))
						rootList.add(r);

					System.out.println("Monitor Dump : " + r);

					if (debug)
						System.out.println("Monitor Dump : " + segmentOffSet);
					segmentOffSet += (1 + br.idSize);
				}
				else if (sTag == 0x08)
				{
					root++;
					if (debug)
						System.out.println("Thread Object Dump : " + segmentOffSet);
					// ROOT THREAD OBJECT: thread object id, thread serial and stack trace serial,
					// kept for the thread views.
					long threadObjectID = br.getID(segmentOffSet + 1);
					if (!rootList.contains(threadObjectID))
						rootList.add(threadObjectID);
					System.out.println("Root thread object ID:" + threadObjectID);
					long threadSerialNumber = br.getu4d(segmentOffSet + 1 + br.idSize);
					long stackTraceSerialNumber = br.getu4d(segmentOffSet + 1 + br.idSize + 4);
					segmentOffSet += (9 + br.idSize);

					rootThreadObjects.add(new RootThreadObject(threadObjectID, threadSerialNumber, stackTraceSerialNumber));
				}
				else if (sTag == classDumpTag)
				{
					// Running byte estimate for this class dump. Each constant pool entry adds its
					// value width + 3, each static field its width + 1 + idSize, and each instance
					// field descriptor idSize + 1.
					long classSize =0;
					if (debug)
						System.out.println("Class Dump : " + segmentOffSet);

					long off = segmentOffSet;
					segmentOffSet += 1;
					long cid = br.getIDd(segmentOffSet);

					long scid = br.getIDd(segmentOffSet + 4 + br.idSize);
					// Counts the non-zero class loader, signers and protection domain ids, which
					// become references of the class after its constant pool and static targets.
					int o = 0;

					// The class loader, signers and protection domain ids follow the super class
					// id, each idSize further on.
					long classLoaderid = br.getIDd(segmentOffSet + 4 + 2 * br.idSize);
					long signerid = br.getIDd(segmentOffSet + 4 + 3 * br.idSize);
					long protectionDomainid = br.getIDd(segmentOffSet + 4 + 4 * br.idSize);

					if (classLoaderid > 0)
						o++;
					if (signerid > 0)
						o++;
					if (protectionDomainid > 0)
						o++;

					segmentOffSet += (7 * br.idSize + 4);

					// Instance size of this class's objects.
					long instanceSize = br.getu4d(segmentOffSet);
					segmentOffSet += 4;
					int t = 0;

					int[] ncpInt = null;
					int ncp = (int) br.getu2d(segmentOffSet);
					segmentOffSet += 2;

					// Sized for the worst case; only the first t slots are filled.
					if (ncp > 0)
					{
						ncpInt = new int[ncp];
					}
					for (int i = 0; i < ncp; i++)
					{
						segmentOffSet += 2;
						int fieldType = br.getu1d(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						if (fieldType == 0x02)
						{
							long id = br.getIDd(segmentOffSet + 1);
							// A null entry adds no reference but still counts toward classSize.
							if (id == 0)
							{
								segmentOffSet += (fieldSize + 1);
								classSize += (fieldSize+3);
								continue;
							}
							// An id with no index yet gets the next free one now. When its own
							// record comes later, the lookup finds it and keeps the same index, so
							// each id has one index however early it is referenced.
							long index = getObjectIndex(id);
							if (index < 0)
							{
								index = (int) nDump;
								setObjectIndex(id, index);
								nDump++;
							}
							ncpInt[t++] = (int) index;
						}
						segmentOffSet += (fieldSize + 1);
						classSize += (fieldSize+3);
					}

					int n = 0;
					int[] ns = null;
					// Static object fields become class references in the same way, collected in
					// ns and counted by n.
					int nstatic = (int) br.getu2d(segmentOffSet);
					segmentOffSet += 2;

					if (nstatic > 0)
					{
						ns = new int[nstatic];
					}

					for (int i = 0; i < nstatic; i++)
					{
						segmentOffSet += br.idSize;

						int fieldType = br.getu1d(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						if (fieldType == 0x02)
						{
							long id = br.getIDd(segmentOffSet + 1);
							if (id == 0)
							{
								segmentOffSet += (fieldSize + 1);
								classSize += (fieldSize+1+br.idSize);
								continue;
							}
							long index = getObjectIndex(id);
							if (index < 0)
							{
								index = (int) nDump;
								setObjectIndex(id, index);

								nDump++;
							}
							ns[n++] = (int) index;
						}
						segmentOffSet += (fieldSize + 1);
						classSize += (fieldSize+1+br.idSize) ;
					}

					int ninstance = (int) br.getu2d(segmentOffSet);
					segmentOffSet += 2;
					int ref = 0;
					int instanceOffset = 0;

					// Collects the byte offsets of reference-typed instance fields into tempShort;
					// addReferenceArray later reads ids at these offsets in each instance's data.
					for (int i = 0; i < ninstance; i++)
					{
						int id = br.getu1d(segmentOffSet + br.idSize);
						if (id == 0x02)
						{
							tempShort[ref++] = (short) instanceOffset;
						}
						segmentOffSet += (br.idSize + 1);
						classSize += (br.idSize + 1);
						instanceOffset += br.getSize(id);
					}

					short[] r = null;

					// Only the used slots are copied, so a class without reference fields keeps
					// null.
					if (ref > 0)
					{
						r = new short[ref];
						System.arraycopy(tempShort, 0, r, 0, ref);
					}
					int[] s = null;
					
					// References are laid out as constant pool targets, then static field targets,
					// then loader, signers and protection domain, in that order.
					if (n + t + o > 0)
					{
						s = new int[n + t + o];
						
						if (t > 0)
							System.arraycopy(ncpInt, 0, s, 0, t);
						
						if (n > 0)
							System.arraycopy(ns, 0, s, t, n);
						
						if (o > 0)
						{
							int c = 0;
							if (classLoaderid > 0)
							{
								long index = getObjectIndex(classLoaderid);
								if (index < 0)
								{
									index = (int) nDump;
									setObjectIndex(classLoaderid, index);
									nDump++;
								}
								s[n + t + c] = (int) index;
								c++;
							}
							if (signerid > 0)
							{
								long index = getObjectIndex(signerid);
								if (index < 0)
								{
									index = (int) nDump;
									setObjectIndex(signerid, index);
									nDump++;
								}
								s[n + t + c] = (int) index;
								c++;
							}
							if (protectionDomainid > 0)
							{
								
								long index = getObjectIndex(protectionDomainid);
								if (index < 0)
								{
									index = (int) nDump;
									setObjectIndex(protectionDomainid, index);
									nDump++;
								}
								s[n + t + c] = (int) index;
								c++;
							}
						}
					
					}

					// With 8-byte ids, no constant pool, one int static field and two instance
					// fields, classSize is 13 + 18 = 31 and the stored class size 31 + 56 + 14 =
					// 101.
					setClass(cid, scid, instanceSize, r, s, off, classSize+7*br.idSize+14);

				}
				else if (sTag == instanceDumpTag)
				{
					long off = segmentOffSet;
					if (debug)
						System.out.println("Instance Dump : " + segmentOffSet);
					nInstanceDump++;

					long objectID = br.getIDd(segmentOffSet + 1);

					// The class id follows the object id and the 4-byte serial.
					long classID = br.getIDd(segmentOffSet + (1 + br.idSize + 4));
					long iLength = br.getu4d(segmentOffSet + (1 + br.idSize * 2 + 4));
					// The instance's field data starts 9 + 2*idSize bytes after its tag.
					addInstance(objectID, classID, iLength, segmentOffSet + 9 + br.idSize * 2, off);

					segmentOffSet = segmentOffSet + iLength + 9 + br.idSize * 2;

				}
				else if (sTag == objectArrayDumpTag)
				{
					long off = segmentOffSet;
					if (debug)
						System.out.println("Object Array Dump : " + segmentOffSet);
					long oID = br.getIDd(segmentOffSet + 1);

					// The element class id follows the tag, array id, serial and 4-byte count, at
					// 9 + idSize.
					long cID = br.getIDd(segmentOffSet + (9 + br.idSize));

					long index = getObjectIndex(oID);
					long cIndex = getObjectIndex(cID);
					if (index < 0)
					{
						index = nDump;
						setObjectIndex(oID, nDump);
						nDump++;
					}
					// An object array's class slot holds its array class index, -1 when that class
					// id is unknown.
					instanceClassIndexArray.put((int) index, (int) cIndex);
					fileOffsetArray.put((int) index, off);
					segmentOffSet += (5 + br.idSize);
					int nElement = (int) br.getu4d(segmentOffSet);
					segmentOffSet += (4 + br.idSize);
					if (nElement > 0)
					{
						// 10 elements with 8-byte ids give 80 + 8 + 8 = 96.
						primitiveArrayobjectArraySizeTempMap.put((int) index, ((long) nElement) * br.idSize + br.idSize + 8);
						int refInt[] = new int[nElement];
						int t = 0;
						for (int i = 0; i < nElement; i++)
						{
							long id = br.getIDd(segmentOffSet);
							if (id > 0)
							{
								long eIndex = getObjectIndex(id);

								if (eIndex < 0)
								{
									eIndex = (int) nDump;
									setObjectIndex(id, eIndex);
									nDump++;
								}

								refInt[t++] = (int) eIndex;

							}
							segmentOffSet += br.idSize;
						}

						// Null elements are dropped: the list is trimmed when some were null and
						// left out entirely when all were.
						if (t > 0 && t < nElement)
						{
							int refInt2[] = new int[t];
							System.arraycopy(refInt, 0, refInt2, 0, t);
							referenceArray.put((int) index, refInt2);
						}
						else if (t > 0)
						{
							referenceArray.put((int) index, refInt);
						}
					}

					nObjectArrayDump++;
				}
				else if (sTag == primitiveArrayTag)
				{
					long off = segmentOffSet;
					if (debug)
						System.out.println("Primitive Array Dump : " + segmentOffSet);
					long oID = br.getIDd(segmentOffSet + 1);

					if (oID == 26866911720L)
						System.out.println("Found " + oID);

					long index = getObjectIndex(oID);
					if (index < 0)
					{
						index = nDump;
						setObjectIndex(oID, nDump);
						nDump++;
					}
					fileOffsetArray.put((int) index, off);
					segmentOffSet += (5 + br.idSize);
					int nElement = (int) br.getu4d(segmentOffSet);
					segmentOffSet += 4;
					int fieldType = br.getu1d(segmentOffSet);
					// The element type minus 4 picks the arrayClassIndex slot, so an int array
					// (type 10) gets slot 6, the class that translateArrayCode recorded for int[].
					if (fieldType > 0x02 && fieldType < 0x0c) 
					{
						
						instanceClassIndexArray.put((int) index, arrayClassIndex[fieldType-4]);
					}
						
					// 5 ints give 20 data bytes, so the size estimate is 20 + idSize + 8.
					long fSize = nElement * br.getSize(fieldType);
					segmentOffSet += (1 + fSize);
					if (fSize > 0)
					{
						primitiveArrayobjectArraySizeTempMap.put((int) index, fSize + br.idSize + 8);
					}
					nPrimitiveArrayDump++;
				}
				else
				{
					System.out.println("Invalid tag : 0x" + Long.toHexString(sTag));
					// An unknown sub-record has no known length; the rest of the record is
					// skipped.
					break;
				}
			}

			return size;
		}
		else
		{
			return size;
		}

	}
	
	/**
	 * Prints every recorded stack frame, in key order of the map.
	 */
	public void printStackFrame() throws Exception
	{
		Set<Long>keySet = stackFrameMap.keySet();
		for (Long id : keySet)
		{
			printStackFrame(id.longValue());
		}
	}

	public void printStackFrame(long ID) throws Exception
	{
		StackFrame sf = stackFrameMap.get(ID);
		StringBuilder sb = new StringBuilder();
		if (sf == null)
			return;
		System.out.println("Stack Frame ID :" + ID);
		System.out.println("class serial number :" + sf.classSerialNumber);

		Object classIndex = classSerialNumberArray.get(sf.classSerialNumber);

		if (classIndex != null)
		{

			sb.append("at ");
			sb.append(getClassName((Integer) classIndex));
			sb.append('/');
		}

		sb.append(getString(sf.methodNameStringID));

		String sourceFileName = getString(sf.sourceFileNameStringID);
		if (sourceFileName.compareToIgnoreCase("unknown") == 0)
		{
			if (sf.lineNumber == -2)
			{
				sb.append("(Compiled)");
			}
			else if (sf.lineNumber == -3)
			{
				sb.append("(Native)");
			}
			else
			{
				sb.append("()");
			}
		}
		else
		{
			if (sf.lineNumber == -2)
			{
				sb.append("(" + sourceFileName + ":Compiled)");
			}
			else if (sf.lineNumber == -3)
			{
				sb.append("(" + sourceFileName + ":Native)");
			}
			else if (sf.lineNumber <= 0)
			{
				sb.append("(" + sourceFileName + ":Unknown)");
			}
			else
			{
				sb.append("(" + sourceFileName + ":" + sf.lineNumber + ")");
			}
		}

		System.out.println(sb.toString());
	}

	/**
	 * Builds one entry per frame of the thread's trace that resolves to a frame record, with the
	 * locals recorded for that frame. frameNumber counts trace positions from 0 and matches the
	 * frame numbers stored from root records. Returns null when the trace is unknown or yields
	 * nothing.
	 */
	public ArrayList<ThreadDump> getStackTrace(long threadSerialNumber) throws Exception
	{
		StackTrace st = stackTraceMap.get(threadSerialNumber);
		if (st == null)
			return null;

		ArrayList<ThreadDump> a = new ArrayList<ThreadDump>();

		if (st.getnFrames() > 0)
		{
			long frameNumber = 0;
			for (long id : st.stackFrameIDs)
			{

				FrameRecord t = getStackFrameRecord(id);

				ArrayList<Long> locals = st.threadLocalObjects.get(frameNumber);

				if (locals != null && locals.size() > 0)
				{

					for (Long objectID : locals)
					{
						getObjectNameFromID(objectID);

					}
				}
				if (t != null)
				{

					a.add(new ThreadDump(t, locals));
				}

				frameNumber++;
			}
		}
		if (a.size() > 0)
			return a;
		else
			return null;
	}

	/**
	 * Same formatting as printStackFrame, returned instead of printed; null for an unknown frame
	 * id.
	 */
	public String getStackFrame(long ID) throws Exception
	{
		StackFrame sf = stackFrameMap.get(ID);
		StringBuilder sb = new StringBuilder();
		if (sf == null)
			return null;

		Object classIndex = classSerialNumberArray.get(sf.classSerialNumber);

		if (classIndex != null)
		{

			sb.append("at ");
			sb.append(getClassName((Integer) classIndex));
			sb.append('/');
		}

		sb.append(getString(sf.methodNameStringID));

		String sourceFileName = getString(sf.sourceFileNameStringID);
		if (sourceFileName.compareToIgnoreCase("unknown") == 0)
		{
			if (sf.lineNumber == -2)
			{
				sb.append("(Compiled)");
			}
			else if (sf.lineNumber == -3)
			{
				sb.append("(Native)");
			}
			else
			{
				sb.append("()");
			}
		}
		else
		{
			if (sf.lineNumber == -2)
			{
				sb.append("(" + sourceFileName + ":Compiled)");
			}
			else if (sf.lineNumber == -3)
			{
				sb.append("(" + sourceFileName + ":Native)");
			}
			else if (sf.lineNumber <= 0)
			{
				sb.append("(" + sourceFileName + ":Unknown)");
			}
			else
			{
				sb.append("(" + sourceFileName + ":" + sf.lineNumber + ")");
			}
		}

		return sb.toString();
	}


	/**
	 * Gathers a frame's class, method, source, line and signature. The class name is null when the
	 * frame's class serial has no LOAD CLASS record.
	 */
	public FrameRecord getStackFrameRecord(long ID) throws Exception{
		StackFrame sf = stackFrameMap.get(ID);
		if(sf==null) return null;
		
		Object classIndex = classSerialNumberArray.get(sf.classSerialNumber);
		String className = null;
		if(classIndex!=null) 
			className = this.getClassName((Integer)classIndex);
		String methodName = getString(sf.methodNameStringID);
		String sourceFileName = getString(sf.sourceFileNameStringID);
		
		FrameRecord frame = new FrameRecord(className, methodName, sourceFileName, sf.lineNumber,getString(sf.methodSignatureStringID));

		return frame;
	}
	
	/**
	 * For each thread object root, reads tid, priority, daemon, threadStatus and name through
	 * getField, and adds a ThreadDump with that thread's stack trace. A name that resolves to
	 * field entries yields the string behind its "value" field. An exception for one thread is
	 * printed and that thread left out. Returns null when none was added.
	 */
	public ArrayList<ThreadDump> getThreadDump(){
		ArrayList<ThreadDump> threads = new ArrayList<ThreadDump>();
		for(RootThreadObject rto: rootThreadObjects){
			try {
				Object tid = this.getField(rto.threadObjectID, "tid");
				long sid = (Long) tid;
				tid = this.getField(rto.threadObjectID, "priority");
				long pri = (Long) tid;
				tid = this.getField(rto.threadObjectID, "daemon");
				boolean daemon = (Long)tid == 1;
				tid = this.getField(rto.threadObjectID, "threadStatus");
				long state = (Long)tid;
				tid = this.getField(rto.threadObjectID, "name");
				String threadName=null;
				if(tid instanceof Number){
					Object name = this.getContent((Long)tid);
					if(name instanceof String)
						threadName = (String) name;
					else if(name instanceof ArrayList){
						ArrayList<FieldDump> fda = (ArrayList<FieldDump>) name;
						for(FieldDump fieldDump: fda){
							if(fieldDump.name.equals("value") && (fieldDump.value instanceof Long)){
								tid = this.getContentFromID((Long) fieldDump.value);
								threadName =(String) tid;
							}
						}
					}
				}
				
				ArrayList<ThreadDump> stackTrace =this.getStackTrace(rto.threadSerialNumber);
				threads.add(new ThreadDump(threadName, (int)pri, sid, daemon, (int)state, stackTrace));
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}

		if(threads.size()>0)
			return threads;
		else 
			return null;
	}

	/**
	 * Prints each thread object root with its fields, its name and its stack trace.
	 */
	public void printThreads() throws Exception{
		this.getThreadDump();
		
		for(RootThreadObject rto: rootThreadObjects){
			System.out.println(rto);
			System.out.println("Thread Object : " + getObjectNameFromID(rto.threadObjectID));
			Object tid = this.getField(rto.threadObjectID, "tid");
			System.out.println("tid:" + tid);
			tid = this.getField(rto.threadObjectID, "priority");
			System.out.println("pri:" + tid);
			tid = this.getField(rto.threadObjectID, "stackSize");
			System.out.println("stackSize:" + tid);
			tid = this.getField(rto.threadObjectID, "daemon");
			System.out.println("daemon:" + tid);
			tid = this.getField(rto.threadObjectID, "threadStatus");
			System.out.println("status:" + tid);
			tid = this.getField(rto.threadObjectID, "target");
			System.out.println("target:" + tid);
			tid = this.getField(rto.threadObjectID, "name");
			if(tid instanceof Number){
				System.out.print("====Thread name is ");
				this.printContent((Long)tid);
			}else{
				System.out.print("====Thread name : " + tid);
			}
			
			printStackTrace(rto.threadSerialNumber);
		}
	}
	
	/**
	 * Prints every recorded stack trace, keyed by thread serial.
	 */
	public void printStackTrace() throws Exception{
		Set<Long> keySet = stackTraceMap.keySet();
		for(Long id: keySet){
			printStackTrace(id);
		}
	}
	
	/**
	 * Prints each frame of one thread's trace; frame locals are looked up but not printed.
	 */
	public void printStackTrace(long threadSerialNumber) throws Exception{
			StackTrace st = stackTraceMap.get(threadSerialNumber);
			if(st==null) return;
			
			if(st.getnFrames()>0){
				long frameNumber=0;
				for(long id :  st.stackFrameIDs){
					printStackFrame(id);
					ArrayList<Long> locals = st.threadLocalObjects.get(frameNumber);
					if(locals!=null && locals.size()>0){
						for(long objectID: locals){
							this.getObjectNameFromID(objectID);
						}
					}
					frameNumber++;
				}
			}
	}

	/**
	 * Records an instance dump: an index for the id, new when unseen, its tag offset, its class
	 * index, and the indexes its reference fields point to. If the class dump has not been parsed
	 * yet, its reference offsets are still null and no references are recorded.
	 */
	private void addInstance(long oid, long cid, long size, long offset, long off) throws Exception{
		long cIndex = getObjectIndex(cid);
		long oIndex = getObjectIndex(oid);
		if(oIndex < 0){
			oIndex = nDump;
			setObjectIndex(oid,oIndex);
			nDump++;
		}
		
		fileOffsetArray.put((int)oIndex, off);
		instanceClassIndexArray.put((int)oIndex, (int)cIndex);
		this.addReferenceArray(oIndex, cIndex, offset);
	}

	/**
	 * Reads the id at each of the class's reference-field offsets in the instance data and maps
	 * the non-zero ones to indexes, reserving new ones as needed. With offsets 4 and 20 holding
	 * 0x1000 and 0, only the index of 0x1000 is stored, in a trimmed one-element array. A class
	 * without reference fields stores null, and all-null references store nothing.
	 */
	private void addReferenceArray(long instanceIndex, long classIndex, long offset) throws Exception {
		short[] ref = classInstanceReferenceOffset[(int)classIndex];
		if(ref == null || ref.length ==0){
			referenceArray.put((int)instanceIndex, null);
		}
		else{
			int[] references = new int[ref.length];
			int idx =0;
			for(int i=0;i<ref.length;i++){
				int o = ref[i] & 0xFFFF;
				long id = br.getIDd(offset + o);
				if(id != 0){
					long index = getObjectIndex(id);
					if(index >= 0){
						references[idx++] = (int)index;
					}
					else{
						references[idx++] = (int)nDump;
						setObjectIndex(id, nDump);
						nDump++;
					}
				}
			}
			if(idx!=0){
				if(idx == ref.length){
					referenceArray.put((int)instanceIndex, references);
				}
				else{
					int[] r = new int[idx];
					System.arraycopy(references, 0, r, 0, idx);
					referenceArray.put((int)instanceIndex, r);
				}
			}
		}
	}

	/**
	 * Counting walk by direct reads. It loads strings and classes, and in heap dump records
	 * registers each class's instance size and reference-field offsets while counting instances
	 * and arrays. Returns the body length.
	 */
	public long countRecordDirectORG(long offset) throws Exception {
		int tag = br.getu1d(offset);
		long size = br.getu4d(offset + 5);
		
		if (tag == 2) {
			if(debug) System.out.println("Load class");
			this.nClassDump++;
			loadClass(offset + 9,  size);
		}
		else if(tag==1){
			if(debug) System.out.println("STRING");
			loadString(offset+9, size);
		}
		else if(tag == 3){
			if(debug) System.out.println("Unload class");
		}
		else if(tag == 7){
			if(debug) System.out.println("Summary");
		}
		else if(tag == 13){
			if(debug) System.out.println("CPU SAMPLES");
		}
		else if(tag == 44){
			if(debug) System.out.println("HEAP DUMP END");
		}
		else if(tag == 4){
			if(debug) System.out.println("STACK FRAME");
		}
		else if(tag == 5){
			if(debug) System.out.println("STACK TRACE");
		}
		else if(tag == 6){
			System.out.println("ALLOC SITES");
		}
		else if(tag == 28){
			if(debug) System.out.println("HEAP DUMP SEG");
		}
		else if(tag == 12){
			if(debug) System.out.println("HEAP DUMP");
		}
		else{
			if(debug) System.out.println("other 0x" + Long.toHexString(tag));
		}
		
		if(tag == 28 || tag == 12){
			long segmentOffSet = offset + 9;
			System.out.println("Heap Dump Segment:" + new Date());
			while(segmentOffSet < offset + 9 + size){
				int sTag = br.getu1d(segmentOffSet);
				if(sTag == 0xFF){
					if(debug) System.out.println("Root Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize;					
				}
				else if(sTag == 0x01){
					if(debug) System.out.println("JNI G Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize *2;					
				}
				else if(sTag == 0x02){
					if(debug) System.out.println("JNI L Dump : " + segmentOffSet);
					segmentOffSet += 9 + br.idSize;					
				}
				else if(sTag == 0x03){
					if(debug) System.out.println("Frame Dump : " + segmentOffSet);
					segmentOffSet += 9 + br.idSize;					
				}
				else if(sTag == 0x04){
					if(debug) System.out.println("Native Dump : " + segmentOffSet);
					segmentOffSet += 5 + br.idSize;					
				}
				else if(sTag == 0x05){
					if(debug) System.out.println("Sticky Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize;					
				}
				else if(sTag == 0x06){
					if(debug) System.out.println("Thread Block Dump : " + segmentOffSet);
					segmentOffSet += 5 + br.idSize;					
				}
				else if(sTag == 0x07){
					if(debug) System.out.println("Monitor Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize;					
				}
				else if(sTag == 0x08){
					if(debug) System.out.println("Thread Object Dump : " + segmentOffSet);
					segmentOffSet += 9 + br.idSize;					
				}
				else if(sTag == classDumpTag){
					if(debug) System.out.println("Class Dump : " + segmentOffSet);
					if(classInstanceSize == null) initializeClassArrays();
					
					segmentOffSet += 1;
					long cid = br.getIDd(segmentOffSet);
					long scid = br.getIDd(segmentOffSet + 4 + br.idSize);
					segmentOffSet += 7 * br.idSize + 4;
					long instanceSize = br.getu4d(segmentOffSet);
					segmentOffSet += 4;
					int ncp = (int)br.getu2d(segmentOffSet);
					segmentOffSet += 2;
					for(int i=0;i<ncp; i++){
						segmentOffSet += 2;
						int fieldType = br.getu1d(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						segmentOffSet += 1 + fieldSize;
					}
					int nstatic = (int)br.getu2d(segmentOffSet);
					segmentOffSet += 2;
					for(int i=0;i<nstatic; i++){
						segmentOffSet += br.idSize;
						int fieldType = br.getu1d(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						segmentOffSet += 1 + fieldSize;
					}
					int ninstance = (int)br.getu2d(segmentOffSet);
					segmentOffSet += 2;
					short[] refs = null;
					int ref=0;
					int instanceOffset = 0;
					// collect the byte offsets of object-typed instance fields
					for(int i=0;i<ninstance; i++){
						int id = br.getu1d(segmentOffSet + br.idSize);
						if(id == 0x02){
							// tempShort must already be allocated, as parse does.
							tempShort[ref++] = (short)instanceOffset;
						}
						segmentOffSet += br.idSize + 1;
						instanceOffset += br.getSize(id);
					}
					short[] r = null;
					if(ref>0){
						r = new short[ref];
						System.arraycopy(tempShort, 0, r, 0, ref);
					}
					
					setClass(cid, scid, instanceSize, r, null, 0L, 0L);
				}
				else if(sTag == instanceDumpTag){
					if(debug) System.out.println("Instance Dump : " + segmentOffSet);
					long iLength = br.getu4d(segmentOffSet + (1 + 4 + 2 * br.idSize));
					segmentOffSet += 9 + 2 * br.idSize + iLength;
					this.nInstanceDump++;
				}
				else if(sTag == objectArrayDumpTag){
					if(debug) System.out.println("Object Array Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + br.idSize;
					int nElement = (int)br.getu4d(segmentOffSet);
					segmentOffSet += 4 + br.idSize + nElement * br.idSize;
					this.nObjectArrayDump++;
				}
				else if(sTag == primitiveArrayTag){
					if(debug) System.out.println("Primitive Array Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + br.idSize;
					int nElement = (int)br.getu4d(segmentOffSet);
					segmentOffSet += 4;
					int fieldType = br.getu1d(segmentOffSet);
					segmentOffSet += 1 +(nElement * br.getSize(fieldType));
					this.nPrimitiveArrayDump++;
				}
				else{
					System.out.println("Invalid tag : 0x" + Long.toHexString(sTag));
					break;
				}
			}
		}
		
		return size;
	}

	/**
	 * Prints class details, then scans the static fields for an exact name match and returns its
	 * value as a long. For an object field that is the raw id. null when no static field has that
	 * name.
	 */
	private Object getClassField(int classIndex, long offset, String fieldName) throws Exception {
		String name = getObjectName(classIndex);
		System.out.print("Class : " + name);
		this.printSuperClasses(classIndex);
		System.out.println("Instance Size : " + this.getInstanceSize(classIndex));
		long segmentOffSet = offset + 7 * br.idSize + 9;
		int ncp = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		if (ncp>0) System.out.print("Constant Pool : ");
		for (int i = 0; i < ncp; i++) {
			segmentOffSet += 2;
			int fieldType = br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += 1 + fieldSize;
		}
		int nstatic = (int)br.getu2d(segmentOffSet);
		if (nstatic>0) System.out.print("static field : ");;
		segmentOffSet += 2;
		for (int i = 0; i < nstatic; i++) {
			long sid = br.getIDd(segmentOffSet);
			int sindex = (int)getStringIndex(sid);
			String sname = (String)stringArray.get(sindex);
			segmentOffSet += br.idSize;
			int fieldType = br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += 1;
			if(fieldName.compareTo(sname) == 0){
				if(fieldType == 2){
					return br.getIDd(segmentOffSet);
				}
				else{
					long value ;
					if(fieldSize == 8){
						value =  br.getu8d(segmentOffSet);
					}
					else if(fieldSize == 4){
						 value =  br.getu4d(segmentOffSet);
					}
					else if(fieldSize == 2){
						 value =  br.getu2d(segmentOffSet);
					}
					else{
						value =  br.getu1d(segmentOffSet);
					}
					return value;
				}
			}
			segmentOffSet += fieldSize;
		}
		return null;
	}

	/**
	 * Looks a field up by name in an instance; field data starts 9 + 2*idSize bytes past the tag.
	 */
	private Object getInstanceField(long instanceIndex, long instanceOffset, String fieldName) throws Exception {
		long segmentOffSet = instanceOffset;
		getObjectName(instanceIndex);
		segmentOffSet += 9 + br.idSize*2;
		int classIndex = ((Integer)instanceClassIndexArray.get((int)instanceIndex)).intValue();
		return getInstanceFieldValue(segmentOffSet, classIndex, fieldName);
	}

	private Object getInstanceFieldJavaObjectOLD(long instanceIndex, long instanceOffset, String fieldName) throws Exception {
		long segmentOffSet = instanceOffset;
		String name = getObjectName(instanceIndex);
		System.out.println("Instance : " + name);
		segmentOffSet += 9 + br.idSize*2;
		int classIndex = ((Integer)instanceClassIndexArray.get((int)instanceIndex)).intValue();
		return getInstanceFieldObject(segmentOffSet, classIndex, fieldName);
	}

	/**
	 * Scans the class's instance field descriptors while stepping through the instance data by
	 * each field's width, and returns the raw value of the first field named fieldName. It then
	 * searches the superclass with the advanced offset, so a subclass field hides an inherited one
	 * of the same name. null when no class in the chain has it.
	 */
	private Object getInstanceFieldValue(long instanceFieldOffset, long classIndex, String fieldName) throws Exception {
		long classOffset = (Long)fileOffsetArray.get((int)classIndex) & 0xFFFFFFFFL;
		long segmentOffSet = classOffset + 7 * br.idSize + 9;
		int ncp = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		for (int i = 0; i < ncp; i++) {
			segmentOffSet += 2;
			int fieldType = br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += 1 + fieldSize;
		}
		int nstatic = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		for (int i = 0; i < nstatic; i++) {
			segmentOffSet += br.idSize;
			int fieldType = br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += 1 + fieldSize;
		}
		int ninstance = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		for (int i = 0; i < ninstance; i++) {
			long sid = br.getIDd(segmentOffSet);
			int fieldType = br.getu1d(segmentOffSet + br.idSize);
			int fieldSize = br.getSize(fieldType);
			String iname = getString(sid);
			if(fieldName.compareTo(iname) == 0){
				if(fieldType == 2){
					return br.getIDd(instanceFieldOffset);
				}
				else{
					long value ;
					if(fieldSize == 8){
						value =  br.getu8d(instanceFieldOffset);
					}
					else if(fieldSize == 4){
						 value =  br.getu4d(instanceFieldOffset);
					}
					else if(fieldSize == 2){
						 value =  br.getu2d(instanceFieldOffset);
					}
					else{
						value =  br.getu1d(instanceFieldOffset);
					}
					return value;
				}
			}
			instanceFieldOffset += fieldSize;
			segmentOffSet += br.idSize + 1;
		}
		// continue the lookup in the super class
		int scindex = ((Integer)instanceClassIndexArray.get((int)classIndex)).intValue();
		if(scindex >= 0){
			return getInstanceFieldValue(instanceFieldOffset, scindex, fieldName);
		}
		return null;
	}


	/**
	 * Reads every element as a long, then converts to a typed array by element type. Float and
	 * double come from their raw bits, and char arrays become a String when showAsString is set.
	 */
	public Object getPrimitiveArrayOld(long segmentOffSet) throws Exception {
		long oID = br.getIDd(segmentOffSet + 1);
		long index = getObjectIndex(oID);
		segmentOffSet += 5 + br.idSize;
		int nElement = (int)br.getu4d(segmentOffSet);
		if(nElement<=0) return null;
		segmentOffSet += 4;
		int fieldType = br.getu1d(segmentOffSet);
		int fieldSize = br.getSize(fieldType);
		segmentOffSet += 1;
		long value = 0;
		long[] array = new long[nElement];
		for (int i = 0; i < nElement; i++) {
			if(fieldSize == 8){
				value =  br.getu8d(segmentOffSet);
				segmentOffSet += 8;
			}
			else if(fieldSize == 4){
				value =  br.getu4d(segmentOffSet);
				segmentOffSet += 4;
			}
			else if(fieldSize == 2){
				value =  br.getu2d(segmentOffSet);
				segmentOffSet += 2;
			}
			else{
				value =  br.getu1d(segmentOffSet);
				segmentOffSet += 1;
			}
			array[i] = value;
		}
		switch(fieldType){
		case 10:
			int[] c = new int[array.length];
			for(int i=0;i<c.length;i++)
				c[i] = (int)array[i];
			return c;
		case 9:
			short[] c2 = new short[array.length];
			for(int i=0;i<c2.length;i++)
				c2[i] = (short)array[i];
			return c2;
		case 11:
			return array;
		case 8:
			byte[] c3 = new byte[array.length];
			for(int i=0;i<c3.length;i++)
				c3[i] = (byte)array[i];
			return c3;
		case 4:
			boolean[] c1 = new boolean[array.length];
			for(int i=0;i<c1.length;i++)
				c1[i] = array[i]!=0;
			return c1;
		case 6:
			float[] c5 = new float[array.length];
			for(int i=0;i<c5.length;i++)
				c5[i] = Float.intBitsToFloat((int)array[i]);
			return c5;
		case 7:
			double[] c6 = new double[array.length];
			for(int i=0;i<c6.length;i++)
				c6[i] = Double.longBitsToDouble(array[i]);
			return c6;
		case 5:
			char[] c7 = new char[array.length];
			for(int i=0;i<c7.length;i++)
				c7[i] = (char)array[i];
			if(this.showAsString)
				return new String(c7);
			else
				return c7;
		default:
			System.out.println("object is not expected in primitive array");
		}
		return null;
	}


   /**
    * Referenced indexes of an object array, null elements excluded.
    */
   public int[] getObjectArray(int index) throws Exception {
      return getReferenceIndex(index);
   }


   /**
    * Static fields of a class as FieldDump entries, in dump order; object fields carry the raw id.
    * The class name and superclasses are printed along the way.
    */
   public ArrayList<FieldDump> getClassDump(int classIndex, long offset) throws Exception {
      ArrayList<FieldDump> list = new ArrayList<FieldDump>();
      String name = getObjectName(classIndex);
      System.out.print("Class : "+name);
      printSuperClasses(classIndex);
      System.out.println("Instance Size : "+getInstanceSize(classIndex));
      long segmentOffSet = offset + 7*br.idSize; // seven ids

      segmentOffSet += 7 + 2; // tag, stack trace serial number and instance size
      int ncp = (int) br.getu2d(segmentOffSet);
      segmentOffSet += 2; //2u2
      if (ncp>0)
        System.out.print("Constant Pool : ");
      for (int i=0;i<ncp;i++) {
         segmentOffSet += 2; //idx
         int fieldType = br.getu1d(segmentOffSet);
         int fieldSize = br.getSize(fieldType);
         segmentOffSet += 1+fieldSize; //elementtype
      }

      int nstatic = (int) br.getu2d(segmentOffSet);
      segmentOffSet += 2;
      long value = 0, sid;
      for (int i=0;i<nstatic;i++) {
         sid = br.getIDd(segmentOffSet);
         int sindex = (int) getStringIndex(sid);
         System.out.print(stringArray.get(sindex)+":");
         segmentOffSet += br.idSize;
         int fieldType = br.getu1d(segmentOffSet); segmentOffSet += 1;
         int fieldSize = br.getSize(fieldType);
         if (fieldType == 2) // object reference
            value = br.getIDd(segmentOffSet);
         else if (fieldSize == 8)
            value = br.getu8d(segmentOffSet);
         else if (fieldSize == 4)
            value = br.getu4d(segmentOffSet);
         else if (fieldSize == 2){
            value = br.getu2d(segmentOffSet);
         }else{
            value = br.getu1d(segmentOffSet);
        }
         list.add(new FieldDump(this, fieldType, (String) stringArray.get(sindex), value));
         segmentOffSet += fieldSize;
      }
      return list;
   }


   /**
    * Field list of an instance: its own fields in dump order, then the superclass's, read from
    * instance data in the same order. A name id without a STRING record is reported and that field
    * left out, but its bytes are still stepped over so later fields stay aligned.
    */
   public ArrayList<FieldDump> getInstanceFields(long instanceFieldOffset, long classIndex)
         throws Exception {
			long classOffset = ((Long)fileOffsetArray.get((int)classIndex)).longValue() & 0xffffffffl;;
			ArrayList<FieldDump> list = new ArrayList<FieldDump>();
			long segmentOffSet = classOffset +(7*br.idSize); // seven ids
			segmentOffSet += 7 + 2; // tag, stack trace serial number and instance size
			int ncp = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2; //2u2
			for (int i=0;i<ncp;i++) {
			  segmentOffSet += 2; //idx
			  int fieldType = br.getu1d(segmentOffSet);
			  int fieldSize = br.getSize(fieldType);
			  segmentOffSet += 1+fieldSize; //elementtype
			}

			int nstatic = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2;

			for (int i=0;i<nstatic;i++) {
			  segmentOffSet += br.idSize;
			  int fieldType = br.getu1d(segmentOffSet);
			  int fieldSize = br.getSize(fieldType);
			  segmentOffSet += 1+fieldSize;
			}
			int ninstance = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2;
			long sid, value;
			for (int i=0;i<ninstance;i++) {
			  sid = br.getIDd(segmentOffSet);
			  int fieldType = br.getu1d(segmentOffSet+br.idSize);
			  int fieldSize = br.getSize(fieldType);
			  if (fieldSize == 8)
				 value = br.getu8d(instanceFieldOffset);
			  else if (fieldSize == 4)
				 value = br.getu4d(instanceFieldOffset);
			  else if (fieldSize == 2)
				 value = br.getu2d(instanceFieldOffset);
			  else
				 value = br.getu1d(instanceFieldOffset);
			 instanceFieldOffset += fieldSize;

			 int index = (int) getStringIndex(sid);
			 if (index<0){
			 	// shouldn't be here
				System.out.println("-1 index");
			 }else{
			 	list.add(new FieldDump(this, fieldType, (String) stringArray.get(index), value));
			 }
			 segmentOffSet += br.idSize+1;
		  }
		  
		  int scindex = ((Integer)instanceClassIndexArray.get((int)classIndex)).intValue();
		  if(scindex>=0){
		  	list.addAll(getInstanceFields(instanceFieldOffset, scindex));
		  }

		  return list;
	   }


   /**
    * Accepts the class index whether it was stored as an Integer or a Long.
    */
   private Object getInstanceDump(long instanceIndex, long instanceOffset)
         throws Exception {
		long segmentOffSet = instanceOffset;
		String name = getObjectName(instanceIndex);
		segmentOffSet += 9+2*br.idSize; //id+id+U4
		Object ob = instanceClassIndexArray.get((int) instanceIndex);
		int classIndex = -1;
		if(ob instanceof Integer){
			classIndex = ((Integer)instanceClassIndexArray.get((int) instanceIndex)).intValue();
		}else{
			classIndex = ((Long)instanceClassIndexArray.get((int) instanceIndex)).intValue();
		}

		return getInstanceFields(segmentOffSet, classIndex);
	
   }


   /**
    * Typed form of getInstanceFieldValue. Float and double are read as such, object ids become
    * Index values through getObject, and other types are boxed by their basic type.
    */
   private Object getInstanceFieldObject(long instanceFieldOffset, long classIndex, String fieldName) throws Exception {
	   long classOffset = ((Long)fileOffsetArray.get((int)classIndex)).longValue() & 0xffffffffl;;
			long segmentOffSet = classOffset + 7*br.idSize + 9;
			int ncp = (int) br.getu2d(segmentOffSet); segmentOffSet += 2; //2u2
			for (int i=0;i<ncp;i++) {
			  segmentOffSet += 2; //idx
			  int fieldType = br.getu1d(segmentOffSet);
			  int fieldSize = br.getSize(fieldType);
			  segmentOffSet += 1+fieldSize; //elementtype
			}
			int nstatic = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2;
			for (int i=0;i<nstatic;i++) {
			  segmentOffSet += br.idSize;
			  int fieldType = br.getu1d(segmentOffSet);
			  int fieldSize = br.getSize(fieldType);;
			  segmentOffSet += 1+fieldSize;
			}
			int ninstance = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2;
			long sid, value;
			for (int i=0;i<ninstance;i++) {
			  sid = br.getIDd(segmentOffSet);
			  int fieldType = br.getu1d(segmentOffSet+br.idSize);
			  int fieldSize = br.getSize(fieldType);
			  String iname = getString(sid);

			  if(fieldName.compareTo(iname)==0){
			  	if(fieldType==6){
			  		return br.getu4float(instanceFieldOffset);
			  	}else if(fieldType==7){
			  		return br.getu8double(instanceFieldOffset);
			  	}else{
		  			if (fieldType == 2) // object reference
				    	value = br.getIDd(instanceFieldOffset);
				  	else if (fieldSize == 8)
				     	value = br.getu8d(instanceFieldOffset);
				  	else if (fieldSize == 4)
				     	value = br.getu4d(instanceFieldOffset);
				  	else if (fieldSize == 2)
				     	value = br.getu2d(instanceFieldOffset);
				  	else
				     	value = br.getu1d(instanceFieldOffset);
				 	
				  	return getObject(fieldType, value);
			  	}
			  }

			  instanceFieldOffset += fieldSize;
			  segmentOffSet += br.idSize+1;

		  }

		  int scindex = ((Integer)instanceClassIndexArray.get((int)classIndex)).intValue();
		  if(scindex>=0){
		  	return getInstanceFieldObject(instanceFieldOffset, scindex, fieldName);
		  }

		  return null;
	}


   /**
    * Typed form of getClassField for static fields: float and double are decoded, and other values
    * go through getObject.
    */
   private Object getClassFieldJavaObject(int classIndex, long offset, String fieldName) throws Exception {

		String name = getObjectName(classIndex);
		System.out.print("Class : "+name);
		printSuperClasses(classIndex);
		System.out.println("Instance Size : "+getInstanceSize(classIndex));
		long segmentOffSet = offset + 7*br.idSize; //id + id + id + id + id + id + id


		segmentOffSet += 7 + 2; // tag, stack trace serial number and instance size
		int ncp = (int) br.getu2d(segmentOffSet);
		segmentOffSet += 2; //2u2
		if (ncp>0)
		  System.out.print("Constant Pool : ");
		
		for (int i=0;i<ncp;i++) {
		  segmentOffSet += 2; //idx
		  int fieldType = br.getu1d(segmentOffSet);
		  int fieldSize = br.getSize(fieldType);
		  segmentOffSet += 1+fieldSize; //elementtype
		}

		int nstatic = (int) br.getu2d(segmentOffSet);
		if (nstatic>0)
		  System.out.print("static field : ");
		segmentOffSet += 2;
		long value = 0, sid;
		for (int i=0;i<nstatic;i++) {
		  sid = br.getIDd(segmentOffSet);
		  int sindex = (int) getStringIndex(sid);
		  String sname = (String)stringArray.get(sindex);
		  segmentOffSet += br.idSize;
		  int fieldType = br.getu1d(segmentOffSet); segmentOffSet += 1;
		   int fieldSize = br.getSize(fieldType);
		  if(fieldName.compareTo(sname)==0){

		  	if(fieldType==6){
		  		return br.getu4float(segmentOffSet);
		  	}else if(fieldType==7){  
		  		return br.getu8double(segmentOffSet);
			  }else{

		  	  if (fieldType == 2) // object reference
			     value = br.getIDd(segmentOffSet);
			  else if (fieldSize == 8)
			     value = br.getu8d(segmentOffSet);
			  else if (fieldSize == 4)
			     value = br.getu4d(segmentOffSet);
			  else if (fieldSize == 2)
			     value = br.getu2d(segmentOffSet);
			  else
			     value = br.getu1d(segmentOffSet);
		      return getObject(fieldType, value);
		   }
		 }
		  segmentOffSet += fieldSize;

			
		}
		return null;
		
	   
	}

   /**
    * Prints the instance's name and returns its field list through getInstanceObject.
    */
   private Object getInstanceDumpObject(long instanceIndex, long instanceOffset)
         throws Exception {
         long segmentOffSet = instanceOffset;
		String name = getObjectName(instanceIndex);
		System.out.println("Instance : "+name);
		segmentOffSet += 9+2*br.idSize; //id+id+U4
		int classIndex = ((Integer)instanceClassIndexArray.get((int) instanceIndex)).intValue();
		return getInstanceObject(segmentOffSet, classIndex);
	
   }

   /**
    * The class's own fields in order, then superclass fields appended through getInstanceFields.
    */
   public ArrayList<FieldDump> getInstanceObject(long instanceFieldOffset, long classIndex) throws Exception {
   	long classOffset = ((Long)fileOffsetArray.get((int)classIndex)).longValue() & 0xffffffffl;;
			ArrayList<FieldDump> list = new ArrayList<FieldDump>();
			long segmentOffSet = classOffset + 7*br.idSize + 9;
			int ncp = (int) br.getu2d(segmentOffSet); segmentOffSet += 2; //2u2
			for (int i=0;i<ncp;i++) {
			  segmentOffSet += 2; //idx
			  int fieldType = br.getu1d(segmentOffSet);
			  int fieldSize = br.getSize(fieldType);
			  segmentOffSet += 1+fieldSize; //elementtype
			}
			int nstatic = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2;
			for (int i=0;i<nstatic;i++) {
			  segmentOffSet += br.idSize;
			  int fieldType = br.getu1d(segmentOffSet);
			  int fieldSize = br.getSize(fieldType);;
			  segmentOffSet += 1+fieldSize;
			}
			int ninstance = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2;
			long sid, value;
			for (int i=0;i<ninstance;i++) {
			  sid = br.getIDd(segmentOffSet);
			  int fieldType = br.getu1d(segmentOffSet+br.idSize);
			  int fieldSize = br.getSize(fieldType);
			  if (fieldSize == 8)
				 value = br.getu8d(instanceFieldOffset);
			  else if (fieldSize == 4)
				 value = br.getu4d(instanceFieldOffset);
			  else if (fieldSize == 2)
				 value = br.getu2d(instanceFieldOffset);
			  else
				 value = br.getu1d(instanceFieldOffset);
			 instanceFieldOffset += fieldSize;
			 int index = (int) getStringIndex(sid);
			 list.add(new FieldDump(this, fieldType, (String) stringArray.get(index), value));
			 segmentOffSet += br.idSize+1;

		  }

		  int scindex = ((Integer)instanceClassIndexArray.get((int)classIndex)).intValue();
		  if(scindex>=0){
		  	list.addAll(getInstanceFields(instanceFieldOffset, scindex));
		  }

		  return list;

   }


   public Object get(Object owner, Object field) throws Exception {
	   throw new Error("Unresolved compilation problem: \n\tThe constructor JavaObject(HeapDump, Object, int, int) is undefined\n");
	}
	/**
	 * Id form of getLength; prints and returns -1 for an unknown id.
	 */
	public int getLength(long oID) throws Exception {
		int index = getObjectIndex(oID);
		if (index<0){
			System.out.println("index not found for 0x"+Long.toHexString(oID)+":"+oID);
			return -1;
		}	
		return getLength(index);
	}
 	/**
 	 * Element count for object and primitive arrays, and -1 for anything else.
 	 */
 	public int getLength(int index) throws Exception {
	   if(index<0){
		   System.out.println("index is negative " +index);
		   return -1;
	   }
	   long offset = ((Long)fileOffsetArray.get(index)).longValue() & 0xffffffffl;
	   int sTag = br.getu1d(offset);
	   switch (sTag) {
		  case objectArrayDumpTag: // object array dump
			 return getObjectArrayLength(offset);
		  case primitiveArrayTag: // primitive array dump
			 return getPrimitiveArrayLength(offset);
		  default:
			 return -1;
	   }
	}

	/**
	 * The 4-byte count sits after the tag, array id and serial, 5 + idSize in.
	 */
	public int getPrimitiveArrayLength(long segmentOffSet) throws Exception {
		segmentOffSet += 5+br.idSize;
		return (int) br.getu4d(segmentOffSet);
	}

 
 
 
	/**
	 * Same position as for primitive arrays: tag, array id, serial, then the count.
	 */
	public int getObjectArrayLength(long segmentOffSet) throws Exception {

		segmentOffSet += 5+br.idSize;
		return (int) br.getu4d(segmentOffSet);
	}

	/**
	 * Reads elements from startIndex on until size are collected and returns them as a typed list.
	 * One-byte values are boxed as Integer, two-, four- and eight-byte ones as Long, float and
	 * double as themselves; the conversion switch casts to match, so a char list is built from
	 * Long values.
	 */
	public Object getPrimitiveArray(long segmentOffSet, int startIndex, int size) throws Exception {

		segmentOffSet += 5+br.idSize;
		int nElement = (int) br.getu4d(segmentOffSet);
		if (nElement<=0) return null;
		segmentOffSet +=  4;
	  int fieldType = br.getu1d(segmentOffSet);
	  int fieldSize = br.getSize(fieldType);
	  segmentOffSet += 1;
		ArrayList array = new ArrayList();
		for (int i=0; i<nElement; i++) {
		  if (fieldType == 6) { // float
            if(i>=startIndex)
           	 	array.add(new Float (br.getu4float(segmentOffSet)));
			 segmentOffSet += 4;
		  } else if(fieldType == 7){ // double
	             if(i>=startIndex)
	             array.add(new Double(br.getu8double(segmentOffSet)));
			segmentOffSet += 8;
		  } else {
			 if (fieldSize == 8){
			        if(i>=startIndex)
				       array.add(new Long(br.getu8d(segmentOffSet)));
				       segmentOffSet += 8;
		 	 }else if (fieldSize == 4){
				        if(i>=startIndex)
				                array.add(new Long(br.getu4d(segmentOffSet)));
			                segmentOffSet += 4;
			 }else if (fieldSize == 2){
			                if(i>=startIndex)
			                  array.add(new Long(br.getu2d(segmentOffSet)));
			                  segmentOffSet += 2;
			 }else{
				        if(i>=startIndex)
					        array.add(new Integer(br.getu1d(segmentOffSet)));
					 segmentOffSet += 1;
			 }
		  }
		  // The check follows the add, so at least one element comes back when startIndex is in
		  // range.
		  if(array.size()>=size)
		  	break;
		}
		int length = array.size();
		switch (fieldType) {
		   case    7: ArrayList<Double> doubles = new ArrayList(); // double
					for(int i=0;i<length;i++){
						double F = ((Double) array.get(i)).doubleValue();
						doubles.add(new Double(F));
					}
					return doubles;
		   case    4: ArrayList<Boolean> booleans = new ArrayList(); // boolean
					for(int i=0;i<length;i++){
						boolean b = (((Integer) array.get(i)).intValue()==0)?false:true;
						booleans.add(new Boolean(b));
					}
					return booleans;
		   case      6: ArrayList<Float> floats = new ArrayList(); // float
		   			for(int i=0;i<length;i++){
						float F = ((Float) array.get(i)).floatValue();
						floats.add(new Float(F));
		   			}
		                	return floats;
		   case       8: ArrayList<Byte> bytes = new ArrayList(); // byte
		   			for(int i=0;i<length;i++){
						byte B = (byte)((Integer) array.get(i)).intValue();
						bytes.add(new Byte(B));
					}
			    		return bytes;
		   case       5: ArrayList<Character> chars = new ArrayList(); // char
		   			for(int i=0;i<length;i++){
						char C = (char) ((Long) array.get(i)).intValue();
						chars.add(new Character(C));
					}
				        return chars;
		   case       11: ArrayList<Long> longs = new ArrayList(); // long
		   			for(int i=0;i<length;i++){
						long l = ((Long) array.get(i)).longValue();
						longs.add(new Long(l));
					}
		                        return longs;
		   case       9: ArrayList<Short> shorts = new ArrayList(); // short
		   			for(int i=0;i<length;i++){
						short s = (short) ((Long) array.get(i)).intValue();
						shorts.add(new Short(s));
					}
			               return shorts;
		   case     10: ArrayList<Integer> ints = new ArrayList(); // int
		   			for(int i=0;i<length;i++){
						int t = ((Long) array.get(i)).intValue();
						ints.add(new Integer(t));
					}
	 		      		return ints;
		   default      : System.out.println("object is not expected in primitive array");
	 	}
		return null;
	}

	/**
	 * Returns the single element at idx. Float and double are decoded, two- and one-byte values
	 * come back as Integer, four- and eight-byte ones as Long. null when idx is out of range or
	 * the array is empty.
	 */
	public Object getPrimitiveArray(long segmentOffSet, int idx) throws Exception {

		segmentOffSet += 5+br.idSize; // tag, array id and stack trace serial number
		int nElement = (int) br.getu4d(segmentOffSet);
		if (nElement<=0) return null;
		segmentOffSet +=  4;
	  	int fieldType = br.getu1d(segmentOffSet);
	  	int fieldSize = br.getSize(fieldType);
	  	segmentOffSet += 1;
		for (int i=0; i<nElement; i++) {
		  if(i==idx){
		  	if (fieldType == 6) // float
			 	return new Float (br.getu4float(segmentOffSet));
			  else if(fieldType == 7) // double
			 	return new Double(br.getu8double(segmentOffSet));
		  	else if (fieldSize == 8)
			        return new Long(br.getu8d(segmentOffSet));
		 	else if (fieldSize == 4)
				return new Long(br.getu4d(segmentOffSet));
			else if (fieldSize == 2)
			  	return new Integer((int)br.getu2d(segmentOffSet));
			else
				return new Integer(br.getu1d(segmentOffSet));
				
		  }
		  segmentOffSet += fieldSize;
		}
		
		return null;
	}

  /**
   * Collects the ids of every class the pattern matches and of every object whose
   * instanceClassIndexArray value is one of those classes.
   */
  public ArrayList getObjectIDByNameRegex(String name){
  	ArrayList classIndexes = getClassIndexFromNameRegex(name);
  	if(classIndexes==null || classIndexes.size()<=0)
	  	return null;
	ArrayList ids = new ArrayList();
 	Iterator it = objectMap.entrySet().iterator();
 	while (it.hasNext()) {
		Map.Entry pair = (Map.Entry)it.next();
		long i = ((Long)pair.getValue()).longValue();
		Iterator itci = classIndexes.iterator();
		while(itci.hasNext()){
			int classIndex = ((Integer)itci.next()).intValue();
			if(i==classIndex){
				Object ID =  pair.getKey();
				if(ID instanceof Integer){
					ids.add(new Long(((Integer)ID).longValue()));
				}else{
					ids.add((Long)ID);
				}
			}else{
                                try{
					if(((Integer)instanceClassIndexArray.get((int)i)).intValue()==classIndex){
						Object ID =  pair.getKey();
						if(ID instanceof Integer){
							ids.add(new Long(((Integer)ID).longValue()));
						}else{
							ids.add((Long)ID);
						}
					}
                                 }catch(Exception ex){
                                     ex.printStackTrace();
                                 }
			}
		}
 	
	}
	if(ids.size()>0)
		return ids;
	else
		return null;

  }

 /**
  * The pattern must match the whole name, so java/util/.*Map matches java/util/HashMap but
  * java/util does not. Returns null when no class matches.
  */
 public ArrayList<Integer> getClassIndexFromNameRegex(String className){
 	ArrayList<Integer> r = new ArrayList();
 	
 	Pattern pattern= Pattern.compile(className);
 	for(String name : classNameMap.keySet()){
 		// match class names with / as the package separator
 		String c = name.replace('.','/');
 		if(pattern.matcher(c).matches()){
 			System.out.println("MATCH:" + c);
	 		// The lookup uses the key as stored, and a null result is skipped.
	 		Integer index = classNameMap.get(name);
 			if(index!=null){
				r.add(index);
 			}
 		}
 	}
 	
 	if(r.size()>0)
 		return r;
 	else
 		return null;
 }



    /**
     * Decodes a whole primitive array into the matching Java array, or into a String for char
     * arrays when showAsString is set. Elements are first boxed by width, one byte as Integer and
     * two to eight bytes as Long, floats and doubles as Float and Double; the per-type casts below
     * expect those boxes. Empty arrays give null.
     */
    public Object getPrimitiveArray(long segmentOffSet) throws Exception {
        long oID = br.getIDd(segmentOffSet + 1);
        long index = getObjectIndex(oID);
        segmentOffSet += 5 + br.idSize;
        int nElement = (int) br.getu4d(segmentOffSet);
        if (nElement <= 0) {
            return null;
        }
        segmentOffSet += 4;
        int fieldType = br.getu1d(segmentOffSet);
        int fieldSize = br.getSize(fieldType);
        segmentOffSet += 1;
        Object[] array = new Object[nElement + 0];

        for (int i = 0; i < nElement; i++) {
            if (fieldType == 6) {
                array[i] = br.getu4float(segmentOffSet);
                segmentOffSet += 4;
            } else if (fieldType == 7) {
                array[i] = br.getu8double(segmentOffSet);
                segmentOffSet += 8;
            } else if (fieldSize == 8) {
                array[i] = br.getu8d(segmentOffSet);
                segmentOffSet += 8;
            } else if (fieldSize == 4) {
                array[i] = br.getu4d(segmentOffSet);
                segmentOffSet += 4;
            } else if (fieldSize == 2) {
                array[i] = br.getu2d(segmentOffSet);
                segmentOffSet += 2;
            } else {
                array[i] = br.getu1d(segmentOffSet);
                segmentOffSet += 1;
            }
        }

        switch (fieldType) {
            case 4: {
                boolean[] c = new boolean[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = ((Integer) array[i]).intValue() != 0;
                }

                return c;
            }
            case 5: {
                char[] c = new char[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = (char) ((Long) array[i]).intValue();
                }
                if (this.showAsString) {
                    return new String(c);
                } else {
                    return c;
                }
            }
            case 6: {
                float[] c = new float[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = (float) array[i];
                }

                return c;
            }
            case 7: {
                double[] c = new double[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = (Double) array[i];
                }
                return c;
            }
            case 8: {
                byte[] c = new byte[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = (byte) (int) (Integer) array[i];
                }
                
                return c;
            }

            case 9: {
                short[] c = new short[array.length + 0];

                for (int i = 0; i < c.length; i++) {
                    c[i] = (short) ((Long) array[i]).intValue();
                }
                return c;
            }
            case 10: {
                int[] c = new int[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = ((Long) array[i]).intValue();
                }
                return c;
            }
            case 11: {
                long[] c = new long[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = (Long) array[i];
                }
                return c;
            }
            default:
                System.out.println("object is not expected in primitive array");
        }

        return null;
    }

    public void setCancelled() {
        this.cancelled = true;
    }

    public int getContentNumberOfEntriesFromID(long oID) throws Exception {
        int index = getObjectIndex(oID);

        if (index < 0) {
            System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
            return 0;
        }

        return getContentNumberOfEntriesFromIndex(index);
    }

    /**
     * Entry count for an object: the static field count for a class, the instance field count
     * including superclasses for an instance, and the element count for arrays. 0 for a negative
     * index or any other tag.
     */
    public int getContentNumberOfEntriesFromIndex(int index) throws Exception {

        if (index < 0) {
            System.out.println("index is negative " + index);
            return 0;
        }

        long offset = (Long) fileOffsetArray.get(index) & 0xffffffffl;
        int sTag = br.getu1d(offset);

        switch (sTag) {
            case classDumpTag:
                return getClassLength(index, offset);
            case instanceDumpTag:
                return getInstanceLength(index, offset);
            case objectArrayDumpTag:
                return getObjectArrayLength(offset);
            case primitiveArrayTag:
                return getPrimitiveArrayLength(offset);
            default:
                return 0;
        }
    }

    /**
     * Prints class details, skips the constant pool and returns the static field count that
     * follows it.
     */
    public int getClassLength(int classIndex, long offset) throws Exception {

        String name = getObjectName(classIndex);

        System.out.print("Class : " + name);

        printSuperClasses(classIndex);

        System.out.println("Instance Size : " + getInstanceSize(classIndex));

        // position of the constant pool count in the class dump record
        long segmentOffSet = offset + 7 * br.idSize + 9;

        int ncp = (int) br.getu2d(segmentOffSet);
        segmentOffSet += 2;

        if (ncp > 0) {
            System.out.print("Constant Pool : ");
        }
        for (int i = 0; i < ncp; i++) {
            segmentOffSet += 2;
            int fieldType = br.getu1d(segmentOffSet);
            int fieldSize = br.getSize(fieldType);
            segmentOffSet += fieldSize + 1;
        }

        return (int) br.getu2d(segmentOffSet);

    }

    private int getInstanceLength(long instanceIndex, long instanceOffset) throws Exception {

        long segmentOffSet = instanceOffset;

        getObjectName(instanceIndex);

        segmentOffSet += 9 + br.idSize * 2;

        int classIndex = (int) instanceClassIndexArray.get((int) instanceIndex);

        return getInstanceFieldLength(segmentOffSet, classIndex);

    }

    /**
     * Sums instance field counts up the superclass chain, reading only the class dumps.
     */
    public int getInstanceFieldLength(long instanceFieldOffset, long classIndex) throws Exception {

        long classOffset = (long) fileOffsetArray.get((int) classIndex) & 0xffffffffl;
        long segmentOffSet = classOffset + 7 * br.idSize + 9;

        int ncp = (int) br.getu2d(segmentOffSet);
        segmentOffSet += 2;

        for (int i = 0; i < ncp; i++) {
            segmentOffSet += 2;
            int fieldType = br.getu1d(segmentOffSet);
            int fieldSize = br.getSize(fieldType);
            segmentOffSet += fieldSize + 1;
        }

        int nstatic = (int) br.getu2d(segmentOffSet);
        segmentOffSet += 2;

        for (int i = 0; i < nstatic; i++) {
            segmentOffSet += br.idSize;
            int fieldType = br.getu1d(segmentOffSet);
            int fieldSize = br.getSize(fieldType);
            segmentOffSet += fieldSize + 1;
        }

        int ninstance = (int) br.getu2d(segmentOffSet);

        int scindex = (int) instanceClassIndexArray.get((int) classIndex);

        if (scindex >= 0) {
            ninstance += getInstanceFieldLength(instanceFieldOffset, scindex);
        }

        return ninstance;
    }

    /**
     * Second walk over the records, run with a RetainedSizeTask. Non-heap records are passed over;
     * in heap dump records it rebuilds class references, instance and object-array reference lists
     * and array class slots. Roots, stack data and size estimates are left alone. Indexes already
     * assigned are reused, so the tables are refilled in place. task must not be null.
     */
    public long parseRecordReference(long offset, RetainedSizeTask task, long channelSize) throws Exception {
        int tag = br.getu1d(offset);
        long size = br.getu4d(offset + 5);

        if (tag == 0x02) {
            if (debug) {
                System.out.println("Load class");
            }
        } else if (tag == 0x01) {
            if (debug) {
                System.out.println("STRING");
            }
        } else if (tag == 0x03) {
            if (debug) {
                System.out.println("Unload class");
            }
        } else if (tag == 0x07) {
            if (debug) {
                System.out.println("Summary");
            }
        } else if (tag == 0x0D) {
            if (debug) {
                System.out.println("CPU SAMPLES");
            }
        } else if (tag == 0x2C) {
            if (debug) {
                System.out.println("HEAP DUMP END");
            }
        } else if (tag == 0x04 || tag == 0x05) {
        } else if (tag == 0x06) {
            if (debug) {
                System.out.println("ALLOC SITES");
            }
        } else if (tag == 0x1c) {
            if (debug) {
                System.out.println("HEAP DUMP SEG");
            }
        } else if (tag == 0x0c) {
            if (debug) {
                System.out.println("HEAP DUMP");
            }
        } else if (tag == 0x0A) {
            if (debug) {
                System.out.println("THREAD DUMP");
            }
        } else {
            if (debug) {
                System.out.println("other 0x" + Long.toHexString(tag));
            }
        }
        if (tag == 0x1c || tag == 0x0c) {
            long segmentOffSet = offset + 9;
            System.out.println("Heap Dump Segment:" + new Date());
            while (segmentOffSet < size + offset + 9) {
                task.update(segmentOffSet, br.channelSize);

                int sTag = br.getu1d(segmentOffSet);
                if (sTag == 0xFF) {
                    segmentOffSet += 1 + br.idSize;
                } else if (sTag == 0x01) {
                    segmentOffSet += 1 + br.idSize * 2;
                } else if (sTag == 0x03 || sTag == 0x02) {
                    segmentOffSet += 9 + br.idSize;
                } else if (sTag == 0x04) {
                    segmentOffSet += 5 + br.idSize;
                } else if (sTag == 0x05) {
                    segmentOffSet += 1 + br.idSize;
                } else if (sTag == 0x06) {
                    segmentOffSet += 5 + br.idSize;
                } else if (sTag == 0x07) {
                    segmentOffSet += 1 + br.idSize;
                } else if (sTag == 0x08) {
                    // Only thread object roots are counted in this walk.
                    root++;
                    segmentOffSet += 9 + br.idSize;
                } else if (sTag == classDumpTag) {

                    if (debug) {
                        System.out.println("Class Dump : " + segmentOffSet);
                    }

                    long off = segmentOffSet;
                    segmentOffSet += 1;
                    long cid = br.getIDd(segmentOffSet);
                    long index = getObjectIndex(cid);
                    long scid = br.getIDd(segmentOffSet + 4 + br.idSize);

                    int o = 0;
                    long classLoaderid = br.getIDd(segmentOffSet + 4 + 2 * br.idSize);
                    long signerid = br.getIDd(segmentOffSet + 4 + 3 * br.idSize);
                    long protectionDomainid = br.getIDd(segmentOffSet + 4 + 4 * br.idSize);
                    if (classLoaderid > 0) {
                        o++;
                    }
                    if (signerid > 0) {
                        o++;
                    }
                    if (protectionDomainid > 0) {
                        o++;
                    }

                    segmentOffSet += 7 * br.idSize + 4;
                    long instanceSize = br.getu4d(segmentOffSet);
                    segmentOffSet += 4;

                    //reference list size
                    int t = 0;
                    int ncpInt[] = null;

                    int ncp = (int) br.getu2d(segmentOffSet);
                    segmentOffSet += 2;

                    if (ncp > 0) {
                        ncpInt = new int[ncp];
                    }
                    for (int i = 0; i < ncp; i++) {
                        segmentOffSet += 2;
                        int fieldType = br.getu1d(segmentOffSet);
                        int fieldSize = br.getSize(fieldType);
                        if (fieldType == 2) {
                            long id = br.getIDd(segmentOffSet + 1);
                            if (id == 0) {
                                segmentOffSet += fieldSize + 1;
                                continue;
                            }

                            index = getObjectIndex(id);
                            if (index < 0) {
                                index = (int) nDump;
                                setObjectIndex(id, index);
                                nDump++;
                            }

                            ncpInt[t++] = (int) index;
                        }
                        segmentOffSet += fieldSize + 1;
                    }

                    int n = 0;
                    int ns[] = null;
                    int nstatic = (int) br.getu2d(segmentOffSet);
                    segmentOffSet += 2;

                    if (nstatic > 0) {
                        ns = new int[nstatic];
                    }
                    for (int i = 0; i < nstatic; i++) {
                        segmentOffSet += br.idSize;
                        int fieldType = br.getu1d(segmentOffSet);

                        int fieldSize = br.getSize(fieldType);
                        if (fieldType == 2) {
                            long id = br.getIDd(segmentOffSet + 1);
                            if (id == 0) {
                                segmentOffSet += fieldSize + 1;
                                continue;
                            }

                            index = getObjectIndex(id);
                            if (index < 0) {
                                index = (int) nDump;
                                setObjectIndex(id, index);
                                nDump++;
                            }

                            ns[n++] = (int) index;
                        }
                        segmentOffSet += fieldSize + 1;
                    }

                    int ninstance = (int) br.getu2d(segmentOffSet);
                    segmentOffSet += 2;

                    int ref = 0;
                    int instanceOffset = 0;
                    for (int i = 0; i < ninstance; i++) {
                        int id = br.getu1d(segmentOffSet + br.idSize);
                        if (id == 2) {
                            tempShort[ref++] = (short) instanceOffset;
                        }
                        segmentOffSet += br.idSize + 1;
                        instanceOffset += br.getSize(id);
                    }

                     
                    short[] r = null;
                    if (ref > 0) {                        
                        r = new  short[ref];                                                            
                        System.arraycopy(tempShort, 0, r, 0, ref);                        
                    }

                    int s [] = null;
                    if (n + t + o > 0) {
                        s = new int[n + t + o];
                        if (t > 0) {
                            System.arraycopy(ncpInt, 0, s, 0, t);
                        }

                        if (n > 0) {
                            System.arraycopy(ns, 0, s, t, n);
                        }

                        if (o > 0) {
                            int c = 0;
                            if (classLoaderid > 0) {
                                index = getObjectIndex(classLoaderid);
                                if (index < 0) {
                                    index = (int) nDump;
                                    setObjectIndex(classLoaderid, index);
                                    nDump++;
                                }
                                s[n + t + c] = (int) index;
                                c++;
                            }

                            if (signerid > 0) {
                                index = getObjectIndex(signerid);
                                if (index < 0) {
                                    index = (int) nDump;
                                    setObjectIndex(signerid, index);
                                    nDump++;
                                }
                                s[n + t + c] = (int) index;
                                c++;
                            }

                            if (protectionDomainid > 0) {
                                index = getObjectIndex(protectionDomainid);
                                if (index < 0) {
                                    index = (int) nDump;
                                    setObjectIndex(protectionDomainid, index);
                                    nDump++;
                                }
                                s[n + t + c] = (int) index;
                                c++;
                            }
                        }
                    }
                    // The class size is passed as 0 in this walk.
                    this.setClass(cid, scid, instanceSize, r, s, off, 0);
                } else if (sTag == instanceDumpTag) {
                    long off = segmentOffSet;
                    if (debug) {
                        System.out.println("Instance Dump : " + segmentOffSet);
                    }
                    nInstanceDump++;
                    long oID = br.getIDd(segmentOffSet + 1);
                    long cID = br.getIDd(segmentOffSet + 5 + br.idSize);
                    long iLength = br.getu4d(segmentOffSet + 5 + br.idSize * 2);
                    addInstance(oID, cID, iLength, segmentOffSet + 9 + br.idSize * 2, off);
                    segmentOffSet += iLength + 9 + br.idSize * 2;

                } else if (sTag == objectArrayDumpTag) {
                    long off = segmentOffSet;
                    if (debug) {
                        System.out.println("Object Array Dump : " + segmentOffSet);
                    }
                    long oID = br.getIDd(segmentOffSet + 1);
                    long cID = br.getIDd(segmentOffSet + 9 + br.idSize);
                    long index = getObjectIndex(oID);
                    long cIndex = getObjectIndex(cID);
                    if (index < 0) {
                        index = nDump;
                        setObjectIndex(oID, nDump);
                        nDump++;
                    }
                    instanceClassIndexArray.put((int) index, (int) cIndex);
                    fileOffsetArray.put((int) index, off);
                    segmentOffSet += 5 + br.idSize;
                    int nElement = (int) br.getu4d(segmentOffSet);
                    segmentOffSet += 4 + br.idSize;
                    if (nElement > 0) {
                        int refInt[] = new int[nElement];
                        int t = 0;
                        for (int i = 0; i < nElement; i++) {
                            long id = br.getIDd(segmentOffSet);
                            if (id > 0) {
                                long eIndex = getObjectIndex(id);
                                if (eIndex < 0) {
                                    eIndex = (int) nDump;
                                    setObjectIndex(id, eIndex);
                                    nDump++;
                                }
                                refInt[t++] = (int) eIndex;
                            }
                            segmentOffSet += br.idSize;
                        }
                        if (t > 0) {
                            if (t < nElement) {
                                int refInt2[] = new int[t];
                                System.arraycopy(refInt, 0, refInt2, 0, t);
                                referenceArray.put((int) index, refInt2);
                            } else {
                                referenceArray.put((int) index, refInt);
                            }
                        }
                    }
                    nObjectArrayDump++;
                } else if (sTag == primitiveArrayTag) {
                    long off = segmentOffSet;
                    if (debug) {
                        System.out.println("Primitive Array Dump : " + segmentOffSet);
                    }
                    long oID = br.getIDd(segmentOffSet + 1);
                    long index = getObjectIndex(oID);
                    if (index < 0) {
                        index = nDump;
                        setObjectIndex(oID, nDump);
                        nDump++;
                    }
                    fileOffsetArray.put((int) index, off);
                    segmentOffSet += 5 + br.idSize;
                    int nElement = (int) br.getu4d(segmentOffSet);
                    segmentOffSet += 4;
                    int fieldType = br.getu1d(segmentOffSet);

                    if (fieldType > 2 && fieldType < 12) {
                        instanceClassIndexArray.put((int) index, arrayClassIndex[fieldType - 4]);
                    }
                    segmentOffSet += 1 + nElement * br.getSize(fieldType);

                    nPrimitiveArrayDump++;
                } else {
                    System.out.println("Invalid tag : 0x" + Long.toHexString(sTag));
                    break;
                }
            }

        }
        return size;

    }

    /**
     * Prints each root id with its name, then the names and ids of the objects it references. The
     * ids come from addressArray, so initAddressArray must have run. An error on one root is
     * printed and the others still print.
     */
    public void printRoot() {
        rootList.forEach((Long temp) -> {
            System.out.print("0x" + Long.toHexString(temp));
            try {
                long id = temp;
                int index = getObjectIndex(id);
                String name = getObjectName(index);
                getObjectIndex(id);
                System.out.println(" : " + name);
                int referenceIndex[] = getReferenceIndex(index);
                if (referenceIndex != null) {
                    System.out.print(":");
                    for (int i = 0; i < referenceIndex.length; i++) {
                        System.out.print(getObjectName(referenceIndex[i]) + " @0x" + Long.toHexString(getAddressFromIndex(referenceIndex[i])) + ", ");
                    }
                }
                System.out.println();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Computes retained sizes for everything reachable from s without recursion. A node stays on
     * the stack until none of its references is both unvisited and off the stack; it is then
     * popped with its own size plus the retained sizes of children not yet claimed. For A->B,
     * A->C, B->C with sizes 16, 24 and 40, C pops with 40, B claims C for 64, and A claims B for
     * 120.
     */
    void dfs(int s, Stack<Integer> stack) throws Exception {

        // The stack is shared between calls, so it is cleared and each call handles one start
        // node.
        stack.clear();
        stack.push(s);

        boolean any = false;
        while (!stack.empty()) {
            s = stack.peek();
            if ((flags[s] & 1) != 1) {
                flags[s] |= 1;
            }
            int referenceIndex[] = getReferenceIndex(s);
            any = false;

            if (referenceIndex != null) {
                for (int i = 0; i < referenceIndex.length; i++) {
                    int v = referenceIndex[i];
                    // Children already on the stack are not pushed again, which keeps cycles from
                    // looping.
                    if ((flags[v] & 1) != 1 && !stack.contains(v)) {
                        stack.push(v);
                        // HASPARENT (4) marks that some node led here.
                        flags[v] |= 4;
                        numberOfRoot++;
                        any = true;
                    }
                }
            }
            // Nothing new was pushed, so every child is finished or already on the stack and this
            // node can be summed.
            if (!any) {
                long sum = 0;
                if (referenceIndex != null) {
                    sum = getSumOfChildren(s, stack, referenceIndex);
                }
                long size = getSize(s);
                retained[s] = sum + size;
                stack.pop();
            }
        }
    }
    
    /**
     * True only when every bit of mask is set.
     */
    boolean getFlag(int index, byte mask) {
        if ((flags[index] & mask) == mask) {
            return true;
        }

        return false;
    }

    void setFlag(int index, byte mask) {
        flags[index] |= mask;
    }

    /**
     * Adds the retained size of each child that is neither COUNTED nor on the stack and then marks
     * it COUNTED (2). A child shared by several parents therefore adds only to the first parent
     * that finishes after it.
     */
    long getSumOfChildren(int v, Stack<Integer> stack, int referenceIndex[]) throws Exception {
        int s = referenceIndex.length;
        long t = 0;
        for (int i = 0; i < s; i++) {
            int idx = referenceIndex[i];
            if (((flags[idx] & 2) != 2) && !stack.contains(idx)) {
                t += retained[idx];
                flags[idx] |= 2;
            }

        }
        return t;
    }
    

    /**
     * Value width in bytes of an HPROF basic type, as the reader defines it.
     */
    public int getFieldSize(int type) {
        return br.getSize(type);
    }

    /**
     * Retained size of an index as dfs left it.
     */
    public long getRetainSize(int index) {
        return retained[index];
    }


	
	/**
	 * Same size rule as getSize.
	 */
	public long getSizeMESS(int index) throws Exception {
		if (index>=classInstanceSize.length) {
			Object o = instanceClassIndexArray.get(index);
			if (o==null) {
				System.out.println("NO CLASS");
				return 0;
			}
			long cIndex = ((Integer)o).intValue();
			
			if (cIndex==-1) {
				System.out.println("NO CLASS -1");
				return 0;
			}
			
			long s = this.getInstanceSize((int)cIndex);
			if (s!=0)
				return br.idDouble+s;
			if (retained[index]==0)
				return br.idDouble;
			return retained[index];
		}
		return getClassSize(index);
	}

	/**
	 * Variant of addString that always stores the index as a Long.
	 */
	public void addStringMESS(long id,String s) {

		if (stringMap==null )
			return;
		if (debug) System.out.println("STRING ID:"+id);

		if (br.idSize == 8) {
			if (nStringDump <= 4294967295L) {
				stringMap.put(id, nStringDump);
			} else {
				stringMap.put(id, nStringDump);
			}
		} else {
			if (nStringDump < 4294967295L) {
				stringMap.put(id, nStringDump);
			} else {
				stringMap.put(id, nStringDump);
			}
		}
		nStringDump++;
		try {
		stringArray.add(s);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Typed field lookup on an instance; 1 + 2*idSize + 4 + 4 equals the 9 + 2*idSize header used
	 * elsewhere.
	 */
	private Object getInstanceFieldJavaObject(long instanceIndex, long instanceOffset, String fieldName) throws Exception {
		long segmentOffSet = instanceOffset;
		getObjectName(instanceIndex);
		int idSize = 0;

		idSize = br.idSize;
		segmentOffSet = instanceOffset + 1 + idSize * 2 + 4 + 4;
		long classIndex = ((Integer) instanceClassIndexArray.get((int) instanceIndex)).longValue();
		return getInstanceFieldObject(segmentOffSet, classIndex, fieldName);
	}

	/**
	 * Maps id to index when the id is new and index is not negative, then returns null. Otherwise
	 * it returns the existing value and changes nothing, so callers can test the result to tell a
	 * first sighting from a repeat.
	 */
	public Object setObjectIndex(long id, long index) {
		Object v = null;
		if (index >= 0) {
			if (br.idSize == 8) {
				v = objectMap.get(id);
				if (v != null) {
					return v;
				}
				objectMap.put(id, (int) index);
			} else {
				v = objectMap.get(id);
				if (v != null) {
					return v;
				}
				objectMap.put(id, (int) index);
			}
		}
		return null;
	}

	// parse record one by one directly
	public long parseRecordDirectORG(long offset, ParserTask task, long channelSize) throws Exception {
		// Parses one record like parseRecordDirect, but task must not be null. Null constant pool
		// and static references add nothing to the class size.
		int tag = br.getu1d(offset);

		long size = br.getu4d(offset + 5);
		if (tag == 0x2) {
			if (debug) System.out.println("Load class");
			this.loadClass(offset + 9, size);

		} else if (tag == 0x1) {
			if (debug) System.out.println("STRING");
			this.loadString(offset + 9, size);

		} else if (tag == 0x3) {
			if (debug)System.out.println("Unload class");
		} else if (tag == 0x7) {
			if (debug)System.out.println("Summary");
		} else if (tag == 0xd) {
			if (debug)System.out.println("CPU SAMPLES");
		} else if (tag == 0x2c) {
			if (debug)System.out.println("HEAP DUMP END");
		} else if (tag == 0x4) {
			long id = br.getIDd(offset + 9);
			long nameStringID = br.getIDd(offset + 9 + br.idSize);
			long signatureStringID = br.getIDd(offset + 9 + br.idSize * 2);
			long sourceStringID = br.getIDd(offset + 9 + br.idSize * 3);
			long classSerialNumber = br.getu4d(offset + 9 + br.idSize * 4);
			int lineNumber = (int) br.getu4d(offset + 9 + br.idSize * 4 + 4);
			this.stackFrameMap.put(id,
					new StackFrame(nameStringID, signatureStringID, sourceStringID, (int) classSerialNumber, lineNumber));
		} else if (tag == 0x5) {
			long stackTraceSerialNumber = br.getu4d(offset + 9);
			long threadSerialNumber = br.getu4d(offset + 9 + 4);
			long nFrames = br.getu4d(offset + 9 + 8);
			StackTrace stackTrace = new StackTrace(stackTraceSerialNumber);
			for (int i = 0; i < nFrames; i++) {
				// Frame ids start 12 bytes into the body, after the three 4-byte counts.
				long stackFrameID = br.getIDd(i * br.idSize + offset + 9 + 12);
				stackTrace.addStackFrame(stackFrameID);
			}
			this.stackTraceMap.put(threadSerialNumber, stackTrace);
		} 
		// HEAP_DUMP or HEAP_DUMP_SEGMENT
		if ((tag == 0x1c) || (tag == 0xc)) {
			long segmentOffSet = offset + 9;
			System.out.println("Heap Dump Segment:"+new Date());
			if (classInstanceSize ==null) 
				initializeClassArrays();
			while (segmentOffSet < size + offset + 9) {
				
				task.update(segmentOffSet, br.channelSize);
				int sTag = br.getu1d(segmentOffSet);
				if (sTag == 0xff) {// ROOT_UNKNOWN
					if (debug) System.out.println("Root Dump : "+segmentOffSet);
					long r = br.getIDd(segmentOffSet + 1);
						System.out.println("Root Unknown Dump : "+r);
						if (!rootList.contains(r))
							rootList.add(r);
					segmentOffSet = segmentOffSet + 1 + br.idSize;
					root++;
				} else if (sTag == 0x1) {
					if (debug) System.out.println("JNI G Dump : "+segmentOffSet);
					root++;
					long r = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(r))
						rootList.add(r);
					System.out.println("JNI G Dump : "+r);
					System.out.println("JNI G REF ID : "+br.getIDd(segmentOffSet + 1 + br.idSize));
					segmentOffSet = segmentOffSet + 1 + br.idSize * 2;
					
				} else if ((sTag == 0x3) || (sTag== 0x2)) {
					// frame roots: object ID, thread serial number, frame number
					root++;	
					long objectID = br.getIDd(segmentOffSet + 1);
					
					if (!rootList.contains(objectID))
						rootList.add(objectID);
					long threadSerialNumber = br.getu4d(segmentOffSet + br.idSize + 1);
					long frameNumber = br.getu4d(segmentOffSet + br.idSize + 1 + 4);
					StackTrace st = stackTraceMap.get(threadSerialNumber);
					if (st != null)
						st.addThreadLocalObject(frameNumber, objectID);
					if (debug) System.out.println("Frame Dump : "+segmentOffSet);
					segmentOffSet = segmentOffSet + 1 + br.idSize + 4 + 4;
				} else if (sTag == 0x4) {
					if (debug) System.out.println("Native Dump : "+segmentOffSet);
					long r = br.getIDd(segmentOffSet + 1);
					
					if (!rootList.contains(r))
						rootList.add(r);
					System.out.println("NATIVE Dump : "+r);

					segmentOffSet = segmentOffSet + 1 + br.idSize + 4;
					root++;
				} else if (sTag == 0x5) {
					root++;
					if (debug) System.out.println("Sticky Dump : "+segmentOffSet);
					long r = br.getIDd(segmentOffSet + 1);
					
					if (!rootList.contains(r))
						rootList.add(r);
					segmentOffSet = segmentOffSet + 1 + br.idSize;
				} else if (sTag == 0x6) {
					root++;
					long r = br.getIDd(segmentOffSet + 1);
					
					if (!rootList.contains(r))
						rootList.add(r);
					System.out.println("Thread Block Dump : "+r);

					if (debug) System.out.println("Thread Block Dump : "+segmentOffSet);
					segmentOffSet = segmentOffSet + 1 + br.idSize + 4;
				} else if (sTag == 0x7) {
					root++;
					long r = br.getIDd(segmentOffSet + 1);
					
					if (!rootList.contains(r))
						rootList.add(r);
					System.out.println("Monitor Dump : "+r);

					if (debug) System.out.println("Monitor Dump : "+segmentOffSet);
					segmentOffSet = segmentOffSet + 1 + br.idSize;
				} else if (sTag == 0x8) {
					root++;
					if (debug) System.out.println("Thread Object Dump : "+segmentOffSet);
					long threadObjectID = br.getID(segmentOffSet + 1);
					if (!rootList.contains(threadObjectID))
						rootList.add(threadObjectID);
					System.out.println("Root thread object ID:" + threadObjectID);

					long threadSerialNumber = br.getu4d(segmentOffSet + 1 + br.idSize);
					long stackTraceSerialNumber = br.getu4d(segmentOffSet + 1 + br.idSize + 4);
					segmentOffSet = segmentOffSet + 1 + br.idSize + 4 + 4;
					rootThreadObjects.add(new RootThreadObject(threadObjectID, threadSerialNumber, stackTraceSerialNumber));
					
				} else if (sTag == classDumpTag) {
					long classSize=0;
					if (debug) System.out.println("Class Dump : "+segmentOffSet);
					long off = segmentOffSet;
					segmentOffSet++;
					long cid = br.getIDd(segmentOffSet);
					long scid = br.getIDd(segmentOffSet + 4 + br.idSize);
					int o=0;
					long classLoaderid = br.getIDd(segmentOffSet + 4 + 2 * br.idSize);
					long signerid = br.getIDd(segmentOffSet + 4 + 3 * br.idSize);
					long protectionDomainid = br.getIDd(segmentOffSet + 4 + 4 * br.idSize);
					if (classLoaderid>0) o++;
					if (signerid>0) o++;
					if (protectionDomainid>0) o++;


					segmentOffSet = segmentOffSet + 7 * br.idSize + 4;
					long instanceSize = br.getu4d(segmentOffSet);
					
					segmentOffSet = segmentOffSet + 4;
					int t = 0;
					int ncpInt[]=null;
					int ncp = (int) br.getu2d(segmentOffSet);
					segmentOffSet = segmentOffSet + 2;
					if (ncp>0)
						ncpInt = new int[ncp];				
					
					for (int i = 0; i < ncp; i++) {
						segmentOffSet = segmentOffSet + 2;
						// constant pools
						int fieldType = br.getu1d(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						if (fieldType == 2) {
							long id = br.getIDd(segmentOffSet + 1);
							if (id==0) {
								segmentOffSet = segmentOffSet + fieldSize + 1;
								continue;
							}
							long index = getObjectIndex(id);
							if (index < 0) {
								index = (int) nDump;
								setObjectIndex(id, index);
								nDump++;
							}
							ncpInt[t++]=(int) index;
						}
						segmentOffSet = segmentOffSet + fieldSize + 1;
						// A constant pool entry adds its value width plus the 2-byte index and the
						// type byte.
						classSize = classSize + fieldSize + 2 + 1;
					}
					
					int n = 0;
					int ns[]=null;
					int nstatic = (int) br.getu2d(segmentOffSet);
					segmentOffSet = segmentOffSet + 2;
					if (nstatic>0) {
						ns = new int[nstatic];
					}
					for (int i = 0; i < nstatic; i++) {
						segmentOffSet = segmentOffSet + br.idSize;
						int fieldType = br.getu1d(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						if (fieldType == 2) { // object
							long id = br.getIDd(segmentOffSet + 1);
							if (id==0) {
								segmentOffSet = segmentOffSet + fieldSize + 1;
								continue;
							}
							long index = getObjectIndex(id);
							if (index < 0) {
								index = (int) nDump;
								setObjectIndex(id, index);
								nDump++;
							}
							ns[n++] = (int) index;
						}
						segmentOffSet = segmentOffSet + fieldSize + 1;
						classSize = classSize + fieldSize + 1 + br.idSize;
					}
					int ninstance = (int) br.getu2d(segmentOffSet);
					segmentOffSet = segmentOffSet + 2;
					int ref=0;
					int instanceOffset=0;
					for (int i = 0; i < ninstance; i++) {
						int id = br.getu1d(segmentOffSet + br.idSize);
						if (id == 2) {
							tempShort[ref++] = (short) (instanceOffset);
						}
						segmentOffSet = segmentOffSet + br.idSize + 1;
						classSize = classSize + br.idSize + 1;
						instanceOffset+=br.getSize(id);
					}
					int[] s = null;
					short[] r= null;
					if (ref>0){
						r=new short[ref];
						System.arraycopy(tempShort, 0, r, 0, ref);
					}
					
					
					if (n+t+o>0) {    
						s = new int[n+t+o];
						if (t>0)
							System.arraycopy(ncpInt, 0, s, 0, t);
						if (n>0)
							System.arraycopy(ns, 0, s, t, n);
						
						if (o>0) {
							int c=0;
							if (classLoaderid>0) {
								long index = getObjectIndex(classLoaderid);
								if (index < 0) {
									index = (int) nDump;
									setObjectIndex(classLoaderid, index);
									nDump++;
								}
								s[n+t+c]=(int)index;
								c++;
							}
							if (signerid>0) {
								long index = getObjectIndex(signerid);
								if (index < 0) {
									index = (int) nDump;
									setObjectIndex(signerid, index);
									nDump++;
								}
								s[n+t+c]=(int)index;
								c++;
								}
							if (protectionDomainid>0) {
								long index = getObjectIndex(protectionDomainid);
								if (index < 0) {
									index = (int) nDump;
									setObjectIndex(protectionDomainid, index);
									nDump++;
								}
								s[n+t+c]=(int)index;
								c++;
							}
							
						}
					}

					// With 8-byte ids the fixed term 7*idSize + 9 + 4 + 1 is 70.
					setClass(cid, scid, instanceSize,r,s, off,classSize + 7 * br.idSize + 9+4+1);
					
				} else if (sTag == instanceDumpTag) {
					long off = segmentOffSet;
					if (debug) System.out.println("Instance Dump : "+segmentOffSet);
					nInstanceDump++;
					long oID = br.getIDd(segmentOffSet + 1);
					long cID = br.getIDd(segmentOffSet + 5 + br.idSize);
					long iLength = br.getu4d(segmentOffSet + 5 + br.idSize * 2);
					this.addInstance(oID, cID, iLength, segmentOffSet + 9 + br.idSize * 2,off);
					segmentOffSet = segmentOffSet + iLength + 9 + br.idSize * 2;
				} else if (sTag == objectArrayDumpTag) {
					long off = segmentOffSet;
					if (debug) System.out.println("Object Array Dump : "+segmentOffSet);
					long oID = br.getIDd(segmentOffSet + 1);
					long cID = br.getIDd(segmentOffSet + 9 + br.idSize);
					long index = getObjectIndex(oID);
					long cIndex = getObjectIndex(cID);
					if (index < 0) {
						index = nDump;
						setObjectIndex(oID, nDump);
						nDump++;
					}
					instanceClassIndexArray.put((int) index, (int)cIndex);
					fileOffsetArray.put((int) index, (off));
					segmentOffSet = segmentOffSet + 5 + br.idSize;
					int nElement = (int) br.getu4d(segmentOffSet);
					segmentOffSet = segmentOffSet + 4 + br.idSize;
					if (nElement > 0) {
						primitiveArrayobjectArraySizeTempMap.put((int) index,
								(long) nElement * br.idSize + br.idSize + 8);
						int refInt[] = new int[nElement];
						int t=0;
						for (int i = 0; i < nElement; i++) {
							long id = br.getIDd(segmentOffSet);
							if (id > 0) {
								long eIndex = getObjectIndex(id);
								if (eIndex < 0) {
									eIndex = (int) nDump;
									setObjectIndex(id, eIndex);
									nDump++;
								}
								refInt[t++] = (int) eIndex;
							}
							segmentOffSet = segmentOffSet + br.idSize;
						}
						if (t>0) {
							if (t<nElement) {
								int refInt2[] = new int[t];
								System.arraycopy(refInt, 0, refInt2, 0, t);
								referenceArray.put((int) index, refInt2);
							}
							else {
								referenceArray.put((int) index, refInt);
							}
						}
					}
					nObjectArrayDump++;
					
				} else if (sTag == primitiveArrayTag) {
					long off = segmentOffSet;
					if (debug) System.out.println("Primitive Array Dump : "+segmentOffSet);
					long oID = br.getIDd(segmentOffSet + 1);
					
					if (oID==26866911720L) {
						System.out.println("Found "+oID);
					}
					
					long index = getObjectIndex(oID);
					if (index < 0) {
						index = nDump;
						setObjectIndex(oID, nDump);
						nDump++;
					}
					fileOffsetArray.put((int) index, (off));
					segmentOffSet = segmentOffSet + 5 + br.idSize;
					int nElement = (int) br.getu4d(segmentOffSet);

					segmentOffSet = segmentOffSet + 4;
					int fieldType = br.getu1d(segmentOffSet);
					if ((fieldType > 2) && (fieldType < 12)) {
						instanceClassIndexArray.put((int) index, (arrayClassIndex[fieldType - 4]));
					}
					long fSize = nElement * br.getSize(fieldType);
					segmentOffSet = segmentOffSet + 1 + fSize;
					
					if (fSize>0)
						primitiveArrayobjectArraySizeTempMap.put((int) index, fSize + br.idSize + 8);

					
					nPrimitiveArrayDump++;
				} else {
					System.out.println("Invalid tag : 0x" + Long.toHexString(sTag));
					// An unknown sub-record has no known length; the rest of the record is
					// skipped.
					break;
				}
			}
			return size;
			
		} else {
			return size;
		}
	}

	/**
	 * Runs on the JavaFX thread once parsing succeeds. If reading the properties fails, the trace
	 * is printed and the retained-size pass and the display still go ahead.
	 */
	private void loadSystemPropertiesThenShow(long offset, Main main, WorkerStateEvent e) {
		try {
			systemProperties = getSystemProperties();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		launchRetainedSize(offset, main);
		main.displayHeapDump(this);
	}

	/**
	 * Unbinds before hiding, so the bar stops following the finished task.
	 */
	private static void closeProgress(ProgressBar bar, Stage stage,WorkerStateEvent e) {
		bar.progressProperty().unbind();
		stage.hide();

	}

}
