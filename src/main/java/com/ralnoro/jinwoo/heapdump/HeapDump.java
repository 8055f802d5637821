package com.ralnoro.jinwoo.heapdump;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import jdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Reads an HPROF heap dump: a NUL-terminated format name, the id size and a timestamp, then tagged
 * records.
 */
public class HeapDump {

	Map<String, String> systemProperties = null;
	
	public static final String javaLangSystem = "java.lang.System";
	
	private static final Logger log = Logger.getLogger(HeapDump.class.getName());

	public static final long maxInteger = 0xFFFFFFFFL;

	public static final int primitiveArrayTag = 0x23;
	public static final int maxShort = 0xFFFF;
	public static final long maskInteger = 0xFFFFFFFFL;
	public static final int maskShort = 0xFFFF;

	public boolean showAsString = true;

	// Data structures for arrays
	ArrayList<Long> rootList = new ArrayList<>();
	HashMap instanceClassIndexArray = new HashMap<>();
	HashMap referenceArray = new HashMap<>();
	ArrayList stringArray = new ArrayList<>();
	ArrayList classStringIndexArray= new ArrayList<>();
	HashMap classSerialNumberArray = new HashMap<>();

	HashMap fileOffsetArray = null;

	HashMap<Integer, Long> primitiveArrayobjectArraySizeTempMap = new HashMap<>();

	// Frames for locals
	HashMap<Long, StackFrame> stackFrameMap = new HashMap<>();
	HashMap<Long, StackTrace> stackTraceMap = new HashMap<>();

	HashMap<String, Integer> classNameMap = new HashMap<>();

	// Roots
	ArrayList<RootThreadObject> rootThreadObjects = new ArrayList<>();

	private static final int instanceDumpTag = 0x21;
	private static final int classDumpTag = 0x20;
	public static final int objectArrayDumpTag = 0x22;

	/**
	 * Same order as arrayValue, so an index from getPrimitiveArrayType picks the matching array
	 * code.
	 */
	private static String[] arrayCode = { "[Z", "[C", "[F", "[D", "[B", "[S", "[I", "[J", "[L" };

	/**
	 * Single-bit values, so several can be combined in one entry of flags.
	 */
	static final byte VISITED = 1;
	static final byte COUNTED = 2;
	static final byte HASPARENT = 4;
	static final byte SORTED = 8;


