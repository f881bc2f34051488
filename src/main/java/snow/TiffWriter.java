/*
 * Writes a Dib image to a StreamBuffer as little-endian TIFF, as a new file or as an extra IFD
 * linked onto an existing TIFF's chain. Each writer probes the first 8 bytes, then links a new IFD
 * through findIfdOffset or writes a fresh header. It calls writeIfdTags for the entries and their
 * data, then appends one strip of raw rows, PackBits runs, or Group 3 or 4 codes packed by putBits
 * and written by flushBuffer. writeIfdTags records where the strip byte count lies and where the
 * strip starts, so it runs before the strip and the count is patched after. All this state lives
 * in shared static fields.
 */
package snow;

final class TiffWriter {
    public static final int SMODESIZE = 13832;
    /**
     * TOTAL_TAGS, TIFFHEADER_SIZE and SIZEOF_IFD are the starting tag count, the size of the file
     * header and the size of one IFD entry.
     */
    public static final int TOTAL_TAGS = 19;
    public static final int TIFFHEADER_SIZE = 8;
    public static final int SIZEOF_IFD = 12;
    /**
     * Description text written as exactly 200 bytes after the date in every IFD. writeIfdTags
     * creates a 200-byte default the first time it finds this null and keeps it for later writes,
     * so a value set beforehand must hold at least 200 bytes.
     */
    static byte[] img_name;
    /**
     * Date text written as exactly 40 bytes just before the description; like img_name, it gets a
     * 40-byte default on first use when null and is then reused by every later write.
     */
    static byte[] img_date;
    /**
     * Stream position of the 4-byte value of the strip byte count entry in the IFD most recently
     * written by writeIfdTags. The G3, G4 and PackBits writers seek here after the strip is
     * complete and overwrite the placeholder with the real size.
     */
    public static int tiff_strip_offset;
    /**
     * Stream length right after writeIfdTags has written the name text, which is where the strip
     * begins; the writers subtract it from the final length to get the strip's byte count.
     */
    public static int tiff_header_size;
    /**
     * Byte translation applied by flushBuffer to every output byte; each encoder fills it before
     * coding, with bit-mirrored values for fill order 2 or the identity otherwise.
     */
    static int[] rvrsa;
    /**
     * Free bits left in wrbuff[buffptr], counting down from 16. putBits fills each word from bit
     * 15 downward, so 16 means the word is still empty.
     */
    static int bptr;
    /**
     * Bit length of the next code handed to putBits. lookupCode sets it, and putBits lowers it
     * when a code straddles two words, so it must be set again before every call.
     */
    static int adjust;
    /**
     * Coded output as 16-bit words. putBits only ORs bits in, so every word has to be zero before
     * it is first written; the encoders and flushBuffer clear words for that reason.
     */
    static short[] wrbuff;
    /**
     * Byte staging area for flushBuffer, two bytes per word, high byte first; at 10000 bytes it
     * holds 5000 words per flush.
     */
    static byte[] wrtbuff;
    /**
     * Index of the word in wrbuff that putBits is currently filling.
     */
    static int buffptr;

    /**
     * Writes a 1-bit image as Group 4 with fill order 2. Returns -21 for any other bit depth, -3
     * when the existing IFD chain cannot be followed, -9 when the new header cannot be written, or
     * the negative status of writeIfdTags or the encoder; 0 on success.
     */
    static int writeG4Fax(StreamBuffer buf, Dib dib, Snowbnd snowbnd) {
        if (dib.header.biBitCount != 1) {
            return -21;
        } else {
            Dims header = new Dims();
            // Reads the first 8 bytes as a possible TIFF header. Only the "II" byte-order mark
            // makes the stream count as an existing TIFF; anything else, including an empty
            // stream, leads to a fresh header written over the start.
            header.byteOrder = buf.readShort();
            header.version = buf.readShort();
            header.ifdOffset = buf.readInt();
            int probed;
            // probed is how far the probe read moved the position. It is undone below when a new
            // header is written.
            if (buf.stat <= 0) {
                probed = 0;
            } else {
                probed = TIFFHEADER_SIZE;
            }
            // The stored IFD offset is little-endian, so it is swapped before it is used as an
            // absolute seek position into the existing file.
            header.ifdOffset = DibRunCodec.swapInt(header.ifdOffset);
            int ifdOffset;
            // an existing TIFF with the "II" byte-order mark: append a new IFD to it
            if (header.byteOrder == TiffDecoder.INTEL) {
                buf.seek(header.ifdOffset, 0);
                // ifdOffset becomes the offset of the new IFD, already linked from the last IFD in
                // the chain.
                ifdOffset = findIfdOffset(buf, header.ifdOffset);
                if (ifdOffset < 0) {
                    return -3;
                }
            } else {
                // Rewinds over the 8 probe bytes so the new header is written where the probe
                // began, overwriting whatever was there.
                if (probed > 0) {
                    buf.seek(-probed, 1);
                }
                ifdOffset = 0;
                // A new file gets a header whose first IFD sits right after it at offset 8;
                // ifdOffset stays 0, which tells writeIfdTags to place the IFD at that offset.
                header.byteOrder = TiffDecoder.INTEL;
                header.version = 42;
                header.ifdOffset = TIFFHEADER_SIZE;
                // 42 is swapped to be stored little-endian. INTEL needs no swap because both of its
                // bytes are equal.
                header.version = DibRunCodec.swapShort(header.version);
                header.ifdOffset = DibRunCodec.swapInt(header.ifdOffset);
                buf.writeShort(header.byteOrder);
                buf.writeShort(header.version);
                if (buf.writeInt(header.ifdOffset) != 4) {
                    return -9;
                }
            }
            // encodeG4Rows gets reverse = 1 for bit-reversed bytes, which matches fill order 2, and
            // mode 4 to flush only whole words.
            int status = writeIfdTags(buf, dib, TiffDecoder.TIFF_COMP_G4, ifdOffset);
            if (status < 0) {
                return status;
            }
            status = encodeG4Rows(buf, dib, snowbnd, 1, 4);
            if (status < 0) {
                return status;
            }
            // The strip was appended at the end of the stream, so its byte count is the final
            // length minus the strip start recorded by writeIfdTags. For example, a strip that
            // starts at 486 in a 2486-byte file is 2000 bytes. The position then returns to the
            // end so later writes append.
            int fileLength = buf.length();
            buf.seek(tiff_strip_offset, 0);
            buf.writeInt(DibRunCodec.swapInt(fileLength - tiff_header_size));
            buf.seek(fileLength, 0);
            return 0;
        }
    }

    /**
     * Same as writeG4Fax, but 4000 is written as compression 4 with fill order 1, and reverse = 0
     * keeps the bit order.
     */
    static int writeG4FaxFillOrder1(StreamBuffer buf, Dib dib, Snowbnd snowbnd) {
        if (dib.header.biBitCount != 1) {
            return -21;
        } else {
            Dims header = new Dims();
            header.byteOrder = buf.readShort();
            header.version = buf.readShort();
            header.ifdOffset = buf.readInt();
            int probed;
            if (buf.stat <= 0) {
                probed = 0;
            } else {
                probed = TIFFHEADER_SIZE;
            }
            header.ifdOffset = DibRunCodec.swapInt(header.ifdOffset);
            int ifdOffset;
            if (header.byteOrder == TiffDecoder.INTEL) {
                buf.seek(header.ifdOffset, 0);
                ifdOffset = findIfdOffset(buf, header.ifdOffset);
                if (ifdOffset < 0) {
                    return -3;
                }
            } else {
                if (probed > 0) {
                    buf.seek(-probed, 1);
                }
                ifdOffset = 0;
                header.byteOrder = TiffDecoder.INTEL;
                header.version = 42;
                header.ifdOffset = TIFFHEADER_SIZE;
                header.version = DibRunCodec.swapShort(header.version);
                header.ifdOffset = DibRunCodec.swapInt(header.ifdOffset);
                buf.writeShort(header.byteOrder);
                buf.writeShort(header.version);
                if (buf.writeInt(header.ifdOffset) != 4) {
                    return -9;
                }
            }
            // TIFF_COMP_G4_FO makes writeIfdTags store compression 4, and since only codes 3 and 4
            // get fill order 2 there, this file is tagged with fill order 1.
            int status = writeIfdTags(buf, dib, TiffDecoder.TIFF_COMP_G4_FO, ifdOffset);
            if (status < 0) {
                return status;
            }
            // reverse 0 fills rvrsa with the identity, so each output byte keeps its most
            // significant bit first, which is what fill order 1 describes.
            status = encodeG4Rows(buf, dib, snowbnd, 0, 4);
            if (status < 0) {
                return status;
            }
            int fileLength = buf.length();
            buf.seek(tiff_strip_offset, 0);
            buf.writeInt(DibRunCodec.swapInt(fileLength - tiff_header_size));
            buf.seek(fileLength, 0);
            return 0;
        }
    }

    /**
     * Writes a 1-bit image as one strip of PackBits data, packing every raster row on its own so
     * no run crosses a row boundary. Returns -21 for any other bit depth and otherwise follows the
     * same header, IFD and patch steps as the fax writers.
     */
    static int writePackBits(StreamBuffer buf, Dib dib, Snowbnd snowbnd) {
        if (dib.header.biBitCount != 1) {
            return -21;
        } else {
            // alignedRowBytes is the padded row length the raster call fills; the row buffer has
            // 10 spare bytes so writePackBitsRow can look up to two bytes past the row data.
            int alignedRowBytes = DibRunCodec.alignRowBytes(dib.header.biWidth, dib.header.biBitCount);
            Dims header = new Dims();
            header.byteOrder = buf.readShort();
            header.version = buf.readShort();
            header.ifdOffset = buf.readInt();
            int probed;
            if (buf.stat <= 0) {
                probed = 0;
            } else {
                probed = TIFFHEADER_SIZE;
            }
            header.ifdOffset = DibRunCodec.swapInt(header.ifdOffset);
            int ifdOffset;
            if (header.byteOrder == TiffDecoder.INTEL) {
                buf.seek(header.ifdOffset, 0);
                ifdOffset = findIfdOffset(buf, header.ifdOffset);
                if (ifdOffset < 0) {
                    return -3;
                }
            } else {
                if (probed > 0) {
                    buf.seek(-probed, 1);
                }
                ifdOffset = 0;
                header.byteOrder = TiffDecoder.INTEL;
                header.version = 42;
                header.ifdOffset = TIFFHEADER_SIZE;
                header.version = DibRunCodec.swapShort(header.version);
                header.ifdOffset = DibRunCodec.swapInt(header.ifdOffset);
                buf.writeShort(header.byteOrder);
                buf.writeShort(header.version);
                if (buf.writeInt(header.ifdOffset) != 4) {
                    return -9;
                }
            }
            // rowBytes drops the padding: width 100 at 1 bit gives (100 + 7) / 8 = 13 bytes,
            // whatever the padded length is.
            int rowBytes = (dib.header.biWidth * dib.header.biBitCount + 7) / 8;
            int status = writeIfdTags(buf, dib, TiffDecoder.TIFF_COMP_PACK, ifdOffset);
            if (status < 0) {
                return status;
            }
            byte[] row = new byte[alignedRowBytes + 10];
            for (int line = 0; line < dib.header.biHeight; line++) {
                // Fetches raster line number line into row; a negative status stops the write and
                // is returned unchanged, leaving a partly written strip.
                status = snowbnd.get_save_raster(row, line, alignedRowBytes);
                if (status < 0) {
                    return status;
                }
                // Packs rowBytes, the unpadded byte width, so row padding is not stored.
                status = writePackBitsRow(buf, row, rowBytes);
                if (status < 0) {
                    return status;
                }
            }
            // The packed size is only known now, so the strip byte count placeholder is
            // overwritten just as in the fax writers.
            int fileLength = buf.length();
            buf.seek(tiff_strip_offset, 0);
            buf.writeInt(DibRunCodec.swapInt(fileLength - tiff_header_size));
            buf.seek(fileLength, 0);
            return 0;
        }
    }

