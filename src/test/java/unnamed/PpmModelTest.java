package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;

/**
 * The rules of RAR 2.9's PPM blocks (PPMd var. H): sub-allocator, SEE2 contexts, range
 * decoder, restart, and the escape codes as Rar29Decoder hands them on.
 * The streams of the Rar29Decoder tests were found by searching the 4 code bytes that
 * decode to the wanted symbols at the order 0 context.
 */
public class PpmModelTest {

	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static DecodeToken firstToken(String hex) throws Exception {
		return new Rar29Decoder(new ByteArrayInputStream(bytes(hex)), false, null).unpackNext();
	}

	/** Heap of 1200 bytes: 192 bytes of text area, then 84 units (from 193 up to 1201) */
	private static SubAllocator heap() {
		SubAllocator memory = new SubAllocator();
		memory.start(1200);
		memory.init();
		return memory;
	}

	@Test
	public void allocatesRoundsFreesAndSplitsUnits() {
		SubAllocator memory = heap();
		assertEquals(193, memory.unitsStart);
		// contexts from the top, state arrays from the bottom, rounded up to a list size (5 -> 6)
		assertEquals(1201 - 12, memory.allocContext());
		assertEquals(193, memory.allocUnits(5));
		assertEquals(193 + 6 * 12, memory.allocUnits(1));
		// a freed block serves the next request of its list
		memory.freeUnits(193, 5);
		assertEquals(193, memory.allocUnits(6));
		// 5 units grow to 6 within their block
		assertEquals(193, memory.expandUnits(193, 5));
		// shrinking 6 to 2 units leaves 4 free units behind them
		assertEquals(193, memory.shrinkUnits(193, 6, 2));
		assertEquals(193 + 2 * 12, memory.allocUnits(4));
		// growing 2 units to 3 moves the block, and its units go along
		memory.memory[193] = 42;
		int moved = memory.expandUnits(193, 2);
		assertEquals(193 + 7 * 12, moved);
		assertEquals(42, memory.memory[moved]);
		assertEquals(193, memory.allocUnits(2));
	}

	@Test
	public void gluesNeighbouringFreeBlocksThenTakesTheTextAreaThenFails() {
		SubAllocator memory = heap();
		int a = memory.allocUnits(1);
		int b = memory.allocUnits(2);
		for (int i = 0; i < 81; i++) {
			memory.allocContext();
		}
		memory.freeUnits(a, 1);
		memory.freeUnits(b, 2);
		// no 3-unit block and no room between the ends: 1 + 2 units are glued into one
		assertEquals(a, memory.allocUnits(3));
		// nothing free: the unit comes from the end of the text area
		assertEquals(193 - 12, memory.allocUnits(1));
		assertEquals(193 - 12, memory.unitsStart);
		assertEquals(0, memory.allocUnits(128));
	}

	@Test
	public void seeContextAdaptsMeanAndShift() {
		SeeContext see = new SeeContext();
		see.init(10);
		assertEquals(80, see.sum);
		assertEquals(10, see.getMean());
		assertEquals(70, see.sum);
		for (int i = 0; i < 3; i++) {
			see.update();
		}
		assertEquals(70, see.sum);
		// the 4th use ends the period: sum doubles, the next period is 3 << 3 uses
		see.update();
		assertEquals(140, see.sum);
		assertEquals(4, see.shift);
		assertEquals(24, see.count);
		assertEquals(8, see.getMean());
		// the mean is never 0, and the sum is 16 bits
		see.sum = 3;
		assertEquals(1, see.getMean());
		see.sum = 0x9000;
		see.count = 1;
		see.update();
		assertEquals(0x2000, see.sum);
		// at shift 7 the period no longer ends
		see.shift = PpmModel.PERIOD_BITS;
		see.count = 1;
		see.update();
		assertEquals(0x2000, see.sum);
	}

	@Test
	public void rangeDecoderTakesBytesAsTheTopBytesSettle() throws IOException {
		RangeDecoder coder = new RangeDecoder();
		ByteArrayInputStream in = new ByteArrayInputStream(bytes("123456789abc"));
		coder.init(in);
		// code 0x12345678 in 256 equal parts of 0xFFFFFFFF: part 0x12
		coder.scale = 256;
		assertEquals(0x12, coder.getCurrentCount());
		coder.lowCount = 0x12;
		coder.highCount = 0x13;
		coder.decode();
		coder.normalize();
		assertEquals(2, in.available());
		// low 0x11FFFFEE, range 0xFFFF: (0x12345678 - low) / 0xFFFF
		assertEquals(0x34, coder.getCurrentCount());
		coder.lowCount = 0x34;
		coder.highCount = 0x35;
		coder.decode();
		// low 0x1233FFBA and low + range share their top byte: one byte is taken
		coder.normalize();
		assertEquals(1, in.available());
		assertEquals(0x56, coder.getCurrentCount());
	}

