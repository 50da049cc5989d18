package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The PPM model of RAR 2.9 (PPMd var. H) that decodes PPM blocks.
 * <p>
 * A context lives in one unit of the model's memory: number of states (2 bytes), then
 * either the sum of frequencies (2 bytes) and the address of its state array (4 bytes),
 * or, with one state, that state itself (6 bytes); then its suffix (4 bytes), the context
 * one symbol shorter. A successor is a context, or (at or below <code>text</code>) the
 * place in the text area where the symbols that followed were kept.
 * <p>
 * A block starts with a flags byte: 0x80 PPM block, 0x40 a new escape char follows,
 * 0x20 a new model (its memory in MB less one follows), bits 0..4 the max order less one.
 * Within the block the escape char followed by 0 ends the block, 2 ends the file, 3 starts
 * a filter, 4 gives a match (3 bytes of distance less 2, 1 byte of length less 32), 5 a match
 * at distance 1 (1 byte of length less 4); with anything else it stands for itself.
 * 
 */
final class PpmModel {

	static final int PERIOD_BITS = 7;
	static final int TOT_BITS = 14;
	static final int INTERVAL = 1 << PERIOD_BITS;
	static final int BIN_SCALE = 1 << TOT_BITS;
	static final int MAX_FREQ = 124;

	private static final int[] INIT_BIN_ESC = { 0x3CDD, 0x1F3F, 0x59BF, 0x48F3, 0x64A1, 0x5ABC, 0x6632, 0x6051 };
	private static final int[] EXP_ESCAPE = { 25, 14, 9, 7, 5, 5, 4, 4, 4, 3, 3, 3, 2, 2, 2, 2 };

	/** SEE context row by the number of states to mask */
	private static final int[] NS_TO_INDEX = new int[256];
	/** Binary context column by the number of the suffix's states */
	private static final int[] NS_TO_BS_INDEX = new int[256];
	/** 8 for the symbols of 0x40 and above */
	private static final int[] HB_TO_FLAG = new int[256];

	static {
		NS_TO_BS_INDEX[0] = 0;
		NS_TO_BS_INDEX[1] = 2;
		for (int i = 2; i < 256; i++) {
			NS_TO_BS_INDEX[i] = i < 11 ? 4 : 6;
		}
		int i = 0;
		for (; i < 3; i++) {
			NS_TO_INDEX[i] = i;
		}
		for (int m = i, k = 1, step = 1; i < 256; i++) {
			NS_TO_INDEX[i] = m;
			if (--k == 0) {
				k = ++step;
				m++;
			}
		}
		for (i = 0x40; i < 256; i++) {
			HB_TO_FLAG[i] = 8;
		}
	}

	final SubAllocator memory = new SubAllocator();
	final RangeDecoder coder = new RangeDecoder();
	/** The char that starts an escape code */
	int escapeChar = 2;

	private final SeeContext[][] seeContexts = new SeeContext[25][16];
	private final SeeContext dummySee = new SeeContext();
	private final int[][] binSumm = new int[128][64];
	private final int[] charMask = new int[256];
	private final int[] found = new int[256];
	private final SymbolState firstState = new SymbolState();
	private final SymbolState upState = new SymbolState();
	private CodingState state;
	private CodingState other;
	private byte[] heap;

	int minContext;
	int maxContext;
	/** The state of the symbol last decoded, 0 after an escape */
	int foundState;
	int orderFall;
	int escCount;
	private int numMasked;
	private int initEsc;
	private int maxOrder;
	private int runLength;
	private int initRL;
	private int prevSuccess;
	private int hiBitsFlag;

	PpmModel() {
		for (int i = 0; i < 25; i++) {
			for (int k = 0; k < 16; k++) {
				seeContexts[i][k] = new SeeContext();
			}
		}
		dummySee.shift = PERIOD_BITS;
	}