    /**
     * Packs one row of length bytes into PackBits runs and writes them in one call. At least two
     * bytes after the row must be readable.
     */
    static int writePackBitsRow(StreamBuffer buf, byte[] row, int length) {
        // Every run costs one header byte and covers at least one input byte, and a repeat covers
        // at least two with its two bytes, so the output never exceeds two bytes per input byte
        // and length * 4 is ample.
        byte[] packed = new byte[length * 4];
        int packedLength = 0;
        // Each pass emits one run and leaves pos on the first byte not yet packed.
        for (int pos = 0; pos < length; ) {
            byte first = row[pos];
            // Three cases: a byte unlike its neighbour starts a literal; three equal bytes with
            // pos at most length - 4 start a repeat; an equal pair, or a run too near the row end,
            // goes out as a literal that begins with the pair.
            if (first != row[pos + 1]) {
                // literal run: count byte followed by the differing bytes
                int count = 0;
                int countPos = packedLength++;
                for (; row[pos] != row[pos + 1] && pos < length && count < 127; pos++) {
                    count++;
                    packed[packedLength++] = row[pos];
                }
                // The header is count - 1, so for the row 01 02 03 03 03 03 the literal 01 02 gets
                // header 1 and packing stops at the first 03, which equals the next byte.
                packed[countPos] = (byte) (count - 1);
            } else if (first == row[pos + 2] && pos < length - 3) {
                // repeat run: negative count followed by the repeated byte
                int count = 1;
                // pos is pre-incremented, so for AA AA AA BB the loop exits with pos on BB and
                // count = 3.
                while (first == row[++pos] && pos < length && count < 127) {
                    count++;
                }
                // (count - 2) ^ 0xff equals 1 - count as a byte. count = 3 gives 0xFE, which a
                // PackBits decoder reads as repeat the next byte 3 times.
                packed[packedLength++] = (byte) (count - 2 ^ 0xff);
                packed[packedLength++] = first;
            } else {
                // Example: 07 07 09 0A 0A gives a literal 07 07 09 with header 2. The second 07
                // differs from 09 and 09 from 0A, so both join; the scan stops where 0A equals the
                // next 0A.
                int count = 1;
                int countPos = packedLength++;
                packed[packedLength++] = row[pos++];
                for (; row[pos] != row[pos + 1] && pos < length && count < 127; pos++) {
                    count++;
                    packed[packedLength++] = row[pos];
                }
                packed[countPos] = (byte) (count - 1);
            }
        }
        // The packed row is written in one call; anything less than packedLength bytes written is
        // reported as -9.
        if (buf.writeBytes(packed, 0, packedLength) != packedLength) {
            return -9;
        } else {
            return 0;
        }
    }

    /**
     * Writes any bit depth as raw rows. No patch follows, because writeIfdTags already stores
     * rowBytes times height as the strip byte count and this loop writes exactly rowBytes bytes
     * for each of the height rows. A failure in writeIfdTags is reported as -9 rather than its own
     * status.
     */
    static int writeUncompressed(StreamBuffer buf, Dib dib, Snowbnd snowbnd) {
        int alignedRowBytes = DibRunCodec.alignRowBytes(dib.header.biWidth, dib.header.biBitCount);
        Dims header = new Dims();
        header.byteOrder = buf.readShort();
        header.version = buf.readShort();
        header.ifdOffset = buf.readInt();
        int probed;
        if (buf.stat <= 0) {
            probed = 0;
        } else {
            probed = TIFFHEADER_SIZE;
        }
        header.ifdOffset = DibRunCodec.swapInt(header.ifdOffset);
        int ifdOffset;
        if (header.byteOrder == TiffDecoder.INTEL) {
            buf.seek(header.ifdOffset, 0);
            ifdOffset = findIfdOffset(buf, header.ifdOffset);
            if (ifdOffset < 0) {
                return -3;
            }
        } else {
            if (probed > 0) {
                buf.seek(-probed, 1);
            }
            ifdOffset = 0;
            header.byteOrder = TiffDecoder.INTEL;
            header.version = 42;
            header.ifdOffset = TIFFHEADER_SIZE;
            header.version = DibRunCodec.swapShort(header.version);
            header.ifdOffset = DibRunCodec.swapInt(header.ifdOffset);
            buf.writeShort(header.byteOrder);
            buf.writeShort(header.version);
            if (buf.writeInt(header.ifdOffset) != 4) {
                return -9;
            }
        }
        if (writeIfdTags(buf, dib, TiffDecoder.TIFF_COMP_NONE, ifdOffset) < 0) {
            return -9;
        }
        byte[] row = new byte[alignedRowBytes + 10];
        int rowBytes = (dib.header.biWidth * dib.header.biBitCount + 7) / 8;
        for (int line = 0; line < dib.header.biHeight; line++) {
            int status = snowbnd.get_save_raster(row, line, alignedRowBytes);
            if (status < 0) {
                return status;
            }
            if (dib.header.biBitCount == 24) {
                // BGR to RGB
                for (int pos = 0; pos != dib.header.biWidth * 3; pos += 3) {
                    byte blue = row[pos + 2];
                    row[pos + 2] = row[pos];
                    row[pos] = blue;
                }
            }
            // Writes rowBytes, not the padded length, so row padding stays out of the file.
            if (buf.writeBytes(row, 0, rowBytes) != rowBytes) {
                return -9;
            }
        }
        return 0;
    }

    /**
     * Writes a 1-bit image as compression 3 with fill order 2, a Group 3 options entry of 4 and an
     * EOL word ending every row. Any failure inside writeIfdTags is returned as -9, and a header
     * or IFD chain problem as -9 or -3 as in the other writers.
     */
    static int writeG3Fax(StreamBuffer buf, Dib dib, Snowbnd snowbnd) {
        if (dib.header.biBitCount != 1) {
            return -21;
        } else {
            Dims header = new Dims();
            header.byteOrder = buf.readShort();
            header.version = buf.readShort();
            header.ifdOffset = buf.readInt();
            int probed;
            if (buf.stat <= 0) {
                probed = 0;
            } else {
                probed = TIFFHEADER_SIZE;
            }
            header.ifdOffset = DibRunCodec.swapInt(header.ifdOffset);
            int ifdOffset;
            if (header.byteOrder == TiffDecoder.INTEL) {
                buf.seek(header.ifdOffset, 0);
                ifdOffset = findIfdOffset(buf, header.ifdOffset);
                if (ifdOffset < 0) {
                    return -3;
                }
            } else {
                if (probed > 0) {
                    buf.seek(-probed, 1);
                }
                ifdOffset = 0;
                header.byteOrder = TiffDecoder.INTEL;
                header.version = 42;
                header.ifdOffset = TIFFHEADER_SIZE;
                header.version = DibRunCodec.swapShort(header.version);
                header.ifdOffset = DibRunCodec.swapInt(header.ifdOffset);
                buf.writeShort(header.byteOrder);
                buf.writeShort(header.version);
                if (buf.writeInt(header.ifdOffset) != 4) {
                    return -9;
                }
            }
            // Compression 3 adds the 292 entry. encodeG3Rows gets reverse = 1 for bit-reversed
            // bytes and mode 3 for the EOL words.
            int status = writeIfdTags(buf, dib, TiffDecoder.TIFF_COMP_GIIIP, ifdOffset);
            if (status < 0) {
                return -9;
            }
            status = encodeG3Rows(buf, dib, snowbnd, 1, 3);
            if (status < 0) {
                return status;
            }
            // The coded size is only known after encodeG3Rows, so the strip byte count is patched
            // here and the position goes back to the end.
            int fileLength = buf.length();
            buf.seek(tiff_strip_offset, 0);
            buf.writeInt(DibRunCodec.swapInt(fileLength - tiff_header_size));
            buf.seek(fileLength, 0);
            return 0;
        }
    }

