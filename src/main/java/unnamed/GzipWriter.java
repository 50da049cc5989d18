/*
 * Compresses an input stream into a DEFLATE bit stream written through a BitWriter and returns the
 * CRC-32 of the uncompressed data. With blockType 0 or level 0 the input is copied into stored
 * blocks of up to 65535 bytes. Otherwise an LzTokenizer turns the input into literal and match
 * tokens, gathered into blocks of at most 32768 tokens. These are coded either with the fixed
 * Huffman tables (type 1) or with codes built from symbol counts (type 2). writeBlock emits each
 * block's header and body. The input size of the last run is kept in a static field that totalIn
 * reports, so all callers share it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class GzipWriter {
   /**
    * Set by each deflate call; being static, it holds the input size of the most recent run only.
    */
   private static int totalBytes;

   private GzipWriter() {
   }

   /**
    * blockType becomes the two-bit type of every block; progress, when not null, is advanced by
    * the input bytes each written block covers.
    */
   public static long deflate(
         InputStream input, OutputStream output, int blockType, int level, ProgressTracker progress)
         throws IOException {
      BitWriter bitWriter = new BitWriter(output);
      if (blockType != 0 && level != 0) {
         LzTokenizer tokenizer = new LzTokenizer(input, level);
         // For dynamic coding the counts are allocated once, so frequencies keep accumulating
         // across blocks; index 256 starts at 1 because the end-of-block symbol is never counted
         // from the tokens.
         int[] literalFrequencies = null;
         int[] distanceFrequencies = null;
         if (blockType == 2) {
            literalFrequencies = new int[286];
            literalFrequencies[256] = 1;
            distanceFrequencies = new int[30];
         }

         int streamPosition = 0;
         int matchCount = 0;
         while (true) {
            int blockSize = 0;
            matchCount = 0;
            // A fresh array per block; 32768 caps the tokens one block holds, and writeBlock
            // appends the end-of-block symbol itself.
            DeflateToken[] blockItems = new DeflateToken[32768];

            while (blockSize < 32768) {
               DeflateToken item;
               if ((item = tokenizer.nextItem()) != null) {
                  // The flagged item marks the end of the input
                  if (item.endOfInput) {
                     // The final block carries whatever tokens are pending, possibly none, and
                     // sets the final-block bit so a decoder stops after it.
                     writeBlock(
                           bitWriter, blockItems, blockSize, null, literalFrequencies, distanceFrequencies, blockType, true);
                     if (progress != null) {
                        progress.advance(tokenizer.position() - streamPosition);
                     }

                     bitWriter.close();
                     totalBytes = tokenizer.position();
                     return tokenizer.crc32();
                  }

                  blockItems[blockSize++] = item;
                  if (blockType == 2) {
                     // Literals count under their byte value; matches count under their length
                     // symbol in the literal/length alphabet and their distance symbol in the
                     // 30-entry distance alphabet.
                     if (item instanceof LiteralToken) {
                        ++literalFrequencies[((LiteralToken)item).literal];
                     } else {
                        DeflateCode deflateCode = (DeflateCode)item;
                        ++literalFrequencies[deflateCode.lengthCode];
                        ++distanceFrequencies[deflateCode.distCode];
                        ++matchCount;
                     }

                     // Close the block early when matches are too rare
                     if (level > 2 && (blockSize & 4095) == 0 && matchCount < blockSize / 2) {
                        break;
                     }
                  }
               }
            }

            writeBlock(
                  bitWriter, blockItems, blockSize, null, literalFrequencies, distanceFrequencies, blockType, false);
            if (progress != null) {
               progress.advance(tokenizer.position() - streamPosition);
            }

            // Remembered so the next progress step covers only the bytes consumed for the
            // following block.
            streamPosition = tokenizer.position();
         }
      } else {
         Crc32 crcCalculator = new Crc32();
         AdlerChecksum adlerCalculator = new AdlerChecksum();
         totalBytes = 0;

         while(true) {
            // 65535 is the largest length a stored block's 16-bit length field can hold.
            byte[] buffer = new byte[65535];
            int bytesRead = 0;
            int readResult;
            // Reads until the buffer is full or read returns 0 or -1, so short reads are joined
            // into one block.
            while (bytesRead < 65535 && (readResult = input.read(buffer, bytesRead, 65535 - bytesRead)) > 0) {
               totalBytes += readResult;
               crcCalculator.update(buffer, bytesRead, readResult);
               adlerCalculator.update(buffer, bytesRead, readResult);
               bytesRead += readResult;
            }

            // A short buffer means the input is exhausted, so this block is final; input whose
            // size is an exact multiple of 65535 ends with an empty final stored block.
            if (bytesRead < 65535) {
               writeBlock(bitWriter, null, bytesRead, buffer, null, null, 0, true);
               if (progress != null) {
                  progress.advance(bytesRead);
               }

               bitWriter.close();
               return crcCalculator.getValue();
            }

            writeBlock(bitWriter, null, bytesRead, buffer, null, null, 0, false);
            if (progress != null) {
               progress.advance(bytesRead);
            }
         }
      }
   }

   /**
    * Emits one DEFLATE block: the final bit, the two-bit type, then a stored, fixed-code or
    * dynamic-code body. Stored blocks take their bytes from rawData; the other types take tokens
    * from items.
    */
   private static void writeBlock(
         BitWriter bitWriter,
         DeflateToken[] items,
         int itemCount,
         byte[] rawData,
         int[] literalCounts,
         int[] distanceCounts,
         int blockType,
         boolean finalBlock)
         throws IOException {
      bitWriter.emitBits(finalBlock ? 1 : 0, 1);
      bitWriter.emitBits(blockType, 2);
      switch (blockType) {
         case 0:
            // Stored data starts on a byte boundary, hence the flush before LEN and its one's
            // complement NLEN, each written low byte first; for 300 bytes that is 2C 01 D3 FE.
            bitWriter.flush();
            bitWriter.write(itemCount & 0xFF);
            bitWriter.write(itemCount >>> 8 & 0xFF);
            bitWriter.write(~itemCount & 0xFF);
            bitWriter.write(~itemCount >>> 8 & 0xFF);
            bitWriter.write(rawData, 0, itemCount);
            bitWriter.flush();
            break;
         case 1:
            for (int i = 0; i < itemCount; i++) {
               DeflateToken item = items[i];
               if (item instanceof LiteralToken) {
                  bitWriter.emitCode(fixedLiteralCode(((LiteralToken)item).literal));
               } else {
                  DeflateCode deflateCode = (DeflateCode)item;
                  bitWriter.emitCode(fixedLiteralCode(deflateCode.lengthCode));
                  // Extra bits go out as plain values of the token's stated widths; the fixed
                  // distance code is the 5-bit symbol passed through HuffmanTable.reverseBits, as
                  // the fixed literal codes are.
                  bitWriter.emitBits(deflateCode.lengthExtra, deflateCode.lengthBits);
                  bitWriter.emitBits(HuffmanTable.reverseBits(deflateCode.distCode, 5), 5);
                  bitWriter.emitBits(deflateCode.distExtra, deflateCode.distBits);
               }
            }

            bitWriter.emitCode(fixedLiteralCode(256));
            break;
         case 2:
            // Both trees are capped at 15-bit codes, the longest a dynamic block header can
            // describe.
            HuffmanEncoder litEncoder = HuffmanEncoder.build(literalCounts, 15);
            HuffmanEncoder distEncoder = HuffmanEncoder.build(distanceCounts, 15);
            byte[] litCodeLengths = litEncoder.codeLengths;
            byte[] distCodeLengths = distEncoder.codeLengths;
            // litCount and distCount end at the highest used index, so the header counts become
            // litCount - 256 (symbols minus 257) and distCount (symbols minus 1).
            int litCount = litCodeLengths.length - 1;
            while (litCodeLengths[litCount] == 0) {
               --litCount;
            }

            int litCodeCount = litCount - 256; 

            int distCount = distCodeLengths.length - 1;
            while (distCodeLengths[distCount] == 0) {
               --distCount;
            }

            // Literal and distance lengths are joined and run-length coded as one sequence, so a
            // run may cross from one alphabet into the other.
            byte[] combinedCodeLengths = new byte[litCount + distCount + 2];
            System.arraycopy(litCodeLengths, 0, combinedCodeLengths, 0, litCount + 1);
            System.arraycopy(distCodeLengths, 0, combinedCodeLengths, litCount + 1, distCount + 1);
            CodeLengthRun[] compressedLengths = new CodeLengthRun[combinedCodeLengths.length];
            int compressedCount = 0;
            // prevValue starts at -1, so the first length never counts as a repeat. repeatCount
            // counts copies of a nonzero length after its first appearance, up to 6; zeroCount
            // counts consecutive zeros, up to 138.
            byte prevValue = -1;
            int repeatCount = 0;
            int zeroCount = 0;

            for (int j = 0; j < combinedCodeLengths.length; j++) {
               byte currentLength = combinedCodeLengths[j];
               if (repeatCount > 0) {
                  // The last position always takes the else branch, so a run still open at the end
                  // is flushed inside the loop.
                  if (j != combinedCodeLengths.length - 1 && currentLength == prevValue && repeatCount != 6) {
                     ++repeatCount;
                  } else {
                     if (currentLength == prevValue && repeatCount != 6) {
                        ++repeatCount;
                        if (repeatCount >= 3) {
                           // Symbol 16 repeats the previous length 3 to 6 times, and shorter runs
                           // are written as single lengths; 7 7 7 7 becomes 7, then 16 with a run
                           // of 3.
                           compressedLengths[compressedCount++] = new CodeLengthRun(16, repeatCount);
                        } else {
                           for (int k = 0; k < repeatCount; k++) {
                              compressedLengths[compressedCount++] = new CodeLengthRun(prevValue, 0);
                           }
                        }

                        repeatCount = 0;
                     } else {
                        if (repeatCount >= 3) {
                           compressedLengths[compressedCount++] = new CodeLengthRun(16, repeatCount);
                        } else {
                           for (int k = 0; k < repeatCount; k++) {
                              compressedLengths[compressedCount++] = new CodeLengthRun(prevValue, 0);
                           }
                        }

                        // The new length either starts a zero run or is written once, becoming the
                        // value later copies refer to.
                        if (currentLength == 0) {
                           zeroCount++;
                        } else {
                           compressedLengths[compressedCount++] = new CodeLengthRun(currentLength, 0);
                        }

                        repeatCount = 0;
                     }
                  }
               } else if (zeroCount > 0) {
                  if (j != combinedCodeLengths.length - 1 && currentLength == 0 && zeroCount != 138) {
                     zeroCount++;
                  } else {
                     if (currentLength == 0 && zeroCount != 138) {
                        zeroCount++;
                        if (zeroCount >= 3) {
                           // zeroRun picks symbol 17 for 3 to 10 zeros and 18 for 11 to 138; fewer
                           // than 3 zeros are written one by one.
                           compressedLengths[compressedCount++] = zeroRun(zeroCount);
                        } else {
                           for (int m = 0; m < zeroCount; m++) {
                              compressedLengths[compressedCount++] = new CodeLengthRun(0, 0);
                           }
                        }

                        zeroCount = 1;
                     } else {
                        if (zeroCount >= 3) {
                           compressedLengths[compressedCount++] = zeroRun(zeroCount);
                        } else {
                           for (int m = 0; m < zeroCount; m++) {
                              compressedLengths[compressedCount++] = new CodeLengthRun(0, 0);
                           }
                        }

                        zeroCount = 0;
                        if (currentLength == 0) {
                           zeroCount++;
                        } else {
                           compressedLengths[compressedCount++] = new CodeLengthRun(currentLength, 0);
                        }
                     }
                  }
               } else if (j == combinedCodeLengths.length - 1) {
                  // At the last position with no run open, the length is written directly, since
                  // no later step would flush it.
                  compressedLengths[compressedCount++] = new CodeLengthRun(currentLength, 0);
               } else if (currentLength == 0) {
                  zeroCount++;
               } else if (currentLength == prevValue) {
                  repeatCount++;
               } else {
                  compressedLengths[compressedCount++] = new CodeLengthRun(currentLength, 0);
               }

               prevValue = currentLength;
            }

            CodeLengthRun[] codeRuns = new CodeLengthRun[compressedCount];
            System.arraycopy(compressedLengths, 0, codeRuns, 0, compressedCount);

            // Symbols 0 to 15 are plain lengths and 16 to 18 the run codes, which make up the
            // 19-symbol code length alphabet, whose codes are capped at 7 bits.
            int[] codeLengthCounts = new int[19];

            for (int j = 0; j < codeRuns.length; j++) {
               codeLengthCounts[codeRuns[j].symbol]++;
            }

            HuffmanEncoder codeLengthEncoder = HuffmanEncoder.build(codeLengthCounts, 7);
            byte[] codeLengthCodeLengths = codeLengthEncoder.codeLengths;

            // Put the code length code lengths into transmission order
            byte[] orderedCodeLengths = new byte[codeLengthCodeLengths.length];
            int highestLengthCode = 0;

            for (int j = 0; j < orderedCodeLengths.length; j++) {
               byte codeLength = codeLengthCodeLengths[GzipUtil.CODE_LENGTH_ORDER[j]];
               orderedCodeLengths[j] = codeLength;
               if (codeLength != 0) {
                  highestLengthCode = j + 1;
               }
            }

            // Only ordered lengths up to the last nonzero one are sent, each as 3 bits; the header
            // stores that count minus 4, after HLIT and HDIST in 5 bits each.
            int hclen = highestLengthCode - 4;

            bitWriter.emitBits(litCodeCount, 5);
            bitWriter.emitBits(distCount, 5);
            bitWriter.emitBits(hclen, 4);

            for (int j = 0; j < highestLengthCode; j++) {
               bitWriter.emitBits(orderedCodeLengths[j], 3);
            }

            for (int j = 0; j < codeRuns.length; j++) {
               CodeLengthRun codeRun = codeRuns[j];
               bitWriter.emitCode(codeLengthEncoder.codes[codeRun.symbol]);
               switch (codeRun.symbol) {
                  case 16:
                     // Extra bits per run symbol: 16 sends the run minus 3 in 2 bits, 17 the run
                     // minus 3 in 3 bits, 18 the run minus 11 in 7 bits; 20 zeros send 18 then 9.
                     bitWriter.emitBits(codeRun.runLength - 3, 2);
                     break;
                  case 17:
                     bitWriter.emitBits(codeRun.runLength - 3, 3);
                     break;
                  case 18:
                     bitWriter.emitBits(codeRun.runLength - 11, 7);
               }
            }

            // The block's tokens are coded with the trees just built, and symbol 256 closes the
            // block.
            for (int j = 0; j < itemCount; j++) {
               DeflateToken item = items[j];
               if (item instanceof LiteralToken) {
                  bitWriter.emitCode(litEncoder.codes[((LiteralToken)item).literal]);
               } else {
                  DeflateCode deflateCode = (DeflateCode)item;
                  bitWriter.emitCode(litEncoder.codes[deflateCode.lengthCode]);
                  bitWriter.emitBits(deflateCode.lengthExtra, deflateCode.lengthBits);
                  bitWriter.emitCode(distEncoder.codes[deflateCode.distCode]);
                  bitWriter.emitBits(deflateCode.distExtra, deflateCode.distBits);
               }
            }

            bitWriter.emitCode(litEncoder.codes[256]);
      }

      // The per-block token array and trees become garbage once the block is written, so
      // collection is requested here.
      System.gc();
   }

   private static CodeLengthRun zeroRun(int runLength) {
      return new CodeLengthRun(runLength <= 10 ? 17 : 18, runLength);
   }

   /**
    * Maps a literal/length symbol to its fixed code and width: 0-143 take 8 bits from 48, 144-255
    * 9 bits from 400, 256-279 7 bits from 0, 280-287 8 bits from 192. For example, 65 gives 113 in
    * 8 bits; anything above 287 is rejected.
    */
   private static IntPair fixedLiteralCode(int literal) {
      int bitCount;
      if (literal <= 143) {
         bitCount = 8;
         literal += 48;
      } else if (literal <= 255) {
         bitCount = 9;
         literal += 256;
      } else if (literal <= 279) {
         bitCount = 7;
         literal -= 256;
      } else {
         if (literal > 287) {
            throw new IllegalArgumentException("Bad literal");
         }

         bitCount = 8;
         literal -= 88;
      }

      int code = HuffmanTable.reverseBits(literal, bitCount);
      return new IntPair(code, bitCount);
   }

   /**
    * Writes the low 32 bits of value least significant byte first; 0x12345678 gives 78 56 34 12,
    * and higher bits are dropped.
    */
   public static final void writeInt(long value, OutputStream output) throws IOException {
      int firstByte = (int)(value & 255L);
      int secondByte = (int)(value >>> 8 & 255L);
      int thirdByte = (int)(value >>> 16 & 255L);
      int fourthByte = (int)(value >>> 24 & 255L);
      output.write(firstByte);
      output.write(secondByte);
      output.write(thirdByte);
      output.write(fourthByte);
   }

   public static int totalIn() {
      return totalBytes;
   }
}
