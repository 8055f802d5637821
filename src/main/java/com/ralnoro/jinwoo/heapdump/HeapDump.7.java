package com.ralnoro.jinwoo.heapdump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

// Reads class, instance and array records from the heap dump file and turns
// field and element data into values.
public class HeapDump {

   HashMap instanceClassIndexArray = new HashMap();
   ArrayList stringArray = new ArrayList();
   HashMap fileOffsetArray = null;

   HashMap<String,Integer> classNameMap = new HashMap();
   LinkedHashMap objectMap;
   BufferedFileReader br;

   public int[] getObjectArray(int index) throws Exception {
      return getReferenceIndex(index);
   }


   public ArrayList<FieldDump> getClassDump(int classIndex, long offset) throws Exception {
      ArrayList<FieldDump> list = new ArrayList<FieldDump>();
      String name = getObjectName(classIndex);
      System.out.print("Class : "+name);
      printSuperClasses(classIndex);
      System.out.println("Instance Size : "+getInstanceSize(classIndex));
      long segmentOffSet = offset + 7*br.idSize; // seven ids

      segmentOffSet += 7 + 2; // tag, stack trace serial number and instance size
      int ncp = (int) br.getu2d(segmentOffSet);
      segmentOffSet += 2; //2u2
      if (ncp>0)
        System.out.print("Constant Pool : ");
      for (int i=0;i<ncp;i++) {
         segmentOffSet += 2; //idx
         int fieldType = (int) br.getu1d(segmentOffSet);
         int fieldSize = br.getSize(fieldType);
         segmentOffSet += 1+fieldSize; //elementtype
      }

      int nstatic = (int) br.getu2d(segmentOffSet);
      segmentOffSet += 2;
      long value = 0, sid;
      for (int i=0;i<nstatic;i++) {
         sid = br.getIDd(segmentOffSet);
         int sindex = (int) getStringIndex(sid);
         System.out.print(stringArray.get(sindex)+":");
         segmentOffSet += br.idSize;
         int fieldType = (int) br.getu1d(segmentOffSet); segmentOffSet += 1;
         int fieldSize = br.getSize(fieldType);
         // References are read at the id width, whatever getSize reports for the type.
         if (fieldType == 2) // object reference
            value = br.getIDd(segmentOffSet);
         else if (fieldSize == 8)
            value = br.getu8d(segmentOffSet);
         else if (fieldSize == 4)
            value = br.getu4d(segmentOffSet);
         else if (fieldSize == 2){
            value = br.getu2d(segmentOffSet);
         }else{
            value = br.getu1d(segmentOffSet);
        }
         list.add(new FieldDump(this, fieldType, (String) stringArray.get(sindex), value));
         segmentOffSet += fieldSize;
      }
      return list;
   }


