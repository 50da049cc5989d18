/*
 * Reads a RAR archive's block headers once, in open, to build a list of RarEntry objects, then
 * extracts single entries on request through writeEntry. open checks the signature and requires a
 * main header first. It rejects split or encrypted archives, collects file headers until an end
 * header or the end of the stream, and closes its own connection afterwards. writeEntry opens the
 * file into archiveReader when needed, seeks past the entry's header, and either copies stored
 * data or feeds it through a shared Unpacker. In solid archives the Unpacker's state depends on
 * order: lastIndex records the last entry unpacked, going back restarts the Unpacker, and skipping
 * ahead first unpacks earlier files into a NullOutputStream.
 */
package unnamed;

import com.norvovik.archlib.UnidentifiedRarDataException;
import com.norvovik.archlib.UnsupportedRarFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import lombok.SneakyThrows;

/*
 * RAR archive (read-only)
 */

public final class RarArchive extends ArchiveBase {

    /**
     * Compared with the file's first bytes in open before any header is parsed.
     */
    private static final byte[] RAR_SIGNATURE = {
        0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 };

    /**
     * Assigned by open right after the private constructor; writeEntry reads its solid flag.
     */
    private MainHeader mainHeader;
    /**
     * Sum of every entry's originalSize, or -1 if any entry's size is -1; solid archives with
     * unpack version 29 or later pass it as the unpack limit.
     */
    private long unpackedSize = 0;
    /**
     * Opened by the first writeEntry that needs it and kept across calls; close releases it and
     * sets it to null, so a later writeEntry reopens it.
     */
    private FileConnectionInputStream archiveReader;
    /**
     * Decoder state carried between entries; in a solid archive it must see entries in order, so
     * writeEntry rebuilds it when asked for an entry at or before lastIndex.
     */
    private Unpacker unpacker;

    /**
     * Index in entries of the entry last written, or -1 after a new Unpacker is made, so the next
     * solid entry expected is lastIndex + 1.
     */
    private int lastIndex = -1;

    // Constructors

    private RarArchive(Vector files) {
        super(files);
        Enumeration en = files.elements();
        long l;
        while (en.hasMoreElements()) {
            // Adds up sizes but stops with -1 as soon as one entry's size is -1; for example,
            // sizes 100 and 250 give 350, while 100 then -1 gives -1.
            if ((l = ((RarEntry) en.nextElement()).originalSize) == -1) {
                // Total size is unknown
                unpackedSize = -1;
                break;
            } else {
                unpackedSize += l;
            }
        }
    }

