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

	protected abstract void emitPadding(int i);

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
		final int tmp = (pendingBits % 8);

		if (tmp > 0) {
			emitPadding(8 - tmp);
		}
		while (pendingBits > 0) emitByte();
	}

	public final void emitPadding(final IntPair entry) {
		emitBits(entry.right, entry.left);
	}
}
