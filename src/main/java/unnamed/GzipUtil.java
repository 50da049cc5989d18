/*
 * Raw deflate decoder for gzip payloads. inflate reads bits least-significant first and writes
 * through an InflateWindow, which keeps the history needed for back-references and accumulates a
 * checksum. Each block header selects stored, fixed-Huffman or dynamic-Huffman decoding. Dynamic
 * blocks first decode a code-length table and then the literal/length and distance tables, with
 * every symbol lookup going through decodeSymbol. decodeLength and decodeDistance turn codes plus
 * their extra bits into byte counts. Blocks repeat until one is marked last; both streams are then
 * closed and the checksum is returned.
 */
package unnamed;

import com.norvovik.deflib.DeflateStreamException;
import com.norvovik.deflib.HuffmanCodeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final public class GzipUtil
{
    /**
     * The order in which a dynamic block lists its code-length code lengths; the first hclen of
     * the 19 slots are filled in this order and the rest stay zero.
     */
    static final int[] CODE_LENGTH_ORDER =
    {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
    };

    private GzipUtil()
    {
    }

    public static long inflate (final InputStream input, final OutputStream output)
        throws DeflateStreamException, HuffmanCodeException, IOException
    {
        final LsbFirstBitReader bitReader = new LsbFirstBitReader(input);
        final InflateWindow outputWindow = new InflateWindow(output);

        while (true)
        {
            // The header is one BFINAL bit followed by the two-bit block type, both read before
            // any block data.
            final boolean last = bitReader.readBits(1) == 1;
            final int deflateMode = bitReader.readBits(2);

            switch (deflateMode)
            {
            case 0x00: //copy
                // A stored block gives LEN and then NLEN, each little-endian, and NLEN must be
                // LEN's one's complement. E.g. LEN 5 arrives as 05 00 and NLEN as FA FF, which
                // complement to 05 and 00 and rebuild 5.
                final int len = readUnsignedShort(bitReader);
                final int nlenLow = ~bitReader.read() & 0xFF;
                final int nlen = ((~bitReader.read() & 0xFF) << 8)
                               | nlenLow;

                if (len != nlen)
                {
                    throw new DeflateStreamException("Length complement doesn't suit length in an uncompressed block");
                }

                final byte[] uncompressedBytes = bitReader.readBytes(len);
                outputWindow.write(uncompressedBytes);
                break;
            case 0x01: //fixed Huffman
                while (true)
                {
                    // Fixed Huffman codes are packed most-significant bit first, so the LSB-first
                    // bits are reversed before comparison. 7-bit codes 0x00..0x17 are symbols
                    // 256..279.
                    final int code7 = HuffmanTable.reverseBits(bitReader.readBits(7), 7);

                    int symbol;

                    if (code7 <= 0x17)
                    {
                        symbol = 256 + code7;
                    }
                    else
                    {
                        // With one more bit, codes 0x30..0xBF map to literals 0..143 and codes
                        // 0xC0..0xC7 to symbols 280..287; e.g. 0x30 is literal 0.
                        final int code8 = (code7 << 1) | bitReader.readBits(1);

                        if (code8 >= 0x30 && code8 <= 0xBF)
                        {
                            symbol = code8 - 0x30;
                        }
                        else if (code8 >= 0xC0 && code8 <= 0xC7)
                        {
                            symbol = 280 + (code8 - 0xC0);
                        }
                        else
                        {
                            // The remaining 9-bit codes 0x190..0x1FF map to literals 144..255.
                            final int code9 = (code8 << 1) | bitReader.readBits(1);

                            if (code9 >= 0x190)
                            {
                                symbol = 144 + (code9 - 0x190);
                            }
                            else
                            {
                                throw new DeflateStreamException("Invalid fixed Huffman code");
                            }
                        }
                    }

                    if (symbol < 256)
                    {
                        outputWindow.write(symbol);
                    }
                    else if (symbol == 256)
                    {
                        break;
                    }
                    else
                    {
                        // Fixed-block distances are plain 5-bit codes, again reversed. Symbols 286
                        // and 287 reach decodeLength, which rejects them as above 285.
                        outputWindow.copy(decodeLength(symbol, bitReader), decodeDistance(HuffmanTable.reverseBits(bitReader.readBits(5), 5), bitReader));
                    }
                }
                break;
            case 0x02: //dynamic Huffman
                // HLIT, HDIST and HCLEN counts, each offset by its minimum: 257 literal/length
                // codes, 1 distance code and 4 code-length codes.
                final int hlit = bitReader.readBits(5) + 257;
                final int hdist = bitReader.readBits(5) + 1;
                final int hclen = bitReader.readBits(4) + 4;

                final byte[] codeLengthCodeLengths = new byte[19]; //always 19

                for (int i = 0; i < hclen; i++)
                {
                    codeLengthCodeLengths[CODE_LENGTH_ORDER[i]] = (byte) bitReader.readBits(3);
                }

                // Each code-length code length is 3 bits, so these codes are at most 7 bits long.
                final HuffmanTable codeLengthTable = HuffmanTable.build(codeLengthCodeLengths, 7);

                // Literal/length and distance lengths are decoded as one run of hlit + hdist
                // values, so a repeat code may span the boundary; they are split afterwards.
                final byte[] allCodeLengths = decodeCodeLengths(codeLengthTable, hlit + hdist, bitReader);

                //make literal/length table and distance table
                final byte[] literalLengthCodeLengths = new byte[hlit];
                final byte[] distanceCodeLengths = new byte[hdist];

                System.arraycopy(allCodeLengths, 0, literalLengthCodeLengths, 0, literalLengthCodeLengths.length);
                System.arraycopy(allCodeLengths, literalLengthCodeLengths.length, distanceCodeLengths, 0, distanceCodeLengths.length);

                final HuffmanTable literalLengthTable = HuffmanTable.build(literalLengthCodeLengths, 9);
                final HuffmanTable distanceTable = HuffmanTable.build(distanceCodeLengths, 6);

                for (int symbol; (symbol = decodeSymbol(bitReader, literalLengthTable)) != 256; )
                {
                    if (symbol < 256)
                    {
                        outputWindow.write(symbol);
                    }
                    else
                    {
                        final int length = decodeLength(symbol, bitReader);
                        final int distanceCode = decodeSymbol(bitReader, distanceTable);
                        final int distance = decodeDistance(distanceCode, bitReader);
                        outputWindow.copy(length, distance);
                    }
                }
                break;
            default:
                throw new DeflateStreamException("Unrecognized block type");
            }

            // When less than 128 KiB is free after a block, a collection is requested before
            // decoding continues.
            if (Runtime.getRuntime().freeMemory() < 128 * 1024)
            {
                System.gc();
            }
            if (last)
            {
                break;
            }
        }
        bitReader.close();
        outputWindow.close();

        // Both streams are closed before the window's checksum is read.
        return outputWindow.checksum.getValue();
    }

    private static byte[] decodeCodeLengths (final HuffmanTable table, final int count, final BitReader bitReader)
        throws DeflateStreamException, HuffmanCodeException, IOException
    {
        // previous starts at -1, so a repeat code 16 that arrives before any length fails.
        final byte[] lengths = new byte[count];
        int i = 0;
        byte previous = -1;

        while (i < count)
        {
            final byte code = (byte) decodeSymbol(bitReader, table);
            int end;

            switch (code)
            {
            case 16: //repeat the previous length
                if (previous == -1)
                {
                    throw new DeflateStreamException("No previous code length to be copied");
                }
                // Code 16 repeats the previous length 3..6 times from two extra bits; 17 writes
                // 3..10 zeros from three bits and 18 writes 11..138 zeros from seven. E.g. 17 with
                // extra bits 2 writes five zeros.
                end = i + (bitReader.readBits(2) + 3);
                // A run that would pass count is rejected rather than truncated.
                if (end > count)
                {
                    throw new DeflateStreamException("Repeated code lengths exceed the number of code lengths");
                }
                for (; i < end; i++)
                {
                    lengths[i] = previous;
                }
                break;
            case 17: //short run of zeros
                end = i + (bitReader.readBits(3) + 3);
                if (end > count)
                {
                    throw new DeflateStreamException("Repeated code lengths exceed the number of code lengths");
                }
                for (; i < end; i++)
                {
                    lengths[i] = 0;
                }
                // After a zero run, a following 16 repeats zero.
                previous = 0;
                break;
            case 18: //long run of zeros
                end = i + (bitReader.readBits(7) + 11);
                if (end > count)
                {
                    throw new DeflateStreamException("Repeated code lengths exceed the number of code lengths");
                }
                for (; i < end; i++)
                {
                    lengths[i] = 0;
                }
                previous = 0;
                break;
            default:
                // Codes 0..15 are lengths themselves, each stored once.
                lengths[i] = code;
                previous = code;
                i++;
                break;
            }
        }
        return lengths;
    }

    private static int decodeSymbol (final BitReader bitReader, final HuffmanTable table)
        throws HuffmanCodeException, IOException
    {
        // Two-level lookup: tableBits bits are peeked to index the main table, and a slot holding
        // an array is a subtable for longer codes.
        final Object slot = table.table[bitReader.peekBits(table.tableBits)];

        HuffmanCode code;
        if (!(slot instanceof HuffmanCode[]))
        {
            code = (HuffmanCode) slot;
        }
        else
        {
            // For a subtable, the first-level bits are consumed and the next subTableBits bits
            // pick the entry.
            bitReader.skipBits(table.tableBits);
            final int extraBits = bitReader.peekBits(table.subTableBits);
            final HuffmanCode[] subtable = (HuffmanCode[]) slot;
            code = subtable[extraBits];
        }
        // A null entry means the peeked bits match no code in the table.
        if (code == null)
        {
            throw new HuffmanCodeException("Unknown code");
        }
        // Bits are consumed only after peeking, once the code's length is known.
        bitReader.skipBits(code.codeLength);

        return code.symbol;
    }

    private static int decodeLength (final int literal, final BitReader bitReader)
        throws DeflateStreamException, IOException
    {
        if (literal < 257)
        {
            throw new DeflateStreamException("Length literal cannot be less than 257 (was " + literal + ")");
        }
        else if (literal < 265)
        {
            // Codes 257..264 carry no extra bits, and the length is code - 254, so 257 gives 3 and
            // 264 gives 10.
            return literal - 254;
        }
        else if (literal == 285)
        {
            return 258;
        }
        else if (literal > 285)
        {
            throw new DeflateStreamException("Length literal cannot be more than 285 (was " + literal + ")");
        }

        // Each group of four codes from 265 adds one extra bit, and min accumulates the span of
        // all earlier groups. E.g. 269 has 2 extra bits and min = 11 + 4*2 = 19, giving 19..22;
        // 266 has 1 bit, giving 11 + 2 + bit = 13..14.
        final int extraBits = ((literal - 265) / 4) + 1;

        int min = 11;

        for (int i = 1; i < extraBits; i++)
        {
            min = min + 4 * (1 << i);
        }

        return min + bitReader.readBits(extraBits) + (literal - 265) % 4 * (1 << extraBits);
    }

    private static int decodeDistance (final int distanceCode, final BitReader bitReader)
        throws DeflateStreamException, IOException
    {
        // Codes 0..3 are distances 1..4 with no extra bits.
        if (distanceCode < 4)
        {
            return distanceCode + 1;
        }

        if (distanceCode > 29)
        {
            throw new DeflateStreamException("Distance literal cannot be more than 29 (was " + distanceCode + ")");
        }

        // Each pair of codes from 4 adds an extra bit. E.g. code 6 has 2 bits and min = 5 + 4 = 9,
        // giving 9..12; code 5 has 1 bit, giving 5 + 2 + bit = 7..8.
        final int extraBits = (distanceCode - 2) / 2;

        int min = 5;

        for (int i = 1; i < extraBits; i++)
        {
            min = min + 2 * (1 << i);
        }
        return min + bitReader.readBits(extraBits) + (distanceCode - 2) % 2 * (1 << extraBits);
    }

    public static final long readUnsignedInt (final InputStream inputStream)
        throws IOException
    {
        // Little-endian 32-bit value; each byte is masked to be non-negative before it is shifted
        // into the long.
        final long b0 = inputStream.read() & 0xFF;
        final long b1 = inputStream.read() & 0xFF;
        final long b2 = inputStream.read() & 0xFF;
        final long b3 = inputStream.read() & 0xFF;

        return	(b3 << 24)
		|	(b2 << 16)
		|	(b1 << 8)
		|	 b0;
    }

    public static final int readUnsignedShort (final InputStream inputStream)
        throws IOException
    {
        // Little-endian 16-bit value with the first byte low and the second high; e.g. 34 12 gives
        // 0x1234.
        final int b0 = inputStream.read();

        return (inputStream.read() << 8) | (b0 & 0xFF);
    }
}