    @SneakyThrows
    public static RarArchive open(String fileName) {
        Vector files = new Vector();
        // The finally block closes both this stream and its connection, whether parsing succeeds
        // or throws.
        FileConnectionInputStream archiveReader =
                new FileConnectionInputStream(
                (FileConnection) Connector.open(fileName,
                Connector.READ), bufferSize);
        try {
            byte[] signature = new byte[RAR_SIGNATURE.length];
            archiveReader.read(signature);
            // Any mismatch in the leading bytes raises UnidentifiedRarDataException before any
            // header is parsed.
            if (!ArrayUtil.arraysEqual(signature, RAR_SIGNATURE)) {
                throw new UnidentifiedRarDataException(
                        "File doesn't have RAR archive signature");
            }

            RarBlockHeader head = readHeader(archiveReader);
            // Only an archive whose first block is a main header is accepted; otherwise the else
            // branch throws.
            if (head.type == 0x73) {
                MainHeader mainHeader = (MainHeader) head;
                if (mainHeader.isSplit) {
                    throw new UnsupportedRarFormatException(
                            "Split archives not supported");
                } else if (mainHeader.isEncrypted) {
                    throw new UnsupportedRarFormatException(
                            "Encrypted archives not supported");
                } else {
                    outerLoop:
                    do {
                        // isAtEnd is checked before each header read, so a stream with no end
                        // header still stops the scan.
                        if (archiveReader.isAtEnd()) {
                            break outerLoop;
                        }
                        // readHeader returns null for the block types it only skips (0x75 to
                        // 0x7A), so these are passed over.
                        if ((head = readHeader(archiveReader)) == null) {
                            continue;
                        }
                        switch (head.type) {
                            case 0x74: {
                                RarFileHeader rh = (RarFileHeader) head;
                                // Backslashes become forward slashes and directories get a
                                // trailing slash, so a name a\b becomes a/b and a directory d
                                // becomes d/.
                                String entryName = new String(rh.fileName).replace('\\', '/');
                                if (rh.directory && !entryName.endsWith("/")) {
                                    entryName += '/';
                                }
                                // headerOffset plus header.headSize is where writeEntry later
                                // seeks to reach this entry's data.
                                RarEntry node = new RarEntry(entryName, rh);
                                node.headerOffset = rh.headerOffset;
                                node.compressedSize = rh.packSize;
                                node.originalSize = rh.unpackSize;
                                node.modifiedDate = rh.modifyTime;
                                files.addElement(node);
                            }
                            break;
                            case 0x7B:
                            // The end-of-archive header ends the scan even if more bytes follow
                            // it.
                            break outerLoop;
                            default:
                            continue;
                        }
                    } while (true);
                }
                // The constructor receives entries in header order; writeEntry's solid-archive
                // logic treats index order as unpack order.
                RarArchive result = new RarArchive(files);
                result.mainHeader = mainHeader;
                result.archivePath = fileName;
                Logger.getInstance().info("RAR archive is solid: " + mainHeader.solid);
                return result;
            } else {
                throw new UnidentifiedRarDataException(
                        "First header is not a main header");
            }
        } finally {
            archiveReader.close();
            archiveReader.connection.close();
        }
    }

