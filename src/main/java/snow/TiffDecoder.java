/*
 * Decodes one image of a TIFF file held in a StreamBuffer and writes it, row by row, through a
 * Snowbnd writer as a bitmap with a Dib header and palette. decodeTiff reads the header, walks the
 * chain of IFDs to the requested one, parses its tags into the static ImageParams, installs the
 * Dib header, then calls a strip decoder chosen by the compression tag. Each decoder hands every
 * decoded row to emitRow, which inverts, undoes the predictor, reorders or converts the color
 * samples and calls writeRow. With separate color planes, emitRow appends rows to a temporary file
 * instead, and decodeTiff reads them back and interleaves them. The helpers share state through
 * static fields (tiffstruct, offset_tag, byte_order, tiff_offset, xlat_buff, plane_fh), so they
 * depend on decodeTiff having set those first; countIfds walks the same chain only to count
 * images.
 */
package snow;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

/**
 * All state is static, so only one image is decoded at a time, and a later call overwrites the
 * parameters, tag and buffers left by the previous one.
 */
final class TiffDecoder {

  public static final int TIFF_STRIP_SIZE = 8000;

  // Data type defines

  public static final int INTEL = 0x4949;
  /**
   * Byte-order marks from the first two header bytes. Each mark is one byte repeated, so it
   * compares equal whichever way readShort orders the two bytes; with MOTOROLA every multi-byte
   * field is used as read, and with anything else it is byte-swapped.
   */
  public static final int MOTOROLA = 0x4d4d;
  /**
   * Field types found in an IFD entry's type word; readEntryValue and swapEntryFields switch on
   * these, and an entry of any other type reads as 0 and keeps its value field unswapped.
   */
  public static final int TIFF_DATA_BYTE = 0x1;
  public static final int TIFF_DATA_POINTER = 0x2;
  public static final int TIFF_DATA_INT = 3;
  public static final int TIFF_DATA_LONG = 4;
  public static final int TIFF_DATA_RATIONAL = 5;
  /**
   * Compression codes; decodeTiff dispatches NONE, PACK, LZW, JPEG and the four fax codes and
   * returns -27 for every other code. GIII2D never comes straight from the file: readIfdTags sets
   * it in place of GIIIP when GROUP_3_OPTIONS has bit 0 set.
   */
  public static final int TIFF_COMP_NONE = 1;
  public static final int TIFF_COMP_GIII = 2;
  public static final int TIFF_COMP_GIIIP = 3;
  public static final int TIFF_COMP_GIII2D = 45;
  public static final int TIFF_COMP_G4 = 4;
  public static final int TIFF_COMP_LZW = 5;
  public static final int TIFF_COMP_PACK = 32773;
  public static final int TIFF_COMP_JPEG = 6;
  public static final int TIFF_COMP_JPEG_GRAY = 7;
  public static final int TIFF_COMP_ABIC = 32010;
  public static final int TIFF_COMP_ABIC_BW = 32008;
  public static final int TIFF_COMP_G4_FO = 4000;
  public static final int TIFF_COMP_JBIG = 34661;
  public static final int TIFF_COMP_ALPHA = 200;
  public static final int IOCA_G4 = 33;
  public static final int MODCA_IOCA_G4 = 34;
  /**
   * Photometric values; emitRow inverts rows when photometric is 0 and picks its color conversion
   * from CMYK, YCC and CIELAB.
   */
  public static final int TIFF_PHOTO_WHITE_IS0 = 0x00;
  public static final int TIFF_PHOTO_WHITE_IS1 = 0x01;
  public static final int TIFF_PHOTO_RGB = 0x02;
  public static final int TIFF_PHOTO_PALETTE = 0x03;
  public static final int TIFF_PHOTO_TRANSP = 0x04;
  public static final int TIFF_PHOTO_CMYK = 0x05;
  public static final int TIFF_PHOTO_YCC = 0x06;
  public static final int TIFF_PHOTO_CIELAB = 8;
  public static final int G4_V0 = 0x00;
  public static final int G4_VR1 = 0x01;
  public static final int G4_VR2 = 0x02;
  public static final int G4_VR3 = 0x03;
  public static final int G4_VL1 = -1;
  public static final int G4_VL2 = -2;
  public static final int G4_VL3 = -3;
  public static final int G4_H = 4;
  public static final int G4_P = 5;
  public static final int G4_P_CODE = 0x01;
  public static final int G4_H_CODE = 0x01;
  public static final int G4_V0_CODE = 0x01;
  public static final int G4_VR1_CODE = 0x03;
  public static final int G4_VL1_CODE = 0x02;
  public static final int G4_VR2_CODE = 0x03;
  public static final int G4_VL2_CODE = 0x02;
  public static final int G4_VR3_CODE = 0x03;
  public static final int G4_VL3_CODE = 0x02;

  // TIFF tag constants

  public static final int NEW_SUBFILE_TYPE = 0xfe;
  /**
   * Tag numbers matched by readIfdTags; a tag absent from its switch is still read through
   * readEntryValue and then ignored.
   */
  public static final int SUBFILE_TYPE = 0xff;
  public static final int IMAGE_WIDTH = 0x100;
  public static final int IMAGE_LENGTH = 0x101;
  public static final int BITS_PER_SAMPLE = 0x102;
  public static final int COMPRESSION = 0x103;
  public static final int PHOTOMETRIC_INTERPRETATION = 0x106;
  public static final int THRESHOLDING = 0x107;
  public static final int CELL_WIDTH = 0x108;
  public static final int CELL_LENGTH = 0x109;
  public static final int FILL_ORDER = 0x10a;
  public static final int DOCUMENT_NAME = 0x10d;
  public static final int IMAGE_DESCRIPTION = 0x10e;
  public static final int MAKE = 0x10f;
  public static final int MODEL = 0x110;
  public static final int STRIP_OFFSETS = 0x111;
  public static final int ORIENTATION = 0x112;
  public static final int SAMPLES_PER_PIXEL = 0x115;
  public static final int ROWS_PER_STRIP = 0x116;
  public static final int STRIP_BYTE_COUNTS = 0x117;
  public static final int MIN_SAMPLE_VALUE = 0x118;
  public static final int MAX_SAMPLE_VALUE = 0x119;
  public static final int X_RESOLUTION = 0x11a;
  public static final int Y_RESOLUTION = 0x11b;
  public static final int PLANAR_CONFIGURATION = 0x11c;
  public static final int PAGE_NAME = 0x11d;
  public static final int X_POSITION = 0x11e;
  public static final int Y_POSITION = 0x11f;
  public static final int FREE_OFFSETS = 0x120;
  public static final int FREE_BYTE_COUNTS = 0x121;
  public static final int GRAY_RESPONSE_UNIT = 0x122;
  public static final int GRAY_RESPONSE_CURVE = 0x123;
  public static final int GROUP_3_OPTIONS = 0x124;
  public static final int GROUP_4_OPTIONS = 0x125;
  public static final int RESOLUTION_UNIT = 0x128;
  public static final int PAGE_NUMBER = 0x129;
  public static final int COLOR_RESPONSE_CURVE = 0x12d;
  public static final int SOFTWARE = 0x131;
  public static final int DATE_TIME = 0x132;
  public static final int ARTIST = 0x13b;
  public static final int HOST_COMPUTOR = 0x13c;
  public static final int PREDICTOR = 0x13d;
  public static final int WHITE_POINT = 0x13e;
  public static final int PRIMARY_CHROMATICITIES = 0x13f;
  public static final int COLOR_MAP = 0x140;
  public static final int IMAGE_TILE_WIDTH = 0x142;
  public static final int IMAGE_TILE_LENGTH = 0x143;
  public static final int TILE_OFFSETS = 0x144;
  public static final int JPEG_INTERCHANGE_FORMAT = 0x201;
  public static final int JPEG_RESTART_INVERVAL = 0x203;
  public static final int JPEG_QTABLES = 0x207;
  public static final int JPEG_DCTABLES = 0x208;
  public static final int JPEG_ACTABLES = 0x209;
  public static final int JPEG_YCBDECIMATE = 0x212;

  public static final double common_color_gamma = 1.8;

  /**
   * Temporary file used only when planarConfig is 2; emitRow appends each plane row to it in
   * decode order, so it holds the whole first plane, then the second, and so on, and decodeTiff
   * reads rows back by position.
   */
  static RandomAccessFile plane_fh;
  /**
   * Byte order of the current file, copied from the header once the first IFD's entry count passes
   * its range check; emitRow, readColorMap and seekStripOffset read it instead of taking it as a
   * parameter.
   */
  static short byte_order;
  /**
   * The STRIP_OFFSETS or TILE_OFFSETS entry of the last IFD parsed. It is the same ScanState
   * object held in the entries array, already swapped to host order, and seekStripOffset reads its
   * type, count and value to find every strip.
   */
  static ScanState offset_tag;
  static int offset_data[];
  /**
   * Stream position of the TIFF header; every offset stored in the file is relative to it, so it
   * is added before each seek, which lets a TIFF start anywhere inside the stream.
   */
  static int tiff_offset;
  /**
   * Parameters of the IFD being decoded; emitRow and seekStripOffset read this field rather than
   * the ImageParams handed to the decoders, which is the same object during a decode.
   */
  static ImageParams tiffstruct;
  /**
   * Table that replaces each nibble of a byte by 15 minus that nibble, built when a
   * PHOTOMETRIC_INTERPRETATION tag is parsed; for example 0x3A maps to 0xC5. emitRow uses it to
   * invert 4-bit rows.
   */
  static byte xlat_buff[];

