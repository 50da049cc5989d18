package unnamed;

import com.norvovik.archlib.UnidentifiedZipDataException;
import com.norvovik.archlib.UnsupportedZipFormatException;
import com.norvovik.deflib.DeflateStreamException;
import com.norvovik.deflib.HuffmanCodeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * <code>ZipArchive</code> reads the entries of a ZIP archive and writes the archive
 * back together with its pending changes
 */
public final class ZipArchive extends ArchiveBase {

	private String comment = null;
	private long centralDirOffset;

	/** The compression level (default is <b>9</b>) of the {@link ZipArchive} */
	public static int compressionLevel = 9;
	/** Selects the fast compression mode of the {@link ZipArchive} */
	public static boolean fastCompression = false;
	/**
	 * Specifies if the archive <b>MUST</b> have the Central Directory.
	 * If it's <i>false</i> , alternative way of searching for it will be used in case it's not found
	 */
	public static boolean requireCentralDirectory = false;

	private FileConnectionInputStream inputFile;

	/** Creates an empty Zip writer */
	public ZipArchive() { super(); }
	/** Private constructor for the use in static context */
	private ZipArchive(Vector entries) { super(entries); }

	/**
	 * Opens the existing ZIP archive
	 * @param archivePath - path to the archive
	 */
	public static ZipArchive open(String archivePath) {

		FileConnectionInputStream stream = null;
		try {

			Vector entries = new Vector();
			stream = new FileConnectionInputStream((FileConnection) Connector.open(archivePath, Connector.READ), bufferSize);

			seekToEntries(stream);

			while (true) {

				switch ((int) readUInt32(stream)) {

					// Central directory file header
					case 0x02014b50 :
						ZipFileEntry info = new ZipFileEntry();

						info.versionMadeBy = readUInt16(stream);
						info.versionNeeded = readUInt16(stream);
						// Flag bit 11 (0x800) marks UTF-8 names; otherwise CP866 is used.
						boolean utf8 = (readUInt16(stream) & 0x800) != 0;
						info.utf8 = utf8;
						info.compressionMethod = readUInt16(stream);
						// The skipped 4 bytes are modification time and date.
						stream.skip(4);
						info.crc32 = readUInt32(stream);
						info.compressedSize = readUInt32(stream);
						info.originalSize = readUInt32(stream);

						int nameLength = readUInt16(stream);
						int extraLength = readUInt16(stream);
						int commentLength = readUInt16(stream);

						// The skipped 8 bytes are disk number start (2), internal attributes (2)
						// and external attributes (4).
						stream.skip(8);
						info.headerOffset = readUInt32(stream);

						byte [] nameData = new byte [nameLength];
						stream.read(nameData);
						if (utf8) info.path = new String(nameData, "UTF-8");
						else info.path = decodeCp866(nameData);
						// A trailing "/" makes the entry a directory with its own children table.
						if (info.path.endsWith("/")) info.children = new EntryTable();
						stream.skip(extraLength + commentLength);

						entries.addElement(info);
						break;
					// Digital signature
					case 0x05054b50 :
						stream.skip(readUInt16(stream));
						break;
					// End of Central Directory
					case 0x06054b50 :
						ZipArchive archive = new ZipArchive(entries);
						archive.archivePath = archivePath;
						// The skipped 8 bytes are the two disk numbers and the two entry counts.
						stream.skip(8);
						// Central directory size
						readUInt32(stream);
						archive.centralDirOffset = readUInt32(stream);

						int commentSize;
						if ((commentSize = readUInt16(stream)) != 0) {

							byte [] commentData = new byte [commentSize];
							stream.read(commentData);
							// The comment uses the platform default charset, the same one
							// finishWriting encodes it with.
							archive.comment = new String(commentData);
						}

						stream.close();
						stream.connection.close();
						return archive;

					// Any other signature ends the scan, so seekToEntries must leave the stream on
					// a central directory header.
					default :
						throw new UnidentifiedZipDataException("Given file is either corrupt or not a zip archive");
				}
			}
		} catch (Throwable t) {

			// The file that could not be read as a ZIP is closed again
			if (stream != null) try { stream.close(); stream.connection.close(); } catch (IOException e) { }
			throw sneakyThrow(t);
		}
	}

