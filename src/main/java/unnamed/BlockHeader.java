package unnamed;

public final class BlockHeader extends ArrayUtil {
	int recordType;
	
	private int halfWord;
	private int firstWord;
	private int secondWord;
	
	public BlockHeader(byte[] buffer) {
		super(buffer);
	}

	public final void copyHeader() {
		BlockHeader copy = new BlockHeader(data);
		copy.setValue(getSecondWord());
		copy.setFirstWord(getFirstWord());
		copy.setValue(getFirstWord());
		copy.setSecondWord(getSecondWord());
	}
	
	final int getRecordType() {
		if (data != null) {
			recordType = (Unpacker.readShort(data, offset) & 0xFFFF);
		}
		return recordType;
	}
	final void setRecordType(int recordType) {
		this.recordType = (recordType & 0xFFFF);
		if (data != null) {
			Unpacker.writeShort(data, offset, (short) recordType);
		}	
	}
	
	public final int getFirstWord() {
		if (data != null) {
			firstWord = Unpacker.readInt(data, offset + 4);
		}
		return firstWord;
	}
	public final void setFirstWordFrom(BlockHeader block) {
		setFirstWord(block.offset);
	}
	final void setFirstWord(int firstWord) {
		this.firstWord = firstWord;
		if (data != null) {
			Unpacker.writeInt(data, offset + 4, firstWord);
		}	
	}
	public final int getHalfWord() {
		if (data != null) {
			halfWord = (Unpacker.readShort(data, offset + 2) & 0xFFFF);
		}
		return halfWord;
	}
	public final void setHalfWord(int secondHalfWord) {
		halfWord = (secondHalfWord & 0xFFFF);
		if (data != null) {
			Unpacker.writeShort(data, offset + 2, (short) secondHalfWord);
		}	
	}
	final int getSecondWord() {
		if (data != null) {
			secondWord = Unpacker.readInt(data, offset + 8);
		}
		return secondWord;
	}
	public final void setSecondWordFrom(BlockHeader block) {
		setSecondWord(block.offset);
	}
	final void setSecondWord(int thirdWord) {
		secondWord = thirdWord;
		if (data != null) {
			Unpacker.writeInt(data, offset + 8, thirdWord);
		}	
	}
}
