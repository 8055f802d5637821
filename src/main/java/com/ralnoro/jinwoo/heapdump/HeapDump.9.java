package com.ralnoro.jinwoo.heapdump;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

public class HeapDump {
	BufferedFileReader br;

	Map<String, String> systemProperties = null;
	
	ArrayList<Long> rootList = new ArrayList<Long>();
	
	/**
	 * Maps object index to class index.
	 */
	HashMap instanceClassIndexArray = new HashMap();
	/**
	 * Maps object index to an int[] of referenced object indexes.
	 */
	HashMap referenceArray = new HashMap();
	ArrayList stringArray = new ArrayList();
	HashMap fileOffsetArray = null;
	HashMap<Integer, Long> primitiveArrayobjectArraySizeTempMap = new HashMap<Integer, Long>();
	HashMap<Long, StackFrame> stackFrameMap = new HashMap<Long, StackFrame>();
	HashMap<Long, StackTrace> stackTraceMap = new HashMap<Long, StackTrace>();
	ArrayList<RootThreadObject> rootThreadObjects = new ArrayList<RootThreadObject>();
	private long nStringDump = 0;
	private long nInstanceDump = 0;
	private long nDump = 0;
	private long nObjectArrayDump = 0;
	private long nPrimitiveArrayDump = 0;

	/**
	 * Static, so it is shared by every HeapDump instance.
	 */
	private static int[] arrayClassIndex = { -1, -1, -1, -1, -1, -1, -1, -1 };
	private int[] classInstanceSize = null;
	private int[] classSize = null;
	long[] retained;
	boolean debug = false;

	LinkedHashMap objectMap;
	private LinkedHashMap stringMap;
	short[] tempShort;
	int root = 0;
	
	/**
	 * Indexes below classInstanceSize.length are treated as classes. For other indexes the size
	 * comes from the class's instance size, falling back to retained[index], and 0 when no class
	 * is mapped.
	 */
	public long getSizeMESS(int index) throws Exception {
		if (index>=classInstanceSize.length) {
			Object o = instanceClassIndexArray.get(index);
			if (o==null) {
				System.out.println("NO CLASS");
				return 0;
			}
			long cIndex = ((Integer)o).intValue();
			
			if (cIndex==-1) {
				System.out.println("NO CLASS -1");
				return 0;
			}
			
			long s = this.getInstanceSize((int)cIndex);
			if (s!=0)
				return br.idDouble+s;
			if (retained[index]==0)
				return br.idDouble;
			return retained[index];
		}
		return getClassSize(index);
	}

