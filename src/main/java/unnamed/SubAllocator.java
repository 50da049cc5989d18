package unnamed;

/**
 * Memory of the PPM model (PPMd var. H as RAR uses it). The heap holds the text area,
 * growing up from the start, and the units area (its last 7/8) of 12-byte units:
 * contexts are taken from its top, state arrays from its bottom. Freed blocks go to
 * free lists by size (38 sizes of 1..128 units); when a size is missing the free blocks
 * are glued together and split anew. Address 0 stands for no block.
 * 
 */
final class SubAllocator {

	static final int UNIT_SIZE = 12;
	static final int INDEXES = 38;

	/** Units of the blocks of each free list: 1..4, 6..12 by 2, 15..24 by 3, 28..128 by 4 */
	static final int[] INDEX_UNITS = new int[INDEXES];
	/** The smallest free list whose blocks hold the given number of units (less one) */
	static final int[] UNITS_INDEX = new int[128];

	static {
		for (int i = 0, units = 1; i < INDEXES; i++) {
			INDEX_UNITS[i] = units;
			units += i < 3 ? 1 : i < 7 ? 2 : i < 11 ? 3 : 4;
		}
		for (int units = 1, i = 0; units <= 128; units++) {
			if (INDEX_UNITS[i] < units) {
				i++;
			}
			UNITS_INDEX[units - 1] = i;
		}
	}

	byte[] memory;
	/** Heap size in bytes, 0 when there is no heap */
	int size;
	int heapEnd;
	/** Next free byte of the text area */
	int text;
	int unitsStart;
	private int fakeUnitsStart;
	private int loUnit;
	private int hiUnit;
	private int glueCount;
	private final int[] freeLists = new int[INDEXES];
	private BlockHeader block;

	/**
	 * Makes a heap of the given size, unless there is one of that size.
	 */
	final void start(int bytes) {
		if (size == bytes) {
			return;
		}
		memory = null;
		// the heap starts at 1; one unit after its end stops the gluing and heads its list
		memory = new byte[1 + bytes + UNIT_SIZE];
		size = bytes;
		heapEnd = 1 + bytes;
		block = new BlockHeader(memory);
	}

	/**
	 * Empties the heap.
	 */
	final void init() {
		for (int i = 0; i < INDEXES; i++) {
			freeLists[i] = 0;
		}
		text = 1;
		int unitsSize = UNIT_SIZE * (size / 8 / UNIT_SIZE * 7);
		loUnit = unitsStart = fakeUnitsStart = 1 + size - unitsSize;
		hiUnit = loUnit + unitsSize;
		glueCount = 0;
	}

	private BlockHeader at(int address) {
		block.setOffset(address);
		return block;
	}

	private void insertNode(int address, int index) {
		at(address).setNext(freeLists[index]);
		freeLists[index] = address;
	}

	private int removeNode(int index) {
		int address = freeLists[index];
		freeLists[index] = at(address).getNext();
		return address;
	}

	/**
	 * Frees the part of a block beyond the units of <code>newIndex</code>.
	 */
	private void splitBlock(int address, int oldIndex, int newIndex) {
		int rest = INDEX_UNITS[oldIndex] - INDEX_UNITS[newIndex];
		address += INDEX_UNITS[newIndex] * UNIT_SIZE;
		int index = UNITS_INDEX[rest - 1];
		if (INDEX_UNITS[index] != rest) {
			index--;
			insertNode(address, index);
			address += INDEX_UNITS[index] * UNIT_SIZE;
			rest -= INDEX_UNITS[index];
		}
		insertNode(address, UNITS_INDEX[rest - 1]);
	}