	/**
	 * Reads a PPM block's header and starts its range decoder; a new model when the
	 * header says so, else the one of the previous block goes on.
	 */
	final void decodeInit(InputStream input) throws IOException {
		int flags = input.read() & 0xff;
		int megabytes = 0;
		if ((flags & 0x20) != 0) {
			megabytes = input.read() & 0xff;
		} else if (memory.size == 0) {
			throw new IOException("Damaged RAR data: PPM block without a model");
		}
		if ((flags & 0x40) != 0) {
			escapeChar = input.read() & 0xff;
		}
		coder.init(input);
		if ((flags & 0x20) != 0) {
			int order = (flags & 0x1f) + 1;
			if (order > 16) {
				order = 16 + (order - 16) * 3;
			}
			if (order == 1) {
				memory.memory = null;
				memory.size = 0;
				throw new IOException("Damaged RAR data: PPM order 1");
			}
			memory.start((megabytes + 1) << 20);
			startModel(order);
		}
		if (minContext == 0) {
			throw new IOException("Damaged RAR data: PPM block without a model");
		}
	}

	/**
	 * Decodes the next token of the PPM block into <code>token</code>: a literal, a match,
	 * or (type 0) the end of the file.
	 * @return false when the block ends and new tables follow
	 */
	final boolean decodeToken(DecodeToken token) throws IOException {
		int symbol = decodeChar();
		if (symbol == escapeChar) {
			switch (decodeChar()) {
			case 0:
				return false;
			case 2:
				token.type = 0;
				return true;
			case 3:
				throw new UnsupportedFormatException("RAR filters are not supported");
			case 4:
				int distance = 0;
				for (int i = 0; i < 3; i++) {
					distance = (distance << 8) | checked(decodeChar());
				}
				token.setPair(checked(decodeChar()) + 32, distance + 2);
				return true;
			case 5:
				token.setPair(checked(decodeChar()) + 4, 1);
				return true;
			case -1:
				checked(-1);
			}
		}
		token.setLiteral(checked(symbol));
		return true;
	}

	private static int checked(int symbol) throws IOException {
		if (symbol < 0) {
			throw new IOException("Damaged RAR data: bad PPM block");
		}
		return symbol;
	}

	final void startModel(int maxOrder) {
		escCount = 1;
		this.maxOrder = maxOrder;
		heap = memory.memory;
		state = new CodingState(heap);
		other = new CodingState(heap);
		restartModel();
	}

	/**
	 * Empties the memory and starts again from the order 0 context, all 256 symbols
	 * with frequency 1.
	 */
	private void restartModel() {
		for (int i = 0; i < 256; i++) {
			charMask[i] = 0;
		}
		memory.init();
		initRL = -(maxOrder < 12 ? maxOrder : 12) - 1;
		minContext = maxContext = memory.allocContext();
		setSuffix(minContext, 0);
		orderFall = maxOrder;
		setNumStats(minContext, 256);
		setSummFreq(minContext, 257);
		foundState = memory.allocUnits(256 / 2);
		setStats(minContext, foundState);
		runLength = initRL;
		prevSuccess = 0;
		for (int i = 0; i < 256; i++) {
			CodingState s = at(state, foundState + i * CodingState.SIZE);
			s.setSymbol(i);
			s.setFreq(1);
			s.setSuccessor(0);
		}
		for (int i = 0; i < 128; i++) {
			for (int k = 0; k < 8; k++) {
				for (int m = 0; m < 64; m += 8) {
					binSumm[i][k + m] = BIN_SCALE - INIT_BIN_ESC[k] / (i + 2);
				}
			}
		}
		for (int i = 0; i < 25; i++) {
			for (int k = 0; k < 16; k++) {
				seeContexts[i][k].init(5 * i + 10);
			}
		}
	}

