package unnamed;

import com.norvovik.archlib.TarException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * <code>TarArchive</code> reads the entries of a tar archive (ustar, GNU long names) and writes
 * the archive back together with its pending changes
 */
public final class TarArchive extends ArchiveBase {

	/** Name of the GNU header whose data is the long name of the next entry */
	private static final String LONG_NAME = "././@LongLink";
	private static final byte [] zeros = new byte [512];

	private FileConnectionInputStream inputFile;

	/** Creates an empty tar writer */
	public TarArchive() { super(); }
	private TarArchive(Vector entries) { super(entries); }

	/**
	 * Opens the existing tar archive
	 * @param archivePath - path to the archive
	 */
	public static TarArchive open(String archivePath) throws IOException, TarException {

		Vector entries = new Vector();
		FileConnectionInputStream stream = new FileConnectionInputStream((FileConnection) Connector.open(archivePath, Connector.READ), bufferSize);

		try {

			long fileLength = stream.connection.fileSize();
			byte [] header = new byte [512];
			String longName = null;

			for (long position = 0; position < fileLength;) {

				if (stream.read(header) != 512) throw new TarException("Archive is truncated");

				// Checksum of the header with its own field taken as spaces
				long sum = 8 * ' ';
				for (int i = 0; i < 512; i++) if (i < 148 || i >= 156) sum += header[i] & 0xff;
				// A zero block ends the archive
				if (sum == 8 * ' ') break;
				if (sum != parseOctal(header, 148, 8))
					throw new TarException("Given file is either corrupt or not a tar archive");

				long size = parseOctal(header, 124, 12);
				if (position + 512 + size > fileLength) throw new TarException("Archive is truncated");

				int type = header[156];
				if (type == 'L') {

					byte [] nameData = new byte [(int) size];
					stream.read(nameData);
					longName = decodeName(nameData, 0, nameData.length);
				} else {

					// Files and folders; links, devices and extended headers are skipped
					if (type == '0' || type == 0 || type == '7' || type == '5') {

						String name = (longName != null) ? longName : readName(header);
						if (type == '5' && !name.endsWith("/")) name += "/";
						// "./" (as in "tar -cf a.tar .") is the archive's root
						if (name.startsWith("./")) name = name.substring(2);

						TarFileEntry entry = new TarFileEntry(name, decodeName(header, 265, 32));
						entry.mode = (int) parseOctal(header, 100, 8);
						entry.modifiedDate = new Date(parseOctal(header, 136, 12) * 1000);
						entry.headerOffset = position;
						if (!entry.isDirectory()) entry.originalSize = entry.compressedSize = size;
						entries.addElement(entry);
					}
					longName = null;
				}

				position += 512 + (size + 511) / 512 * 512;
				if (position < fileLength) stream.seek(position);
			}
		} finally {

			stream.close();
			stream.connection.close();
		}

		TarArchive archive = new TarArchive(entries);
		archive.archivePath = archivePath;
		return archive;
	}

	/**
	 * Reads the name of the header, with its prefix if the header is a POSIX one
	 */
	private static String readName(byte [] header) throws IOException {

		String name = decodeName(header, 0, 100);
		// POSIX magic "ustar\0" (GNU tar writes "ustar  \0" and has no prefix)
		if (header[257] == 'u' && header[258] == 's' && header[259] == 't' && header[260] == 'a' && header[261] == 'r' && header[262] == 0) {

			String prefix = decodeName(header, 345, 155);
			if (prefix.length() != 0) name = prefix + "/" + name;
		}
		return name;
	}

	/** Decodes the UTF-8 text of the field up to its first zero byte */
	private static String decodeName(byte [] data, int offset, int length) throws IOException {

		int end = offset;
		while (end < offset + length && data[end] != 0) end++;
		return new String(data, offset, end - offset, "UTF-8");
	}

	/** Reads an octal number field, which may start with spaces and ends with a space or a zero byte */
	private static long parseOctal(byte [] header, int offset, int length) {

		long result = 0;
		for (int i = offset; i < offset + length; i++) {

			int c = header[i];
			if (c >= '0' && c <= '7') result = (result << 3) | (c - '0');
			else if (c != ' ' || result != 0) break;
		}
		return result;
	}

	protected final ArchiveEntry createNode(String name) { return new TarFileEntry(name, null); }

	public final void writeEntry(String name, OutputStream os) throws IOException {

		if (name.endsWith("/"))
			throw new IllegalArgumentException("Given file is actually a folder (\"" + name + "\")");

		if (this.inputFile == null) {

			this.inputFile = new FileConnectionInputStream((FileConnection) Connector.open(this.archivePath, Connector.READ), bufferSize);
		}

		ArchiveEntry info = this.getNode(name);
		this.inputFile.seek(info.headerOffset + 512);
		this.inputFile.copyTo(os, info.originalSize);
	}

	public final void close() throws IOException {

		if (this.inputFile != null) {

			this.inputFile.close();
			this.inputFile.connection.close();
			this.inputFile = null;
		}
	}

	public final void finishWriting() throws IOException {

		this.close();
		this.openConnections();

		try {

			FileConnectionInputStream inputStream = (this.inputConnection == null) ? null : new FileConnectionInputStream(this.inputConnection, bufferSize);
			BufferedOutput writer = new BufferedOutput(this.outputConnection.openOutputStream(), bufferSize);

			Vector written = new Vector();
			this.processEntries(this.root, inputStream, writer, written);
			this.entryCount = written.size();
			this.entries = written;
			// End of archive: two zero blocks
			writer.write(zeros);
			writer.write(zeros);

			if (inputStream != null) inputStream.close();
			writer.close();
		} catch (Throwable t) { this.finishOperation(false); throw t; }

		this.finishOperation(true);
	}