  /**
   * Decodes one image and returns 0 or a negative status. With the top bit of ifd_offset set, the
   * header is at the current stream position and the low 16 bits give the zero-based IFD to
   * decode; otherwise the remaining bits give the header position and the first IFD is used. For
   * example 0x80000002 reads IFDs 0, 1 and 2 and leaves tiffstruct holding the third. The header
   * must be installed with set_header before any decoder writes rows.
   */
  static final int decodeTiff(int ifd_offset, Snowbnd snow_fh, StreamBuffer stream) {
    int numifds;
    int status;
    int i;
    short n;
    int k;

    ScanState entries[];
    Dims header = new Dims();

    tiffstruct = new ImageParams();

    offset_data = null;

    // Look for ifd_offset

    if ((ifd_offset & 0x80000000) != 0) {
      numifds = ifd_offset & 0xffff;
      // seek(0, 1) is used only for its return value, taken here as the current stream position.
      tiff_offset = stream.seek(0, 1);
    } else {
      tiff_offset = ifd_offset & 0x7fffffff;
      numifds = 0;
    }

    stream.seek(tiff_offset, 0);

    // Read the file header

    header.byteOrder = stream.readShort();
    header.version = stream.readShort();
    int storedOffset = stream.readInt();
    header.ifdOffset = (header.byteOrder == MOTOROLA) ? storedOffset : DibRunCodec.swapInt(storedOffset);

    // The mark is checked only after the first offset has been read, since all three header fields
    // are read in one sequence.
    if (header.byteOrder != MOTOROLA && header.byteOrder != INTEL)
      return (-7);

    stream.seek(header.ifdOffset + tiff_offset, 0);

    // An IFD starts with a 16-bit entry count; a count outside 0 to 550 rejects the file with -3
    // before anything is allocated.
    n = stream.readShort();
    n = (header.byteOrder == MOTOROLA) ? n : (short) (n >> 8 & 0xff | n << 8);

    if (n < 0 || n > 550)
      return (-3);

    byte_order = header.byteOrder;

    // One entries array is reused for every IFD in the chain. Later IFDs pass only with at most
    // 300 entries, and the first with at most 550, so max(n, 300) plus slack always holds any IFD
    // that gets read.
    entries = new ScanState[Math.max(n, 300) + 20];

    for (i = 0; i < entries.length; i++) {
      entries[i] = new ScanState();
      if (entries[i] == null)
        return (-1);
    }

    i = 0;

    // The next-IFD offset is stored right after the last 12-byte entry, so it has to be read
    // before swapEntryFields and readIfdTags, because readIfdTags seeks elsewhere in the stream.
    do {
      readEntries(stream, entries, n);

      header.ifdOffset = stream.readInt();
      header.ifdOffset = (header.byteOrder == MOTOROLA) ? header.ifdOffset : DibRunCodec.swapInt(header.ifdOffset);

      swapEntryFields(entries, header.byteOrder, n);

      readIfdTags(entries, tiffstruct, header.byteOrder, n, stream);

      // Peeks at the next IFD's entry count; a count outside 5 to 300 is treated as the end of the
      // chain. When the chain has already ended, the seek goes to the header itself, whose
      // byte-order mark read as a count is far above 300.
      stream.seek(header.ifdOffset + tiff_offset, 0);
      n = stream.readShort();
      n = (header.byteOrder == MOTOROLA) ? n : (short) (n >> 8 & 0xff | n << 8);

      if (n < 5 || n > 300)
        header.ifdOffset = 0;

      i++;
    } while (header.ifdOffset != 0 && i <= numifds && tiffstruct.tileIndex == 0);

    entries = null;

    // For a tiled IFD, the requested index is reused as the tile number that seekStripOffset
    // reads. Otherwise i - 1 equals numifds only when the requested IFD was reached; a two-image
    // file asked for index 2 stops with i = 2 and returns -11.
    if (tiffstruct.tileIndex != 0)
      tiffstruct.tileIndex = numifds;
    else if (numifds != 0 && i - 1 != numifds) {
      if (offset_data != null) {
        offset_data = null;
      }
      return (-11);
    }

    Dib device = new Dib();

    if (device == null) {
      offset_data = null;
      return (-1);
    }

    device.header = new Dib_Head();

    if (device.header == null)
      return (-1);

    // The bit count chosen by fillBitmapHeader decides the palette size: below 24 bits there are 1
    // << biBitCount entries, for example 256 at 8 bits and 2 at 1 bit.
    fillBitmapHeader(tiffstruct, device.header);

    if (device.header.biBitCount < 24) {
      device.pRgb = new Rgbquad[(1 << device.header.biBitCount)];

      for (k = 0; k < (1 << device.header.biBitCount); k++)
        device.pRgb[k] = new Rgbquad();
    }

    // A file color map is used only for palette images. Four 1-bit samples, which fillBitmapHeader
    // maps to 4 bits, take the "dither" palette, and any other depth below 24 takes the "tiff"
    // palette.
    if (tiffstruct.colorMap != 0 && tiffstruct.photometric == TIFF_PHOTO_PALETTE)
      readColorMap(tiffstruct.colorMap, device, stream);
    else if (tiffstruct.samplesPerPixel == 4 && tiffstruct.bitsPerSample == 1)
      DibRunCodec.fillPalette(device, "dither");
    else if (device.header.biBitCount != 24)
      DibRunCodec.fillPalette(device, "tiff");

    // The writer must accept the header before rows arrive; a negative status from set_header is
    // returned unchanged.
    status = snow_fh.set_header(device);

    if (status < 0) {
      offset_data = null;

      device = null;

      return (status);
    }

    // With separate planes every decoded row goes to a file named snowjava.tmp in the working
    // directory, opened read-write; if it cannot be opened the decode returns -6 before any strip
    // is read.
    if (tiffstruct.planarConfig == 2) {
      try {
        plane_fh = new RandomAccessFile("snowjava.tmp", "rw");
      } catch (IOException e) {
        offset_data = null;

        device = null;

        return (-6);
      }
    }

    if (tiffstruct.compression == TIFF_COMP_NONE)
      status = decodeUncompressed(tiffstruct, stream, snow_fh);
    else if (tiffstruct.compression == TIFF_COMP_PACK)
      status = decodePackBits(tiffstruct, stream, snow_fh);
    else if (tiffstruct.compression == TIFF_COMP_GIII)
      status = decodeG4Strips(tiffstruct, stream, tiffstruct.compression, snow_fh);
    else if (tiffstruct.compression == TIFF_COMP_GIIIP)
      status = decodeG4Strips(tiffstruct, stream, tiffstruct.compression, snow_fh);
    else if (tiffstruct.compression == TIFF_COMP_G4)
      status = decodeG4Strips(tiffstruct, stream, tiffstruct.compression, snow_fh);
    else if (tiffstruct.compression == TIFF_COMP_GIII2D)
      status = decodeG4Strips(tiffstruct, stream, tiffstruct.compression, snow_fh);
    else if (tiffstruct.compression == TIFF_COMP_LZW)
      status = decodeLzwStrips(tiffstruct, stream, snow_fh);
    else if (tiffstruct.compression == TIFF_COMP_JPEG)
      status = decodeJpegStrips(tiffstruct, stream, snow_fh);
    else
      status = -27;

    // process image data (color planes and inverted, etc.)

    if (status < 0) {
      offset_data = null;
      device = null;

      return (status);
    }

    // Rebuilds each output row from the planes in the temporary file. Each plane row takes
    // alignRowBytes(width, bitsPerSample) bytes and plane p starts at p times that size times
    // height; for width 100 at 8 bits, row 5 of the second plane starts at 500 + 100 * height, and
    // the output row is alignRowBytes(100, 24) = 300 bytes.
    if (tiffstruct.planarConfig == 2) {
      try {
        plane_fh.seek(0);
      } catch (IOException e) {
        return (-9);
      }

      int bytes_per_pixel = alignRowBytes(tiffstruct.width, tiffstruct.bitsPerSample);
      int bytes_per_row = alignRowBytes(tiffstruct.width, 24);

      int bytes_per_plane = bytes_per_pixel * tiffstruct.height;

      // The extra bytes give unpackPlanes room to read slightly past the plane row.
      byte red[] = new byte[bytes_per_pixel + 10];
      byte green[] = new byte[bytes_per_pixel + 10];
      byte blue[] = new byte[bytes_per_pixel + 10];
      byte unused[] = new byte[bytes_per_pixel + 10];
      byte bits[] = new byte[bytes_per_row + 100];

      for (i = 0; i < tiffstruct.height; i++) {
        try {
          plane_fh.seek(i * bytes_per_pixel);
          plane_fh.read(red, 0, bytes_per_pixel);
          plane_fh.seek(i * bytes_per_pixel + bytes_per_plane);
          plane_fh.read(green, 0, bytes_per_pixel);
          plane_fh.seek(i * bytes_per_pixel + bytes_per_plane * 2L);
          plane_fh.read(blue, 0, bytes_per_pixel);

          // The fourth plane is read only for four samples per pixel; unpackPlanes uses it only in
          // its 1-bit case.
          if (tiffstruct.samplesPerPixel == 4) {
            plane_fh.seek(i * bytes_per_pixel + bytes_per_plane * 3);
            plane_fh.read(unused, 0, bytes_per_pixel);
          }
        } catch (IOException e) {
          return (-9);
        }

        // Passes the planes in the order they were decoded, as blue, green and red, and
        // unpackPlanes writes them in that order into each pixel.
        unpackPlanes(tiffstruct, bits, blue, green, red, unused);

        status = snow_fh.writeRow(bits, i, bytes_per_row);

        // On a writer failure the temporary file is closed and the writer's status is returned.
        if (status < 0) {
          offset_data = null;

          red = null;
          green = null;
          blue = null;
          unused = null;
          bits = null;

          try {
            plane_fh.close();
          } catch (IOException e) {
          }

          return (status);
        }
      }

      red = null;
      green = null;
      blue = null;
      unused = null;
      bits = null;

      try {
        plane_fh.close();
      } catch (IOException e) {
      }
    }

    offset_data = null;
    device = null;

    if (status < 0)
      return (status);

    return (0);
  }