	/**
	 * Maps a string ID to its position in stringArray. The counter and the list grow together so
	 * the two stay aligned. Nothing is stored while stringMap is null.
	 */
	public void addStringMESS(long id,String s) {

		if (stringMap==null )
			return;
		if (debug) System.out.println("STRING ID:"+id);

		if (br.idSize == 8) {
			if (nStringDump <= 4294967295L) {
				stringMap.put(id, nStringDump);
			} else {
				stringMap.put(id, nStringDump);
			}
		} else {
			if (nStringDump < 4294967295L) {
				stringMap.put(id, nStringDump);
			} else {
				stringMap.put(id, nStringDump);
			}
		}
		nStringDump++;
		try {
		stringArray.add(s);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The fields start after the tag, two IDs and two u4 values: 1 + 2 * idSize + 8.
	 */
	private Object getInstanceFieldJavaObject(long instanceIndex, long instanceOffset, String fieldName) throws Exception {
		long segmentOffSet = instanceOffset;
		getObjectName(instanceIndex);
		int idSize = 0;

		idSize = br.idSize;
		segmentOffSet = instanceOffset + 1 + idSize * 2 + 4 + 4;
		long classIndex = (long) instanceClassIndexArray.get((int) instanceIndex);
		return getInstanceFieldObject(segmentOffSet, classIndex, fieldName);
	}

	/**
	 * Keeps the first index stored for an ID: if one exists it is returned unchanged, otherwise
	 * the new index is stored and null returned. Negative indexes are never stored.
	 */
	public Object setObjectIndex(long id, long index) {
		Object v = null;
		if (index >= 0) {
			if (br.idSize == 8) {
				v = objectMap.get(id);
				if (v != null) {
					return v;
				}
				objectMap.put(id, (int) index);
			} else {
				v = objectMap.get(id);
				if (v != null) {
					return v;
				}
				objectMap.put(id, (int) index);
			}
		}
		return null;
	}

	// parse record one by one directly
	public long parseRecordDirectORG(long offset, ParserTask task, long channelSize) throws Exception {
		int tag = br.getu1d(offset);

		long size = br.getu4d(offset + 5);
		if (tag == 0x2) {
			if (debug) System.out.println("Load class");
			this.loadClass(offset + 9, size);

		} else if (tag == 0x1) {
			if (debug) System.out.println("STRING");
			this.loadString(offset + 9, size);

		} else if (tag == 0x3) {
			if (debug)System.out.println("Unload class");
		} else if (tag == 0x7) {
			if (debug)System.out.println("Summary");
		} else if (tag == 0xd) {
			if (debug)System.out.println("CPU SAMPLES");
		} else if (tag == 0x2c) {
			if (debug)System.out.println("HEAP DUMP END");
		} else if (tag == 0x4) {
			long id = br.getIDd(offset + 9);
			long nameStringID = br.getIDd(offset + 9 + br.idSize);
			long signatureStringID = br.getIDd(offset + 9 + br.idSize * 2);
			long sourceStringID = br.getIDd(offset + 9 + br.idSize * 3);
			long classSerialNumber = br.getu4d(offset + 9 + br.idSize * 4);
			int lineNumber = (int) br.getu4d(offset + 9 + br.idSize * 4 + 4);
			this.stackFrameMap.put(id,
					new StackFrame(nameStringID, signatureStringID, sourceStringID, (int) classSerialNumber, lineNumber));
		} else if (tag == 0x5) {
			long stackTraceSerialNumber = br.getu4d(offset + 9);
			long threadSerialNumber = br.getu4d(offset + 9 + 4);
			long nFrames = br.getu4d(offset + 9 + 8);
			StackTrace stackTrace = new StackTrace(stackTraceSerialNumber);
			for (int i = 0; i < nFrames; i++) {
				long stackFrameID = br.getIDd(i * br.idSize + offset + 9 + 12);
				stackTrace.addStackFrame(stackFrameID);
			}
			// Keyed by thread serial, not by stack trace serial; the frame-root lookup depends on
			// this.
			this.stackTraceMap.put(threadSerialNumber, stackTrace);
		} 
		// HEAP_DUMP or HEAP_DUMP_SEGMENT
		if ((tag == 0x1c) || (tag == 0xc)) {
			long segmentOffSet = offset + 9;
			System.out.println("Heap Dump Segment:"+new Date());
			// The class arrays are set up lazily, before the first heap dump segment needs them.
			if (classInstanceSize ==null) 
				initializeClassArrays();
			// The record body ends at offset + 9 + size; every sub-record branch must advance
			// segmentOffSet past its own bytes.
			while (segmentOffSet < size + offset + 9) {
				
				task.update(segmentOffSet, br.channelSize);
				int sTag = br.getu1d(segmentOffSet);
				if (sTag == 0xff) {// ROOT_UNKNOWN
					if (debug) System.out.println("Root Dump : "+segmentOffSet);
					long r = br.getIDd(segmentOffSet + 1);
						System.out.println("Root Unknown Dump : "+r);
						if (!rootList.contains(r))
							rootList.add(r);
					segmentOffSet = segmentOffSet + 1 + br.idSize;
					root++;
				} else if (sTag == 0x1) {
					if (debug) System.out.println("JNI G Dump : "+segmentOffSet);
					root++;
					long r = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(r))
						rootList.add(r);
					System.out.println("JNI G Dump : "+r);
					System.out.println("JNI G REF ID : "+br.getIDd(segmentOffSet + 1 + br.idSize));
					segmentOffSet = segmentOffSet + 1 + br.idSize * 2;
					
				} else if ((sTag == 0x3) || (sTag== 0x2)) {
					// frame roots: object ID, thread serial number, frame number
					root++;	
					long objectID = br.getIDd(segmentOffSet + 1);
					
					if (!rootList.contains(objectID))
						rootList.add(objectID);
					long threadSerialNumber = br.getu4d(segmentOffSet + br.idSize + 1);
					long frameNumber = br.getu4d(segmentOffSet + br.idSize + 1 + 4);
					// stackTraceMap is keyed by thread serial number, so frame roots attach only
					// if that thread's STACK TRACE record was parsed earlier in the file.
					StackTrace st = stackTraceMap.get(threadSerialNumber);
					if (st != null)
						st.addThreadLocalObject(frameNumber, objectID);
					if (debug) System.out.println("Frame Dump : "+segmentOffSet);
					segmentOffSet = segmentOffSet + 1 + br.idSize + 4 + 4;
				} else if (sTag == 0x4) {
					if (debug) System.out.println("Native Dump : "+segmentOffSet);
					long r = br.getIDd(segmentOffSet + 1);
					
					if (!rootList.contains(r))
						rootList.add(r);
					System.out.println("NATIVE Dump : "+r);

					segmentOffSet = segmentOffSet + 1 + br.idSize + 4;
					root++;
				} else if (sTag == 0x5) {
					root++;
					if (debug) System.out.println("Sticky Dump : "+segmentOffSet);
					long r = br.getIDd(segmentOffSet + 1);
					
					if (!rootList.contains(r))
						rootList.add(r);
					segmentOffSet = segmentOffSet + 1 + br.idSize;
				} else if (sTag == 0x6) {
					root++;
					long r = br.getIDd(segmentOffSet + 1);
					
					if (!rootList.contains(r))
						rootList.add(r);
					System.out.println("Thread Block Dump : "+r);

					if (debug) System.out.println("Thread Block Dump : "+segmentOffSet);
					segmentOffSet = segmentOffSet + 1 + br.idSize + 4;
				} else if (sTag == 0x7) {
					root++;
					long r = br.getIDd(segmentOffSet + 1);
					
					if (!rootList.contains(r))
						rootList.add(r);
					System.out.println("Monitor Dump : "+r);

					if (debug) System.out.println("Monitor Dump : "+segmentOffSet);
					segmentOffSet = segmentOffSet + 1 + br.idSize;
				} else if (sTag == 0x8) {
					root++;
					if (debug) System.out.println("Thread Object Dump : "+segmentOffSet);
					long threadObjectID = br.getID(segmentOffSet + 1);
					if (!rootList.contains(threadObjectID))
						rootList.add(threadObjectID);
					System.out.println("Root thread object ID:" + threadObjectID);

					long threadSerialNumber = br.getu4d(segmentOffSet + 1 + br.idSize);
					long stackTraceSerialNumber = br.getu4d(segmentOffSet + 1 + br.idSize + 4);
					segmentOffSet = segmentOffSet + 1 + br.idSize + 4 + 4;
					rootThreadObjects.add(new RootThreadObject(threadObjectID, threadSerialNumber, stackTraceSerialNumber));
					
				} else if (sTag == 0x20) {
					long classSize=0;
					if (debug) System.out.println("Class Dump : "+segmentOffSet);
					long off = segmentOffSet;
					segmentOffSet++;
					long cid = br.getIDd(segmentOffSet);
					// The super class ID follows the class ID and the u4 stack trace serial.
					long scid = br.getIDd(segmentOffSet + 4 + br.idSize);
					int o=0;
					long classLoaderid = br.getIDd(segmentOffSet + 4 + 2 * br.idSize);
					long signerid = br.getIDd(segmentOffSet + 4 + 3 * br.idSize);
					long protectionDomainid = br.getIDd(segmentOffSet + 4 + 4 * br.idSize);
					if (classLoaderid>0) o++;
					if (signerid>0) o++;
					if (protectionDomainid>0) o++;


					// Skips the seven IDs (class, super, loader, signers, protection domain, two
					// reserved) plus the u4 serial, landing on the u4 instance size.
					segmentOffSet = segmentOffSet + 7 * br.idSize + 4;
					long instanceSize = br.getu4d(segmentOffSet);
					
					segmentOffSet = segmentOffSet + 4;
					int t = 0;
					int ncpInt[]=null;
					int ncp = (int) br.getu2d(segmentOffSet);
					segmentOffSet = segmentOffSet + 2;
					if (ncp>0)
						ncpInt = new int[ncp];				
					
					for (int i = 0; i < ncp; i++) {
						// Each constant pool entry starts with a u2 pool index, which is skipped
						// to reach the type byte.
						segmentOffSet = segmentOffSet + 2;
						// constant pools
						int fieldType = br.getu1d(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						if (fieldType == 2) {
							long id = br.getIDd(segmentOffSet + 1);
							if (id==0) {
								segmentOffSet = segmentOffSet + fieldSize + 1;
								continue;
							}
							// A negative index means the ID is unseen. It gets the next dense
							// index nDump, so targets can be numbered before their own record is
							// read.
							long index = getObjectIndex(id);
							if (index < 0) {
								index = (int) nDump;
								setObjectIndex(id, index);
								nDump++;
							}
							ncpInt[t++]=(int) index;
						}
						segmentOffSet = segmentOffSet + fieldSize + 1;
						classSize = classSize + fieldSize + 2 + 1;
					}
					
					int n = 0;
					int ns[]=null;
					int nstatic = (int) br.getu2d(segmentOffSet);
					segmentOffSet = segmentOffSet + 2;
					if (nstatic>0) {
						ns = new int[nstatic];
					}
					for (int i = 0; i < nstatic; i++) {
						// Each static field starts with its name ID, skipped to reach the type
						// byte.
						segmentOffSet = segmentOffSet + br.idSize;
						int fieldType = br.getu1d(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						if (fieldType == 2) { // object
							long id = br.getIDd(segmentOffSet + 1);
							if (id==0) {
								segmentOffSet = segmentOffSet + fieldSize + 1;
								continue;
							}
							long index = getObjectIndex(id);
							if (index < 0) {
								index = (int) nDump;
								setObjectIndex(id, index);
								nDump++;
							}
							ns[n++] = (int) index;
						}
						segmentOffSet = segmentOffSet + fieldSize + 1;
						classSize = classSize + fieldSize + 1 + br.idSize;
					}
					int ninstance = (int) br.getu2d(segmentOffSet);
					segmentOffSet = segmentOffSet + 2;
					int ref=0;
					int instanceOffset=0;
					for (int i = 0; i < ninstance; i++) {
						// An instance field descriptor is a name ID followed by one type byte;
						// only type 2 (object) is a reference.
						int id = br.getu1d(segmentOffSet + br.idSize);
						if (id == 2) {
							// Records the byte offset of each reference field within the instance
							// data. instanceOffset sums the field sizes, so with an int then an
							// object field, the object is at offset 4.
							tempShort[ref++] = (short) (instanceOffset);
						}
						segmentOffSet = segmentOffSet + br.idSize + 1;
						classSize = classSize + br.idSize + 1;
						instanceOffset+=br.getSize(id);
					}
					int[] s = null;
					short[] r= null;
					if (ref>0){
						r=new short[ref];
						System.arraycopy(tempShort, 0, r, 0, ref);
					}
					
					
					// The reference list is laid out as constant pool refs, then static refs, then
					// loader, signers and protection domain, in that order. Zero IDs are null and
					// are left out.
					if (n+t+o>0) {    
						s = new int[n+t+o];
						if (t>0)
							System.arraycopy(ncpInt, 0, s, 0, t);
						if (n>0)
							System.arraycopy(ns, 0, s, t, n);
						
						if (o>0) {
							int c=0;
							if (classLoaderid>0) {
								long index = getObjectIndex(classLoaderid);
								if (index < 0) {
									index = (int) nDump;
									setObjectIndex(classLoaderid, index);
									nDump++;
								}
								s[n+t+c]=(int)index;
								c++;
							}
							if (signerid>0) {
								long index = getObjectIndex(signerid);
								if (index < 0) {
									index = (int) nDump;
									setObjectIndex(signerid, index);
									nDump++;
								}
								s[n+t+c]=(int)index;
								c++;
								}
							if (protectionDomainid>0) {
								long index = getObjectIndex(protectionDomainid);
								if (index < 0) {
									index = (int) nDump;
									setObjectIndex(protectionDomainid, index);
									nDump++;
								}
								s[n+t+c]=(int)index;
								c++;
							}
							
						}
					}

					// The stored size adds the fixed header bytes to the per-entry bytes counted
					// above.
					setClass(cid, scid, instanceSize,r,s, off,classSize + 7 * br.idSize + 9+4+1);
					
				} else if (sTag == 0x21) {
					long off = segmentOffSet;
					if (debug) System.out.println("Instance Dump : "+segmentOffSet);
					nInstanceDump++;
					long oID = br.getIDd(segmentOffSet + 1);
					// Instance dump layout: tag, object ID, u4 stack serial, class ID, u4 data
					// length, then the field data.
					long cID = br.getIDd(segmentOffSet + 5 + br.idSize);
					long iLength = br.getu4d(segmentOffSet + 5 + br.idSize * 2);
					this.addInstance(oID, cID, iLength, segmentOffSet + 9 + br.idSize * 2,off);
					// Skips the whole record: 1 + 4 + 4 header bytes, two IDs, and iLength data
					// bytes.
					segmentOffSet = segmentOffSet + iLength + 9 + br.idSize * 2;
				} else if (sTag == 0x22) {
					long off = segmentOffSet;
					if (debug) System.out.println("Object Array Dump : "+segmentOffSet);
					long oID = br.getIDd(segmentOffSet + 1);
					// The class ID comes after the object ID, the u4 stack serial and the u4
					// element count.
					long cID = br.getIDd(segmentOffSet + 9 + br.idSize);
					long index = getObjectIndex(oID);
					long cIndex = getObjectIndex(cID);
					if (index < 0) {
						index = nDump;
						setObjectIndex(oID, nDump);
						nDump++;
					}
					instanceClassIndexArray.put((int) index, (int)cIndex);
					fileOffsetArray.put((int) index, (off));
					segmentOffSet = segmentOffSet + 5 + br.idSize;
					int nElement = (int) br.getu4d(segmentOffSet);
					// Skips the element count and the class ID to reach the first element ID.
					segmentOffSet = segmentOffSet + 4 + br.idSize;
					if (nElement > 0) {
						primitiveArrayobjectArraySizeTempMap.put((int) index,
								(long) ((long) nElement * br.idSize + br.idSize + 8));
						int refInt[] = new int[nElement];
						int t=0;
						for (int i = 0; i < nElement; i++) {
							long id = br.getIDd(segmentOffSet);
							if (id > 0) {
								long eIndex = getObjectIndex(id);
								if (eIndex < 0) {
									eIndex = (int) nDump;
									setObjectIndex(id, eIndex);
									nDump++;
								}
								refInt[t++] = (int) eIndex;
							}
							segmentOffSet = segmentOffSet + br.idSize;
						}
						if (t>0) {
							// Null elements are skipped, so the array is trimmed when fewer than
							// nElement references were found.
							if (t<nElement) {
								int refInt2[] = new int[t];
								System.arraycopy(refInt, 0, refInt2, 0, t);
								referenceArray.put((int) index, refInt2);
							}
							else {
								referenceArray.put((int) index, refInt);
							}
						}
					}
					nObjectArrayDump++;
					
				} else if (sTag == 0x23) {
					long off = segmentOffSet;
					if (debug) System.out.println("Primitive Array Dump : "+segmentOffSet);
					long oID = br.getIDd(segmentOffSet + 1);
					
					if (oID==26866911720L) {
						System.out.println("Found "+oID);
					}
					
					long index = getObjectIndex(oID);
					if (index < 0) {
						index = nDump;
						setObjectIndex(oID, nDump);
						nDump++;
					}
					fileOffsetArray.put((int) index, (off));
					segmentOffSet = segmentOffSet + 5 + br.idSize;
					int nElement = (int) br.getu4d(segmentOffSet);

					segmentOffSet = segmentOffSet + 4;
					int fieldType = br.getu1d(segmentOffSet);
					if ((fieldType > 2) && (fieldType < 12)) {
						// Element types 4 to 11 map to the eight slots of arrayClassIndex.
						instanceClassIndexArray.put((int) index, (arrayClassIndex[fieldType - 4]));
					}
					long fSize = nElement * br.getSize(fieldType);
					segmentOffSet = segmentOffSet + 1 + fSize;
					
					if (fSize>0)
						primitiveArrayobjectArraySizeTempMap.put((int) index, (long) (fSize + br.idSize + 8));

					
					nPrimitiveArrayDump++;
				} else {
					System.out.println("Invalid tag : 0x" + Long.toHexString(sTag));
				}
			}
			return size;
			
		} else {
			return size;
		}
	}

	/**
	 * If loading the properties fails, the error is logged and the retained size and display still
	 * run.
	 */
	private void loadSystemPropertiesThenShow(long offset, Main main, WorkerStateEvent e) {
		try {
			systemProperties = getSystemProperties();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		launchRetainedSize(offset, main);
		main.displayHeapDump(this);
	}

	private static void closeProgress(ProgressBar bar, Stage stage,WorkerStateEvent e) {
		// Unbinds first so the bar stops following the finished task's progress.
		bar.progressProperty().unbind();
		stage.hide();

	}

}
