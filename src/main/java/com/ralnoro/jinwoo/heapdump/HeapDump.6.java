package com.ralnoro.jinwoo.heapdump;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class HeapDump {
	public boolean showAsString = true;
	HashMap instanceClassIndexArray = new HashMap(); // object index --> class index (for a class: its super class index)
	HashMap referenceArray = new HashMap();// index --> array(refer to=index, refer to=index, ..); 
	ArrayList stringArray = new ArrayList();
	HashMap classSerialNumberArray = new HashMap();
	HashMap fileOffsetArray = null;
	
	HashMap<Long,StackFrame> stackFrameMap = new HashMap<Long,StackFrame>();
	HashMap<Long,StackTrace> stackTraceMap = new HashMap<Long,StackTrace>();
	
	ArrayList<RootThreadObject> rootThreadObjects = new ArrayList<RootThreadObject>();
	
	private int nClassDump =0;
	private long nInstanceDump =0;
	private long nDump=0;
	private long nObjectArrayDump = 0;
	private long nPrimitiveArrayDump = 0;
	
	private int[] classInstanceSize =null;
	private short[][] classInstanceReferenceOffset =null;
	
	boolean debug = false;
    BufferedFileReader br;

	short[] tempShort;

	public FrameRecord getStackFrameRecord(long ID) throws Exception{
		StackFrame sf = stackFrameMap.get(ID);
		if(sf==null) return null;
		
		Object classIndex = classSerialNumberArray.get(sf.classSerialNumber);
		String className = null;
		if(classIndex!=null) 
			className = this.getClassName((Integer)classIndex);
		String methodName = getString(sf.methodNameStringID);
		String sourceFileName = getString(sf.sourceFileNameStringID);
		
		FrameRecord frame = new FrameRecord(className, methodName, sourceFileName, sf.lineNumber,getString(sf.methodSignatureStringID));

		return frame;
	}
	
	public ArrayList<ThreadDump> getThreadDump(){
		ArrayList<ThreadDump> threads = new ArrayList<ThreadDump>();
		for(RootThreadObject rto: rootThreadObjects){
			try {
				Object tid = this.getField(rto.threadObjectID, "tid");
				// Primitive fields come back as Long; any other result throws and that thread is
				// skipped by the catch below.
				long sid = (Long) tid;
				tid = this.getField(rto.threadObjectID, "priority");
				long pri = (Long) tid;
				tid = this.getField(rto.threadObjectID, "daemon");
				// daemon is a one-byte boolean, so only the value 1 means true.
				boolean daemon = (Long)tid == 1;
				tid = this.getField(rto.threadObjectID, "threadStatus");
				long state = (Long)tid;
				tid = this.getField(rto.threadObjectID, "name");
				String threadName=null;
				// name holds an object ID; its content is either a String already or a field list
				// whose "value" field points at the character data.
				if(tid instanceof Number){
					Object name = this.getContent((Long)tid);
					if(name instanceof String)
						threadName = (String) name;
					else if(name instanceof ArrayList){
						ArrayList<FieldDump> fda = (ArrayList<FieldDump>) name;
						for(FieldDump fieldDump: fda){
							if(fieldDump.name.equals("value") && (fieldDump.value instanceof Long)){
								tid = this.getContentFromID((Long) fieldDump.value);
								threadName =(String) tid;
							}
						}
					}
				}
				
				ArrayList<ThreadDump> stackTrace =this.getStackTrace(rto.threadSerialNumber);
				threads.add(new ThreadDump(threadName, (int)pri, sid, daemon, (int)state, stackTrace));
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}

		// Callers get null, not an empty list, when no thread could be read.
		if(threads.size()>0)
			return threads;
		else 
			return null;
	}

	public void printThreads() throws Exception{
		this.getThreadDump();
		
		for(RootThreadObject rto: rootThreadObjects){
			System.out.println(rto);
			System.out.println("Thread Object : " + getObjectNameFromID(rto.threadObjectID));
			Object tid = this.getField(rto.threadObjectID, "tid");
			System.out.println("tid:" + tid);
			tid = this.getField(rto.threadObjectID, "priority");
			System.out.println("pri:" + tid);
			tid = this.getField(rto.threadObjectID, "stackSize");
			System.out.println("stackSize:" + tid);
			tid = this.getField(rto.threadObjectID, "daemon");
			System.out.println("daemon:" + tid);
			tid = this.getField(rto.threadObjectID, "threadStatus");
			System.out.println("status:" + tid);
			tid = this.getField(rto.threadObjectID, "target");
			System.out.println("target:" + tid);
			tid = this.getField(rto.threadObjectID, "name");
			if(tid instanceof Number){
				System.out.print("====Thread name is ");
				this.printContent((Long)tid);
			}else{
				System.out.print("====Thread name : " + tid);
			}
			
			printStackTrace(rto.threadSerialNumber);
		}
	}
	
	public void printStackTrace() throws Exception{
		Set<Long> keySet = stackTraceMap.keySet();
		for(Long id: keySet){
			printStackTrace(id);
		}
	}
	
	public void printStackTrace(long threadSerialNumber) throws Exception{
			StackTrace st = stackTraceMap.get(threadSerialNumber);
			if(st==null) return;
			
			if(st.getnFrames()>0){
				long frameNumber=0;
				for(long id :  st.stackFrameIDs){
					printStackFrame(id);
					// Local roots are keyed by the frame's position in the trace, starting at 0.
					ArrayList<Long> locals = st.threadLocalObjects.get(frameNumber);
					if(locals!=null && locals.size()>0){
						for(long objectID: locals){
							this.getObjectNameFromID(objectID);
						}
					}
					frameNumber++;
				}
			}
	}

	private void addInstance(long oid, long cid, long size, long offset, long off) throws Exception{
		long cIndex = getObjectIndex(cid);
		long oIndex = getObjectIndex(oid);
		// The index may already exist because an earlier object referred to this ID; it is reused
		// so both records point to the same slot.
		if(oIndex < 0){
			oIndex = nDump;
			setObjectIndex(oid,oIndex);
			nDump++;
		}
		
		// fileOffsetArray starts null and must be created before any instance is added.
		fileOffsetArray.put((int)oIndex, off);
		instanceClassIndexArray.put((int)oIndex, (int)cIndex);
		this.addReferenceArray(oIndex, cIndex, offset);
	}

	private void addReferenceArray(long instanceIndex, long classIndex, long offset) throws Exception {
		short[] ref = classInstanceReferenceOffset[(int)classIndex];
		if(ref == null || ref.length ==0){
			referenceArray.put((int)instanceIndex, null);
		}
		else{
			int[] references = new int[ref.length];
			int idx =0;
			for(int i=0;i<ref.length;i++){
				// Masking reads the stored short as unsigned, so values up to 65535 stay positive.
				int o = (int)(ref[i] & 0xFFFF);
				long id = br.getIDd(offset + o);
				// A zero ID is a null reference and gets no entry, so the array may end up shorter
				// than the field list.
				if(id != 0){
					long index = getObjectIndex(id);
					if(index >= 0){
						references[idx++] = (int)index;
					}
					else{
						// A referenced object that has no index yet gets the next free one now;
						// addInstance later reuses it when its own record is read.
						references[idx++] = (int)nDump;
						setObjectIndex(id, nDump);
						nDump++;
					}
				}
			}
			// Instances with only null references get no map entry at all; no reference fields
			// store an explicit null.
			if(idx!=0){
				if(idx == ref.length){
					referenceArray.put((int)instanceIndex, references);
				}
				else{
					int[] r = new int[idx];
					System.arraycopy(references, 0, r, 0, idx);
					referenceArray.put((int)instanceIndex, r);
				}
			}
		}
	}

	public long countRecordDirectORG(long offset) throws Exception {
		int tag = br.getu1d(offset);
		// Record header is a 1-byte tag, a 4-byte time and a 4-byte body length, so the body
		// starts at offset + 9 and size counts only the body.
		long size = br.getu4d(offset + 5);
		
		if (tag == 2) {
			if(debug) System.out.println("Load class");
			this.nClassDump++;
			loadClass(offset + 9,  size);
		}
		else if(tag==1){
			if(debug) System.out.println("STRING");
			loadString(offset+9, size);
		}
		else if(tag == 3){
			if(debug) System.out.println("Unload class");
		}
		else if(tag == 7){
			if(debug) System.out.println("Summary");
		}
		else if(tag == 13){
			if(debug) System.out.println("CPU SAMPLES");
		}
		else if(tag == 44){
			if(debug) System.out.println("HEAP DUMP END");
		}
		else if(tag == 4){
			if(debug) System.out.println("STACK FRAME");
		}
		else if(tag == 5){
			if(debug) System.out.println("STACK TRACE");
		}
		else if(tag == 6){
			System.out.println("ALLOC SITES");
		}
		else if(tag == 28){
			if(debug) System.out.println("HEAP DUMP SEG");
		}
		else if(tag == 12){
			if(debug) System.out.println("HEAP DUMP");
		}
		else{
			if(debug) System.out.println("other 0x" + Long.toHexString(tag));
		}
		
		if(tag == 28 || tag == 12){
			long segmentOffSet = offset + 9;
			System.out.println("Heap Dump Segment:" + new Date());
			// Walks the sub-records packed inside one heap dump body; each branch must advance by
			// the exact sub-record length or every later sub-record is misread.
			while(segmentOffSet < offset + 9 + size){
				int sTag = br.getu1d(segmentOffSet);
				if(sTag == 0xFF){
					if(debug) System.out.println("Root Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize;					
				}
				else if(sTag == 0x01){
					if(debug) System.out.println("JNI G Dump : " + segmentOffSet);
					// JNI global root: tag, object ID and global ref ID, so 1 + 2 IDs.
					segmentOffSet += 1 + br.idSize *2;					
				}
				else if(sTag == 0x02){
					if(debug) System.out.println("JNI L Dump : " + segmentOffSet);
					// Tag, ID and two 4-byte serials give 9 + idSize; Java frame roots (0x03) and
					// thread object roots (0x08) share this length.
					segmentOffSet += 9 + br.idSize;					
				}
				else if(sTag == 0x03){
					if(debug) System.out.println("Frame Dump : " + segmentOffSet);
					segmentOffSet += 9 + br.idSize;					
				}
				else if(sTag == 0x04){
					if(debug) System.out.println("Native Dump : " + segmentOffSet);
					// Tag, ID and one 4-byte serial give 5 + idSize.
					segmentOffSet += 5 + br.idSize;					
				}
				else if(sTag == 0x05){
					if(debug) System.out.println("Sticky Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize;					
				}
				else if(sTag == 0x06){
					if(debug) System.out.println("Thread Block Dump : " + segmentOffSet);
					segmentOffSet += 5 + br.idSize;					
				}
				else if(sTag == 0x07){
					if(debug) System.out.println("Monitor Dump : " + segmentOffSet);
					segmentOffSet += 1 + br.idSize;					
				}
				else if(sTag == 0x08){
					if(debug) System.out.println("Thread Object Dump : " + segmentOffSet);
					segmentOffSet += 9 + br.idSize;					
				}
				else if(sTag == 0x20){
					if(debug) System.out.println("Class Dump : " + segmentOffSet);
					// The class lookup arrays are created on the first class dump, before setClass
					// fills them.
					if(classInstanceSize == null) initializeClassArrays();
					
					segmentOffSet += 1;
					long cid = br.getIDd(segmentOffSet);
					// The super class ID follows the class ID and the 4-byte stack trace serial.
					long scid = br.getIDd(segmentOffSet + 4 + br.idSize);
					// Skips seven IDs plus the 4-byte serial up to the instance size; with idSize
					// 8 that is 60 bytes.
					segmentOffSet += 7 * br.idSize + 4;
					long instanceSize = br.getu4d(segmentOffSet);
					segmentOffSet += 4;
					int ncp = (int)br.getu2d(segmentOffSet);
					segmentOffSet += 2;
					// Constant pool entries are a 2-byte index, a type byte and a value sized by
					// that type.
					for(int i=0;i<ncp; i++){
						segmentOffSet += 2;
						int fieldType = br.getu1d(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						segmentOffSet += 1 + fieldSize;
					}
					int nstatic = (int)br.getu2d(segmentOffSet);
					segmentOffSet += 2;
					for(int i=0;i<nstatic; i++){
						segmentOffSet += br.idSize;
						int fieldType = br.getu1d(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						segmentOffSet += 1 + fieldSize;
					}
					int ninstance = (int)br.getu2d(segmentOffSet);
					segmentOffSet += 2;
					short[] refs = null;
					int ref=0;
					// collect the positions of object-typed instance fields
					for(int i=0;i<ninstance; i++){
						// Instance field entries hold only a name ID and a type byte; type 0x02 is
						// an object reference.
						int id = br.getu1d(segmentOffSet + br.idSize);
						if(id == 0x02){
							// tempShort must hold at least as many entries as the largest class
							// has reference fields.
							tempShort[ref++] = (short)i;
						}
						segmentOffSet += br.idSize + 1;
					}
					short[] r = null;
					if(ref>0){
						r = new short[ref];
						System.arraycopy(tempShort, 0, r, 0, ref);
					}
					
					setClass(cid, scid, instanceSize, r, null, 0L, 0L);
				}
				else if(sTag == 0x21){
					if(debug) System.out.println("Instance Dump : " + segmentOffSet);
					// The 4-byte data length sits after the tag, the object ID, the serial and the
					// class ID; with idSize 8 it is at +21 and the record spans 25 + iLength
					// bytes.
					long iLength = br.getu4d(segmentOffSet + (1 + 4 + 2 * br.idSize));
					segmentOffSet += 9 + 2 * br.idSize + iLength;
					this.nInstanceDump++;
				}
				else if(sTag == 0x22){
					if(debug) System.out.println("Object Array Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + br.idSize;
					int nElement = (int)br.getu4d(segmentOffSet);
					// Skips the element count, the array class ID and one ID per element.
					segmentOffSet += 4 + br.idSize + nElement * br.idSize;
					this.nObjectArrayDump++;
				}
				else if(sTag == 0x23){
					if(debug) System.out.println("Primitive Array Dump : " + segmentOffSet);
					segmentOffSet += 1 + 4 + br.idSize;
					int nElement = (int)br.getu4d(segmentOffSet);
					segmentOffSet += 4;
					int fieldType = br.getu1d(segmentOffSet);
					// Element width comes from the type byte, e.g. 10 ints of 4 bytes skip 40
					// bytes.
					segmentOffSet += 1 +(nElement * br.getSize(fieldType));
					this.nPrimitiveArrayDump++;
				}
			}
		}
		
		return size;
	}

	private Object getClassField(int classIndex, long offset, String fieldName) throws Exception {
		String name = getObjectName(classIndex);
		System.out.print("Class : " + name);
		this.printSuperClasses(classIndex);
		System.out.println("Instance Size : " + this.getInstanceSize(classIndex));
		// From the sub-record tag, 9 + 7 IDs covers tag, class ID, serial, six more IDs and the
		// instance size, landing on the constant pool count.
		long segmentOffSet = offset + 7 * br.idSize + 9;
		int ncp = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		if (ncp>0) System.out.print("Constant Pool : ");
		for (int i = 0; i < ncp; i++) {
			segmentOffSet += 2;
			int fieldType = br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += 1 + fieldSize;
		}
		int nstatic = (int)br.getu2d(segmentOffSet);
		if (nstatic>0) System.out.print("static field : ");;
		segmentOffSet += 2;
		for (int i = 0; i < nstatic; i++) {
			long sid = br.getIDd(segmentOffSet);
			int sindex = (int)getStringIndex(sid);
			String sname = (String)stringArray.get(sindex);
			segmentOffSet += br.idSize;
			int fieldType = br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += 1;
			// Stops at the first static field whose name matches; reference fields return the raw
			// object ID.
			if(fieldName.compareTo(sname) == 0){
				if(fieldType == 2){
					long id =  br.getIDd(segmentOffSet);
					return id;
				}
				else{
					long value ;
					if(fieldSize == 8){
						value =  br.getu8d(segmentOffSet);
					}
					else if(fieldSize == 4){
						 value =  br.getu4d(segmentOffSet);
					}
					else if(fieldSize == 2){
						 value =  br.getu2d(segmentOffSet);
					}
					else{
						value =  br.getu1d(segmentOffSet);
					}
					return value;
				}
			}
			segmentOffSet += fieldSize;
		}
		return null;
	}

	private Object getInstanceField(long instanceIndex, long instanceOffset, String fieldName) throws Exception {
		long segmentOffSet = instanceOffset;
		getObjectName(instanceIndex);
		// Skips tag, object ID, serial, class ID and data length to reach the first field value.
		segmentOffSet += 9 + br.idSize*2;
		int classIndex = ((Integer)instanceClassIndexArray.get((int)instanceIndex)).intValue();
		return getInstanceFieldValue(segmentOffSet, classIndex, fieldName);
	}

	private Object getInstanceFieldJavaObjectOLD(long instanceIndex, long instanceOffset, String fieldName) throws Exception {
		long segmentOffSet = instanceOffset;
		String name = getObjectName(instanceIndex);
		System.out.println("Instance : " + name);
		segmentOffSet += 9 + br.idSize*2;
		int classIndex = ((Integer)instanceClassIndexArray.get((int)instanceIndex)).intValue();
		return getInstanceFieldObject(segmentOffSet, classIndex, fieldName);
	}

	private Object getInstanceFieldValue(long instanceFieldOffset, long classIndex, String fieldName) throws Exception {
		// Only the low 32 bits of the stored offset are used as the file position.
		long classOffset = (Long)fileOffsetArray.get((int)classIndex) & 0xFFFFFFFFL;
		long segmentOffSet = classOffset + 7 * br.idSize + 9;
		int ncp = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		for (int i = 0; i < ncp; i++) {
			segmentOffSet += 2;
			int fieldType = br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += 1 + fieldSize;
		}
		int nstatic = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		for (int i = 0; i < nstatic; i++) {
			segmentOffSet += br.idSize;
			int fieldType = br.getu1d(segmentOffSet);
			int fieldSize = br.getSize(fieldType);
			segmentOffSet += 1 + fieldSize;
		}
		int ninstance = (int)br.getu2d(segmentOffSet);
		segmentOffSet += 2;
		// Field values are stored in this class's declaration order, so instanceFieldOffset
		// advances by each field's width even when the name does not match.
		for (int i = 0; i < ninstance; i++) {
			long sid = br.getIDd(segmentOffSet);
			int fieldType = br.getu1d(segmentOffSet + br.idSize);
			int fieldSize = br.getSize(fieldType);
			String iname = getString(sid);
			if(fieldName.compareTo(iname) == 0){
				if(fieldType == 2){
					long value2 =  br.getIDd(instanceFieldOffset);
					return value2;
				}
				else{
					long value ;
					if(fieldSize == 8){
						value =  br.getu8d(instanceFieldOffset);
					}
					else if(fieldSize == 4){
						 value =  br.getu4d(instanceFieldOffset);
					}
					else if(fieldSize == 2){
						 value =  br.getu2d(instanceFieldOffset);
					}
					else{
						value =  br.getu1d(instanceFieldOffset);
					}
					return value;
				}
			}
			instanceFieldOffset += fieldSize;
			segmentOffSet += br.idSize + 1;
		}
		// continue the lookup in the super class
		int scindex = ((Integer)instanceClassIndexArray.get((int)classIndex)).intValue();
		// A negative stored super index ends the chain and the field is reported as not found.
		if(scindex >= 0){
			return getInstanceFieldValue(instanceFieldOffset, scindex, fieldName);
		}
		return null;
	}


	public Object getPrimitiveArrayOld(long segmentOffSet) throws Exception {
		long oID = br.getIDd(segmentOffSet + 1);
		long index = getObjectIndex(oID);
		segmentOffSet += 5 + br.idSize;
		int nElement = (int)br.getu4d(segmentOffSet);
		// Zero or negative element counts return null instead of an empty array.
		if(nElement<=0) return null;
		segmentOffSet += 4;
		int fieldType = br.getu1d(segmentOffSet);
		int fieldSize = br.getSize(fieldType);
		segmentOffSet += 1;
		long value = 0;
		long[] array = new long[nElement];
		for (int i = 0; i < nElement; i++) {
			if(fieldSize == 8){
				value =  br.getu8d(segmentOffSet);
				segmentOffSet += 8;
			}
			else if(fieldSize == 4){
				value =  br.getu4d(segmentOffSet);
				segmentOffSet += 4;
			}
			else if(fieldSize == 2){
				value =  br.getu2d(segmentOffSet);
				segmentOffSet += 2;
			}
			else{
				value =  br.getu1d(segmentOffSet);
				segmentOffSet += 1;
			}
			array[i] = value;
		}
		// Type codes: 4 boolean, 5 char, 6 float, 7 double, 8 byte, 9 short, 10 int, 11 long.
		switch(fieldType){
		case 10:
			int[] c = new int[array.length];
			for(int i=0;i<c.length;i++)
				c[i] = (int)array[i];
			return c;
		case 9:
			short[] c2 = new short[array.length];
			for(int i=0;i<c2.length;i++)
				c2[i] = (short)array[i];
			return c2;
		case 11:
			return array;
		case 8:
			byte[] c3 = new byte[array.length];
			for(int i=0;i<c3.length;i++)
				c3[i] = (byte)array[i];
			return c3;
		case 4:
			boolean[] c1 = new boolean[array.length];
			for(int i=0;i<c1.length;i++)
				c1[i] = array[i]!=0;
			return c1;
		case 6:
			float[] c5 = new float[array.length];
			for(int i=0;i<c5.length;i++)
				c5[i] = (float)array[i];
			return c5;
		case 7:
			double[] c6 = new double[array.length];
			for(int i=0;i<c6.length;i++)
				c6[i] = (double)array[i];
			return c6;
		case 5:
			char[] c7 = new char[array.length];
			for(int i=0;i<c7.length;i++)
				c7[i] = (char)array[i];
			// With showAsString set, char arrays are returned as a String instead of char[].
			if(this.showAsString)
				return new String(c7);
			else
				return c7;
		default:
			System.out.println("object is not expected in primitive array");
		}
		return null;
	}
}