  /**
   * Returns the 32-bit value as read for MOTOROLA files and byte-reversed for any other order.
   */
  private static int swapIntIfNeeded(int value, short byte_order) {
    if (byte_order == MOTOROLA)
      return (value);
    else
      return (DibRunCodec.swapInt(value));
  }

  private static void swapIntArrayIfNeeded(int array[], short byte_order, int n) {
    int i;

    if (byte_order == MOTOROLA)
      return;
    else
      for (i = 0; i < n; i++)
        array[i] = DibRunCodec.swapInt(array[i]);
  }

  /**
   * Swaps the two bytes of a 16-bit value unless the file is MOTOROLA; 0x1234 becomes 0x3412.
   * Masking the high byte with 0xff after the shift keeps its sign bits out of the result.
   */
  private static short swapShortIfNeeded(short value, short byte_order) {
    if (byte_order == MOTOROLA)
      return (value);
    else
      return ((short) (value >> 8 & 0xff | value << 8));
  }

  private static void swapShortArrayIfNeeded(short array[], short byte_order, int n) {
    int i;

    if (byte_order == MOTOROLA)
      return;
    else
      for (i = 0; i < n; i++)
        array[i] = (short) (array[i] >> 8 & 0xff | array[i] << 8);
  }

  /**
   * Puts the raw entries read by readEntry into host order, and does nothing for MOTOROLA files.
   * Tag, type and count are swapped as whole fields. A value field that holds inline 16-bit data
   * is swapped within each half, so an INTEL SHORT of 3, stored as bytes 03 00 00 00, reads as
   * 0x03000000 and becomes 0x00030000, whose upper half readEntryValue then returns as 3.
   */
  private static void swapEntryFields(ScanState entries[], short byte_order, short n) {
    short values[] = new short[2];
    int next_pos;

    if (byte_order == INTEL)
      for (short i = 0; i < n; i++) {
        next_pos = entries[i].tag;
        entries[i].tag = (byte_order == MOTOROLA) ? (short) next_pos : (short) (next_pos >> 8 & 0xff | next_pos << 8);

        next_pos = entries[i].type;
        entries[i].type = (byte_order == MOTOROLA) ? (short) next_pos : (short) (next_pos >> 8 & 0xff | next_pos << 8);

        next_pos = entries[i].count;
        entries[i].count = (byte_order == MOTOROLA) ? next_pos : DibRunCodec.swapInt(next_pos);

        switch (entries[i].type) {
          // BYTE entries of up to four values keep their data inline and get a half-wise swap;
          // larger ones hold an offset and get a full 32-bit swap.
          case TIFF_DATA_BYTE:
            if (entries[i].count <= 4) {
              values[0] = (short) (entries[i].value >> 16 & 0xffff);
              values[1] = (short) (entries[i].value & 0xffff);
              swapShortArrayIfNeeded(values, byte_order, 2);

              entries[i].value = values[0] & 0xffff;
              entries[i].value = entries[i].value << 16 & (~0xffff) | values[1] & 0xffff;
            } else {
              entries[i].value = (byte_order == MOTOROLA) ? entries[i].value : DibRunCodec.swapInt(entries[i].value);
            }

            break;

          case TIFF_DATA_POINTER:
            entries[i].value = (byte_order == MOTOROLA) ? entries[i].value : DibRunCodec.swapInt(entries[i].value);

            break;

          // SHORT entries with one or two values are inline and swapped per half; from three
          // values up the field is an offset.
          case TIFF_DATA_INT:
            if (entries[i].count <= 2) {
              values[0] = (short) (entries[i].value >> 16 & 0xffff);
              values[1] = (short) (entries[i].value & 0xffff);
              swapShortArrayIfNeeded(values, byte_order, 2);

              entries[i].value = values[0] & 0xffff;
              entries[i].value = entries[i].value << 16 & (~0xffff) | values[1] & 0xffff;
            } else
              entries[i].value = (byte_order == MOTOROLA) ? entries[i].value : DibRunCodec.swapInt(entries[i].value);

            break;

          // LONG and RATIONAL fields are swapped as one 32-bit value, whether they hold data or an
          // offset.
          case TIFF_DATA_LONG:
          case TIFF_DATA_RATIONAL:
            entries[i].value = (byte_order == MOTOROLA) ? entries[i].value : DibRunCodec.swapInt(entries[i].value);
        }
      }
  }

  /**
   * Resets every parameter to its default and then fills it from the IFD's entries, so tags absent
   * from this IFD never keep values from an earlier one. rowsPerStrip starts at -2, which means
   * the tag was not given. Some cases depend on tag order: PLANAR_CONFIGURATION needs
   * SAMPLES_PER_PIXEL, and GROUP_3_OPTIONS needs COMPRESSION, parsed before them.
   */
  private static int readIfdTags(ScanState entries[], ImageParams t, short byte_order, int entry_count, StreamBuffer stream) {
    int value;
    int units = 0;
    int i;

    t.height = 0;
    t.width = 0;
    t.rowsPerStrip = -2;
    t.stripOffset = 0;
    t.stripByteCount = 0;
    t.samplesPerPixel = 1;
    t.bitsPerSample = 1;
    t.compression = TIFF_COMP_NONE;
    t.photometric = 0;
    t.colorMap = 0;
    t.xResolution = 0;
    t.yResolution = 0;
    t.fillOrder = 1;
    t.planarConfig = 1;
    t.predictor = 1;
    t.grayResponseCurve = 0;
    t.grayResponseUnit = 0;
    t.jpegInterchangeFormat = 0;
    t.jpegYcbDecimate = 0;
    t.tileIndex = 0;
    t.orientation = 0;

    // The static orientation read by orientationAngle is cleared as well, so it reflects only the
    // last IFD parsed.
    orientation = 0;

    if (t.compression == TIFF_COMP_GIIIP || t.compression == TIFF_COMP_G4
        || t.compression == TIFF_COMP_GIII || t.compression == TIFF_COMP_GIII2D)
      t.photometric = 1;
    else
      t.photometric = 0;

    for (i = 0; i < entry_count; i++) {
      value = readEntryValue(entries[i], byte_order, stream);

      // An entry with both tag and count zero ends the scan; its value has already been read,
      // which may have moved the stream.
      if (entries[i].tag == 0 && entries[i].count == 0)
        break;

      switch (entries[i].tag) {
        case IMAGE_WIDTH:
        case IMAGE_TILE_WIDTH:
          // Forcing the count to 1 makes readEntryValue return the inline field instead of reading
          // through it as an offset. Tile dimensions go into width and height, so a tiled IFD is
          // decoded as a single tile-sized image.
          if (entries[i].count != 1) {
            entries[i].count = 1;

            value = readEntryValue(entries[i], byte_order, stream);
          }
          t.width = value;

          break;

        case IMAGE_LENGTH:
        case IMAGE_TILE_LENGTH:
          if (entries[i].count != 1) {
            entries[i].count = 1;

            value = readEntryValue(entries[i], byte_order, stream);
          }
          t.height = value;

          break;

        case BITS_PER_SAMPLE:
          t.bitsPerSample = value & 0xffff;

          break;

        case COMPRESSION:
          t.compression = value;

          break;

        case PHOTOMETRIC_INTERPRETATION:
          // The nibble-inverting table is rebuilt each time the tag is seen; emitRow needs it only
          // for 4-bit rows with photometric 0.
          xlat_buff = new byte[256];

          t.photometric = value;

          for (int j = 0; j != 256; j++)
            xlat_buff[j] = (byte) (15 - (j & 0xf) | (15 - ((j & 0xf0) >> 4)) << 4);

          break;

        // The entry is kept whole because seekStripOffset later needs its type and count as well;
        // stripOffset gets only the first offset.
        case STRIP_OFFSETS:
          offset_tag = entries[i];
          t.stripOffset = value;

          break;

        case ORIENTATION:
          t.orientation = value;

          orientation = value;

          break;

        case SAMPLES_PER_PIXEL:
          t.samplesPerPixel = value;

          break;

        case ROWS_PER_STRIP:
          t.rowsPerStrip = value;

          break;

        case STRIP_BYTE_COUNTS:
          t.stripByteCount = value;

          break;

        case FILL_ORDER:
          t.fillOrder = value;

          break;

        // For a RATIONAL entry readEntryValue reads the numerator at the entry's offset and leaves
        // the stream on the denominator, which the next readInt picks up. The integer quotient is
        // stored, for example 300/1 gives 300, and a zero denominator leaves the numerator.
        case X_RESOLUTION:
          t.xResolution = value;
          value = stream.readInt();
          value = (byte_order == MOTOROLA) ? value : DibRunCodec.swapInt(value);
          if (value != 0)
            t.xResolution /= value;
          break;

        case Y_RESOLUTION:
          t.yResolution = value;
          value = stream.readInt();
          value = (byte_order == MOTOROLA) ? value : DibRunCodec.swapInt(value);
          if (value != 0)
            t.yResolution /= value;
          break;

        // Separate planes are honored only for three or four samples per pixel; any other count
        // keeps the interleaved default of 1.
        case PLANAR_CONFIGURATION:
          if (t.samplesPerPixel != 3 && t.samplesPerPixel != 4)
            break;
          t.planarConfig = value;
          break;

        case GRAY_RESPONSE_UNIT:
          t.grayResponseUnit = value;

          break;

        // Keeps the raw value field, the table's offset, for readColorMap; the same applies to
        // COLOR_MAP and the JPEG table tags.
        case GRAY_RESPONSE_CURVE:
          t.grayResponseCurve = entries[i].value;

          break;

        case COLOR_MAP:
          t.colorMap = entries[i].value;

          break;

        case PREDICTOR:
          t.predictor = value;

          break;

        // Copies 40 bytes from the entry's offset into img_date as they stand; ARTIST below copies
        // 200 bytes into img_name.
        case DATE_TIME:
          stream.seek(entries[i].value + tiff_offset, 0);
          img_date = new byte[40];
          stream.readBytes(img_date, 0, 40);

          break;

        case ARTIST:
          stream.seek(entries[i].value + tiff_offset, 0);
          img_name = new byte[200];
          stream.readBytes(img_name, 0, 200);

          break;

        case RESOLUTION_UNIT:
          units = value;

          break;

        case JPEG_INTERCHANGE_FORMAT:
          t.jpegInterchangeFormat = value;

          break;

        case JPEG_QTABLES:
          t.jpegQTables = entries[i].value;

          break;

        case JPEG_DCTABLES:
          t.jpegDcTables = entries[i].value;

          break;

        case JPEG_ACTABLES:
          t.jpegAcTables = entries[i].value;

          break;

        case JPEG_YCBDECIMATE:
          t.jpegYcbDecimate = value;

          break;

        // Bit 0 turns GIIIP into GIII2D, so decodeG4Strips picks the 2-D decoder; it has no effect
        // on any other compression.
        case GROUP_3_OPTIONS:
          if ((value & 0x01) != 0)
            if (t.compression == TIFF_COMP_GIIIP)
              t.compression = TIFF_COMP_GIII2D;

          break;

        // Setting tileIndex also ends the IFD walk in decodeTiff, which then stores the requested
        // index there as the tile number.
        case TILE_OFFSETS:
          t.tileIndex = 1;
          offset_tag = entries[i];
          t.stripOffset = value;
          break;

      }
    }
    // Fax images toggle photometric, so 0 becomes 1 and 1 becomes 0; emitRow passes fax rows
    // through without inversion.
    if (t.compression == TIFF_COMP_GIIIP || t.compression == TIFF_COMP_G4
        || t.compression == TIFF_COMP_GIII || t.compression == TIFF_COMP_GIII2D)
      t.photometric ^= 1;

    // With RESOLUTION_UNIT 3 both resolutions are scaled by 2.54, so 118 becomes about 300.
    if (units == 3) {
      t.xResolution *= 2.54;
      t.yResolution *= 2.54;
    }

    // A single strip, or a missing ROWS_PER_STRIP, makes the whole image one strip: with
    // rowsPerStrip -2 and height 1000 it becomes 1000.
    if (offset_tag.count == 1 || t.rowsPerStrip < 0)
      if (t.rowsPerStrip < t.height)
        t.rowsPerStrip = t.height;

    return (0);
  }

