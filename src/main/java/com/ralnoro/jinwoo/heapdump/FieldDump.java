/*
 * Models one field read from a heap dump as a name, a numeric type code and a raw long value,
 * resolved through a HeapDump2. Type code 2 means the raw value is an object ID, and codes 4 to 11
 * reinterpret the raw bits as boolean, char, float, double, byte, short, int or long. getFieldSize
 * and getFieldValue cache their results in private fields, while getFieldType and toString query
 * the heap dump on every call. Most lookup failures are printed and swallowed; the value methods
 * declare Exception because some content reads are not wrapped.
 */
package com.ralnoro.jinwoo.heapdump;

/**
 * This class represents fields of the object such as static field, object fields.
 *
 */

public class FieldDump {
	/**
	 * Matched exactly against names returned by getObjectNameFromID; the String name uses slashes
	 * and the array name uses brackets.
	 */
	public static final String javaLangString = "java/lang/String";
	public static final String charArray = "char[]";
	// name of the field
	String name;
	/**
	 * Raw value from the dump; both constructors box their long argument into a Long, which the
	 * casts below unbox.
	 */
	Object value;
	long objectIndex;
	// type code of the field: 2 is an object reference, 4 to 11 are primitive types
	int fieldType;
	/**
	 * -1 means not yet computed; a failed lookup leaves it at -1, so the next call tries again.
	 */
	private long size = -1;
	/**
	 * Cache for getFieldValue; once set, the value is returned without further lookups.
	 */
	private Object fieldValue = null;
	/**
	 * Every type, size, name and content lookup goes through this; only the HeapDump2 constructor
	 * sets it.
	 */
	private HeapDump2 heapDump = null;
	
	/**
	 * Keeps type, name and raw value but not hd, so heapDump stays null for fields built this way.
	 */
	public FieldDump(HeapDump hd, int fieldType, String fname, long value) {
		this.fieldType = fieldType;
		this.name = fname;
		this.value = value;
	}

	public FieldDump(HeapDump2 hd, int fieldType, String fname, long value) {
		this.heapDump = hd;
		this.fieldType = fieldType;
		this.name = fname;
		this.value = value;
	}
	
