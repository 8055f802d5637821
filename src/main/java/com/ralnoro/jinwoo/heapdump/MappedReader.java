/*
 * Reads big-endian values one after another from a file of any size through a read-only memory map
 * of at most Integer.MAX_VALUE bytes at a time. filePosition holds the file offset just past the
 * current window and bufferSize its length, so the window covers filePosition - bufferSize up to
 * filePosition. When a value runs past a window's end, the read catches BufferUnderflowException,
 * copies the bytes left into a scratch array, maps the next window through checkRemaining and
 * takes the rest from there. seek and skipBytes move within the window or map a new one starting
 * at the target.
 */
package com.ralnoro.jinwoo.heapdump;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MappedReader {
	private static final long U8MASK=0XffffffffffffffffL;
	private static final long U4MASK=0XffffffffL;
	private static final int U1MASK=0XFF;
	private static final int U2MASK=0XFFFF;

	private MappedByteBuffer mappedByteBuffer;
	private FileChannel fileChannel;
	private FileInputStream fileInputStream;
	/**
	 * File offset just past the end of the current window, not the read position; getFilePosition
	 * derives that.
	 */
	private long filePosition;
	private long bufferSize;

	private int remaining;
	/**
	 * Scratch arrays for values split across two windows; the 2-byte reads use the first two bytes
	 * of this 4-byte array.
	 */
	private byte[] tempIntBuffer=new byte[4];

	private byte[] tempLongBuffer=new byte[8];

	private byte[] tempShortBuffer=new byte[2];

	public long fileSize;

	public MappedReader(String fileName) throws IOException {
		fileInputStream=new FileInputStream(fileName);
		fileChannel=fileInputStream.getChannel();
		fileSize=fileChannel.size();
		// For a 3,000,000,000-byte file the first window is bytes 0 to 2147483646, and
		// filePosition becomes 2147483647.
		bufferSize=Math.min(fileSize - filePosition, Integer.MAX_VALUE);
		mappedByteBuffer=fileChannel.map(FileChannel.MapMode.READ_ONLY, filePosition, bufferSize);
		filePosition+=bufferSize;
	}

	public MappedReader(File file) throws IOException {
		fileInputStream=new FileInputStream(file);
		fileChannel=fileInputStream.getChannel();
		fileSize=fileChannel.size();
		bufferSize=Math.min(fileSize - filePosition, Integer.MAX_VALUE);
		mappedByteBuffer=fileChannel.map(FileChannel.MapMode.READ_ONLY, filePosition, bufferSize);
		filePosition+=bufferSize;
	}


	public long getFilePosition() {
		// Buffer position plus the window's start, e.g. position 10 in a window starting at
		// 2147483647 gives 2147483657.
		return mappedByteBuffer.position() + filePosition - bufferSize;
	}


	public long getBufferPosition() {
		return mappedByteBuffer.position();
	}

	/**
	 * The position is relative to the current window, not to the file.
	 */
	public void setBufferPosition(int l) {
		mappedByteBuffer.position(l);
	}

	public void seek(long position) throws IOException {
		// Inside the window the target becomes a buffer position: in a window of 0 to 2147483647,
		// seek(100) sets position 100. Otherwise a new window starts at the target, e.g.
		// seek(2500000000) on a 3,000,000,000-byte file maps 500,000,000 bytes and sets
		// filePosition to 3,000,000,000.
		if (position >= filePosition - bufferSize && position < filePosition) {
			mappedByteBuffer.position((int) (bufferSize - filePosition + position));
		} else {
			filePosition=position;
			bufferSize=Math.min(fileSize - filePosition, Integer.MAX_VALUE);
			mappedByteBuffer=fileChannel.map(FileChannel.MapMode.READ_ONLY, filePosition, bufferSize);
			filePosition+=bufferSize;
		}
	}

	public void checkRemaining() throws IOException {
		if (!mappedByteBuffer.hasRemaining()) {
			// bufferSize is 0 once a window has been mapped at the very end of the file, and then
			// nothing more is mapped.
			if (bufferSize <= 0)
				return;
			// The next window starts where the exhausted one ended.
			bufferSize=Math.min(fileSize - filePosition, Integer.MAX_VALUE);
			mappedByteBuffer=fileChannel.map(FileChannel.MapMode.READ_ONLY, filePosition, bufferSize);
			filePosition+=bufferSize;
		}
	}

	public void close() throws IOException {
		mappedByteBuffer.clear();
		fileChannel.close();
		fileInputStream.close();
	}

	public static void main(String[] args) {
	}

	public float getu4float() throws IOException {
		try {

			return mappedByteBuffer.getFloat();
		} catch (BufferUnderflowException e) {
			// Example: with 1 byte left in the window, that byte fills tempIntBuffer[0] and the
			// other 3 come from the start of the next window.
			remaining=mappedByteBuffer.remaining();
			mappedByteBuffer.get(tempIntBuffer, 0, remaining);
			checkRemaining();
			mappedByteBuffer.get(tempIntBuffer, remaining, 4 - remaining);
			return ByteBuffer.wrap(tempIntBuffer).getFloat();
		}
	}

	public double getu8double() throws IOException {
		try {
			return mappedByteBuffer.getDouble();
		} catch (BufferUnderflowException e) {
			remaining=mappedByteBuffer.remaining();
			mappedByteBuffer.get(tempLongBuffer, 0, remaining);
			checkRemaining();
			mappedByteBuffer.get(tempLongBuffer, remaining, 8 - remaining);
			return ByteBuffer.wrap(tempLongBuffer).getDouble();
		}

	}

	/**
	 * Masking keeps the 32 bits unsigned: the bytes FF FF FF FF read as 4294967295 instead of -1.
	 */
	public long readu4() throws IOException {
		try {
			return mappedByteBuffer.getInt() & U4MASK;
		} catch (BufferUnderflowException e) {
			remaining=mappedByteBuffer.remaining();
			mappedByteBuffer.get(tempIntBuffer, 0, remaining);
			checkRemaining();
			mappedByteBuffer.get(tempIntBuffer, remaining, 4 - remaining);
			return ByteBuffer.wrap(tempIntBuffer).getInt() & U4MASK;
		}
	}


	public long readu8() throws IOException {
		try {
			return mappedByteBuffer.getLong() & U8MASK;
		} catch (BufferUnderflowException e) {
			remaining=mappedByteBuffer.remaining();
			mappedByteBuffer.get(tempLongBuffer, 0, remaining);
			checkRemaining();
			mappedByteBuffer.get(tempLongBuffer, remaining, 8 - remaining);
			return ByteBuffer.wrap(tempLongBuffer).getLong() & U8MASK;
		}
	}


	public int readInt() throws IOException {
		try {
			return mappedByteBuffer.getInt();
		} catch (BufferUnderflowException e) {
			remaining=mappedByteBuffer.remaining();
			mappedByteBuffer.get(tempIntBuffer, 0, remaining);
			checkRemaining();
			mappedByteBuffer.get(tempIntBuffer, remaining, 4 - remaining);
			return ByteBuffer.wrap(tempIntBuffer).getInt();
		}
	}

	/**
	 * A single byte cannot straddle two windows, so after an underflow it comes from the start of
	 * the next window.
	 */
	public byte readByte() throws IOException {
		try {
			return mappedByteBuffer.get();
		} catch (BufferUnderflowException e) {
			checkRemaining();
			return mappedByteBuffer.get();
		}
	}

	public int readu1() throws IOException {
		try {
			return mappedByteBuffer.get() & U1MASK;
		} catch (BufferUnderflowException e) {
			checkRemaining();
			return mappedByteBuffer.get() & U1MASK;
		}
	}

	/**
	 * Moves forward n bytes; past the window end, the new window starts n - remaining bytes after
	 * the old window's end, e.g. 10 bytes left and n = 30 maps from 20 bytes past it.
	 */
	public void skipBytes(int n) throws IOException {
		remaining=mappedByteBuffer.remaining();
		if (remaining >= n) {
			mappedByteBuffer.position(mappedByteBuffer.position() + n);
		} else {
			int offset=n - remaining;

			bufferSize=Math.min(fileSize - filePosition - offset, Integer.MAX_VALUE);
			filePosition+=offset;
			mappedByteBuffer=fileChannel.map(FileChannel.MapMode.READ_ONLY, filePosition, bufferSize);
			filePosition+=bufferSize;
		}
	}

	public long readLong() throws IOException {
		try {
			return mappedByteBuffer.getLong();
		} catch (BufferUnderflowException e) {
			remaining=mappedByteBuffer.remaining();
			if (remaining >= 8) {
				return mappedByteBuffer.getLong();
			} else {
				mappedByteBuffer.get(tempLongBuffer, 0, remaining);
				checkRemaining();
				mappedByteBuffer.get(tempLongBuffer, remaining, 8 - remaining);
				return ByteBuffer.wrap(tempLongBuffer).getLong();
			}
		}
	}

	/**
	 * Masking reads the bytes FF FF as 65535 instead of -1.
	 */
	public int readu2() throws IOException {
		try {
			return mappedByteBuffer.getShort() & U2MASK;
		} catch (BufferUnderflowException e) {
			remaining=mappedByteBuffer.remaining();
			if (remaining >= 2) {
				return mappedByteBuffer.getShort();
			} else {
				mappedByteBuffer.get(tempIntBuffer, 0, remaining);
				checkRemaining();
				mappedByteBuffer.get(tempIntBuffer, remaining, 2 - remaining);
				return ByteBuffer.wrap(tempIntBuffer).getShort() & U2MASK;
			}
		}
	}

	public short readShort() throws IOException {
		try {
			return mappedByteBuffer.getShort();
		} catch (BufferUnderflowException e) {
			remaining=mappedByteBuffer.remaining();
			if (remaining >= 2) {
				return mappedByteBuffer.getShort();
			} else {
				mappedByteBuffer.get(tempIntBuffer, 0, remaining);
				checkRemaining();
				mappedByteBuffer.get(tempIntBuffer, remaining, 2 - remaining);
				return ByteBuffer.wrap(tempIntBuffer).getShort();
			}
		}

	}


	/**
	 * Fills b from the current window and, if that runs out, from the next one; the rest of b has
	 * to fit in that next window, so one call crosses at most one boundary.
	 */
	public void read(byte[] b) throws IOException {
		remaining=mappedByteBuffer.remaining();
		if (remaining >= b.length) {
			mappedByteBuffer.get(b);

		} else {
			mappedByteBuffer.get(b, 0, remaining);
			checkRemaining();

			mappedByteBuffer.get(b, remaining, b.length - remaining);
		}

	}
}
