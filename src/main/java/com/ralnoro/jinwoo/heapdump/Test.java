/*
 * Experiment in reading a large binary file through memory mappings. read maps the file in chunks
 * of at most Integer.MAX_VALUE bytes. It then parses a zero-terminated format name, an ID size and
 * a 64-bit timestamp, and walks the tagged records that follow, printing each record's tag, length
 * and byte sum. The get methods turn a long file offset into a chunk index and offset and read
 * big-endian values. Those ending in 0 read into a fresh array; the others read into the shared
 * byteBuffer. The constructor only prints a cast demonstration and a timing.
 */
package com.ralnoro.jinwoo.heapdump;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

public class Test {
    final static int byteBufferSize = 108000;
    /**
     * Shared scratch array for getByteArray, getu4, getu8 and readRecord. It grows when a request
     * is longer, so its contents hold only until the next such call.
     */
    byte[] byteBuffer = new byte[108000];

	String fileName = "C:\\dev\\heapdump\\7611821220_26GB\\java_pid5532.hprof";
	
	/**
	 * One mapping per chunk, where chunk i starts at file offset i * Integer.MAX_VALUE; it stays
	 * null until read has mapped the file.
	 */
	MappedByteBuffer[] buffer = null;
	int nBuffer = 1;
	long channelSize;
	long remainder = 0;

	
	public Test() {
		// 4294967295 is 2^32 - 1. The int cast keeps the low 32 bits and gives -1, and masking
		// with 0xFFFFFFFFL brings back 4294967295.
		long l = 4294967295L;
		
		int i = (int) l;
		
		System.out.println(i);
		System.out.println(i & 0xFFFFFFFFl);
		
		long start = System.currentTimeMillis();
		long end = System.currentTimeMillis();
		
		System.out.println((end-start) + " ms");
	}

	/**
	 * Splits the offset by Integer.MAX_VALUE to match read's chunk layout, e.g. index 2147483650
	 * gives chunk 1, offset 3. The & 0xff returns the byte as 0..255.
	 */
	public int getu1(long index) {
		int bufferIndex = (int) (index/Integer.MAX_VALUE);
		int offset = (int) (index%Integer.MAX_VALUE);
		return buffer[bufferIndex].get(offset) & 0xff;
	}

	/**
	 * Reads length bytes into a new array. When the current chunk has fewer bytes left, the rest
	 * comes from the next chunk, so one read may cross at most one chunk boundary. It moves the
	 * position of every chunk it reads.
	 */
	public byte[] getByteArray0(long index, int length)
	{		
		int bufferIndex = (int) (index/Integer.MAX_VALUE);
		int offset = (int) (index%Integer.MAX_VALUE);
		byte[] ba = new byte[length];

		buffer[bufferIndex].position(offset);
		int remaining = buffer[bufferIndex].remaining();
		
		// E.g. a 4-byte read with 1 byte left in the chunk takes that byte, then 3 bytes from the
		// start of the next chunk.
		if (remaining < length) {
			buffer[bufferIndex].get(ba, 0, remaining);
			buffer[bufferIndex+1].position(0);
			buffer[bufferIndex+1].get(ba, remaining, length-remaining);
		} else {
			buffer[bufferIndex].get(ba);
		}
		
		return ba;
	}

	public void getByteArray(long index, int length)
	{
		// Grows the scratch array to 101% of the request so that slightly larger later requests
		// reuse it, e.g. a request of 200000 bytes gives an array of 202000.
		if (length > byteBuffer.length)
			byteBuffer = new byte[(int) (length*1.01)];
		
		int bufferIndex = (int) (index/Integer.MAX_VALUE);
		int offset = (int) (index%Integer.MAX_VALUE);

		buffer[bufferIndex].position(offset);
		int remaining = buffer[bufferIndex].remaining();
		
		if (remaining < length) {
			buffer[bufferIndex].get(byteBuffer, 0, remaining);
			buffer[bufferIndex+1].position(0);
			buffer[bufferIndex+1].get(byteBuffer, remaining, length-remaining);
		} else {
			buffer[bufferIndex].get(byteBuffer, 0, length);
		}
	}

	/**
	 * Assembles 4 bytes big-endian, first byte highest. The long cast on the top byte keeps values
	 * of 0x80000000 and above positive, e.g. bytes 00 00 01 02 give 258.
	 */
	public long getu40(long index)
	{
		byte[] a = getByteArray0(index, 4);
		long l = ((a[3] & 0xff) | (a[2] & 0xff) <<8 | ((a[1] & 0xff) <<16) | ((long) (a[0] & 0xff) <<24));
		
		return l;
	}

	public long getu4(long index)
	{
		getByteArray(index, 4);
		long l = ((byteBuffer[3] & 0xff) | (byteBuffer[2] & 0xff) <<8 | ((byteBuffer[1] & 0xff) <<16) | ((long) (byteBuffer[0] & 0xff) <<24));
		
		return l;
	}

	/**
	 * Same big-endian assembly over 8 bytes. The top byte shifted by 56 can set the sign bit, so
	 * values of 2^63 and above come back negative.
	 */
	public long getu80(long index)
	{
		byte[] a = getByteArray0(index, 8);
		long l =  ((a[7]) & 0xff) |
				((a[6] & 0xff) <<  8) |
				((a[5] & 0xff) << 16) |
				((long) (a[4] & 0xff) << 24) |
				((long) (a[3] & 0xff) << 32) |
				((long) (a[2] & 0xff) << 40) |
				((long) (a[1] & 0xff) << 48) |
				((long) (a[0] & 0xff) << 56);
		
		return l;
	}