	@Test
	public void rangeDecoderCutsARangeBelowBot() throws IOException {
		RangeDecoder coder = new RangeDecoder();
		ByteArrayInputStream in = new ByteArrayInputStream(bytes("00fffc001122"));
		coder.init(in);
		// range 0xFFFFFFFF >>> 19 = 0x1FFF; 0xFFFC00 / 0x1FFF = 2048
		assertEquals(2048, coder.getCurrentShiftCount(19));
		coder.lowCount = 2048;
		coder.highCount = 2049;
		coder.decode();
		// low 0xFFF800, range 0x1FFF crosses 0x1000000 but is below BOT: cut to 0x800, one byte taken
		coder.normalize();
		assertEquals(1, in.available());
		// low 0xFFF80000, range 0x80000, code 0xFFFC0011: upper half (uncut it would be 0)
		coder.scale = 2;
		assertEquals(1, coder.getCurrentCount());
	}

	@Test
	public void restartsWhenTheMemoryIsUsedUp() throws IOException {
		byte[] data = new byte[4000];
		new Random(4).nextBytes(data);
		PpmModel model = new PpmModel();
		// 147 units, the order 0 context takes 129 of them
		model.memory.start(2048);
		model.startModel(4);
		model.coder.init(new InputBuffer(new ByteArrayInputStream(data)));
		int root = model.minContext;
		int restarts = 0;
		for (int i = 0; i < 600; i++) {
			int text = model.memory.text;
			assertTrue(model.decodeChar() >= 0);
			if (model.memory.text < text) {
				restarts++;
				assertEquals(1, model.memory.text);
				assertEquals(root, model.minContext);
				assertEquals(root, model.maxContext);
				assertEquals(256, model.numStats(root));
				assertEquals(257, model.summFreq(root));
				assertEquals(0, model.suffix(root));
				assertEquals(4, model.orderFall);
				assertEquals(1, model.escCount);
			}
		}
		assertTrue(restarts >= 3);
	}

	@Test
	public void escapeCodesComeOutAsTokens() throws Exception {
		// flags 0xE5: PPM, new escape char ('A'), new model of order 6 in 0 + 1 MB
		DecodeToken token = firstToken("e5004140fdc85d");
		// 'A' 'A': the escape char itself
		assertEquals(1, token.type);
		assertEquals('A', token.literal);
		// 'A' 5 5: length 5 + 4 at distance 1
		token = firstToken("e5004140c4273d0000");
		assertEquals(2, token.type);
		assertEquals(9, token.length);
		assertEquals(1, token.distance);
		// 'A' 4 4 4 4 4: distance 0x040404 + 2, length 4 + 32
		token = firstToken("e5004140c32c1b0000");
		assertEquals(2, token.type);
		assertEquals(36, token.length);
		assertEquals(0x040404 + 2, token.distance);
		// 'A' 3: a filter
		try {
			firstToken("e5004140c22f2300");
			fail();
		} catch (UnsupportedFormatException e) {
			// RAR's VM code has no place in the token pipeline
		}
	}

	@Test
	public void blockEndsAndTheNextBlockGoesOnWithTheModel() throws Exception {
		// escape char 2 (the default): 2 0 ends the block; the next one (0x85: PPM, order 6,
		// no new model) goes on with the same model and gives 'B', then 2 2, the end of the file
		Rar29Decoder decoder = new Rar29Decoder(new ByteArrayInputStream(bytes("a50001fe01fe00008547835e000000")), false, null);
		DecodeToken token = decoder.unpackNext();
		assertEquals(1, token.type);
		assertEquals('B', token.literal);
		assertEquals(0, decoder.unpackNext().type);
	}

	@Test
	public void damagedBlocksRaiseErrors() throws Exception {
		String[] damaged = {
			// code 0xFFFFFFFF is 257 * (0xFFFFFFFF / 257): beyond the order 0 context's total
			"a500ffffffff",
			// a block that keeps a model that was never made
			"85000000000000" };
		for (int i = 0; i < damaged.length; i++) {
			try {
				firstToken(damaged[i]);
				fail(damaged[i]);
			} catch (IOException e) {
				assertTrue(e.getMessage().startsWith("Damaged"));
			}
		}
	}
}