	/**
	 * Joins the free blocks that lie next to each other and puts them back into the free lists.
	 * The free blocks are chained (next and prev) behind the head at
	 * heapEnd and stamped 0xFFFF, with their number of units.
	 */
	private void glueFreeBlocks() {
		BlockHeader head = new BlockHeader(memory);
		head.setOffset(heapEnd);
		head.setNext(head);
		head.setPrev(head);
		BlockHeader next = new BlockHeader(memory);
		if (loUnit != hiUnit) {
			memory[loUnit] = 0;
		}
		for (int i = 0; i < INDEXES; i++) {
			while (freeLists[i] != 0) {
				BlockHeader free = at(removeNode(i));
				next.setOffset(head.getNext());
				free.setNext(next);
				free.setPrev(head);
				next.setPrev(free);
				head.setNext(free);
				free.setStamp(0xFFFF);
				free.setUnits(INDEX_UNITS[i]);
			}
		}
		for (int address = head.getNext(); address != heapEnd; address = at(address).getNext()) {
			BlockHeader free = at(address);
			while (true) {
				next.setOffset(address + free.getUnits() * UNIT_SIZE);
				if (next.getStamp() != 0xFFFF || free.getUnits() + next.getUnits() >= 0x10000) {
					break;
				}
				next.unlink();
				free.setUnits(free.getUnits() + next.getUnits());
			}
		}
		while (head.getNext() != heapEnd) {
			int address = head.getNext();
			BlockHeader free = at(address);
			free.unlink();
			int units = free.getUnits();
			for (; units > 128; units -= 128, address += 128 * UNIT_SIZE) {
				insertNode(address, INDEXES - 1);
			}
			int index = UNITS_INDEX[units - 1];
			if (INDEX_UNITS[index] != units) {
				int rest = units - INDEX_UNITS[--index];
				insertNode(address + (units - rest) * UNIT_SIZE, rest - 1);
			}
			insertNode(address, index);
		}
	}

	private int allocUnitsRare(int index) {
		if (glueCount == 0) {
			glueCount = 255;
			glueFreeBlocks();
			if (freeLists[index] != 0) {
				return removeNode(index);
			}
		}
		int i = index;
		do {
			if (++i == INDEXES) {
				// take the units from the end of the text area
				glueCount--;
				int bytes = INDEX_UNITS[index] * UNIT_SIZE;
				if (fakeUnitsStart - text > bytes) {
					fakeUnitsStart -= bytes;
					unitsStart -= bytes;
					return unitsStart;
				}
				return 0;
			}
		} while (freeLists[i] == 0);
		int address = removeNode(i);
		splitBlock(address, i, index);
		return address;
	}

	/**
	 * @return a block of the given number of units, or 0 when the memory is used up
	 */
	final int allocUnits(int units) {
		int index = UNITS_INDEX[units - 1];
		if (freeLists[index] != 0) {
			return removeNode(index);
		}
		int address = loUnit;
		loUnit += INDEX_UNITS[index] * UNIT_SIZE;
		if (loUnit <= hiUnit) {
			return address;
		}
		loUnit -= INDEX_UNITS[index] * UNIT_SIZE;
		return allocUnitsRare(index);
	}

	/**
	 * @return a unit for a context, or 0 when the memory is used up
	 */
	final int allocContext() {
		if (hiUnit != loUnit) {
			return hiUnit -= UNIT_SIZE;
		}
		if (freeLists[0] != 0) {
			return removeNode(0);
		}
		return allocUnitsRare(0);
	}

	/**
	 * Makes room for one unit more; the block may move.
	 * @return the block, or 0 when the memory is used up
	 */
	final int expandUnits(int address, int units) {
		int oldIndex = UNITS_INDEX[units - 1];
		if (oldIndex == UNITS_INDEX[units]) {
			return address;
		}
		int newAddress = allocUnits(units + 1);
		if (newAddress != 0) {
			System.arraycopy(memory, address, memory, newAddress, units * UNIT_SIZE);
			insertNode(address, oldIndex);
		}
		return newAddress;
	}

	/**
	 * Gives back the units beyond <code>newUnits</code>; the block may move.
	 */
	final int shrinkUnits(int address, int oldUnits, int newUnits) {
		int oldIndex = UNITS_INDEX[oldUnits - 1];
		int newIndex = UNITS_INDEX[newUnits - 1];
		if (oldIndex == newIndex) {
			return address;
		}
		if (freeLists[newIndex] != 0) {
			int newAddress = removeNode(newIndex);
			System.arraycopy(memory, address, memory, newAddress, newUnits * UNIT_SIZE);
			insertNode(address, oldIndex);
			return newAddress;
		}
		splitBlock(address, oldIndex, newIndex);
		return address;
	}

	final void freeUnits(int address, int units) {
		insertNode(address, UNITS_INDEX[units - 1]);
	}
}
