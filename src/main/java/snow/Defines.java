/*
 * Integer codes shared across the package: image format identifiers from 0 to 64, I/O open modes,
 * seek origins, info queries, display modes, version kinds and buffer limits, plus a per-format
 * auto-detect flag table built once when the class loads. The constants carry no behavior; other
 * code compares its values against them, so each number stays distinct within its group. IBUFFSZ
 * stands apart as a mutable static rather than a constant, and LzwDecoder.readBits uses it as the
 * size of each input refill.
 */
package snow;

public class Defines
{

    /**
     * Bytes fetched per refill by LzwDecoder.readBits, which also treats the last one or two bytes
     * at this size as carry-over, so any input buffer handed to LzwDecoder.decompress needs at
     * least this many bytes.
     */
    public static int IBUFFSZ = 30000;
    /**
     * Format codes run from 0 to 64, one value per format, and no two formats share a value.
     */
    public static final int TIFF_UNCOMPRESSED = 0;
    public static final int BMP_UNCOMPRESSED = 1;
    public static final int PCX = 2;
    public static final int TARGA = 3;
    public static final int GIF = 4;
    public static final int WPG = 5;
    public static final int WMF = 6;
    public static final int TIFF_HUFFMAN = 7;
    public static final int TIFF_G3_FAX = 8;
    public static final int TIFF_LZW = 9;
    public static final int TIFF_G4_FAX = 10;
    public static final int DCX = 11;
    public static final int BMP_COMPRESSED = 12;
    public static final int JPEG = 13;
    public static final int EPS = 14;
    public static final int PICT = 15;
    public static final int TIFF_PACK = 16;
    public static final int TIFF_2D = 17;
    public static final int CALS = 18;
    public static final int LASER_DATA = 19;
    public static final int XBM = 20;
    public static final int MACPAINT = 21;
    public static final int GX2 = 22;
    public static final int KOFAX = 23;
    public static final int IOCA = 24;
    public static final int ICONTYPE = 25;
    public static final int IFF_ILBM = 26;
    public static final int CLIP = 27;
    public static final int IMG = 28;
    public static final int BROOK_TROUT = 29;
    public static final int MSP = 30;
    public static final int CUT = 31;
    public static final int TARGA16 = 32;
    public static final int CCITT_G3 = 33;
    public static final int CCITT_G4 = 34;
    public static final int XPM = 35;
    public static final int XWD = 36;
    public static final int RAST = 37;
    public static final int ASCII = 38;
    public static final int PHOTOCD = 39;
    public static final int TIFF_JPEG = 40;
    public static final int PHOTOSHOP = 41;
    public static final int IMNET = 42;
    public static final int PNG = 43;
    public static final int GIF_INTERLACED = 44;
    public static final int XEROX_EPS = 45;
    public static final int TIFF_ABIC = 46;
    public static final int TIFF_ABIC_BW = 47;
    public static final int DIB = 48;
    public static final int MODCA_IOCA = 49;
    /**
     * No format uses 50, so the numbering jumps from MODCA_IOCA at 49 straight to 51.
     */
    public static final int TIFF_G4_FAX_FO = 51;
    public static final int CCITT_G4_FO = 52;
    public static final int CCITT_G3_FO = 53;
    public static final int FLASH_PIX = 54;
    public static final int DICOM = 55;
    public static final int JEDMICS = 56;
    public static final int PCL_1 = 57;
    public static final int WINFAX = 58;
    public static final int PDF = 59;
    public static final int SCITEX = 60;
    public static final int MAG = 61;
    public static final int DCS = 62;
    public static final int EPS_BITMAP = 63;
    public static final int EPS_BITMAP_G4 = 64;
    /**
     * One past the highest format code, so a table of this size could hold a slot for every format
     * code.
     */
    public static final int MAXFILTERS = 65;
    /**
     * Open modes, numbered 0 to 4.
     */
    public static final int OS_IO_READ = 0;
    public static final int OS_IO_READ_WRITE = 1;
    public static final int OS_IO_CREATE = 2;
    public static final int OS_IO_EXIST = 3;
    public static final int OS_IO_STREAM = 4;
    /**
     * Seek origins numbered 0, 1 and 2, the same values the C library uses for SEEK_SET, SEEK_CUR
     * and SEEK_END.
     */
    public static final int OS_SEEK_SET = 0;
    public static final int OS_SEEK_CUR = 1;
    public static final int OS_SEEK_END = 2;
    /**
     * Selectors for which property an info query reports.
     */
    public static final int OS_INFO_DPI = 0;
    public static final int OS_INFO_BITSPIX = 1;
    public static final int OS_INFO_PLANES = 2;
    public static final int OS_INFO_COLORS = 3;
    public static final int OS_INFO_POSTSCRIPT = 4;
    public static final int OS_DISPLAY_NORMAL = 0;
    public static final int OS_DISPLAY_FAST = 1;
    public static final int PRESERVE_BLACK = 3;
    public static final int SCALE_TO_GRAY = 2;
    public static final int ALPHA_CHANNEL = 200;
    /**
     * Version kinds, numbered 0 to 2.
     */
    public static final int EVAL_VERSION = 0;
    public static final int DEVELOPERS_VERSION = 1;
    public static final int RUNTIME_VERSION = 2;
    /**
     * 0x200000 is 2,097,152 bytes (2 MiB), while MAX_PRINT_BUFF below is 65,536 bytes (64 KiB).
     */
    public static final int MAX_PRINT_BUFF_1 = 0x200000;
    public static final int MAX_PRINT_BUFF = 65536;
    /**
     * 40 bytes, the size of the Windows BITMAPINFOHEADER structure.
     */
    public static final int DIB_HEADER_SIZE = 40;
    /**
     * Indexed by format code, with true meaning the format takes part in automatic detection; it
     * has 60 slots for codes 0 to 59, so indexing it with codes 60 to 64 throws
     * ArrayIndexOutOfBoundsException.
     */
    static boolean g_auto_detect[];

