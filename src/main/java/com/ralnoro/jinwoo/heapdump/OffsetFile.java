/*
 * Stores 64-bit offsets as 32-bit values in blocks of 1024 ints, plus a count file saying how many
 * entries fall in each 2^32-wide range, and reads them back. addOffset splits each offset into a
 * range number and its low 32 bits. It buffers the low part, and writes the count of the finished
 * range when the range number rises. getOffset maps both files on first use, turns the counts into
 * running totals and adds the range base back to each stored value.
 */
package com.ralnoro.jinwoo.heapdump;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Class that stores (index, offset) pairs in a file. It is used to store the
 * offset of data for each record in the index file.
 * 
 */
public class OffsetFile {
	private static final String suffixEntryCounterFile = ".ntc";
	private static final String suffixLocationFile = ".ofs";
	private SeekableByteChannel sbc;
	private SeekableByteChannel sbcc;
	private static final int bufferSize = 1024;
	/**
	 * Largest unsigned 32-bit value, the highest low part one entry can hold.
	 */
	static final long maxOffset = 4294967295L;
	/**
	 * Width of one range (2^32); offset / maxEntry gives the range number and offset % maxEntry
	 * the stored part.
	 */
	static final long maxEntry = 4294967296L;
	/**
	 * index counts offsets added so far, rowIndex is the range of the latest one and columnCounter
	 * counts entries in that range.
	 */
	long index = 0;
	long rowIndex = 0;
	int columnCounter = 0;
	private ByteBuffer bb;
	private ByteBuffer bbc;
	MappedByteBuffer bf = null;
	MappedByteBuffer bfc = null;
	private String countFileName;
	private String fileName;
	/**
	 * Running totals of the per-range counts, filled on the first getOffset call.
	 */
	private long[] columns;
	private int count = 0;
	private final static Logger log = Logger
			.getLogger(OffsetFile.class.getName());

	public OffsetFile(String f) {
	}

	public void setOffset(long index, long fileOffset) {

	}

	private void addOffset(long offset) {
		if (sbc == null) {
			return;
		}

		// Slot within the current 1024-entry block; the 1025th offset (index 1024) gives c = 0 and
		// starts a new block.
		long c = index % bufferSize;
		// An offset of 4294967296 gives range 1 with low part 0, so the count of range 0 is
		// written out before it is stored.
		long newIndex = offset / maxEntry;
		if (rowIndex < newIndex) {
			try {
				sbcc.write(ByteBuffer.wrap(intToByteArray(columnCounter)));
				columnCounter = 0;
				rowIndex = newIndex;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		columnCounter++;

		if (c == 0) {
			bb = ByteBuffer.allocate(bufferSize * 4);
		}

		try {
			// 4294967295 is written as the int -1 and read back unsigned by getOffset through the
			// 0xffffffffL mask.
			bb.putInt((int) ((offset % maxEntry) & 0xffffffffL));
			index++;
			// After the 1024th put the 4096-byte block is full and goes to the file in one write.
			if (c == bufferSize - 1) {
				sbc.write(ByteBuffer.wrap(bb.array()));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closing does not write a partly filled block, so flush must come first.
	 */
	public void close() {
		if (sbc == null) {
			return;
		}

		try {
			sbc.close();
			sbcc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void flush() {
		if (sbc == null) {
			return;
		}

		long c = index % bufferSize;
		// A block that is exactly full (c is 0) was already written by addOffset, so it is skipped
		// here; any partly filled block is written.
		if (c != 0) {
			try {
				sbc.write(ByteBuffer.wrap(bb.array()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public long getOffset(long index) {
		if (bf == null) {
			Set<OpenOption> options = new HashSet<OpenOption>();
			options.add(StandardOpenOption.READ);

			try {
				SeekableByteChannel sbc = Files.newByteChannel(
						Paths.get(fileName), options);
				bf = ((FileChannel) sbc).map(FileChannel.MapMode.READ_ONLY, 0,
						((FileChannel) sbc).size());

				SeekableByteChannel sbcc = Files.newByteChannel(
						Paths.get(countFileName), options);
				int length = (int) ((FileChannel) sbcc).size();
				bfc = ((FileChannel) sbcc).map(FileChannel.MapMode.READ_ONLY,
						0, length);
				// Counts 10 and 5 become totals 10 and 15, so index 12 gets one range base added
				// and index 16 gets two.
				columns = new long[(length / 4)];
				for (int i = 0; i < columns.length; i++) {

					long v = bfc.getInt() & 0xffffffffL;
					if (i == 0)
						columns[i] = v;
					else
						columns[i] = v + columns[i - 1];
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reads the next int at the buffer's current position, so successive calls return entries
		// in order; index only chooses the range base added below.
		long offset = ((bf.getInt()) & 0xffffffffL);
		for (int i = columns.length - 1; i >= 0; i--) {
			if (index >= columns[i]) {
				return offset + (i + 1) * maxEntry;
			}
		}
		return offset;
	}

	/**
	 * Big-endian, the order ByteBuffer uses by default, so getInt reads the count file back; 258
	 * becomes 0, 0, 1, 2.
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	public static void main(String[] args) {
		String f = "c:\\test\\o.hprof";
		OffsetFile of = new OffsetFile(f);
		for (int i = 0; i < 10; i++) {
			of.addOffset(i + maxOffset-3);
		}
		for (int i = 0; i < 10; i++) {
			of.addOffset(i + 2*maxOffset-3);
		}
		of.flush();

		for (int i = 0; i < 20; i++)
			System.out.println(of.getOffset(i));

		of.close();
	}
}