	/**
	 * Seek to the location where the first file entry is located
	 * @param stream - stream opened for reading the archive
	 * @throws IOException
	 */
	private static void seekToEntries(FileConnectionInputStream stream)
			throws UnidentifiedZipDataException, DeflateStreamException, HuffmanCodeException, IOException {

		long signature;
		LOOP :
		while (true) {

			switch ((int) (signature = readUInt32(stream))) {

				case 0x02014b50 :
					// Step back over the signature so open() reads it again.
					stream.seek(stream.getPosition() - 4);
					break LOOP;
				case 0x04034b50 :
					stream.skip(2);
					int flags = readUInt16(stream);
					boolean hasDataDescriptor = (flags & 8) != 0;
					boolean utf8 = (flags & 0x800) != 0;

					int method = readUInt16(stream);
					stream.skip(8);
					long compressedSize = readUInt32(stream);
					stream.skip(4);

					int nameLength = readUInt16(stream);
					int extraLength = readUInt16(stream);

					byte [] nameData = new byte [nameLength];
					stream.read(nameData);
					String fileNameString;
					if (utf8) fileNameString = new String(nameData, "UTF-8");
					else fileNameString = decodeCp866(nameData);

					// A name ending in "/" still counts as a file when deflated, since it then
					// carries data to step over.
					boolean isFile = !fileNameString.endsWith("/") || method == 8;
					stream.skip(extraLength);

					// Bit 3 means the local sizes are not filled in; where the data ends is known
					// only by inflating it or from the central directory.
					if (hasDataDescriptor) {
						// We don't know the exact compressed size, have to find the end of file data
						if (isFile) {

							// When the central directory is required, the data is inflated into a
							// NullOutputStream only to move past it.
							if (!requireCentralDirectory) {

								searchCentralDirectory(stream);
								break LOOP;
							} else GzipUtil.inflate(stream, new NullOutputStream());
						}

						// Let's see if we have the optional signature of the data descriptor
						signature = readUInt32(stream);
						// With its optional signature the descriptor has 12 more bytes (CRC and
						// both sizes); without it the 4 bytes just read were the CRC, so 8 remain.
						if (signature == 0x08074b50) stream.skip(12); else stream.skip(8);
					} else stream.skip(compressedSize); break;

				default :

					// Any other signature, such as data before the first header, ends the forward
					// walk.
					if (requireCentralDirectory) throw new UnidentifiedZipDataException("Central directory wasn't found, archive appears to be corrupt");
					// We haven't found first file entry nor central directory, try backwards search to find the latter
					searchCentralDirectory(stream);
					break LOOP;
			}
		}
	}