    static 
    {
        // A new boolean array starts all false, so only the slots assigned below become true; slot
        // 50 is set even though no format uses that code.
        g_auto_detect = (new boolean[60]);
        g_auto_detect[0] = true;
        g_auto_detect[1] = true;
        g_auto_detect[2] = true;
        g_auto_detect[3] = true;
        g_auto_detect[4] = true;
        g_auto_detect[5] = true;
        g_auto_detect[6] = true;
        g_auto_detect[7] = true;
        g_auto_detect[8] = true;
        g_auto_detect[9] = true;
        g_auto_detect[10] = true;
        g_auto_detect[11] = true;
        g_auto_detect[12] = true;
        g_auto_detect[13] = true;
        g_auto_detect[14] = true;
        g_auto_detect[15] = true;
        g_auto_detect[16] = true;
        g_auto_detect[17] = true;
        g_auto_detect[18] = true;
        g_auto_detect[19] = true;
        g_auto_detect[20] = true;
        g_auto_detect[21] = true;
        g_auto_detect[22] = true;
        g_auto_detect[23] = true;
        g_auto_detect[24] = true;
        g_auto_detect[25] = true;
        g_auto_detect[26] = true;
        g_auto_detect[27] = true;
        g_auto_detect[28] = true;
        g_auto_detect[29] = true;
        g_auto_detect[30] = true;
        g_auto_detect[31] = true;
        g_auto_detect[32] = true;
        g_auto_detect[33] = true;
        g_auto_detect[34] = true;
        g_auto_detect[35] = true;
        g_auto_detect[36] = true;
        g_auto_detect[37] = true;
        // Slot 38, ASCII, is skipped, so it keeps the default false.
        g_auto_detect[39] = true;
        g_auto_detect[40] = true;
        g_auto_detect[41] = true;
        g_auto_detect[42] = true;
        g_auto_detect[43] = true;
        g_auto_detect[44] = true;
        g_auto_detect[45] = true;
        g_auto_detect[46] = true;
        g_auto_detect[47] = true;
        g_auto_detect[48] = true;
        g_auto_detect[49] = true;
        g_auto_detect[50] = true;
        g_auto_detect[51] = true;
        g_auto_detect[52] = true;
        g_auto_detect[53] = true;
        g_auto_detect[54] = true;
        g_auto_detect[55] = true;
        g_auto_detect[56] = true;
        g_auto_detect[57] = true;
        g_auto_detect[58] = true;
        g_auto_detect[59] = true;
    }
}