   public ArrayList<FieldDump> getInstanceFields(long instanceFieldOffset, long classIndex)
         throws Exception {
			// Offsets are kept as 32-bit values, so the mask reads them as unsigned; a stored -1L
			// becomes 4294967295 instead of a negative seek.
			long classOffset = ((Long)fileOffsetArray.get((int)classIndex)).longValue() & 0xffffffffl;;
			ArrayList<FieldDump> list = new ArrayList<FieldDump>();
			long segmentOffSet = classOffset +(7*br.idSize); // seven ids
			segmentOffSet += 7 + 2; // tag, stack trace serial number and instance size
			int ncp = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2; //2u2
			for (int i=0;i<ncp;i++) {
			  segmentOffSet += 2; //idx
			  int fieldType = (int) br.getu1d(segmentOffSet);
			  int fieldSize = br.getSize(fieldType);
			  segmentOffSet += 1+fieldSize; //elementtype
			}

			int nstatic = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2;

			for (int i=0;i<nstatic;i++) {
			  segmentOffSet += br.idSize;
			  int fieldType = (int) br.getu1d(segmentOffSet);
			  int fieldSize = br.getSize(fieldType);
			  segmentOffSet += 1+fieldSize;
			}
			int ninstance = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2;
			long sid, value;
			for (int i=0;i<ninstance;i++) {
			  sid = br.getIDd(segmentOffSet);
			  // In each field descriptor the type byte follows the name id. That is why the cursor
			  // moves by idSize+1 per field at the end of the loop.
			  int fieldType = (int) br.getu1d(segmentOffSet+br.idSize);
			  int fieldSize = br.getSize(fieldType);
			  if (fieldSize == 8)
				 value = br.getu8d(instanceFieldOffset);
			  else if (fieldSize == 4)
				 value = br.getu4d(instanceFieldOffset);
			  else if (fieldSize == 2)
				 value = br.getu2d(instanceFieldOffset);
			  else
				 value = br.getu1d(instanceFieldOffset);
			 // Instance values are packed back to back in the instance record in the class's field
			 // order. This offset must advance for every field so the superclass fields that
			 // follow are read at the right place.
			 instanceFieldOffset += fieldSize;

			 int index = (int) getStringIndex(sid);
			 if (index<0){
			 	// shouldn't be here
				System.out.println("-1 index");
			 }else{
			 	list.add(new FieldDump(this, fieldType, (String) stringArray.get(index), value));
			 }
			 segmentOffSet += br.idSize+1;
		  }
		  
		  // This map holds two kinds of entries: for an instance index it gives the class index,
		  // and for a class index it gives the superclass index. A negative value ends the chain.
		  int scindex = ((Integer)instanceClassIndexArray.get((int)classIndex)).intValue();
		  if(scindex>=0){
		  	// The superclass's fields follow this class's fields in the instance record, so the
		  	// running offset is passed on and the list ends up ordered subclass first.
		  	list.addAll((ArrayList<FieldDump>)getInstanceFields(instanceFieldOffset, scindex));
		  }

		  return list;
	   }


   private Object getInstanceDump(long instanceIndex, long instanceOffset)
         throws Exception {
		long segmentOffSet = instanceOffset;
		String name = getObjectName(instanceIndex);
		// The fields start after a 1-byte tag, the object id, a u4 serial number, the class id and
		// a u4 length. With 8-byte ids that is 25 bytes in.
		segmentOffSet += 9+2*br.idSize; //id+id+U4
		Object ob = instanceClassIndexArray.get((int) instanceIndex);
		int classIndex = -1;
		// The class index can be stored as an Integer or a Long, so both are unboxed here.
		if(ob instanceof Integer){
			classIndex = ((Integer)instanceClassIndexArray.get((int) instanceIndex)).intValue();
		}else{
			classIndex = ((Long)instanceClassIndexArray.get((int) instanceIndex)).intValue();
		}

		return getInstanceFields(segmentOffSet, classIndex);
	
   }


   private Object getInstanceFieldObject(long instanceFieldOffset, long classIndex, String fieldName) throws Exception {
	   long classOffset = ((Long)fileOffsetArray.get((int)classIndex)).longValue() & 0xffffffffl;;
			// The 9 is the same tag, serial number and instance size bytes written as 7 + 2
			// elsewhere. With 8-byte ids the constant pool count starts 65 bytes into the record.
			long segmentOffSet = classOffset + 7*br.idSize + 9;
			int ncp = (int) br.getu2d(segmentOffSet); segmentOffSet += 2; //2u2
			for (int i=0;i<ncp;i++) {
			  segmentOffSet += 2; //idx
			  int fieldType = (int) br.getu1d(segmentOffSet);
			  int fieldSize = br.getSize(fieldType);
			  segmentOffSet += 1+fieldSize; //elementtype
			}
			int nstatic = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2;
			for (int i=0;i<nstatic;i++) {
			  segmentOffSet += br.idSize;
			  int fieldType = (int) br.getu1d(segmentOffSet);
			  int fieldSize = br.getSize(fieldType);;
			  segmentOffSet += 1+fieldSize;
			}
			int ninstance = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2;
			long sid, value;
			for (int i=0;i<ninstance;i++) {
			  sid = br.getIDd(segmentOffSet);
			  int fieldType = (int) br.getu1d(segmentOffSet+br.idSize);
			  int fieldSize = br.getSize(fieldType);
			  String iname = getString(sid);

			  if(fieldName.compareTo(iname)==0){
			  	if(fieldType==6){
			  		return br.getu4float(instanceFieldOffset);
			  	}else if(fieldType==7){
			  		return br.getu8double(instanceFieldOffset);
			  	}else{
		  			if (fieldType == 2) // object reference
				    	value = br.getIDd(instanceFieldOffset);
				  	else if (fieldSize == 8)
				     	value = br.getu8d(instanceFieldOffset);
				  	else if (fieldSize == 4)
				     	value = br.getu4d(instanceFieldOffset);
				  	else if (fieldSize == 2)
				     	value = br.getu2d(instanceFieldOffset);
				  	else
				     	value = br.getu1d(instanceFieldOffset);
				 	
				  	return getObject(fieldType, value);
			  	}
			  }

			  // Both cursors must advance even for fields that do not match. Otherwise later names
			  // and values fall out of step.
			  instanceFieldOffset += fieldSize;
			  segmentOffSet += br.idSize+1;

		  }

		  int scindex = ((Integer)instanceClassIndexArray.get((int)classIndex)).intValue();
		  if(scindex>=0){
		  	// The search walks the superclasses only after this class, so a subclass field hides a
		  	// superclass field with the same name. If no class in the chain has the name, the
		  	// result is null.
		  	return getInstanceFieldObject(instanceFieldOffset, scindex, fieldName);
		  }

		  return null;
	}