	/**
	 * Writes the headers and data of the entries of @param parent to the @param target , new files from the phone,
	 * the others from the @param inputStream of the original archive (<i>null</i> if there is none),
	 * and collects the written entries in archive order in @param written
	 */
	private void processEntries(ArchiveEntry parent, FileConnectionInputStream inputStream, BufferedOutput target, Vector written) throws IOException {

		Enumeration sortedEntries = sortedChildren(parent);

		while (sortedEntries.hasMoreElements()) {

			TarFileEntry entry = (TarFileEntry) parent.children.get(sortedEntries.nextElement());
			EntryInfo fileInfo = this.pathIndex.getEntry(entry.path);
			int action = (fileInfo == null) ? -1 : fileInfo.kind;

			if (this.progressListener != null) this.progressListener.onEntry(entry.path, (action == 0) ? 2 : (action == 2) ? 3 : 1);

			if (action == 0 && !entry.isDirectory()) {

				// New file: the data comes from the phone's file
				String sourcePath = ((AddedEntryInfo) fileInfo).sourcePath;
				FileConnection source = (FileConnection) Connector.open(sourcePath, Connector.READ);
				InputStream input = null;
				try {

					entry.originalSize = entry.compressedSize = source.fileSize();
					entry.modifiedDate = new Date(source.lastModified());
					entry.headerOffset = writeHeader(entry, target);

					ProgressTracker tracker = (this.progressListener == null) ? null : new ProgressTracker(this.progressListener, entry.originalSize);
					input = source.openInputStream();
					byte [] buffer = new byte [(int) Math.min(bufferSize, entry.originalSize)];
					for (long left = entry.originalSize; left > 0;) {

						int read = input.read(buffer, 0, (int) Math.min(left, buffer.length));
						if (read < 0) throw new IOException("File " + sourcePath + " ended before its size");
						target.write(buffer, 0, read);
						left -= read;
						if (tracker != null) tracker.advance(read);
					}
				} finally {

					if (input != null) input.close();
					source.close();
				}
			} else {

				long dataOffset = entry.headerOffset + 512;
				entry.headerOffset = writeHeader(entry, target);
				if (!entry.isDirectory()) {

					inputStream.seek(dataOffset);
					inputStream.copyTo(target, entry.originalSize);
				}
			}
			pad(target, entry.originalSize);

			written.addElement(entry);
			if (entry.isDirectory()) this.processEntries(entry, inputStream, target, written);
		}
	}

	/**
	 * Writes the header of the entry (after a GNU long name header if the name is longer than 100 bytes)
	 * @return position of the entry's header in the archive
	 */
	private static long writeHeader(TarFileEntry entry, BufferedOutput target) throws IOException {

		byte [] name = entry.path.getBytes("UTF-8");
		if (name.length > 100) {

			writeBlock(LONG_NAME.getBytes(), 'L', 0, name.length + 1, 0, null, target);
			target.write(name);
			pad(target, name.length);
			// The name's zero byte is in the padding, or in a block of its own
			if (name.length % 512 == 0) target.write(zeros);
		}
		long position = target.bytesWritten;
		long time = (entry.modifiedDate == null) ? System.currentTimeMillis() : entry.modifiedDate.getTime();
		writeBlock(name, entry.isDirectory() ? '5' : '0', entry.mode, entry.originalSize, time / 1000, entry.owner, target);
		return position;
	}

	private static void writeBlock(byte [] name, int type, int mode, long size, long time, String owner, OutputStream target) throws IOException {

		byte [] header = new byte [512];
		System.arraycopy(name, 0, header, 0, Math.min(name.length, 100));
		writeOctal(header, 100, 8, mode);
		// Owner and group ids
		writeOctal(header, 108, 8, 0);
		writeOctal(header, 116, 8, 0);
		writeOctal(header, 124, 12, size);
		writeOctal(header, 136, 12, time);
		header[156] = (byte) type;
		// GNU magic and version
		byte [] magic = "ustar  ".getBytes();
		System.arraycopy(magic, 0, header, 257, magic.length);
		if (owner != null) {

			byte [] ownerData = owner.getBytes("UTF-8");
			System.arraycopy(ownerData, 0, header, 265, Math.min(ownerData.length, 31));
		}

		// Checksum: six digits, a zero byte and a space
		long sum = 8 * ' ';
		for (int i = 0; i < 512; i++) sum += header[i] & 0xff;
		writeOctal(header, 148, 7, sum);
		header[155] = ' ';

		target.write(header);
	}

	/** Writes the number as octal digits filling the field, followed by a zero byte */
	private static void writeOctal(byte [] header, int offset, int length, long value) {

		for (int i = offset + length - 2; i >= offset; i--) {

			header[i] = (byte) ('0' + (value & 7));
			value >>>= 3;
		}
		header[offset + length - 1] = 0;
	}

	/** Fills the last block of data of the given size with zeros */
	private static void pad(OutputStream target, long size) throws IOException {

		int rest = (int) (size % 512);
		if (rest != 0) target.write(zeros, 0, 512 - rest);
	}
}