  /**
   * Returns the first value of an entry, taken from the inline field when it fits there and
   * otherwise read at the entry's offset; reading from the file moves the stream. BYTE returns the
   * top byte of the field, SHORT the upper half, LONG the field itself, and RATIONAL the
   * numerator, leaving the stream on the denominator.
   */
  private static int readEntryValue(ScanState entry, short byte_order, StreamBuffer stream) {
    int next_pos;
    short value1;

    switch (entry.type) {
      case TIFF_DATA_BYTE:
        if (entry.count <= 4)
          return ((entry.value >> 24 & 0xff));
        else {
          stream.seek(entry.value + tiff_offset, 0);
          value1 = stream.readByte();
          return (value1 & 0xff);
        }

      case TIFF_DATA_POINTER:
        if (entry.count <= 1)
          return (entry.value);
        else {
          stream.seek(entry.value + tiff_offset, 0);
          next_pos = stream.readInt();
          next_pos = (byte_order == MOTOROLA) ? next_pos : DibRunCodec.swapInt(next_pos);
          return (next_pos);
        }

      // A SHORT entry with one or two values holds them inline, the first in the upper half; from
      // three values up the field is an offset and the first value is read there.
      case TIFF_DATA_INT:
        if (entry.count == 2)
          return (entry.value >> 16 & 0xffff);
        else if (entry.count <= 1) {
          value1 = (short) (entry.value >> 16 & 0xffff);
          next_pos = value1 & 0xffff;
          return (next_pos);
        } else {
          stream.seek(entry.value + tiff_offset, 0);
          value1 = stream.readShort();
          value1 = (byte_order == MOTOROLA) ? value1 : (short) (value1 >> 8 & 0xff | value1 << 8);
          next_pos = value1 & 0xffff;
          return (next_pos);
        }

      case TIFF_DATA_LONG:
        if (entry.count == 1)
          return (entry.value);
        else {
          stream.seek(entry.value + tiff_offset, 0);
          next_pos = stream.readInt();
          next_pos = (byte_order == MOTOROLA) ? next_pos : DibRunCodec.swapInt(next_pos);
          return (next_pos);
        }

      case TIFF_DATA_RATIONAL:
        stream.seek(entry.value + tiff_offset, 0);
        next_pos = stream.readInt();
        next_pos = (byte_order == MOTOROLA) ? next_pos : DibRunCodec.swapInt(next_pos);
        return (next_pos);

      default:
        return (0);
    }
  }

  /**
   * Builds the bitmap header from the TIFF parameters and also stores the aligned row size in
   * tiffstruct.rowBytes, which emitRow uses for most writes.
   */
  private static void fillBitmapHeader(ImageParams tif, Dib_Head hdr) {
    hdr.biSize = 40;
    hdr.biWidth = tif.width;
    hdr.biHeight = tif.height;
    hdr.biPlanes = 1;
    hdr.biCompression = 0;

    if (tif.samplesPerPixel == 0)
      tif.samplesPerPixel = 1;

    // The depth starts as bits times samples and is then adjusted. Traced cases: 8x3 and 8x4 give
    // 24, 2x1 gives 4, 12x1 gives 16, 4x4 gives 24, 8x2 gives 8, 8x5 gives 24, 1x4 stays 4, and
    // 16x1 stays 16.
    hdr.biBitCount = (short) (tif.bitsPerSample * tif.samplesPerPixel);

    if (tif.samplesPerPixel == 2)
      hdr.biBitCount = (short) tif.bitsPerSample;

    if (hdr.biBitCount == 32 || tif.samplesPerPixel == 3)
      hdr.biBitCount = 24;

    else if (hdr.biBitCount > 1 && hdr.biBitCount < 4)
      hdr.biBitCount = 4;

    else if (hdr.biBitCount == 12 && tif.samplesPerPixel == 1)
      hdr.biBitCount = 16;

    else if (tif.bitsPerSample == 4 && tif.samplesPerPixel == 4)
      hdr.biBitCount = 24;

    else if (tif.samplesPerPixel >= 5) {
      hdr.biBitCount = 24;

    }

    // Image size is the padded row size times the height, for example width 10 at 24 bits gives 32
    // bytes per row.
    hdr.biSizeImage = alignRowBytes(hdr.biWidth, hdr.biBitCount) * hdr.biHeight;
    hdr.biXPelsPerMeter = tif.xResolution;
    hdr.biYPelsPerMeter = tif.yResolution;
    hdr.biClrUsed = 0;
    hdr.biClrImportant = 0;

    tiffstruct.rowBytes = DibRunCodec.alignRowBytes(hdr.biWidth, hdr.biBitCount);

    return;
  }

  /**
   * Seeks the stream to the start of a strip and returns that strip's offset relative to
   * tiff_offset, or -1 without seeking when the number is outside the offset table. In a tiled
   * image the stored tile number replaces the strip number. One LONG offset, or a BYTE entry, is
   * used directly. One or two inline SHORT offsets give strip 0 from the upper half and any other
   * strip from the lower half. Otherwise the value points at a table of 2- or 4-byte entries, so
   * SHORT strip 3 of a table at 0x200 is read at 0x206.
   */
  private static int seekStripOffset(StreamBuffer stream, int strip_number) {
    int offset, i;
    short value;

    if (tiffstruct.tileIndex != 0) {
      strip_number = tiffstruct.tileIndex;
    }

    if (offset_tag.count == 1 && offset_tag.type == 4) {
      stream.seek(offset_tag.value + tiff_offset, 0);
      return (offset_tag.value);
    } else if (offset_tag.count <= 4 && offset_tag.type == TIFF_DATA_BYTE) {
      stream.seek(offset_tag.value + tiff_offset, 0);
      return (offset_tag.value);
    } else if (offset_tag.count <= 2 && offset_tag.type == TIFF_DATA_INT) {
      i = (strip_number == 0) ? (offset_tag.value >> 16 & 0xffff) : (offset_tag.value & 0xffff);
      stream.seek(i + tiff_offset, 0);
      return (i);
    } else {
      if (strip_number < 0 || strip_number >= offset_tag.count)
        return (-1);

      // SHORT offsets take two bytes each, LONG offsets four
      stream.seek(offset_tag.value + tiff_offset + strip_number * (offset_tag.type == TIFF_DATA_INT ? 2 : 4), 0);
      // Four bytes are always read; for a SHORT table only the upper 16 bits are the entry, and
      // they are byte-swapped on their own below.
      i = stream.readInt();
    }

    if (offset_tag.type == TIFF_DATA_INT) {
      value = (short) (i >> 16 & 0xffff);
      value = (byte_order == MOTOROLA) ? value : (short) (value >> 8 & 0xff | value << 8);
      offset = value & 0xffff;
    } else {
      offset = i;
      offset = (byte_order == MOTOROLA) ? offset : DibRunCodec.swapInt(offset);
    }

    stream.seek(offset + tiff_offset, 0);

    return (offset);
  }