   private Object getClassFieldJavaObject(int classIndex, long offset, String fieldName) throws Exception {

		String name = getObjectName(classIndex);
		System.out.print("Class : "+name);
		printSuperClasses(classIndex);
		System.out.println("Instance Size : "+getInstanceSize(classIndex));
		long segmentOffSet = offset + 7*br.idSize; //id + id + id + id + id + id + id


		segmentOffSet += 7 + 2; // tag, stack trace serial number and instance size
		int ncp = (int) br.getu2d(segmentOffSet);
		segmentOffSet += 2; //2u2
		if (ncp>0)
		  System.out.print("Constant Pool : ");
		
		for (int i=0;i<ncp;i++) {
		  segmentOffSet += 2; //idx
		  int fieldType = (int) br.getu1d(segmentOffSet);
		  int fieldSize = br.getSize(fieldType);
		  segmentOffSet += 1+fieldSize; //elementtype
		}

		int nstatic = (int) br.getu2d(segmentOffSet);
		if (nstatic>0)
		  System.out.print("static field : ");
		segmentOffSet += 2;
		long value = 0, sid;
		for (int i=0;i<nstatic;i++) {
		  sid = br.getIDd(segmentOffSet);
		  int sindex = (int) getStringIndex(sid);
		  String sname = (String)stringArray.get(sindex);
		  segmentOffSet += br.idSize;
		  int fieldType = (int) br.getu1d(segmentOffSet); segmentOffSet += 1;
		   int fieldSize = br.getSize(fieldType);
		  // Only static fields of this class are searched, with no superclass walk. A name that is
		  // not found gives null.
		  if(fieldName.compareTo(sname)==0){

		  	if(fieldType==6){
		  		// Float and double fields are converted from their bit patterns. All other types
		  		// go through getObject with the raw integer read.
		  		return br.getu4float(segmentOffSet);
		  	}else if(fieldType==7){  
		  		return br.getu8double(segmentOffSet);
			  }else{

		  	  if (fieldType == 2) // object reference
			     value = br.getIDd(segmentOffSet);
			  else if (fieldSize == 8)
			     value = br.getu8d(segmentOffSet);
			  else if (fieldSize == 4)
			     value = br.getu4d(segmentOffSet);
			  else if (fieldSize == 2)
			     value = br.getu2d(segmentOffSet);
			  else
			     value = br.getu1d(segmentOffSet);
		      return getObject(fieldType, value);
		   }
		 }
		  // Static values are stored inline right after their type byte, so the value width must
		  // be skipped before the next name id.
		  segmentOffSet += fieldSize;

			
		}
		return null;
		
	   
	}