	/**
	 * Searches backwards for the end of central directory record and seeks to the start of the central directory
	 * @param stream - stream opened for reading
	 */
	private static void searchCentralDirectory(FileConnectionInputStream stream) {

		try {

			Logger.getInstance().info("Using backwards search to open ZIP");

			// The end of central directory record is at least 22 bytes long, the search starts there
			long regionStart = stream.connection.fileSize() - 18;
			long regionEnd = regionStart;

			Logger.getInstance().fine("Starting search using buffer with size " + bufferSize);

			SEARCH_LOOP :
			while (regionEnd > 0) {

				regionStart = Math.max(0, regionEnd - bufferSize);

				byte [] searchBuffer = new byte [(int) (regionEnd - regionStart)];
				Logger.getInstance().fine("Reading region " + regionStart + "-" + regionEnd + " to buffer");
				stream.seek(regionStart);

				stream.read(searchBuffer);

				// Scan the buffer backwards for the end of central directory signature
				byte [] signature = new byte []{ 0x50, 0x4b, 0x05, 0x06 };
				for (int i = searchBuffer.length - 4; i >= 0; i--) {

					if (searchBuffer[i] == signature[0] && searchBuffer[i + 1] == signature[1] && searchBuffer[i + 2] == signature[2] && searchBuffer[i + 3] == signature[3]) {
						
						Logger.getInstance().fine("CD signature found at buffer position " + i);
						// Offset 16 in the end record is the central directory offset: signature
						// 4, four two-byte disk and count fields 8, directory size 4.
						stream.seek(regionStart + i + 16); break SEARCH_LOOP;
					}
				}
				regionEnd -= searchBuffer.length;
			}
			// A hit breaks out before regionEnd shrinks, so zero or less means every window was
			// scanned without a match.
			if (regionEnd <= 0) throw new UnidentifiedZipDataException("Central directory wasn't found, archive appears to be corrupt");

			long cdOffset = readUInt32(stream);
			Logger.getInstance().fine("CD offset: " + cdOffset);
			// open() then reads central directory headers from here.
			stream.seek(cdOffset);
		} catch (Throwable t) { throw sneakyThrow(t); }
	}

	protected final ArchiveEntry createNode(String name) { return new ZipFileEntry(name); }

	public final void writeEntry(String name, OutputStream os) {

		try {

			if (name.endsWith("/"))
				throw new IllegalArgumentException("Given file is actually a folder (\"" + name + "\")");

			// The input file is opened once and kept until close().
			if (this.inputFile == null) {

				this.inputFile = new FileConnectionInputStream((FileConnection) Connector.open(this.archivePath, Connector.READ), bufferSize);
			}

			ZipFileEntry info = (ZipFileEntry) this.getNode(name);
			this.inputFile.seek(info.headerOffset);

			if (readUInt32(this.inputFile) != 0x04034b50)
				throw new UnidentifiedZipDataException("File header (\"" + name + "\") wasn't found");

			readUInt16(this.inputFile);
			boolean utf8 = (readUInt16(this.inputFile) & 0x800) != 0;
			int compressionMethod;
			if (((compressionMethod = readUInt16(this.inputFile)) != 0) && (compressionMethod != 8))
				throw new UnsupportedZipFormatException("Found compression method(\"" + compressionMethod + "\") is unsupported");
			
			this.inputFile.skip(4);
			// Local CRC and sizes are read past; the copy length is info.compressedSize from the
			// central directory, since local values may be unfilled.
			readUInt32(this.inputFile);
			readUInt32(this.inputFile);
			readUInt32(this.inputFile);

			int nameLength = readUInt16(this.inputFile);
			int extraLength = readUInt16(this.inputFile);

			byte [] nameData = new byte [nameLength];
			this.inputFile.read(nameData);
			if (utf8) new String(nameData, "UTF-8");
			else decodeCp866(nameData);
			this.inputFile.skip(extraLength);

			// Stored data is copied by its exact size; deflated data ends where the deflate stream
			// ends.
			switch (compressionMethod) {

				// Stored
				case 0 : this.inputFile.copyTo(os, info.compressedSize); break;
				// Deflated
				case 8 :

					GzipUtil.inflate(this.inputFile, os);
					break;
				default : throw new UnsupportedZipFormatException("Compression method of the file is not supported");
			}
		} catch (Throwable t) { throw sneakyThrow(t); }
	}

	public final void close() {

		try {

			if (this.inputFile != null) {

				this.inputFile.connection.close();
				this.inputFile.close();
				this.inputFile = null;
			}
		} catch (Throwable t) { throw sneakyThrow(t); }
	}