	/**
	 * @return the next symbol, or -1 when the data can't be decoded
	 */
	final int decodeChar() throws IOException {
		if (minContext <= memory.text || minContext > memory.heapEnd) {
			return -1;
		}
		if (numStats(minContext) != 1) {
			int stats = stats(minContext);
			if (stats <= memory.text || stats > memory.heapEnd || !decodeSymbol1()) {
				return -1;
			}
		} else {
			decodeBinSymbol();
		}
		coder.decode();
		while (foundState == 0) {
			coder.normalize();
			do {
				orderFall++;
				minContext = suffix(minContext);
				if (minContext <= memory.text || minContext > memory.heapEnd) {
					return -1;
				}
			} while (numStats(minContext) == numMasked);
			if (!decodeSymbol2()) {
				return -1;
			}
			coder.decode();
		}
		CodingState s = at(state, foundState);
		int symbol = s.getSymbol();
		if (orderFall == 0 && s.getSuccessor() > memory.text) {
			minContext = maxContext = s.getSuccessor();
		} else {
			updateModel();
			if (escCount == 0) {
				escCount = 1;
				for (int i = 0; i < 256; i++) {
					charMask[i] = 0;
				}
			}
		}
		coder.normalize();
		return symbol;
	}

	private void decodeBinSymbol() {
		CodingState s = at(state, minContext + 2);
		hiBitsFlag = HB_TO_FLAG[symbol(foundState)];
		int[] row = binSumm[s.getFreq() - 1];
		int column = prevSuccess + NS_TO_BS_INDEX[numStats(suffix(minContext)) - 1] + hiBitsFlag
				+ 2 * HB_TO_FLAG[s.getSymbol()] + ((runLength >> 26) & 0x20);
		int bs = row[column];
		int count = coder.getCurrentShiftCount(TOT_BITS);
		if (count >= 0 && count < bs) {
			foundState = s.offset;
			if (s.getFreq() < 128) {
				s.setFreq(s.getFreq() + 1);
			}
			coder.lowCount = 0;
			coder.highCount = bs;
			row[column] = (bs + INTERVAL - ((bs + (1 << (PERIOD_BITS - 2))) >> PERIOD_BITS)) & 0xffff;
			prevSuccess = 1;
			runLength++;
		} else {
			coder.lowCount = bs;
			bs = (bs - ((bs + (1 << (PERIOD_BITS - 2))) >> PERIOD_BITS)) & 0xffff;
			row[column] = bs;
			coder.highCount = BIN_SCALE;
			initEsc = EXP_ESCAPE[bs >>> 10];
			numMasked = 1;
			charMask[s.getSymbol()] = escCount;
			prevSuccess = 0;
			foundState = 0;
		}
	}

	private boolean decodeSymbol1() {
		int context = minContext;
		coder.scale = summFreq(context);
		CodingState s = at(state, stats(context));
		int count = coder.getCurrentCount();
		if (count < 0 || count >= coder.scale) {
			return false;
		}
		int hiCnt = s.getFreq();
		if (count < hiCnt) {
			coder.highCount = hiCnt;
			prevSuccess = 2 * hiCnt > coder.scale ? 1 : 0;
			runLength += prevSuccess;
			hiCnt += 4;
			foundState = s.offset;
			s.setFreq(hiCnt);
			setSummFreq(context, summFreq(context) + 4);
			if (hiCnt > MAX_FREQ) {
				rescale(context);
			}
			coder.lowCount = 0;
			return true;
		}
		prevSuccess = 0;
		int i = numStats(context) - 1;
		while ((hiCnt += at(s, s.offset + CodingState.SIZE).getFreq()) <= count) {
			if (--i == 0) {
				// escape: all symbols of this context are masked
				hiBitsFlag = HB_TO_FLAG[symbol(foundState)];
				coder.lowCount = hiCnt;
				coder.highCount = coder.scale;
				numMasked = numStats(context);
				foundState = 0;
				for (i = numMasked; i > 0; i--, s.offset -= CodingState.SIZE) {
					charMask[s.getSymbol()] = escCount;
				}
				return true;
			}
		}
		coder.highCount = hiCnt;
		coder.lowCount = hiCnt - s.getFreq();
		s.setFreq(s.getFreq() + 4);
		foundState = s.offset;
		setSummFreq(context, summFreq(context) + 4);
		if (s.getFreq() > freq(s.offset - CodingState.SIZE)) {
			swap(s.offset);
			foundState -= CodingState.SIZE;
			if (freq(foundState) > MAX_FREQ) {
				rescale(context);
			}
		}
		return true;
	}

