/*
 * Memory-maps a file read-only in chunks of at most Integer.MAX_VALUE bytes and reads big-endian
 * unsigned integers, floats, doubles and IDs at 64-bit file offsets, joining values that straddle
 * two chunks. The methods ending in d, and getu40 and getu80, read straight from the mappings,
 * while getu2, getu4, getu8 and getID copy bytes into the shared byteBuffer, which the FromBuffer
 * readers then index relative to byteBufferOffset. read and readHeapDump parse a heap-dump header
 * and walk its records, taking the ID width from that header. Most readers set the position of a
 * shared mapped chunk.
 */
package com.ralnoro.jinwoo.heapdump;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class BufferedFileReader {

	private static final int byteBufferSize = 108000;

	/**
	 * Holds the bytes copied by the latest fillBufferFromByteArray; getu2, getu4, getu8 and getID
	 * all refill it, so calling them between a fill and its FromBuffer reads replaces the data
	 * those reads expect.
	 */
	public byte[] byteBuffer = new byte[byteBufferSize];

	/**
	 * Chunk k covers file bytes from k times Integer.MAX_VALUE up to the next multiple; stays null
	 * if the file could not be opened.
	 */
	public MappedByteBuffer[] buffer = null;
	private int nBuffer = 1;

	public long channelSize;
	private long remainder = 0;

	/**
	 * Byte width of object IDs, read from the header; the getID variants treat any value other
	 * than 8 as 4. idDouble is set only by readHeapDump.
	 */
	public int idSize;
	public int idDouble;

	public String file;
	/**
	 * File offset that byteBuffer[0] corresponds to.
	 */
	private long byteBufferOffset;

	/**
	 * A 5,000,000,000-byte file gives 2 full chunks plus a remainder of 705,032,706 bytes, so
	 * nBuffer is 3 and the last chunk maps only the remainder; a file of exactly twice
	 * Integer.MAX_VALUE gives two full chunks. Mappings stay valid after the channel is closed.
	 * Failures are printed and leave buffer null or partly filled.
	 */
	public BufferedFileReader(String fileName) {
		this.file = fileName;
		try {
			Set<OpenOption> options = new HashSet<>();
			options.add(StandardOpenOption.READ);

			Path file = Paths.get(fileName);
			FileChannel channel = (FileChannel) Files.newByteChannel(file, options);

			channelSize = channel.size();
			System.out.println("size:" + channelSize);
			long bufferSize = 0;
			if (channelSize > Integer.MAX_VALUE) {
				nBuffer = (int) (channelSize / Integer.MAX_VALUE);

				remainder = channelSize % Integer.MAX_VALUE;
				if (remainder != 0) {
					nBuffer++;
				}
			} else {
				nBuffer = 1;
				remainder = channelSize;
			}
			buffer = new MappedByteBuffer[nBuffer];
			System.out.println("nBuffer:" + nBuffer);
			System.out.println("maxBuffer:" + nBuffer * (long) Integer.MAX_VALUE);

			for (int i = 0; i < buffer.length; i++) {
				if (i == buffer.length - 1 && remainder > 0) {
					bufferSize = remainder;
				} else {
					bufferSize = Integer.MAX_VALUE;
				}
				System.out.println("Buffer Size:" + bufferSize);
				buffer[i] = channel.map(FileChannel.MapMode.READ_ONLY, i * (long) Integer.MAX_VALUE, bufferSize);

			}
			channel.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The offset splits into chunk and in-chunk offset, e.g. 2,147,483,650 is chunk 1 offset 3;
	 * the absolute get leaves the position alone and the mask gives 0 to 255.
	 */
	public int getu1(long index) {
		int bufferIndex = (int) (index / Integer.MAX_VALUE);
		int offset = (int) (index % Integer.MAX_VALUE);
		return buffer[bufferIndex].get(offset) & 0xFF;
	}

	public int getu1d(long index) {
		int bufferIndex = (int) (index / Integer.MAX_VALUE);
		int offset = (int) (index % Integer.MAX_VALUE);
		return buffer[bufferIndex].get(offset) & 0xFF;
	}

	/**
	 * Valid only for offsets inside the range copied by the last fill.
	 */
	public int getu1FromBuffer(long index) {
		return byteBuffer[(int) (index - byteBufferOffset)] & 0xFF;
	}

	/**
	 * Returns a new array; when fewer than length bytes remain in the chunk, e.g. 2 of 4, the rest
	 * comes from the start of the next chunk, which must exist.
	 */
	public byte[] getByteArray0(long index, int length) {
		int bufferIndex = (int) (index / Integer.MAX_VALUE);
		int offset = (int) (index % Integer.MAX_VALUE);

		byte[] ba = new byte[length];
		buffer[bufferIndex].position(offset);
		int remaining = buffer[bufferIndex].remaining();
		if (remaining < length) {

			buffer[bufferIndex].get(ba, 0, remaining);

			buffer[bufferIndex + 1].position(0);
			buffer[bufferIndex + 1].get(ba, remaining, length - remaining);
		} else {
			buffer[bufferIndex].get(ba);
		}
		return ba;
	}

	/**
	 * Byte i lands at bit 56 - 8i, so with 3 bytes left in the chunk they fill bits 63 to 40 and
	 * the next chunk supplies the other five; otherwise getLong reads in the buffer's default
	 * big-endian order.
	 */
	public long getu8d(long index) {
		int bufferIndex = (int) (index / Integer.MAX_VALUE);
		int offset = (int) (index % Integer.MAX_VALUE);
		buffer[bufferIndex].position(offset);

		int i;

		int remaining = buffer[bufferIndex].remaining();
		int length = 8;
		if (remaining < length) {
			long v = 0L;

			for (i = 0; i < remaining; i++) {
				v |= ((long) buffer[bufferIndex].get(offset + i) & 0xFF) << (56 - (8 * i));
			}

			buffer[bufferIndex + 1].position(0);
			for (; i < length; i++) {
				v |= ((long) buffer[bufferIndex + 1].get() & 0xFF) << (56 - (8 * i));
			}
			return v;
		}

		return buffer[bufferIndex].getLong(offset);
	}

	/**
	 * The offset is recorded first so FromBuffer reads line up; a request larger than the array
	 * replaces it with one 1% bigger, e.g. 200,000 gives 202,000, and the array never shrinks.
	 * Bytes land from index 0.
	 */
	public void fillBufferFromByteArray(long index, int length) {
		byteBufferOffset = index;

		if (length > byteBuffer.length) {
			byteBuffer = new byte[(int) (length * 1.01)]; // add 1%
		}
		int bufferIndex = (int) (index / Integer.MAX_VALUE);
		int offset = (int) (index % Integer.MAX_VALUE);
		buffer[bufferIndex].position(offset);

		int remaining = buffer[bufferIndex].remaining();
		if (remaining < length) {

			buffer[bufferIndex].get(byteBuffer, 0, remaining);

			buffer[bufferIndex + 1].position(0);
			buffer[bufferIndex + 1].get(byteBuffer, remaining, length - remaining);
		} else {
			buffer[bufferIndex].get(byteBuffer, 0, length);
		}
	}

	/**
	 * Reads through a fresh array, leaving byteBuffer and its offset untouched.
	 */
	public long getu40(long index) {
		byte[] bytes = getByteArray0(index, 4);
		long value = (bytes[3] & 0xFFL) | ((bytes[2] & 0xFFL) << 8) | ((bytes[1] & 0xFFL) << 16)
				| ((bytes[0] & 0xFFL) << 24);
		return value;
	}

	/**
	 * Goes through getu4 or getu8, so it refills byteBuffer; getIDd reads the mapping directly
	 * instead.
	 */
	public long getID(long index) {
		if (idSize == 8) {
			return getu8(index);
		} else {
			return getu4(index);
		}
	}

	public long getIDd(long index) {
		if (idSize == 8) {
			return getu8d(index);
		} else {
			return getu4d(index);
		}
	}

	public long getIDfromBuffer(long index) {
		if (idSize == 8) {
			return getu8FromBuffer(index);
		} else {
			return getu4FromBuffer(index);
		}
	}

	/**
	 * The mask makes the value unsigned: bytes FF FF FF FE give getInt -2 and return
	 * 4,294,967,294.
	 */
	public long getu4d(long index) {
		int bufferIndex = (int) (index / Integer.MAX_VALUE);
		int offset = (int) (index % Integer.MAX_VALUE);
		buffer[bufferIndex].position(offset);

		int i;

		int remaining = buffer[bufferIndex].remaining();
		int length = 4;
		if (remaining < length) {
			long v = 0L;

			for (i = 0; i < remaining; i++) {
				v |= ((long) buffer[bufferIndex].get(offset + i) & 0xFF) << (24 - (8 * i));
			}

			buffer[bufferIndex + 1].position(0);
			for (; i < length; i++) {
				v |= ((long) buffer[bufferIndex + 1].get() & 0xFF) << (24 - (8 * i));
			}
			return v;
		}

		return buffer[bufferIndex].getInt(offset) & 0xFFFFFFFFL;
	}

	/**
	 * Straddling bytes are gathered into a four-byte array that ByteBuffer.wrap decodes
	 * big-endian, matching the direct getFloat.
	 */
	public float getu4float(long index) {
		int bufferIndex = (int) (index / Integer.MAX_VALUE);
		int offset = (int) (index % Integer.MAX_VALUE);
		int i;
		int j = 0;
		byte[] b = new byte[4];
		buffer[bufferIndex].position(offset);

		int remaining = buffer[bufferIndex].remaining();
		int length = 4;
		if (remaining < length) {
			for (i = 0; i < remaining; i++) {
				b[i] = (byte) (buffer[bufferIndex].get(offset + i) & 0xFF);
			}
			buffer[bufferIndex + 1].position(0);
			for (; i < length; i++) {
				b[i] = (byte) (buffer[bufferIndex + 1].get() & 0xFF);
			}

			return ByteBuffer.wrap(b).getFloat();
		}

		return buffer[bufferIndex].getFloat(offset);
	}

	/**
	 * Replaces byteBuffer's contents and offset, discarding any earlier fill.
	 */
	public long getu4(long index) {
		fillBufferFromByteArray(index, 4);
		long value = (byteBuffer[3] & 0xFFL) | ((byteBuffer[2] & 0xFFL) << 8) | ((byteBuffer[1] & 0xFFL) << 16)
				| ((byteBuffer[0] & 0xFFL) << 24);
		return value;
	}

	public long getu4FromBuffer(long o) {
		int index = (int) (o - byteBufferOffset);
		long value = ((long) (byteBuffer[3 + index] & 0xFF)) | ((byteBuffer[2 + index] & 0xFFL) << 8)
				| ((byteBuffer[1 + index] & 0xFFL) << 16) | ((byteBuffer[0 + index] & 0xFFL) << 24);
		return value;
	}

	public long getu2d(long index) {
		int bufferIndex = (int) (index / Integer.MAX_VALUE);
		int offset = (int) (index % Integer.MAX_VALUE);
		buffer[bufferIndex].position(offset);

		int i;

		int remaining = buffer[bufferIndex].remaining();
		int length = 2;
		if (remaining < length) {
			long v = 0L;

			for (i = 0; i < remaining; i++) {
				v |= ((long) buffer[bufferIndex].get(offset + i) & 0xFF) << (8 - (8 * i));
			}

			buffer[bufferIndex + 1].position(0);
			for (; i < length; i++) {
				v |= ((long) buffer[bufferIndex + 1].get() & 0xFF) << (8 - (8 * i));
			}
			return v;
		}

		return buffer[bufferIndex].getShort(offset) & 0xFFFFL;
	}

	/**
	 * The int result is widened, so the range is 0 to 65,535.
	 */
	public long getu2(long index) {
		fillBufferFromByteArray(index, 2);
		return (byteBuffer[1] & 0xFF) | ((byteBuffer[0] & 0xFF) << 8);
	}

	public long getu2FromBuffer(long o) {
		int index = (int) (o - byteBufferOffset);
		return ((long) (byteBuffer[1 + index] & 0xFF)) | ((byteBuffer[index] & 0xFF) << 8);
	}	
	
	
	public long getu80(long index) {
		byte[] bytes = getByteArray0(index, 8);
		long value = (bytes[7] & 0xFFL) | ((bytes[6] & 0xFFL) << 8) | ((bytes[5] & 0xFFL) << 16)
				| ((bytes[4] & 0xFFL) << 24) | ((bytes[3] & 0xFFL) << 32) | ((bytes[2] & 0xFFL) << 40)
				| ((bytes[1] & 0xFFL) << 48) | ((bytes[0] & 0xFFL) << 56);
		return value;
	}

	public long getu8(long index) {
		fillBufferFromByteArray(index, 8);
		long value = (byteBuffer[7] & 0xFFL) | ((byteBuffer[6] & 0xFFL) << 8) | ((byteBuffer[5] & 0xFFL) << 16)
				| ((byteBuffer[4] & 0xFFL) << 24) | ((byteBuffer[3] & 0xFFL) << 32) | ((byteBuffer[2] & 0xFFL) << 40)
				| ((byteBuffer[1] & 0xFFL) << 48) | ((byteBuffer[0] & 0xFFL) << 56);
		return value;
	}
	
	
	public long getu8FromBuffer(long o) {
		int index = (int) (o - byteBufferOffset);
		long value = (byteBuffer[7+index] & 0xFFL) | ((byteBuffer[6+index] & 0xFFL) << 8) | ((byteBuffer[5+index] & 0xFFL) << 16)
				| ((byteBuffer[4+index] & 0xFFL) << 24) | ((byteBuffer[3+index] & 0xFFL) << 32) | ((byteBuffer[2+index] & 0xFFL) << 40)
				| ((byteBuffer[1+index] & 0xFFL) << 48) | ((byteBuffer[0+index] & 0xFFL) << 56);
		return value;
	}
	
	
	

	/**
	 * Maps the file again; nBuffer and remainder are recomputed only for files over
	 * Integer.MAX_VALUE, so smaller files rely on the values the constructor left. The header
	 * parse matches readHeapDump but does not set idDouble.
	 */
	public void read() {

		try {

			FileChannel channel = new FileInputStream(file).getChannel();

			channelSize = channel.size();
			System.out.println("size:" + channelSize);
			long bufferSize = 0;
			if (channelSize > Integer.MAX_VALUE) {
				nBuffer = (int) (channelSize / Integer.MAX_VALUE);
				remainder = channelSize % Integer.MAX_VALUE;
				if (remainder != 0) {
					nBuffer++;
				}
			}
			buffer = new MappedByteBuffer[nBuffer];
			System.out.println("nBuffer:" + nBuffer);
			System.out.println("maxBuffer:" + nBuffer * (long) Integer.MAX_VALUE);

			for (int i = 0; i < buffer.length; i++) {
				if (i == buffer.length - 1 && remainder > 0) {
					bufferSize = remainder;
				} else {
					bufferSize = Integer.MAX_VALUE;
				}
				buffer[i] = channel.map(FileChannel.MapMode.READ_ONLY, i * (long) Integer.MAX_VALUE, bufferSize);

				System.out.println("buffer #" + i + " : Direct? " + buffer[i].isDirect());
				System.out.println("buffer #" + i + " : Array? " + buffer[i].hasArray());

			}
			channel.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (buffer != null) {
			int i = 0;
			int b;
			int limit = buffer[0].limit();
			// skip past the zero-terminated format name
			while ((b = getu1(i++)) != 0 && i <= limit)
				;
			// The loop leaves i one past the zero byte: an 18-character name with its zero at 18
			// gives i = 19, the name string uses 18 bytes, the ID size sits at 19, the timestamp
			// halves at 23 and 27, and records begin at 31.
			if (i > 0) {

				fillBufferFromByteArray(0, i);

				String s = new String(byteBuffer, 0, i - 1);
				System.out.println(s);

				idSize = (int) getu4(i);
				System.out.println("id size:" + idSize);

				long hims = getu4(i + 4);
				long loms = getu4(i + 8);
				// High and low 32-bit halves combine into milliseconds for Date.
				long ts = ((hims & 0xFFFFFFFFl) << 32) | (loms & 0xFFFFFFFFl);
				System.out.println("TS : " + new Date(ts));

				long os = i + 12;

				run1(os);
			}
		}

	}

	/**
	 * Each record takes 9 header bytes plus its body, so the next one starts at os + body length +
	 * 9.
	 */
	public void run0(long os) {
		byte[] r = null;
		while (os < channelSize) {
			r = readRecord0(os);
			os += (r.length + 9);
		}
	}

	/**
	 * Stops once os reaches the file size; readRecord supplies each body length.
	 */
	public void run1(long os) {
		long read = 0;
		while (os < channelSize) {
			read = readRecord(os);
			os += (read + 9);
		}
	}
	
	/**
	 * Prints the tag, body length and the sum of the body's bytes taken as signed values.
	 */
	public byte[] readRecord0(long offset) {

		int tag = getu1(offset);
		// The 4 bytes after the tag are skipped; the body length is the next 4 bytes, cast to int.
		long size = getu4(offset + 5);

		byte[] r = getByteArray0(offset + 9, (int) size);
		long sum = 0;
		for (int i = 0; i < r.length; i++) {
			sum += (long) r[i];
		}

		System.out.println(offset + ":tag:" + Long.toHexString(tag) + " length:" + size + " sum:" + sum);

		return r;
	}

	public long readRecord(long offset) {
		int tag = getu1(offset);
		long size = getu4(offset + 5);
		
		// The whole body is copied into byteBuffer so the sub-record walk below needs only
		// FromBuffer reads; records with other tags are just printed and skipped by the caller.
		fillBufferFromByteArray(offset + 9, (int) size);

		System.out.println(offset + ":tag:" + Long.toHexString(tag) + " length:" + size);

		if (tag == 0x1C || tag == 0x0C) {

			// offSet counts from the start of the body; the *FromBuffer readers take the absolute
			// file offset, base + offSet.
			long base = offset + 9;
			int offSet = 0;
			while (offSet < size) {
				int sTag = getu1FromBuffer(base + offSet);

				// Each branch advances by its tag byte plus fixed fields counted in idSize units,
				// e.g. with 8-byte IDs a 0x01 entry takes 17 bytes.
				if (sTag == 0xFF) {

					System.out.println("Root Dump : " + offSet);
					// Root Dump
					offSet += (1 + idSize);
				} else if (sTag == 0x01) {
					System.out.println("JNI G Dump : " + offSet);
					// JNI Global
					offSet += (1 + idSize * 2);
				} else if (sTag == 0x02) {
					System.out.println("JNI L Dump : " + offSet);
					// JNI Local
					offSet += (9 + idSize);

				} else if (sTag == 0x03) {
					System.out.println("Frame Dump : " + offSet);
					// Java Frame
					offSet += (9 + idSize);

				} else if (sTag == 0x04) {
					System.out.println("Native Dump : " + offSet);
					offSet += (5 + idSize);
				} else if (sTag == 0x05) {
					System.out.println("Sticky Dump : " + offSet);
					offSet += (1 + idSize);
				} else if (sTag == 0x06) {
					System.out.println("Thread Block Dump : " + offSet);
					offSet += (5 + idSize);
				} else if (sTag == 0x07) {
					System.out.println("Monitor Dump : " + offSet);
					offSet += (1 + idSize);
				} else if (sTag == 0x08) {
					System.out.println("Thread Object Dump : " + offSet);
					offSet += (9 + idSize);
				} else if (sTag == 0x20) {
					System.out.println("Class Dump : " + offSet);
					// The fixed part is the tag byte, seven IDs and 8 more bytes: 37 bytes with
					// 4-byte IDs.
					offSet += (9 + 7 * idSize);

					// constant pool
					int ncp = (int) getu2FromBuffer(base + offSet);
					// Each constant pool entry is a 2-byte index, a type byte and a value sized by
					// getSize.
					offSet += 2;
					for (int i = 0; i < ncp; i++) {
						offSet += 2;
						int fieldType = getu1FromBuffer(base + offSet);
						int fieldSize = getSize(fieldType);
						offSet += 1 + fieldSize;
					}
					// static field's
					int nstatic = (int) getu2FromBuffer(base + offSet);
					offSet += 2;
					// Each static field is an ID, a type byte and a value sized by getSize.
					for (int i = 0; i < nstatic; i++) {
						offSet += idSize;
						int fieldType = getu1FromBuffer(base + offSet);
						int fieldSize = getSize(fieldType);
						offSet += 1 + fieldSize;
					}
					// instance field's
					int ninstance = (int) getu2FromBuffer(base + offSet);
					offSet += 2;
					// Each instance field is an ID plus a type byte, with no value.
					for (int i = 0; i < ninstance; i++) {
						offSet += (idSize + 1);
					}

				} else if (sTag == 0x21) {
					System.out.println("Instance Dump : " + offSet);
					// The object ID follows the tag, then 4 bytes, the class ID and a 4-byte
					// length of field data; the entry spans 9 + 2 IDs + that length, e.g. 49 bytes
					// for 8-byte IDs and 24 bytes of data.
					long objId = getIDfromBuffer(base + offSet + 1);
					long classId = getIDfromBuffer(base + offSet + 1 + 4 + idSize);
					long iLength = getu4FromBuffer(base + offSet + 1 + 4 + idSize * 2);
					offSet += (9 + iLength + idSize * 2);

				} else if (sTag == 0x22) {
					System.out.println("Object Array Dump : " + offSet);
					// Object Array Dump
					offSet += (5 + idSize);
					// The element count follows the tag, an ID and 4 bytes; the entry then ends
					// after the count, one more ID and one ID per element.
					int nElement = (int) getu4FromBuffer(base + offSet);
					offSet += (4 + idSize + nElement * idSize);
				} else if (sTag == 0x23) {
					System.out.println("Primitive Array Dump : " + offSet);
					// Primitive Array Dump
					offSet += (5 + idSize);
					int nElement = (int) getu4FromBuffer(base + offSet);
					offSet += (4);
					// The type byte after the count fixes element width: ten elements of type 0x0A
					// take 40 bytes.
					int fieldType = getu1FromBuffer(base + offSet);
					offSet += (1 + nElement * getSize(fieldType));
				} else {
					// An unknown sub-record has no known length; the rest of the body is skipped.
					System.out.println("Invalid tag : 0x" + Integer.toHexString(sTag));
					break;
				}
			}

		}

		return size;
	}

	/**
	 * Maps a type code to its value width in bytes; 0x02 takes idSize, and unknown codes give 0,
	 * so such values advance by their type byte only.
	 */
	public int getSize(int type) {
		switch (type) {
		case 0x02:
			return this.idSize;
		case 0x04:
			return 1;
		case 0x08:
			return 1;
		case 0x05:
			return 2;
		case 0x09:
			return 2;
		case 0x06:
			return 4;
		case 0x0A:
			return 4;
		case 0x07:
			return 8;
		case 0x0B:
			return 8;
		default:
			return 0;
		}
	}

	/**
	 * Expects the file path as args[0]; the timing covers HeapDump construction and the record
	 * walk but not the mapping done by this class's constructor.
	 */
	public static void main(String[] args) {

		String fileName = args[0];

		File file = new File(fileName);
		BufferedFileReader br = new BufferedFileReader(fileName);
		long start = System.currentTimeMillis();
		HeapDump hd = new HeapDump(file);
		br.readHeapDump();
		long end = System.currentTimeMillis();
		System.out.println((end - start) + " ms");

	}

	/**
	 * Uses the mapping from the constructor and also sets idDouble; otherwise the same header
	 * parse and walk as read.
	 */
	private void readHeapDump() {
		if (buffer != null) {
			int i = 0;
			int b;
			int limit = buffer[0].limit();
			// skip past the zero-terminated format name
			while ((b = getu1(i++)) != 0 && i <= limit)
				;
			if (i > 0) {

				fillBufferFromByteArray(0, i);

				String s = new String(byteBuffer, 0, i - 1);
				System.out.println(s);

				idSize = (int) getu4(i);
				idDouble = idSize * 2;
				System.out.println("id size:" + idSize);

				long hims = getu4(i + 4);
				long loms = getu4(i + 8);
				long ts = ((hims & 0xFFFFFFFFl) << 32) | (loms & 0xFFFFFFFFl);
				System.out.println("TS : " + new Date(ts));

				long os = i + 12;

				run1(os);
			}
		}
	}

	/**
	 * Same straddle handling as getu4float, over eight bytes decoded as a double.
	 */
	public double getu8double(long index) {
		int bufferIndex = (int) (index / Integer.MAX_VALUE);
		int offset = (int) (index % Integer.MAX_VALUE);
		int i;
		byte[] b = new byte[8];
		buffer[bufferIndex].position(offset);

		int remaining = buffer[bufferIndex].remaining();
		int length = 8;
		if (remaining < length) {
			for (i = 0; i < remaining; i++) {
				b[i] = (byte) (buffer[bufferIndex].get(offset + i) & 0xFF);
			}
			buffer[bufferIndex + 1].position(0);
			for (; i < length; i++) {
				b[i] = (byte) (buffer[bufferIndex + 1].get() & 0xFF);
			}

			return ByteBuffer.wrap(b).getDouble();
		}

		return buffer[bufferIndex].getDouble(offset);
	}	
}