	public final void finishWriting() {

		try {

			// The reading handle is closed before openConnections.
			this.close();
			this.openConnections();

			try {

				// With no inputConnection there is nothing to copy from, so every entry must be
				// new.
				FileConnectionInputStream inputStream = (this.inputConnection == null) ? null : new FileConnectionInputStream(this.inputConnection, bufferSize);
				FifoQueue newFileStructure = new FifoQueue();

				BufferedOutput writer = new BufferedOutput(this.outputConnection.openOutputStream(), bufferSize);

				this.processEntries(this.root, inputStream, writer, newFileStructure);
				// Counted before the queue is emptied below.
				this.entryCount = newFileStructure.size();
				this.entries = new Vector();
				// CD offset
				this.centralDirOffset = writer.bytesWritten;

				while (!newFileStructure.isEmpty()) {

					ZipFileEntry info = (ZipFileEntry) newFileStructure.pop();
					this.entries.addElement(info);

					// Central directory file header
					writeUInt32(0x02014b50, writer);
					writeUInt16(info.versionMadeBy, writer);
					writeUInt16(info.versionNeeded, writer);
					// Flags
					writeUInt16(info.utf8 ? 0x800 : 0, writer);
					writeUInt16(info.compressionMethod, writer);
					// Modification time and date
					writeUInt32(0, writer);

					writeUInt32(info.crc32, writer);
					writeUInt32(info.compressedSize, writer);
					writeUInt32(info.originalSize, writer);

					byte [] filenameAsBytes;
					// Name bytes use the same encoding as in the local header, chosen by the UTF-8
					// flag.
					writeUInt16((filenameAsBytes = info.utf8 ? info.path.getBytes("UTF-8") : encodeCp866(info.path)).length, writer);
					// Extra field and comment lengths, disk number, internal and external attributes
					writeUInt16(0, writer);
					writeUInt16(0, writer);
					writeUInt16(0, writer);
					writeUInt16(0, writer);
					writeUInt32(0, writer);

					writeUInt32(info.headerOffset, writer);
					writer.write(filenameAsBytes);
				}

				// The central directory size is cdEnd - centralDirOffset.
				int cdEnd = (int) writer.bytesWritten;

				// End of CD signature
				writeUInt32(0x06054b50, writer);
				// Disk numbers
				writeUInt16(0, writer);
				writeUInt16(0, writer);
				// Entries in this and total disk (only single disk)
				writeUInt16(this.entryCount, writer);
				writeUInt16(this.entryCount, writer);

				writeUInt32(cdEnd - this.centralDirOffset, writer);
				writeUInt32(this.centralDirOffset, writer);

				if (this.comment == null) writeUInt16(0, writer);
				else {
					byte [] commentData;
					writeUInt16((commentData = this.comment.getBytes()).length, writer);
					writer.write(commentData);
				}

				if (inputStream != null) {

					inputStream.close();
					this.inputConnection = inputStream.connection;
				}
				writer.close();
			} catch (Throwable t) { this.finishOperation(false); throw t; }

			this.finishOperation(true);
		} catch (Throwable t) { throw sneakyThrow(t); }
	}

