package unnamed;

import com.norvovik.archlib.UnidentifiedRarDataException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoder of RAR 2.0 data (methods 20 and 26).
 * <p>
 * A block starts with its tables: 19 bit lengths of 4 bits, then the lengths of the
 * main (298), distance (48) and repeat length (28) codes, or of one 257 symbol code per
 * audio channel. Main symbols: 0..255 literals, 256 the last match again, 257..260 one
 * of the four last distances, 261..268 short distances, 269 new tables, 270..297 lengths
 * followed by a distance. Audio symbols: 0..255 deltas to a predicted byte, 256 new tables.
 */
public final class Rar20Decoder extends RarUnpacker {

	private int lastDistance;

	private boolean audio;
	private int channels = 1;
	private int channel;
	/** Last delta of any channel */
	private int channelDelta;
	private MainTable[] audioTables;
	/**
	 * Predictor of each channel: 0..4 weights, 5..8 last deltas, 9 last delta,
	 * 10 last byte, 11 byte count, 12..22 error sums of the weight changes
	 */
	private int[][] audioState;

	public Rar20Decoder(InputStream in, boolean solid) {
		super(in, solid);
		oldLengths = new int[4 * 257];
		mainModel = new MainTable(true);
		distanceModel = new OffsetTable(true);
		repeatLengthTable = new LengthCodeTable((byte) 0);
		bitLengthTable = new LengthCodeTable(true);
	}

	/**
	 * Reads the tables of the next block.
	 */
	void initBlock() throws IOException {
		int flags = readBits(2);
		audio = (flags & 2) != 0;
		if ((flags & 1) == 0) {
			// The old lengths are not kept
			for (int i = 0; i < oldLengths.length; i++) {
				oldLengths[i] = 0;
			}
		}
		int size = 298 + 48 + 28;
		if (audio) {
			channels = readBits(2) + 1;
			if (channel >= channels) {
				channel = 0;
			}
			size = 257 * channels;
			if (audioTables == null) {
				audioTables = new MainTable[4];
				audioState = new int[4][23];
				for (int i = 0; i < 4; i++) {
					audioTables[i] = new MainTable();
				}
			}
		}
		int[] bitLengths = new int[19];
		for (int i = 0; i < 19; i++) {
			bitLengths[i] = readBits(4);
		}
		buildTable(bitLengths, 0, bitLengthTable);
		readLengths(bitLengthTable, size, false);
		if (audio) {
			for (int i = 0; i < channels; i++) {
				buildTable(oldLengths, i * 257, audioTables[i]);
			}
		} else {
			buildTable(oldLengths, 0, mainModel);
			buildTable(oldLengths, 298, distanceModel);
			buildTable(oldLengths, 346, repeatLengthTable);
		}
		initialized = true;
	}

	public DecodeToken unpackNext() throws UnidentifiedRarDataException, IOException {
		if (!initialized) {
			initBlock();
		}
		while (true) {
			if (audio) {
				int number = decodeSymbol(audioTables[channel]);
				if (number == 256) {
					initBlock();
					continue;
				}
				token.setLiteral(decodeAudio(number));
				if (++channel == channels) {
					channel = 0;
				}
				return token;
			}
			int number = decodeSymbol(mainModel);
			if (number < 256) {
				token.setLiteral(number);
				return token;
			} else if (number > 269) {
				number -= 270;
				int length = LENGTH_BASES[number] + 3 + readBits(LENGTH_BITS[number]);
				int code = decodeSymbol(distanceModel);
				int distance = DISTANCE_BASES[code] + 1 + readBits(DISTANCE_BITS[code]);
				if (distance >= 0x2000) {
					length++;
					if (distance >= 0x40000) {
						length++;
					}
				}
				return copy(length, distance);
			} else if (number == 269) {
				initBlock();
			} else if (number == 256) {
				return copy(lastLength, lastDistance);
			} else if (number < 261) {
				int distance = lastDistances[(lastDistIndex - (number - 256)) & 3];
				int code = decodeSymbol(repeatLengthTable);
				int length = LENGTH_BASES[code] + 2 + readBits(LENGTH_BITS[code]);
				if (distance >= 0x101) {
					length++;
					if (distance >= 0x2000) {
						length++;
						if (distance >= 0x40000) {
							length++;
						}
					}
				}
				return copy(length, distance);
			} else {
				number -= 261;
				return copy(2, SHORT_BASES[number] + 1 + readBits(SHORT_BITS[number]));
			}
		}
	}

	/**
	 * Returns a match and keeps its distance among the last four.
	 */
	private DecodeToken copy(int length, int distance) {
		lastDistance = lastDistances[lastDistIndex] = distance;
		lastDistIndex = (lastDistIndex + 1) & 3;
		return match(length, distance);
	}

	/**
	 * Predicts the next byte of the current channel from its last bytes and deltas and
	 * subtracts the decoded delta. Every 32 bytes the weight whose change would have given
	 * the smallest error sum is changed.
	 */
	private int decodeAudio(int delta) {
		int[] v = audioState[channel];
		v[11]++;
		v[8] = v[7];
		v[7] = v[6];
		v[6] = v[9] - v[5];
		v[5] = v[9];
		int predicted = (8 * v[10] + v[0] * v[5] + v[1] * v[6] + v[2] * v[7] + v[3] * v[8]
				+ v[4] * channelDelta) >> 3;
		int result = (predicted - delta) & 0xff;
		int d = (byte) delta << 3;
		for (int i = 0; i < 11; i++) {
			int term = i == 0 ? 0 : i < 9 ? v[4 + (i + 1) / 2] : channelDelta;
			v[12 + i] += Math.abs((i & 1) != 0 ? d - term : d + term);
		}
		channelDelta = v[9] = (byte) (result - v[10]);
		v[10] = result;
		if ((v[11] & 0x1f) == 0) {
			int best = 0;
			for (int i = 1; i < 11; i++) {
				if (v[12 + i] < v[12 + best]) {
					best = i;
				}
			}
			for (int i = 12; i < 23; i++) {
				v[i] = 0;
			}
			if (best > 0) {
				int k = (best - 1) >> 1;
				if ((best & 1) != 0) {
					if (v[k] >= -16) {
						v[k]--;
					}
				} else if (v[k] < 16) {
					v[k]++;
				}
			}
		}
		return result;
	}
}