	private boolean decodeSymbol2() {
		int context = minContext;
		int diff = numStats(context) - numMasked;
		SeeContext see;
		if (numStats(context) != 256) {
			see = seeContexts[NS_TO_INDEX[diff - 1]][(diff < numStats(suffix(context)) - numStats(context) ? 1 : 0)
					+ (summFreq(context) < 11 * numStats(context) ? 2 : 0) + (numMasked > diff ? 4 : 0) + hiBitsFlag];
			coder.scale = see.getMean();
		} else {
			see = dummySee;
			coder.scale = 1;
		}
		int hiCnt = 0;
		int address = stats(context) - CodingState.SIZE;
		for (int n = 0; n < diff; n++) {
			do {
				address += CodingState.SIZE;
			} while (charMask[symbol(address)] == escCount);
			hiCnt += freq(address);
			found[n] = address;
		}
		coder.scale += hiCnt;
		int count = coder.getCurrentCount();
		if (count < 0 || count >= coder.scale) {
			return false;
		}
		if (count < hiCnt) {
			int n = 0;
			hiCnt = freq(found[0]);
			while (hiCnt <= count) {
				hiCnt += freq(found[++n]);
			}
			address = found[n];
			coder.highCount = hiCnt;
			coder.lowCount = hiCnt - freq(address);
			see.update();
			foundState = address;
			setFreq(address, freq(address) + 4);
			setSummFreq(context, summFreq(context) + 4);
			if (freq(address) > MAX_FREQ) {
				rescale(context);
			}
			escCount = (escCount + 1) & 0xff;
			runLength = initRL;
		} else {
			coder.lowCount = hiCnt;
			coder.highCount = coder.scale;
			for (int n = 0; n < diff; n++) {
				charMask[symbol(found[n])] = escCount;
			}
			see.sum = (see.sum + coder.scale) & 0xffff;
			numMasked = numStats(context);
		}
		return true;
	}

	/**
	 * Halves the frequencies of a context (the found state first), drops the states that
	 * fall to 0 and keeps the states sorted by frequency.
	 */
	private void rescale(int context) {
		int oldStates = numStats(context);
		int stats = stats(context);
		int address = foundState;
		for (; address != stats; address -= CodingState.SIZE) {
			swap(address);
		}
		setFreq(stats, freq(stats) + 4);
		setSummFreq(context, summFreq(context) + 4);
		int escFreq = summFreq(context) - freq(stats);
		int adder = orderFall != 0 ? 1 : 0;
		int sum = (freq(stats) + adder) >> 1;
		setFreq(stats, sum);
		int i = oldStates - 1;
		do {
			address += CodingState.SIZE;
			escFreq -= freq(address);
			int f = (freq(address) + adder) >> 1;
			setFreq(address, f);
			sum += f;
			if (f > freq(address - CodingState.SIZE)) {
				firstState.copyFrom(at(state, address));
				int to = address;
				do {
					System.arraycopy(heap, to - CodingState.SIZE, heap, to, CodingState.SIZE);
					to -= CodingState.SIZE;
				} while (to != stats && f > freq(to - CodingState.SIZE));
				at(state, to).setValues(firstState);
			}
		} while (--i != 0);
		setSummFreq(context, sum);
		if (freq(address) == 0) {
			do {
				i++;
				address -= CodingState.SIZE;
			} while (freq(address) == 0);
			escFreq += i;
			setNumStats(context, oldStates - i);
			if (oldStates - i == 1) {
				firstState.copyFrom(at(state, stats));
				do {
					firstState.setFreq(firstState.freq - (firstState.freq >> 1));
					escFreq >>= 1;
				} while (escFreq > 1);
				memory.freeUnits(stats, (oldStates + 1) >> 1);
				foundState = context + 2;
				at(state, foundState).setValues(firstState);
				return;
			}
		}
		escFreq -= escFreq >> 1;
		setSummFreq(context, sum + escFreq);
		int oldUnits = (oldStates + 1) >> 1;
		int newUnits = (numStats(context) + 1) >> 1;
		if (oldUnits != newUnits) {
			setStats(context, memory.shrinkUnits(stats, oldUnits, newUnits));
		}
		foundState = stats(context);
	}