  /**
   * Copies raw rows into a buffer of whole rows and passes them to emitRow. With separate planes
   * each pass of the outer loop decodes one plane of height rows, and strip numbers run on across
   * planes. A read that returns no bytes ends the decode with -12.
   */
  private static int decodeUncompressed(ImageParams t, StreamBuffer stream, Snowbnd writer) {
    int bytes_per_row;
    int status;
    int rows_read = 0;
    int rows_per_buff = 0;
    int buff_size;

    byte buff[];
    byte bits[];

    int n = 0;
    int i, strip, j, row, planes, rows_in_buff;

    if (t.planarConfig == 2) {
      // With separate planes a row holds one sample per pixel, for example 100 pixels at 8 bits
      // give 100 bytes.
      bytes_per_row = (t.width * t.bitsPerSample + 7) / 8;

      planes = t.samplesPerPixel;
    } else {
      if (t.jpegYcbDecimate == 0) {
        bytes_per_row = (t.width * t.bitsPerSample * t.samplesPerPixel + 7) / 8;
      } else {
        // With a nonzero jpegYcbDecimate a row is taken as twice the single-sample size, which
        // matches the 4 bytes per 2 pixels that emitRow's YCbCr path reads.
        bytes_per_row = (t.width * t.bitsPerSample + 7) / 8;
        bytes_per_row *= 2;
      }

      n = t.height;
      planes = 1;
    }

    n = t.height;

    // The buffer holds at least one full row, even when a row is larger than IBUFFSZ.
    buff_size = (bytes_per_row > Defines.IBUFFSZ) ? bytes_per_row : Defines.IBUFFSZ;

    buff = new byte[buff_size + 200];

    if (buff == null)
      return (-1);

    bits = new byte[bytes_per_row + 100];

    if (bits == null)
      return (-1);

    // Each read takes i bytes: a whole number of rows that fits the buffer, or one whole strip
    // when the strip is smaller. rows_per_buff is the same amount counted in rows.
    if (t.rowsPerStrip >= n) {
      i = buff_size / bytes_per_row * bytes_per_row;
      rows_per_buff = buff_size / bytes_per_row;
    } else if (t.rowsPerStrip * bytes_per_row < buff_size) {
      i = t.rowsPerStrip * bytes_per_row;
      rows_per_buff = t.rowsPerStrip;
    } else {
      i = buff_size / bytes_per_row * bytes_per_row;
      rows_per_buff = buff_size / bytes_per_row;
    }

    strip = -1;

    while (planes-- != 0) {
      // The first strip is always loaded; later passes load a new one only with several strips per
      // plane or with separate planes.
      if (t.rowsPerStrip != n || strip == -1 || t.planarConfig == 2) {
        strip++;

        seekStripOffset(stream, strip);

        j = stream.readBytes(buff, 0, i);

        if (j == 0)
          return (-12);
      }

      row = 0;
      j = 0;
      rows_read = 0;

      while (row < n) {
        // rows_in_buff counts rows taken from the buffer, rows_read rows taken from the strip
        for (rows_in_buff = 0; rows_in_buff < rows_per_buff && row < n && rows_read < t.rowsPerStrip; rows_in_buff++) {

          System.arraycopy(buff, j, bits, 0, bytes_per_row);

          status = emitRow(bits, row, t.rowBytes, writer);

          if (status < 0) {
            buff = null;
            return (status);
          }

          j += bytes_per_row;

          row++;

          rows_read++;
        }

        // After a full strip the next strip is sought and read, unless this was the last row.
        // Otherwise the buffer ran out in the middle of a strip and is refilled from the current
        // stream position.
        if (rows_read >= t.rowsPerStrip) {
          if (row != n) {
            strip++;

            seekStripOffset(stream, strip);

            stream.readBytes(buff, 0, i);
          }

          rows_read = 0;
          j = 0;
        } else {
          j = stream.readBytes(buff, 0, i);

          if (j == 0 && row < n)
            return (-12);

          j = 0;
        }
      }
    }

    buff = null;

    return (0);
  }

  /**
   * Expands PackBits runs row by row. A control byte below 0x80 copies that many plus one literal
   * bytes, so 0x02 copies three. Any other control byte repeats the next byte (c ^ 0xff) + 2
   * times, so 0xFD followed by 0x41 gives four bytes of 0x41. Decoding stops only at the row
   * length, so a run crossing the end of a row still goes into bits.
   */
  private static int decodePackBits(ImageParams t, StreamBuffer stream, Snowbnd writer) {
    int bytes_read = 0;
    boolean read_packet = false;
    int bytes_per_row;
    int n;
    int bytes_left;
    int packet_count;
    int i, j, k, strip;
    byte buff[], bits[];

    buff = new byte[Defines.IBUFFSZ + 200];

    if (buff == null)
      return (-1);

    bits = new byte[Defines.IBUFFSZ + 200];

    if (bits == null)
      return (-1);

    // With separate planes all planes are decoded as one sequence of rows; emitRow writes them to
    // the temporary file plane after plane and ignores the row number.
    n = t.height;
    bytes_per_row = (t.width * t.bitsPerSample * t.samplesPerPixel + 7) / 8;

    if (tiffstruct.planarConfig == 2) {
      if (t.samplesPerPixel == 3)
        n *= 3;
      if (t.samplesPerPixel == 4)
        n *= 4;

      bytes_per_row = (t.width * t.bitsPerSample + 7) / 8;
    }

    if (t.rowsPerStrip >= n) {
      i = Defines.IBUFFSZ / bytes_per_row * bytes_per_row;
      j = Defines.IBUFFSZ / bytes_per_row;
    } else if (t.rowsPerStrip < n) {
      if (t.rowsPerStrip * bytes_per_row < Defines.IBUFFSZ) {
        i = t.rowsPerStrip * bytes_per_row;
        j = t.rowsPerStrip;
      } else {
        i = Defines.IBUFFSZ / bytes_per_row * bytes_per_row;
        j = Defines.IBUFFSZ / bytes_per_row;
      }
    }

    // Every read, first or refill, asks for IBUFFSZ bytes, whatever sizes were computed just
    // above.
    i = Defines.IBUFFSZ;

    strip = 0;
    seekStripOffset(stream, strip);
    k = 0;

    bytes_read = 0;

    packet_count = 0;

    j = stream.readBytes(buff, 0, i);
    if (j == 0)
      return (-12);

    for (j = 0; j < n; j++) {
      bytes_left = bytes_per_row;

      bytes_read = 0;

      while (bytes_left > 0) {
        int c = buff[k++] & 0xff;

        if ((c & 0x80) == 0) {
          c++;

          System.arraycopy(buff, k, bits, bytes_read, c);

          k += c;
          bytes_read += c;
          bytes_left -= c;
        } else {
          byte c2 = buff[k++];

          c = (c ^ 0xff) + 2;

          for (int k2 = 0; k2 < c; k2++)
            bits[bytes_read + k2] = c2;

          bytes_read += c;
          bytes_left -= c;
        }
      }

      int m = emitRow(bits, j, 0, writer);
      if (m < 0) {
        bits = null;
        buff = null;
        return (m);
      }

      // packet_count counts the rows taken from the current strip; once it reaches rowsPerStrip
      // the next strip is sought and the buffer is reloaded from its start.
      packet_count++;

      if (packet_count >= t.rowsPerStrip) {
        strip++;

        seekStripOffset(stream, strip);

        k = stream.readBytes(buff, 0, i);
        packet_count = k = 0;
      } else if (k + bytes_per_row * 2 >= Defines.IBUFFSZ) {
        int left = i - k;

        System.arraycopy(buff, k, buff, 0, left);

        k = stream.readBytes(buff, left, i - left);
        k = 0;
      }
    }

    bits = null;
    buff = null;

    return (0);
  }

  /**
   * Decodes fax strips one at a time. TIFF_COMP_G4 uses decodeG4Strip and GIII2D uses
   * decodeG4Huff2D; GIII and GIIIP both use decodeG3Strip. Each call gets the strip's row count
   * and the first row number, and its first negative status ends the decode.
   */
  private static int decodeG4Strips(ImageParams t, StreamBuffer stream, int g4_type, Snowbnd writer) {
    int n;
    int i, k;
    int rows_read;
    int status;

    byte buff[] = new byte[Defines.IBUFFSZ + 300];
    k = 0;
    status = 0;

    if (buff == null)
      return (-1);

    n = t.height;
    rows_read = 0;

    seekStripOffset(stream, 0);

    // A single strip covers all rows when rowsPerStrip is missing (-2) or not less than height.
    i = (t.rowsPerStrip < t.height && t.rowsPerStrip != -2) ? t.rowsPerStrip : n;

    while (rows_read < n && status >= 0) {

      if (g4_type == TIFF_COMP_G4)
        status = G4Decoder.decodeG4Strip(buff, i, rows_read, t, stream, writer);

      else if (g4_type == TIFF_COMP_GIII2D)
        status = G4Decoder.decodeG4Huff2D(buff, i, rows_read, t, stream, writer);

      else
        status = G4Decoder.decodeG3Strip(buff, i, rows_read, t, stream, writer);

      if (status < 0) {
        buff = null;
        return (status);
      }

      rows_read += i;

      k++;

      // After the last strip this asks for one past the table, and seekStripOffset then returns -1
      // without moving the stream.
      seekStripOffset(stream, k);

      // Height 100 with 30 rows per strip gives strips of 30, 30, 30 and 10 rows.
      if (n - rows_read > i)
        i = t.rowsPerStrip;

      else if (n - rows_read <= i)
        i = n - rows_read;
    }

    buff = null;

    return (status);
  }

