package unnamed;

import com.norvovik.archlib.UnidentifiedRarDataException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoder of RAR 2.9 data (methods 29 and 36).
 * <p>
 * An LZ block starts with its tables: 20 bit lengths of 4 bits (15 followed by a
 * count gives zeros), then the lengths of the main (299), distance (60), low distance
 * (17) and repeat length (28) codes. Main symbols: 0..255 literals, 256 end of block,
 * 257 filter code, 258 the last match again, 259..262 one of the four last distances,
 * 263..270 short distances, 271..298 lengths followed by a distance.
 */
public final class Rar29Decoder extends RarUnpacker {

	/** Low distance codes left to repeat the previous low distance */
	private int lowDistanceRepeats;
	private int lastLowDistance;
	/** The model of PPM blocks, made by the first one; kept for the blocks after it */
	private PpmModel ppm;
	private boolean ppmBlock;

	/**
	 * @param in packed data
	 * @param solid whether the next files continue this data
	 * @param output the window the tokens go to
	 */
	public Rar29Decoder(InputStream in, boolean solid, OutputWindow output) {
		super(in, solid);
		mainModel = new MainTable(false);
		distanceModel = new OffsetTable(false);
		lowTable = new LengthCodeTable();
		repeatLengthTable = new LengthCodeTable((byte) 0);
		bitLengthTable = new LengthCodeTable(false);
	}

	/**
	 * Reads the tables of the next block.
	 */
	void initBlock() throws IOException {
		skipBits(bitCount & 7);
		int flags = peekBits(2);
		if ((flags & 2) != 0) {
			// PPM block: its model starts here, reading the flag byte (still unread, 0x80 set) through read()
			if (ppm == null) {
				ppm = new PpmModel();
			}
			ppm.decodeInit(this);
			ppmBlock = initialized = true;
			return;
		}
		ppmBlock = false;
		if ((flags & 1) == 0) {
			// The old lengths are not kept
			for (int i = 0; i < oldLengths.length; i++) {
				oldLengths[i] = 0;
			}
		}
		skipBits(2);
		lowDistanceRepeats = 0;
		lastLowDistance = 0;

		int[] bitLengths = new int[20];
		for (int i = 0; i < 20; i++) {
			int length = readBits(4);
			int zeros;
			if (length == 15 && (zeros = readBits(4)) != 0) {
				for (zeros += 2; zeros > 0 && i < 20; zeros--) {
					bitLengths[i++] = 0;
				}
				i--;
			} else {
				bitLengths[i] = length;
			}
		}
		buildTable(bitLengths, 0, bitLengthTable);
		readLengths(bitLengthTable, 404, true);
		buildTable(oldLengths, 0, mainModel);
		buildTable(oldLengths, 299, distanceModel);
		buildTable(oldLengths, 359, lowTable);
		buildTable(oldLengths, 376, repeatLengthTable);
		initialized = true;
	}

	public DecodeToken unpackNext() throws UnidentifiedRarDataException, IOException {
		if (!initialized) {
			initBlock();
		}
		while (true) {
			if (ppmBlock) {
				if (ppm.decodeToken(token)) {
					return token;
				}
				initBlock();
				continue;
			}
			int number = decodeSymbol(mainModel);
			if (number < 256) {
				token.setLiteral(number);
				return token;
			} else if (number >= 271) {
				number -= 271;
				int length = LENGTH_BASES[number] + 3 + readBits(LENGTH_BITS[number]);
				int code = decodeSymbol(distanceModel);
				int distance = DISTANCE_BASES[code] + 1;
				int bits = DISTANCE_BITS[code];
				if (code > 9) {
					// The low 4 bits come from their own code
					if (bits > 4) {
						distance += readBits(bits - 4) << 4;
					}
					if (lowDistanceRepeats > 0) {
						lowDistanceRepeats--;
						distance += lastLowDistance;
					} else {
						int low = decodeSymbol(lowTable);
						if (low == 16) {
							lowDistanceRepeats = 15;
							distance += lastLowDistance;
						} else {
							distance += low;
							lastLowDistance = low;
						}
					}
				} else {
					distance += readBits(bits);
				}
				if (distance >= 0x2000) {
					length++;
					if (distance >= 0x40000) {
						length++;
					}
				}
				insertDistance(distance, 3);
				return match(length, distance);
			} else if (number == 256) {
				// End of block: new tables follow, or the file ends (with a flag for new tables)
				if (readBits(1) == 1) {
					initBlock();
					continue;
				}
				initialized = readBits(1) == 0;
				token.type = 0;
				return token;
			} else if (number == 257) {
				throw new UnsupportedFormatException("RAR filters are not supported");
			} else if (number == 258) {
				if (lastLength != 0) {
					return match(lastLength, lastDistances[0]);
				}
			} else if (number < 263) {
				int index = number - 259;
				int distance = lastDistances[index];
				insertDistance(distance, index);
				int code = decodeSymbol(repeatLengthTable);
				return match(LENGTH_BASES[code] + 2 + readBits(LENGTH_BITS[code]), distance);
			} else {
				number -= 263;
				int distance = SHORT_BASES[number] + 1 + readBits(SHORT_BITS[number]);
				insertDistance(distance, 3);
				return match(2, distance);
			}
		}
	}

	/**
	 * Moves a distance to the front of the last four, dropping the one at <code>index</code>.
	 */
	private void insertDistance(int distance, int index) {
		for (; index > 0; index--) {
			lastDistances[index] = lastDistances[index - 1];
		}
		lastDistances[0] = distance;
	}
}
