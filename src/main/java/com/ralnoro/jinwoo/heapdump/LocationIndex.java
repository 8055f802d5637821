/*
 * Keeps a side file, named after the dump file with .loc appended, listing positions in the dump
 * grouped into segments of Integer.MAX_VALUE bytes so each position fits a 4-byte int. The file
 * starts with one int count per segment and a 0 terminator, followed by each segment's offsets
 * back to back. A fresh index is built in two passes: markLocation counts positions,
 * initLocationFile writes the header and maps a buffer per non-empty segment, then setLocation
 * stores each position. If the file already exists and is not empty, its counts are read back and
 * both passes change nothing.
 */
package com.ralnoro.jinwoo.heapdump;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

public class LocationIndex {
	private static final Logger log = Logger.getLogger(LocationIndex.class.getName());

	private static final String suffix = ".loc";

	private static final boolean debug=false;

	/**
	 * Segment size: a dump offset splits into offset / maxOffset, the segment, and offset %
	 * maxOffset, which fits in an int.
	 */
	private static final int maxOffset=Integer.MAX_VALUE;

	MappedByteBuffer headerBuffer=null;

	public MappedByteBuffer offsetBuffer[]=null;
	/**
	 * Positions per segment, one entry per whole Integer.MAX_VALUE bytes of the dump plus one for
	 * the remainder.
	 */
	public int locationCount[]=null;

	private BufferedFileReader br;

	RandomAccessFile randomAccessFile=null;
	File locationFile=null;



	/**
	 * True when an existing non-empty .loc file is used; markLocation and setLocation then return
	 * without changing anything.
	 */
	private boolean reuse=false;

	public LocationIndex(BufferedFileReader br) {

		this.br=br;
		locationFile = new File(br.file + suffix);
		if (locationFile.exists() && locationFile.length()>0) {
			reuse=true;
			try {
				randomAccessFile = new RandomAccessFile(locationFile, "rw");

			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			// A 5,000,000,000-byte dump gives 5000000000 / 2147483647 = 2, so three segments and a
			// 16-byte header.
			int count=(int) (br.channelSize / maxOffset);
			locationCount=new int[count + 1];
			try {
				int i=0;
				int n;
				// Counts are read until the first 0 int, the terminator initLocationFile writes
				// after them.
				while ((n=randomAccessFile.readInt()) != 0) {
					locationCount[i++]=n;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			int count=(int) (br.channelSize / maxOffset);
			locationCount=new int[count + 1];

			try {
				randomAccessFile = new RandomAccessFile(locationFile, "rw");
				// These whole-segment mappings are replaced in initLocationFile, which maps each
				// segment at exactly its count * 4 bytes.
				headerBuffer=randomAccessFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, (locationCount.length + 1) * 4);

				offsetBuffer=new MappedByteBuffer[locationCount.length];
				long start=(locationCount.length + 1) * 4;
				for (int i=0; i < locationCount.length; i++) {
					offsetBuffer[i]=randomAccessFile.getChannel().map(FileChannel.MapMode.READ_WRITE, start, Integer.MAX_VALUE);
					start+=Integer.MAX_VALUE;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}

	/**
	 * Must run after all markLocation calls and before any setLocation call. It writes the header
	 * for a fresh index, then lays the segment buffers out one after another from just past the
	 * header, so a segment starts at the header size plus the earlier counts times 4. It returns
	 * whether the index was reused, meaning the offsets are already on disk.
	 */
	public boolean initLocationFile() {

		if (randomAccessFile == null) {
			try {
				randomAccessFile = new RandomAccessFile(locationFile, "rw");
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			try {
				headerBuffer=randomAccessFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, (locationCount.length + 1) * 4);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// A fresh index writes its counts to the header, whether the constructor or this method
		// opened the file.
		if (!reuse) {
			for (int i=0; i < locationCount.length; i++) {
				headerBuffer.putInt(locationCount[i]);
			}
			headerBuffer.putInt(0);
		}

		offsetBuffer=new MappedByteBuffer[locationCount.length];
		long start=(locationCount.length + 1) * 4;
		for (int i=0; i < locationCount.length; i++) {
			// Segments with a count of 0 get no mapping and take no space in the file.
			if (locationCount[i] > 0) {
				try {
					offsetBuffer[i]=randomAccessFile.getChannel().map(FileChannel.MapMode.READ_WRITE, start, locationCount[i] * 4);
				} catch (IOException e) {
					e.printStackTrace();
				}
				start+=locationCount[i] * 4;
			}
		}

		return reuse;
	}


	public void close() {
		if (this.randomAccessFile != null) {
			try {
				this.randomAccessFile.getChannel().close();
				this.randomAccessFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void writeOffset(long offset) {

	}

	/**
	 * Stores the offset's position within its segment and advances that segment's buffer, so
	 * offsets are read back in the order they were set, and a segment takes no more of them than
	 * markLocation counted. With three segments, offset 4,500,000,000 goes to segment 2 as
	 * 205,032,706.
	 */
	public void setLocation(long offset) {

		if (reuse) {
			return;
		}

		int index=(int) (offset / maxOffset);

		offsetBuffer[index].putInt((int) (offset % maxOffset));

	}

	public void printLocation() {
		for (int i=0; i < offsetBuffer.length; i++) {
			// A segment with a count of 0 has no buffer.
			if (offsetBuffer[i] == null) {
				continue;
			}
			// Each buffer is exactly count * 4 bytes, so rewinding reads the offsets back from the
			// start, written in this run or read from a reused file.
			offsetBuffer[i].rewind();
			System.out.println("===" + i);
			// Adding the segment base restores the absolute dump offset; only every 1000th entry
			// is printed, with the byte at that offset.
			long o=(long) maxOffset * i;
			for (int j=0; j < locationCount[i]; j++) {
				int v=offsetBuffer[i].getInt();
				if (j % 1000 == 0) {
					System.out.println((v + o) + ":0x" + Long.toHexString(br.getu1(v + o)));
				}
			}
		}
	}

	/**
	 * First pass: counts one position in the offset's segment; the same offsets later go through
	 * setLocation.
	 */
	public void markLocation(long offset) {

		if (reuse) {
			return;
		}
		int index=(int) (offset / maxOffset);
		locationCount[index]++;
	}

	public static void main(String[] args) {


	}
}