  /**
   * Decodes LZW strips through LzwDecoder, passing the row count and first row of each strip. With
   * separate planes the row total is multiplied by the plane count and j counts rows within the
   * current plane, so each plane's last strip is cut to that plane's end. For example height 100,
   * 40 rows per strip and three planes gives strips of 40, 40 and 20 for each plane.
   */
  private static int decodeLzwStrips(ImageParams t, StreamBuffer stream, Snowbnd writer) {
    int n;
    int i, j, k;
    int rows_read;
    int bytes_per_row;
    int status;
    byte buff[] = new byte[Defines.IBUFFSZ + 1000];
    byte outbuff[];

    if (buff == null)
      return (-1);

    n = t.height;
    bytes_per_row = (t.width * t.bitsPerSample * t.samplesPerPixel + 7) / 8;

    if (tiffstruct.planarConfig == 2) {
      if (t.samplesPerPixel == 3)
        n *= 3;
      if (t.samplesPerPixel == 4)
        n *= 4;

      bytes_per_row = (t.width * t.bitsPerSample + 7) / 8;
    }

    // The output buffer is ten rows long for 1-bit images and four rows otherwise; LzwDecoder
    // fills it.
    if (t.bitsPerSample == 1)
      outbuff = new byte[bytes_per_row * 10];
    else
      outbuff = new byte[bytes_per_row * 4];

    if (outbuff == null)
      return (-1);

    rows_read = 0;
    k = 0;
    j = 0;

    seekStripOffset(stream, k);

    // The string table is set up once per image, before the first strip.
    status = LzwDecoder.initStringTable();
    if (status < 0)
      return (status);

    i = t.rowsPerStrip >= t.height ? n : t.rowsPerStrip;

    while (rows_read < n) {
      status = LzwDecoder.decompress(stream, buff, rows_read, bytes_per_row, outbuff, i, writer);
      if (status < 0 && i != t.rowsPerStrip) {
        outbuff = null;
        buff = null;
        return (status);
      }

      rows_read += i;

      j += i;

      if (j == t.height)
        j = 0;

      k++;

      // The strip offset is sought only while rows remain, so the last strip never probes past the
      // table.
      if (rows_read < n)
        seekStripOffset(stream, k);

      if (t.height - j > i)
        i = t.rowsPerStrip;
      else if (t.height - j <= i)
        i = t.height - j;
    }

    outbuff = null;
    buff = null;

    return (0);
  }

  /**
   * Decodes JPEG strips through decodeJpegStrip, either one strip at a time or, when an
   * interchange-format offset is present, as one stream that covers the whole page.
   */
  private static int decodeJpegStrips(ImageParams t, StreamBuffer stream, Snowbnd writer) {
    int n;
    int i;
    int strip;
    int rows_read;
    int bytes_per_row;
    int status;

    n = t.height;

    bytes_per_row = (t.width * t.bitsPerSample * t.samplesPerPixel + 7) / 8;

    rows_read = 0;
    strip = 0;

    byte bits[] = new byte[t.rowBytes + 100];

    seekStripOffset(stream, strip);

    i = t.rowsPerStrip >= t.height ? n : t.rowsPerStrip;

    // one interchange stream holds all rows of the page
    if (t.jpegInterchangeFormat != 0) {
      // One interchange stream holds the whole image, so it replaces the strip offset just sought
      // and the first pass asks for all rows.
      stream.seek(t.jpegInterchangeFormat + tiff_offset, 0);
      i = n;
    }

    while (rows_read < n) {
      status = decodeJpegStrip(t, stream, rows_read, i, bits, writer);

      if (status < 0)
        return (status);

      rows_read += i;

      strip++;

      seekStripOffset(stream, strip);

      if (n - rows_read > i)
        i = t.rowsPerStrip;

      else if (n - rows_read <= i)
        i = n - rows_read;
    }

    return (0);
  }

  // Decodes the JPEG stream that starts at the stream's position with the JDK's reader, and hands
  // up to count of its rows, as row first on, to emitRow in the file's sample order.
  private static int decodeJpegStrip(ImageParams t, StreamBuffer stream, int first, int count, byte bits[], Snowbnd writer) {
    // All bytes from the current position to the end of the stream go to ImageIO, which stops
    // reading at the end of the first image.
    byte data[] = new byte[stream.size - stream.pos];
    BufferedImage image;
    int status;

    stream.readBytes(data, 0, data.length);

    try {
      image = ImageIO.read(new ByteArrayInputStream(data));
    } catch (IOException e) {
      return (-3);
    }

    if (image == null)
      return (-3);

    // the reader hands YCbCr pages over as RGB
    if (t.photometric == TIFF_PHOTO_YCC)
      t.photometric = TIFF_PHOTO_RGB;

    // The width is capped at the raster width and rows at both count and the raster height, so a
    // smaller image yields fewer rows without error.
    Raster raster = image.getRaster();
    int width = Math.min(t.width, raster.getWidth());
    int samples[] = new int[width * raster.getNumBands()];

    for (int row = 0; row < count && row < raster.getHeight(); row++) {
      raster.getPixels(0, row, width, 1, samples);

      // Samples arrive interleaved per pixel in band order and are cut to their low 8 bits; with
      // photometric RGB, emitRow then turns three 8-bit samples into blue, green, red.
      for (int k = 0; k < samples.length; k++)
        bits[k] = (byte) samples[k];

      status = emitRow(bits, first + row, t.rowBytes, writer);

      if (status < 0)
        return (status);
    }

    return (0);
  }

