package com.ralnoro.jinwoo.heapdump;

/**
 * Walks HPROF records, counts instance, object-array and primitive-array dumps, and passes each
 * class dump's id, super id and instance size to setClass.
 */
public class HeapDump {

	private int[] classInstanceSize = null;
	
	private long nInstanceDump = 0;
	private long nObjectArrayDump = 0;
	private long nPrimitiveArrayDump = 0;

	boolean debug = false;
	BufferedFileReader br;

	/**
	 * Parses one record at offset and returns its body length, which excludes the 9-byte header
	 * (tag u1, time u4, length u4).
	 */
	public long countRecordDONOTUSE(long offset) throws Exception {

		int tag = br.getu1(offset);
		// The length field sits after the tag byte and the 4-byte time field.
		long size = br.getu4(offset + 1 + 4); // 4 bytes to int

		if (tag == 0x2) {
			if (debug)
				System.out.println("Load class");

			// The body starts right after the 9-byte header.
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

			System.out.println("Heap Dump Segment");

			// The segment ends at the body start plus its length; each sub-record branch must
			// advance segmentOffSet past its whole entry.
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
				} else if (sTag == 0x20) { // class dump
					if (debug)
						System.out.println("Class Dump : " + segmentOffSet);

					// The class arrays are built lazily on the first class dump, so they exist
					// before setClass is called.
					if (classInstanceSize == null)
						initializeClassArrays();

					segmentOffSet += 1;

					long cid = br.getID(segmentOffSet);
					// The super class id follows the class id and a 4-byte stack trace serial.
					long scid = br.getID(segmentOffSet + 4 + br.idSize);
					// This skips the class id, serial, super id, loader, signers, protection
					// domain and two reserved ids: 7 ids plus 4 bytes, which is 60 bytes with
					// 8-byte ids.
					segmentOffSet += 7 * br.idSize + 4;
					long instanceSize = br.getu4(segmentOffSet);
					segmentOffSet += 4;

					// constant pool size
					int ncp = (int) br.getu2(segmentOffSet);
					segmentOffSet += 2;

					// constant pool
					for (int i = 0; i < ncp; i++) {
						// Each constant pool entry is a u2 index, a u1 type and a value whose
						// width br.getSize gives for that type.
						segmentOffSet += 2; // index

						int fieldType = (int) br.getu1(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						segmentOffSet += 1 + fieldSize;
					}

					// number of static fields

					int nstatic = (int) br.getu2(segmentOffSet);
					segmentOffSet += 2;

					for (int i = 0; i < nstatic; i++) {

						// A static field entry starts with a name id instead of a u2 index,
						// followed by a type byte and a value.
						segmentOffSet += br.idSize; // index

						int fieldType = (int) br.getu1(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						segmentOffSet += 1 + fieldSize;
					}

					// number of instance fields

					int ninstance = (int) br.getu2(segmentOffSet);
					segmentOffSet += 2;

					// references are not counted, so no reference array is built
					int ref = 0;
					for (int i = 0; i < ninstance; i++) {
						// An instance field entry is a name id and a type byte with no value, so
						// each one is idSize + 1 bytes, for example 9 with 8-byte ids.
						int fieldType = (int) br.getu1(segmentOffSet + br.idSize);
						segmentOffSet += br.idSize + 1;
					}

					short[] r = null;
					if (ref > 0) {
						r = new short[ref];
					}

					setClass(cid, scid, instanceSize, r, null, 0L, 0L);
				} else if (sTag == 0x21) { // class instance dump
					if (debug)
						System.out.println("Instance Dump : " + segmentOffSet);

					// The data length follows the tag, object id, serial u4 and class id.
					long iLength = br.getu4(segmentOffSet + (1 + 4 + br.idSize * 2));

					// The whole entry is the header plus the data, for example 1 + 4 + 16 + 4 + 24
					// = 49 bytes with 8-byte ids and 24 data bytes.
					segmentOffSet += (iLength + 1 + 4 + br.idSize * 2 + 4);

					nInstanceDump++;
				} else if (sTag == 0x22) { // object array dump
					if (debug)
						System.out.println("Object Array Dump : " + segmentOffSet);

					// This skips the tag, array id and serial, which leaves segmentOffSet on the
					// element count.
					segmentOffSet += (1 + 4 + br.idSize);

					int nElement = (int) br.getu4(segmentOffSet); // # elements
					// The count is followed by the element class id and one id per element, for
					// example 4 + 8 + 3 * 8 = 36 bytes for 3 elements with 8-byte ids.
					segmentOffSet += (4 + br.idSize + nElement * br.idSize);

					nObjectArrayDump++;
				} else if (sTag == 0x23) { // primitive array dump
					if (debug)
						System.out.println("Primitive Array Dump : " + segmentOffSet);

					segmentOffSet += (1 + 4 + br.idSize);

					int nElement = (int) br.getu4(segmentOffSet); // # elements
					segmentOffSet += 4;
					int fieldType = (int) br.getu1(segmentOffSet);
					// The extra 1 is the element type byte, for example 10 ints take 10 * 4 + 1 =
					// 41 bytes after the count.
					segmentOffSet += nElement * br.getSize(fieldType) + 1;

					nPrimitiveArrayDump++;
				}

			}
			return size;
		}

		return size;
	}

