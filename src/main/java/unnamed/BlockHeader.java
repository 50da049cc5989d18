/*
 * Reads and writes a block header stored little-endian in a shared byte buffer at the record's
 * offset: 16-bit stamp at byte 0, 16-bit units at byte 2, 32-bit next offset at byte 4 and prev
 * offset at byte 8. With a null buffer, accessors use the cached fields.
 */
package unnamed;

public final class BlockHeader extends MemoryRecord {
	int stamp;
	
	private int units;
	private int next;
	private int prev;
	
	public BlockHeader(byte[] buffer) {
		super(buffer);
	}

	/**
	 * Splices this block out of a doubly linked list by aiming one view at the prev block to set
	 * its next, then at the next block to set its prev.
	 */
	public final void unlink() {
		BlockHeader neighbour = new BlockHeader(data);
		neighbour.setOffset(getPrev());
		neighbour.setNext(getNext());
		neighbour.setOffset(getNext());
		neighbour.setPrev(getPrev());
	}
	
	final int getStamp() {
		if (data != null) {
			stamp = (Unpacker.readShort(data, offset) & 0xFFFF);
		}
		return stamp;
	}
	final void setStamp(int stamp) {
		this.stamp = (stamp & 0xFFFF);
		if (data != null) {
			Unpacker.writeShort(data, offset, (short) stamp);
		}	
	}
	
	public final int getNext() {
		if (data != null) {
			next = Unpacker.readInt(data, offset + 4);
		}
		return next;
	}
	public final void setNext(BlockHeader block) {
		setNext(block.offset);
	}
	final void setNext(int next) {
		this.next = next;
		if (data != null) {
			Unpacker.writeInt(data, offset + 4, next);
		}	
	}
	public final int getUnits() {
		if (data != null) {
			units = (Unpacker.readShort(data, offset + 2) & 0xFFFF);
		}
		return units;
	}
	public final void setUnits(int units) {
		this.units = (units & 0xFFFF);
		if (data != null) {
			Unpacker.writeShort(data, offset + 2, (short) units);
		}	
	}
	final int getPrev() {
		if (data != null) {
			prev = Unpacker.readInt(data, offset + 8);
		}
		return prev;
	}
	public final void setPrev(BlockHeader block) {
		setPrev(block.offset);
	}
	final void setPrev(int prev) {
		this.prev = prev;
		if (data != null) {
			Unpacker.writeInt(data, offset + 8, prev);
		}	
	}
}
