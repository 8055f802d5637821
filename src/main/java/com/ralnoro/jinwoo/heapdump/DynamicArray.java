/*
 * Maps a long index to a chunk number (index / numberOfEntries) and an offset in that chunk (index
 * % numberOfEntries), keeping the chunks in a list that set extends on demand. The element type
 * comes from the typed constructor or, failing that, from the first value passed to set, and get,
 * the typed getters and length cast chunks by it. add writes at an internal counter through set.
 * trim shrinks the last chunk to the highest written index, and after that writes beyond it are
 * refused.
 */
package com.ralnoro.jinwoo.heapdump;

import java.util.ArrayList;

/**
 * Growable array of ints, int arrays, longs, shorts, bytes or strings, stored in
 * fixed-size chunks so that it can be indexed with a long.
 */
public class DynamicArray {

	/**
	 * Chunk size. Every index calculation divides by it, so it must not change once chunks exist.
	 * With the default 1,000,000, index 2,500,000 lands in chunk 2 at offset 500,000.
	 */
	int numberOfEntries = 1000000;
	/**
	 * Next index used by add. Calls to set at other indexes do not move it, and only clear resets
	 * it.
	 */
	private long current = 0;
	/**
	 * Highest index written through set or setORG. trim sizes the last chunk from it, and once the
	 * array is trimmed, set rejects anything above it.
	 */
	private long largestIndex = 0;
	/**
	 * Chunk arrays, all of one element kind. The list is raw so that one field can hold any
	 * supported array kind.
	 */
	private ArrayList arrays = null;
	private boolean trimmed;
	/**
	 * A primitive class for numbers, or String.class or int[].class. It stays null until the typed
	 * constructor or the first set call assigns it.
	 */
	private Class<?> type = null;

	public DynamicArray() {
		arrays = new ArrayList();
	}

	/**
	 * @param numberOfEntries number of entries per chunk
	 */
	public DynamicArray(int numberOfEntries) {
		this.numberOfEntries = numberOfEntries;
		arrays = new ArrayList();
	}

