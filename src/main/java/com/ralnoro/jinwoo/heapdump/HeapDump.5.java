package com.ralnoro.jinwoo.heapdump;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class HeapDump
{
	ArrayList<Long> rootList = new ArrayList<Long>();

	HashMap instanceClassIndexArray = new HashMap();
	HashMap classSerialNumberArray = new HashMap();
	HashMap fileOffsetArray = null;
	HashMap<Integer, Long> primitiveArrayobjectArraySizeTempMap = new HashMap<Integer, Long>();

	HashMap<Long, StackFrame> stackFrameMap = new HashMap<Long, StackFrame>();
	HashMap<Long, StackTrace> stackTraceMap = new HashMap<Long, StackTrace>();

	ArrayList<RootThreadObject> rootThreadObjects = new ArrayList<RootThreadObject>();

	private long nInstanceDump = 0;

	private long nDump = 0;

	private long nObjectArrayDump = 0;

	private long nPrimitiveArrayDump = 0;
	private static int arrayClassIndex[] =
	{ -1, -1, -1, -1, -1, -1, -1, -1 };
	private int classInstanceSize[] = null;
	private int classSize[] = null;
	boolean debug = false;
	BufferedFileReader br;
	short[] tempShort;
	int root = 0;

	public long parseRecordDirect(long offset, ParserTask task, long channelSize) throws Exception
	{
		long size;
		// Every record starts with u1 tag, u4 time and u4 body length, so the length sits at
		// offset+5 and the body at offset+9. The returned value is the body length only, without
		// the 9-byte header.
		int tag = br.getu1d(offset);

		size = br.getu4d(offset + 5);
		System.out.println("size:" + size);

		if (tag == 0x02) // Load Class
		{
			if (debug)
				System.out.println("Load class");
			loadClass(offset + 9, size);
		}
		else if (tag == 0x01) // STRING
		{
			if (debug)
				System.out.println("STRING");
			loadString(offset + 9, size);
		}
		else if (tag == 0x03) // Unload Class
		{
			if (debug)
				System.out.println("Unload class");
		}
		else if (tag == 0x07) // Summary
		{
			if (debug)
				System.out.println("Summary");
		}
		else if (tag == 0x0d) // CPU SAMPLES
		{
			if (debug)
				System.out.println("CPU SAMPLES");
		}
		else if (tag == 0x2c)
		{
			if (debug)
				System.out.println("HEAP DUMP END");
		}
		else if (tag == 0x04)
		{
			long id = br.getIDd(offset + 9);
			long nameStringID = br.getIDd(offset + 9 + br.idSize);
			long signatureStringID = br.getIDd(offset + 9 + br.idSize * 2);
			long sourceStringID = br.getIDd(offset + 9 + br.idSize * 3);
			long classSerialNumber = br.getu4d(offset + 9 + br.idSize * 4);
			int lineNumber = (int) br.getu4d(offset + 9 + br.idSize * 4 + 4);
			// Line number codes are read back in getStackFrame: -2 compiled, -3 native, other
			// non-positive values unknown.
			stackFrameMap.put(id, new StackFrame(nameStringID, signatureStringID, sourceStringID, (int) classSerialNumber, lineNumber));
		}
		else if (tag == 0x05)
		{
			long stackTraceSerialNumber = br.getu4d(offset + 9);
			long threadSerialNumber = br.getu4d(offset + 9 + 4);
			long nFrames = br.getu4d(offset + 9 + 8);
			StackTrace stackTrace = new StackTrace(stackTraceSerialNumber);
			for (int i = 0; i < nFrames; i++)
			{
				// Frame ids follow the three u4 fields, 12 bytes after the body start.
				long stackFrameID = br.getIDd(i * br.idSize + offset + 9 + 12);
				stackTrace.addStackFrame(stackFrameID);
			}
			// Keyed by thread serial number, not trace serial, so a later trace for the same
			// thread replaces the earlier one.
			stackTraceMap.put(threadSerialNumber, stackTrace);
		}

		// Full heap dumps (0x0C) and dump segments (0x1C) share one layout: a run of sub-records
		// read until size bytes are consumed.
		if (tag == 0x0C || tag == 0x1C)
		{
			long segmentOffSet = offset + 9;
			System.out.println("Heap Dump Segment:" + new Date());

			// Class arrays are set up on the first heap dump record and shared by all later
			// segments.
			if (classInstanceSize == null)
				initializeClassArrays();

			while (segmentOffSet < (size + offset + 9))
			{

				task.update(segmentOffSet, br.channelSize);

				int sTag = br.getu1d(segmentOffSet);
				if (sTag == 0xFF)
				{
					if (debug)
						System.out.println("Root Dump : " + segmentOffSet);
					long r = br.getIDd(segmentOffSet + 1);
					System.out.println("Root Unknown Dump : " + r);
					// rootList keeps each root id once, even when several root records name the
					// same object.
					if (!rootList.contains(r))
						rootList.add(r);
					segmentOffSet += (1 + br.idSize);
					root++;
				}
				else if (sTag == 0x01)
				{
					if (debug)
						System.out.println("JNI G Dump : " + segmentOffSet);
					root++;
					long r = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(r))
						rootList.add(r);
					System.out.println("JNI G Dump : " + r);
					System.out.println("JNI G REF ID : " + br.getIDd(segmentOffSet + br.idSize));
					segmentOffSet += (1 + br.idSize * 2);

				}
				else if (sTag == 0x03 || sTag == 0x02)
				{
					root++;
					long objectID = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(objectID))
						rootList.add(objectID);
					long threadSerialNumber = br.getu4d(segmentOffSet + br.idSize + 1);
					long frameNumber = br.getu4d(segmentOffSet + br.idSize + 1 + 4);

					// Only traces read in earlier records are found. A frame root for an unknown
					// thread stays in rootList but is not attached to a trace.
					StackTrace st = stackTraceMap.get(threadSerialNumber);

					if (st != null)
					{
						st.addThreadLocalObject(frameNumber, objectID);
					}
					if (debug)
					{
						System.out.println("Frame Dump : " + segmentOffSet);
					}
					// JNI local and Java frame roots hold tag, object id, u4 thread serial and u4
					// frame number.
					segmentOffSet += (9 + br.idSize);
				}
				else if (sTag == 0x04)
				{
					if (debug)
						System.out.println("Native Dump : " + segmentOffSet);
					long r = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(r))
						rootList.add(r);

					System.out.println("NATIVE Dump : " + r);
					segmentOffSet += (5 + br.idSize);
					root++;

				}
				else if (sTag == 0x05)
				{
					root++;
					if (debug)
						System.out.println("Sticky Dump : " + segmentOffSet);
					long r = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(r))
						rootList.add(r);
					segmentOffSet += (1 + br.idSize);

				}
				else if (sTag == 0x06)
				{
					root++;
					long r = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(r))
						rootList.add(r);

					System.out.println("Thread Block Dump : " + r);

					if (debug)
						System.out.println("Thread Block Dump : " + segmentOffSet);

					segmentOffSet += (5 + br.idSize);

				}
				else if (sTag == 0x07)
				{
					root++;

					long r = br.getIDd(segmentOffSet + 1);
					if (!rootList.contains(r))
						rootList.add(r);

					System.out.println("Monitor Dump : " + r);

					if (debug)
						System.out.println("Monitor Dump : " + segmentOffSet);
					segmentOffSet += (1 + br.idSize);
				}
				else if (sTag == 0x08)
				{
					root++;
					if (debug)
						System.out.println("Thread Object Dump : " + segmentOffSet);
					long threadObjectID = br.getID(segmentOffSet + 1);
					if (!rootList.contains(threadObjectID))
						rootList.add(threadObjectID);
					System.out.println("Root thread object ID:" + threadObjectID);
					long threadSerialNumber = br.getu4d(segmentOffSet + 1 + br.idSize);
					long stackTraceSerialNumber = br.getu4d(segmentOffSet + 1 + br.idSize + 4);
					segmentOffSet += (9 + br.idSize);

					rootThreadObjects.add(new RootThreadObject(threadObjectID, threadSerialNumber, stackTraceSerialNumber));
				}
				else if (sTag == 0x20)
				{
					long classSize =0;
					if (debug)
						System.out.println("Class Dump : " + segmentOffSet);

					long off = segmentOffSet;
					segmentOffSet += 1;
					long cid = br.getIDd(segmentOffSet);

					long scid = br.getIDd(segmentOffSet + 4 + br.idSize);
					int o = 0;

					long classLoaderid = br.getIDd(segmentOffSet + 4 + 2 * br.idSize);
					long signerid = br.getIDd(segmentOffSet + 4 + 3 * br.idSize);
					long protectionDomainid = br.getIDd(segmentOffSet + 4 + 4 * br.idSize);

					// An id of 0 means none; only non-zero loader, signers and protection domain
					// take a slot in s.
					if (classLoaderid > 0)
						o++;
					if (signerid > 0)
						o++;
					if (protectionDomainid > 0)
						o++;

					// Skips class id, stack trace serial, super class, loader, signers, protection
					// domain and two reserved ids: 7 ids plus 4 bytes.
					segmentOffSet += (7 * br.idSize + 4);

					long instanceSize = br.getu4d(segmentOffSet);
					segmentOffSet += 4;
					int t = 0;

					int[] ncpInt = null;
					int ncp = (int) br.getu2d(segmentOffSet);
					segmentOffSet += 2;

					if (ncp > 0)
					{
						ncpInt = new int[ncp];
					}
					for (int i = 0; i < ncp; i++)
					{
						// Skips the u2 constant-pool index; the type byte follows and the value
						// after it.
						segmentOffSet += 2;
						int fieldType = br.getu1d(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						if (fieldType == 0x02)
						{
							long id = br.getIDd(segmentOffSet + 1);
							if (id == 0)
								continue;
							// Ids get a dense index the first time they are seen, whether as a
							// reference or as their own dump. An object referenced before its own
							// dump therefore already has an index.
							long index = getObjectIndex(id);
							if (index < 0)
							{
								index = (int) nDump;
								setObjectIndex(id, index);
								nDump++;
							}
							ncpInt[t++] = (int) index;
						}
						segmentOffSet += (fieldSize + 1);
						classSize += (fieldSize+3);
					}

					int n = 0;
					int[] ns = null;
					int nstatic = (int) br.getu2d(segmentOffSet);
					segmentOffSet += 2;

					if (nstatic > 0)
					{
						ns = new int[nstatic];
					}

					for (int i = 0; i < nstatic; i++)
					{
						// Skips the static field's name id.
						segmentOffSet += br.idSize;

						int fieldType = br.getu1d(segmentOffSet);
						int fieldSize = br.getSize(fieldType);
						if (fieldType == 0x02)
						{
							long id = br.getIDd(segmentOffSet + 1);
							if (id == 0)
							{
								segmentOffSet += (fieldSize + 1);
								continue;
							}
							long index = getObjectIndex(id);
							if (index < 0)
							{
								index = (int) nDump;
								setObjectIndex(id, index);

								nDump++;
							}
							ns[n++] = (int) index;
						}
						segmentOffSet += (fieldSize + 1);
						classSize += (fieldSize+1+br.idSize) ;
					}

					int ninstance = (int) br.getu2d(segmentOffSet);
					segmentOffSet += 2;
					int ref = 0;
					int instanceOffset = 0;

					for (int i = 0; i < ninstance; i++)
					{
						// The field type follows the field's name id.
						int id = br.getu1d(segmentOffSet + br.idSize);
						if (id == 0x02)
						{
							// Byte offset of each reference field within this class's own instance
							// data, in declaration order. With 8-byte ids, fields int, Object,
							// long give the Object an offset of 4. tempShort is scratch reused for
							// every class, so it must hold the largest field count, and only its
							// first ref entries belong to this class.
							tempShort[ref++] = (short) instanceOffset;
						}
						segmentOffSet += (br.idSize + 1);
						classSize += (br.idSize + 1);
						instanceOffset += br.getSize(id);
					}

					short[] r = null;

					if (ref > 0)
					{
						r = new short[ref];
						System.arraycopy(tempShort, 0, r, 0, ref);
					}
					int[] s = null;
					
					// Outgoing references are laid out as constant-pool refs (t), then static refs
					// (n), then loader, signers and protection domain (o), in that order.
					if (n + t + o > 0)
					{
						s = new int[n + t + o];
						
						if (t > 0)
							System.arraycopy(ncpInt, 0, s, 0, t);
						
						if (n > 0)
							System.arraycopy(ns, 0, s, t, n);
						
						if (o > 0)
						{
							int c = 0;
							if (classLoaderid > 0)
							{
								long index = getObjectIndex(classLoaderid);
								if (index < 0)
								{
									index = (int) nDump;
									setObjectIndex(classLoaderid, index);
									nDump++;
								}
								s[n + t + c] = (int) index;
								c++;
							}
							if (signerid > 0)
							{
								long index = getObjectIndex(signerid);
								if (index < 0)
								{
									index = (int) nDump;
									setObjectIndex(signerid, index);
									nDump++;
								}
								s[n + t + c] = (int) index;
								c++;
							}
							if (protectionDomainid > 0)
							{
								
								long index = getObjectIndex(protectionDomainid);
								if (index < 0)
								{
									index = (int) nDump;
									setObjectIndex(protectionDomainid, index);
									nDump++;
								}
								s[n + t + c] = (int) index;
								c++;
							}
						}
					
					}

					// Class dump body size: the field bytes summed above plus the fixed part (7
					// ids, the u4 stack trace serial, the u4 instance size and three u2 counts),
					// which is 7*idSize+14. The one-byte sub-tag is not counted. With 8-byte ids
					// and no fields this gives 70.
					setClass(cid, scid, instanceSize, r, s, off, classSize+7*br.idSize+14);

				}
				else if (sTag == 0x21)
				{
					long off = segmentOffSet;
					if (debug)
						System.out.println("Instance Dump : " + segmentOffSet);
					nInstanceDump++;

					long objectID = br.getIDd(segmentOffSet + 1);

					long classID = br.getIDd(segmentOffSet + (1 + br.idSize + 4));
					long iLength = br.getu4d(segmentOffSet + (1 + br.idSize * 2 + 4));

					// Tag, object id, u4 serial, class id and u4 length make 9+2*idSize, followed
					// by iLength bytes of field data.
					segmentOffSet = segmentOffSet + iLength + 9 + br.idSize * 2;

				}
				else if (sTag == 0x22)
				{
					long off = segmentOffSet;
					if (debug)
						System.out.println("Object Array Dump : " + segmentOffSet);
					long oID = br.getIDd(segmentOffSet + 1);

					long cID = br.getIDd(segmentOffSet + (9 + br.idSize));

					long index = getObjectIndex(oID);
					long cIndex = getObjectIndex(cID);
					if (index < 0)
					{
						index = nDump;
						setObjectIndex(oID, nDump);
						nDump++;
					}
					instanceClassIndexArray.put((int) index, (int) cIndex);
					fileOffsetArray.put((int) index, off);
					// Skips tag, array id and u4 serial; the element count follows, then the class
					// id.
					segmentOffSet += (5 + br.idSize);
					int nElement = (int) br.getu4d(segmentOffSet);
					segmentOffSet += (4 + br.idSize);
					if (nElement > 0)
					{
						// Estimated array size is element ids plus one id and 8 bytes; 10 elements
						// with 8-byte ids give 96. Empty arrays get no entry.
						primitiveArrayobjectArraySizeTempMap.put((int) index, ((long) nElement) * br.idSize + br.idSize + 8);
						int refInt[] = new int[nElement];
						int t = 0;
						for (int i = 0; i < nElement; i++)
						{
							long id = br.getIDd(segmentOffSet);
							if (id > 0)
							{
								long eIndex = getObjectIndex(id);

								if (eIndex < 0)
								{
									eIndex = (int) nDump;
									setObjectIndex(id, eIndex);
									nDump++;
								}

								refInt[t++] = (int) eIndex;

							}
							segmentOffSet += br.idSize;
						}

						if (t > 0 && t < nElement)
						{
							int refInt2[] = new int[t];
							System.arraycopy(refInt, 0, refInt2, 0, t);

						}
					}

					nObjectArrayDump++;
				}
				else if (sTag == 0x23)
				{
					long off = segmentOffSet;
					if (debug)
						System.out.println("Primitive Array Dump : " + segmentOffSet);
					long oID = br.getIDd(segmentOffSet + 1);

					if (oID == 26866911720L)
						System.out.println("Found " + oID);

					long index = getObjectIndex(oID);
					if (index < 0)
					{
						index = nDump;
						setObjectIndex(oID, nDump);
						nDump++;
					}
					fileOffsetArray.put((int) index, off);
					segmentOffSet += (5 + br.idSize);
					int nElement = (int) br.getu4d(segmentOffSet);
					segmentOffSet += 4;
					int fieldType = br.getu1d(segmentOffSet);
					// Element types boolean (4) through long (11) map to slots 0 through 7 of
					// arrayClassIndex, which is static and so shared by every HeapDump.
					if (fieldType > 0x02 && fieldType < 0x0c) 
					{
						
						instanceClassIndexArray.put((int) index, arrayClassIndex[fieldType-4]);
					}
						
					// Bytes of element data; 100 ints give 400, stored below as 400+idSize+8.
					long fSize = nElement * br.getSize(fieldType);
					segmentOffSet += (1 + fSize);
					if (fSize > 0)
					{
						primitiveArrayobjectArraySizeTempMap.put((int) index, fSize + br.idSize + 8);
					}
					nPrimitiveArrayDump++;
				}
				else
				{
					System.out.println("Invalid tag : 0x" + Long.toHexString(sTag));
				}
			}

			return size;
		}
		else
		{
			return size;
		}

	}
	
	public void printStackFrame() throws Exception
	{
		Set<Long>keySet = stackFrameMap.keySet();
		for (Long id : keySet)
		{
			printStackFrame(id.longValue());
		}
	}

	/**
	 * Same text as getStackFrame, printed after the id and class serial number; unknown ids print
	 * nothing.
	 */
	public void printStackFrame(long ID) throws Exception
	{
		StackFrame sf = stackFrameMap.get(ID);
		StringBuilder sb = new StringBuilder();
		if (sf == null)
			return;
		System.out.println("Stack Frame ID :" + ID);
		System.out.println("class serial number :" + sf.classSerialNumber);

		Object classIndex = classSerialNumberArray.get(sf.classSerialNumber);

		if (classIndex != null)
		{

			sb.append("at ");
			sb.append(getClassName((Integer) classIndex));
			sb.append('/');
		}

		sb.append(getString(sf.methodNameStringID));

		String sourceFileName = getString(sf.sourceFileNameStringID);
		// A source file named "unknown", in any case, drops the file name from the output.
		if (sourceFileName.compareToIgnoreCase("unknown") == 0)
		{
			if (sf.lineNumber == -2)
			{
				sb.append("(Compiled)");
			}
			else if (sf.lineNumber == -3)
			{
				sb.append("(Native)");
			}
			else
			{
				sb.append("()");
			}
		}
		else
		{
			if (sf.lineNumber == -2)
			{
				sb.append("(" + sourceFileName + ":Compiled)");
			}
			else if (sf.lineNumber == -3)
			{
				sb.append("(" + sourceFileName + ":Native)");
			}
			else if (sf.lineNumber <= 0)
			{
				sb.append("(" + sourceFileName + ":Unknown)");
			}
			else
			{
				sb.append("(" + sourceFileName + ":" + sf.lineNumber + ")");
			}
		}

		System.out.println(sb.toString());
	}

	public ArrayList<ThreadDump> getStackTrace(long threadSerialNumber) throws Exception
	{
		StackTrace st = stackTraceMap.get(threadSerialNumber);
		if (st == null)
			return null;

		ArrayList<ThreadDump> a = new ArrayList<ThreadDump>();

		if (st.getnFrames() > 0)
		{
			// frameNumber counts every frame id, including ones with no record, so it stays
			// aligned with the frame numbers of thread-local roots.
			long frameNumber = 0;
			for (long id : st.stackFrameIDs)
			{

				FrameRecord t = getStackFrameRecord(id);

				ArrayList<Long> locals = st.threadLocalObjects.get(frameNumber);

				if (locals != null && locals.size() > 0)
				{

					for (Long objectID : locals)
					{
						getObjectNameFromID(objectID);

					}
				}
				if (t != null)
				{

					a.add(new ThreadDump(t, locals));
				}

				frameNumber++;
			}
		}
		// null both when no trace exists for the thread and when none of its frames resolve.
		if (a.size() > 0)
			return a;
		else
			return null;
	}

	/**
	 * Formats a frame as "at Class/method(File:Line)". Returns null for an unknown id; the class
	 * part is left out when the serial number maps to no class.
	 */
	public String getStackFrame(long ID) throws Exception
	{
		StackFrame sf = stackFrameMap.get(ID);
		StringBuilder sb = new StringBuilder();
		if (sf == null)
			return null;

		Object classIndex = classSerialNumberArray.get(sf.classSerialNumber);

		if (classIndex != null)
		{

			sb.append("at ");
			sb.append(getClassName((Integer) classIndex));
			sb.append('/');
		}

		sb.append(getString(sf.methodNameStringID));

		String sourceFileName = getString(sf.sourceFileNameStringID);
		if (sourceFileName.compareToIgnoreCase("unknown") == 0)
		{
			if (sf.lineNumber == -2)
			{
				sb.append("(Compiled)");
			}
			else if (sf.lineNumber == -3)
			{
				sb.append("(Native)");
			}
			else
			{
				sb.append("()");
			}
		}
		else
		{
			if (sf.lineNumber == -2)
			{
				sb.append("(" + sourceFileName + ":Compiled)");
			}
			else if (sf.lineNumber == -3)
			{
				sb.append("(" + sourceFileName + ":Native)");
			}
			else if (sf.lineNumber <= 0)
			{
				sb.append("(" + sourceFileName + ":Unknown)");
			}
			else
			{
				sb.append("(" + sourceFileName + ":" + sf.lineNumber + ")");
			}
		}

		return sb.toString();
	}
}