	/**
	 * Makes the contexts that the found symbol leads to, from the deepest one that
	 * exists up to the one following the current.
	 * @return the last context made, or 0 when the memory is used up
	 */
	private int createSuccessors(boolean skip, int address) {
		int context = minContext;
		int upBranch = successor(foundState);
		int symbol = symbol(foundState);
		int n = 0;
		if (!skip) {
			found[n++] = foundState;
		}
		if (skip || suffix(context) != 0) {
			if (address != 0) {
				context = suffix(context);
			}
			while (true) {
				if (address == 0) {
					context = suffix(context);
					if (numStats(context) != 1) {
						address = stats(context);
						while (symbol(address) != symbol) {
							address += CodingState.SIZE;
						}
					} else {
						address = context + 2;
					}
				}
				if (successor(address) != upBranch) {
					context = successor(address);
					break;
				}
				found[n++] = address;
				address = 0;
				if (suffix(context) == 0) {
					break;
				}
			}
		}
		if (n == 0) {
			return context;
		}
		upState.setSymbol(heap[upBranch]);
		upState.successor = upBranch + 1;
		if (numStats(context) != 1) {
			address = stats(context);
			while (symbol(address) != upState.symbol) {
				address += CodingState.SIZE;
			}
			int cf = freq(address) - 1;
			int s0 = summFreq(context) - numStats(context) - cf;
			upState.setFreq(1 + (2 * cf <= s0 ? (5 * cf > s0 ? 1 : 0) : (2 * cf + 3 * s0 - 1) / (2 * s0)));
		} else {
			upState.setFreq(freq(context + 2));
		}
		do {
			int child = memory.allocContext();
			if (child == 0) {
				return 0;
			}
			setNumStats(child, 1);
			at(state, child + 2).setValues(upState);
			setSuffix(child, context);
			setSuccessor(found[--n], child);
			context = child;
		} while (n != 0);
		return context;
	}