	/**
	 * "int[]" gives base "int" and index 6. Returns -1 for null, for names of two chars or fewer,
	 * for names without a trailing "[]" and for unknown base types.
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

	private static String[] arrayValue = { "boolean", "char", "float", "double", "byte", "short", "int", "long", "" };

	private static int[] arrayClassIndex = { -1, -1, -1, -1, -1, -1, -1, -1 };

	private int[] classInstanceSize = null;

	private int[] classSize = null;

	private short[][] classInstanceReferenceOffset = null;

	long[] retained;
	byte flags[];
	int rootIndex[];

	int numberOfRoot;

	boolean debug = false;

	/**
	 * Codes 4 to 11 are boolean, char, float, double, byte, short, int and long. Any other code
	 * treats value as an object id and returns its Index, or null when the id is unknown.
	 */
	public Object getObject(int type, long value) {

		switch (type) {

		case 10:
			return (int) value;
		case 11:
			return value;
		case 6:
			return (float) value;
		case 7:
			return (double) value;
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
	 * 2 means object. Other codes index arrayValue from 4, so 4 gives "boolean" and 11 gives
	 * "long". Codes below 4 other than 2, or above 12, throw ArrayIndexOutOfBoundsException.
	 */
	public String getType(int type) {

		if (type == 2) {
			return "Object";
		} else {
			return arrayValue[type - 4];
		}

	}

	LinkedHashMap objectMap;
	private LinkedHashMap stringMap;
	BufferedFileReader br;
	private long timestamp;
	short tempShort[];
	private boolean cancelled;
	volatile long addressArray[];

	int root = 0;

	public File file;

	static String fileName = "C:\\dev\\heapdump\\heapdump-localVariable.hprof";

	public HeapDump() {
	}

	public HeapDump(File file) {
		this.file = file;
		br = new BufferedFileReader(file.getAbsolutePath());
		fileOffsetArray = new HashMap();
	}


	/**
	 * Returns the index already stored for id, or null after storing a new one. Negative indexes
	 * are ignored. With 4-byte ids the key is narrowed to Integer.
	 */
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
	 * initAddressArray must have run first.
	 */
	public long getAddressFromIndex(int index) {

		return addressArray[index];
	}


	/**
	 * Builds the reverse of objectMap, from index to id. It runs only once, so call it after
	 * objectMap is complete. Slots no entry points to stay 0, and out-of-range indexes are
	 * ignored.
	 */
	public void initAddressArray() {
		if (addressArray == null) {
			addressArray = new long[objectMap.size()];
			Set<Map.Entry<Long, Number>> set = objectMap.entrySet();
			for (Map.Entry<Long, Number> entry : set) {
				Object v = entry.getValue();
				if (v != null && v instanceof Number) {
					int idx = (int) ((Number) v).intValue();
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


	public long getSuperclassIndex(long index) throws Exception {
		int scindex = ((Integer) instanceClassIndexArray.get((int) index)).intValue();
		if (scindex >= 0) {
			return scindex;
		}
		return -1;
	}

	public String getObjectNameFromID(long id) throws Exception {
		long index = getObjectIndex(id);
		if (index == -1) {
			return "unknown";
		}
		return getObjectName(index);
	}

	public String getObjectName(long index) throws Exception {

		// Indexes below classInstanceSize.length are class indexes. Higher ones are objects
		// resolved through instanceClassIndexArray. classInstanceSize must be set before this
		// call.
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

	private int nClassDump = 0;
	private long nInstanceDump = 0;
	private long nDump = 0;
	private long nObjectArrayDump = 0;
	private long nPrimitiveArrayDump = 0;

	public void addClass(long cid, long sid, long classSerialNumber) throws Exception {
		System.out.println("classSerialNumber:"+classSerialNumber);
		// The serial number is mapped before the duplicate check, so a repeated class id still
		// updates this map.
		classSerialNumberArray.put((int)classSerialNumber, nClassDump);
		
		// A non-null result ends the method before counters or name tables change.
		if (setObjectIndex(cid, nClassDump) != null) {
			return;
		}

		int index = (int) getStringIndex(sid);
		translateArrayCode(index, nClassDump);

		// Appends when the class index is new and overwrites an existing slot. The list position
		// is the class index.
		if (classStringIndexArray.size() == nClassDump) {
			classStringIndexArray.add(index);
		} else {
			classStringIndexArray.set(nClassDump, index);
		}
		classNameMap.put((String) stringArray.get(index), nClassDump);

		nClassDump++;
		nDump++;

	}

	public void findClass(String className) {

		// Class names are stored in slash form, so "java.lang.String" is looked up as
		// "java/lang/String".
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

	public int getClassIndexFromName(String className) {

		Integer index = classNameMap.get(className.replace('.', '/'));
		if (index != null) {
			return index.intValue();

		}
		return -1;
	}

	private long nStringDump = 0;

	public void addString(long id, String s) {
		// stringMap exists only after readHeader, so strings added earlier are dropped.
		if (stringMap == null) {
			return;
		}
		if (debug) {

			System.out.println("STRING ID:" + id);
		}
		if (br.idSize == 8) {
			// Indexes up to maxInteger are stored as Integer and larger ones as Long, so readers
			// of stringMap must accept either type.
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
		// The map value and the position in stringArray advance together, and getString relies on
		// them matching.
		nStringDump++;

		try {
			stringArray.add(s);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getString(long id) throws Exception {
		long sIndex = getStringIndex(id);
		if (sIndex == -1) {
			return null;
		}
		return (String) stringArray.get((int) sIndex);
	}

	/**
	 * Same header parse as readHeader, but it creates no maps, and run1 only logs records.
	 */
	private void read() {

		if (br.buffer != null) {
			int i = 0;
			int b;

			int limit = br.buffer[0].limit();

			// Scans to the NUL that ends the format name. i ends one past the NUL, where the
			// 4-byte id size starts.
			while (((b = br.getu1(i++)) != 0) && (i <= limit))
				;

			if (i > 0) {

				br.fillBufferFromByteArray(0, i);

				String formatName = new String(br.byteBuffer, 0, i + 1);

				System.out.println(formatName);

				br.idSize = (int) br.getu4(i);

				System.out.println("id size:" + br.idSize);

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

	public void run1(long os) {

		long read = 0;

		while (os < br.channelSize) {
			read = readRecord(os);
			// Each top-level record has a 9-byte header (1-byte tag, 4-byte time, 4-byte body
			// length), so the next record starts at os + 9 + length.
			os += (read + 9);
		}

	}


	public long readRecord(long offset) {

		int tag = (int) br.getu1(offset);

		long size = br.getu4(offset + 5);

		// Loads the body after the header, so the getXFromBuffer offsets below count from the
		// start of the body.
		br.fillBufferFromByteArray(offset + 9, (int) size);

		System.out.println(offset + ":tag:" + Long.toHexString(tag) + " length:" + size);

		// Only heap dump (0x0C) and heap dump segment (0x1C) bodies are walked sub-record by
		// sub-record. Other records are logged and skipped by their length.
		if (tag == 0xC || tag == 0x1C) {

			int offSet = 0;

			while (offSet < size) {

				int sTag = (int) br.getu1FromBuffer(offSet);

				if (sTag == 0xFF) {
					// Skip Root
					System.out.println("Root Dump : " + offSet);
					offSet += 1 + br.idSize;

				} else if (sTag == 1) {
					// Skip JNI (GLOBAL)
					System.out.println("JNI G Dump : " + offSet);
					offSet += 1 + 2 * br.idSize;
				}

				else if (sTag == 2) {
					// Skip JNI (LOCAL)
					System.out.println("JNI L Dump : " + offSet);

					offSet += 1 + 8 + br.idSize;

				} else if (sTag == 3) {
					// Skip Stack Frame
					System.out.println("Frame Dump : " + offSet);

					offSet += 1 + 8 + br.idSize;

				} else if (sTag == 4) {
					// Skip Native
					System.out.println("Native Dump : " + offSet);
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
					offSet += 1 + 4 + 4 + br.idSize;

				} else if (sTag == 0x20) {

					// Class Dump
					System.out.println("Class Dump : " + offSet);

					offSet += 1;

					br.getIDfromBuffer(offSet);

					// Fixed-size class header: seven ids and two 4-byte values
					offSet += br.idSize + 4;

					offSet += 6 * br.idSize + 4;

					int ncp = (int) br.getu2FromBuffer(offSet);

					offSet += 2;

					for (int i = 0; i < ncp; i++) {

						// Each constant-pool entry is a 2-byte pool index, a type byte, then a
						// value as wide as getSize gives for that type.
						offSet += 2;
						int fieldType = (int) br.getu1FromBuffer(offSet);
						int fieldSize = br.getSize(fieldType);
						offSet += 1 + fieldSize;
					}

					int nstatic = (int) br.getu2FromBuffer(offSet);
					offSet += 2;
					for (int i = 0; i < nstatic; i++) {
						// Static fields are a name id, a type byte and a value.
						offSet += br.idSize;
						int fieldType = (int) br.getu1FromBuffer(offSet);
						int fieldSize = br.getSize(fieldType);
						offSet += 1 + fieldSize;
					}

					int ninstance = (int) br.getu2FromBuffer(offSet);

					offSet += 2;

					for (int i = 0; i < ninstance; i++) {
						// Instance field descriptors hold only a name id and a type byte, no
						// value.
						offSet += br.idSize + 1;
					}

				}

				else if (sTag == 0x21) {

					// Instance Dump
					System.out.println("Instance Dump : " + offSet);

					br.getIDfromBuffer(offSet + 1);

					br.getIDfromBuffer(offSet + 5 + br.idSize);

					long iLength = br.getu4FromBuffer(offSet + 5 + (br.idSize * 2));

					// The header is the tag, object id, 4-byte serial, class id and 4-byte length,
					// so 9 + 2 * idSize bytes, followed by iLength bytes of field values. With
					// 8-byte ids a 24-byte body ends 49 bytes later.
					offSet = (int) (offSet + 9 + (br.idSize * 2) + iLength);

					// END INSTANCE DUMP

				} else if (sTag == 0x22) {

					// Object Array Dump
					System.out.println("Object Array Dump : " + offSet);

					offSet += 1 + 4 + br.idSize;

					int nElement = (int) br.getu4FromBuffer(offSet);

					// Element count, element class id, then nElement ids. 10 elements with 8-byte
					// ids take 4 + 8 + 80 = 92 bytes.
					offSet += 4 + br.idSize + (nElement * br.idSize);

				} else if (sTag == 0x23) {

					// Primitive Array Dump
					System.out.println("Primitive Array Dump : " + offSet);

					offSet += 1 + 4 + br.idSize;

					int nElement = (int) br.getu4FromBuffer(offSet);

					offSet += 4;

					int fieldType = (int) br.getu1FromBuffer(offSet);

					// nElement values, each as wide as getSize gives for the element type.
					offSet += 1 + (nElement * br.getSize(fieldType));

				}

			}
		}

		return size;

	}

	int readHeader() {

		if (br.buffer != null) {
			int i = 0;
			int b;

			int limit = br.buffer[0].limit();

			while (((b = br.getu1(i++)) != 0) && (i <= limit))
				;

			if (i > 0) {

				br.fillBufferFromByteArray(0, i);

				String formatName = new String(br.byteBuffer, 0, i + 1);

				System.out.println(formatName);

				br.idSize = (int) br.getu4(i);

				System.out.println("id size:" + br.idSize);

				long hims = br.getu4(i + 4);

				long loms = br.getu4(i + 8);

				// Timestamp in ms
				timestamp = (hims & 0xFFFFFFFF) << 32 | (loms & 0xFFFFFFFF);

				System.out.println("TS : " + new Date(timestamp));

				stringMap = new LinkedHashMap();

				if (br.idSize == 8) {
					objectMap = new LinkedHashMap();
				} else {
					objectMap = new LinkedHashMap();
				}

				// Records start after the name, the id size and the two 4-byte timestamp halves. A
				// 19-byte name plus its NUL gives i = 20 and a first record at 32.
				return i + 12;

			}

		}
		// 0 means no buffer was mapped, and no maps are created.
		return 0;

	}


	void parse(long os) throws Exception {

		long read = 0;

		while (os < br.channelSize) {
			try {

				read = parseRecordDirect(os, null, 0);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Same 9-byte header step as run1. An exception is printed and the walk goes on.
			os += (read + 9);

		}

	}

	public void inspectO(ScriptObjectMirror mirror) {
		System.out.println("INSPECT:" + ((ScriptObjectMirror) mirror.get("2")).getOwnKeys(false) + ":" + mirror.getClassName() + ": "
				+ Arrays.toString(mirror.getOwnKeys(true)));

	}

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
		// ip is an integer property, so a progress of 0.456 shows as 45 %.
		ip.bind(pb.progressProperty().multiply(100));
		statusLabel.textProperty().bind(ip.asString().concat(" %"));
		rootp.getChildren().addAll(pb, statusLabel, cancelButton);
		pb.prefWidthProperty().bind(rootp.widthProperty().subtract(50));


		stage.show();

		ParserTask task = new ParserTask(this, offset, br.channelSize, stage);

		pb.progressProperty().bind(task.progressProperty());

		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				task.cancel(true);
				pb.progressProperty().unbind();
				stage.hide();
			}
		});

		new Thread(task).start();

		// Creating a Stage requires the FX application thread, so this runs on it. Success is
		// reported on that thread after this method returns, so a handler set after start still
		// receives it.
		task.setOnSucceeded(e -> _lambda$0(offset, main, e));

	}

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

		RetainedSizeTask task = new RetainedSizeTask(this, 0, objectMap.size(), stage);

		pb.progressProperty().bind(task.progressProperty());

		new Thread(task).start();

		task.setOnSucceeded(e -> _lambda$1(pb, stage, e));

		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				task.cancel(true);
				pb.progressProperty().unbind();
				stage.hide();
			}
		});

	}

		OffsetFile locationIndex =  null;	

}