   private Object getInstanceDumpObject(long instanceIndex, long instanceOffset)
         throws Exception {
         long segmentOffSet = instanceOffset;
		String name = getObjectName(instanceIndex);
		System.out.println("Instance : "+name);
		segmentOffSet += 9+2*br.idSize; //id+id+U4
		int classIndex = ((Integer)instanceClassIndexArray.get((int) instanceIndex)).intValue();
		return getInstanceObject(segmentOffSet, classIndex);
	
   }

   public ArrayList<FieldDump> getInstanceObject(long instanceFieldOffset, long classIndex) throws Exception {
   	long classOffset = ((Long)fileOffsetArray.get((int)classIndex)).longValue() & 0xffffffffl;;
			ArrayList<FieldDump> list = new ArrayList<FieldDump>();
			long segmentOffSet = classOffset + 7*br.idSize + 9;
			int ncp = (int) br.getu2d(segmentOffSet); segmentOffSet += 2; //2u2
			for (int i=0;i<ncp;i++) {
			  segmentOffSet += 2; //idx
			  int fieldType = (int) br.getu1d(segmentOffSet);
			  int fieldSize = br.getSize(fieldType);
			  segmentOffSet += 1+fieldSize; //elementtype
			}
			int nstatic = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2;
			for (int i=0;i<nstatic;i++) {
			  segmentOffSet += br.idSize;
			  int fieldType = (int) br.getu1d(segmentOffSet);
			  int fieldSize = br.getSize(fieldType);;
			  segmentOffSet += 1+fieldSize;
			}
			int ninstance = (int) br.getu2d(segmentOffSet);
			segmentOffSet += 2;
			long sid, value;
			for (int i=0;i<ninstance;i++) {
			  sid = br.getIDd(segmentOffSet);
			  int fieldType = (int) br.getu1d(segmentOffSet+br.idSize);
			  int fieldSize = br.getSize(fieldType);
			  if (fieldSize == 8)
				 value = br.getu8d(instanceFieldOffset);
			  else if (fieldSize == 4)
				 value = br.getu4d(instanceFieldOffset);
			  else if (fieldSize == 2)
				 value = br.getu2d(instanceFieldOffset);
			  else
				 value = br.getu1d(instanceFieldOffset);
			 instanceFieldOffset += fieldSize;
			 int index = (int) getStringIndex(sid);
			 list.add(new FieldDump(this, fieldType, (String) stringArray.get(index), value));
			 segmentOffSet += br.idSize+1;

		  }

		  int scindex = ((Integer)instanceClassIndexArray.get((int)classIndex)).intValue();
		  if(scindex>=0){
		  	list.addAll((ArrayList<FieldDump>)getInstanceFields(instanceFieldOffset, scindex));
		  }

		  return list;

   }


   public Object get(Object owner, Object field) throws Exception {
	   throw new Error("Unresolved compilation problem: \n\tThe constructor JavaObject(HeapDump, Object, int, int) is undefined\n");
	}
	/**
	 * The result is -1 when the id has no index, when the index is negative, or when the record is
	 * not an array dump.
	 */
	public int getLength(long oID) throws Exception {
		int index = getObjectIndex(oID);
		if (index<0){
			System.out.println("index not found for 0x"+Long.toHexString(oID)+":"+oID);
			return -1;
		}	
		return getLength(index);
	}
 	public int getLength(int index) throws Exception {
	   if(index<0){
		   System.out.println("index is negative " +index);
		   return -1;
	   }
	   long offset = ((Long)fileOffsetArray.get(index)).longValue() & 0xffffffffl;
	   int sTag = (int) br.getu1d(offset);
	   switch (sTag) {
		  case 0x22: // object array dump
			 return getObjectArrayLength(offset);
		  case 0x23: // primitive array dump
			 return getPrimitiveArrayLength(offset);
		  default:
			 return -1;
	   }
	}

	public int getPrimitiveArrayLength(long segmentOffSet) throws Exception {
		// This skips the 1-byte tag, the array id and the u4 stack trace serial number. The
		// element count comes next, for example 13 bytes in with 8-byte ids.
		segmentOffSet += 5+br.idSize;
		return (int) br.getu4d(segmentOffSet);
	}

 
 
 
	public int getObjectArrayLength(long segmentOffSet) throws Exception {

		// Object array records use the same layout up to the count, so the skip here is the same
		// as in getPrimitiveArrayLength.
		segmentOffSet += 5+br.idSize;
		int nElement = (int) br.getu4d(segmentOffSet);
		return nElement;
	}

