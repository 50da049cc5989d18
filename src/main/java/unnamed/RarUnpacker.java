package unnamed;

import com.norvovik.archlib.UnidentifiedRarDataException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract class to manage the decomposition of RAR files.
 * <p>
 * A new input stream can only be appended in solid mode.
 * 
 */
public abstract class RarUnpacker extends InputBuffer {

	/** Base lengths and extra bits of the length codes */
	static final int[] LENGTH_BASES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 16, 20, 24, 28, 32,
			40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224 };
	static final int[] LENGTH_BITS = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
			4, 4, 4, 4, 5, 5, 5, 5 };
	/** Short distances (their length is 2) */
	static final int[] SHORT_BASES = { 0, 4, 8, 16, 32, 64, 128, 192 };
	static final int[] SHORT_BITS = { 2, 2, 3, 4, 5, 6, 6, 6 };
	/** Base distances and extra bits of the distance codes (RAR 2.0 uses the first 48) */
	static final int[] DISTANCE_BASES = new int[60];
	static final int[] DISTANCE_BITS = new int[60];

	static {
		// 4 codes without extra bits, 2 codes for each of 1..15 bits, 14 with 16 bits, 12 with 18 bits
		for (int code = 0, base = 0; code < 60; code++) {
			DISTANCE_BITS[code] = code < 4 ? 0 : code < 34 ? (code - 2) >> 1 : code < 48 ? 16 : 18;
			DISTANCE_BASES[code] = base;
			base += 1 << DISTANCE_BITS[code];
		}
	}

	MainTable mainModel;
	
	OffsetTable distanceModel;
	
	LengthCodeTable lowTable;
	
	LengthCodeTable repeatLengthTable;
	
	LengthCodeTable bitLengthTable;
	
	/**
	 * Whether the unpacker works in solid mode
	 */
	private boolean solid;

	/**
	 * When false, appending a stream initializes a new block
	 */
	boolean initialized = false;
	
	/**
	 * Keep track of old lengths
	 */
	int[] oldLengths = new int[404];
	
	/**
	 * The token unpackNext returns, reused for every token.
	 */
	DecodeToken token;
	
	int lastLength;
	
	int lastDistances[] = new int[4];
	
	int lastDistIndex = 0;
	
	/**
	 * The constructor for the class <code>RarUnpacker</code>.
	 * 
	 * @param is The input stream to read from
	 * @param solid Whether to open in solid mode or not
	 */
	public RarUnpacker(InputStream is, boolean solid) {
		super(is);
		this.solid = solid;		
		token = new DecodeToken();
	}

	/**
	 * Appends a new input stream; only allowed in solid mode.
	 * 
	 * @param stream The input stream to be appended
	 * @throws IOException IO fails
	 */
	final void appendStream(InputStream stream) throws IOException {
		if (!solid) {
			throw new IllegalStateException(
			"New stream can only be appended in solid mode");
		}
		if (stream != this.in) 
			closeStream();
		in = stream;
		bitCount = 0;
		bitBuffer = 0;
		if (!initialized) {
			initBlock();			
		}
	}

	/**
	 * 
	 * @return The next DecodeToken object
	 */
	public abstract DecodeToken unpackNext() throws UnidentifiedRarDataException, IOException;

	/**
	 * @throws IOException The input stream cannot be accessed
	 */
	abstract void initBlock() throws IOException;
	
	final int decodeSymbol(RarHuffmanTable table) throws IOException {
		int codeIndex = 0;
		// decide the code length
		int code = peekBits(16) & 0xfffe;
		if (code < table.decodeLimits[8]) {
			if (code < table.decodeLimits[4]) {
				if (code < table.decodeLimits[2]) {
					if (code < table.decodeLimits[1]) {
						codeIndex = 1;
					} else {
						codeIndex = 2;
					}
				} else {
					if (code < table.decodeLimits[3]) {
						codeIndex = 3;
					} else {
						codeIndex = 4;
					}
				}
			} else {
				if (code < table.decodeLimits[6]) {
					if (code < table.decodeLimits[5]) {
						codeIndex = 5;
					} else {
						codeIndex = 6;
					}
				} else {
					if (code < table.decodeLimits[7]) {
						codeIndex = 7;
					} else {
						codeIndex = 8;
					}
				}
			}
		} else {
			if (code < table.decodeLimits[12]) {
				if (code < table.decodeLimits[10]) {
					if (code < table.decodeLimits[9]) {
						codeIndex = 9;
					} else {
						codeIndex = 10;
					}
				} else {
					if (code < table.decodeLimits[11]) {
						codeIndex = 11;
					} else {
						codeIndex = 12;
					}
				}
			} else {
				if (code < table.decodeLimits[14]) {
					if (code < table.decodeLimits[13]) {
						codeIndex = 13;
					} else {
						codeIndex = 14;
					}
				} else {
					codeIndex = 15;
				}
			}
		}
		// advance code as the code length determined
		skipBits(codeIndex);
		// locate the symbol
		int symbolIndex = table.decodePositions[codeIndex]
				+ ((code - table.decodeLimits[codeIndex - 1]) >>> (16 - codeIndex));
		if (symbolIndex >= table.symbolCount) {
			// if overflow, symbolIndex = 0 (dangerous)
			symbolIndex = 0;
		}
		return table.symbols[symbolIndex];
	}
	
	/**
	 * Reads the code lengths of the next block's tables (<code>size</code> of them) into
	 * oldLengths; codes 0..15 are added to the old length. The others repeat the previous
	 * length (RAR 2.9: 16, 17; RAR 2.0: 16) or give zeros (RAR 2.9: 18, 19; RAR 2.0: 17, 18).
	 */
	final void readLengths(RarHuffmanTable table, int size, boolean rar29) throws IOException {
		for (int i = 0; i < size;) {
			int number = decodeSymbol(table);
			if (number < 16) {
				oldLengths[i] = (number + oldLengths[i]) & 0xf;
				i++;
				continue;
			}
			boolean repeat = number == 16 || rar29 && number == 17;
			int count = !rar29 && repeat ? readBits(2) + 3
					: (rar29 ? (number & 1) == 0 : number == 17) ? readBits(3) + 3 : readBits(7) + 11;
			if (repeat && i == 0) {
				throw new IOException("Damaged RAR data: no length to repeat");
			}
			for (; count > 0 && i < size; count--, i++) {
				oldLengths[i] = repeat ? oldLengths[i - 1] : 0;
			}
		}
	}

	/**
	 * Returns a length-distance pair and keeps its length for a repeat.
	 */
	final DecodeToken match(int length, int distance) {
		lastLength = length;
		token.setPair(length, distance);
		return token;
	}

	static void buildTable(int[] lengths, int offset, RarHuffmanTable table) {
		int n = table.symbols.length;
		int[] count = new int[16];
		int[] positions = new int[16];
		long code = 0;
		// count of codes with length
		for (int i = 0; i < n; i ++) {
			count[lengths[offset + i] & 0xf] ++;
		}
		count[0] = 0;
		table.decodePositions[0] = 0;
		table.decodeLimits[0] = 0;
		// calculate the decode limits
		for (int i = 1; i < 16; i ++) {
			code = 2 * (code + count[i]);
			long limit = code << (15 - i);
			limit = Math.min(0xffffL, limit);
			table.decodeLimits[i] = (int)limit;
			positions[i] = table.decodePositions[i] = table.decodePositions[i - 1] + count[i - 1];
		}
		for (int i = 0; i < n; i ++) {
			if (lengths[offset + i] != 0) {
				table.symbols[positions[lengths[offset + i] & 0xf] ++] = i;
			}
		}
		table.symbolCount = n;
	}



}
