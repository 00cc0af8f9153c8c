class FieldInfo {
	String name;
	String descriptor;
	int slotIndex;
	int offset;
	long constantValue;
	int typeCode;
	int accessFlags;
	int maxStack;
	byte[] data;
	int position;
	int ownerIndex;
	FieldInfo source;
	FieldInfo() {}
	/**
	 * The copy shares the data array, rewinds position to 0 and keeps the original in source.
	 */
	FieldInfo(FieldInfo f,int ci) {
		data=f.data;
		ownerIndex=ci;
		position=0;
		name=f.name;
		accessFlags=f.accessFlags;
		typeCode=f.typeCode;
		source=f;
	}
	
}
