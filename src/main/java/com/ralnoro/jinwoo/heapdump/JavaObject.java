/*
 * Wraps one value read from a HeapDump2 and renders it as text by asking HeapDump2 for the
 * object's content. The constructors sort the value into an object index (Integer), an address
 * (Reference or Long) or an already loaded list (ArrayList). length() and toString() then use that
 * index when it is set, else the address, to reach the heap data. Lookup failures are printed and
 * yield -1 or a fallback string instead of propagating.
 */
package com.ralnoro.jinwoo.heapdump;

import java.util.ArrayList;
import java.util.Arrays;

// (JavaObject) value.object = Integer(e.g. reference index) | Reference(e.g. address) | ArrayList

public class JavaObject {
	public Object object;
	public int index = -1;
	public long address = 0;
	public int type;
	
	public HeapDump2 hd;
	
	/**
	 * This delegates first to the two-argument constructor, so a Long still sets address there
	 * even though it reaches the final print branch here.
	 */
	public JavaObject(HeapDump2 hd, Object object, int type) {
		this(hd, object);
		this.type = type;
		if (object instanceof Integer) {
			index = (int) object;
			System.out.println("INDEX***********:" + (int) object);
		} else if (object instanceof Reference) {
			address = ((Reference) object).address;
			System.out.println("***********REFERENCE:" + address);
		} else if (object instanceof ArrayList) {
			this.object = object;
		} else {
			System.out.println("***********SOMETHING ELSE:" + object);
		}
	}

	/**
	 * The explicit index overrides whatever the value itself gave. For example, a Reference with
	 * address 0x10 and index 3 ends up with both fields set, and index wins in length() and
	 * toString().
	 */
	public JavaObject(HeapDump2 hd, Object object, int type, int index) {
		this(hd, object, type);
		this.index = index;
	}

	/**
	 * Only a Long is read as an address here; other values are just stored.
	 */
	public JavaObject(HeapDump2 hd, Object object) {
		this.hd = hd;
		this.object = object;
		if (object instanceof Long) {
			address = (Long) object;
		}
	}

	public String valueOf() {
		return this.toString();
	}
	
	/**
	 * A loaded list answers directly with its size. Otherwise the index is tried first; an address
	 * is first resolved to an index through getObjectIndex, because getLength takes only an index.
	 * The result is -1 when neither is set or a lookup fails.
	 */
	public int length() {
		if (object instanceof ArrayList) {
			return ((ArrayList)object).size();
		}
		if (index >= 0) {
			try{
				return hd.getLength(index);
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else if (address>0) {
			int index = -1;
			try{
				index = hd.getObjectIndex(address);
			}catch (Exception e) {
				e.printStackTrace();
			}
			if (index>=0) {
				try{
					return hd.getLength(index);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
	}
	
	/**
	 * A loaded list is printed as one "[i]\tvalue" line per element. All other values have their
	 * content fetched, by index when it is non-negative, else by address.
	 */
	@Override
	public String toString() {
		System.out.println("TOSTRING() of "+object);
		if (object instanceof ArrayList) {
			StringBuilder b = new StringBuilder();
			for (int i=0;i<((ArrayList)object).size();i++) {
				b.append('[').append(i).append(']').append('\t');
				// Elements must be Long; a zero id prints as null, and for example 255 prints as
				// "0xff".
				if ((long)((ArrayList)object).get(i)==0) {
					b.append("null").append('\n');
				} else {
					b.append("0x").append(Long.toHexString((long)((ArrayList)object).get(i))).append('\n');
				}
			}
			return b.toString();
		}
		Object r=null;
		
		if (index >= 0) {
			try {
				r = hd.getContent(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				r = hd.getContent(address);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only a non-empty list of Longs gets the class-name heading and the hex lines. Lists of
		// FieldDump, or of any other element type, fall through to r.toString() below.
		if (r!=null) {
			// An empty list has no element 0 to look at and is printed by its own toString.
			if ((r instanceof ArrayList) && !((ArrayList)r).isEmpty() && !(((ArrayList)r).get(0) instanceof FieldDump)) {
				String className = null;
				if (r instanceof ArrayList && ((ArrayList)r).get(0) instanceof Long) {
					if (index >= 0) {
						try{
							className = hd.getObjectName(index);
						}catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						try{
							className = hd.getObjectNameFromID(address);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					StringBuilder sb = new StringBuilder();
					sb.append(className).append('\n');
					for (int i=0;i<((ArrayList)r).size();i++) {
						sb.append('[').append(i).append(']').append('\t');
						if ((long)((ArrayList)r).get(i)==0) {
							sb.append("null").append('\n');
						} else {
							sb.append("0x").append(Long.toHexString((long)((ArrayList)r).get(i))).append('\n');
						}
					}
					return sb.toString();
				} 
			} else if (r instanceof int []) {
				return Arrays.toString(((int[])r));
			} else if (r instanceof long []) {
				return Arrays.toString(((long[])r));
			} else if (r instanceof short []) {
				return Arrays.toString(((short[])r));
			} else if (r instanceof float []) {
				return Arrays.toString(((float[])r));
			} else if (r instanceof double []) {
				return Arrays.toString(((double[])r));
			} else if (r instanceof byte []) {
				return Arrays.toString(((byte[])r));
			} else if (r instanceof boolean []) {
				return Arrays.toString(((boolean[])r));
			} else if (r instanceof char []) {
				return Arrays.toString(((char[])r));
			}
			return r.toString();
		}
		// This is reached only when no content could be fetched, for example when the lookup
		// threw.
		return ("JavaObject.toString()=["+object+"]");
	}

	public static void main(String[] args) {
		
	}
}
