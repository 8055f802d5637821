package com.ralnoro.jinwoo.heapdump;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javafx.concurrent.Task;
import javafx.scene.control.TextArea;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.JFrame;

public class HeapDump {
	HashMap instanceClassIndexArray = new HashMap();
    HashMap referenceArray = new HashMap();
    HashMap fileOffsetArray = null;
	OffsetFile locationIndex = null;
	
	private long nStringDump = 0;
	private int  nClassDump = 0;
	private long nInstanceDump = 0;
	private long nObjectArrayDump = 0;
	private long nPrimitiveArrayDump = 0;
    private int[] classInstanceSize = null;
    private int[] classSize = null;
    private short[][] classInstanceReferenceOffset = null;

	boolean debug = false;
	BufferedFileReader br;
	static String fileName = "C:\\dev\\heapdump\\heapdump-localVariable.hprof";

    
    /**
     * Reads the top-level record at offset. Of the heap dump sub-records only class dumps are
     * stored, through setClass; the others are only stepped over.
     */
    public long skipRecordDONOTUSE(long offset) throws Exception {
         int tag = br.getu1(offset);
         long size = br.getu4(offset + 5);
         if( tag == 0x2 ) {
             if( debug ) {
                 System.out.println("Load class");
             }
         } else if( tag == 0x1 ) {
            if(debug) {
         	    System.out.println("STRING");
            }
         } else if( tag == 0x3 ) {
             if( debug ) {
         	    System.out.println("Unload class");
             }
         } else if( tag == 0x7 ) {
             if( debug ) {
         	    System.out.println("Summary");
             }
         } else if( tag == 0xD ) {
             if( debug ) {
         	    System.out.println("CPU SAMPLES");
             }
         } else if( tag == 0x2C ) {
             System.out.println("HEAP DUMP END");
         } else if( tag == 0x4 ) {
             if( debug ) {
         	    System.out.println("STACK FRAME");
             }
         } else if( tag == 0x5 ) {
             if( debug ) {
         	    System.out.println("STACK TRACE");
             }
         } else if( tag == 0x6 )
         	System.out.println("ALLOC SITES");
         else if( tag == 0x1C ) {
        	 System.out.println("HEAP DUMP SEG");
         }
         else if( tag == 0xC ) {
        	 System.out.println("HEAP DUMP");
         }
         else {
             if( debug ) {
                 System.out.println("other 0x" + Long.toHexString(tag));
             }
         }
         // Only heap dump records (0x0C and 0x1C) are walked below; every other record is left for
         // the caller to step over using the returned length.
         if(tag == 0x1C || tag == 0xC) {
             // skip record
        	 long segmentOffSet = offset + 9;
        	 System.out.println("Heap Dump Segment");
        	 while(segmentOffSet < (size + offset + 9)) {
	         int sTag = br.getu1(segmentOffSet);
	         if(sTag == 0xFF) {
	            if(debug) {
	                System.out.println("Root Dump : " + segmentOffSet);
	            }
	            segmentOffSet+= 1 + br.idSize;
	            continue;	            
	         } else if(sTag == 0x1) {
	            if(debug) {
	        	    System.out.println("JNI G Dump : " + segmentOffSet);
	            }
	            segmentOffSet += 1 + (br.idSize * 2);
	            continue;	            
	         } else if(sTag == 0x02) {
	            if(debug) {
	        	    System.out.println("JNI L Dump : " + segmentOffSet);
	            }
		        // JNI local and frame roots hold an id and two 4-byte fields, 1 + idSize + 8 bytes
		        // in all.
		        segmentOffSet += 9 + br.idSize;	
		        continue;	            
	         } else if(sTag == 0x03) {
	            if(debug) {
	        	    System.out.println("Frame Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 9 + br.idSize;	
		        continue;	            
	         } else if(sTag == 0x04) {
	            if(debug) {
				    System.out.println("Native Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 5 + br.idSize;	
		        continue;	            
	         } else if(sTag == 0x05) {
	            if(debug) {
			        System.out.println("Sticky Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 1 + br.idSize;	        
		        continue;	            
	         } else if(sTag == 0x06) {
	            if(debug) {
			        System.out.println("Thread Block Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 5 + br.idSize;	        	
		        continue;	            
	         } else if(sTag == 0x07) {
	            if(debug) {
			        System.out.println("Monitor Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 1 + br.idSize;	        	
		        continue;	            
	         } else if(sTag == 0x08) {
 	            if(debug) {
		            System.out.println("Thread Object Dump : " + segmentOffSet);
	            }
		        segmentOffSet += 9 + br.idSize;
		        continue;	            
	         } else if(sTag == 0x20) {  // Class Dump
	            if(debug) {
		            System.out.println("Class Dump : " + segmentOffSet);
	            }
	        	// The class arrays are built on the first class dump seen, sized from nClassDump.
	        	if(classInstanceSize == null) {
	        	    initializeClassArrays();
	        	}
		        segmentOffSet += 1;
		        long cid = br.getID(segmentOffSet);
		        // The superclass id follows the class id and a 4-byte stack trace serial, hence
		        // the idSize + 4 step.
		        long scid = br.getID((int)segmentOffSet + 4+ br.idSize);

		        // Skips the rest of the class dump header up to the instance size. That is the
		        // class id, a 4-byte serial and six more ids (superclass, loader, signers,
		        // protection domain and two reserved), so 7 ids plus 4 bytes. With 8-byte ids that
		        // is 60 bytes.
		        segmentOffSet += (7* br.idSize + 4);
		        long instanceSize = br.getu4(segmentOffSet);
		        
		        segmentOffSet += 4;
		        int ncp = (int)br.getu2(segmentOffSet);

		        // jump constant pool
		        segmentOffSet += 2;
		        // Each constant pool entry is a 2-byte index, a 1-byte type and a value whose
		        // width getSize gives for that type. The index is stepped over first, then the
		        // type byte plus the value.
		        for(int i = 0; i < ncp; i++) {
			      segmentOffSet += 2;
			      int fieldType = (int)br.getu1(segmentOffSet);
			      int fieldSize = br.getSize(fieldType);
			        
			      segmentOffSet += fieldSize + 1;
		        }
		       // jump static fields
		        int nstatic = (int)br.getu2(segmentOffSet);
		        // jump nStatic
		        segmentOffSet += 2;
		        // Static field entries start with a name id instead of a 2-byte index; otherwise
		        // they are laid out like constant pool entries.
		        for(int i = 0; i < nstatic; i++) {
			      segmentOffSet += br.idSize;
			      int fieldType = (int)br.getu1(segmentOffSet);
			      int fieldSize = br.getSize(fieldType);
			        
			      segmentOffSet += fieldSize +1;
		        }
		        int ninstance = (int)br.getu2(segmentOffSet);
		        // jump instance field descriptor
		        segmentOffSet += 2;
		        short[] refs = null; 
		        int refCount = 0;
		        // Instance field descriptors carry no value, only a name id and a type byte, so
		        // each takes idSize + 1 bytes.
		        for(int i = 0; i < ninstance; i++) {
				      br.getu1(segmentOffSet + br.idSize);
				      segmentOffSet += br.idSize + 1;	
		        }
		        short[] classRefs = null;
		        if(refCount > 0) {
		        	classRefs = new short[refCount];
		        }
		        
		        setClass(cid, scid, instanceSize, classRefs, null, 0, 0);
		        continue;
         	} else if(sTag == 0x21) { //Instance Dump
         		if(debug) {
		            System.out.println("Instance Dump : " + segmentOffSet);
                }
            	long iID = br.getID(segmentOffSet + 1);
            	long classID = br.getID(segmentOffSet + 5 + br.idSize);
            	
            	long iLength = br.getu4(segmentOffSet + 5 + (br.idSize * 2));
		        // An instance dump is tag, object id, 4-byte serial, class id, 4-byte data length
		        // and the field data, which is 9 + 2 * idSize + iLength bytes. With 4-byte ids and
		        // 16 bytes of data that is 33.
		        segmentOffSet += 9 + (br.idSize * 2) + iLength;
            	continue;
         	} else if(sTag == 0x22) { //Object Array Dump
         		if(debug) {
		            System.out.println("Object Array Dump : " + segmentOffSet);
                }
         		// Moves past tag, array id and 4-byte serial to the element count.
         		segmentOffSet += 5 + br.idSize;
         		int nElement = (int)br.getu4(segmentOffSet);
		        // After the count come the array class id and nElement element ids.
		        segmentOffSet += 4 + br.idSize + (nElement * br.idSize);
		    	processObjectArray();
		    	continue;
         	} else if(sTag == 0x23) { //Primitive Array Dump
         		if(debug) {
		            System.out.println("Primitive Array Dump : " + segmentOffSet);
                }

         		segmentOffSet += 5 + br.idSize;

         		int nElement = (int)br.getu4(segmentOffSet);
		        segmentOffSet += 4;
		        int fieldType = br.getu1(segmentOffSet);
		        
		        // A primitive array has no class id, and its type byte sets the element width. For
		        // example, 10 elements of a 4-byte type add 1 + 40.
		        segmentOffSet += 1 + (nElement * br.getSize(fieldType));
         	}
         }
         // Returns the body length from the header, which excludes the 9 header bytes.
         return size;
         }
         return size;
    }
    
    private void processObjectArray() {
	}

    public void initializeClassArrays() {
    	// The arrays are sized from nClassDump, so with no class dumps the whole process exits
    	// here rather than going on with empty arrays.
    	if(nClassDump == 0) {
    		System.out.println("No class dump found.");
    		System.exit(0);
    	}
     	classInstanceSize = new int[nClassDump];
     	classSize = new int[nClassDump];
     	classInstanceReferenceOffset = new short[nClassDump][];
	}
    
    private void setClassInstanceSize(long cid, long instanceSize) throws Exception {
    	long index = getObjectIndex(cid);
    	if(index >= 0) {
    		// Only reported. The int cast below still keeps just the low 32 bits, and sizes from
    		// 0x80000000 up read back as negative.
    		if(instanceSize > 0xFFFFFFFFL) {
    			System.out.println("Invalid instance value:" + instanceSize);
    		}
    		classInstanceSize[(int)index] = (int)instanceSize;
    	}
    }

    private void setClass(long cid, long scid, long size, short[] refOffsets, int[] refIndex, long offset, long sizeValue) throws Exception {
    	long classIndex = getObjectIndex(cid);
        // referenceArray only gets an entry when reference indexes are passed in, while
        // fileOffsetArray and the size arrays are set for every placed class.
        if(refIndex != null && classIndex >= 0) {
    	    referenceArray.put((int)classIndex, refIndex);
        }
    	long superClassIndex = getObjectIndex(scid);
    	if(classIndex >= 0) {
    		fileOffsetArray.put((int)classIndex, offset);
            // The class index selects a slot in the arrays built by initializeClassArrays, so it
            // must be below nClassDump.
            classInstanceSize[(int)classIndex] = (int)size;
            classSize[(int)classIndex] = (int)sizeValue;
            classInstanceReferenceOffset[(int)classIndex] = refOffsets;
       	    if(scid == 0) {
           	    // A superclass id of 0 marks a class with no superclass. It is stored as
           	    // (int)0xFFFFFFFF, which is -1.
           	    instanceClassIndexArray.put((int)classIndex, (int)0xFFFFFFFF);
    	   }else {
               instanceClassIndexArray.put((int)classIndex, (int)superClassIndex);
    	   }
    	} else {
    		// An id that getObjectIndex cannot place leaves every table untouched.
    		System.out.println("Abort setclass0 classIndex:" + classIndex);
    	}
    }

    private void loadString(long offset, long size) {
    	long sid = br.getID(offset);
    	// A string record body is the string id followed by the text bytes, so the text is size -
    	// idSize bytes long.
    	br.fillBufferFromByteArray(offset + br.idSize, (int)(size - br.idSize));
    	String str = new String(br.byteBuffer, 0, (int)(size - br.idSize));
    	addString(sid, str);
    }
 
    private void loadClass(long offset, long size) throws Exception {
    	long classSerialNumber = br.getu4d(offset);
    	long cid = br.getID(offset + 4);
    	// A load class body is a 4-byte serial, the class id, a 4-byte stack trace serial and the
    	// name string id, which is why the name id sits at 8 + idSize.
    	long sid = br.getID(offset + 8 + br.idSize);
    	addClass(cid, sid, classSerialNumber);
    	
    }
 
 
    public static void main(String[] args) throws Exception {
    	System.out.println(new Date());
    	long start = System.currentTimeMillis();

    	HeapDump heapDump = new HeapDump(new File(fileName));
    	heapDump.locationIndex = new OffsetFile(fileName);
    	
    	long bodyOffset = heapDump.readHeader(); 
        // A header offset of 0 means there is no body to parse.
        if(bodyOffset != 0) {
    	  heapDump.parse(bodyOffset);
        }
    	long end = System.currentTimeMillis();
    	System.out.println((end-start) + " ms");
    	
        System.out.println("nClassDump:" + heapDump.nClassDump);
    	System.out.println("nInstanceDump:" + heapDump.nInstanceDump);    	
    	System.out.println("nObjectArrayDump:" + heapDump.nObjectArrayDump);    		
    	System.out.println("nPrimitiveArrayDump:" + heapDump.nPrimitiveArrayDump);    		
    	System.out.println("nString:" + heapDump.nStringDump);
    	
    	heapDump.printThreads();
    	ScriptEngineManager manager = new ScriptEngineManager();
    	ScriptEngine engine = manager.getEngineByName("JavaScript");
        engine.put("heapDump", heapDump);
    	engine.eval(new InputStreamReader(heapDump.getClass().getResourceAsStream("/res/engine.js")));
        System.out.println("Script output ==");
    	engine.put("heap", engine.eval("wrapHeapDump(heapDump)"));
    	InputStream input = heapDump.getClass().getResourceAsStream("/res/test.js");
    	engine.eval(new InputStreamReader(input));
        
    	System.out.println("pa type=" + heapDump.getPrimitiveArrayType("int[]"));
    	int length = (Integer)engine.eval("heap.get(\"java.lang.System\")[0].props.table.length");
    	System.out.println("length is " + length);
    	for(int i = 0; i < length; i++) {
    		String key = (String)engine.eval("heap.get(\"java.lang.System\")[0].props.table[" + i + "].key.value.toString()");
    		String value = (String)engine.eval("heap.get(\"java.lang.System\")[0].props.table[" + i + "].value.value.toString()");	
    		
    		System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!" + key + ":" + value);
    	}
    }
    
    
	public void runScript(final String text, final TextArea consoleTextArea) {
		// The script runs on its own thread so the caller returns at once. Script output and
		// script errors go to consoleTextArea.
		final Task<Void> task = new Task<Void>() {
            @Override public Void call() {
	            PrintStream printStream = 
	            		new PrintStream(new TextAreaOutputStream(consoleTextArea));
		        try {
			        ScriptEngine engine;
					try {
						// Each run gets a fresh engine, so script variables do not carry over
						// between runs. A failure to build the engine is printed to standard
						// error, not to the text area.
						engine = getEngine();
					} catch (ScriptException e1) {
						e1.printStackTrace();
						return null;
					}
					PrintWriter pw = new PrintWriter(printStream);
					engine.getContext().setWriter(pw);
					engine.getContext().setErrorWriter(pw);
					engine.eval(text);
                } catch (ScriptException e) {
                	e.printStackTrace(printStream);
                }
		        return null;
            }
        };
        
        Thread t = new Thread(task);
        t.start();
	}
	
	public ScriptEngine getEngine() throws ScriptException {
    	ScriptEngineManager manager = new ScriptEngineManager();
    	ScriptEngine engine = manager.getEngineByName("JavaScript");
    	
        engine.put("heapDump", this);
    	engine.eval(new InputStreamReader(this.getClass().getResourceAsStream("/res/engine.js")));
    	
    	engine.put("heap", engine.eval("wrapHeapDump(heapDump)"));
    	return engine;
	}
	
	public Map<String, String> getSystemProperties() throws Exception{
		Map<String, String> map = new HashMap<String, String>();
    	
	    ScriptEngineManager manager = new ScriptEngineManager();
	    ScriptEngine engine = manager.getEngineByName("JavaScript");
	    
        engine.put("heapDump", this);
	    engine.eval(new InputStreamReader(this.getClass().getResourceAsStream("/res/engine.js")));
	    
	    engine.put("heap", engine.eval("wrapHeapDump(heapDump)"));
	    
	    // Reads the property table of the first java.lang.System entry through the script helpers
	    // loaded from /res/engine.js.
	    int length = (Integer)engine.eval("heap.get(\"java.lang.System\")[0].props.table.length");
	    engine.eval("var array = heap.get(\"java.lang.System\")[0].props.table");
	    String[] pair = new String[2];
	    for(int i = 0; i < length; i++) {
	    	engine.eval("var entry = array[" + i + "]");
	    	// pair is reused on each pass; map.put keeps the two strings, not the array.
	    	pair[0] = (String)engine.eval("entry.key.value.toString()");
	    	pair[1] = (String)engine.eval("entry.value.value.toString()");    
	    	map.put(pair[0],  pair[1]);
	    }
	    // Returns null, not an empty map, when the table gives no entries.
	    if(map.size()> 0) {
	     return map;
	    }
	    return null;		
	}

	public JavaObject getOld(Object o, Object o1) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tThe constructor JavaObject(HeapDump, Object, int, int) is undefined\n\tThe constructor JavaObject(HeapDump, Object, int) is undefined\n");
	}

	public Object get(Object o) {
		throw new Error("Unresolved compilation problem: \n\tThe constructor JavaObject(HeapDump, Object) is undefined\n");
	}

	public static void ui(HeapDump heapDump) {
		JFrame frame = new JFrame("FrameDemo");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(new TestPanel(heapDump), "Center");
		frame.pack();
		frame.setVisible(true);
	}

	public Object getFieldObject(long oID, Object fieldName) throws Exception {
    	int index = getObjectIndex(oID);
        if(index < 0) {
       	    System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
       	    return null;
        }
        return getFieldObject(index, fieldName);
	}

	public Object getFieldObject(int i, Object o) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe constructor JavaObject(HeapDump, int, int) is undefined\n");
	}

	public Object getField(int i, Object o) throws Exception {
		throw new Error("Unresolved compilation problem: \n\tThe constructor JavaObject(HeapDump, int, int) is undefined\n");
	}

	public Object getField(long oID, Object fieldName) throws Exception {
    	int index = getObjectIndex(oID);
        if(index < 0) {
       	    System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
       	    return null;
        }
        return getField(index, fieldName);
	}
	
	private void printContent(long oID) throws Exception {
    	int index = getObjectIndex(oID);
        if(index < 0) {
       	    System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
       	    return;
        }
    	// The stored offset is read as an unsigned 32-bit value, so only its low 32 bits count.
    	long offset = (Long)fileOffsetArray.get(index) & 0xffffffffL;
    	int sTag = br.getu1d(offset);
    	// The byte at the stored offset is the sub-record tag; tags other than the four dump kinds
    	// print nothing.
    	switch(sTag) {
    	case 0x20:
    		printClassDump(index, offset);
    		break;
    	case 0x21:
    		printInstance(index, offset);
    		break;
    	case 0x22:
    		printObjectArray(index);
    		break;
    	case 0x23:
    		printPrimitiveArray(offset);
    		break;
    	}
	}
	
	public Object getContent(Object object) throws Exception {
		// The boxed type picks the meaning: an Integer is taken as an index and a Long as an
		// object id. A JavaObject is only looked up when it wraps a Long.
		if(object instanceof Integer) {
			return getContentFromIndex((Integer)object);
		} else if(object instanceof Long) {
			return getContentFromID((Long)object);
		} else if(object instanceof JavaObject) {
			JavaObject j = (JavaObject)object; 
			if(j.object != null) {
				if(j.object instanceof Long) {
					return getContentFromID((Long)j.object);
				}
			}
		}
		return null;
	}

	public String printIndexArray(ArrayList indexes) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < indexes.size(); i++) {
			sb.append('[').append(i).append(']').append('\t');
			// Elements must be Long values, and an id of 0 is shown as null.
			if( ((Long)indexes.get(i)) == 0) {
				sb.append("null").append('\n');
			} else {
				sb.append("0x").append(Long.toHexString((Long)indexes.get(i))).append('\n');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the tag byte stored at the object's offset, or -1 for a negative index.
	 */
	public int getDumpTypeFromIndex(int index) throws Exception {
    	if(index < 0) {
    		System.out.println("index is negative " + index);
    		return -1;
    	}
    	long offset = (Long)fileOffsetArray.get(index) & 0xffffffffL;
    	return br.getu1d(offset);
	}
	public Object getContentFromIndex(int index) throws Exception {
    	if(index < 0) {
    		System.out.println("index is negative " + index);
    		return null;
    	}
    	long offset = (Long)fileOffsetArray.get(index) & 0xffffffffL;
    	int sTag = br.getu1d(offset);
    	// Tags other than the four dump kinds give null.
    	switch(sTag) {
    	case 0x20:
    		return getClassDump(index, offset);
    	case 0x21:
    		return getInstanceDump(index, offset);
    	case 0x22:
    		return getObjectArray(offset);
    	case 0x23:
    		return getPrimitiveArray(offset);
    	}
    	return null;		    	
	}
    public int getObjectArrayIndexFromIndex(int index, int childIndex) throws Exception {
    	if(index < 0) {
    		System.out.println("index is negative " + index);
    		return -1;
    	}
    	long offset = (Long)fileOffsetArray.get(index) & 0xffffffffL;
    	int sTag = br.getu1d(offset);
    	if(sTag == 0x22) {
    		long id = getAddressFromIndex(childIndex);
            // An address of 0 is a null reference and gives -1 without a lookup.
            if(id != 0)
    		    return getObjectArrayIndexFromOffset(offset, id);
            else return -1;
    	}
		throw new Exception("Not an object array");
    }
    
    public Object getContentFromIndex(int index, int startIndex, int amount) throws Exception {
    	if(index < 0) {
    		System.out.println("index is negative " + index);
    		return null;
    	}
    	long offset = (Long)fileOffsetArray.get(index) & 0xffffffffL;
    	int sTag = br.getu1d(offset);
    	switch(sTag) {
    	case 0x20:
    		return getClassDump(index, offset);
    	case 0x21:
    		return getInstanceDump(index, offset);
    	case 0x22:
    		return getObjectArray(offset, startIndex, amount);
    	case 0x23:
    		return getPrimitiveArray(offset, startIndex, amount);
    	}
    	return null;		    	
	}
    public Object getContentFromID(long oID) throws Exception {
    	int index = getObjectIndex(oID);
        if(index < 0) {
       	    System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
       	    return null;
        }
        return getContentFromIndex(index);
    }
    public Object getContentFromID(long oID, int startIndex, int amount) throws Exception {
    	int index = getObjectIndex(oID);
        if(index < 0) {
       	    System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
       	    return null;
        }
        return getContentFromIndex(index, startIndex, amount);
    }
    public int getDumpTypeFromID(long oID) throws Exception {
    	int index = getObjectIndex(oID);
        if(index < 0) {
       	    System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
       	    return -1;
        }
        return getDumpTypeFromIndex(index);
    }
    
    public ArrayList getObjectArray(long segmentOffSet) throws Exception {
 		// Steps past tag, array id and 4-byte serial to the element count, then past the count and
 		// the array class id to the first element.
 		segmentOffSet += 5 + br.idSize;

 		int nElement = (int)br.getu4d(segmentOffSet);
 		
		segmentOffSet += 4 + br.idSize;
		// An empty array yields null, not an empty list.
		if(nElement > 0) {
			ArrayList<Long> ids = new ArrayList();
			for(int i = 0; i < nElement; i++) {
				long id = br.getIDd(segmentOffSet);
	        	ids.add(id);
		        segmentOffSet += br.idSize;
			}
            if(ids.size() > 0) {
        	    return ids;
            }
		}
		return null;
	}
}