	/**
	 * Adds the found symbol to the contexts from the longest down to the one it was
	 * found in, and moves on to its successor.
	 */
	private void updateModel() {
		SymbolState fs = firstState;
		fs.copyFrom(at(state, foundState));
		int address = 0;
		int context = suffix(minContext);
		if (fs.freq < MAX_FREQ / 4 && context != 0) {
			if (numStats(context) != 1) {
				address = stats(context);
				if (symbol(address) != fs.symbol) {
					do {
						address += CodingState.SIZE;
					} while (symbol(address) != fs.symbol);
					if (freq(address) >= freq(address - CodingState.SIZE)) {
						swap(address);
						address -= CodingState.SIZE;
					}
				}
				if (freq(address) < MAX_FREQ - 9) {
					setFreq(address, freq(address) + 2);
					setSummFreq(context, summFreq(context) + 2);
				}
			} else {
				address = context + 2;
				if (freq(address) < 32) {
					setFreq(address, freq(address) + 1);
				}
			}
		}
		if (orderFall == 0) {
			minContext = maxContext = createSuccessors(true, address);
			setSuccessor(foundState, minContext);
			if (minContext == 0) {
				restart();
			}
			return;
		}
		heap[memory.text++] = (byte) fs.symbol;
		int successor = memory.text;
		if (memory.text >= memory.unitsStart) {
			restart();
			return;
		}
		if (fs.successor != 0) {
			if (fs.successor <= memory.text && (fs.successor = createSuccessors(false, address)) == 0) {
				restart();
				return;
			}
			if (--orderFall == 0) {
				successor = fs.successor;
				if (maxContext != minContext) {
					memory.text--;
				}
			}
		} else {
			setSuccessor(foundState, successor);
			fs.successor = minContext;
		}
		int states = numStats(minContext);
		int s0 = summFreq(minContext) - states - (fs.freq - 1);
		for (context = maxContext; context != minContext; context = suffix(context)) {
			int contextStates = numStats(context);
			if (contextStates != 1) {
				if ((contextStates & 1) == 0) {
					int stats = memory.expandUnits(stats(context), contextStates >> 1);
					if (stats == 0) {
						restart();
						return;
					}
					setStats(context, stats);
				}
				int sum = summFreq(context);
				setSummFreq(context, sum + (2 * contextStates < states ? 1 : 0)
						+ (4 * contextStates <= states && sum <= 8 * contextStates ? 2 : 0));
			} else {
				address = memory.allocUnits(1);
				if (address == 0) {
					restart();
					return;
				}
				System.arraycopy(heap, context + 2, heap, address, CodingState.SIZE);
				setStats(context, address);
				int f = freq(address);
				f = f < MAX_FREQ / 4 - 1 ? f + f : MAX_FREQ - 4;
				setFreq(address, f);
				setSummFreq(context, f + initEsc + (states > 3 ? 1 : 0));
			}
			int cf = 2 * fs.freq * (summFreq(context) + 6);
			int sf = s0 + summFreq(context);
			if (cf < 6 * sf) {
				cf = 1 + (cf > sf ? 1 : 0) + (cf >= 4 * sf ? 1 : 0);
				setSummFreq(context, summFreq(context) + 3);
			} else {
				cf = 4 + (cf >= 9 * sf ? 1 : 0) + (cf >= 12 * sf ? 1 : 0) + (cf >= 15 * sf ? 1 : 0);
				setSummFreq(context, summFreq(context) + cf);
			}
			CodingState s = at(state, stats(context) + contextStates * CodingState.SIZE);
			s.setSuccessor(successor);
			s.setSymbol(fs.symbol);
			s.setFreq(cf);
			setNumStats(context, contextStates + 1);
		}
		maxContext = minContext = fs.successor;
	}

	/**
	 * Starts again when the memory is used up.
	 */
	private void restart() {
		restartModel();
		escCount = 0;
	}

	private static CodingState at(CodingState s, int address) {
		s.setOffset(address);
		return s;
	}

	/**
	 * Exchanges the state at <code>address</code> with the one before it.
	 */
	private void swap(int address) {
		for (int i = 0; i < CodingState.SIZE; i++) {
			byte b = heap[address + i];
			heap[address + i] = heap[address - CodingState.SIZE + i];
			heap[address - CodingState.SIZE + i] = b;
		}
	}

	private int symbol(int address) {
		return at(other, address).getSymbol();
	}

	private int freq(int address) {
		return at(other, address).getFreq();
	}

	private void setFreq(int address, int freq) {
		at(other, address).setFreq(freq);
	}

	private int successor(int address) {
		return at(other, address).getSuccessor();
	}

	private void setSuccessor(int address, int successor) {
		at(other, address).setSuccessor(successor);
	}

	final int numStats(int context) {
		return Unpacker.readShort(heap, context) & 0xffff;
	}

	private void setNumStats(int context, int states) {
		Unpacker.writeShort(heap, context, (short) states);
	}

	final int summFreq(int context) {
		return Unpacker.readShort(heap, context + 2) & 0xffff;
	}

	private void setSummFreq(int context, int sum) {
		Unpacker.writeShort(heap, context + 2, (short) sum);
	}

	final int stats(int context) {
		return Unpacker.readInt(heap, context + 4);
	}

	private void setStats(int context, int stats) {
		Unpacker.writeInt(heap, context + 4, stats);
	}

	final int suffix(int context) {
		return Unpacker.readInt(heap, context + 8);
	}

	private void setSuffix(int context, int suffix) {
		Unpacker.writeInt(heap, context + 8, suffix);
	}
}