	public Object getPrimitiveArray(long segmentOffSet, int startIndex, int size) throws Exception {

		segmentOffSet += 5+br.idSize;
		int nElement = (int) br.getu4d(segmentOffSet);
		// An empty or negative count gives null, not an empty list.
		if (nElement<=0) return null;
		segmentOffSet +=  4;
	  int fieldType = (int) br.getu1d(segmentOffSet);
	  int fieldSize = br.getSize(fieldType);
	  segmentOffSet += 1;
		// One-byte elements are boxed as Integer and wider ones as Long. The conversion switch
		// below casts on exactly this split, so the two parts must change together.
		ArrayList array = new ArrayList();
		for (int i=0; i<nElement; i++) {
		  if (fieldType == 6) { // float
            // Elements before startIndex are still stepped over one by one, because an element's
            // position is known only by walking from the start.
            if(i>=startIndex)
           	 	array.add(new Float (br.getu4float(segmentOffSet)));
			 segmentOffSet += 4;
		  } else if(fieldType == 7){ // double
	             if(i>=startIndex)
	             array.add(new Double(br.getu8double(segmentOffSet)));
			segmentOffSet += 8;
		  } else {
			 if (fieldSize == 8){
			        if(i>=startIndex)
				       array.add(new Long(br.getu8d(segmentOffSet)));
				       segmentOffSet += 8;
		 	 }else if (fieldSize == 4){
				        if(i>=startIndex)
				                array.add(new Long(br.getu4d(segmentOffSet)));
			                segmentOffSet += 4;
			 }else if (fieldSize == 2){
			                if(i>=startIndex)
			                  array.add(new Long(br.getu2d(segmentOffSet)));
			                  segmentOffSet += 2;
			 }else{
				        if(i>=startIndex)
					        array.add(new Integer(br.getu1d(segmentOffSet)));
					 segmentOffSet += 1;
			 }
		  }
		  // Reading stops as soon as size elements have been collected.
		  if(array.size()>=size)
		  	break;
		}
		int length = array.size();
		switch (fieldType) {
		   case    7: ArrayList<Double> doubles = new ArrayList(); // double
					for(int i=0;i<length;i++){
						double F = ((Double) array.get(i)).doubleValue();
						doubles.add(new Double(F));
					}
					return doubles;
		   case    4: ArrayList<Boolean> booleans = new ArrayList(); // boolean
					for(int i=0;i<length;i++){
						boolean b = (((Integer) array.get(i)).intValue()==0)?false:true;
						booleans.add(new Boolean(b));
					}
					return booleans;
		   case      6: ArrayList<Float> floats = new ArrayList(); // float
		   			for(int i=0;i<length;i++){
						float F = ((Float) array.get(i)).floatValue();
						floats.add(new Float(F));
		   			}
		                	return floats;
		   case       8: ArrayList<Byte> bytes = new ArrayList(); // byte
		   			for(int i=0;i<length;i++){
						byte B = (byte)((Integer) array.get(i)).intValue();
						bytes.add(new Byte(B));
					}
			    		return bytes;
		   case       5: ArrayList<Character> chars = new ArrayList(); // char
		   			for(int i=0;i<length;i++){
						char C = (char) ((Long) array.get(i)).intValue();
						chars.add(new Character(C));
					}
				        return chars;
		   case       11: ArrayList<Long> longs = new ArrayList(); // long
		   			for(int i=0;i<length;i++){
						long l = ((Long) array.get(i)).longValue();
						longs.add(new Long(l));
					}
		                        return longs;
		   case       9: ArrayList<Short> shorts = new ArrayList(); // short
		   			for(int i=0;i<length;i++){
						short s = (short) ((Long) array.get(i)).intValue();
						shorts.add(new Short(s));
					}
			               return shorts;
		   case     10: ArrayList<Integer> ints = new ArrayList(); // int
		   			for(int i=0;i<length;i++){
						int t = ((Long) array.get(i)).intValue();
						ints.add(new Integer(t));
					}
	 		      		return ints;
		   // For any type not listed, including object references, the method returns null.
		   default      : System.out.println("object is not expected in primitive array");
	 	}
		return null;
	}