    /**
     * Writes the IFD entries, then the resolution, palette or bits-per-sample
     * values and the date and description text that the entries point to.
     */
    static int writeIfdTags(StreamBuffer buf, Dib dib, int compression, int ifdOffset) {
        // Layout written here, with n entries and the IFD at offset ifdOffset: the count at
        // ifdOffset, n 12-byte entries, a zero next-IFD link, then from 12n + 6 + ifdOffset the X and
        // Y resolution rationals (8 bytes each), the colour map or bits-per-sample shorts, a 40-byte
        // date, a 200-byte name, and then the strip. For a new 1-bit file n is 18 and ifdOffset is
        // 8, so the data area starts at 230 and the strip at 486.
        int colorCount = 0;
        // ifdOffset is 0 only for a new file, whose first IFD follows the 8-byte header. An
        // appended IFD passes its own offset.
        if (ifdOffset == 0) {
            ifdOffset += TIFFHEADER_SIZE;
        }
        // rowBytes is the unpadded row length, e.g. 30 bytes for a 24-bit row of width 10; it
        // feeds the strip byte count placeholder.
        int rowBytes = (dib.header.biWidth * dib.header.biBitCount + 7) / 8;
        boolean hasColorMap;
        // Only 4- and 8-bit images whose palette is not the grey ramp needsPalette checks for get
        // a colour map; 1-, 24- and 32-bit images never do.
        if ((dib.header.biBitCount == 4 || dib.header.biBitCount == 8) && needsPalette(dib) != 0) {
            hasColorMap = true;
        } else {
            hasColorMap = false;
        }
        // The count must equal the entries written below, since every data offset is computed from
        // it: 18 without a colour map, 19 with one, plus one for the Group 3 options or JPEG
        // entry, so an 8-bit palette image with JPEG gives 20.
        short entryCount = TOTAL_TAGS;
        if (!hasColorMap) {
            entryCount--;
        }
        if (compression == TiffDecoder.TIFF_COMP_GIIIP || compression == TiffDecoder.TIFF_COMP_JPEG) {
            entryCount++;
        }
        // The count goes at the current position, which the caller has already placed at the IFD:
        // right after the new header, or at the end of the stream after findIfdOffset.
        short written = buf.writeShort(DibRunCodec.swapShort(entryCount));
        if (written != 2) {
            return -9;
        }
        // Each entry is written as its tag, type, count and value, in that order, each
        // byte-swapped to little-endian. A short value also goes through swapInt,
        // which places it in the first two bytes of the 4-byte field; value 2 ends up as the bytes
        // 02 00 00 00.
        ScanState entry = new ScanState();
        entry.tag = TiffDecoder.NEW_SUBFILE_TYPE;
        entry.type = TiffDecoder.TIFF_DATA_LONG;
        entry.count = 1;
        entry.value = 0;
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.IMAGE_WIDTH;
        entry.type = TiffDecoder.TIFF_DATA_INT;
        entry.count = 1;
        entry.value = dib.header.biWidth;
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.IMAGE_LENGTH;
        entry.type = TiffDecoder.TIFF_DATA_INT;
        entry.count = 1;
        entry.value = dib.header.biHeight;
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.BITS_PER_SAMPLE;
        entry.type = TiffDecoder.TIFF_DATA_INT;
        // A single sample fits inside the entry. For 3 or 4 samples the entry points to shorts at
        // 12n + 22 + ifdOffset, where a colour map would otherwise go.
        if (dib.header.biBitCount < 24) {
            entry.count = 1;
            entry.value = dib.header.biBitCount;
        } else if (dib.header.biBitCount == 24) {
            entry.count = 3;
            // For a new 24-bit file n is 18, so the three bits-per-sample shorts sit at 216 + 22 +
            // 8 = 246, just after the two resolution rationals.
            entry.value = SIZEOF_IFD * entryCount + 22 + ifdOffset;
        } else if (dib.header.biBitCount == 32) {
            entry.count = 4;
            entry.value = SIZEOF_IFD * entryCount + 22 + ifdOffset;
        }
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.COMPRESSION;
        entry.type = TiffDecoder.TIFF_DATA_INT;
        entry.count = 1;
        // 4000 from writeG4FaxFillOrder1 is stored as 4; every other code is stored as given.
        if (compression == TiffDecoder.TIFF_COMP_G4_FO) {
            entry.value = TiffDecoder.TIFF_COMP_G4;
        } else {
            entry.value = compression;
        }
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.PHOTOMETRIC_INTERPRETATION;
        entry.type = TiffDecoder.TIFF_DATA_INT;
        entry.count = 1;
        // Palette is chosen exactly when the colour map entry and data are written below, so the
        // two always agree.
        if (dib.header.biBitCount == 24) {
            entry.value = TiffDecoder.TIFF_PHOTO_RGB;
        } else if (dib.header.biBitCount == 32) {
            if (dib.header.biCompression == 0) {
                entry.value = TiffDecoder.TIFF_PHOTO_CMYK;
            } else {
                entry.value = TiffDecoder.TIFF_PHOTO_RGB;
            }
        } else if (hasColorMap) {
            entry.value = TiffDecoder.TIFF_PHOTO_PALETTE;
        } else if (compression == TiffDecoder.TIFF_COMP_GIIIP || compression == TiffDecoder.TIFF_COMP_G4
                || compression == TiffDecoder.TIFF_COMP_GIII || compression == TiffDecoder.TIFF_COMP_G4_FO) {
            entry.value = TiffDecoder.TIFF_PHOTO_WHITE_IS0;
        } else {
            entry.value = TiffDecoder.TIFF_PHOTO_WHITE_IS1;
        }
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.FILL_ORDER;
        entry.type = TiffDecoder.TIFF_DATA_INT;
        entry.count = 1;
        // Fill order 2 for compressions 3 and 4 matches the bit-reversed bytes the encoders
        // produce when their reverse argument is 1.
        if (compression == TiffDecoder.TIFF_COMP_GIIIP || compression == TiffDecoder.TIFF_COMP_G4) {
            entry.value = 2;
        } else {
            entry.value = 1;
        }
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.STRIP_OFFSETS;
        entry.type = TiffDecoder.TIFF_DATA_LONG;
        entry.count = 1;
        // The strip follows the 16 bytes of resolution rationals, the colour map or
        // bits-per-sample shorts, and the 40 date and 200 name bytes (22 + 240 in total, counted
        // from 12n + ifdOffset). For a new 24-bit file: 216 + 22 + 8 + 240 + 6 = 492.
        entry.value = SIZEOF_IFD * entryCount + 22 + ifdOffset + 240;
        if (hasColorMap) {
            // For 8 bits colorCount is 256, adding 1536 bytes: 256 shorts each for red, green and
            // blue.
            colorCount = 1 << dib.header.biBitCount;
            entry.value += colorCount * 6;
        } else if (dib.header.biBitCount == 24) {
            entry.value += 6;
        } else if (dib.header.biBitCount == 32) {
            entry.value += 8;
        }
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.ORIENTATION;
        entry.type = TiffDecoder.TIFF_DATA_INT;
        entry.count = 1;
        // save_orientation is 1 until setSaveOrientation changes it, and being static it applies
        // to every later write until changed again.
        entry.value = save_orientation;
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.SAMPLES_PER_PIXEL;
        entry.type = TiffDecoder.TIFF_DATA_INT;
        entry.count = 1;
        if (dib.header.biBitCount < 24) {
            entry.value = 1;
        } else if (dib.header.biBitCount == 24) {
            entry.value = 3;
        } else if (dib.header.biBitCount == 32) {
            entry.value = 4;
        }
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.ROWS_PER_STRIP;
        entry.type = TiffDecoder.TIFF_DATA_LONG;
        entry.count = 1;
        // One strip holds the whole image, which is why the strip offset and byte count entries
        // each have count 1.
        entry.value = dib.header.biHeight;
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.STRIP_BYTE_COUNTS;
        entry.type = TiffDecoder.TIFF_DATA_LONG;
        entry.count = 1;
        // Placeholder byte count; exact for writeUncompressed, and overwritten through
        // tiff_strip_offset by the fax and PackBits writers.
        entry.value = rowBytes * dib.header.biHeight;
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        // remembered so the strip byte count can be patched once the data is written
        tiff_strip_offset = buf.length() - 4;
        entry.tag = TiffDecoder.X_RESOLUTION;
        entry.type = TiffDecoder.TIFF_DATA_RATIONAL;
        entry.count = 1;
        // X resolution sits right after the zero link at 12n + 6 + ifdOffset, and Y resolution
        // follows 8 bytes later.
        entry.value = SIZEOF_IFD * entryCount + 6 + ifdOffset;
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.Y_RESOLUTION;
        entry.type = TiffDecoder.TIFF_DATA_RATIONAL;
        entry.count = 1;
        entry.value = SIZEOF_IFD * entryCount + 14 + ifdOffset;
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.PLANAR_CONFIGURATION;
        entry.type = TiffDecoder.TIFF_DATA_INT;
        entry.count = 1;
        entry.value = 1;
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        // This optional entry is the one added to entryCount above, so the two conditions must
        // stay the same.
        if (compression == TiffDecoder.TIFF_COMP_GIIIP) {
            entry.tag = TiffDecoder.GROUP_3_OPTIONS;
            entry.type = TiffDecoder.TIFF_DATA_LONG;
            entry.count = 1;
            entry.value = 4;
            buf.writeShort(DibRunCodec.swapShort(entry.tag));
            buf.writeShort(DibRunCodec.swapShort(entry.type));
            buf.writeInt(DibRunCodec.swapInt(entry.count));
            buf.writeInt(DibRunCodec.swapInt(entry.value));
        } else if (compression == TiffDecoder.TIFF_COMP_JPEG) {
            entry.tag = TiffDecoder.JPEG_INTERCHANGE_FORMAT;
            entry.type = TiffDecoder.TIFF_DATA_LONG;
            entry.count = 1;
            // For a 24-bit image this equals the strip offset above, 12n + 268 + ifdOffset.
            entry.value = SIZEOF_IFD * entryCount + 12 + ifdOffset + 240 + 16;
            buf.writeShort(DibRunCodec.swapShort(entry.tag));
            buf.writeShort(DibRunCodec.swapShort(entry.type));
            buf.writeInt(DibRunCodec.swapInt(entry.count));
            buf.writeInt(DibRunCodec.swapInt(entry.value));
        }
        entry.tag = TiffDecoder.RESOLUTION_UNIT;
        entry.type = TiffDecoder.TIFF_DATA_INT;
        entry.count = 1;
        entry.value = 2;
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        // The date follows the rationals and the colour map or bits-per-sample shorts, and the
        // name follows the 40 date bytes. For an 8-bit palette file with n = 19 at offset 8 the
        // date lands at 1794 and the name at 1834.
        entry.tag = TiffDecoder.DATE_TIME;
        entry.type = TiffDecoder.TIFF_DATA_POINTER;
        entry.count = 20;
        entry.value = SIZEOF_IFD * entryCount + 6 + ifdOffset + 16;
        if (hasColorMap) {
            colorCount = 1 << dib.header.biBitCount;
            entry.value += colorCount * 6;
        } else if (dib.header.biBitCount == 24) {
            entry.value += 6;
        } else if (dib.header.biBitCount == 32) {
            entry.value += 8;
        }
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        entry.tag = TiffDecoder.ARTIST;
        entry.type = TiffDecoder.TIFF_DATA_POINTER;
        entry.count = 200;
        entry.value = SIZEOF_IFD * entryCount + 6 + ifdOffset + 40 + 16;
        if (hasColorMap) {
            colorCount = 1 << dib.header.biBitCount;
            entry.value += colorCount * 6;
        } else if (dib.header.biBitCount == 24) {
            entry.value += 6;
        } else if (dib.header.biBitCount == 32) {
            entry.value += 8;
        }
        buf.writeShort(DibRunCodec.swapShort(entry.tag));
        buf.writeShort(DibRunCodec.swapShort(entry.type));
        buf.writeInt(DibRunCodec.swapInt(entry.count));
        buf.writeInt(DibRunCodec.swapInt(entry.value));
        // The colour map entry is written last and only when it was counted in entryCount.
        if (hasColorMap) {
            entry.tag = TiffDecoder.COLOR_MAP;
            entry.type = TiffDecoder.TIFF_DATA_INT;
            entry.count = 3 * (1 << dib.header.biBitCount);
            entry.value = SIZEOF_IFD * entryCount + 22 + ifdOffset;
            buf.writeShort(DibRunCodec.swapShort(entry.tag));
            buf.writeShort(DibRunCodec.swapShort(entry.type));
            buf.writeInt(DibRunCodec.swapInt(entry.count));
            buf.writeInt(DibRunCodec.swapInt(entry.value));
            // Both branches first write a zero link, which ends the chain at this IFD, then the X
            // and Y rationals as numerator and denominator pairs at the offsets stored in the
            // entries.
            buf.writeInt(0);
            if (dib.header.biXPelsPerMeter == 0 || dib.header.biYPelsPerMeter == 0) {
                buf.writeInt(DibRunCodec.swapInt(640));
                buf.writeInt(DibRunCodec.swapInt(9));
                buf.writeInt(DibRunCodec.swapInt(480));
                buf.writeInt(DibRunCodec.swapInt(7));
            } else {
                buf.writeInt(DibRunCodec.swapInt(dib.header.biXPelsPerMeter));
                buf.writeInt(DibRunCodec.swapInt(1));
                buf.writeInt(DibRunCodec.swapInt(dib.header.biYPelsPerMeter));
                buf.writeInt(DibRunCodec.swapInt(1));
            }
            // colour map: all red values, then all green, then all blue, as 16-bit entries
            short colorMap[] = new short[6 * (1 << dib.header.biBitCount)];
            for (int index = 0; index != 1 << dib.header.biBitCount; index++) {
                colorMap[index + 2 * (1 << dib.header.biBitCount)] =
                        DibRunCodec.swapShort((short) (dib.pRgb[index].rgbBlue << 8));
                colorMap[index + (1 << dib.header.biBitCount)] =
                        DibRunCodec.swapShort((short) (dib.pRgb[index].rgbGreen << 8));
                colorMap[index] = DibRunCodec.swapShort((short) (dib.pRgb[index].rgbRed << 8));
            }

            // Only 3 * colours entries are written, 1536 bytes for 8 bits, matching the 6 bytes
            // per colour added to the strip, date and name offsets.
            for (int index = 0; index != 3 * (1 << dib.header.biBitCount); index++) {
                buf.writeShort(colorMap[index]);
            }

        } else {
            buf.writeInt(0);
            // Group 3 with both pixel-per-metre values 0 gets 200 over 1 in each direction; other
            // images with both values set use them over 1, and any remaining case falls back to
            // the same pair as the colour map branch.
            if (compression == TiffDecoder.TIFF_COMP_GIIIP
                    && dib.header.biXPelsPerMeter == 0 && dib.header.biYPelsPerMeter == 0) {
                buf.writeInt(DibRunCodec.swapInt(200));
                buf.writeInt(DibRunCodec.swapInt(1));
                buf.writeInt(DibRunCodec.swapInt(200));
                if (buf.writeInt(DibRunCodec.swapInt(1)) != 4) {
                    return -9;
                }
            } else if (dib.header.biXPelsPerMeter != 0 && dib.header.biYPelsPerMeter != 0) {
                buf.writeInt(DibRunCodec.swapInt(dib.header.biXPelsPerMeter));
                buf.writeInt(DibRunCodec.swapInt(1));
                buf.writeInt(DibRunCodec.swapInt(dib.header.biYPelsPerMeter));
                if (buf.writeInt(DibRunCodec.swapInt(1)) != 4) {
                    return -9;
                }
            } else {
                buf.writeInt(DibRunCodec.swapInt(640));
                buf.writeInt(DibRunCodec.swapInt(9));
                buf.writeInt(DibRunCodec.swapInt(480));
                if (buf.writeInt(DibRunCodec.swapInt(7)) != 4) {
                    return -9;
                }
            }
            // 24- and 32-bit images store 8 bits for each of their 3 or 4 samples here, at 12n +
            // 22 + ifdOffset; other depths write nothing, as their single value sits inside the
            // entry.
            short bitsPerSample = DibRunCodec.swapShort((short) 8);
            if (dib.header.biBitCount == 24) {
                buf.writeShort(bitsPerSample);
                buf.writeShort(bitsPerSample);
                if (buf.writeShort(bitsPerSample) != 2) {
                    return -9;
                }
            } else if (dib.header.biBitCount == 32) {
                buf.writeShort(bitsPerSample);
                buf.writeShort(bitsPerSample);
                buf.writeShort(bitsPerSample);
                if (buf.writeShort(bitsPerSample) != 2) {
                    return -9;
                }
            }
        }
        // Defaults are created once and kept in the static fields, so every later write reuses
        // them unless they are replaced.
        if (img_name == null) {
            img_name = new byte[200];
            "Copyright Example Imaging Co 1998".getBytes(0, 33, img_name, 0);
        }
        if (img_date == null) {
            img_date = new byte[40];
            "06:01:1998".getBytes(0, 10, img_date, 0);
        }
        // The 40 date bytes come before the 200 name bytes, the order the DATE_TIME and ARTIST
        // offsets above assume.
        buf.writeBytes(img_date, 0, 40);
        buf.writeBytes(img_name, 0, 200);
        tiff_header_size = buf.length();
        return 0;
    }