	/**
	 * Writes the local headers and data of the entries of @param parent to the @param target ,
	 * copying unchanged data from the @param inputStream , and collects the written entries
	 * in @param newFileStructure for the Central Directory
	 * @param target - {@link BufferedOutput} of archive that new file structure should be written to
	 * @param inputStream - {@link FileConnectionInputStream} of archive that original file structure is obtained from,
	 * <i>null</i> if there is no original archive
	 */
	private void processEntries(ArchiveEntry parent, FileConnectionInputStream inputStream, BufferedOutput target, FifoQueue newFileStructure) {

		try {

			Logger.getInstance().fine("Processing \"" + parent + "\"");

			// Children are handled in sorted order, and each entry is queued before its own
			// children, so the central directory lists a directory ahead of its contents.
			Enumeration sortedEntries = sortedChildren(parent);

			while (sortedEntries.hasMoreElements()) {

				String name = (String) sortedEntries.nextElement();
				ZipFileEntry entry = (ZipFileEntry) parent.children.get(name);

				boolean isFile = !entry.isDirectory();
				EntryInfo fileInfo = this.pathIndex.getEntry(entry.path);
				// No pending change (-1) means the entry is copied from its recorded offset; 0 is
				// a new entry, 2 a moved one.
				int action = (fileInfo == null) ? -1 : fileInfo.kind;

				if (action == 0) {

					// New entry: a directory gets only a header, a file is compressed first
					if (this.progressListener != null) this.progressListener.onEntry(entry.path, 2);

					entry.versionMadeBy = 20;
					entry.versionNeeded = 20;
					// Recorded before the header is written, so it points at the header's first
					// byte.
					entry.headerOffset = target.bytesWritten;
					if (!isFile) {
						writeEntryHeader(entry, target);
					}
					else {

						// Compression comes first because the header carries the CRC and sizes
						// that compressData fills in.
						FileConnectionInputStream temp = this.compressData(((AddedEntryInfo) fileInfo).sourcePath, tempFilePath, entry);
						writeEntryHeader(entry, target);
						temp.copyRemainingTo(target);
						temp.close();
						// The temporary file is removed once its data is in the archive.
						temp.connection.delete();
						temp.connection.close();
					}
				} else {

					switch (action) {

						case 2 :
							if (this.progressListener != null) this.progressListener.onEntry(entry.path, 3);
							
							// A moved entry's data is read from its source's position, not from
							// its own old offset.
							inputStream.seek(((MovedEntryInfo) fileInfo).source.position);
							break;
						
						default :
							if (this.progressListener != null) this.progressListener.onEntry(entry.path, 1);
							
							inputStream.seek(entry.headerOffset);
							break;
					}

					// Remember the new file offset
					entry.headerOffset = target.bytesWritten;
					writeEntryHeader(entry, target);

					// A directory without data has only a header, so nothing is read from the old
					// archive.
					if (isFile || entry.compressedSize != 0) {

						// Skip the rest of the old local header, then copy the compressed data
						inputStream.skip(26);
						inputStream.skip(readUInt16(inputStream) + readUInt16(inputStream));

						inputStream.copyTo(target, entry.compressedSize);
					}
				}

				newFileStructure.addElement(entry);
				if (!isFile) this.processEntries(entry, inputStream, target, newFileStructure);
			}
		} catch (Throwable t) { throw sneakyThrow(t); }
	}

	/**
	 * Compresses the source file into the temporary file and fills in the sizes and compression fields of the entry
	 * @return stream opened for reading the compressed data
	 */
	private FileConnectionInputStream compressData(String sourcePath, String tempPath, ZipFileEntry entry) throws Exception {

		// Deflate
		entry.compressionMethod = 8;
		System.gc();

		FileConnection source = (FileConnection) Connector.open(sourcePath, Connector.READ);
		entry.originalSize = source.fileSize();
		if (this.progressListener != null) this.progressListener.onProgress(0L, entry.originalSize);
		BufferedStream input = new BufferedStream(source.openInputStream(), 0);

		Unpacker.createDirectories(tempPath);
		FileConnection temp;
		// create() fails on an existing file, so a leftover temp file is removed first.
		if ((temp = (FileConnection) Connector.open(tempPath)).exists()) temp.delete();
		temp.create();

		ProgressTracker tracker = null;
		if (this.progressListener != null) tracker = new ProgressTracker(this.progressListener, entry.originalSize);

		BufferedOutput output = new BufferedOutput(temp.openOutputStream());
		try {
			try {
				entry.crc32 = GzipWriter.deflate(input, output, fastCompression ? 1 : 2, compressionLevel, tracker);
			} finally {
				// The streams are closed on both paths; the temp file is deleted only on failure.
				output.close();
				input.close();
				source.close();
			}
		} catch (Throwable t) {
			// The unfinished temp file goes
			temp.delete();
			temp.close();
			throw t;
		}

		// The size is read after output is closed, so it covers all written data.
		entry.compressedSize = temp.fileSize();
		return new FileConnectionInputStream(temp, bufferSize);
	}