	/**
	 * Same result as getu80, but the bytes pass through the shared scratch array instead of a new
	 * one.
	 */
	public long getu8(long index)
	{
		getByteArray(index, 8);
		long l =  ((byteBuffer[7]) & 0xff) |
				((byteBuffer[6] & 0xff) <<  8) |
				((byteBuffer[5] & 0xff) << 16) |
				((long) (byteBuffer[4] & 0xff) << 24) |
				((long) (byteBuffer[3] & 0xff) << 32) |
				((long) (byteBuffer[2] & 0xff) << 40) |
				((long) (byteBuffer[1] & 0xff) << 48) |
				((long) (byteBuffer[0] & 0xff) << 56);
		
		return l;
	}
	
	
	private void read() {
		// The channel, and with it the stream, is closed on every path.
		try (FileChannel c = new FileInputStream(fileName).getChannel()) {
			long size;

			size = channelSize = c.size();
			
			System.out.println("size:" + size);

			// A single mapping cannot exceed Integer.MAX_VALUE bytes, so split the file.
			if (channelSize > Integer.MAX_VALUE) {
				// E.g. a file of 5000000000 bytes gives 2 full chunks of 2147483647 and a
				// remainder of 705032706, so 3 mappings.
				nBuffer = (int) (channelSize /Integer.MAX_VALUE);
				remainder = channelSize % ( Integer.MAX_VALUE);
				if (remainder != 0)
					nBuffer++;
			} else {
				// A file that fits one mapping is mapped whole, and its full size counts as the
				// remainder.
				nBuffer = 1;
				remainder = channelSize;
			}
			
			buffer = new MappedByteBuffer[nBuffer];

			System.out.println("nBuffer:" + nBuffer);
			System.out.println("maxBuffer:" + (nBuffer * (long) Integer.MAX_VALUE));

			long bufferSize = 0;
			for (int i = 0; i < buffer.length; i++) {
				// Only the last chunk can be shorter, and only when the file size is not a whole
				// multiple of the chunk size.
				bufferSize = (i == buffer.length-1 && remainder > 0) ? remainder: Integer.MAX_VALUE;
				buffer[i] = c.map(FileChannel.MapMode.READ_ONLY, i * (long) Integer.MAX_VALUE, bufferSize);

				System.out.println("buffer #"+ i + " : Direct? " + buffer[i].isDirect());
				System.out.println("buffer #"+ i + " : Array? " + buffer[i].hasArray());
			}
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed mapping leaves no file to read.
			buffer = null;
		}
		
		if (buffer != null) {
			int i = 0;
			int limit = buffer[0].limit();
			// The loop below stops at the first zero byte or at the end of the first chunk.
			// Afterward i is one past the byte that stopped it, e.g. a 5-byte name followed by its
			// zero leaves i = 6.
			int b;
			while ((b = getu1(i++)) != 0 && i <= limit);
			
			if (i > 0) {
				getByteArray(0, i);
				// i - 1 drops the zero terminator, and the platform default charset decodes the
				// bytes.
				String formatName = new String(byteBuffer, 0, i-1);
				System.out.println(formatName);
				
				long idSize = getu4(i); // id size
				
				System.out.println("id size:" + idSize);

				// Two 4-byte halves, high half first, form a 64-bit millisecond value that Date
				// reads as time since the epoch.
				long hims = getu4(i + 4);
				long loms = getu4(i + 8);
				long ts = (((hims & 0xFFFFFFFFl) << 32) | (loms & 0xFFFFFFFFl));

				System.out.println("TS : " + new Date(ts));
				
				// The header is the name with its zero byte, then the 4-byte ID size, then the
				// 8-byte timestamp.
				long os = i + 12;

				run1(os); // The header has been read; records follow

			}
		}
	}
	
	/**
	 * Same walk as run1, but each record body is read into a fresh array.
	 */
	public void run0(long os) {
		byte[] r = null;

		while(os < channelSize) {
			r = readRecord0(os);
			os += r.length + 9;
		}
	}
	
	/**
	 * Each record has a 9-byte head, with the tag at byte 0 and the body length at byte 5,
	 * followed by the body. Adding 9 plus the length therefore lands on the next record.
	 */
	public void run1(long os) {
		long read = 0;
		while(os < channelSize) {
			read = readRecord(os);
			os += 9 + read;
		}
	}

	public byte[] readRecord0(long offset) {
		int tag = getu1(offset);
		// The body length has to fit an int for the cast on the read below.
		long size = getu4(offset + 5);
		
		// Read the body of the record.
		byte[] r = getByteArray0(offset + 9, (int)size);

		// The sum adds signed bytes, so each byte of 0x80 or above lowers it, e.g. byte 0xFF adds
		// -1.
		long sum = 0;
		for (int i = 0; i < r.length; i++) {
			sum += r[i];
		}

		System.out.println(offset + ":tag:" + Long.toHexString(tag) + " length:" + size + " sum:" + sum);

		return r;
	}

	public long readRecord(long offset) {
		int tag = getu1(offset);
		long size = getu4(offset + 5);

		// Read the body of the record.
		getByteArray(offset + 9, (int)size);
		
		long sum = 0;

		// Loops to size rather than to the array length, because the scratch array can be longer
		// and still hold bytes from earlier reads.
		for (int i = 0; i < size; i++) {
			sum += byteBuffer[i];
		}
		System.out.println(offset + ":tag:" + Long.toHexString(tag) + " length:" + size + " sum:" + sum);

		return size;
	}

	public static void main(String[] args) {
		new Test();
	}
}
