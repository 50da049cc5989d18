package unnamed;

import com.norvovik.archlib.UnidentifiedRarDataException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Unpacker {

	public RarUnpacker decoder;
	public OutputWindow window;

	private int compressionMethod;
	private boolean solid;

	public Unpacker(int compressionMethod, boolean solid) {
		this.compressionMethod = compressionMethod;
		this.solid = solid;
	}

	/**
	 * Unpacks data from the input stream to the output stream. In solid mode the
	 * output window and the decoder are kept and reused by the next call.
	 * 
	 * @param inputStream
	 *            inputStream for packed data
	 * @param outputStream
	 *            Output stream
	 * @param length
	 *            length of unpacked data
	 * @throws UnidentifiedRarDataException
	 *             corrupt file
	 * @throws IOException
	 *             IO error
	 * @throws UnsupportedFormatException
	 *             unsupported compression
	 */
	public final void unpack(InputStream inputStream, OutputStream outputStream, long length) throws UnidentifiedRarDataException, IOException, UnsupportedFormatException {
		DecodeToken code;
		int unpackedSize;
		try {
			unpackedSize = 0;
			// Reuse needs both objects from an earlier call. The decoder continues on the appended
			// input, keeping its state.
			if (solid && window != null && decoder != null) {
				// Reuse window, if possible
				window.setOutputStream(outputStream);
				decoder.appendStream(inputStream);
			} else {
				// (Re)create window
				window = null;
				window = new OutputWindow(outputStream, solid, length);

				// Create decoder
				decoder = null;
				switch (compressionMethod) {
				case 15:
					throw new UnsupportedFormatException("Old compression method (" + compressionMethod + ") not supported");
				case 29:
				case 36:
					decoder = new Rar29Decoder(inputStream, solid, window);
					break;
				case 20:
				case 26:
					decoder = new Rar20Decoder(inputStream, solid);
					break;
				default:
					throw new UnsupportedFormatException("Compression method (" + compressionMethod + ") not supported");
				}
			}

			// Run decoder
			while (unpackedSize < length) {
				code = decoder.unpackNext();
				switch (code.type) {
					case 0:
						return;
	
					// Literal
					case 1: {
						window.write(code.literal);
						break;
					}
	
					// Length-distance pair
					case 2: {
						window.copyMatch(code.length, code.distance);
						break;
					}
	
					default:
						break;
				}
				// A literal counts 1 byte and a match counts code.length bytes.
				unpackedSize = unpackedSize + (code.type == 1 ? 1 : (code.type == 2) ? code.length : 0);
			}
		} finally {
			// In solid mode, the decoder and window stay open for the next call and are only
			// flushed.
			if (decoder != null && !solid) {
				decoder.close();
			}
			// Close or flush window
			if (window != null) {
				if (solid) {
					window.flush();
				} else {
					window.close();
					window = null;
				}
			}
		}
	}

	public static final void deleteFile(String url) throws IOException {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(url);
			// A missing URL is a no-op. Directories are emptied first, because delete needs them
			// empty.
			if (fc.exists()) {
				if (fc.isDirectory()) {
					deleteRecursive(url);
				}
				fc.delete();
			}
		} finally {
			if (fc != null) {
				fc.close();
			}
		}
	}

	public static final int readInt(byte[] header, int pos) {
		// Little-endian: bytes 01 02 00 00 give 513.
		return (header[pos] & 0xff) | (header[pos + 1] & 0xff) << 8 | (header[pos + 2] & 0xff) << 16 | (header[pos + 3] & 0xff) << 24;
	}

	public static final short readShort(byte[] header, int pos) {
		// The result is signed; callers mask with 0xFFFF.
		return (short) ((header[pos] & 0xff) | (header[pos + 1] & 0xff) << 8);
	}

	public static final void writeInt(byte[] array, int pos, int b) {
		array[pos] = (byte) b;
		array[pos + 1] = (byte) (b >>> 8);
		array[pos + 2] = (byte) (b >>> 16);
		// After the byte cast, >> and >>> give the same result.
		array[pos + 3] = (byte) (b >> 24);
	}

	public static final void writeShort(byte[] array, int pos, short b) {
		array[pos] = (byte) b;
		array[pos + 1] = (byte) (b >>> 8);
	}

	/***
	 * Deletes the contents of a directory recursively
	 * 
	 * @param url
	 *            directory URL
	 */
	private static final void deleteRecursive(String url) throws IOException {
		// url must end with '/', because entry names are appended directly.
		FileConnection tmpConnection = null;
		try {
			tmpConnection = (FileConnection) Connector.open(url);
			Enumeration filesToDeleteL = tmpConnection.list();
			while (filesToDeleteL.hasMoreElements()) {
				String fileName = (String) filesToDeleteL.nextElement();
				FileConnection fileToDelete = null;
				try {
					fileToDelete = (FileConnection) Connector.open(url + fileName);
					if (fileToDelete.isDirectory()) {
						deleteRecursive(fileToDelete.getURL());
					}
					fileToDelete.delete();
				} catch (Exception e) {
					System.out.println("Attempt to open: " + url + fileName);
					e.printStackTrace();
				} finally {
					if (fileToDelete != null) {
						fileToDelete.close();
					}
				}
			}
		} finally {
			if (tmpConnection != null) {
				tmpConnection.close();
			}
		}
	}

	/***
	 * Creates directory tree
	 * 
	 * @param filePath
	 *            directory URL
	 */
	public static final void createDirectories(String filePath) throws IOException {
		int prevEnd;
		String dirName = filePath.endsWith("/") ? filePath : filePath.substring(0, filePath.lastIndexOf('/') + 1);
		FileConnection tmpConnection = null;
		try {
			tmpConnection = (FileConnection) Connector.open(dirName);
			if (!tmpConnection.exists()) {
				// URLs of 11 characters or fewer are created without first visiting a parent.
				if (dirName.length() > 11) {
					// Parent directories may be missing as well - create them first
					prevEnd = dirName.lastIndexOf('/', dirName.length() - 2); // Get position of the next-to-last slash
					createDirectories(dirName.substring(0, prevEnd + 1));
				}
				tmpConnection.mkdir();
			}
		} finally {
			if (tmpConnection != null) {
				tmpConnection.close();
			}
		}
	}

	private Unpacker() {
	}
}