    /**
     * Restarts the word buffer at word 0 and appends six 12-bit codes of eleven zeros and a final
     * 1, then flushes with mode 3. It does not reset bptr, so the codes begin wherever the
     * previous bit position stood.
     */
    private static void startEncoding(StreamBuffer buf) {
        buffptr = 0;
        for (int i = 0; i != 6; i++) {
            adjust = 12;
            putBits(1);
        }

        flushBuffer(buf, 3, 0);
    }

    /**
     * Moves to a fresh word, leaving the rest of the current one zero, and fills it with 15 zero
     * bits and a final 1; putBits then moves buffptr on to the following word. encodeG3Rows writes
     * the same steps inline for each EOL.
     */
    private static void nextWord() {
        buffptr++;
        bptr = 16;
        adjust = 16;
        putBits(1);
    }

    /**
     * Converts wrbuff words to bytes through rvrsa, high byte first, and writes them; returns -9
     * on a short write, else 0. With bit reversal, word 0x3000 becomes the bytes 0x0C 0x00.
     */
    private static int flushBuffer(StreamBuffer buf, int mode, int last) {
        // Mode 3, and any mode other than 4 and 33, writes every filled word, then restarts at
        // word 0 with all 16 bits free. It does not clear wrbuff, so the caller must. Modes 4 and
        // 33 write only completed words and carry the partial word over, but for the last flush.
        if (mode != 4 && mode != 33) {
            int byteIndex = 0;
            int words;
            // This loop converts buffptr + 1 words, the one at buffptr included.
            for (words = 0; words <= buffptr; words++) {
                wrtbuff[byteIndex++] = (byte) rvrsa[(wrbuff[words] & 0xff00) >> 8];
                wrtbuff[byteIndex++] = (byte) rvrsa[wrbuff[words] & 0xff];
            }

            // Mode 3 writes only the words before buffptr. encodeG3Rows always flushes right after
            // an EOL, when word buffptr is still empty, so nothing coded is left out.
            if (mode == 3) {
                words = buffptr;
            }
            int written = buf.writeBytes(wrtbuff, 0, words * 2);
            if (written != words * 2) {
                return -9;
            } else {
                buffptr = 0;
                bptr = 16;
                return 0;
            }
        } else {
            int byteIndex = 0;
            int words;
            // The last flush (last = 1) also writes the partly filled word.
            for (words = 0; words < buffptr + (last == 1 && bptr < 16 ? 1 : 0); words++) {
                wrtbuff[byteIndex++] = (byte) rvrsa[(wrbuff[words] & 0xff00) >> 8 & 0xff];
                wrtbuff[byteIndex++] = (byte) rvrsa[wrbuff[words] & 0xff];
            }

            // Mode 33 writes two marker bytes and then the byte length of the words as a swapped
            // short before the words themselves.
            if (mode == 33) {
                byte marker = -2;
                buf.writeByte(marker);
                marker = -110;
                buf.writeByte(marker);
                buf.writeShort(DibRunCodec.swapShort((short) (words << 1)));
            }
            int written = buf.writeBytes(wrtbuff, 0, words * 2);
            if (written != words * 2) {
                return -9;
            }
            // keep the partially filled word for the next flush
            wrbuff[0] = wrbuff[buffptr];
            // Clears the words just written so later ORs in putBits start from zero; bptr is kept,
            // so the carried word goes on filling where it stopped.
            for (int index = 1; index < buffptr + 2; index++) {
                wrbuff[index] = 0;
            }

            buffptr = 0;
            return 0;
        }
    }

    /** Appends the low {@code adjust} bits of {@code code} to the 16-bit word buffer. */
    private static void putBits(int code) {
        // Example: bptr 16, adjust 3 and code 3 set bits 15 to 13 to 011 and leave bptr at 13. The
        // code must fit in adjust bits, or its extra bits are ORed over earlier codes.
        if (bptr > adjust) {
            wrbuff[buffptr] = (short) (wrbuff[buffptr] | code << bptr - adjust);
            bptr -= adjust;
        } else {
            wrbuff[buffptr] = (short) (wrbuff[buffptr] | code >> adjust - bptr);
            adjust -= bptr;
            bptr = 16;
            wrbuff[buffptr + 1] = (short) (wrbuff[buffptr + 1] | code << bptr - adjust);
            bptr -= adjust;
            buffptr++;
        }
    }

    /** Returns the code for a run length and sets {@code adjust} to its bit length. */
    private static int lookupCode(int runLength, int color) {
        // color is the current colour: 0 selects suffixTable, 1 selects prefixTable. Only indexes 0
        // to 63 and multiples of 64 up to 2560 are filled; any other index gives code 0 with
        // length 0.
        if (color != 0) {
            // Each table row holds the code in [0] and its bit length in [1]; suffixTable[2] is
            // code 7 of length 4, the bits 0111. Callers cap make-up lengths at 2560, so the index
            // stays inside the 2561 rows.
            adjust = smptr.prefixTable[runLength][1] & 0xffff;
            return smptr.prefixTable[runLength][0] & 0xffff;
        } else {
            adjust = smptr.suffixTable[runLength][1] & 0xffff;
            return smptr.suffixTable[runLength][0] & 0xffff;
        }
    }