  /**
   * Turns one decoded row into the bitmap's layout and writes it; pixel_buff_size is used only for
   * fax rows, which are written unchanged. Other rows go through, in order, the temporary file for
   * separate planes, inversion for photometric 0, predictor 2 undoing, color conversion for three
   * or more samples, and the final depth handling. Several branches write and return early, and
   * the rest fall through to a write of tiffstruct.rowBytes.
   */
  static int emitRow(byte bits[], int row, int pixel_buff_size, Snowbnd snow_fh) {
    int nbytes;
    int k, n;
    int status;

    if (tiffstruct.compression != TIFF_COMP_GIII && tiffstruct.compression != TIFF_COMP_GIIIP
        && tiffstruct.compression != TIFF_COMP_GIII2D && tiffstruct.compression != TIFF_COMP_G4) {
      nbytes = alignRowBytes(tiffstruct.width, tiffstruct.bitsPerSample);

      // A plane row goes to the temporary file in decode order and the row number is ignored;
      // decodeTiff interleaves the planes later.
      if (tiffstruct.planarConfig == 2) {
        nbytes = alignRowBytes(tiffstruct.width, tiffstruct.bitsPerSample);

        try {
          plane_fh.write(bits, 0, nbytes);
        } catch (IOException e) {
          return (-12);
        }
        return (0);
      }

      // Photometric 0 rows are inverted: 1-bit bytes are XORed with 0xff, 4-bit bytes mapped
      // through xlat_buff, and 8- or 24-bit bytes replaced by 255 minus the value, since
      // 0xffffffff minus b is -1 - b; 0x10 becomes 0xEF.
      if (tiffstruct.photometric == 0) {
        n = (tiffstruct.width * tiffstruct.bitsPerSample * tiffstruct.samplesPerPixel + 7) / 8;

        if (tiffstruct.bitsPerSample == 1) {
          for (k = 0; k != n; k++)
            bits[k] ^= 0xff;
        } else if (tiffstruct.bitsPerSample == 4) {
          for (k = 0; k != n; k++)
            bits[k] = xlat_buff[bits[k] & 0xff];
        } else if (tiffstruct.bitsPerSample * tiffstruct.samplesPerPixel == 8) {
          for (k = 0; k != n; k++)
            bits[k] = (byte) (0xffffffff - bits[k]);
        } else if (tiffstruct.bitsPerSample * tiffstruct.samplesPerPixel == 24) {
          for (k = 0; k < n; k++)
            bits[k] = (byte) (0xffffffff - bits[k]);
        }
      }

      // Predictor 2 rows store each sample as a difference from the same sample of the previous
      // pixel, so adding the left neighbor restores them, wrapping at 256. For example deltas 10,
      // 5, 250 in an 8-bit gray row give 10, 15, 9.
      if (tiffstruct.predictor == 2) {
        n = (tiffstruct.width * tiffstruct.bitsPerSample * tiffstruct.samplesPerPixel + 7) / 8;

        if (tiffstruct.samplesPerPixel == 3) {
          for (k = 3; k < n; k += 3) {
            bits[k] += bits[k - 3];
            bits[k + 1] += bits[k - 2];
            bits[k + 2] += bits[k - 1];
          }
        } else if (tiffstruct.samplesPerPixel == 4) {
          for (k = 4; k < n; k += 4) {
            bits[k] += bits[k - 4];
            bits[k + 1] += bits[k - 3];
            bits[k + 2] += bits[k - 2];
            bits[k + 3] += bits[k - 1];
          }
        } else {
          for (k = 1; k < n; k += 1)
            bits[k] += bits[k - 1];
        }
      }

      if (tiffstruct.samplesPerPixel >= 3) {
        n = (tiffstruct.width * tiffstruct.bitsPerSample * tiffstruct.samplesPerPixel + 7) / 8;

        // Each 4-byte pixel becomes 3 bytes in place: every output byte is 255 minus the sum of
        // one of the first three bytes and the fourth, floored at 0. Bytes 10, 20, 30, 40 give
        // 185, 195, 205. A fifth sample is skipped, and writing in place works because the output
        // index never passes the input index.
        if (tiffstruct.photometric == TIFF_PHOTO_CMYK) {
          nbytes = alignRowBytes(tiffstruct.width, 24);

          int m = 0;

          for (k = 0; k < n; k += 4) {
            int black = bits[k] & 0xff;
            int green = bits[k + 1] & 0xff;
            int blue = bits[k + 2] & 0xff;
            int red = bits[k + 3] & 0xff;

            if (blue + red < 255) {
              bits[m] = (byte) (255 - (blue + red));
            } else {
              bits[m] = 0;
            }

            if (green + red < 255) {
              bits[m + 1] = (byte) (255 - (green + red));
            } else {
              bits[m + 1] = 0;
            }

            if (black + red < 255) {
              bits[m + 2] = (byte) (255 - (black + red));
            } else {
              bits[m + 2] = 0;
            }

            if (tiffstruct.samplesPerPixel == 5)
              k++;

            m += 3;
          }
        } else if (tiffstruct.photometric == 6) {
          nbytes = alignRowBytes(tiffstruct.width, 24);

          byte temp[] = new byte[nbytes + 100];

          int l = 0;

          for (int m = 0; m < tiffstruct.width * 2; m += 4) {
            int chroma[] = new int[2];

            int y0 = bits[m] & 0xff;
            int y1 = bits[m + 1] & 0xff;
            chroma[0] = (bits[m + 2] & 0xff) - 128;
            chroma[1] = (bits[m + 3] & 0xff) - 128;

            int pel = (int) (1.7720000000000002 * chroma[0]) + y0;

            if (pel < 0)
              pel = 0;
            else if (pel > 255)
              pel = 255;

            temp[l++] = (byte) pel;

            pel = y0 - (int) (0.34414000000000006 * chroma[0] + 0.71414 * chroma[1]);

            if (pel < 0)
              pel = 0;
            else if (pel > 255)
              pel = 255;

            temp[l++] = (byte) pel;

            pel = (int) (1.4020000000000001 * chroma[1]) + y0;

            if (pel < 0)
              pel = 0;
            else if (pel > 255)
              pel = 255;

            temp[l++] = (byte) pel;

            pel = (int) (1.7720000000000002 * chroma[0]) + y1;

            if (pel < 0)
              pel = 0;
            else if (pel > 255)
              pel = 255;

            temp[l++] = (byte) pel;

            pel = y1 - (int) (0.34414000000000006 * chroma[0] + 0.71414 * chroma[1]);

            if (pel < 0)
              pel = 0;
            else if (pel > 255)
              pel = 255;

            temp[l++] = (byte) pel;

            pel = (int) (1.4020000000000001 * chroma[1]) + y1;

            if (pel < 0)
              pel = 0;
            else if (pel > 255)
              pel = 255;

            temp[l++] = (byte) pel;
          }

          status = snow_fh.writeRow(temp, row, nbytes);

          temp = null;

          return (status);
        } else if (tiffstruct.photometric == 8) {
          // CIELAB pixels are converted in place, three bytes at a time, and written at the normal
          // row size afterwards.
          nbytes = alignRowBytes(tiffstruct.width, 24);

          for (k = 0; k < n; k += 3)
            labToRgb(bits, k);

        } else if (tiffstruct.bitsPerSample == 8) {
          // For 8-bit samples, three per pixel swap the first and third byte to give blue, green,
          // red. With five or four per pixel the first three bytes are written in reverse order
          // and the row is packed down to three bytes per pixel.
          if (tiffstruct.samplesPerPixel == 3) {
            for (k = 0; k < n; k += 3) {
              byte sub_value = bits[k + 2];
              bits[k + 2] = bits[k];
              bits[k] = sub_value;
            }
          } else if (tiffstruct.samplesPerPixel == 5) {
            int l = 0;

            for (int m = 0; m < n; m += 5) {
              int r = bits[m] & 0xff;
              int g = bits[m + 1] & 0xff;
              int b = bits[m + 2] & 0xff;

              bits[l] = (byte) b;
              bits[l + 1] = (byte) g;
              bits[l + 2] = (byte) r;

              l += 3;
            }
          } else if (tiffstruct.samplesPerPixel == 4) {
            int l = 0;

            for (int m = 0; m < n; m += 4) {
              int c = bits[m] & 0xff;
              int y = bits[m + 1] & 0xff;
              int magenta = bits[m + 2] & 0xff;

              bits[l++] = (byte) magenta;
              bits[l++] = (byte) y;
              bits[l++] = (byte) c;
            }
          }
        } else {
          // Four-bit color is widened to one byte per sample, with each nibble in the high half of
          // its byte, so 0xA5 gives 0xA0 and 0x50. With four samples, two input bytes give one
          // pixel and the fourth nibble is dropped. With three samples, three bytes give two
          // pixels, and the loop may write past nbytes into new_bits' spare bytes.
          if (tiffstruct.bitsPerSample == 4) {
            nbytes = alignRowBytes(tiffstruct.width, 24);

            byte new_bits[] = new byte[nbytes + 100];

            int n3;

            if (tiffstruct.samplesPerPixel == 4) {
              n3 = 0;

              int m = 0;

              while (n3 < nbytes) {
                new_bits[n3 + 2] = (byte) (bits[m] & 0xf0);
                new_bits[n3 + 1] = (byte) (bits[m] << 4 & 0xf0);
                new_bits[n3] = (byte) (bits[m + 1] & 0xf0);
                n3 += 3;
                m += 2;
              }
            } else {
              n3 = 0;

              int m = 0;

              while (n3 < nbytes) {
                new_bits[n3 + 2] = (byte) (bits[m] & 0xf0);
                new_bits[n3 + 1] = (byte) (bits[m] << 4 & 0xf0);
                new_bits[n3] = (byte) (bits[m + 1] & 0xf0);
                new_bits[n3 + 5] = (byte) (bits[m + 1] << 4 & 0xf0);
                new_bits[n3 + 4] = (byte) (bits[m + 2] & 0xf0);
                new_bits[n3 + 3] = (byte) (bits[m + 2] << 4 & 0xf0);
                n3 += 6;
                m += 3;
              }
            }

            status = snow_fh.writeRow(new_bits, row, nbytes);

            new_bits = null;
            return (status);
          } else if (tiffstruct.bitsPerSample == 1) {
            // One-bit color is spread to one output byte per bit, 0x80 for set and 0 for clear, so
            // 0xA0 gives 80 00 80 00 00 00 00 00.
            nbytes = alignRowBytes(tiffstruct.width, 24);
            byte new_bits[] = new byte[nbytes + 100];

            int m = 0;

            for (int n3 = 0; n3 < nbytes; n3 += 8) {
              new_bits[n3] = 0;

              new_bits[n3] = ((bits[m] & 0x80) != 0) ? (byte) 0x80 : (byte) 0x0;
              new_bits[n3 + 1] = ((bits[m] & 0x40) != 0) ? (byte) 0x80 : (byte) 0x0;
              new_bits[n3 + 2] = ((bits[m] & 0x20) != 0) ? (byte) 0x80 : (byte) 0x0;
              new_bits[n3 + 3] = ((bits[m] & 0x10) != 0) ? (byte) 0x80 : (byte) 0x0;
              new_bits[n3 + 4] = ((bits[m] & 0x8) != 0) ? (byte) 0x80 : (byte) 0x0;
              new_bits[n3 + 5] = ((bits[m] & 0x4) != 0) ? (byte) 0x80 : (byte) 0x0;
              new_bits[n3 + 6] = ((bits[m] & 0x2) != 0) ? (byte) 0x80 : (byte) 0x0;
              new_bits[n3 + 7] = ((bits[m] & 0x1) != 0) ? (byte) 0x80 : (byte) 0x0;

              m++;
            }

            status = snow_fh.writeRow(new_bits, row, nbytes);

            new_bits = null;
            return (status);
          }
        }
      }

      // Sixteen- and twelve-bit samples from INTEL files have each byte pair swapped before the
      // write; only the first 2 * width bytes are touched.
      if (tiffstruct.bitsPerSample == 16 || tiffstruct.bitsPerSample == 12) {
        if (byte_order == INTEL) {
          for (k = 0; k < tiffstruct.width * 2; k += 2) {
            byte y = bits[k];
            bits[k] = bits[k + 1];
            bits[k + 1] = y;
          }
        }

        status = snow_fh.writeRow(bits, row, tiffstruct.rowBytes);

        return (status);
      } else if (tiffstruct.samplesPerPixel == 2 && tiffstruct.planarConfig == 1 && tiffstruct.bitsPerSample != 2) {
        for (k = 0; k < tiffstruct.width * 2; k += 2)
          bits[k >> 1] = bits[k];

      } else if (tiffstruct.bitsPerSample == 2 && tiffstruct.samplesPerPixel <= 2) {
        byte new_bits[] = new byte[nbytes + 100];

        int l = 0;

        for (k = 0; k < tiffstruct.width / 4; k++) {
          new_bits[l] = (byte) (bits[k] & 0xc0);
          new_bits[l] |= (byte) (bits[k] >> 2 & 0xc);

          new_bits[l + 1] = (byte) (bits[k] << 4 & 0xc0);
          new_bits[l + 1] |= (byte) (bits[k] << 2 & 0xc);

          l += 2;
        }

        status = snow_fh.writeRow(new_bits, row, tiffstruct.rowBytes);

        new_bits = null;
        return (status);
      }

      status = snow_fh.writeRow(bits, row, tiffstruct.rowBytes);

      return (status);
    }

    status = snow_fh.writeRow(bits, row, pixel_buff_size);

    return (status);
  }

  /**
   * Fills the palette from the file's color map, or from the gray response curve when the IFD has
   * one. Either table is read as 3 * n 16-bit values, where n = 1 << biBitCount, so the device
   * palette must already hold n entries.
   */
  private static int readColorMap(int map_offset, Dib device, StreamBuffer stream) {
    int n;
    int value, i;
    short values[];

    if (tiffstruct.grayResponseCurve != 0)
      stream.seek(tiffstruct.grayResponseCurve + tiff_offset, 0);
    else

      stream.seek(map_offset + tiff_offset, 0);

    n = 1 << device.header.biBitCount;

    values = new short[n * 3];

    if (values == null)
      return (-1);

    for (i = 0; i < n * 3; i++)
      values[i] = stream.readShort();

    if (byte_order == INTEL)
      for (i = 0; i < n * 3; i++)
        values[i] = (byte_order == MOTOROLA) ? (short) values[i] : (short) (values[i] >> 8 & 0xff | values[i] << 8);

    // Each gray level becomes 255 / 10^(v / gray_res), with gray_res being 2 times ten to the
    // power of the response unit. With unit 2, gray_res is 200, and v = 100 gives 255 / 10^0.5,
    // about 80; blue, green and red all get that value.
    if (tiffstruct.grayResponseCurve != 0) {
      int gray_res = 2;

      for (i = 0; i < tiffstruct.grayResponseUnit; i++)
        gray_res = (short) (gray_res * 10);

      double levels_per_color = 255;

      int sub_value = 0;

      for (i = 0; i < n; i++) {
        device.pRgb[i].rgbReserved = 0;

        device.pRgb[i].rgbBlue = (byte) (levels_per_color * (1.0 / Math.pow(10, (double) values[i] / gray_res)));

        device.pRgb[i].rgbGreen = (byte) (levels_per_color * (1.0 / Math.pow(10, (double) values[i] / gray_res)));

        device.pRgb[i].rgbRed = (byte) (levels_per_color * (1.0 / Math.pow(10, (double) values[i] / gray_res)));

        sub_value += 256 / n;
      }
    } else

      for (i = 0; i != n; i++) {
        value = values[i + (n << 1)] & 0xffff;
        if (value >= 256)
          value /= 256;
        device.pRgb[i].rgbBlue = (byte) value;

        value = values[i + n] & 0xffff;
        if (value >= 256)
          value /= 256;
        device.pRgb[i].rgbGreen = (byte) value;

        value = values[i] & 0xffff;
        if (value >= 256)
          value /= 256;
        device.pRgb[i].rgbRed = (byte) value;

        device.pRgb[i].rgbReserved = 0;
      }

    values = null;

    return (0);
  }

