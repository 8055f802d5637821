/*
 * Times ways of writing and reading 20,000,000 four-byte ints in a file, printing the elapsed
 * milliseconds for each. The constructor first writes the file in 4,000-byte chunks, skipping the
 * write when the file already exists, and then reads the file back through a memory map, summing
 * the values. The other methods are alternative writers and readers over the same big-endian
 * layout. A full file is 80,000,000 bytes.
 */
package com.ralnoro.jinwoo.heapdump;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

public class FileIOTest {
	/**
	 * Number of ints each test writes or reads.
	 */
	private static final int max = 20000000;
	/**
	 * Ints per chunk in the buffered writer and reader, so each chunk is 4,000 bytes and a full
	 * run takes 20,000 chunks.
	 */
	private static final int bufferSize = 1000;
	private static String file = "c:\\test\\t.loc";
	
	int fileSize = 8;
	
	/**
	 * The write must come first, because the mapped read expects the file to hold at least max
	 * ints.
	 */
	public FileIOTest(String fileName) {
		channelBuffered(fileName);
		readTestMap(fileName);
	}
	
	/**
	 * Maps the whole file read-only and reads max ints in order; the mapped buffer is big-endian
	 * by default, matching the writers. For the values 0 to 19,999,999, the printed total is
	 * 199,999,990,000,000, which fits in a long. The file must hold 80,000,000 bytes, or getInt
	 * throws BufferUnderflowException.
	 */
	private void readTestMap(String fileName) {
		 Set<OpenOption> options = new HashSet<OpenOption>();
		    options.add(StandardOpenOption.READ);
		    
			long start = System.currentTimeMillis();
		    Path file = Paths.get(fileName);
		    ByteBuffer bb = null;
		    int c = 0;
		    long total = 0;
			try (SeekableByteChannel sbc = Files.newByteChannel(file, options)) {
				// The cast relies on the channel from Files.newByteChannel being a FileChannel,
				// since only that type offers map.
				MappedByteBuffer bf = ((FileChannel)sbc).map(FileChannel.MapMode.READ_ONLY, 0,((FileChannel)sbc).size());
				for (int i = 0; i < max; i++) {
					int ii = bf.getInt();
					
					total += ii;
				}
				sbc.close();
			} catch (IOException x) {
				System.out.println("Exception thrown: " + x);
			}
			long end = System.currentTimeMillis();
		    System.out.println("Read Test Number of entries : " + max + " took " + (end-start) + " ms " + total);
	}
	
	/**
	 * Writes max values counting down from Integer.MAX_VALUE, with one 4-byte write per value
	 * through the RandomAccessFile's channel.
	 */
	private void channelRAF(String fileName) {
		Set<OpenOption> options = new HashSet<OpenOption>();
	    options.add(StandardOpenOption.APPEND);
	    options.add(StandardOpenOption.CREATE);
		long start = System.currentTimeMillis();
			try {
				RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
				FileChannel fc = raf.getChannel();
				// The bound excludes Integer.MAX_VALUE - max, so exactly max values are written
				// and the last is 2,127,483,648.
				for (int i = Integer.MAX_VALUE; i > Integer.MAX_VALUE-max; i--) {
					ByteBuffer bb = ByteBuffer.wrap(intToByteArray(i));
					fc.write(bb);
				}
				fc.close();
				raf.close();
			} catch (IOException x) {
				System.out.println("Exception thrown: " + x);
			}
			
			long end = System.currentTimeMillis();
	    System.out.println("Number of entries : " + max + " took " + (end-start) + " ms");
	}

	/**
	 * Splits the int high byte first, e.g. 0x01020304 becomes {1, 2, 3, 4}, the same order
	 * ByteBuffer uses by default.
	 */
	public static final byte[] intToByteArray(int value) {
		return new byte[] {
		 (byte) (value >>> 24),
		 (byte) (value >>> 16),
		 (byte) (value >>> 8),
		 (byte) value};
	}		
	