    /**
     * Builds both code tables and allocates fresh wrbuff and wrtbuff. Every fax encoder calls it
     * first, so each encode starts from zeroed buffers, and any row left unset stays 0, which
     * lookupCode turns into a code of length 0 that adds no bits.
     */
    private static void initCodeTables() {
        smptr = new CodeTables();
        smptr.prefixTable = new short[2561][2];
        smptr.suffixTable = new short[2561][2];
        for (int i = 0; i < 2561; i++) {
            smptr.prefixTable[i] = new short[2];
            smptr.suffixTable[i] = new short[2];
        }

        // flushBuffer converts each word into two bytes of wrtbuff, so one flush can cover at most
        // 5000 words; encodeG4Rows flushes once 2000 words are filled at a row end.
        wrbuff = new short[10100];
        wrtbuff = new byte[10000];
        smptr.prefixTable[0][0] = 55;
        smptr.prefixTable[0][1] = 10;
        smptr.prefixTable[1][0] = 2;
        smptr.prefixTable[1][1] = 3;
        smptr.prefixTable[2][0] = 3;
        smptr.prefixTable[2][1] = 2;
        smptr.prefixTable[3][0] = 2;
        smptr.prefixTable[3][1] = 2;
        smptr.prefixTable[4][0] = 3;
        smptr.prefixTable[4][1] = 3;
        smptr.prefixTable[5][0] = 3;
        smptr.prefixTable[5][1] = 4;
        smptr.prefixTable[6][0] = 2;
        smptr.prefixTable[6][1] = 4;
        smptr.prefixTable[7][0] = 3;
        smptr.prefixTable[7][1] = 5;
        smptr.prefixTable[8][0] = 5;
        smptr.prefixTable[8][1] = 6;
        smptr.prefixTable[9][0] = 4;
        smptr.prefixTable[9][1] = 6;
        smptr.prefixTable[10][0] = 4;
        smptr.prefixTable[10][1] = 7;
        smptr.prefixTable[11][0] = 5;
        smptr.prefixTable[11][1] = 7;
        smptr.prefixTable[12][0] = 7;
        smptr.prefixTable[12][1] = 7;
        smptr.prefixTable[13][0] = 4;
        smptr.prefixTable[13][1] = 8;
        smptr.prefixTable[14][0] = 7;
        smptr.prefixTable[14][1] = 8;
        smptr.prefixTable[15][0] = 24;
        smptr.prefixTable[15][1] = 9;
        smptr.prefixTable[16][0] = 23;
        smptr.prefixTable[16][1] = 10;
        smptr.prefixTable[17][0] = 24;
        smptr.prefixTable[17][1] = 10;
        smptr.prefixTable[18][0] = 8;
        smptr.prefixTable[18][1] = 10;
        smptr.prefixTable[19][0] = 103;
        smptr.prefixTable[19][1] = 11;
        smptr.prefixTable[20][0] = 104;
        smptr.prefixTable[20][1] = 11;
        smptr.prefixTable[21][0] = 108;
        smptr.prefixTable[21][1] = 11;
        smptr.prefixTable[22][0] = 55;
        smptr.prefixTable[22][1] = 11;
        smptr.prefixTable[23][0] = 40;
        smptr.prefixTable[23][1] = 11;
        smptr.prefixTable[24][0] = 23;
        smptr.prefixTable[24][1] = 11;
        smptr.prefixTable[25][0] = 24;
        smptr.prefixTable[25][1] = 11;
        smptr.prefixTable[26][0] = 202;
        smptr.prefixTable[26][1] = 12;
        smptr.prefixTable[27][0] = 203;
        smptr.prefixTable[27][1] = 12;
        smptr.prefixTable[28][0] = 204;
        smptr.prefixTable[28][1] = 12;
        smptr.prefixTable[29][0] = 205;
        smptr.prefixTable[29][1] = 12;
        smptr.prefixTable[30][0] = 104;
        smptr.prefixTable[30][1] = 12;
        smptr.prefixTable[31][0] = 105;
        smptr.prefixTable[31][1] = 12;
        smptr.prefixTable[32][0] = 106;
        smptr.prefixTable[32][1] = 12;
        smptr.prefixTable[33][0] = 107;
        smptr.prefixTable[33][1] = 12;
        smptr.prefixTable[34][0] = 210;
        smptr.prefixTable[34][1] = 12;
        smptr.prefixTable[35][0] = 211;
        smptr.prefixTable[35][1] = 12;
        smptr.prefixTable[36][0] = 212;
        smptr.prefixTable[36][1] = 12;
        smptr.prefixTable[37][0] = 213;
        smptr.prefixTable[37][1] = 12;
        smptr.prefixTable[38][0] = 214;
        smptr.prefixTable[38][1] = 12;
        smptr.prefixTable[39][0] = 215;
        smptr.prefixTable[39][1] = 12;
        smptr.prefixTable[40][0] = 108;
        smptr.prefixTable[40][1] = 12;
        smptr.prefixTable[41][0] = 109;
        smptr.prefixTable[41][1] = 12;
        smptr.prefixTable[42][0] = 218;
        smptr.prefixTable[42][1] = 12;
        smptr.prefixTable[43][0] = 219;
        smptr.prefixTable[43][1] = 12;
        smptr.prefixTable[44][0] = 84;
        smptr.prefixTable[44][1] = 12;
        smptr.prefixTable[45][0] = 85;
        smptr.prefixTable[45][1] = 12;
        smptr.prefixTable[46][0] = 86;
        smptr.prefixTable[46][1] = 12;
        smptr.prefixTable[47][0] = 87;
        smptr.prefixTable[47][1] = 12;
        smptr.prefixTable[48][0] = 100;
        smptr.prefixTable[48][1] = 12;
        smptr.prefixTable[49][0] = 101;
        smptr.prefixTable[49][1] = 12;
        smptr.prefixTable[50][0] = 82;
        smptr.prefixTable[50][1] = 12;
        smptr.prefixTable[51][0] = 83;
        smptr.prefixTable[51][1] = 12;
        smptr.prefixTable[52][0] = 36;
        smptr.prefixTable[52][1] = 12;
        smptr.prefixTable[53][0] = 55;
        smptr.prefixTable[53][1] = 12;
        smptr.prefixTable[54][0] = 56;
        smptr.prefixTable[54][1] = 12;
        smptr.prefixTable[55][0] = 39;
        smptr.prefixTable[55][1] = 12;
        smptr.prefixTable[56][0] = 40;
        smptr.prefixTable[56][1] = 12;
        smptr.prefixTable[57][0] = 88;
        smptr.prefixTable[57][1] = 12;
        smptr.prefixTable[58][0] = 89;
        smptr.prefixTable[58][1] = 12;
        smptr.prefixTable[59][0] = 43;
        smptr.prefixTable[59][1] = 12;
        smptr.prefixTable[60][0] = 44;
        smptr.prefixTable[60][1] = 12;
        smptr.prefixTable[61][0] = 90;
        smptr.prefixTable[61][1] = 12;
        smptr.prefixTable[62][0] = 102;
        smptr.prefixTable[62][1] = 12;
        smptr.prefixTable[63][0] = 103;
        smptr.prefixTable[63][1] = 12;
        smptr.prefixTable[64][0] = 15;
        smptr.prefixTable[64][1] = 10;
        smptr.prefixTable[128][0] = 200;
        smptr.prefixTable[128][1] = 12;
        smptr.prefixTable[192][0] = 201;
        smptr.prefixTable[192][1] = 12;
        smptr.prefixTable[256][0] = 91;
        smptr.prefixTable[256][1] = 12;
        smptr.prefixTable[320][0] = 51;
        smptr.prefixTable[320][1] = 12;
        smptr.prefixTable[384][0] = 52;
        smptr.prefixTable[384][1] = 12;
        smptr.prefixTable[448][0] = 53;
        smptr.prefixTable[448][1] = 12;
        smptr.prefixTable[512][0] = 108;
        smptr.prefixTable[512][1] = 13;
        smptr.prefixTable[576][0] = 109;
        smptr.prefixTable[576][1] = 13;
        smptr.prefixTable[640][0] = 74;
        smptr.prefixTable[640][1] = 13;
        smptr.prefixTable[704][0] = 75;
        smptr.prefixTable[704][1] = 13;
        smptr.prefixTable[768][0] = 76;
        smptr.prefixTable[768][1] = 13;
        smptr.prefixTable[832][0] = 77;
        smptr.prefixTable[832][1] = 13;
        smptr.prefixTable[896][0] = 114;
        smptr.prefixTable[896][1] = 13;
        smptr.prefixTable[960][0] = 115;
        smptr.prefixTable[960][1] = 13;
        smptr.prefixTable[1024][0] = 116;
        smptr.prefixTable[1024][1] = 13;
        smptr.prefixTable[1088][0] = 117;
        smptr.prefixTable[1088][1] = 13;
        smptr.prefixTable[1152][0] = 118;
        smptr.prefixTable[1152][1] = 13;
        smptr.prefixTable[1216][0] = 119;
        smptr.prefixTable[1216][1] = 13;
        smptr.prefixTable[1280][0] = 82;
        smptr.prefixTable[1280][1] = 13;
        smptr.prefixTable[1344][0] = 83;
        smptr.prefixTable[1344][1] = 13;
        smptr.prefixTable[1408][0] = 84;
        smptr.prefixTable[1408][1] = 13;
        smptr.prefixTable[1472][0] = 85;
        smptr.prefixTable[1472][1] = 13;
        smptr.prefixTable[1536][0] = 90;
        smptr.prefixTable[1536][1] = 13;
        smptr.prefixTable[1600][0] = 91;
        smptr.prefixTable[1600][1] = 13;
        smptr.prefixTable[1664][0] = 100;
        smptr.prefixTable[1664][1] = 13;
        smptr.prefixTable[1728][0] = 101;
        smptr.prefixTable[1728][1] = 13;
        smptr.prefixTable[1792][0] = 8;
        smptr.prefixTable[1792][1] = 11;
        smptr.prefixTable[1856][0] = 12;
        smptr.prefixTable[1856][1] = 11;
        smptr.prefixTable[1920][0] = 13;
        smptr.prefixTable[1920][1] = 11;
        smptr.prefixTable[1984][0] = 18;
        smptr.prefixTable[1984][1] = 12;
        smptr.prefixTable[2048][0] = 19;
        smptr.prefixTable[2048][1] = 12;
        smptr.prefixTable[2112][0] = 20;
        smptr.prefixTable[2112][1] = 12;
        smptr.prefixTable[2176][0] = 21;
        smptr.prefixTable[2176][1] = 12;
        smptr.prefixTable[2240][0] = 22;
        smptr.prefixTable[2240][1] = 12;
        smptr.prefixTable[2304][0] = 23;
        smptr.prefixTable[2304][1] = 12;
        smptr.prefixTable[2368][0] = 28;
        smptr.prefixTable[2368][1] = 12;
        smptr.prefixTable[2432][0] = 29;
        smptr.prefixTable[2432][1] = 12;
        smptr.prefixTable[2496][0] = 30;
        smptr.prefixTable[2496][1] = 12;
        smptr.prefixTable[2560][0] = 31;
        smptr.prefixTable[2560][1] = 12;
        smptr.suffixTable[0][0] = 53;
        smptr.suffixTable[0][1] = 8;
        smptr.suffixTable[1][0] = 7;
        smptr.suffixTable[1][1] = 6;
        smptr.suffixTable[2][0] = 7;
        smptr.suffixTable[2][1] = 4;
        smptr.suffixTable[3][0] = 8;
        smptr.suffixTable[3][1] = 4;
        smptr.suffixTable[4][0] = 11;
        smptr.suffixTable[4][1] = 4;
        smptr.suffixTable[5][0] = 12;
        smptr.suffixTable[5][1] = 4;
        smptr.suffixTable[6][0] = 14;
        smptr.suffixTable[6][1] = 4;
        smptr.suffixTable[7][0] = 15;
        smptr.suffixTable[7][1] = 4;
        smptr.suffixTable[8][0] = 19;
        smptr.suffixTable[8][1] = 5;
        smptr.suffixTable[9][0] = 20;
        smptr.suffixTable[9][1] = 5;
        smptr.suffixTable[10][0] = 7;
        smptr.suffixTable[10][1] = 5;
        smptr.suffixTable[11][0] = 8;
        smptr.suffixTable[11][1] = 5;
        smptr.suffixTable[12][0] = 8;
        smptr.suffixTable[12][1] = 6;
        smptr.suffixTable[13][0] = 3;
        smptr.suffixTable[13][1] = 6;
        smptr.suffixTable[14][0] = 52;
        smptr.suffixTable[14][1] = 6;
        smptr.suffixTable[15][0] = 53;
        smptr.suffixTable[15][1] = 6;
        smptr.suffixTable[16][0] = 42;
        smptr.suffixTable[16][1] = 6;
        smptr.suffixTable[17][0] = 43;
        smptr.suffixTable[17][1] = 6;
        smptr.suffixTable[18][0] = 39;
        smptr.suffixTable[18][1] = 7;
        smptr.suffixTable[19][0] = 12;
        smptr.suffixTable[19][1] = 7;
        smptr.suffixTable[20][0] = 8;
        smptr.suffixTable[20][1] = 7;
        smptr.suffixTable[21][0] = 23;
        smptr.suffixTable[21][1] = 7;
        smptr.suffixTable[22][0] = 3;
        smptr.suffixTable[22][1] = 7;
        smptr.suffixTable[23][0] = 4;
        smptr.suffixTable[23][1] = 7;
        smptr.suffixTable[24][0] = 40;
        smptr.suffixTable[24][1] = 7;
        smptr.suffixTable[25][0] = 43;
        smptr.suffixTable[25][1] = 7;
        smptr.suffixTable[26][0] = 19;
        smptr.suffixTable[26][1] = 7;
        smptr.suffixTable[27][0] = 36;
        smptr.suffixTable[27][1] = 7;
        smptr.suffixTable[28][0] = 24;
        smptr.suffixTable[28][1] = 7;
        smptr.suffixTable[29][0] = 2;
        smptr.suffixTable[29][1] = 8;
        smptr.suffixTable[30][0] = 3;
        smptr.suffixTable[30][1] = 8;
        smptr.suffixTable[31][0] = 26;
        smptr.suffixTable[31][1] = 8;
        smptr.suffixTable[32][0] = 27;
        smptr.suffixTable[32][1] = 8;
        smptr.suffixTable[33][0] = 18;
        smptr.suffixTable[33][1] = 8;
        smptr.suffixTable[34][0] = 19;
        smptr.suffixTable[34][1] = 8;
        smptr.suffixTable[35][0] = 20;
        smptr.suffixTable[35][1] = 8;
        smptr.suffixTable[36][0] = 21;
        smptr.suffixTable[36][1] = 8;
        smptr.suffixTable[37][0] = 22;
        smptr.suffixTable[37][1] = 8;
        smptr.suffixTable[38][0] = 23;
        smptr.suffixTable[38][1] = 8;
        smptr.suffixTable[39][0] = 40;
        smptr.suffixTable[39][1] = 8;
        smptr.suffixTable[40][0] = 41;
        smptr.suffixTable[40][1] = 8;
        smptr.suffixTable[41][0] = 42;
        smptr.suffixTable[41][1] = 8;
        smptr.suffixTable[42][0] = 43;
        smptr.suffixTable[42][1] = 8;
        smptr.suffixTable[43][0] = 44;
        smptr.suffixTable[43][1] = 8;
        smptr.suffixTable[44][0] = 45;
        smptr.suffixTable[44][1] = 8;
        smptr.suffixTable[45][0] = 4;
        smptr.suffixTable[45][1] = 8;
        smptr.suffixTable[46][0] = 5;
        smptr.suffixTable[46][1] = 8;
        smptr.suffixTable[47][0] = 10;
        smptr.suffixTable[47][1] = 8;
        smptr.suffixTable[48][0] = 11;
        smptr.suffixTable[48][1] = 8;
        smptr.suffixTable[49][0] = 82;
        smptr.suffixTable[49][1] = 8;
        smptr.suffixTable[50][0] = 83;
        smptr.suffixTable[50][1] = 8;
        smptr.suffixTable[51][0] = 84;
        smptr.suffixTable[51][1] = 8;
        smptr.suffixTable[52][0] = 85;
        smptr.suffixTable[52][1] = 8;
        smptr.suffixTable[53][0] = 36;
        smptr.suffixTable[53][1] = 8;
        smptr.suffixTable[54][0] = 37;
        smptr.suffixTable[54][1] = 8;
        smptr.suffixTable[55][0] = 88;
        smptr.suffixTable[55][1] = 8;
        smptr.suffixTable[56][0] = 89;
        smptr.suffixTable[56][1] = 8;
        smptr.suffixTable[57][0] = 90;
        smptr.suffixTable[57][1] = 8;
        smptr.suffixTable[58][0] = 91;
        smptr.suffixTable[58][1] = 8;
        smptr.suffixTable[59][0] = 74;
        smptr.suffixTable[59][1] = 8;
        smptr.suffixTable[60][0] = 75;
        smptr.suffixTable[60][1] = 8;
        smptr.suffixTable[61][0] = 50;
        smptr.suffixTable[61][1] = 8;
        smptr.suffixTable[62][0] = 51;
        smptr.suffixTable[62][1] = 8;
        smptr.suffixTable[63][0] = 52;
        smptr.suffixTable[63][1] = 8;
        smptr.suffixTable[64][0] = 27;
        smptr.suffixTable[64][1] = 5;
        smptr.suffixTable[128][0] = 18;
        smptr.suffixTable[128][1] = 5;
        smptr.suffixTable[192][0] = 23;
        smptr.suffixTable[192][1] = 6;
        smptr.suffixTable[256][0] = 55;
        smptr.suffixTable[256][1] = 7;
        smptr.suffixTable[320][0] = 54;
        smptr.suffixTable[320][1] = 8;
        smptr.suffixTable[384][0] = 55;
        smptr.suffixTable[384][1] = 8;
        smptr.suffixTable[448][0] = 100;
        smptr.suffixTable[448][1] = 8;
        smptr.suffixTable[512][0] = 101;
        smptr.suffixTable[512][1] = 8;
        smptr.suffixTable[576][0] = 104;
        smptr.suffixTable[576][1] = 8;
        smptr.suffixTable[640][0] = 103;
        smptr.suffixTable[640][1] = 8;
        smptr.suffixTable[704][0] = 204;
        smptr.suffixTable[704][1] = 9;
        smptr.suffixTable[768][0] = 205;
        smptr.suffixTable[768][1] = 9;
        smptr.suffixTable[832][0] = 210;
        smptr.suffixTable[832][1] = 9;
        smptr.suffixTable[896][0] = 211;
        smptr.suffixTable[896][1] = 9;
        smptr.suffixTable[960][0] = 212;
        smptr.suffixTable[960][1] = 9;
        smptr.suffixTable[1024][0] = 213;
        smptr.suffixTable[1024][1] = 9;
        smptr.suffixTable[1088][0] = 214;
        smptr.suffixTable[1088][1] = 9;
        smptr.suffixTable[1152][0] = 215;
        smptr.suffixTable[1152][1] = 9;
        smptr.suffixTable[1216][0] = 216;
        smptr.suffixTable[1216][1] = 9;
        smptr.suffixTable[1280][0] = 217;
        smptr.suffixTable[1280][1] = 9;
        smptr.suffixTable[1344][0] = 218;
        smptr.suffixTable[1344][1] = 9;
        smptr.suffixTable[1408][0] = 219;
        smptr.suffixTable[1408][1] = 9;
        smptr.suffixTable[1472][0] = 152;
        smptr.suffixTable[1472][1] = 9;
        smptr.suffixTable[1536][0] = 153;
        smptr.suffixTable[1536][1] = 9;
        smptr.suffixTable[1600][0] = 154;
        smptr.suffixTable[1600][1] = 9;
        smptr.suffixTable[1664][0] = 24;
        smptr.suffixTable[1664][1] = 6;
        smptr.suffixTable[1728][0] = 155;
        smptr.suffixTable[1728][1] = 9;
        smptr.suffixTable[1792][0] = 8;
        smptr.suffixTable[1792][1] = 11;
        smptr.suffixTable[1856][0] = 12;
        smptr.suffixTable[1856][1] = 11;
        smptr.suffixTable[1920][0] = 13;
        smptr.suffixTable[1920][1] = 11;
        smptr.suffixTable[1984][0] = 18;
        smptr.suffixTable[1984][1] = 12;
        smptr.suffixTable[2048][0] = 19;
        smptr.suffixTable[2048][1] = 12;
        smptr.suffixTable[2112][0] = 20;
        smptr.suffixTable[2112][1] = 12;
        smptr.suffixTable[2176][0] = 21;
        smptr.suffixTable[2176][1] = 12;
        smptr.suffixTable[2240][0] = 22;
        smptr.suffixTable[2240][1] = 12;
        smptr.suffixTable[2304][0] = 23;
        smptr.suffixTable[2304][1] = 12;
        smptr.suffixTable[2368][0] = 28;
        smptr.suffixTable[2368][1] = 12;
        smptr.suffixTable[2432][0] = 29;
        smptr.suffixTable[2432][1] = 12;
        smptr.suffixTable[2496][0] = 30;
        smptr.suffixTable[2496][1] = 12;
        smptr.suffixTable[2560][0] = 31;
        smptr.suffixTable[2560][1] = 12;
    }