	public Object getPrimitiveArray(long segmentOffSet, int idx) throws Exception {

		segmentOffSet += 5+br.idSize; // tag, array id and stack trace serial number
		int nElement = (int) br.getu4d(segmentOffSet);
		if (nElement<=0) return null;
		segmentOffSet +=  4;
	  	int fieldType = (int) br.getu1d(segmentOffSet);
	  	int fieldSize = br.getSize(fieldType);
	  	segmentOffSet += 1;
		for (int i=0; i<nElement; i++) {
		  // If idx is negative or not below the element count, the loop finishes and null is
		  // returned. Two-byte elements come back as Integer here, while the ranged reader above
		  // boxes them as Long.
		  if(i==idx){
		  	if (fieldType == 6) // float
			 	return new Float (br.getu4float(segmentOffSet));
			  else if(fieldType == 7) // double
			 	return new Double(br.getu8double(segmentOffSet));
		  	else if (fieldSize == 8)
			        return new Long(br.getu8d(segmentOffSet));
		 	else if (fieldSize == 4)
				return new Long(br.getu4d(segmentOffSet));
			else if (fieldSize == 2)
			  	return new Integer((int)br.getu2d(segmentOffSet));
			else
				return new Integer(br.getu1d(segmentOffSet));
				
		  }
		  segmentOffSet += fieldSize;
		}
		
		return null;
	}

  public ArrayList getObjectIDByNameRegex(String name){
  	ArrayList classIndexes = getClassIndexFromNameRegex(name);
  	if(classIndexes==null || classIndexes.size()<=0)
	  	return null;
	ArrayList ids = new ArrayList();
 	Iterator it = objectMap.entrySet().iterator();
 	while (it.hasNext()) {
		Map.Entry pair = (Map.Entry)it.next();
		// The value is compared both with each class index, which matches the class record itself,
		// and with the class recorded for the object, which matches its instances.
		long i = ((Long)pair.getValue()).longValue();
		Iterator itci = classIndexes.iterator();
		while(itci.hasNext()){
			int classIndex = ((Integer)itci.next()).intValue();
			if(i==classIndex){
				Object ID =  pair.getKey();
				// Keys can be Integer or Long and are always returned as Long.
				if(ID instanceof Integer){
					ids.add(new Long(((Integer)ID).longValue()));
				}else{
					ids.add((Long)ID);
				}
			}else{
                                try{
					if(((Integer)instanceClassIndexArray.get((int)i)).intValue()==classIndex){
						Object ID =  pair.getKey();
						if(ID instanceof Integer){
							ids.add(new Long(((Integer)ID).longValue()));
						}else{
							ids.add((Long)ID);
						}
					}
                                 }catch(Exception ex){
                                     // A failed lookup for one entry is printed and the scan goes
                                     // on with the rest.
                                     ex.printStackTrace();
                                 }
			}
		}
 	
	}
	// No match gives null, not an empty list.
	if(ids.size()>0)
		return ids;
	else
		return null;

  }

 public ArrayList<Integer> getClassIndexFromNameRegex(String className){
 	ArrayList<Integer> r = new ArrayList();
 	
 	// The argument is a regular expression, and matches() requires the whole name to match. A
 	// malformed pattern throws PatternSyntaxException.
 	Pattern pattern= Pattern.compile(className);
 	for(String name : classNameMap.keySet()){
 		// match class names with / as the package separator
 		String c = name.replace('.','/');
 		if(pattern.matcher(c).matches()){
 			System.out.println("MATCH:" + c);
	 		// The lookup uses the converted name, and a null result is skipped.
	 		Integer index = classNameMap.get(c);
 			if(index!=null){
				r.add(index);
 			}
 		}
 	}
 	
 	// Callers get null rather than an empty list when nothing matches.
 	if(r.size()>0)
 		return r;
 	else
 		return null;
 }

}