	/**
	 * Each branch creates an empty list, since generic parameters vanish at run time; the type
	 * field is what later picks the chunk kind.
	 */
	public DynamicArray(Class<?> type) {
		this.type = type;

		if (type == Integer.TYPE) {
			arrays = new ArrayList<int[]>();
		} else if (type == int[].class) {
			arrays = new ArrayList<int[][]>();
		} else if (type == Long.TYPE) {
			arrays = new ArrayList<long[]>();
		} else if (type == Short.TYPE) {
			arrays = new ArrayList<short[]>();
		} else if (type == Byte.TYPE) {
			arrays = new ArrayList<byte[]>();
		} else if (type == String.class) {
			arrays = new ArrayList<String[]>();	
		} else {
			try {
				throw new Exception(type + " is not supported.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isTrimmed() {
		return trimmed;
	}

	/**
	 * Fills three typed arrays with 200 values each, prints them back and then trims them.
	 */
	public static void main(String[] args) throws Exception {
		DynamicArray dynamicArray = new DynamicArray(byte.class);
		
		for (int i = 0; i < 200; i++) {
		    dynamicArray.add((byte)i);
		}

		
		for (int i = 0; i < 200; i++) {
            // Byte values wrap past 127, so masking with 0xFF prints them as 0 to 199.
            System.out.println(dynamicArray.getByte(i)  & 0xFF);
        }
		
		DynamicArray dynamicArray2 = new DynamicArray(short.class);
		for (int i = 200; i < 400; i++) {
            dynamicArray2.add((short)i);
        }

		for (int i = 0; i < 200; i++) {
            System.out.println(dynamicArray2.getShort(i));
        }
		
		DynamicArray dynamicArray3 = new DynamicArray(String.class);
        for (int i = 400; i < 600; i++) {
            dynamicArray3.add(i+"!");
        }

        for (int i = 0; i < 200; i++) {
            System.out.println(dynamicArray3.getString(i));
        }

        System.gc();
        
        System.out.println("Trimmed");
        dynamicArray.trim();
        dynamicArray2.trim();
        dynamicArray3.trim();

        System.gc();
        
        // Here current is 200 and the trimmed limit is 199, so set throws and main ends with that
        // exception.
        dynamicArray3.add("Test");
		
	}

	/**
	 * Returns the element boxed. It returns null for a negative index or for an offset past the
	 * end of a chunk that trim shortened. A chunk number beyond the list still throws
	 * IndexOutOfBoundsException from ArrayList.get.
	 */
	public Object get(long index) throws Exception {
		if (index < 0) {
			return null;
		}
		long arrayIndex = index / numberOfEntries;

		if (arrayIndex > Integer.MAX_VALUE) {
			throw new Exception("ArrayIndex larger than " + Integer.MAX_VALUE);
		}

		long offset = index % numberOfEntries;

		if (offset > Integer.MAX_VALUE) {
			throw new Exception("ArrayOffset larger than " + Integer.MAX_VALUE);
		}
		if (type == Integer.TYPE) {
			if( ((int[])arrays.get((int) arrayIndex)).length <= offset)
				return null;
			return ((int[]) arrays.get((int) arrayIndex))[(int) offset];
		} else if (type == int[].class) {
			if( ((int[][])arrays.get((int) arrayIndex)).length <= offset)
				return null;
			return ((int[][])arrays.get((int) arrayIndex))[(int) offset];
		} else if (type == Long.TYPE) {
			if( ((long[])arrays.get((int) arrayIndex)).length <= offset)
				return null;
			return ((long[]) arrays.get((int) arrayIndex))[(int) offset];
		} else if (type == Short.TYPE) {
			if( ((short[])arrays.get((int) arrayIndex)).length <= offset)
				return null;
			return ((short[]) arrays.get((int) arrayIndex))[(int) offset];
		} else if (type == Byte.TYPE) {
			if( ((byte[])arrays.get((int) arrayIndex)).length <= offset)
				return null;
			return ((byte[]) arrays.get((int) arrayIndex))[(int) offset];
		}  else {
			if( ((String[])arrays.get((int) arrayIndex)).length <= offset)
				return null;
			return ((String[]) arrays.get((int) arrayIndex))[(int) offset];
		}
	}
	/**
	 * Reads int and long chunks alike by checking the chunk's run-time class, widening an int to
	 * long.
	 */
	public long getInt(long index) throws Exception {
		long arrayIndex = index / numberOfEntries;

		if (arrayIndex > Integer.MAX_VALUE) {
			throw new Exception("ArrayIndex larger than " + Integer.MAX_VALUE);
		}

		long offset = index % numberOfEntries;

		if (offset > Integer.MAX_VALUE) {
			throw new Exception("ArrayOffset larger than " + Integer.MAX_VALUE);
		}
		Object object = arrays.get((int) arrayIndex);
		if (object instanceof int[]) {
			return (long) ((int[]) arrays.get((int) arrayIndex))[(int) offset];
		} else {
			return ((long[]) arrays.get((int) arrayIndex))[(int) offset];
		}
	}

	/**
	 * Expects long chunks; for any other element type the cast throws ClassCastException.
	 */
	public long getLong(long index) throws Exception {
		long arrayIndex = index / numberOfEntries;

		if (arrayIndex > Integer.MAX_VALUE) {
			throw new Exception("ArrayIndex larger than " + Integer.MAX_VALUE);
		}

		long offset = index % numberOfEntries;

		if (offset > Integer.MAX_VALUE) {
			throw new Exception("ArrayOffset larger than " + Integer.MAX_VALUE);
		}
		return ((long[]) arrays.get((int) arrayIndex))[(int) offset];
	}
	public short getShort(long index) throws Exception {
		long arrayIndex = index / numberOfEntries;

		if (arrayIndex > Integer.MAX_VALUE) {
			throw new Exception("ArrayIndex larger than " + Integer.MAX_VALUE);
		}

		long offset = index % numberOfEntries;

		if (offset > Integer.MAX_VALUE) {
			throw new Exception("ArrayOffset larger than " + Integer.MAX_VALUE);
		}
		return ((short[]) arrays.get((int) arrayIndex))[(int) offset];
	}
	public byte getByte(long index) throws Exception {
		long arrayIndex = index / numberOfEntries;

		if (arrayIndex > Integer.MAX_VALUE) {
			throw new Exception("ArrayIndex larger than " + Integer.MAX_VALUE);
		}

		long offset = index % numberOfEntries;

		if (offset > Integer.MAX_VALUE) {
			throw new Exception("ArrayOffset larger than " + Integer.MAX_VALUE);
		}
		return ((byte[]) arrays.get((int) arrayIndex))[(int) offset];
	}
	public String getString(long index) throws Exception {
		long arrayIndex = index / numberOfEntries;

		if (arrayIndex > Integer.MAX_VALUE) {
			throw new Exception("ArrayIndex larger than " + Integer.MAX_VALUE);
		}

		long offset = index % numberOfEntries;

		if (offset > Integer.MAX_VALUE) {
			throw new Exception("ArrayOffset larger than " + Integer.MAX_VALUE);
		}
		return ((String[]) arrays.get((int) arrayIndex))[(int) offset];
	}

	/**
	 * Each add writes at current and then advances it, whatever indexes set has used. For example,
	 * after set(10, x) on a fresh array, the first add still writes index 0.
	 */
	public void add(int l) throws Exception {
		set(current++,l);
	}
	public void add(long l) throws Exception {
		set(current++,l);
	}
	public void add(short l) throws Exception {
		set(current++,l);
	}
	public void add(byte l) throws Exception {
		set(current++,l);
	}
	public void add(String l) throws Exception {
		set(current++,l);
	}

	
	/**
	 * Picks the chunk kind from the value's class instead of the type field. It never assigns type
	 * and does not accept int arrays.
	 */
	public void setORG(long index, Object value) throws Exception {
		if (trimmed && index > largestIndex) {
			throw new Exception("Index : " + index + " cannot exceed trimmed limit of " + largestIndex);
		}

		long arrayIndex = index / numberOfEntries;

		if (arrayIndex > Integer.MAX_VALUE) {
			throw new Exception("ArrayIndex larger than " + Integer.MAX_VALUE);
		}

		long offset = index % numberOfEntries;

		if (offset > Integer.MAX_VALUE) {
			throw new Exception("ArrayOffset larger than " + Integer.MAX_VALUE);
		}

		if (value instanceof Integer) {
			while(arrays.size() <= arrayIndex) {
				arrays.add(new int[numberOfEntries]);
			}
			((int[]) arrays.get((int) arrayIndex))[(int) offset] = ((Integer)value);
		} else if (value instanceof Long) {
			while(arrays.size() <= arrayIndex) {
				arrays.add(new long[numberOfEntries]);
			}
			((long[]) arrays.get((int) arrayIndex))[(int) offset] = ((Long)value);
		} else if (value instanceof Short) {
			while(arrays.size() <= arrayIndex) {
				arrays.add(new short[numberOfEntries]);
			}
			((short[]) arrays.get((int) arrayIndex))[(int) offset] = ((Short)value);
		} else if (value instanceof Byte) {
			while(arrays.size() <= arrayIndex) {
				arrays.add(new byte[numberOfEntries]);
			}
			((byte[]) arrays.get((int) arrayIndex))[(int) offset] = ((Byte)value);
		} else if (value instanceof String) {
			while(arrays.size() <= arrayIndex) {
				arrays.add(new String[numberOfEntries]);
			}
			((String[]) arrays.get((int) arrayIndex))[(int) offset] = ((String)value);
		} else {
			throw new Exception("Unsupported type" + value.getClass());
		}

		if (index > largestIndex) {
			largestIndex = index;
		}
	}
	/**
	 * Drops every chunk and resets the counters and the trimmed flag. numberOfEntries and type
	 * stay, so the array keeps its element type.
	 */
	public void clear() {
		arrays.clear();
		current = 0;
		largestIndex = 0;
		trimmed = false;
	}
	/**
	 * Shrinks only the last chunk, to largestIndex % numberOfEntries + 1 entries. For example, 200
	 * bytes added with the default size give largestIndex 199, so the chunk becomes byte[200].
	 */
	public void trim() throws Exception {
		long lastIndex = largestIndex % (long) numberOfEntries;

		// A last chunk that is already full needs no copy, so the method returns without marking
		// the array trimmed.
		if (lastIndex == numberOfEntries - 1) {
			return;
		} else if (lastIndex > Integer.MAX_VALUE) {
			throw new Exception("ArrayOffset larger than " + Integer.MAX_VALUE);
		}

		// With no chunks there is nothing to shrink, and trimmed stays false.
		if( arrays.size() == 0)
			return;
		
		int arrayIndex = arrays.size() - 1;
		if (arrays.get(arrayIndex) instanceof long[]) {
			long[] trimmedArray = new long[(int) (lastIndex + 1)];
			System.arraycopy(arrays.get(arrayIndex), 0, trimmedArray, 0, trimmedArray.length);
			arrays.set(arrayIndex,trimmedArray);
		} else if (arrays.get(arrayIndex) instanceof int[]) {
			int[] trimmedArray = new int[(int) (lastIndex + 1)];
			System.arraycopy(arrays.get(arrayIndex), 0, trimmedArray, 0, trimmedArray.length);
			arrays.set(arrayIndex,trimmedArray);
		} else if (arrays.get(arrayIndex) instanceof short[]) {
			short[] trimmedArray = new short[(int) (lastIndex + 1)];
			System.arraycopy(arrays.get(arrayIndex), 0, trimmedArray, 0, trimmedArray.length);
			arrays.set(arrayIndex,trimmedArray);
		} else if (arrays.get(arrayIndex) instanceof String[]) {
			String[] trimmedArray = new String[(int) (lastIndex + 1)];
			System.arraycopy(arrays.get(arrayIndex), 0, trimmedArray, 0, trimmedArray.length);
			arrays.set(arrayIndex,trimmedArray);
		} else if (arrays.get(arrayIndex) instanceof byte[]) {
			byte[] trimmedArray = new byte[(int) (lastIndex + 1)];
			System.arraycopy(arrays.get(arrayIndex), 0, trimmedArray, 0, trimmedArray.length);
			arrays.set(arrayIndex,trimmedArray);
		}  else if (arrays.get(arrayIndex) instanceof int[][]) {
			int[][] trimmedArray = new int[(int) (lastIndex + 1)][];
			System.arraycopy(arrays.get(arrayIndex), 0, trimmedArray, 0, ((int)lastIndex)+1);
			arrays.set(arrayIndex,trimmedArray);
		}
		// From here on, set refuses indexes above largestIndex, since the shortened chunk has no
		// room past it.
		trimmed = true;
	}

	/**
	 * Checks the trimmed limit and splits the index into chunk and offset. It then appends empty
	 * chunks until the target one exists, stores the value and raises largestIndex.
	 */
	public void set(long index, Object value) throws Exception {
		if (trimmed && index > largestIndex) {
			throw new Exception("Index : " + index + " cannot exceed trimmed limit of " + largestIndex);
		}

		long arrayIndex = index / numberOfEntries;

		if (arrayIndex > Integer.MAX_VALUE) {
			throw new Exception("ArrayIndex larger than " + Integer.MAX_VALUE);
		}

		long offset = index % numberOfEntries;

		if (offset > Integer.MAX_VALUE) {
			throw new Exception("ArrayOffset larger than " + Integer.MAX_VALUE);
		}

		// Made without a type, the array takes the type of the first value stored.
		if (type == null) {
			Class<?> c = value.getClass();
			// Boxed numbers map to their primitive class, so later checks compare against
			// Integer.TYPE and the like. Any other class, such as String or int[], is kept as is.
			type = c == Integer.class ? Integer.TYPE : c == Long.class ? Long.TYPE : c == Short.class ? Short.TYPE : c == Byte.class ? Byte.TYPE : c;
		}
		if (type == Integer.TYPE) {
			// Writing far ahead allocates every chunk in between; index 3,000,000 with the default
			// size creates four chunks.
			while(arrays.size() <= arrayIndex) {
				arrays.add(new int[numberOfEntries]);
			}
			// An int array also accepts Long values and keeps only their low 32 bits, so
			// 4,294,967,297 is stored as 1.
			if (value instanceof Long) {
				((int[]) arrays.get((int) arrayIndex))[(int) offset] = (int) ((Long)value).longValue();
			}else {
				((int[]) arrays.get((int) arrayIndex))[(int) offset] = ((Integer)value);
			}
		} else if (type == Long.TYPE) {
			while(arrays.size() <= arrayIndex) {
				arrays.add(new long[numberOfEntries]);
			}
			((long[]) arrays.get((int) arrayIndex))[(int) offset] = ((Long)value);
		} else if (type == Short.TYPE) {
			while(arrays.size() <= arrayIndex) {
				arrays.add(new short[numberOfEntries]);
			}
			((short[]) arrays.get((int) arrayIndex))[(int) offset] = ((Short)value);
		} else if (type == Byte.TYPE) {
			while(arrays.size() <= arrayIndex) {
				arrays.add(new byte[numberOfEntries]);
			}
			((byte[]) arrays.get((int) arrayIndex))[(int) offset] = ((Byte)value);
		} else if (type == String.class) {
			while(arrays.size() <= arrayIndex) {
				arrays.add(new String[numberOfEntries]);
			}
			((String[]) arrays.get((int) arrayIndex))[(int) offset] = ((String)value);
		} else if (type == int[].class) {
			while(arrays.size() <= arrayIndex) {
				arrays.add(new int[numberOfEntries][]);
			}
			((int[][]) arrays.get((int) arrayIndex))[(int) offset] = ((int[])value);
		} else {
			throw new Exception("Unsupported type" + value.getClass());
		}

		if (index > largestIndex) {
			largestIndex = index;
		}
	}
	/**
	 * Sums chunk lengths, so it reports capacity rather than the number of values written: 200
	 * bytes give 1,000,000 before trim and 200 after. With no type yet it throws.
	 */
	public long length() throws Exception{
		long len = 0;
		if (type == int[].class) {
			for (int a = 0; a < arrays.size(); a++) {
				len += ((int[][]) arrays.get(a)).length;
			}
		} else if (type == Integer.TYPE) {
			for (int a = 0; a < arrays.size(); a++) {
				len += ((int[]) arrays.get(a)).length;
			}
			
		} else if (type == Long.TYPE) {
			for (int a = 0; a < arrays.size(); a++) {
				len += ((long[]) arrays.get(a)).length;
			}
		} else if (type == Short.TYPE) {
			for (int a = 0; a < arrays.size(); a++) {
				len += ((short[]) arrays.get(a)).length;
			}
		} else if (type == Byte.TYPE) {
			for (int a = 0; a < arrays.size(); a++) {
				len += ((byte[]) arrays.get(a)).length;
			}
		} else if (type == String.class) {
			for (int a = 0; a < arrays.size(); a++) {
				len += ((String[]) arrays.get(a)).length;
			}
		} else {
			throw new Exception("Unsupported type");
		}
		return len;
	}
}