    /**
     * Fills rvrsa with the bit mirror of every byte value; rvrsa must already hold 256 entries.
     */
    private static void initReverseTable() {
        for (int i = 0; i != 256; i++) {
            rvrsa[i] = reverseBits(i);
        }

    }

    /**
     * Mirrors the 8 bits of value: bit 0 goes to bit 7, bit 1 to bit 6, and so on. 0x03 becomes
     * 0xC0, and 0x81 maps to itself.
     */
    private static int reverseBits(int value) {
        value = value << 7 & 0x80 | value << 5 & 0x40 | value << 3 & 0x20 | value << 1 & 0x10
                | value >> 7 & 1 | value >> 5 & 2 | value >> 3 & 4 | value >> 1 & 8;
        return value &= 0xff;
    }

    /** Follows the IFD chain to its end, links a new IFD at the end of the file and returns its offset. */
    static int findIfdOffset(StreamBuffer buf, int offset) {
        // Each IFD at offset holds a 2-byte count n, then n 12-byte entries, then the 4-byte offset
        // of the next IFD at offset + 2 + 12n. An IFD at 8 with 18 entries keeps its link at 226.
        do {
            buf.seek(offset, 0);
            short entryCount = DibRunCodec.swapShort(buf.readShort());
            buf.seek(SIZEOF_IFD * entryCount + offset + 2, 0);
            offset = buf.readInt();
            // A full link read leaves buf.stat at 4; a shorter read, as at the end of a truncated
            // file, gives -3.
            if (buf.stat != 4) {
                return -3;
            }
            offset = DibRunCodec.swapInt(offset);
        } while (offset != 0);
        // Steps back over the zero link just read so it is overwritten in place with the new IFD's
        // offset, the current stream length; a 5000-byte file gets its last link set to 5000.
        buf.seek(-4, 1);
        int newOffset = buf.length();
        buf.writeInt(DibRunCodec.swapInt(newOffset));
        // Moves to the end of the stream, where the caller writes the new IFD.
        buf.seek(0, 2);
        return newOffset;
    }

