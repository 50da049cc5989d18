package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * A stream for reading from files. Wraps an input stream from a FileConnection.
 */
public final class FileConnectionInputStream extends BufferedStream {
	/**
	 * Maintain a reference to the connection to reopen when needed.
	 */
	public FileConnection connection;

	/**
	 * The size of the buffer to use.
	 */
	private int bufferSize;

	/**
	 * The length of the file.
	 */
	private long fileLength;

	/**
	 * Buffer for copying large chunks of data,
	 * reused by {@link #copyRemainingTo(OutputStream)}
	 * and {@link #copyTo(OutputStream, long)}.
	 */
	private byte[] copyBuffer;

	private Logger logger = Logger.getInstance();

	/**
	 * Constructs a FileConnectionInputStream.
	 * 
	 * @param fc
	 *            the connection to the file.
	 * @param bufferSizePar
	 *            the size of the buffer needed.
	 */
	public FileConnectionInputStream(FileConnection fc, int bufferSizePar) throws IOException {
		super(fc.openInputStream(), bufferSizePar);
		connection = fc;
		bufferSize = bufferSizePar;
		fileLength = fc.fileSize();

		logger.info("Opened " + fc.getURL() + " (" + fileLength + " bytes)");
	}

	/**
	 * Adds skip functionality to re-seek by opening the connection again and skipping the relevant bytes.
	 */
	public final long skip(long count) {
		try {
			logger.debug("Skipping " + count + " bytes from position " + position);
			long startingPosition = position;
			long result = super.skip(count);

			if (result > count) {
				// Re-seek from the start
				logger.info("Oops, more bytes were skipped than needed (" + result + ">" + count + ")");
				if (skipOvershot) {
					throw new IOException("More bytes than necessary were skipped in the file input stream (" + result + ">" + count + ")");
				} else {
					skipOvershot = true;
					resetToStart();
				}
				seek(startingPosition + count);
				return count;
			}

			logger.debug(result + " of " + count + " bytes were skipped, current pos: " + position);
			return result;
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Skips to a position in the file.
	 * 
	 * @param pos
	 *            the required position in the file. This must not be negative.
	 * @throws IOException
	 *             an I/O exception occurred.
	 */
	public final void seek(long pos) throws IOException {
		logger.debug("Position " + pos + " is being searched, current pos: " + position);
		if (pos == position) {
			// We are already there!
			return;
		} else if (pos < 0) {
			throw new IllegalArgumentException("Position in the file can't be negative");
		} else if (pos >= fileLength) {
			throw new IllegalArgumentException("Position is longer than the file size (" + pos + ">=" + fileLength + ")");
		} else if (pos < position) {
			// We must reopen the connection and read from the
			// start of the file. An inputstream does not support
			// skipping back.
			resetToStart();
		}

		long skipped, skipNeeded = pos - position;

		while (skipNeeded > 0) {
			logger.debug(skipNeeded + " bytes are to be skipped");
			if ((skipped = skip(skipNeeded)) <= 0) {
				// Something went wrong, announce it
				throw new IOException("Error while skipping bytes in file stream");
			}
			skipNeeded -= skipped;
		}

		// Sanity check
		if (pos != position) {
			throw new IllegalStateException("Correct file position can't be found");
		}
	}

	private void resetToStart() {
		try {
			logger.debug("Resetting to the start from position " + position);
			source.close();
			source = null;
			source = connection.openInputStream();
			buffer = null;
			buffer = new byte[bufferSize + 4];
			bufferOffset = 4;
			bufferCount = 0;
			position = 0;
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Indicates if the stream pointer is at the end of the stream.
	 * 
	 * @return <code>true</code> if the stream pointer is at the end of the stream
	 */
	public final boolean isAtEnd() {
		return (position == fileLength);
	}

	/**
	 * Copies the remaining fragment of current file to output stream.
	 * Uses internal {@link #copyBuffer} for temporary storage.
	 * 
	 * @param out
	 *            stream where file contents will be copied to. Will not be closed after operation is completed.
	 */
	public final void copyRemainingTo(OutputStream out) {
		// Just copy all remaining bytes
		copyTo(out, fileLength - position);
	}

	/**
	 * Copies given amount of bytes of current file to output stream. Uses internal {@link #copyBuffer} for temporary storage.
	 * 
	 * @param out
	 *            stream where file contents will be copied to. Will not be closed after operation is completed.
	 * @param len
	 *            amount of bytes to be copied. Reading will stop after given amount of bytes is read. In other words, this
	 *            parameter does not stands for "first bytes", but for "first bytes relative to current file position".
	 */
	public final void copyTo(OutputStream out, long len) {
		try {
			logger.debug("Copying " + len + " bytes to stream");
			if (copyBuffer == null) {
				copyBuffer = new byte[bufferSize];
			}

			int readByteCount;
			long totalByteCount = len;

			while (totalByteCount > 0) {
				readByteCount = (int) Math.min(totalByteCount, copyBuffer.length);
				read(copyBuffer, 0, readByteCount);
				out.write(copyBuffer, 0, readByteCount);
				totalByteCount -= readByteCount;
			}
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	public final void close() {
		logger.debug("File stream closed");
		super.close();
	}

	// Passes a checked exception on without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