	/**
	 * Writes 0 to max-1 with writeInt, which emits each int as 4 big-endian bytes.
	 */
	public void raf(String fileName) {
		long start = System.currentTimeMillis();
		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(fileName, "rw");
			for (int i = 0; i < max; i++) {
				raf.writeInt(i);
			}
			raf.close();
			long end = System.currentTimeMillis();
			System.out.println("Number of entries : " + max + " took " + (end-start) + " ms");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void channelBuffered(String fileName) {
		// The early return is needed because CREATE_NEW makes opening fail on an existing file.
		if ((new File(fileName)).exists()) return;
	    Set<OpenOption> options = new HashSet<OpenOption>();
	    options.add(StandardOpenOption.APPEND);
	    options.add(StandardOpenOption.CREATE_NEW);
	    ByteBuffer bb = null;
		long start = System.currentTimeMillis();
	    Path file = Paths.get(fileName);
	    int c = 0;
		try (SeekableByteChannel sbc = Files.newByteChannel(file, options)) {
			for (int i = 0; i < max; i++) {
				// c is the slot within the current chunk; a fresh 4,000-byte buffer starts at slot
				// 0 and is written after slot 999. Because max is a multiple of bufferSize, every
				// chunk is full when it is written.
				c = i%bufferSize;
				if (c == 0) {
					bb = ByteBuffer.allocate(4*bufferSize);
				}
			    bb.putInt(i);
			    
				// Wrapping the backing array writes all 4,000 bytes without flipping bb.
				if (c == bufferSize-1) sbc.write(ByteBuffer.wrap(bb.array()));
			}
			sbc.close();
		} catch (IOException x) {
			System.out.println("Exception thrown: " + x);
		}
		
		long end = System.currentTimeMillis();
	    System.out.println("Write Test Number of entries : " + max + " took " + (end-start) + " ms");
	}
	
	/**
	 * Appends the same descending sequence as channelRAF through a byte channel, creating the file
	 * if it does not exist.
	 */
	private void channel(String fileName) {
	    Set<OpenOption> options = new HashSet<OpenOption>();
	    options.add(StandardOpenOption.APPEND);
	    options.add(StandardOpenOption.CREATE);
		long start = System.currentTimeMillis();
			    Path file = Paths.get(fileName);
				try (SeekableByteChannel sbc = Files.newByteChannel(file, options)) {
					for (int i = Integer.MAX_VALUE; i > Integer.MAX_VALUE-max; i--) {
						ByteBuffer bb = ByteBuffer.wrap(intToByteArray(i));
						sbc.write(bb);
					}
					sbc.close();
				} catch (IOException x) {
					System.out.println("Exception thrown: " + x);
				}
		long end = System.currentTimeMillis();
	    System.out.println("Number of entries : " + max + " took " + (end-start) + " ms");
	}
	
	/**
	 * Reads back in 4,000-byte chunks, matching the layout from channelBuffered. Each chunk comes
	 * from a single read call, so the loop relies on that call filling all 4,000 bytes.
	 */
	private void readTest(String fileName) {
		 Set<OpenOption> options = new HashSet<OpenOption>();
		    options.add(StandardOpenOption.READ);
		    
			long start = System.currentTimeMillis();
		    Path file = Paths.get(fileName);
		    ByteBuffer bb = null;
		    int c = 0;
		    long total = 0;
			try (SeekableByteChannel sbc = Files.newByteChannel(file, options)) {
				for (int i = 0; i < max; i++) {
					c = i%bufferSize;
					if (c == 0) {
						bb = ByteBuffer.allocate(4*bufferSize);
						sbc.read(bb);
						// Flip switches the freshly filled buffer to reading, so getInt starts at
						// its first byte.
						bb.flip();
					}
					int ii = bb.getInt();
					
					total += ii;
				}
				sbc.close();
			} catch (IOException x) {
				System.out.println("Exception thrown: " + x);
			}
			long end = System.currentTimeMillis();
		    System.out.println("Read Test Number of entries : " + max + " took " + (end-start) + " ms " + total);
	}
	
	/**
	 * Does the same mapped read as readTestMap, but through a RandomAccessFile. Opening with "rw"
	 * creates an empty file if none exists, while the map itself stays read-only.
	 */
	private void readTestMapRAF(String fileName) {
			long start = System.currentTimeMillis();
			long total = 0;
			try {
				RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
				FileChannel fc = raf.getChannel();
				MappedByteBuffer bf = fc.map(FileChannel.MapMode.READ_ONLY, 0,fc.size());
				for (int i = 0; i < max; i++) {
					int ii = bf.getInt();
					
					total += ii;
				}
				fc.close();
				raf.close();
			} catch (IOException x) {
				System.out.println("Exception thrown: " + x);
			}
			
			long end = System.currentTimeMillis();
	    System.out.println("Read Test Number of entries : " + max + " took " + (end-start) + " ms " + total);
	}	
	
	public static void main(String[] args) {
		// Runs the write and read test on the fixed path held in file.
		new FileIOTest(file);
	}
	
}