    /**
     * Reads one block header from the current position and leaves the stream at the next block. It
     * returns a MainHeader, RarFileHeader or ArchiveEndHeader, or null for block types it only
     * skips. The 7-byte prefix is an ignored 16-bit field, a type byte, 16-bit flags and a 16-bit
     * header size, which is why the skips subtract 7. Unknown types throw
     * UnidentifiedRarDataException.
     */
    private static RarBlockHeader readHeader(CountingInputStream input)
            throws UnidentifiedRarDataException, IOException {
        RarBlockHeader result = null;
        // Offset of the block's first byte; file headers use it to compute where the next block
        // begins.
        long offset = input.getPosition();
        long streamToSkip = 0;

        readUInt16(input); // skipped field

        int headType = input.read();
        int headFlags = readUInt16(input);
        int headSize = readUInt16(input);
        switch (headType) {

            case 0x73: // main header
                result = new MainHeader(headSize, headFlags);
                // The main header's bytes after the prefix are skipped, so MainHeader's values can
                // come only from headSize and headFlags.
                input.skip(headSize - 7);
                break;

            case 0x74: { // file header
                // The packed size is read first and kept in streamToSkip, because the data
                // following this header must be skipped to reach the next block.
                streamToSkip = readUInt32(input);
                RarFileHeader rh = new RarFileHeader(headSize, offset,
                        headFlags, streamToSkip);
                rh.unpackSize = readUInt32(input);
                // A single byte and a 32-bit field are read and discarded to keep the stream
                // aligned with the fields that follow.
                input.read();
                readUInt32(input);
                int dosTime = (int) readUInt32(input);
                rh.unpackVersion = input.read();
                rh.method = input.read();

                int nameSize = readUInt16(input);
                readUInt32(input);

                // With hasHighSize, a further 32-bit word each is shifted into the high halves of
                // packSize and unpackSize; for example, a high word of 1 over a low word of 0
                // gives 4294967296.
                if (rh.hasHighSize) {
                    rh.packSize |= readUInt32(input) << 32;
                    rh.unpackSize |= readUInt32(input) << 32;
                } else if (rh.unpackSize == -1) {
                    rh.unpackSize = 9223372034707292159L;
                    rh.packSize = 9223372034707292159L;
                }
                byte[] encodedName = new byte[nameSize];
                input.read(encodedName);
                // Bytes before the first zero form a plain name that opcode 3 copies from, and the
                // bytes after it are a compressed wide-character form; with no zero byte, the
                // whole field is decoded as UTF-8.
                if (rh.unicodeName) {
                    // Position of the first zero byte in the name
                    int zeroByte = -1;
                    for (int k = 0; k < encodedName.length; k++) {
                        if (encodedName[k] == 0) {
                            zeroByte = k;
                            break;
                        }
                    }
                    if (zeroByte == -1) {
                        rh.fileName = new String(encodedName, "UTF-8");
                    } else {
                        StringBuffer nameBuf =
                                new StringBuffer(encodedName.length - (zeroByte + 1));
                        int flagBits = 0, encodedByte = 0;
                        // The byte after the zero is the shared high byte, moved into bits 8 to 15
                        // for opcodes 1 and 3; for example, 0x04 becomes 0x0400.
                        int hightByte = zeroByte + 1 < encodedName.length
                                ? (encodedName[zeroByte + 1] & 0xff) << 8 : 0;
                        // Each flag byte supplies four 2-bit opcodes, taken from its top bits
                        // downward; a new flag byte is fetched once all 8 bits are used.
                        decodeLoop:
                        for (int encIndex = zeroByte + 2;
                                encIndex < encodedName.length;) {
                            if (flagBits == 0) {
                                encodedByte = encodedName[encIndex++] & 0xff;
                                flagBits = 8;
                            }
                            // Opcode 0 takes one byte as a character below 0x100, 1 combines one
                            // byte with the high byte, 2 reads a little-endian 16-bit character,
                            // and 3 copies a run from the plain name.
                            switch (encodedByte >>> (flagBits -= 2) & 0x3) {

                                case 0:
                                    // Each bounds check ends decoding on truncated input, keeping
                                    // the characters decoded so far instead of throwing.
                                    if (encIndex >= encodedName.length) {
                                        break decodeLoop;
                                    }
                                    nameBuf.append((char) (encodedName[encIndex++] & 0xff));
                                    break;

                                case 1: {
                                    if (encIndex >= encodedName.length) {
                                        break decodeLoop;
                                    }
                                    nameBuf.append(
                                            (char) ((encodedName[encIndex++] & 0xff) | hightByte));
                                }
                                break;

                                case 2: {
                                    if (encIndex + 1 >= encodedName.length) {
                                        break decodeLoop;
                                    }
                                    nameBuf.append(
                                            (char) (((encodedName[encIndex] & 0xff)
                                            | (((encodedName[encIndex + 1] & 0xff) << 8)))));
                                    encIndex += 2;
                                }
                                break;

                                case 3: {
                                    if (encIndex >= encodedName.length) {
                                        break decodeLoop;
                                    }
                                    // A length byte of 0x80 or more starts a run that adds a
                                    // correction byte to each copied byte; a smaller one copies
                                    // bytes unchanged. The run length is the low 7 bits plus 2, so
                                    // 0x83 copies 5 characters.
                                    if ((encodedByte = encodedName[encIndex++] & 0xff) >= 0x80) {
                                        if (encIndex >= encodedName.length) {
                                            break decodeLoop;
                                        }
                                        int correction = encodedName[encIndex++] & 0xff;
                                        for (encodedByte = (encodedByte & 0x7f) + 2;
                                                encodedByte > 0; --encodedByte) {
                                            // Copies read the plain name at the current output
                                            // position, so a run stops once the output reaches the
                                            // field's length.
                                            if (nameBuf.length() >= encodedName.length) {
                                                break decodeLoop;
                                            }
                                            byte b = encodedName[nameBuf.length()];
                                            nameBuf.append(
                                                    (char) (((b & 0xff) + correction) & 0xff | hightByte));
                                        }
                                    } else {
                                        for (encodedByte += 2; encodedByte > 0; --encodedByte) {
                                            if (nameBuf.length() >= encodedName.length) {
                                                break decodeLoop;
                                            }
                                            nameBuf.append(
                                                    (char) (encodedName[nameBuf.length()] & 0xff));
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        rh.fileName = nameBuf.toString();
                    }
                } else {
                    // Non-Unicode names are decoded with the platform's default charset.
                    rh.fileName = new String(encodedName);
                }

                if (rh.hasSalt) {
                    // The 8-byte salt is skipped.
                    input.skip(8);
                }
                rh.modifyTime = new RarExtendedTime();
                // The modify time always comes first from the DOS time read earlier in the header.
                rh.modifyTime.setDosTime(dosTime);
                if (rh.hasExtendedTime) {
                    rh.createTime = new RarExtendedTime();
                    rh.accessTime = new RarExtendedTime();
                    rh.archiveTime = new RarExtendedTime();
                    // times holds one 4-bit group per timestamp, the highest group for modifyTime
                    // down to the lowest for archiveTime. Bit 8 means the timestamp is present,
                    // bit 4 adds one second, and the low two bits count its fraction bytes.
                    int times = readUInt16(input);
                    RarExtendedTime[] ft = new RarExtendedTime[] {
                        rh.modifyTime, rh.createTime, rh.accessTime, rh.archiveTime
                    };
                    int ftByte, nFracs;
                    for (int k = 0; k < ft.length; k++) {
                        RarExtendedTime rft = ft[k];
                        ftByte = times >>> (3 - k) * 4;
                        if ((ftByte & 0x8) != 0) {
                            // The modify time reuses the DOS time already read; the other three
                            // each read their own 32-bit DOS time.
                            if (k != 0) {
                                rft.setDosTime((int) readUInt32(input));
                            }
                            if ((ftByte & 0x4) > 0) {
                                rft.setTime(rft.getTime() + 1000);
                            }
                            nFracs = ftByte & 0x3;
                            for (int ii = 0; ii < nFracs; ii++) {
                                int b = input.read();
                                // Fraction bytes fill a 24-bit value from the top down: with
                                // nFracs 1 the byte goes to bits 16 to 23, and with 3 they land at
                                // bits 0, 8 and 16 in order.
                                rft.fraction |= b << (ii + 3 - nFracs << 3);
                            }
                        }
                    }
                }
                // Skips the unparsed rest of the header plus the packed data, leaving the stream
                // at the next block; for example, offset 20, headSize 50, packed size 1000 and
                // position 60 skip 1010 bytes.
                input.skip(offset + headSize + streamToSkip - input.getPosition());
                result = rh;
            }
            break;

            case 0x75:
            case 0x76:
            case 0x77:
            case 0x78:
            case 0x79:
            case 0x7A: {
                // Flag 0x8000 means a 32-bit data size follows the prefix; the skip covers the
                // rest of the header after those 4 bytes, plus the data itself.
                if ((headFlags & 0x8000) != 0) {
                    input.skip(headSize - 7 - 4 + readUInt32(input));
                } else {
                    input.skip(headSize - 7);
                }
            }
            break;

            case 0x7B: {
                // The end header's optional CRC and volume number are consumed according to its
                // flags.
                ArchiveEndHeader eh = new ArchiveEndHeader(headSize, headFlags);
                if (eh.hasDataCrc) {
                    readUInt32(input);
                }
                if (eh.hasVolumeNumber) {
                    readUInt16(input);
                }
                result = eh;
            }
            break;

            default:
                throw new UnidentifiedRarDataException(
                        "Unknown header type (0x" +
                        Integer.toHexString(headType) + ')');
        }
        return result;
    }

    // Implementation of ArchiveBase methods

    public boolean isReadOnly() {
        return true;
    }

    protected ArchiveEntry createNode(String name) {
        // Entries created by name carry no file header.
        return new RarEntry(name, null);
    }

    public void finishWriting() {
        // Always throws, because this archive type has no write path.
        throw new IllegalStateException("This archive type is read-only");
    }

    /**
     * Writes the named entry's unpacked bytes to output. Stored entries are copied straight from
     * the archive; all others go through the shared Unpacker, whose state must follow the solid
     * archive's order. Encrypted entries throw UnsupportedRarFormatException.
     */
    @SneakyThrows
    public void writeEntry(String name, OutputStream output) {
        Logger.getInstance().debug("Unpacking RAR item " + name);
        RarEntry entry = (RarEntry) getNode(name);
        final int entryIndex = entries.indexOf(entry);
        if (entry.header.encrypted) {
            throw new UnsupportedRarFormatException(
                    "Encrypted files can't be unpacked");
        }
        // Method 48 means the data is stored as is
        boolean spoolOutput = entry.header.method == 48;
        if (!spoolOutput) {
            // A new Unpacker is needed the first time, or in a solid archive when the request is
            // at or before the last entry unpacked, because solid state only moves forward; for
            // example, after entry 5, asking for entry 3 restarts from scratch.
            if (this.unpacker == null || (mainHeader.solid &&
                    entryIndex <= lastIndex)) {
                // The old decoder and window are closed and dropped before the gc call, so their
                // memory can be reclaimed before the replacement is allocated.
                if (this.unpacker != null) {
                    if (this.unpacker.decoder != null) {
                        this.unpacker.decoder.close();
                        this.unpacker.decoder = null;
                    }
                    if (this.unpacker.window != null) {
                        this.unpacker.window.close();
                        this.unpacker.window = null;
                    }
                    this.unpacker = null;
                    System.gc();
                }
                this.unpacker = new Unpacker(entry.header.unpackVersion,
                        mainHeader.solid);
                // Reset so the solid catch-up below starts from the first entry.
                lastIndex = -1;
            }
            RarEntry previous;
            // A gap after lastIndex is filled by recursively unpacking the nearest earlier
            // non-directory entry into a NullOutputStream, which catches up its own predecessors
            // in turn. For example, with lastIndex -1 and entry 2 requested, entry 0 and then
            // entry 1 are decoded first.
            if (mainHeader.solid && entryIndex != lastIndex + 1 &&
                    (previous = findPreviousFile(entryIndex)) != null) {
                writeEntry(previous.path, new NullOutputStream());
            }
        }
        if (archiveReader == null) {
            archiveReader =
                    new FileConnectionInputStream(
                    (FileConnection) Connector.open(
                    archivePath, Connector.READ), bufferSize);
        }

        // An entry's data starts right after its header.
        archiveReader.seek(entry.headerOffset + entry.header.headSize);
        if (spoolOutput) {
            // Stored data is copied byte for byte, compressedSize bytes in all.
            archiveReader.copyTo(output, entry.compressedSize);
        } else {
            // RAR 2.0 data has no end-of-file code: it stops at the entry's size
            unpacker.unpack(archiveReader, output, mainHeader.solid && entry.header.unpackVersion >= 29 ?
                    unpackedSize : (
                    entry.originalSize == -1 ? -1 : entry.originalSize));
        }
        // Set only after the write completes, so an entry that throws leaves lastIndex at the
        // previous entry.
        lastIndex = entryIndex;
    }

    /**
     * Returns the nearest entry before index that is not a directory, or null if there is none, as
     * for index 0.
     */
    private RarEntry findPreviousFile(int index) {
        for (int k = index - 1; k >= 0; k--) {
            RarEntry e = ((RarEntry) entries.elementAt(k));
            if (!e.isDirectory()) {
                return e;
            }
        }
        return null;
    }

    /**
     * Releases the reader's connection and stream and drops the Unpacker; a later writeEntry
     * reopens the file and builds a new Unpacker.
     */
    public void close() throws IOException {
        if (archiveReader != null) {
            archiveReader.connection.close();
            archiveReader.close();
            archiveReader = null;
        }
        this.unpacker = null;
    }

    /**
     * Little-endian 32-bit read into a long, so values up to 4294967295 stay non-negative; the top
     * byte is widened to long before its shift to avoid int sign extension.
     */
    private static long readUInt32(InputStream stream) throws IOException {
        long result = stream.read() & 0xFF;
        result |= (stream.read() & 0xFF) << 8;
        result |= (stream.read() & 0xFF) << 16;
        return result | (((long) stream.read() & 0xFF) << 24);
    }

    /**
     * Little-endian 16-bit read; for example, bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readUInt16(InputStream stream) throws IOException {
        int result = stream.read() & 0xFF;
        return result | (stream.read() << 8);
    }
}
