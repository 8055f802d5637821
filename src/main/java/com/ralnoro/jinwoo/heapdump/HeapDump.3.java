package com.ralnoro.jinwoo.heapdump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class HeapDump {
	HashMap instanceClassIndexArray = new HashMap(); //contains either class index or index of super class. when class itself, value is -1
	HashMap referenceArray = new HashMap(); //contains each object reference
	ArrayList stringArray = new ArrayList();
	ArrayList classStringIndexArray = new ArrayList();
	HashMap fileOffsetArray =null;
	private int nClassDump =0; //# of classes printed by printClass()
	private static String[] arrayCode  = { "[Z" , "[C" , "[F" , "[D" , "[B" , "[S" , "[I" , "[J" , "[L" };
	private static String[] arrayValue = { "boolean" , "char" , "float" , "double" , "byte" , "short" , "int" , "long" , "" };
	private static int[] arrayClassIndex    = { -1,-1,-1,-1,-1,-1,-1,-1}; //array class index;
	private int[] classInstanceSize = null;
	private int[] classSize = null;
	private short[][] classInstanceReferenceOffset = null; //class to contain instance field offset that are reference types
	long[] retained;
	boolean debug = false;
	LinkedHashMap objectMap; //objectID, objectIndex
	private LinkedHashMap stringMap; //objectID, index
	BufferedFileReader br;

	public ArrayList getObjectArray(long segmentOffSet , int startIndex, int size) throws Exception
	{
		// Skips 5 + idSize bytes to reach the 4-byte element count; with idSize 8 that is 13
		// bytes.
		segmentOffSet += ( 5+br.idSize); //tag
		int nElement = (int)br.getu4d(segmentOffSet);
		// Skips the count and one more ID, so the offset points at element 0.
		segmentOffSet += (4+br.idSize);

		if ( nElement > 0 ) {
			long id = 0;
			ArrayList r = new ArrayList();
			if ( startIndex !=0 )
				segmentOffSet += (br.idSize * startIndex);

			// At least one ID is added before the size check, so a size of 0 or less still returns
			// one element. Returns null when there are no elements or startIndex is at or past the
			// count.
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

	public int getObjectArrayIndexFromOffset(long segmentOffSet, long id) throws Exception
	{
		segmentOffSet += ( 5+br.idSize); //tag
		int nElement = (int)br.getu4d(segmentOffSet);
		segmentOffSet += (4+br.idSize);

		if ( nElement > 0 ) {
			// Returns the position of the first element equal to id, or -1 when it is absent or
			// the array is empty.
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

	private void printClassDump(int classIndex, long offset) throws Exception
	{
		String name = getObjectName(classIndex);
		System.out.print("Class : " + name);
		printSuperClasses(classIndex);

		System.out.println("Instance Size : "+ getInstanceSize(classIndex));

		long segmentOffSet = offset;
		// Same header skip as printInstanceFields: 9 + 7*idSize bytes.
		segmentOffSet += (7*br.idSize +9);

		// constant pool. don't know how to use
		int ncp = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		if ( ncp > 0 )
			System.out.print("Constant Pool : ");
		// Each pool entry is a 2-byte index, a 1-byte type and a value of br.getSize(type) bytes.
		// Type 2 is an object ID, and 0 is printed as null.
		for ( int i=0 ; i<ncp ; i++ ) {
			segmentOffSet += 2; //constant pool index
			int fieldType = (int)br.getu1d(segmentOffSet);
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

			int fieldType = (int)br.getu1d(segmentOffSet);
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
		// Instance field descriptors hold only a name ID and a type byte, with no value, so each
		// one takes idSize + 1 bytes.
		for ( int i=0 ; i<ninstance ; i++ ) {
			long sid = br.getIDd(segmentOffSet);
			int fieldType = (int)br.getu1d(segmentOffSet+br.idSize);
			int index = (int)getStringIndex(sid);

			System.out.println(getType(fieldType)+":"+stringArray.get(index));
			segmentOffSet += (br.idSize+1);
		}
	}

	private void printPrimitiveArray(long segmentOffSet) throws Exception
	{
		long oID = br.getIDd(segmentOffSet+1);
		long index = getObjectIndex(oID);
		segmentOffSet += (5+br.idSize);
		int nElement = (int)br.getu4d(segmentOffSet); //value size
		segmentOffSet += 4;
		int fieldType = (int)br.getu1d(segmentOffSet); //value type
		int fieldSize = br.getSize(fieldType);
		segmentOffSet += 1;

		char[] array = null;
		getObjectName(index);
		// Only char arrays (type 5) are gathered and printed as one string. Every other element
		// type is printed one value per line.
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

	private void printInstance(long instanceIndex, long instanceOffset) throws Exception
	{
		long segmentOffSet = instanceOffset;
		getObjectName(instanceIndex); //object instance
		// Skips 9 + 2*idSize header bytes, which is 25 when idSize is 8, so the offset lands on
		// the first field value.
		segmentOffSet += ( 9+ br.idSize*2);

		//object's class index
		int classIndex = (Integer)instanceClassIndexArray.get((int)instanceIndex);

		printInstanceFields(segmentOffSet,classIndex);
	}

	/**
	 * Reads the field values of one instance in the order the class record declares them, then
	 * recurses with the advanced offset into the superclass. The subclass's fields therefore come
	 * first in the data, and the recursion stops at the first negative entry in
	 * instanceClassIndexArray.
	 */
	private void printInstanceFields(long instanceFieldOffset, long classIndex) throws Exception
	{
		long classOffset = ((Long)fileOffsetArray.get((int)classIndex)) & 0xFFFFFFFFL;
		long segmentOffSet = classOffset;
		// Skips the fixed class-record header of 9 + 7*idSize bytes, which is 65 bytes when idSize
		// is 8. The constant pool count follows.
		segmentOffSet += (7*br.idSize+9);

		// constant pool. don't know how to use
		int ncp = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		// Constant pool and static entries are walked only to find where the instance field
		// descriptors start. The descriptor count and each entry's size must be read in this
		// order.
		for ( int i=0 ; i<ncp ; i++ ) {
			segmentOffSet += 2; //constant pool index
			int fieldType = (int)br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += (fieldSize+1);
		}

		//static field. don't know how to use
		int nstatic = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		for ( int i=0 ; i<nstatic ; i++ ) {
			segmentOffSet += br.idSize;
			int fieldType = (int)br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += (1+fieldSize);
		}

		//instance field
		int ninstance = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		for ( int i=0 ; i<ninstance ; i++ ) {
			long sid = br.getIDd(segmentOffSet);
			int fieldType = (int)br.getu1d(segmentOffSet+br.idSize);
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

		int scindex = (Integer)instanceClassIndexArray.get((int)classIndex);
		if ( scindex >= 0 ) {
			printInstanceFields(instanceFieldOffset,scindex); //print super class's instance fields
		}
	}

	public void printFileOffset() throws Exception
	{
		long i=0;
		long c = fileOffsetArray.size();
		for ( ; i<c ; i++ ) {
			System.out.println(i+":of:"+(((Long)(fileOffsetArray.get((int)i))) & 0xFFFFFFFFL));
		}
	}

	/**
	 * The first code in arrayCode found anywhere in the name wins, and dimension counts every '['.
	 * For example "[[I" becomes "int[][]" and "[Ljava.lang.String;" becomes "java.lang.String[]".
	 * Names with no code are left unchanged.
	 */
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
					// Only the first class seen for each one-dimensional primitive array is
					// recorded. arrayClassIndex is static, so this is shared by every HeapDump. It
					// has 8 slots, and j == 8 never reaches it.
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
			// Treats instanceClassIndexArray as keyed by every int from 0 to size-1. A missing key
			// makes the unboxing throw, which is caught and printed, and the loop then continues.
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

				// The class entry itself is included alongside the instances whose class index
				// matches. Keys and values may be either Integer or Long.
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


	public long getClassNameIndex(int index) throws Exception
	{
		return (Integer)classStringIndexArray.get(index);
	}

	public String getClassName(int index) throws Exception
	{
		long sIndex = (Integer)classStringIndexArray.get(index);
		if ( sIndex < 0 )
			return "NoClassNameFor:"+index;
		return (String)stringArray.get((int)sIndex);
	}

	public void printSuperClasses(int index) throws Exception
	{
		// Prints the superclass chain, one " > name" per level, until a negative index ends the
		// line.
		int scindex = (Integer)instanceClassIndexArray.get(index);
		if ( scindex >= 0 ) {
			System.out.print(" > "+getClassName(scindex));
			printSuperClasses(scindex);
		} else {
			System.out.println();
		}
	}

	/**
	 * Only Double and Integer are accepted. Any other type, Long included, is printed and yields
	 * null.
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
	public int[] getReferenceIndex(int index) throws Exception
	{
		return (int[])referenceArray.get(index);
	}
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

	public long getInstanceSize(int index) {
		if ( index < 0 ) {
			System.out.println("Index is negative : getInstanceSize()");
			return 0;
		}
		// The mask reads a negative int as unsigned 32-bit, so -1 becomes 4294967295.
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
	 * Indices below classInstanceSize.length are treated as classes. Others are objects sized as
	 * br.idDouble plus their class's instance size; when that size is 0, the size falls back to
	 * retained[index], or to br.idDouble when that is 0.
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
				long s =  getInstanceSize((int)cIndex);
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
			return getClassSize((int)index);
		}
	}

	private void printClass() throws Exception
	{
		System.out.println("#Class:"+classInstanceSize.length);
		long id  = 0;
		int count=0;
		// Relies on objectMap's insertion order. Only the first nClassDump entries are printed,
		// and each value must be a valid index into classInstanceSize.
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
	public void printClassObjectReference(int cindex)
	{
		if ( classInstanceReferenceOffset[cindex] != null) {
			for ( int i=0 ; i<classInstanceReferenceOffset[cindex].length ; i++ ) {
				// Masks the short so offsets above 32767 print as unsigned; (short)-32768 prints
				// 32768.
				System.out.print(""+(classInstanceReferenceOffset[cindex][i] & 0xFFFF)+" ");
			}
			System.out.println();
		}
	}
	/**
	 * stringMap is keyed by Long when br.idSize is 8 and by Integer otherwise, so the lookup key
	 * must be boxed the same way; a Long never equals an Integer of the same value. Returns -1
	 * when the ID has no entry.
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
}