    /**
     * Two-dimensional coding of each row against the row above. referenceChanges holds the
     * reference row's colour changes and currentChanges the current row's. color is 0 at each row
     * start, and b1Index and a1Index index b1 and a1.
     */
    static int encodeG4Rows(StreamBuffer buf, Dib dib, Snowbnd snowbnd, int reverse, int mode) {
        int status = 0;
        int currentSize = 0;
        int width = dib.header.biWidth;
        int height = dib.header.biHeight;
        int alignedRowBytes = DibRunCodec.alignRowBytes(dib.header.biWidth, dib.header.biBitCount);
        // The 100 spare bytes let buildRunLengths read past the last data byte while it finishes
        // the final run.
        byte[] row = new byte[alignedRowBytes + 100];
        if (row == null) {
            return -1;
        }
        byte[] referenceRow = new byte[alignedRowBytes + 100];
        if (referenceRow == null) {
            return -1;
        }
        // Each change list gets 5 * width + 400 ints, far more than a row's changes plus index 0
        // and the six sentinels need.
        int[] referenceChanges = new int[width * 5 + 400];
        if (referenceChanges == null) {
            return -1;
        }
        int[] currentChanges = new int[width * 5 + 400];
        if (currentChanges == null) {
            return -1;
        }
        initCodeTables();
        rvrsa = new int[256];
        // With reverse = 1 every output byte is bit-reversed; otherwise bytes pass through
        // unchanged.
        if (reverse != 1) {
            for (int index = 0; index != 256; index++) {
                rvrsa[index] = index;
            }

        } else {
            initReverseTable();
        }
        for (int index = 0; index < 5000; index++) {
            wrbuff[index] = 0;
        }

        // Coding starts at bit 15 of word 0; a0 is the pixel position coded up to, and color is
        // flipped as a0 crosses colour changes.
        bptr = 16;
        buffptr = 0;
        int a0 = 0;
        int color = 0;
        int line = 0;
        // the imaginary reference line above the first row is all white
        for (int index = 0; index < alignedRowBytes + 1; index++) {
            referenceRow[index] = -1;
        }

        // The all-ones reference row yields its first change at width, then the sentinels; for
        // width 16 the list is 0, 16, 16, 16, 18, 18, 18.
        buildRunLengths(referenceRow, referenceChanges, width);
        // With biCompression 99 the raster call fills currentChanges with change positions itself.
        // Its positive return is the used size in bytes, the same unit buildRunLengths returns.
        if (dib.header.biCompression != 99) {
            // The row's changes come from buildRunLengths, and their byte size is kept for the
            // copy into referenceChanges when the row ends.
            status = snowbnd.get_save_raster(row, line, alignedRowBytes);
            currentSize = buildRunLengths(row, currentChanges, width);
        } else {
            status = snowbnd.get_save_raster(currentChanges, line, alignedRowBytes);
            if (status > 0) {
                currentSize = status;
            }
        }
        if (status < 0) {
            return status;
        }
        // Index 0 holds 0, so both indexes start at 1, the first real change.
        int b1Index = 1;
        int a1Index = 1;
        while (line < height) {
            // b1Index is advanced here; several branches below step it back again.
            int b1 = referenceChanges[b1Index++];
            int b2 = referenceChanges[b1Index];
            int a1 = currentChanges[a1Index];
            // If b2 lies left of a1, pass mode is used. Otherwise an a1 within 3 of b1 gets a
            // vertical code, and anything further away uses horizontal mode.
            if (b2 < a1 && b2 >= b1) {
                // pass mode
                b1Index--;
                // Writes the 4 bits 0001 and moves a0 to b2 while a1 stays where it is.
                adjust = 4;
                putBits(1);
                // This flip and the one after the branches cancel, so a0 keeps its colour across a
                // pass.
                color ^= 1;
                a0 = b2;
            } else if (b1 == a1) {
                // a1 directly under b1 is coded as the single bit 1.
                adjust = 1;
                putBits(1);
                a0 = a1;
                a1Index++;
            } else if (b1 == a1 - 1) {
                // a1 one, two or three pixels right of b1 is coded 011, 000011 or 0000011.
                adjust = 3;
                putBits(3);
                a0 = a1;
                a1Index++;
            } else if (b1 == a1 - 2) {
                adjust = 6;
                putBits(3);
                a0 = a1;
                a1Index++;
            } else if (b1 == a1 - 3) {
                adjust = 7;
                putBits(3);
                a0 = a1;
                a1Index++;
            } else if (b1 == a1 + 1) {
                // a1 one, two or three pixels left of b1 is coded 010, 000010 or 0000010.
                adjust = 3;
                putBits(2);
                a0 = a1;
                a1Index++;
            } else if (b1 == a1 + 2) {
                adjust = 6;
                putBits(2);
                a0 = a1;
                b1Index -= 2;
                a1Index++;
            } else if (b1 == a1 + 3) {
                adjust = 7;
                putBits(2);
                a0 = a1;
                b1Index -= 2;
                a1Index++;
            } else {
                // horizontal mode: two run lengths coded one-dimensionally
                adjust = 3;
                // Writes the prefix 001, then the run a0 to a1 in color and the run a1 to a2 in
                // the other colour, each as make-up codes followed by one terminating code.
                putBits(1);
                int runLength = a1 - a0;
                // Clipping stops a run at width when the change lies beyond it, as the sentinels
                // at width + 2 do.
                if (a0 + runLength > width) {
                    runLength = width - a0;
                }
                for (a0 += runLength; runLength >= 64; ) {
                    // Make-up lengths are multiples of 64 capped at 2560: a run of 3000 is coded
                    // as 2560, then 384, then a terminating 56.
                    int makeUp = runLength & 0xffffffc0;
                    if (makeUp > 2560) {
                        makeUp = 2560;
                    }
                    int code = lookupCode(makeUp, color);
                    putBits(code);
                    runLength -= makeUp;
                }

                // The loop leaves the run below 64, so the terminating code is always written,
                // even for length 0.
                runLength &= 0x3f;
                int code = lookupCode(runLength, color);
                putBits(code);
                // Switches to the second run's colour; with the flip after the branches, a0 ends
                // at a2 with its starting colour.
                color ^= 1;
                a1Index++;
                // The second run, a1 to a2, is in the other colour. a1Index ends two entries past
                // a1, at the next a1.
                runLength = currentChanges[a1Index++] - a0;
                if (a0 + runLength > width) {
                    runLength = width - a0;
                }
                for (a0 += runLength; runLength >= 64; ) {
                    int makeUp = runLength & 0xffffffc0;
                    if (makeUp > 2560) {
                        makeUp = 2560;
                    }
                    code = lookupCode(makeUp, color);
                    putBits(code);
                    runLength -= makeUp;
                }

                runLength &= 0x3f;
                code = lookupCode(runLength, color);
                putBits(code);
                // Undoes the b1Index increment from the top of the loop, so the search below
                // starts from b1.
                b1Index--;
            }
            // Once a0 reaches width the row is done: the reference list takes this row's changes
            // and the next row is read.
            if (a0 >= width) {
                // Flushing only at row ends, after 2000 words, with mode 4 writes whole words and
                // carries the partial one, so codes continue across rows without padding.
                if (buffptr >= 2000) {
                    status = flushBuffer(buf, mode, 0);
                    if (status < 0) {
                        return -9;
                    }
                }
                // currentSize is a size in bytes, so currentSize / 4 ints are copied, and the
                // current row becomes the reference row.
                for (int index = 0; index < currentSize / 4; index++) {
                    referenceChanges[index] = currentChanges[index];
                }

                line++;
                a0 = 0;
                color = 0;
                b1Index = 1;
                a1Index = 1;
                if (line < height) {
                    if (dib.header.biCompression != 99) {
                        status = snowbnd.get_save_raster(row, line, alignedRowBytes);
                        currentSize = buildRunLengths(row, currentChanges, width);
                    } else {
                        status = snowbnd.get_save_raster(currentChanges, line, alignedRowBytes);
                        if (status > 0) {
                            currentSize = status;
                        }
                    }
                    if (status < 0) {
                        return status;
                    }
                }
                continue;
            }
            // Vertical codes reach this flip once, as a0 moves to a1, where the colour changes.
            color ^= 1;
            // The first loop lifts b1Index back to 1 or more after the steps back; the second
            // moves two changes at a time to the first reference change past a0, staying on
            // changes of the same kind as the list alternates.
            for (; b1Index < 1; b1Index += 2) {
            }
            for (; referenceChanges[b1Index] <= a0; b1Index += 2) {
            }
        }
        // Four 12-bit codes of eleven zeros and a 1 end the image, and the last flush also writes
        // the partly filled word.
        adjust = 12;
        putBits(1);
        adjust = 12;
        putBits(1);
        adjust = 12;
        putBits(1);
        adjust = 12;
        putBits(1);
        status = flushBuffer(buf, mode, 1);
        return status < 0 ? -9 : 0;
    }

    /**
     * One-dimensional coding: each row is a series of runs that alternate colour, starting with
     * colour 0. With mode 3 every row begins on a fresh 16-bit word holding 15 zero bits and a 1,
     * so each EOL ends on a byte boundary.
     */
    private static int encodeG3Rows(StreamBuffer buf, Dib dib, Snowbnd snowbnd, int reverse, int mode) {
        int alignedRowBytes = DibRunCodec.alignRowBytes(dib.header.biWidth, dib.header.biBitCount);
        int rowBytes = (dib.header.biWidth * dib.header.biBitCount + 7) / 8;
        // The spare 200 bytes leave room for the padded raster write and the sentinel at index
        // rowBytes.
        byte[] row = new byte[rowBytes + 200];
        if (row == null) {
            return -1;
        }
        initCodeTables();
        rvrsa = new int[256];
        // Bit reversal is used only for mode 3 with reverse 1. The identity values are stored as
        // signed bytes, and the byte cast in flushBuffer turns them back into the same bytes.
        if (mode != 3 || reverse != 1) {
            for (int index = 0; index != 256; index++) {
                rvrsa[index] = (byte) index;
            }

        } else {
            initReverseTable();
        }
        for (int index = 0; index < 5000; index++) {
            wrbuff[index] = 0;
        }

        bptr = 16;
        buffptr = 0;
        // Mode 3 leaves word 0 zero and writes 0x0001 into word 1, so the strip opens with 31 zero
        // bits and a 1, and coding continues at word 2.
        if (mode == 3) {
            buffptr++;
            bptr = 16;
            adjust = 16;
            putBits(1);
        }
        int width = dib.header.biWidth;
        int pos = 0;
        int color = 0;
        int line = 0;
        for (int index = 0; index < rowBytes; index++) {
            row[index] = -1;
        }

        int status = snowbnd.get_save_raster(row, line, alignedRowBytes);
        if (status < 0) {
            return status;
        }
        // sentinel byte after the row so the run scan stops at the end
        row[rowBytes] = -86;
        while (line < dib.header.biHeight) {
            // A color 0 run counts 1 bits and a color 1 run counts 0 bits, starting at pos.
            int runLength = findRunLength(row, pos, color);
            // The sentinel can carry the scan past the width, so the run is clipped to end exactly
            // at width.
            if (pos + runLength > width) {
                runLength = width - pos;
            }
            // pos moves by the clipped length, so the next run starts exactly where this one
            // ended.
            pos += runLength;
            for (; runLength >= 64; ) {
                int makeUp = runLength & 0xffc0;
                if (makeUp > 2560) {
                    makeUp = 2560;
                }
                int code = lookupCode(makeUp, color);
                putBits(code);
                runLength -= makeUp;
            }

            runLength &= 0x3f;
            int code = lookupCode(runLength, color);
            putBits(code);
            color ^= 1;
            if (pos >= width) {
                // At a row end mode 3 skips the rest of the current word, leaving it zero-padded,
                // and writes a 0x0001 word as the EOL, so every EOL ends on a word boundary.
                if (mode == 3) {
                    if (line < dib.header.biHeight - 1) {
                        buffptr++;
                        bptr = 16;
                        adjust = 16;
                        putBits(1);
                    } else {
                        // After the last row five such EOL words are written, with a skipped zero
                        // word between each pair, then one more zero word.
                        buffptr++;
                        bptr = 16;
                        adjust = 16;
                        putBits(1);
                        buffptr++;
                        bptr = 16;
                        adjust = 16;
                        putBits(1);
                        buffptr++;
                        bptr = 16;
                        adjust = 16;
                        putBits(1);
                        buffptr++;
                        bptr = 16;
                        adjust = 16;
                        putBits(1);
                        buffptr++;
                        bptr = 16;
                        adjust = 16;
                        putBits(1);
                        adjust = 16;
                        putBits(0);
                    }
                }
                // In mode 3 the flush writes every word before buffptr, ending with the EOL, and
                // restarts at word 0 with 16 bits free.
                status = flushBuffer(buf, mode, 0);
                if (status < 0) {
                    return -9;
                }
                // Clears the first 1000 words so putBits can OR the next row into zeroed words.
                for (int index = 0; index < 1000; index++) {
                    wrbuff[index] = 0;
                }

                line++;
                pos = 0;
                color = 0;
                if (line < dib.header.biHeight) {
                    status = snowbnd.get_save_raster(row, line, alignedRowBytes);
                    if (status < 0) {
                        return status;
                    }
                    // The raster call writes alignedRowBytes padded bytes, which can overwrite index
                    // rowBytes, so the sentinel is set again.
                    row[rowBytes] = -86;
                }
            }
        }
        return 0;
    }