	/**
	 * Writes the entry's local header to the archive
	 * @param info - the entry
	 * @param target - output stream
	 * @throws IOException
	 */
	private static void writeEntryHeader(ZipFileEntry info, OutputStream target) throws IOException {
		
		// Header
		writeUInt32(0x04034b50L, target);
		// Sizes and CRC are known before writing, so flag bit 3 stays clear and no data descriptor
		// follows.
		writeUInt16(info.versionNeeded, target);
		// Flags
		writeUInt16(info.utf8 ? 0x800 : 0, target);

		// Compression method
		writeUInt16(info.compressionMethod, target);
		// Modification time and date
		writeUInt32(0, target);

		writeUInt32(info.crc32, target);
		writeUInt32(info.compressedSize, target);
		writeUInt32(info.originalSize, target);

		byte [] filenameAsBytes = info.utf8 ? info.path.getBytes("UTF-8") : encodeCp866(info.path);

		writeUInt16(filenameAsBytes.length, target);
		writeUInt16(0, target);

		target.write(filenameAsBytes);
	}

	/**
	 * Little-endian: bytes 50 4b 03 04 give 0x04034b50. At end of stream each read() yields -1,
	 * which the mask turns into 0xff, so no end is reported.
	 */
	private static long readUInt32(InputStream source) throws IOException {

								// Little-endian
		return (long) (source.read() & 0xff) | (long) (source.read() & 0xff) << 8 | (long) (source.read() & 0xff) << 16 |
				(long) (source.read() & 0xff) << 24;
	}

	private static int readUInt16(InputStream source) throws IOException {

							// Little-endian
		return (source.read() & 0xff) | (source.read() << 8);
	}

	/**
	 * Writes the low 32 bits little-endian; 0x06054b50 goes out as 50 4b 05 06.
	 */
	private static void writeUInt32(long data, OutputStream output) throws IOException {

		output.write((int) (data & 0xffL));
		output.write((int) ((data >>> 8) & 0xffL));
		output.write((int) ((data >>> 16) & 0xffL));
		output.write((int) ((data >>> 24) & 0xffL));
	}

	private static void writeUInt16(int data, OutputStream output) throws IOException {

		output.write(data & 0xff);
		output.write((data >>> 8) & 0xff);
	}

	// Rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {

		throw (T) thrown;
	}

	/**
	 * Returns a String decoded from the Cyrillic code page CP866.
	 * @param encoded_str byte array
	 * @return String decoded using the encoded string
	 */
	static String decodeCp866(byte[] encoded_str) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < encoded_str.length; i++) {
			int code = encoded_str[i] & 0xff;
			char ch;
			// Codes 128..175 map to 0x410..0x43F (128 + 0x390 = 0x410) and 224..239 map to
			// 0x440..0x44F; 176..223 and 240..255 become '-'.
			if (code < 128) {				
				ch = (char)code;
			}
			else if (code < 176) {			
				ch = (char)(0x390 + code);
			}
			else if (code > 223 && code < 240) {				
				ch = (char)(0x360 + code);
			}
			else {
				ch = '-';
			}
			stringBuffer.append(ch);
		}
		return stringBuffer.toString();		
	}
	
	/**
	 * Encodes a string in the Cyrillic code page CP866.
	 * @param str The string to encode.
	 * @return A byte[] of the encoded string.
	 */
	static byte[] encodeCp866(String str) {
		char[] decoded = str.toCharArray();
		byte[] encoded = new byte[decoded.length];
		for (int i = 0; i < decoded.length; i++) {
			int ch = decoded[i];
			byte code;
			// One byte per char, the inverse of decodeCp866 for those ranges: 1040 - 912 = 128 and
			// 1088 - 864 = 224; any other non-ASCII char becomes '-'.
			if (ch < 128) {								
				code = (byte)ch;				
			} else if (ch >= 1040 && ch <= 1087) {								
				code = (byte)(ch - 912);				
			} else if (ch >= 1088 && ch <= 1103) {				
				code = (byte)(ch - 864);				
			} else {
				code = '-';		
			}
			encoded[i] = code;
		}
		return encoded;
	}
}
