/**
 * Plain record of names, values and counters. The copying constructor shares another instance's
 * data, name and limits, and starts at position 0.
 */
class FieldInfo {
	String name;
	String descriptor;
	int slotIndex;
	int value;
	long longValue;
	int typeCode;
	int maxLocals;
	int maxStack;
	byte[] data;
	int position;
	int localsBase;
	FieldInfo source;
	FieldInfo() {}
	FieldInfo(FieldInfo f,int base) {
		data=f.data;
		localsBase=base;
		position=0;
		name=f.name;
		maxLocals=f.maxLocals;
		typeCode=f.typeCode;
		source=f;
	}
	
}