    /** Returns 1 when the palette is not a plain grey ramp, 0 otherwise. */
    private static int needsPalette(Dib dib) {
        if (dib.header.biBitCount == 24) {
            return 1;
        }
        int index = 0;
        // An 8-bit entry counts as grey when its three components agree and its level is at most
        // its index plus 128; entry 0 may be anything from 0 to 128.
        if (dib.header.biBitCount == 8) {
            int level = 0;
            while (index != 1 << dib.header.biBitCount) {
                if (dib.pRgb[index].rgbBlue != dib.pRgb[index].rgbGreen) {
                    return 1;
                }
                if (dib.pRgb[index].rgbBlue != dib.pRgb[index].rgbRed) {
                    return 1;
                }
                if (dib.pRgb[index].rgbGreen != dib.pRgb[index].rgbRed) {
                    return 1;
                }
                if (dib.pRgb[index].rgbGreen > level + 128) {
                    return 1;
                }
                level++;
                index++;
            }
        } else {
            // Other depths need the exact ramp 17 * index: for 4 bits the 16 entries run 0, 17,
            // ..., 255, so index 5 must be 85.
            for (int gray = 0; index != 1 << dib.header.biBitCount; ) {
                if (dib.pRgb[index].rgbBlue != gray || dib.pRgb[index].rgbRed != gray
                        || dib.pRgb[index].rgbGreen != gray) {
                    return 1;
                }
                index++;
                gray += 17;
            }

        }
        return 0;
    }

    /**
     * Fills {@code changes} with the colour change positions of a 1-bit row; returns the used size
     * in bytes.
     */
    private static int buildRunLengths(byte[] row, int[] changes, int width) {
        // Entries start at index 1; changes[0] is set to 0 at the end.
        int count = 1;
        int pos = 0;
        // Each pass measures one run, starting with 1 bits (color -1) and alternating. Whole bytes
        // equal to color are skipped eight bits at a time, then tiff_run_white counts the leading
        // ones of the remaining bits, which are inverted first for a run of 0 bits.
        for (byte color = -1; pos < width; color ^= 0xff) {
            while (row[pos >> 3] == color && pos < width) {
                pos += 8;
            }
            if (color == 0) {
                pos += tiff_run_white[(row[pos >> 3] ^ 0xffffffff) << (pos & 7) & 0xff];
            } else {
                pos += tiff_run_white[row[pos >> 3] << (pos & 7) & 0xff];
            }
            // A run that starts mid-byte and fills that byte to its end continues into the next
            // byte, so the skip and the partial count run a second time.
            while (row[pos >> 3] == color && pos < width) {
                pos += 8;
            }
            if (color == 0) {
                pos += tiff_run_white[(row[pos >> 3] ^ 0xffffffff) << (pos & 7) & 0xff];
            } else {
                pos += tiff_run_white[row[pos >> 3] << (pos & 7) & 0xff];
            }
            // Example: width 8 and the byte 0xF0 give the changes 4 and 8, four 1 bits and then
            // four 0 bits up to the width.
            changes[count++] = pos;
        }

        // A last run that counted padding bits past width is dropped, and width itself is added
        // next.
        if (pos > width) {
            count--;
        }
        // Three entries at width and three at width + 2 close the list, so lookups of b1, b2 and
        // a2 near the row end read defined values.
        changes[count++] = width;
        changes[count++] = width;
        changes[count++] = width;
        changes[count++] = width + 2;
        changes[count++] = width + 2;
        changes[count++] = width + 2;
        // Returns the used size in bytes (entries times 4). Entries start at index 1, and
        // changes[0] is 0.
        int size = count << 2;
        changes[0] = 0;
        return size;
    }

    /**
     * Length of the next white-then-black (color 0) or black-then-white run starting at bit
     * {@code start}.
     */
    private static int findRunLength(byte[] row, int start, int color) {
        // Bits are read from the most significant end, and mask selects bit start.
        int byteIndex = start >> 3;
        // Example: start 10 gives byteIndex 1 and mask 128 >> 2 = 32, the third bit from the top
        // of byte 1.
        int mask = 128 >> (start & 7);
        int pos = start;
        // For color 0 the first loop skips 0 bits and the second counts 1 bits; color 1 does the
        // reverse. As runs alternate, the first loop normally skips nothing, since the previous
        // run stopped on the first bit of the other value.
        if (color == 0) {
            // A row starting with a 0 bit has a color 0 run of length 0; without this return the
            // first loop would count those 0 bits into the run.
            if (start == 0 && (mask & row[0]) == 0) {
                return 0;
            }
            while ((mask & row[byteIndex]) == 0) {
                pos++;
                mask >>= 1;
                if (mask == 0) {
                    mask = 128;
                    byteIndex++;
                }
            }
            while ((mask & row[byteIndex]) != 0) {
                pos++;
                mask >>= 1;
                if (mask == 0) {
                    mask = 128;
                    byteIndex++;
                }
            }
            return pos - start;
        }
        while ((mask & row[byteIndex]) != 0) {
            pos++;
            mask >>= 1;
            if (mask == 0) {
                mask = 128;
                byteIndex++;
            }
        }
        while ((mask & row[byteIndex]) == 0) {
            pos++;
            mask >>= 1;
            if (mask == 0) {
                mask = 128;
                byteIndex++;
            }
        }
        return pos - start;
    }

    /** Maps a rotation in degrees to the TIFF orientation value; other values are used as given. */
    static int setSaveOrientation(int angle) {
        int orientation;
        if (angle == 0) {
            orientation = 1;
        } else if (angle == 90) {
            orientation = 6;
        } else if (angle == 180) {
            orientation = 3;
        } else if (angle == 270) {
            orientation = 8;
        } else {
            orientation = angle;
        }
        // The value reaches a file only through the orientation entry of later writeIfdTags calls;
        // the method always returns 0.
        save_orientation = orientation;
        return 0;
    }

    /**
     * Orientation written by writeIfdTags; 1 until setSaveOrientation stores another value, which
     * then applies to every later write.
     */
    static int save_orientation = 1;
    /**
     * Code tables rebuilt by initCodeTables at the start of each fax encode and read by
     * lookupCode.
     */
    static CodeTables smptr;
    /**
     * Leading-one counts for each byte value, filled by the static block below and read by
     * buildRunLengths.
     */
    static int tiff_run_white[];

    // number of leading one bits in each byte value
    static {
        // Bytes below 128 start with a 0 bit and keep the default 0; 0xC0 to 0xDF give 2, and 0xFF
        // gives 8.
        int ai[] = new int[256];
        ai[128] = 1;
        ai[129] = 1;
        ai[130] = 1;
        ai[131] = 1;
        ai[132] = 1;
        ai[133] = 1;
        ai[134] = 1;
        ai[135] = 1;
        ai[136] = 1;
        ai[137] = 1;
        ai[138] = 1;
        ai[139] = 1;
        ai[140] = 1;
        ai[141] = 1;
        ai[142] = 1;
        ai[143] = 1;
        ai[144] = 1;
        ai[145] = 1;
        ai[146] = 1;
        ai[147] = 1;
        ai[148] = 1;
        ai[149] = 1;
        ai[150] = 1;
        ai[151] = 1;
        ai[152] = 1;
        ai[153] = 1;
        ai[154] = 1;
        ai[155] = 1;
        ai[156] = 1;
        ai[157] = 1;
        ai[158] = 1;
        ai[159] = 1;
        ai[160] = 1;
        ai[161] = 1;
        ai[162] = 1;
        ai[163] = 1;
        ai[164] = 1;
        ai[165] = 1;
        ai[166] = 1;
        ai[167] = 1;
        ai[168] = 1;
        ai[169] = 1;
        ai[170] = 1;
        ai[171] = 1;
        ai[172] = 1;
        ai[173] = 1;
        ai[174] = 1;
        ai[175] = 1;
        ai[176] = 1;
        ai[177] = 1;
        ai[178] = 1;
        ai[179] = 1;
        ai[180] = 1;
        ai[181] = 1;
        ai[182] = 1;
        ai[183] = 1;
        ai[184] = 1;
        ai[185] = 1;
        ai[186] = 1;
        ai[187] = 1;
        ai[188] = 1;
        ai[189] = 1;
        ai[190] = 1;
        ai[191] = 1;
        ai[192] = 2;
        ai[193] = 2;
        ai[194] = 2;
        ai[195] = 2;
        ai[196] = 2;
        ai[197] = 2;
        ai[198] = 2;
        ai[199] = 2;
        ai[200] = 2;
        ai[201] = 2;
        ai[202] = 2;
        ai[203] = 2;
        ai[204] = 2;
        ai[205] = 2;
        ai[206] = 2;
        ai[207] = 2;
        ai[208] = 2;
        ai[209] = 2;
        ai[210] = 2;
        ai[211] = 2;
        ai[212] = 2;
        ai[213] = 2;
        ai[214] = 2;
        ai[215] = 2;
        ai[216] = 2;
        ai[217] = 2;
        ai[218] = 2;
        ai[219] = 2;
        ai[220] = 2;
        ai[221] = 2;
        ai[222] = 2;
        ai[223] = 2;
        ai[224] = 3;
        ai[225] = 3;
        ai[226] = 3;
        ai[227] = 3;
        ai[228] = 3;
        ai[229] = 3;
        ai[230] = 3;
        ai[231] = 3;
        ai[232] = 3;
        ai[233] = 3;
        ai[234] = 3;
        ai[235] = 3;
        ai[236] = 3;
        ai[237] = 3;
        ai[238] = 3;
        ai[239] = 3;
        ai[240] = 4;
        ai[241] = 4;
        ai[242] = 4;
        ai[243] = 4;
        ai[244] = 4;
        ai[245] = 4;
        ai[246] = 4;
        ai[247] = 4;
        ai[248] = 5;
        ai[249] = 5;
        ai[250] = 5;
        ai[251] = 5;
        ai[252] = 6;
        ai[253] = 6;
        ai[254] = 7;
        ai[255] = 8;
        tiff_run_white = ai;
    }
}