	public String getFieldName() { return name; }
	/**
	 * A non-null reference takes the size of the referenced object, found through its index. A
	 * null reference (ID 0) and every primitive code take the fixed size for the type code. If the
	 * lookup throws, the trace is printed and -1 is returned.
	 */
	public Long getFieldSize() {
		if (size >= 0) return size;
		else if (fieldType == 2) { //Object
			if ((long)value == 0) {
				try {
					size = heapDump.getTypeSize(fieldType);
				}
				catch (Exception e) { e.printStackTrace(); }
			}
			else {
				try {
					if (value instanceof Long) {
						long v = (long)value;
						size = heapDump.getObjectSize(heapDump.getObjectIndex(v));
					}
					else size = heapDump.getObjectSize(heapDump.getObjectIndex((int)value));
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}
		else {// primitive type
			try { size = heapDump.getTypeSize(fieldType); }
			catch (Exception e) { e.printStackTrace(); }
		}
		return size;
	}
	
	/**
	 * For a reference, returns the name of the referenced object's class looked up by ID, or null
	 * if that lookup throws; for primitives, returns the name for the type code.
	 */
	public String getFieldType() {
		if (fieldType == 2) { // Object
			try {
				return heapDump.getObjectNameFromID((long)value);
			} catch (Exception e) { e.printStackTrace(); }
			return null;
		}
		return heapDump.getType(fieldType);
	}
	
	/**
	 * A zero reference returns "null" without caching. With showAsString set, a char[] reference
	 * yields its content, and a String yields its text when its value field resolves; that text is
	 * returned uncached. If the text cannot be read, the result is the hex ID without a prefix.
	 * Other references become "0x" plus the hex ID, e.g. ID 255 gives "0xff".
	 */
	public Object getFieldValue() throws Exception {
		if (fieldValue != null) return fieldValue;
		if (fieldType == 2) { // Object type field
			if ((long)value == 0) return "null";
			String typeName = null; 
			try {
				typeName = heapDump.getObjectNameFromID((long)value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the name lookup fails, typeName stays null and matches neither name.
			if (heapDump.showAsString && charArray.equals(typeName)) {
				fieldValue = heapDump.getContent((long)value);
			}
			else if (heapDump.showAsString && javaLangString.equals(typeName)) {
				Object address = null;
				try {
					address = heapDump.getField((long)value, "value");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (address != null) {
					try {
						return heapDump.getStringText((long)value);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				fieldValue = Long.toHexString((long)value);
			}
			else fieldValue = "0x"+Long.toHexString((long)value);
		}
		else { // primitive type
			switch(fieldType) {
			case 4: // boolean, 0 -> false, 1-> true
				// Any nonzero raw value counts as true, so 2 also gives "true".
				fieldValue = ((long)value == 0) ? "false" : "true";
				break;
			case 5: // char 
				// Keeps the low 16 bits as a UTF-16 unit, e.g. 65 gives 'A'.
				fieldValue = (char)((Long)value).longValue();
				break;
			// Only the low 32 bits are used, e.g. 0x3F800000 gives 1.0f.
			case 6: 
				// The raw value holds the IEEE bits of the float.
				fieldValue = Float.intBitsToFloat(((Long)value).intValue());
				break;
			case 7:
				// All 64 bits are taken as IEEE double bits, e.g. 0x3FF0000000000000 gives 1.0.
				fieldValue = Double.longBitsToDouble((Long)value);
				break;
			case 8:
				// Narrowing keeps the low 8 bits, so 0x1FF gives -1; short and int narrow to 16
				// and 32 bits the same way.
				fieldValue = ((Long)value).byteValue();
				break;
			case 9:
				fieldValue = ((Long)value).shortValue();
				break;
			case 10:
				fieldValue = ((Long)value).intValue();
				break;
			case 11:	
				fieldValue = ((Long)value).longValue();
				break;
			default:
				fieldValue = value;
			}
		}
		return fieldValue;	
	}
	
	@Override
	public String toString() {
		if (fieldType == 2) { // Object
			String typeName = null; 
			try {
				typeName = heapDump.getObjectNameFromID((long)value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This compare has no showAsString guard; a failed type name lookup leaves typeName
			// null, which matches no name, and a zero reference is shown as null below.
			if (javaLangString.equals(typeName)) {
				Object address = null;
				try {
					address = heapDump.getField((long)value, "value");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (address != null) {
					try {
						return "[type=" + typeName + ", name=" + name + ", value=" + heapDump.getStringText((long)value) + " 0x"+Long.toHexString((long)value)+"]";
					} catch (Exception e) {
						e.printStackTrace();
						return "[type=" + typeName + ", name=" + name + ", value=0x"+Long.toHexString((long)value)+"]";
					}
				}
				// Reached only when the value field lookup gave null, so this prints null.
				System.out.println(address);
				return "error [type=" + typeName + ", name=" + name + ", value=0x"+Long.toHexString((long)value)+"]";
			}
			else if ((long)value == 0) {
				return "[type=" + "object" + ", name=" + name + ", value=null]";
			}
			else {
				return "[type=" + typeName + ", name=" + name + ", value=0x"+Long.toHexString((long)value)+"]";
			}
		}
		else { // primitive type
			switch(fieldType) {
			case 4: // boolean, 0 -> false, 1-> true
				return "[type=" + heapDump.getType(fieldType) + ", name=" + name + ", value=" + (((long)value == 0) ? "false" : "true")+"]";
			case 5: // char 
				return "[type=" + heapDump.getType(fieldType) + ", name=" + name + ", value=" + ((char)((Long)value).longValue())+"]";
			case 6:
				return "[type=" + heapDump.getType(fieldType) + ", name=" + name + ", value=" + (Float.intBitsToFloat(((Long)value).intValue()))+"]";
			case 7:
				return "[type=" + heapDump.getType(fieldType) + ", name=" + name + ", value=" + (Double.longBitsToDouble((Long)value))+"]";
			case 8:
				return "[type=" + heapDump.getType(fieldType) + ", name=" + name + ", value=" + (((Long)value).byteValue())+"]";
			case 9:
				return "[type=" + heapDump.getType(fieldType) + ", name=" + name + ", value=" + (((Long)value).shortValue())+"]";
			case 10:
				return "[type=" + heapDump.getType(fieldType) + ", name=" + name + ", value=" + (((Long)value).intValue())+"]";
			case 11:
				return "[type=" + heapDump.getType(fieldType) + ", name=" + name + ", value=" + (((Long)value).longValue())+"]";				
			default:
				return "[type=" + heapDump.getType(fieldType) + ", name=" + name + ", value=" + (value)+"]";
			}
		}
	}
	
	/**
	 * Converts like getFieldValue but never stores into fieldValue. For a String, it fetches the
	 * content at the address held in the value field, and it returns char[] content directly.
	 */
	public Object getFieldValueOld() throws Exception {
		if (fieldValue != null) return fieldValue;
		if (fieldType == 2) { // Object type field
			if ((long)value == 0) return "null";
			String typeName = null; 
			try {
				typeName = heapDump.getObjectNameFromID((long)value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (heapDump.showAsString && charArray.equals(typeName)) {
				return heapDump.getContent((long)value);
			}
			else if (heapDump.showAsString && javaLangString.equals(typeName)) {
				Object address = null;
				try {
					address = heapDump.getField((long)value, "value");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (address != null) {
					try {
						return heapDump.getContent((long)address);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return Long.toHexString((long)value);
			}
			
			return "0x"+Long.toHexString((long)value);
		}
		else { // primitive type
			switch(fieldType) {
			case 4: // boolean, 0 -> false, 1-> true
			return ((long)value == 0) ? "false" : "true";
			case 5: // char 
			return (char)((Long)value).longValue();
			case 6:
			return Float.intBitsToFloat(((Long)value).intValue());
			case 7:
			return Double.longBitsToDouble((Long)value);
			case 8:
			return ((Long)value).byteValue();
			case 9:
			return ((Long)value).shortValue();
			case 10:
			return ((Long)value).intValue();
			case 11:
			return ((Long)value).longValue();
			default:
				return value;
			}
		}
	}
	
	
	public static void main(String[] args) {
	}	
}
