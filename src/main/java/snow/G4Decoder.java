/*
 * Decodes bilevel image data coded as run lengths into per-row lists of color-change columns,
 * which are handed to put_raster one row at a time. Three entry points handle different codings:
 * decodeG4Strip and decodeG4Huff2D decode rows against a reference line holding the previous row's
 * changes, while decodeG3Strip decodes each row as alternating color runs. They all share static
 * state: the packed 16-bit word buffer and its bit cursor (wordBuf, wordPos, bitPos), the code
 * tables from initHuffTables, the bit-order table from initReverseTable, and the reference and
 * output change arrays. fillBuffer loads and refills the word buffer, readWord and wordAt read
 * from it, and readRunLength turns codes into run lengths. Because all of this state is static,
 * only one decode can run at a time, and calls with row above 0 depend on tables or arrays left by
 * an earlier call.
 */
package snow;

import java.util.Arrays;

final class G4Decoder {
   /**
    * Unread bits left in wordBuf[wordPos], counted from the low end, so 16 means the whole word is
    * unread. Reads may push it to zero or below, which means the cursor has moved into the next
    * word; readers then add 16 and advance wordPos before reading again.
    */
   static int bitPos;
   /**
    * Index in wordBuf of the word holding the bit cursor; a refill moves the unread words to the
    * front and resets it to 0.
    */
   static int wordPos;
   /**
    * Maps each input byte to the byte stored in wordBuf: bit-reversed when fillOrder is 2,
    * unchanged for any other value.
    */
   static byte[] reverseTable;
   // Coding mode for the next 8 bits of the stream; indices with the top bit set (vertical 0) stay 0.
   static int[] g4Mcode = Arrays.copyOf(new int[]{0, 0, 0, 0, -3, -3, 3, 3, -2, -2, -2, -2, 2, 2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, 256);
   /**
    * Run-length code tables built by initHuffTables and read by readRunLength; the decoders set
    * this to null on failure or after the last row.
    */
   static RunBuffers huffTable;
   /**
    * Change columns of the reference (previous) row, starting at index 10; the entries below 10
    * are fixed sentinels, and entries 8 and 9 are 0.
    */
   static int[] refPtr;
   /**
    * Change columns of the row being decoded, laid out the same way as refPtr; at the end of each
    * row it is copied over refPtr.
    */
   static int[] outPtr;
   /**
    * Write cursor into outPtr, used only by decodeG4Strip; decodeG4Huff2D keeps its own local
    * cursors.
    */
   static int outIndex;
   /**
    * Points at the reference change that the next vertical code is measured from; it restarts at
    * 10 for each row.
    */
   static int refIndex;
   /**
    * Input packed two bytes per int as 16-bit words, high byte first; it has 10 spare words beyond
    * half the buffer size, and wordAt reads any index outside it as all ones.
    */
   static int[] wordBuf;

   /**
    * Decodes up to rowCount rows, starting at row and stopping at height, where each row is coded
    * against the row above. Each call begins with an empty reference line and a freshly filled
    * buffer, so no call depends on rows from an earlier one, but code tables are built only when
    * row is 0. Returns -1 on a table or array-bound failure, -3 if the stream reports a negative
    * stat after a fill, a negative put_raster result unchanged, and otherwise the last put_raster
    * result (0 if no row was put).
    */
   static final int decodeG4Strip(byte[] data, int rowCount, int row, ImageParams params, StreamBuffer stream, Snowbnd snowbnd) {
      int height = params.height;
      int width = params.width;
      int fillOrder = params.fillOrder;
      int status = 0;
      // TIFF_COMP_G4 always uses the fixed size IBUFFSZ; other codings use the strip size from
      // params.
      int bufSize = params.stripSize;
      if (params.compression == TiffDecoder.TIFF_COMP_G4) {
         bufSize = Defines.IBUFFSZ;
      }

      int rowBytes = DibRunCodec.alignRowBytes(width, 1);
      // A refill starts once wordPos reaches half of the word buffer: with bufSize 8192 there are
      // 4096 words, and wordPos + 2048 >= 4096 first holds at word 2048.
      int refillMargin = bufSize >> 2;
      if (rowBytes * 2 > Defines.IBUFFSZ >> 1) {
         rowBytes /= 2;
      }

      // Room for the header, the change list and slack; the bound check in the row loop keeps
      // outIndex at least 32 below the end of the array.
      int[] raster = new int[width * 5 + 2000];
      refPtr = new int[width * 5 + 2000];
      outPtr = new int[width * 5 + 2000];
      if (refPtr != null && outPtr != null) {
         if (row == 0) {
            if (initHuffTables() == -1) {
               return -1;
            }

            initReverseTable(fillOrder);
         }

         // Values above width past the row's end stop reference scans that run beyond the last
         // change. Entries 8 and 9 then get 0, and refPtr entries 10 to 12 get width, which makes
         // the reference a line with no change before width.
         for(int i = 0; i < 200; ++i) {
            refPtr[i] = width + i;
            outPtr[i] = width + i;
         }

         refPtr[8] = 0;
         refPtr[9] = 0;
         outPtr[8] = 0;
         outPtr[9] = 0;
         refPtr[10] = width;
         refPtr[11] = width;
         refPtr[12] = width;
         // Both cursors start at the first real change, leaving the sentinels below it for the
         // backward step of negative vertical modes.
         outIndex = 10;
         refIndex = 10;
         wordBuf = new int[(bufSize >> 1) + 10];
         // bytesRead is kept from this first fill only; the row-end check compares wordPos against
         // it.
         int bytesRead = fillBuffer(stream, data, wordBuf, 0, bufSize, params.compression);
         if (stream.stat < 0) {
            return -3;
         } else {
            // A full first word is unread.
            bitPos = 16;
            wordPos = 0;
            int done = 0;

            // One pass per row. Each row starts with color 0 at column 0.
            while(done < rowCount && row < height) {
               int color = 0;
               int pos = 0;

               while(pos < width) {
                  // Stop before any index can leave the arrays; one step writes at most two
                  // entries. The shared arrays and tables are released on this path.
                  if (outIndex + 32 > outPtr.length || refIndex < 1 || refIndex + 8 > refPtr.length) {
                     refPtr = null;
                     outPtr = null;
                     huffTable = null;
                     return -1;
                  }

                  // Normalize the cursor before peeking: when bitPos is 0 or less, the next bits
                  // start in the following word.
                  if (bitPos <= 0) {
                     bitPos += 16;
                     ++wordPos;
                  }

                  // Peek without consuming: the shift and mask join the bitPos unread bits of the
                  // current word with the top bits of the next word into a 16-bit window that
                  // starts at the cursor, and >> 8 keeps its first 8 bits. With bitPos 16 the
                  // window is the current word itself; with bitPos 5 it is that word's low 5 bits
                  // followed by the next word's top 11.
                  int bits = (wordAt(wordPos) << 16 - bitPos & 0xffff | wordAt(wordPos + 1) >> bitPos) >> 8;
                  // The peek consumed nothing, so each case subtracts its own code length from
                  // bitPos: 1 bit for offset 0, 3 for ±1, 6 for ±2, 7 for ±3, 3 for horizontal and
                  // 4 for pass.
                  switch(g4Mcode[bits & 255]) {
                  case -3:
                     bitPos -= 7;
                     // Negative offsets put the new change delta columns left of the reference
                     // change, and the post-decrement steps the cursor back one place. The loop
                     // then moves forward in steps of 2, which keeps the same color parity, until
                     // the reference change lies right of pos.
                     pos = (refPtr[refIndex--] & 0xffff) - 3;
                     outPtr[outIndex++] = pos;
                     while(refIndex < refPtr.length && (refPtr[refIndex] & 0xffff) <= pos) {
                        refIndex += 2;
                     }
                     break;
                  case -2:
                     bitPos -= 6;
                     pos = (refPtr[refIndex--] & 0xffff) - 2;
                     outPtr[outIndex++] = pos;
                     while(refIndex < refPtr.length && (refPtr[refIndex] & 0xffff) <= pos) {
                        refIndex += 2;
                     }
                     break;
                  case -1:
                     bitPos -= 3;
                     // For offset -1 the cursor moves forward at most twice by 2 here, not in a
                     // loop.
                     pos = (refPtr[refIndex--] & 0xffff) - 1;
                     outPtr[outIndex++] = pos;
                     if ((refPtr[refIndex] & 0xffff) > pos) {
                        break;
                     }

                     refIndex += 2;
                     if ((refPtr[refIndex] & 0xffff) <= pos) {
                        refIndex += 2;
                     }
                     break;
                  case 0:
                     --bitPos;
                     // Offset 0 copies the reference change itself and moves the cursor past it.
                     pos = refPtr[refIndex];
                     outPtr[outIndex++] = refPtr[refIndex++];
                     break;
                  case 1:
                     bitPos -= 3;
                     // Positive offsets put the new change delta columns right of the reference
                     // change. The cursor moves one place, then by 2 while the next same-parity
                     // change is not beyond pos: once at most for +1, and up to twice for +2 and
                     // +3.
                     pos = refPtr[refIndex++] + 1;
                     outPtr[outIndex++] = pos;
                     if (refPtr[refIndex] <= pos) {
                        refIndex += 2;
                     }
                     break;
                  case 2:
                     bitPos -= 6;
                     pos = refPtr[refIndex++] + 2;
                     outPtr[outIndex++] = pos;
                     if (refPtr[refIndex] > pos) {
                        break;
                     }

                     refIndex += 2;
                     if (refPtr[refIndex] <= pos) {
                        refIndex += 2;
                     }
                     break;
                  case 3:
                     bitPos -= 7;
                     pos = refPtr[refIndex++] + 3;
                     outPtr[outIndex++] = pos;
                     if (refPtr[refIndex] > pos) {
                        break;
                     }

                     refIndex += 2;
                     if (refPtr[refIndex] <= pos) {
                        refIndex += 2;
                     }
                     break;
                  case 4: {
                     // horizontal mode: two run lengths follow
                     bitPos -= 3;
                     int run;
                     // Makeup codes return 64 or more and are followed by more codes of the same
                     // color until a terminating run below 64 arrives; for example, runs 1728 and
                     // 3 add 1731 to pos.
                     do {
                        run = readRunLength(color);
                        pos += run;
                     } while(run >= 64);

                     outPtr[outIndex++] = pos;
                     // The second run has the other color. With the toggle after the switch, color
                     // ends as it was, matching the two changes just written.
                     color ^= 1;

                     do {
                        run = readRunLength(color);
                        pos += run;
                     } while(run >= 64);

                     // A run sum past the row end is clamped, so the row loop ends exactly at
                     // width.
                     if (pos > width) {
                        pos = width;
                     }

                     outPtr[outIndex++] = pos;
                     // Skip reference changes at or left of pos in steps of 2, so refIndex again
                     // points at a same-parity change to the right of the cursor.
                     while(refIndex < refPtr.length && (refPtr[refIndex] & 0xffff) <= pos) {
                        refIndex += 2;
                     }
                     break;
                  }
                  case 5:
                     // pass mode
                     bitPos -= 4;
                     // Pass mode writes no change: the cursor skips to the reference change after
                     // refIndex, and pos jumps to it. This toggle cancels the one after the
                     // switch, so color stays the same.
                     ++refIndex;
                     pos = refPtr[refIndex++] & 0xffff;
                     color ^= 1;
                     break;
                  default:
                     bitPos -= 7;
                     pos = width;
                     outPtr[outIndex++] = pos;
                     break;
                  }

                  // Each vertical code ends one run, so color flips once per code; the horizontal
                  // and pass cases toggle once more to balance this.
                  color ^= 1;
               }

               // Refills happen only between rows and only for TIFF_COMP_G4: the unread tail of
               // wordBuf moves to the front and the rest is read fresh. A row must therefore fit
               // in the words still buffered when it starts; reads past the end see all-one bits
               // from wordAt.
               if (params.compression == TiffDecoder.TIFF_COMP_G4 && wordPos + refillMargin >= bufSize >> 1) {
                  // Unread bytes are the words from wordPos to the end of the half-size word area,
                  // times 2. With bufSize 8192 and wordPos 3000 this gives (4096 - 3000) * 2 =
                  // 2192 bytes, so 1096 words move to index 0 and 6000 new bytes are packed after
                  // them, filling words 1096 to 4095.
                  int remaining = (bufSize >> 1) - wordPos << 1;
                  // An out-of-range value keeps nothing, and the whole buffer is read fresh.
                  if (remaining < 0 || remaining > bufSize) {
                     remaining = 0;
                  }

                  if (remaining > 0) {
                     System.arraycopy(wordBuf, wordPos, wordBuf, 0, remaining >> 1);
                  }

                  status = fillBuffer(stream, data, wordBuf, remaining >> 1, bufSize - remaining, params.compression);
                  if (stream.stat < 0) {
                     return -3;
                  }

                  // The bit offset inside the word is kept; only the word index moves to the start
                  // of the copied tail.
                  wordPos = 0;
               }

               // End the change list with width three times, plus width+1 to width+3 beyond it, so
               // reference scans on the next row stop at the end of the line.
               outPtr[outIndex++] = width;
               outPtr[outIndex++] = width;
               outPtr[outIndex++] = width;
               outPtr[outIndex + 1] = width + 1;
               outPtr[outIndex + 2] = width + 2;
               outPtr[outIndex + 3] = width + 3;
               // A row that did not end exactly at width, or that was decoded after the cursor
               // passed the data from the first fill, is replaced by an empty row: width at 10 to
               // 12 and outIndex 14.
               if (pos != width || wordPos >= bytesRead >> 1) {
                  outPtr[10] = width;
                  outPtr[11] = width;
                  outPtr[12] = width;
                  outIndex = 14;
               }

               // The row just decoded becomes the reference for the next one.
               System.arraycopy(outPtr, 10, refPtr, 10, outIndex + 10);
               // For photometric 0 a zero entry goes in front of the changes, moving each change
               // up one place behind a zero-length first run. raster[0] is a header derived from
               // the entry count in both branches.
               if (params.photometric == 0) {
                  ++outIndex;
                  raster[1] = 0;
                  raster[0] = outIndex - 10 << 2;
                  System.arraycopy(outPtr, 10, raster, 2, outIndex);
               } else {
                  raster[0] = outIndex - 10 << 2;
                  System.arraycopy(outPtr, 10, raster, 1, outIndex - 8);
               }

               // Rows are put in order; a negative result ends the call and releases the shared
               // arrays and tables.
               status = snowbnd.put_raster(raster, row, outIndex - 8);
               if (status < 0) {
                  refPtr = null;
                  outPtr = null;
                  huffTable = null;
                  return status;
               }

               ++row;
               ++done;
               // Reset the cursors for the next row; the reference content stays in refPtr.
               outIndex = 10;
               refIndex = 10;
            }

            // After the image's last row the shared arrays and tables are dropped; otherwise the
            // tables stay for the next call.
            if (row >= height) {
               refPtr = null;
               outPtr = null;
               huffTable = null;
            }

            return status;
         }
      } else {
         return -1;
      }
   }

   /**
    * Decodes up to rowCount rows, starting at row, where each row is a sequence of alternating
    * color runs turned into change columns in runs[1..], with runs[0] holding a header. Code
    * tables and the bit-order table are rebuilt on every call. The loop does not check the image
    * height. It returns 0 after putting rowCount rows or after filling the remaining rows at end
    * of data, -1 on a table or bound failure, and a negative put_raster result unchanged.
    */
   static final int decodeG3Strip(byte[] data, int rowCount, int row, ImageParams params, StreamBuffer stream, Snowbnd snowbnd) {
      int width = params.width;
      int compression = params.compression;
      int fillOrder = params.fillOrder;
      DibRunCodec.alignRowBytes(width, 1);
      int refillMargin = Defines.IBUFFSZ >> 2;
      if (initHuffTables() == -1) {
         return -1;
      } else {
         int paddedBytes = (width + 7) / 8;

         while((paddedBytes & 3) != 0) {
            ++paddedBytes;
         }

         int[] runs = new int[width * 3 + 1000];
         if (runs == null) {
            return -1;
         } else {
            outPtr = new int[width * 3 + 1000];
            if (runs == null) {
               return -1;
            } else {
               initReverseTable(fillOrder);
               wordBuf = new int[(Defines.IBUFFSZ >> 1) + 10];
               fillBuffer(stream, data, wordBuf, 0, Defines.IBUFFSZ, params.compression);
               bitPos = 16;
               wordPos = 0;
               // count is the next free slot in runs; slot 0 is kept for the header.
               int count = 1;
               int done = 0;
               int color = 0;
               int pos = 0;
               // Number of EOL codes seen in a row with no run between them; any real run resets
               // it.
               int eolCount = 0;

               while(true) {
                  if (done < rowCount) {
                     while(pos < width) {
                        // Keep room for this change plus the width entries added after the row.
                        if (count + 8 > runs.length) {
                           runs = null;
                           huffTable = null;
                           return -1;
                        }

                        int run = readRunLength(color);
                        // An EOL code adds no change. Unless compression is 3 it is simply
                        // skipped; with compression 3, the third consecutive EOL ends the data.
                        if (run == 4095) {
                           if (compression != 3) {
                              continue;
                           }

                           ++eolCount;
                           if (eolCount < 3) {
                              continue;
                           }

                           // end of data: fill the remaining rows with empty lines
                           runs[0] = 8;
                           // Rows still owed are put as empty lines, since width at 1 to 3 makes
                           // the row end the first change.
                           runs[1] = width;
                           runs[2] = width;
                           runs[3] = width;

                           while(done < rowCount) {
                              snowbnd.put_raster(runs, row++, count);
                              ++done;
                           }

                           runs = null;
                           huffTable = null;
                           return 0;
                        }

                        eolCount = 0;
                        int part = run;

                        // A run of 64 or more is a makeup code: keep adding codes of the same
                        // color until one below 64 ends it.
                        while(part >= 64) {
                           part = readRunLength(color);
                           run += part;
                        }

                        pos += run;
                        runs[count++] = pos;
                        color ^= 1;
                     }
                  } else {
                     huffTable = null;
                     refPtr = null;
                     runs = null;
                     return 0;
                  }

                  // A row whose runs went past width is cut at the first change at or beyond
                  // width; that change becomes width and one more width follows it. For example,
                  // width 100 with changes 30, 70, 120 gives 30, 70, 100, 100 and count 5, and the
                  // two lines below then add 100 twice more.
                  if (pos != width) {
                     int end;
                     for(end = 1; runs[end] < width; ++end) {
                     }

                     runs[end++] = width;
                     runs[end++] = width;
                     count = end;
                  }

                  runs[count++] = width;
                  runs[count++] = width;
                  // Same tail-keeping refill as in decodeG4Strip, sized by IBUFFSZ, and skipped
                  // for compression 128.
                  if (wordPos + refillMargin >= Defines.IBUFFSZ >> 1 && params.compression != 128) {
                     int remaining = (Defines.IBUFFSZ >> 1) - wordPos << 1;
                     if (remaining < 0 || remaining > Defines.IBUFFSZ) {
                        remaining = 0;
                     }

                     if (remaining > 0) {
                        System.arraycopy(wordBuf, wordPos, wordBuf, 0, remaining >> 1);
                     }
                     fillBuffer(stream, data, wordBuf, remaining >> 1, Defines.IBUFFSZ - remaining, params.compression);
                     wordPos = 0;
                  }

                  // bitPos 8 is the middle of a word and 0 or 16 its edges. With 8 to 15 bits left
                  // the cursor goes to 8, with 0 to 7 left it goes to 0, an overrun of up to 8
                  // bits into the next word goes to that word's second byte, and a larger overrun
                  // goes to the start of the word after it.
                  if (compression == 2) {
                     // rows start on a byte boundary
                     if (bitPos >= 8) {
                        bitPos = 8;
                     } else if (bitPos >= 0) {
                        bitPos = 0;
                     } else if (bitPos >= -8) {
                        bitPos = 8;
                        ++wordPos;
                        ++count;
                     } else {
                        count += 2;
                        wordPos += 2;
                        bitPos = 16;
                     }
                  } else if (compression == TiffDecoder.TIFF_COMP_GIIIP) {
                     ++eolCount;
                     int skipped = 0;

                     while(true) {
                        int code = readRunLength(0);
                        if (code == 4095) {
                           break;
                        }

                        if (skipped >= 3000) {
                           break;
                        }

                        ++skipped;
                     }

                     if (skipped == 3000) {
                        runs[0] = 8;
                        runs[1] = width;
                        runs[2] = width;
                        runs[3] = width;

                        while(done < rowCount) {
                           snowbnd.put_raster(runs, row++, count);
                           ++done;
                        }

                        runs = null;
                        huffTable = null;
                        return 0;
                     }
                  }

                  if (params.photometric == 0) {
                     // the changes move up one place behind a leading 0
                     System.arraycopy(runs, 1, runs, 2, count - 1);
                     ++count;
                     runs[1] = 0;
                     // The header is twice the entry count including slot 0; for example, count 7
                     // gives 14.
                     runs[0] = count << 1;
                     System.arraycopy(runs, 0, outPtr, 0, count);
                  } else {
                     runs[0] = count << 1;
                     System.arraycopy(runs, 0, outPtr, 0, count);
                  }

                  int status = snowbnd.put_raster(outPtr, row, count);
                  if (status < 0) {
                     runs = null;
                     huffTable = null;
                     return status;
                  }

                  // Set up the next row: color and pos restart at 0 and count at 1, while the word
                  // cursor continues where it is.
                  ++row;
                  color = 0;
                  ++done;
                  pos = 0;
                  count = 1;
               }
            }
         }
      }
   }

   // Decodes one run length of the given color (0 = white); 4095 marks an EOL code.
   private static int readRunLength(int color) {
      int value = 0;

      int bits;
      // Each readWord call consumes one bit, and a table hit then subtracts the rest of the code's
      // length, so a 4-bit white code costs 1 + 3 bits. Tables are tried from the shortest code to
      // the longest, each indexed by the top n bits of the 16-bit window. If no table matches,
      // only that one bit is used up, and the loop tries again one bit further on.
      do {
         bits = readWord();
         if (color == 0) {
            if (huffTable.white4[bits >> 12] != 0) {
               value = huffTable.white4[bits >> 12];
               bitPos -= 3;
            } else if (huffTable.white5[bits >> 11] != 0) {
               value = huffTable.white5[bits >> 11];
               bitPos -= 4;
            } else if (huffTable.white6[bits >> 10] != 0) {
               value = huffTable.white6[bits >> 10];
               bitPos -= 5;
            } else if (huffTable.white7[bits >> 9] != 0) {
               value = huffTable.white7[bits >> 9];
               bitPos -= 6;
            } else if (huffTable.white8[bits >> 8] != 0) {
               value = huffTable.white8[bits >> 8];
               bitPos -= 7;
            } else if (huffTable.white9[bits >> 7] != 0) {
               value = huffTable.white9[bits >> 7];
               bitPos -= 8;
            } else if (huffTable.white11[bits >> 5] != 0) {
               value = huffTable.white11[bits >> 5];
               bitPos -= 10;
            } else if (huffTable.white12[bits >> 4] != 0) {
               value = huffTable.white12[bits >> 4];
               bitPos -= 11;
            }
         } else if (huffTable.black2[bits >> 14] != 0) {
            value = huffTable.black2[bits >> 14];
            --bitPos;
         } else if (huffTable.black3[bits >> 13] != 0) {
            value = huffTable.black3[bits >> 13];
            bitPos -= 2;
         } else if (huffTable.black4[bits >> 12] != 0) {
            value = huffTable.black4[bits >> 12];
            bitPos -= 3;
         } else if (huffTable.black5[bits >> 11] != 0) {
            value = huffTable.black5[bits >> 11];
            bitPos -= 4;
         } else if (huffTable.black6[bits >> 10] != 0) {
            value = huffTable.black6[bits >> 10];
            bitPos -= 5;
         } else if (huffTable.black7[bits >> 9] != 0) {
            value = huffTable.black7[bits >> 9];
            bitPos -= 6;
         } else if (huffTable.black8[bits >> 8] != 0) {
            value = huffTable.black8[bits >> 8];
            bitPos -= 7;
         } else if (huffTable.black9[bits >> 7] != 0) {
            value = huffTable.black9[bits >> 7];
            bitPos -= 8;
         } else if (huffTable.black10[bits >> 6] != 0) {
            value = huffTable.black10[bits >> 6];
            bitPos -= 9;
         } else if (huffTable.black11[bits >> 5] != 0) {
            value = huffTable.black11[bits >> 5];
            bitPos -= 10;
         } else if (huffTable.black12[bits >> 4] != 0) {
            value = huffTable.black12[bits >> 4];
            bitPos -= 11;
         } else if (huffTable.black13[bits >> 3] != 0) {
            value = huffTable.black13[bits >> 3];
            bitPos -= 12;
         }

         if (value == 0) {
            value = 0;
         }
      } while(value == 0);

      // Masking with 4095 turns a stored 4096 into a run of 0 and a stored 8191 into 4095, the EOL
      // value; real run lengths are all below 4095 and pass through unchanged.
      return value & 4095;
   }

   // Returns the next 16 bits of the stream and consumes one bit.
   private static int readWord() {
      // Normalize first, so a cursor left at 0 or below moves into the next word.
      if (bitPos <= 0) {
         bitPos += 16;
         ++wordPos;
      }

      // The window is the unread bits of the current word followed by the top bits of the next
      // one; for example, bitPos 3 gives the word's low 3 bits and then the next word's top 13.
      int high = wordAt(wordPos);
      high <<= 16 - bitPos;
      int low = wordAt(wordPos + 1);
      low >>= bitPos;
      high |= low;
      // Only one bit is consumed here; callers subtract the rest of the code length.
      --bitPos;
      return high & 0xffff;
   }

   // Returns the 16-bit word at the given index; positions past the buffer read as fill bits.
   private static int wordAt(int index) {
      return index >= 0 && index < wordBuf.length ? wordBuf[index] & 0xffff : 0xffff;
   }

   // Code tables are indexed by code bits; a zero-length run is stored as 4096 so that 0 means no code.
   private static int initHuffTables() {
      // Each table for n-bit codes has 2^n + 1 entries and is indexed by the top n bits of
      // readWord's window; for example, white4 is read at bits >> 12. A fresh set is built on
      // every call.
      huffTable = new RunBuffers();
      if (huffTable == null) {
         return -1;
      } else {
         huffTable.white2 = new int[5];
         huffTable.white3 = new int[9];
         huffTable.white4 = new int[17];
         huffTable.white5 = new int[33];
         huffTable.white6 = new int[65];
         huffTable.white7 = new int[129];
         huffTable.white8 = new int[257];
         huffTable.white9 = new int[513];
         huffTable.white11 = new int[2049];
         huffTable.white12 = new int[4097];
         huffTable.black2 = new int[5];
         huffTable.black3 = new int[9];
         huffTable.black4 = new int[17];
         huffTable.black5 = new int[33];
         huffTable.black6 = new int[65];
         huffTable.black7 = new int[129];
         huffTable.black8 = new int[257];
         huffTable.black9 = new int[513];
         huffTable.black10 = new int[1025];
         huffTable.black11 = new int[2049];
         huffTable.black12 = new int[4097];
         huffTable.black13 = new int[8193];

         int i;
         for(i = 0; i < 5; ++i) {
            huffTable.white2[i] = 0;
            huffTable.black2[i] = 0;
         }

         for(i = 0; i < 9; ++i) {
            huffTable.white3[i] = 0;
            huffTable.black3[i] = 0;
         }

         for(i = 0; i < 17; ++i) {
            huffTable.white4[i] = 0;
            huffTable.black4[i] = 0;
         }

         for(i = 0; i < 33; ++i) {
            huffTable.white5[i] = 0;
            huffTable.black5[i] = 0;
         }

         for(i = 0; i < 65; ++i) {
            huffTable.white6[i] = 0;
            huffTable.black6[i] = 0;
         }

         for(i = 0; i < 129; ++i) {
            huffTable.white7[i] = 0;
            huffTable.black7[i] = 0;
         }

         for(i = 0; i < 257; ++i) {
            huffTable.white8[i] = 0;
            huffTable.black8[i] = 0;
         }

         for(i = 0; i < 513; ++i) {
            huffTable.white9[i] = 0;
            huffTable.black9[i] = 0;
         }

         for(i = 0; i < 1025; ++i) {
            huffTable.black10[i] = 0;
         }

         for(i = 0; i < 2049; ++i) {
            huffTable.white11[i] = 0;
            huffTable.black11[i] = 0;
         }

         for(i = 0; i < 4097; ++i) {
            huffTable.white12[i] = 0;
            huffTable.black12[i] = 0;
         }

         for(i = 0; i < 8193; ++i) {
            huffTable.black13[i] = 0;
         }

         // Because lookup tries shorter tables first, a code is found in the table for its own
         // length only when no shorter table has a nonzero entry at its prefix.
         huffTable.black2[3] = 2;
         huffTable.black2[2] = 3;
         huffTable.black3[2] = 1;
         huffTable.black3[3] = 4;
         huffTable.white4[7] = 2;
         huffTable.white4[14] = 6;
         huffTable.white4[8] = 3;
         huffTable.white4[15] = 7;
         huffTable.white4[11] = 4;
         huffTable.black4[3] = 5;
         huffTable.white4[12] = 5;
         huffTable.black4[2] = 6;
         huffTable.white5[19] = 8;
         huffTable.black5[3] = 7;
         huffTable.white5[20] = 9;
         huffTable.white5[27] = 64;
         huffTable.white5[7] = 10;
         huffTable.white5[18] = 128;
         huffTable.white5[8] = 11;
         huffTable.white6[23] = 192;
         huffTable.white6[3] = 13;
         huffTable.white6[24] = 1664;
         huffTable.white6[52] = 14;
         huffTable.white6[7] = 1;
         huffTable.white6[53] = 15;
         huffTable.white6[8] = 12;
         huffTable.white6[42] = 16;
         huffTable.white6[43] = 17;
         huffTable.black6[5] = 8;
         huffTable.black6[4] = 9;
         huffTable.white7[55] = 256;
         huffTable.white7[23] = 21;
         huffTable.white7[39] = 18;
         huffTable.white7[3] = 22;
         huffTable.white7[12] = 19;
         huffTable.white7[4] = 23;
         huffTable.white7[8] = 20;
         huffTable.white7[40] = 24;
         huffTable.white7[43] = 25;
         huffTable.white7[19] = 26;
         huffTable.white7[36] = 27;
         huffTable.white7[24] = 28;
         huffTable.black7[4] = 10;
         huffTable.black7[5] = 11;
         huffTable.black7[7] = 12;
         huffTable.black8[4] = 13;
         huffTable.black8[7] = 14;
         huffTable.white8[2] = 29;
         // 4096 marks a zero-length run code, which readRunLength masks to 0.
         huffTable.white8[53] = 4096;
         huffTable.white8[3] = 30;
         huffTable.white8[26] = 31;
         huffTable.white8[27] = 32;
         huffTable.white8[43] = 42;
         huffTable.white8[85] = 52;
         huffTable.white8[18] = 33;
         huffTable.white8[44] = 43;
         huffTable.white8[36] = 53;
         huffTable.white8[19] = 34;
         huffTable.white8[45] = 44;
         huffTable.white8[37] = 54;
         huffTable.white8[20] = 35;
         huffTable.white8[4] = 45;
         huffTable.white8[88] = 55;
         huffTable.white8[21] = 36;
         huffTable.white8[5] = 46;
         huffTable.white8[89] = 56;
         huffTable.white8[22] = 37;
         huffTable.white8[10] = 47;
         huffTable.white8[90] = 57;
         huffTable.white8[23] = 38;
         huffTable.white8[11] = 48;
         huffTable.white8[91] = 58;
         huffTable.white8[40] = 39;
         huffTable.white8[82] = 49;
         huffTable.white8[74] = 59;
         huffTable.white8[41] = 40;
         huffTable.white8[83] = 50;
         huffTable.white8[75] = 60;
         huffTable.white8[42] = 41;
         huffTable.white8[84] = 51;
         huffTable.white8[50] = 61;
         huffTable.white8[51] = 62;
         huffTable.white8[55] = 384;
         huffTable.white8[101] = 512;
         huffTable.white8[52] = 63;
         huffTable.white8[100] = 448;
         huffTable.white8[104] = 576;
         huffTable.white8[54] = 320;
         huffTable.white8[103] = 640;
         huffTable.black9[24] = 15;
         huffTable.white9[217] = 1280;
         huffTable.white9[210] = 832;
         huffTable.white9[152] = 1472;
         huffTable.white9[213] = 1024;
         huffTable.white9[155] = 1728;
         huffTable.white9[216] = 1216;
         huffTable.white9[205] = 768;
         huffTable.white9[219] = 1408;
         huffTable.white9[212] = 960;
         huffTable.white9[154] = 1600;
         huffTable.white9[215] = 1152;
         huffTable.white9[204] = 704;
         huffTable.white9[218] = 1344;
         huffTable.white9[211] = 896;
         huffTable.white9[153] = 1536;
         huffTable.white9[214] = 1088;
         huffTable.black10[15] = 64;
         huffTable.black10[24] = 17;
         huffTable.black10[55] = 4096;
         huffTable.black10[8] = 18;
         huffTable.black10[23] = 16;
         huffTable.black11[103] = 19;
         huffTable.black11[104] = 20;
         huffTable.black11[108] = 21;
         huffTable.black11[55] = 22;
         huffTable.black11[40] = 23;
         huffTable.black11[23] = 24;
         huffTable.black11[24] = 25;
         // The long makeup codes from 1792 up are entered in both color tables, so they decode the
         // same for white and black runs.
         huffTable.black11[8] = 1792;
         huffTable.white11[8] = 1792;
         huffTable.black11[12] = 1856;
         huffTable.white11[12] = 1856;
         huffTable.black11[13] = 1920;
         huffTable.white11[13] = 1920;
         huffTable.black11[8] = 1792;
         huffTable.white11[8] = 1792;
         huffTable.black12[202] = 26;
         huffTable.black12[213] = 37;
         huffTable.black12[100] = 48;
         huffTable.black12[203] = 27;
         huffTable.black12[214] = 38;
         huffTable.black12[101] = 49;
         huffTable.black12[204] = 28;
         huffTable.black12[215] = 39;
         huffTable.black12[82] = 50;
         huffTable.black12[205] = 29;
         huffTable.black12[108] = 40;
         huffTable.black12[83] = 51;
         huffTable.black12[104] = 30;
         huffTable.black12[109] = 41;
         huffTable.black12[36] = 52;
         huffTable.black12[105] = 31;
         huffTable.black12[218] = 42;
         huffTable.black12[55] = 53;
         huffTable.black12[106] = 32;
         huffTable.black12[219] = 43;
         huffTable.black12[56] = 54;
         huffTable.black12[107] = 33;
         huffTable.black12[84] = 44;
         huffTable.black12[39] = 55;
         huffTable.black12[210] = 34;
         huffTable.black12[85] = 45;
         huffTable.black12[40] = 56;
         huffTable.black12[211] = 35;
         huffTable.black12[86] = 46;
         huffTable.black12[88] = 57;
         huffTable.black12[212] = 36;
         huffTable.black12[87] = 47;
         huffTable.black12[89] = 58;
         // Entry 1 of both 12-bit tables holds 8191, which readRunLength masks to the EOL value
         // 4095.
         huffTable.black12[1] = 8191;
         huffTable.white12[1] = 8191;
         huffTable.black12[43] = 59;
         huffTable.black12[200] = 128;
         huffTable.black12[51] = 320;
         huffTable.black12[44] = 60;
         huffTable.black12[201] = 192;
         huffTable.black12[52] = 384;
         huffTable.black12[90] = 61;
         huffTable.black12[91] = 256;
         huffTable.black12[53] = 448;
         huffTable.black12[102] = 62;
         huffTable.black12[103] = 63;
         huffTable.black12[18] = 1984;
         huffTable.white12[18] = 1984;
         huffTable.black12[19] = 2048;
         huffTable.white12[19] = 2048;
         huffTable.black12[20] = 2112;
         huffTable.white12[20] = 2112;
         huffTable.black12[21] = 2176;
         huffTable.white12[21] = 2176;
         huffTable.black12[22] = 2240;
         huffTable.white12[22] = 2240;
         huffTable.black12[23] = 2304;
         huffTable.white12[23] = 2304;
         huffTable.black12[28] = 2368;
         huffTable.white12[28] = 2368;
         huffTable.black12[29] = 2432;
         huffTable.white12[29] = 2432;
         huffTable.black12[30] = 2496;
         huffTable.white12[30] = 2496;
         huffTable.black12[31] = 2560;
         huffTable.white12[31] = 2560;
         huffTable.black13[108] = 512;
         huffTable.black13[117] = 1088;
         huffTable.black13[109] = 576;
         huffTable.black13[118] = 1152;
         huffTable.black13[74] = 640;
         huffTable.black13[119] = 1275;
         huffTable.black13[75] = 704;
         huffTable.black13[119] = 1216;
         huffTable.black13[82] = 1280;
         huffTable.black13[76] = 768;
         huffTable.black13[83] = 1344;
         huffTable.black13[77] = 832;
         huffTable.black13[84] = 1408;
         huffTable.black13[114] = 896;
         huffTable.black13[85] = 1472;
         huffTable.black13[115] = 960;
         huffTable.black13[90] = 1536;
         huffTable.black13[116] = 1024;
         huffTable.black13[91] = 1600;
         huffTable.black13[100] = 1664;
         huffTable.black13[101] = 1728;
         return 0;
      }
   }

   /**
    * Drops the code tables; initHuffTables builds a new set on its next call.
    */
   private static void releaseHuffTables() {
      huffTable = null;
   }

   /**
    * Fills reverseTable according to fillOrder: 2 gives each byte with its bits reversed, and any
    * other value gives the byte itself. Always returns 0.
    */
   private static int initReverseTable(int fillOrder) {
      reverseTable = new byte[256];
      int i;
      if (fillOrder == 2) {
         for(i = 0; i != 256; ++i) {
            reverseTable[i] = reverseBits((byte)i);
         }

         return 0;
      } else {
         for(i = 0; i != 256; ++i) {
            reverseTable[i] = (byte)i;
         }

         return 0;
      }
   }

   private static byte reverseBits(byte value) {
      // Each term moves one bit to its mirrored place (bit 0 to 7, bit 1 to 6, and so on). The
      // masks keep only original bits 0 to 7, so the sign extension of a negative byte under >>
      // adds nothing; for example, 0x12 becomes 0x48.
      value = (byte)(value << 7 & 128 | value << 5 & 64 | value << 3 & 32 | value << 1 & 16 | value >> 7 & 1 | value >> 5 & 2 | value >> 3 & 4 | value >> 1 & 8);
      return value;
   }

   /**
    * Decodes up to rowCount rows starting at row, each coded either one-dimensionally as runs or
    * two-dimensionally against the previous row. With compression 45 each row is preceded by an
    * EOL code and a one-bit flag that chooses the coding; otherwise row 0 is one-dimensional and
    * later rows are two-dimensional. The first call must have row 0, since only then are tables
    * and change arrays created. Returns -1 on a table or bound failure, a negative put_raster
    * result unchanged, and otherwise the last status from fillBuffer or put_raster.
    */
   static final int decodeG4Huff2D(byte[] data, int rowCount, int row, ImageParams params, StreamBuffer stream, Snowbnd snowbnd) {
      int height = params.height;
      int width = params.width;
      int fillOrder = params.fillOrder;
      int status = 0;
      int bufSize = params.stripSize;
      if (params.compression == 45) {
         bufSize = Defines.IBUFFSZ;
      }

      int rowBytes = DibRunCodec.alignRowBytes(width, 1);
      int refillMargin;
      // For widths under 7500 and compression 45, a refill happens once wordPos reaches 4 *
      // rowBytes words; wider rows use half the word buffer, as in decodeG4Strip.
      if (width < 7500) {
         refillMargin = (bufSize >> 1) - rowBytes * 4;
      } else {
         refillMargin = bufSize >> 2;
      }

      int[] raster = new int[width * 4 + 200];
      if (raster == null) {
         return -1;
      } else {
         if (rowBytes * 2 > Defines.IBUFFSZ >> 1) {
            rowBytes /= 2;
         }

         // Only the first call builds the tables and fills the change arrays with the same
         // sentinels as decodeG4Strip.
         if (row == 0) {
            if (initHuffTables() == -1) {
               return -1;
            }

            initReverseTable(fillOrder);
            refPtr = new int[width * 4 + 200];
            outPtr = new int[width * 4 + 200];
            if (refPtr == null || outPtr == null) {
               return -1;
            }

            for(int i = 0; i < 200; ++i) {
               refPtr[i] = width + i;
               outPtr[i] = width + i;
            }

            refPtr[8] = 0;
            refPtr[9] = 0;
            outPtr[8] = 0;
            outPtr[9] = 0;
         }

         // Every call starts from a reference line whose first entries are width, meaning no
         // changes.
         refPtr[10] = width;
         refPtr[11] = width;
         refPtr[12] = width;
         int outPos = 10;
         int refPos = 10;
         wordBuf = new int[(bufSize >> 1) + 10];
         status = fillBuffer(stream, data, wordBuf, 0, bufSize, params.compression);
         bitPos = 16;
         wordPos = 0;
         int done = 0;

         while(done < rowCount && row < height) {
            int color = 0;
            int pos = 0;
            // With compression 45 every row, and otherwise rows 0 and 1, first skip codes up to an
            // EOL. If 2000 more codes pass without one, the arrays and tables are released and 0
            // is returned.
            if (params.compression == 45 || row < 2) {
               // skip to the next EOL code
               int code = readRunLength(color);
               if (code != 4095) {
                  int skipped;
                  for(skipped = 0; readRunLength(color) != 4095 && skipped < 2000; ++skipped) {
                  }

                  if (skipped == 2000) {
                     refPtr = null;
                     outPtr = null;
                     huffTable = null;
                     return 0;
                  }
               }

               if (bitPos <= 0) {
                  bitPos += 16;
                  ++wordPos;
               }
            }

            // nonzero when the row is coded one-dimensionally
            int oneDimensional;
            if (params.compression == 45) {
               // The flag is the next unread bit, bit bitPos - 1 of the current word (the top bit
               // when bitPos is 16); it is then consumed.
               oneDimensional = wordAt(wordPos) & 1 << bitPos - 1;
               --bitPos;
               if (bitPos <= 0) {
                  bitPos += 16;
                  ++wordPos;
               }
            } else {
               if (row == 0) {
                  oneDimensional = 1;
               } else {
                  oneDimensional = 0;
               }

               // Rows 0 and 1 also drop one bit after their EOL.
               if (row < 2) {
                  --bitPos;
               }
            }

            if (oneDimensional != 0) {
               // One-dimensional row: runs alternate color starting from 0, and EOL codes inside
               // the row are skipped.
               while(pos < width) {
                  if (outPos + 32 > outPtr.length) {
                     refPtr = null;
                     outPtr = null;
                     huffTable = null;
                     return -1;
                  }

                  int run = readRunLength(color);
                  if (run != 4095) {
                     int part = run;

                     while(part >= 64) {
                        part = readRunLength(color);
                        run += part;
                     }

                     pos += run;
                     outPtr[outPos++] = pos;
                     color ^= 1;
                  }
               }
            } else {
               // Two-dimensional row, decoded as in decodeG4Strip but with the local cursors
               // outPos and refPos and without masking reference values.
               while(pos < width) {
                  if (outPos + 32 > outPtr.length || refPos < 1 || refPos + 8 > refPtr.length) {
                     refPtr = null;
                     outPtr = null;
                     huffTable = null;
                     return -1;
                  }

                  if (bitPos <= 0) {
                     bitPos += 16;
                     ++wordPos;
                  }

                  int bits = (wordAt(wordPos) << 16 - bitPos & 0xffff | wordAt(wordPos + 1) >> bitPos) >> 8;
                  switch(g4Mcode[bits & 255]) {
                  case -3:
                     bitPos -= 7;
                     pos = refPtr[refPos--] - 3;
                     outPtr[outPos++] = pos;
                     if (refPtr[refPos] > pos) {
                        break;
                     }

                     refPos += 2;
                     if (refPtr[refPos] <= pos) {
                        refPos += 2;
                     }
                     break;
                  case -2:
                     bitPos -= 6;
                     pos = refPtr[refPos--] - 2;
                     outPtr[outPos++] = pos;
                     if (refPtr[refPos] > pos) {
                        break;
                     }

                     refPos += 2;
                     if (refPtr[refPos] <= pos) {
                        refPos += 2;
                     }
                     break;
                  case -1:
                     bitPos -= 3;
                     pos = refPtr[refPos--] - 1;
                     outPtr[outPos++] = pos;
                     if (refPtr[refPos] > pos) {
                        break;
                     }

                     refPos += 2;
                     if (refPtr[refPos] <= pos) {
                        refPos += 2;
                     }
                     break;
                  case 0:
                     --bitPos;
                     outPtr[outPos++] = pos = refPtr[refPos++];
                     break;
                  case 1:
                     bitPos -= 3;
                     pos = refPtr[refPos++] + 1;
                     outPtr[outPos++] = pos;
                     if (refPtr[refPos] <= pos) {
                        refPos += 2;
                     }
                     break;
                  case 2:
                     bitPos -= 6;
                     pos = refPtr[refPos++] + 2;
                     outPtr[outPos++] = pos;
                     if (refPtr[refPos] > pos) {
                        break;
                     }

                     refPos += 2;
                     if (refPtr[refPos] <= pos) {
                        refPos += 2;
                     }
                     break;
                  case 3:
                     bitPos -= 7;
                     pos = refPtr[refPos++] + 3;
                     outPtr[outPos++] = pos;
                     if (refPtr[refPos] > pos) {
                        break;
                     }

                     refPos += 2;
                     if (refPtr[refPos] <= pos) {
                        refPos += 2;
                     }
                     break;
                  case 4: {
                     // horizontal mode: two run lengths follow
                     bitPos -= 3;
                     int run;
                     do {
                        run = readRunLength(color);
                        pos += run;
                     } while(run >= 64);

                     outPtr[outPos++] = pos;
                     color ^= 1;

                     do {
                        run = readRunLength(color);
                        pos += run;
                     } while(run >= 64);

                     if (pos > width) {
                        pos = width;
                     }

                     outPtr[outPos++] = pos;
                     for(; refPos < refPtr.length && refPtr[refPos] <= pos; refPos += 2) {
                     }
                     break;
                  }
                  case 5:
                     // pass mode
                     bitPos -= 4;
                     ++refPos;
                     pos = refPtr[refPos++];
                     color ^= 1;
                     break;
                  default:
                     pos = width;
                     break;
                  }

                  color ^= 1;
               }
            }

            // This refill is sized by IBUFFSZ, but it runs only for compression 45, where bufSize
            // was set to IBUFFSZ, so the two sizes agree.
            if (params.compression == 45 && wordPos + refillMargin >= Defines.IBUFFSZ >> 1) {
               int remaining = (Defines.IBUFFSZ >> 1) - wordPos << 1;
               if (remaining < 0 || remaining > Defines.IBUFFSZ) {
                  remaining = 0;
               }

               if (remaining > 0) {
                  System.arraycopy(wordBuf, wordPos, wordBuf, 0, remaining >> 1);
               }

               status = fillBuffer(stream, data, wordBuf, remaining >> 1, Defines.IBUFFSZ - remaining, params.compression);
               wordPos = 0;
            }

            outPtr[outPos++] = width;
            outPtr[outPos++] = width;
            outPtr[outPos++] = width;
            outPtr[outPos + 1] = width + 1;
            outPtr[outPos + 2] = width + 2;
            outPtr[outPos + 3] = width + 3;
            // Cut a row that went past width, as decodeG3Strip does, scanning from index 10.
            if (pos != width) {
               int end;
               for(end = 10; outPtr[end] < width; ++end) {
               }

               outPtr[end++] = width;
               outPtr[end++] = width;
               outPos = end;
            }

            // The row becomes the reference for the next row in this call.
            System.arraycopy(outPtr, 10, refPtr, 10, outPos);
            if (params.photometric == 0) {
               ++outPos;
               raster[1] = 0;
               // Here the header is twice the entry count past index 10, where decodeG4Strip uses
               // four times.
               raster[0] = outPos - 10 << 1;
               System.arraycopy(outPtr, 10, raster, 2, outPos);
            } else {
               raster[0] = outPos - 10 << 1;
               System.arraycopy(outPtr, 10, raster, 1, outPos);
            }

            // A negative result ends the call and releases the shared arrays and tables.
            status = snowbnd.put_raster(raster, row, outPos - 8);
            if (status < 0) {
               refPtr = null;
               outPtr = null;
               huffTable = null;
               return status;
            }

            ++row;
            ++done;
            outPos = 10;
            refPos = 10;
         }

         // After the image's last row the shared arrays and tables are dropped.
         if (row >= height) {
            refPtr = null;
            outPtr = null;
            huffTable = null;
         }

         raster = null;
         if (status != 0) {
            return status;
         } else {
            return 0;
         }
      }
   }

   // Reads the next block and packs it, bit order adjusted, into 16-bit words.
   private static int fillBuffer(StreamBuffer stream, byte[] data, int[] words, int offset, int length, int compression) {
      int bytesRead = length;
      // Only these four codings read from stream, into data starting at 0. A short read pads the
      // rest of length with 0xFF bytes, which read as all-one bits. For any other coding, data
      // must already hold the bytes, and length is returned as given.
      if (compression == TiffDecoder.TIFF_COMP_G4 || compression == TiffDecoder.TIFF_COMP_GIII
            || compression == TiffDecoder.TIFF_COMP_GIII2D || compression == TiffDecoder.TIFF_COMP_GIIIP) {
         if ((bytesRead = stream.readBytes(data, 0, length)) != length) {
            for(int i = bytesRead; i < length; ++i) {
               data[i] = -1;
            }
         }
      }

      // Each pair of bytes becomes one word, first byte high, each passed through reverseTable;
      // data needs length bytes rounded up to an even count. For example, bytes 0x12 and 0x34 give
      // 0x1234, or 0x482C when fillOrder is 2.
      for(int i = 0; i < length; i += 2) {
         int index = data[i] & 255;
         byte high = reverseTable[index];
         index = data[i + 1] & 255;
         byte low = reverseTable[index];
         words[offset] = high & 255;
         words[offset] = words[offset] << 8 | low & 255;
         ++offset;
      }

      return bytesRead;
   }
}