  /**
   * Returns the row size in bytes padded up to a multiple of 4. Only 1, 4 and 24 bits are
   * converted from pixels to bytes; any other depth keeps width as the byte count. Width 10 gives
   * 4 at 1 bit, 32 at 24 bits and 12 at 8 bits.
   */
  private static int alignRowBytes(int width, int bits_per_pixel) {
    if (bits_per_pixel == 1)
      width = (width + 7) / 8;
    else if (bits_per_pixel == 4)
      width = (width + 1) / 2;
    else if (bits_per_pixel == 24)
      width *= 3;

    while ((width & 3) != 0)
      width++;

    return (width);
  }

  /**
   * Counts the IFDs in the chain whose header starts at the current stream position, with the same
   * stop rule as decodeTiff: a next offset of 0, a next entry count outside 5 to 300, or a
   * negative stream status. It also replaces tiffstruct and tiff_offset, so a decode started
   * afterwards must set them again.
   */
  static final int countIfds(StreamBuffer stream) {
    ScanState entries[];
    int offset;
    short n;

    Dims header = new Dims();
    tiffstruct = new ImageParams();

    tiff_offset = stream.seek(0, 1);

    header.byteOrder = stream.readShort();
    header.version = stream.readShort();
    int storedOffset = stream.readInt();
    header.ifdOffset = (header.byteOrder == MOTOROLA) ? storedOffset : DibRunCodec.swapInt(storedOffset);

    stream.seek(header.ifdOffset + tiff_offset, 0);
    n = stream.readShort();
    n = (header.byteOrder == MOTOROLA) ? n : (short) (n >> 8 & 0xff | n << 8);

    // Later IFDs pass the loop only with at most 300 entries, so an array of max(n, 300) fits
    // every IFD read.
    entries = new ScanState[Math.max(n, 300)];

    if (entries == null)
      return (-1);

    for (int slot = 0; slot < entries.length; slot++)
      entries[slot] = new ScanState();

    int k = 0;

    do {
      readEntries(stream, entries, n);

      offset = stream.readInt();
      offset = (header.byteOrder == MOTOROLA) ? offset : DibRunCodec.swapInt(offset);

      stream.seek(offset + tiff_offset, 0);

      n = stream.readShort();
      n = (header.byteOrder == MOTOROLA) ? n : (short) (n >> 8 & 0xff | n << 8);

      if (n < 5 || n > 300)
        offset = 0;

      k++;
    } while (offset != 0 && stream.stat >= 0);

    entries = null;

    return (k);
  }

  // Interleaves separate color planes into one row
  private static int unpackPlanes(ImageParams t, byte bits[], byte blue[], byte green[], byte red[], byte fourth[]) {
    // Eight-bit planes are merged into 3 bytes per pixel in the order of the arguments.
    if (t.bitsPerSample == 8) {
      int l = 0;

      for (int k = 0; k < t.width; k++) {
        bits[l++] = blue[k];
        bits[l++] = green[k];
        bits[l++] = red[k];
      }

      return (0);
    }

    // With three 1-bit planes each pixel gets three bytes, 0xFF where its bit is set and 0 where
    // it is not, walking the bits high to low across each plane byte.
    if (t.bitsPerSample == 1 && t.samplesPerPixel != 4) {
      int m = 0;
      int mask = 0x80;

      for (int k = 0; k < t.width * 3; k += 3) {
        bits[k] = ((mask & blue[m]) != 0) ? (byte) -1 : (byte) 0;
        bits[k + 1] = ((mask & green[m]) != 0) ? (byte) -1 : (byte) 0;
        bits[k + 2] = ((mask & red[m]) != 0) ? (byte) -1 : (byte) 0;

        mask >>= 1;

        if (mask == 0) {
          mask = 0x80;
          m++;
        }
      }

      return (0);
    }

    // With four 1-bit planes two pixels share an output byte: the first pixel's bits go to 0x10,
    // 0x20, 0x40 and 0x80 and the second's to 1, 2, 4 and 8, one bit per plane in argument order.
    // Any other depth leaves bits unchanged.
    if (t.bitsPerSample == 1 && t.samplesPerPixel == 4) {
      int m = 0;
      int mask = 0x80;

      for (int k = 0; k < t.width + 1 >> 1; k++) {
        bits[k] = ((mask & blue[m]) != 0) ? (byte) 0x10 : (byte) 0;

        if ((mask & green[m]) != 0)
          bits[k] |= 0x20;
        if ((mask & red[m]) != 0)
          bits[k] |= 0x40;
        if ((mask & fourth[m]) != 0)
          bits[k] |= 0x80;

        mask >>= 1;

        if ((mask & blue[m]) != 0)
          bits[k] |= 1;
        if ((mask & green[m]) != 0)
          bits[k] |= 2;
        if ((mask & red[m]) != 0)
          bits[k] |= 4;
        if ((mask & fourth[m]) != 0)
          bits[k] |= 8;

        mask >>= 1;

        if (mask == 0) {
          mask = 0x80;
          m++;
        }
      }

      return (0);
    }

    return (0);
  }

  /**
   * Converts the three bytes at LAB from L, a, b to color bytes in place, written in reverse
   * order. L is an unsigned byte while a and b are taken as signed. The results are clamped to 0
   * to 1 and raised to 5/9 before scaling by 255; L = 255 with a = b = 0 gives all three channels
   * close to 1, so bytes near 255.
   */
  private static void labToRgb(byte line[], int LAB) {
    double Y, Z, Rf, Gf, Bf;

    double L = line[LAB] & 0xff;
    L = (L / 2.5500000000000003 + 16.0) / 25.0;

    double A = line[LAB + 1];
    double B = line[LAB + 2];

    double X = 0.9820000000000001 * (Math.pow((A / 500.0 + 0.215443469 * L), 3));
    Y = (Math.pow(L, 3)) / 100.0;

    Z = 1.183 * (Math.pow((0.215443469 * L - B / 200.0), 3));

    double R = 1.9100000000000001 * X + -0.532 * Y + -0.288 * Z;
    double G = -0.985 * X + 2 * Y + -0.028000000000000004 * Z;
    double B2 = 0.057999999999999996 * X + -0.118 * Y + 0.8980000000000001 * Z;

    if (R < 0)
      R = 0;
    else if (R > 1)
      R = 1;

    if (G < 0)
      G = 0;
    else if (G > 1)
      G = 1;

    if (B2 < 0)
      B2 = 0;
    else if (B2 > 1)
      B2 = 1;

    Rf = Math.pow(R, 5.0 / 9.0);
    Gf = Math.pow(G, 5.0 / 9.0);
    Bf = Math.pow(B2, 5.0 / 9.0);

    line[LAB + 2] = (byte) (Rf * 255);
    line[LAB + 1] = (byte) (Gf * 255);
    line[LAB] = (byte) (Bf * 255);
  }

  /**
   * Maps the last parsed ORIENTATION value to a rotation in degrees: 0 or 1 give 0, 6 gives 90, 3
   * gives 180, 8 gives 270, and every other value gives 0.
   */
  static int orientationAngle() {
    char angle = 0;

    if (orientation == 1 || orientation == 0)
      angle = 0;
    else if (orientation == 6)
      angle = 90;

    else if (orientation == 3)
      angle = 180;

    else if (orientation == 8)
      angle = 270;

    return (angle);
  }

  /**
   * Copies the TIFF resolutions into the header only when either one is 0, then installs the
   * header again and returns set_header's status.
   */
  private static int applyResolution(Dib image, Snowbnd snow_fh) {
    if (image.header.biXPelsPerMeter == 0 || image.header.biYPelsPerMeter == 0) {
      image.header.biXPelsPerMeter = tiffstruct.xResolution;

      image.header.biYPelsPerMeter = tiffstruct.yResolution;
    }

    return (snow_fh.set_header(image));
  }

  /**
   * Reads n entries of 12 bytes one after another, which leaves the stream on the 4-byte next-IFD
   * offset that callers read next.
   */
  private static int readEntries(StreamBuffer stream, ScanState entries[], int n) {
    for (int i = 0; i < n; i++)
      readEntry(stream, entries[i]);

    return (0);
  }

  /**
   * Fields are stored as read; swapEntryFields puts them into host order afterwards.
   */
  private static void readEntry(StreamBuffer stream, ScanState entry) {
    entry.tag = stream.readShort();

    entry.type = stream.readShort();

    entry.count = stream.readInt();

    entry.value = stream.readInt();
  }

  /**
   * Raw bytes of the ARTIST tag, null until one is parsed and not cleared between decodes;
   * img_date holds the DATE_TIME bytes the same way.
   */
  static byte img_name[] = null;

  static byte img_date[] = null;

  static byte[] tmp_filnam;

  /**
   * Starts at 1 but is reset to 0 by each readIfdTags call, then set from any ORIENTATION tag in
   * that IFD.
   */
  static int orientation = 1;
}
