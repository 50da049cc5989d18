/*
 * Output stream that lets subclasses pack bit codes between ordinary bytes: before any byte write
 * or close, pending bits are padded to a byte boundary and drained, so plain bytes always start
 * byte-aligned.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public abstract class BitOutputStream extends DelegatingOutputStream {

	protected int bitBuffer = 0;
	protected int pendingBits = 0;
	protected int bytesWritten = 0;

	public BitOutputStream(final OutputStream out) {
		super(out);
	}

	protected abstract void emitPadding(int bitCount);

	public abstract void emitBits(int bits, int bitCount);

	protected abstract void emitByte();

	public void write(final int b) throws IOException {
		flushPending();
		out.write(b);
		bytesWritten++;
	}

	public void write(final byte b[], final int off, final int len) throws IOException {
		flushPending();
		out.write(b, off, len);
		bytesWritten += len;
	}

	public void close() throws IOException {
		flushPending();
		flush();
	}

	private void flushPending() {
		// E.g. 13 pending bits leave 5 in the last byte, so 3 padding bits complete it; the loop
		// relies on emitByte lowering pendingBits.
		final int bitsInLastByte = (pendingBits % 8);

		if (bitsInLastByte > 0) {
			emitPadding(8 - bitsInLastByte);
		}
		while (pendingBits > 0) emitByte();
	}

	public final void emitCode(final IntPair huffmanCode) {
		emitBits(huffmanCode.code, huffmanCode.length);
	}
}