	/**
	 * This is the same walk as countRecordDONOTUSE, but the heap dump body is read through br's
	 * buffer instead of directly.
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

			// The whole segment body is loaded first, so every read in the loop below uses the
			// FromBuffer accessors with the same absolute offsets.
			br.fillBufferFromByteArray(segmentOffSet, (int) size);

			while (segmentOffSet < size + offset + 8 + 1) {

				int sTag = (int) br.getu1FromBuffer(segmentOffSet);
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
				} else if (sTag == 0x20) { // class dump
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

						int fieldType = (int) br.getu1FromBuffer(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						segmentOffSet += 1 + fieldSize;
					}

					// number of static fields

					int nstatic = (int) br.getu2FromBuffer(segmentOffSet);
					segmentOffSet += 2;

					for (int i = 0; i < nstatic; i++) {

						segmentOffSet += br.idSize; // index

						int fieldType = (int) br.getu1FromBuffer(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						segmentOffSet += 1 + fieldSize;
					}

					// number of instance fields

					int ninstance = (int) br.getu2FromBuffer(segmentOffSet);
					segmentOffSet += 2;

					// references are not counted, so no reference array is built
					int ref = 0;
					for (int i = 0; i < ninstance; i++) {
						int fieldType = (int) br.getu1FromBuffer(segmentOffSet + br.idSize);
						segmentOffSet += br.idSize + 1;
					}

					short[] r = null;
					if (ref > 0) {
						r = new short[ref];
					}

					setClass(cid, scid, instanceSize, r, null, 0L, 0L);
				} else if (sTag == 0x21) { // class instance dump
					if (debug)
						System.out.println("Instance Dump : " + segmentOffSet);

					long iLength = br.getu4FromBuffer(segmentOffSet + (1 + 4 + br.idSize * 2));

					segmentOffSet += (iLength + 1 + 4 + br.idSize * 2 + 4);

					nInstanceDump++;
				} else if (sTag == 0x22) { // object array dump
					if (debug)
						System.out.println("Object Array Dump : " + segmentOffSet);

					segmentOffSet += (1 + 4 + br.idSize);

					int nElement = (int) br.getu4FromBuffer(segmentOffSet); // # elements
					segmentOffSet += (4 + br.idSize + nElement * br.idSize);

					nObjectArrayDump++;
				} else if (sTag == 0x23) { // primitive array dump
					if (debug)
						System.out.println("Primitive Array Dump : " + segmentOffSet);

					segmentOffSet += (1 + 4 + br.idSize);

					int nElement = (int) br.getu4FromBuffer(segmentOffSet); // # elements
					segmentOffSet += 4;
					int fieldType = (int) br.getu1FromBuffer(segmentOffSet);
					segmentOffSet += nElement * br.getSize(fieldType) + 1;

					nPrimitiveArrayDump++;
				}

			}
			return size;
		}

		return size;
	}

}
