package com.ralnoro.jinwoo.heapdump;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

public class HeapDump {

    public boolean showAsString = true;

    ArrayList<Long> rootList = new ArrayList();
    /**
     * Maps object index to class index.
     */
    HashMap instanceClassIndexArray = new HashMap();
    /**
     * Maps object index to the indices it references.
     */
    HashMap referenceArray = new HashMap();

    /**
     * Maps object index to the start offset of its record; it is null until assigned.
     */
    HashMap fileOffsetArray = null;
    private long nInstanceDump = 0;
    private long nDump = 0;
    private long nObjectArrayDump = 0;
    private long nPrimitiveArrayDump = 0;

    /**
     * Static, so it is shared by every HeapDump.
     */
    private static int[] arrayClassIndex = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};

    long[] retained;
    /**
     * Per-index bits used by dfs: 1 means visited, 2 means counted in a parent sum, 4 means pushed
     * as a child.
     */
    byte[] flags;
    int numberOfRoot;

    boolean debug = false;
    BufferedFileReader br;

    //temporary
    short[] tempShort;
    

    private boolean cancelled;

    int root = 0;

    /**
     * Decodes a primitive array record: tag, ID, a 4-byte field, a 4-byte count, a type byte, then
     * the elements. Returns null for a count of zero or less, or for an unexpected type.
     */
    public Object getPrimitiveArray(long segmentOffSet) throws Exception {
        long oID = br.getIDd(segmentOffSet + 1);
        long index = getObjectIndex(oID);
        segmentOffSet += 5 + br.idSize;
        int nElement = (int) br.getu4d(segmentOffSet);
        if (nElement <= 0) {
            return null;
        }
        segmentOffSet += 4;
        int fieldType = br.getu1d(segmentOffSet);
        int fieldSize = br.getSize(fieldType);
        segmentOffSet += 1;
        Object[] array = new Object[nElement + 0];

        for (int i = 0; i < nElement; i++) {
            // Types 6 and 7 are tested before size so float and double bits are not read as
            // integers.
            if (fieldType == 6) {
                array[i] = br.getu4float(segmentOffSet);
                segmentOffSet += 4;
            } else if (fieldType == 7) {
                array[i] = br.getu8double(segmentOffSet);
                segmentOffSet += 8;
            } else if (fieldSize == 8) {
                array[i] = br.getu8d(segmentOffSet);
                segmentOffSet += 8;
            } else if (fieldSize == 4) {
                array[i] = br.getu4d(segmentOffSet);
                segmentOffSet += 4;
            } else if (fieldSize == 2) {
                array[i] = br.getu2d(segmentOffSet);
                segmentOffSet += 2;
            } else {
                array[i] = br.getu1d(segmentOffSet);
                segmentOffSet += 1;
            }
        }

        // The casts follow the reader's return types: getu1d values box to Integer, while getu2d,
        // getu4d and getu8d values box to Long.
        switch (fieldType) {
            case 4: {
                boolean[] c = new boolean[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = ((Integer) array[i]).intValue() != 0;
                }

                return c;
            }
            case 5: {
                char[] c = new char[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = (char) ((Long) array[i]).intValue();
                }
                // When showAsString is set, char arrays come back as a String.
                if (this.showAsString) {
                    return new String(c);
                } else {
                    return c;
                }
            }
            case 6: {
                float[] c = new float[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = (float) array[i];
                }

                return c;
            }
            case 7: {
                double[] c = new double[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = (Double) array[i];
                }
                return c;
            }
            case 8: {
                byte[] c = new byte[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = (byte) (int) (Integer) array[i];
                }
                
                return c;
            }

            case 9: {
                short[] c = new short[array.length + 0];

                for (int i = 0; i < c.length; i++) {
                    c[i] = (short) ((Long) array[i]).intValue();
                }
                return c;
            }
            case 10: {
                int[] c = new int[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = ((Long) array[i]).intValue();
                }
                return c;
            }
            case 11: {
                long[] c = new long[array.length + 0];
                for (int i = 0; i < c.length; i++) {
                    c[i] = (Long) array[i];
                }
                return c;
            }
            default:
                System.out.println("object is not expected in primitive array");
        }

        return null;
    }

    public void setCancelled() {
        this.cancelled = true;
    }

    public int getContentNumberOfEntriesFromID(long oID) throws Exception {
        int index = getObjectIndex(oID);

        if (index < 0) {
            System.out.println("index not found for 0x" + Long.toHexString(oID) + ":" + oID);
            return 0;
        }

        return getContentNumberOfEntriesFromIndex(index);
    }

    /**
     * Returns 0 for a negative index or a tag other than 0x20 to 0x23.
     */
    public int getContentNumberOfEntriesFromIndex(int index) throws Exception {

        if (index < 0) {
            System.out.println("index is negative " + index);
            return 0;
        }

        // Keeps the low 32 bits of the stored offset, read as unsigned.
        long offset = (Long) fileOffsetArray.get(index) & 0xffffffffl;
        int sTag = br.getu1d(offset);

        switch (sTag) {
            case 0x20:
                return getClassLength(index, offset);
            case 0x21:
                return getInstanceLength(index, offset);
            case 0x22:
                return getObjectArrayLength(offset);
            case 0x23:
                return getPrimitiveArrayLength(offset);
            default:
                return 0;
        }
    }

    /**
     * Prints the class summary, skips the constant pool, and returns the u2 count that follows it.
     * For example, with 8-byte IDs the constant pool count sits 7 * 8 + 9 = 65 bytes after the
     * record start.
     */
    public int getClassLength(int classIndex, long offset) throws Exception {

        String name = getObjectName(classIndex);

        System.out.print("Class : " + name);

        printSuperClasses(classIndex);

        System.out.println("Instance Size : " + getInstanceSize(classIndex));

        // position of the constant pool count in the class dump record
        long segmentOffSet = offset + 7 * br.idSize + 9;

        int ncp = (int) br.getu2d(segmentOffSet);
        segmentOffSet += 2;

        if (ncp > 0) {
            System.out.print("Constant Pool : ");
        }
        // Each constant pool entry is a 2-byte index, a type byte and a value of getSize(type)
        // bytes.
        for (int i = 0; i < ncp; i++) {
            segmentOffSet += 2;
            int fieldType = br.getu1d(segmentOffSet);
            int fieldSize = br.getSize(fieldType);
            segmentOffSet += fieldSize + 1;
        }

        return (int) br.getu2d(segmentOffSet);

    }

    /**
     * 9 + 2 * idSize skips the tag, object ID, 4-byte field, class ID and 4-byte length to reach
     * the field data.
     */
    private int getInstanceLength(long instanceIndex, long instanceOffset) throws Exception {

        long segmentOffSet = instanceOffset;

        getObjectName(instanceIndex);

        segmentOffSet += 9 + br.idSize * 2;

        int classIndex = (int) instanceClassIndexArray.get((int) instanceIndex);

        return getInstanceFieldLength(segmentOffSet, classIndex);

    }

    /**
     * Walks the class dump past its constant pool and static fields to read the instance field
     * count. It then adds the superclass's count, treating the class's own instanceClassIndexArray
     * entry as its superclass index; a negative value ends the chain.
     */
    public int getInstanceFieldLength(long instanceFieldOffset, long classIndex) throws Exception {

        long classOffset = (long) fileOffsetArray.get((int) classIndex) & 0xffffffffl;
        long segmentOffSet = classOffset + 7 * br.idSize + 9;

        int ncp = (int) br.getu2d(segmentOffSet);
        segmentOffSet += 2;

        for (int i = 0; i < ncp; i++) {
            segmentOffSet += 2;
            int fieldType = br.getu1d(segmentOffSet);
            int fieldSize = br.getSize(fieldType);
            segmentOffSet += fieldSize + 1;
        }

        int nstatic = (int) br.getu2d(segmentOffSet);
        segmentOffSet += 2;

        // Each static entry is a name ID, a type byte and a value of getSize(type) bytes.
        for (int i = 0; i < nstatic; i++) {
            segmentOffSet += br.idSize;
            int fieldType = br.getu1d(segmentOffSet);
            int fieldSize = br.getSize(fieldType);
            segmentOffSet += fieldSize + 1;
        }

        int ninstance = (int) br.getu2d(segmentOffSet);

        int scindex = (int) instanceClassIndexArray.get((int) classIndex);

        if (scindex >= 0) {
            ninstance += getInstanceFieldLength(instanceFieldOffset, scindex);
        }

        return ninstance;
    }

    /**
     * Reads one top-level record: a tag byte, a 4-byte field, then a 4-byte body length at offset
     * + 5. Only 0x1c and 0x0c bodies are parsed; other tags are just logged when debug is set.
     * Returns the body length, which excludes the 9-byte header.
     */
    public long parseRecordReference(long offset, RetainedSizeTask task, long channelSize) throws Exception {
        int tag = br.getu1d(offset);
        long size = (long) br.getu4d(offset + 5);

        if (tag == 0x02) {
            if (debug) {
                System.out.println("Load class");
            }
        } else if (tag == 0x01) {
            if (debug) {
                System.out.println("STRING");
            }
        } else if (tag == 0x03) {
            if (debug) {
                System.out.println("Unload class");
            }
        } else if (tag == 0x07) {
            if (debug) {
                System.out.println("Summary");
            }
        } else if (tag == 0x0D) {
            if (debug) {
                System.out.println("CPU SAMPLES");
            }
        } else if (tag == 0x2C) {
            if (debug) {
                System.out.println("HEAP DUMP END");
            }
        } else if (tag == 0x04 || tag == 0x05) {
        } else if (tag == 0x06) {
            if (debug) {
                System.out.println("ALLOC SITES");
            }
        } else if (tag == 0x1c) {
            if (debug) {
                System.out.println("HEAP DUMP SEG");
            }
        } else if (tag == 0x0c) {
            if (debug) {
                System.out.println("HEAP DUMP");
            }
        } else if (tag == 0x0A) {
            if (debug) {
                System.out.println("THREAD DUMP");
            }
        } else {
            if (debug) {
                System.out.println("other 0x" + Long.toHexString(tag));
            }
        }
        if (tag == 0x1c || tag == 0x0c) {
            long segmentOffSet = offset + 9;
            System.out.println("Heap Dump Segment:" + new Date());
            // Walks the sub-records of the body, which starts 9 bytes after the record start,
            // skipping each by its fixed or encoded length. Root sub-records are only skipped;
            // only 0x08 increments root.
            while (segmentOffSet < size + offset + 9) {
                task.update(segmentOffSet, br.channelSize);

                int sTag = br.getu1d(segmentOffSet);
                if (sTag == 0xFF) {
                    segmentOffSet += 1 + br.idSize;
                } else if (sTag == 0x01) {
                    segmentOffSet += 1 + br.idSize * 2;
                } else if (sTag == 0x03 || sTag == 0x02) {
                    segmentOffSet += 9 + br.idSize;
                } else if (sTag == 0x04) {
                    segmentOffSet += 5 + br.idSize;
                } else if (sTag == 0x05) {
                    segmentOffSet += 1 + br.idSize;
                } else if (sTag == 0x06) {
                    segmentOffSet += 5 + br.idSize;
                } else if (sTag == 0x07) {
                    segmentOffSet += 1 + br.idSize;
                } else if (sTag == 0x08) {
                    root++;
                    segmentOffSet += 9 + br.idSize;
                } else if (sTag == 0x20) {

                    if (debug) {
                        System.out.println("Class Dump : " + segmentOffSet);
                    }

                    long off = segmentOffSet;
                    segmentOffSet += 1;
                    long cid = br.getIDd(segmentOffSet);
                    long index = getObjectIndex(cid);
                    // With segmentOffSet just past the tag, the class ID is followed by a 4-byte
                    // field, then the super class, loader, signer and protection domain IDs.
                    long scid = br.getIDd(segmentOffSet + 4 + br.idSize);

                    int o = 0;
                    long classLoaderid = br.getIDd(segmentOffSet + 4 + 2 * br.idSize);
                    long signerid = br.getIDd(segmentOffSet + 4 + 3 * br.idSize);
                    long protectionDomainid = br.getIDd(segmentOffSet + 4 + 4 * br.idSize);
                    if (classLoaderid > 0) {
                        o++;
                    }
                    if (signerid > 0) {
                        o++;
                    }
                    if (protectionDomainid > 0) {
                        o++;
                    }

                    // Skips the seven IDs and the 4-byte field to reach the instance size.
                    segmentOffSet += 7 * br.idSize + 4;
                    long instanceSize = br.getu4d(segmentOffSet);
                    segmentOffSet += 4;

                    //reference list size
                    int t = 0;
                    int ncpInt[] = null;

                    int ncp = (int) br.getu2d(segmentOffSet);
                    segmentOffSet += 2;

                    if (ncp > 0) {
                        ncpInt = new int[ncp];
                    }
                    for (int i = 0; i < ncp; i++) {
                        segmentOffSet += 2;
                        int fieldType = br.getu1d(segmentOffSet);
                        int fieldSize = br.getSize(fieldType);
                        if (fieldType == 2) {
                            long id = br.getIDd(segmentOffSet + 1);
                            if (id == 0) {
                                segmentOffSet += fieldSize + 1;
                                continue;
                            }

                            // The first time an ID is seen, even before its own record, it gets
                            // the next index nDump. Indices therefore follow first-seen order
                            // across all records.
                            index = getObjectIndex(id);
                            if (index < 0) {
                                index = (int) nDump;
                                setObjectIndex(id, index);
                                nDump++;
                            }

                            ncpInt[t++] = (int) index;
                        }
                        segmentOffSet += fieldSize + 1;
                    }

                    int n = 0;
                    int ns[] = null;
                    int nstatic = (int) br.getu2d(segmentOffSet);
                    segmentOffSet += 2;

                    if (nstatic > 0) {
                        ns = new int[nstatic];
                    }
                    for (int i = 0; i < nstatic; i++) {
                        segmentOffSet += br.idSize;
                        int fieldType = br.getu1d(segmentOffSet);

                        int fieldSize = br.getSize(fieldType);
                        if (fieldType == 2) {
                            long id = br.getIDd(segmentOffSet + 1);
                            if (id == 0) {
                                segmentOffSet += fieldSize + 1;
                                continue;
                            }

                            index = getObjectIndex(id);
                            if (index < 0) {
                                index = (int) nDump;
                                setObjectIndex(id, index);
                                nDump++;
                            }

                            ns[n++] = (int) index;
                        }
                        segmentOffSet += fieldSize + 1;
                    }

                    int ninstance = (int) br.getu2d(segmentOffSet);
                    segmentOffSet += 2;

                    int ref = 0;
                    int instanceOffset = 0;
                    // Each instance field descriptor is a name ID followed by a type byte. For
                    // every reference field (type 2), the byte offset of its value inside the
                    // instance data goes into tempShort. For example, with fields int, reference,
                    // long, the reference sits at offset 4. tempShort is shared scratch space and
                    // must hold at least as many entries as there are reference fields.
                    for (int i = 0; i < ninstance; i++) {
                        int id = br.getu1d(segmentOffSet + br.idSize);
                        if (id == 2) {
                            tempShort[ref++] = (short) instanceOffset;
                        }
                        segmentOffSet += br.idSize + 1;
                        instanceOffset += br.getSize(id);
                    }

                     
                    short[] r = null;
                    if (ref > 0) {                        
                        r = new  short[ref];                                                            
                        System.arraycopy(tempShort, 0, r, 0, ref);                        
                    }

                    // Layout of s: constant pool references in [0, t), static references in [t,
                    // t+n), then whichever of class loader, signer and protection domain are
                    // non-zero, in that order. o has already counted those three.
                    int s [] = null;
                    if (n + t + o > 0) {
                        s = new int[n + t + o];
                        if (t > 0) {
                            System.arraycopy(ncpInt, 0, s, 0, t);
                        }

                        if (n > 0) {
                            System.arraycopy(ns, 0, s, t, n);
                        }

                        if (o > 0) {
                            int c = 0;
                            if (classLoaderid > 0) {
                                index = getObjectIndex(classLoaderid);
                                if (index < 0) {
                                    index = (int) nDump;
                                    setObjectIndex(classLoaderid, index);
                                    nDump++;
                                }
                                s[n + t + c] = (int) index;
                                c++;
                            }

                            if (signerid > 0) {
                                index = getObjectIndex(signerid);
                                if (index < 0) {
                                    index = (int) nDump;
                                    setObjectIndex(signerid, index);
                                    nDump++;
                                }
                                s[n + t + c] = (int) index;
                                c++;
                            }

                            if (protectionDomainid > 0) {
                                index = getObjectIndex(protectionDomainid);
                                if (index < 0) {
                                    index = (int) nDump;
                                    setObjectIndex(protectionDomainid, index);
                                    nDump++;
                                }
                                s[n + t + c] = (int) index;
                                c++;
                            }
                        }
                    }
                    this.setClass(cid, scid, instanceSize, r, s, off, 0);
                } else if (sTag == 0x21) {
                    long off = segmentOffSet;
                    if (debug) {
                        System.out.println("Instance Dump : " + segmentOffSet);
                    }
                    nInstanceDump++;
                    long oID = br.getIDd(segmentOffSet + 1);
                    long cID = br.getIDd(segmentOffSet + 5 + br.idSize);
                    long iLength = (long) br.getu4d(segmentOffSet + 5 + br.idSize * 2);
                    // Passes both the start of the field data and the start of the record.
                    addInstance(oID, cID, iLength, segmentOffSet + 9 + br.idSize * 2, off);
                    // Record length is the header plus field data. For example, with 8-byte IDs
                    // and iLength 24 it is 24 + 9 + 16 = 49 bytes.
                    segmentOffSet += iLength + 9 + br.idSize * 2;

                } else if (sTag == 0x22) {
                    long off = segmentOffSet;
                    if (debug) {
                        System.out.println("Object Array Dump : " + segmentOffSet);
                    }
                    long oID = br.getIDd(segmentOffSet + 1);
                    long cID = br.getIDd(segmentOffSet + 9 + br.idSize);
                    long index = getObjectIndex(oID);
                    // cIndex is stored as returned, including a negative value when the class ID
                    // has no index yet.
                    long cIndex = getObjectIndex(cID);
                    if (index < 0) {
                        index = nDump;
                        setObjectIndex(oID, nDump);
                        nDump++;
                    }
                    instanceClassIndexArray.put((int) index, (int) cIndex);
                    fileOffsetArray.put((int) index, off);
                    segmentOffSet += 5 + br.idSize;
                    int nElement = (int) br.getu4d(segmentOffSet);
                    // Skips the element count and the array class ID to reach the first element.
                    segmentOffSet += 4 + br.idSize;
                    if (nElement > 0) {
                        int refInt[] = new int[nElement];
                        int t = 0;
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
                            segmentOffSet += br.idSize;
                        }
                        // Zero IDs are dropped, so the stored array lists only non-null element
                        // indices, trimmed to t. An array with no non-null elements gets no entry.
                        if (t > 0) {
                            if (t < nElement) {
                                int refInt2[] = new int[t];
                                System.arraycopy(refInt, 0, refInt2, 0, t);
                                referenceArray.put((int) index, refInt2);
                            } else {
                                referenceArray.put((int) index, refInt);
                            }
                        }
                    }
                    nObjectArrayDump++;
                } else if (sTag == 0x23) {
                    long off = segmentOffSet;
                    if (debug) {
                        System.out.println("Primitive Array Dump : " + segmentOffSet);
                    }
                    long oID = br.getIDd(segmentOffSet + 1);
                    long index = getObjectIndex(oID);
                    if (index < 0) {
                        index = nDump;
                        setObjectIndex(oID, nDump);
                        nDump++;
                    }
                    fileOffsetArray.put((int) index, off);
                    segmentOffSet += 5 + br.idSize;
                    int nElement = (int) br.getu4d(segmentOffSet);
                    segmentOffSet += 4;
                    int fieldType = br.getu1d(segmentOffSet);

                    // arrayClassIndex has one slot per primitive type code 4 to 11, and each holds
                    // -1 until it is set.
                    if (fieldType > 2 && fieldType < 12) {
                        instanceClassIndexArray.put((int) index, arrayClassIndex[fieldType - 4]);
                    }
                    // For example, 10 elements of a 4-byte type skip 1 + 40 bytes.
                    segmentOffSet += 1 + nElement * br.getSize(fieldType);

                    nPrimitiveArrayDump++;
                }
            }

        }
        return size;

    }

    public void printRoot() {
        rootList.forEach((Long temp) -> {
            System.out.print("0x" + Long.toHexString(temp));
            try {
                long id = temp;
                int index = getObjectIndex(id);
                String name = getObjectName(index);
                getObjectIndex(id);
                System.out.println(" : " + name);
                int referenceIndex[] = getReferenceIndex(index);
                if (referenceIndex != null) {
                    System.out.print(":");
                    for (int i = 0; i < referenceIndex.length; i++) {
                        System.out.print(getObjectName(referenceIndex[i]) + " @0x" + Long.toHexString(getAddressFromIndex(referenceIndex[i])) + ", ");
                    }
                }
                System.out.println();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Iterative post-order walk from s. Bit 1 of flags marks a node visited and bit 4 marks one
     * pushed as a child. A node is popped only on a pass that pushes no new child, so all its
     * children have finished before its retained size is set.
     */
    void dfs(int s, Stack<Integer> stack) throws Exception {

        stack.clear();
        stack.push(s);

        boolean any = false;
        while (!stack.empty()) {
            s = stack.peek();
            if ((flags[s] & 1) != 1) {
                flags[s] |= 1;
            }
            int referenceIndex[] = getReferenceIndex(s);
            any = false;

            if (referenceIndex != null) {
                for (int i = 0; i < referenceIndex.length; i++) {
                    int v = referenceIndex[i];
                    // Skipping nodes already on the stack stops a cycle back to an ancestor from
                    // being pushed again. contains is a linear scan, so each check costs the
                    // current stack depth.
                    if ((flags[v] & 1) != 1 && !stack.contains(v)) {
                        stack.push(v);
                        flags[v] |= 4;
                        // This counts every child push, not only the starting nodes.
                        numberOfRoot++;
                        any = true;
                    }
                }
            }
            if (!any) {
                int sum = 0;
                if (referenceIndex != null) {
                    sum = getSumOfChildren(s, stack, referenceIndex);
                }
                long size = getSize(s);
                retained[s] = sum + size;
                stack.pop();
            }
        }
    }
    
    /**
     * True only when every bit in mask is set.
     */
    boolean getFlag(int index, byte mask) {
        if ((flags[index] & mask) == mask) {
            return true;
        }

        return false;
    }

    void setFlag(int index, byte mask) {
        flags[index] |= mask;
    }

    /**
     * Adds each child's retained size only once across the whole graph: bit 2 marks a child
     * already claimed, so an object shared by several parents counts toward the first parent that
     * finishes. Children still on the stack are ancestors of v and are left out.
     */
    int getSumOfChildren(int v, Stack<Integer> stack, int referenceIndex[]) throws Exception {
        int s = referenceIndex.length;
        int t = 0;
        for (int i = 0; i < s; i++) {
            int idx = referenceIndex[i];
            if (((flags[idx] & 2) != 2) && !stack.contains(idx)) {
                t += retained[idx];
                flags[idx] |= 2;
            }

        }
        return t;
    }
    

    public int getFieldSize(int type) {
        return br.getSize(type);
    }

    /**
     * Holds 0 for an index dfs never finished, since Java arrays start zeroed.
     */
    public long getRetainSize(int index) {
        return retained[index];
    }

}
