/*
 * Defines the codes shared by the TWAIN classes: session state numbers with their printable names,
 * name tables for result and condition codes, short unit, orientation and pixel-type values, and a
 * large set of int enumeration values grouped by prefix. Any class implementing the interface, as
 * TwainManager does, can use these names unqualified. Every field is implicitly public static
 * final. The primitive fields are compile-time constants, so classes that use them copy the values
 * in when compiled and must be recompiled if a value here changes.
 */
package SK.almevik.twain;

public interface TwainConstants
{
  /**
   * Handed unchanged as the first argument to the native initialize call in TwainManager's static
   * block, together with each license's text and signature.
   */
  int VERSION = 0x06010003;

  /**
   * The state numbers run from 0 to 7 without gaps and double as indexes into STATE_STRING, so a
   * state value of 5 maps to STATE_STRING[5], which is "DS_ENABLED". A new state needs its name
   * inserted at the same position, or every later name shifts.
   */
  int INVALID = 0;
  int PRESESSION = 1;
  int DSM_LOADED = 2;
  int DSM_OPEN = 3;
  int DS_OPEN = 4;
  int DS_ENABLED = 5;
  int TRANSFER_READY = 6;
  int TRANSFERRING = 7;

  String STATE_STRING[] =
  {
    "INVALID",
    "PRESESSION",
    "DSM_LOADED",
    "DSM_OPEN",
    "DS_OPEN",
    "DS_ENABLED",
    "TRANSFER_READY",
    "TRANSFERRING"
  };

  /**
   * Names sit at positions 0 to 9, so a result code n is named by RESULT_CODE_STRING[n] only when
   * 0 <= n <= 9. A larger or negative code throws ArrayIndexOutOfBoundsException, so the code must
   * be range-checked before lookup.
   */
  String RESULT_CODE_STRING[] =
  {
    "TWRC_SUCCESS",
    "TWRC_FAILURE",
    "TWRC_CHECKSTATUS",
    "TWRC_CANCEL",
    "TWRC_DSEVENT",
    "TWRC_NOTDSEVENT",
    "TWRC_XFERDONE",
    "TWRC_ENDOFLIST",
    "TWRC_INFONOTSUPPORTED",
    "TWRC_DATANOTAVAILABLE"
  };

  /**
   * Positions 7 and 8 hold "<undefined>" placeholders so that the later names stay at their
   * positions. For example, TWCC_BADPROTOCOL is at index 9, and TWCC_CHECKDEVICEONLINE is at 23,
   * the last valid index. Removing a placeholder would shift every later name by one.
   */
  String CONDITION_CODE_STRING[] =
  {
    "TWCC_SUCCESS",
    "TWCC_BUMMER",
    "TWCC_LOWMEMORY",
    "TWCC_NODS",
    "TWCC_MAXCONNECTIONS",
    "TWCC_OPERATIONERROR",
    "TWCC_BADCAP",
    "<undefined>",
    "<undefined>",
    "TWCC_BADPROTOCOL",
    "TWCC_BADVALUE",
    "TWCC_SEQERROR",
    "TWCC_BADDEST",
    "TWCC_CAPUNSUPPORTED",
    "TWCC_CAPBADOPERATION",
    "TWCC_CAPSEQERROR",
    "TWCC_DENIED",
    "TWCC_FILEEXISTS",
    "TWCC_FILENOTFOUND",
    "TWCC_NOTEMPTY",
    "TWCC_PAPERJAM",
    "TWCC_PAPERDOUBLEFEED",
    "TWCC_FILEWRITEERROR",
    "TWCC_CHECKDEVICEONLINE"
  };

  /**
   * The unit values 0 to 5 equal TWUN_INCHES through TWUN_PIXELS below, but are typed short rather
   * than int.
   */
  short INCHES = (short)0;
  short CENTIMETERS = (short)1;
  short PICAS = (short)2;
  short POINTS = (short)3;
  short TWIPS = (short)4;
  short PIXELS = (short)5;
  /**
   * ROT0 to ROT270 equal TWOR_ROT0 to TWOR_ROT270. PORTRAIT and LANDSCAPE reuse the values 0 and
   * 3, so a portrait setting cannot be told apart from ROT0, nor landscape from ROT270.
   */
  short ROT0 = (short)0;
  short ROT90 = (short)1;
  short ROT180 = (short)2;
  short ROT270 = (short)3;
  short PORTRAIT = (short)0;
  short LANDSCAPE = (short)3;
  /**
   * BW through CIEXYZ carry the same values, 0 to 8, as TWPT_BW through TWPT_CIEXYZ.
   */
  short BW = (short)0;
  short GRAY = (short)1;
  short RGB = (short)2;
  short PALETTE = (short)3;
  short CMY = (short)4;
  short CMYK = (short)5;
  short YUV = (short)6;
  short YUVK = (short)7;
  short CIEXYZ = (short)8;

  /**
   * From here the int constants follow no order, and only the prefix groups them. For example,
   * TWLG_ names carry languages and regions, TWSS_ paper sizes, TWBT_ barcode types, TWCP_
   * compression schemes and TWFF_ file formats. Values repeat across groups and also within one
   * group: TWLG_GERMAN and TWLG_GER are both 6, and TWLG_ICELANDIC and TWLG_ICE are both 7. A
   * value therefore cannot be turned back into a single name.
   */
  int TWLG_CROATIA = 44;
  int TWFT_BLUE = 2;
  int TWCP_RLE4 = 10;
  int TWSS_ISOB2 = 28;
  int TWLG_VIETNAMESE = 113;
  int TWSS_A0 = 19;
  int TWPR_IMPRINTERBOTTOMBEFORE = 2;
  int TWBT_UCC128 = 5;
  int TWLG_HARYANVI = 93;
  int TWBT_2OF5DATALOGIC = 15;
  int TWFF_SPIFF = 8;
  int TWSS_C8 = 49;
  int TWNF_AUTO = 1;
  int TWLG_PUNJABI = 104;
  int TWBR_THRESHOLD = 0;
  int TWLG_SIKKIMI = 107;
  int TWLG_HEBREW = 64;
  int TWLG_FCF = 3;
  int TWLG_BENGALI = 88;
  int TWPC_CHUNKY = 0;
  int TWIF_NONE = 0;
  int TWLG_ASSAMESE = 87;
  int TWLG_GERMAN = 6;
  int TWLG_ARABIC_QATAR = 27;
  int TWLG_ENGLISH_NEWZEALAND = 50;
  int TWSS_4A0 = 17;
  int TWSS_C2 = 46;
  int TWLG_ARABIC_ALGERIA = 17;
  int TWSS_ISOB9 = 32;
  int TWAL_FEEDERWARNING = 2;
  int TWFF_PICT = 1;
  int TWBT_PDF417 = 12;
  int TWIF_HIGHPASS = 4;
  int TWLG_PORTUGUESE = 10;
  int TWLG_TRIPURI = 111;
  int TWLG_BULGARIAN = 35;
  int TWSS_A7 = 22;
  int TWLG_ICE = 7;
  int TWFF_EXIF = 9;
  int TWDE_IMAGEDELETED = 10;
  int TWFF_FPX = 5;
  int TWFL_ON = 2;
  int TWSS_USLETTER = 3;
  int TWBT_MAXICODE = 19;
  int TWLG_SPANISH = 11;
  int TWLG_NORWEGIAN = 9;
  int TWCP_GROUP32D = 4;
  int TWLG_ARABIC_OMAN = 26;
  int TWPR_IMPRINTERTOPAFTER = 1;
  /**
   * The TWJQ_ values are negative, from -1 for HIGH down to -4 for UNKNOWN, so they cannot serve
   * as array indexes, and a sign test does not separate them from valid values.
   */
  int TWJQ_MEDIUM = -2;
  int TWOV_ALL = 4;
  int TWLG_GUJARATI = 92;
  int TWSS_USLEGAL = 4;
  int TWLG_GERMAN_SWISS = 62;
  int TWPT_GRAY = 1;
  int TWLG_GERMAN_AUSTRIAN = 59;
  int TWSS_A1 = 20;
  int TWIF_LOWPASS = 2;
  int TWLG_CHINESE_SIMPLIFIED = 41;
  int TWSS_C9 = 50;
  int TWBT_UPCE = 8;
  int TWAL_ALARM = 0;
  int TWBT_UPCA = 7;
  int TWLG_KANNADA = 95;
  int TWLG_SLOVAK = 80;
  int TWFA_CENTER = 2;
  int TWLG_GREEK = 63;
  int TWLG_FRENCH_LUXEMBOURG = 57;
  int TWLG_ALBANIA = 15;
  int TWLG_ICELANDIC = 7;
  int TWLG_FAEROESE = 54;
  int TWSS_ISOB3 = 12;
  int TWLS_UV = 5;
  int TWNF_MAJORITYRULE = 3;
  int TWNF_LONEPIXEL = 2;
  int TWLG_ENGLISH_IRELAND = 49;
  int TWFL_AUTO = 3;
  int TWLG_CHINESE_SINGAPORE = 40;
  int TWSS_JISB6 = 39;
  int TWUN_PIXELS = 5;
  int TWSS_C3 = 47;
  int TWLG_ARABIC_KUWAIT = 22;
  int TWLG_TAMIL = 109;
  int TWPT_YUV = 6;
  int TWUN_INCHES = 0;
  int TWJQ_LOW = -3;
  int TWPT_YUVK = 7;
  int TWSS_A8 = 23;
  int TWCP_NONE = 0;
  int TWLG_ARABIC_SAUDIARABIA = 28;
  int TWLG_GER = 6;
  int TWSS_USLEDGER = 9;
  int TWBD_HORZ = 0;
  int TWFT_YELLOW = 7;
  int TWFF_TIFFMULTI = 6;
  int TWSS_JISB0 = 34;
  int TWSS_ISOB6 = 7;
  int TWDE_DEVICEREADY = 7;
  int TWBR_CUSTHALFTONE = 2;
  int TWDE_DEVICEREMOVED = 8;
  int TWPR_ENDORSERTOPAFTER = 5;
  int TWLG_FINNISH = 4;
  int TWBT_POSTNET = 11;
  int TWLG_BASQUE = 33;
  int TWSS_A10 = 25;
  int TWSX_NATIVE = 0;
  int TWSS_A2 = 21;
  int TWLS_IR = 6;
  int TWSS_ISOB10 = 33;
  int TWLG_MEGHALAYAN = 100;
  int TWLG_TELUGU = 110;
  int TWBT_2OF5MATRIX = 14;
  int TWLG_MARWARI = 99;
  int TWFO_FIRSTPAGEFIRST = 0;
  int TWOR_ROT0 = 0;
  int TWLG_HINDI = 94;
  int TWCP_PACKBITS = 1;
  int TWLG_ARABIC_TUNISIA = 30;
  /**
   * Equal to TWSS_ISOB6. Likewise, TWSS_B3 and TWSS_ISOB3 are both 12, TWSS_B4 and TWSS_ISOB4 are
   * both 6, TWSS_JISB5 and TWSS_B5LETTER are both 2, and TWSS_A4 and TWSS_A4LETTER are both 1.
   */
  int TWSS_B6 = 7;
  int TWSS_USEXECUTIVE = 10;
  int TWLG_SWEDISH = 12;
  int TWSS_JISB10 = 43;
  int TWAL_DOUBLEFEED = 4;
  int TWLG_SPA = 11;
  int TWLG_ARABIC_UAE = 31;
  int TWSS_2A0 = 18;
  int TWSS_JISB7 = 40;
  int TWDE_CHECKBATTERY = 1;
  int TWLG_NOR = 9;
  int TWLG_DUTCH = 1;
  int TWFL_NONE = 0;
  int TWLS_GREEN = 1;
  int TWAF_AU = 3;
  int TWFO_LASTPAGEFIRST = 1;
  int TWLG_ROMANIAN = 77;
  int TWFF_PNG = 7;
  int TWLG_ARABIC_YEMEN = 32;
  int TWLG_DOGRI = 91;
  int TWAL_BARCODE = 3;
  int TWPR_ENDORSERBOTTOMBEFORE = 6;
  int TWLG_URDU = 112;
  int TWPT_CMYK = 5;
  int TWLG_ARABIC_EGYPT = 19;
  int TWSS_A9 = 24;
  int TWCP_JBIG = 8;
  int TWLG_FRN = 5;
  int TWLG_CHINESE_TAIWAN = 42;
  int TWFF_XBM = 3;
  int TWLG_ARABIC_MOROCCO = 25;
  int TWLG_ARABIC_LIBYA = 24;
  int TWSX_FILE = 1;
  int TWSS_B3 = 12;
  int TWLS_NONE = 3;
  int TWAF_SND = 4;
  int TWDE_PAPERJAM = 12;
  int TWPR_ENDORSERTOPBEFORE = 4;
  int TWSS_A5 = 5;
  int TWSS_JISB1 = 35;
  int TWDE_LAMPFAILURE = 13;
  int TWLG_CZECH = 45;
  int TWLG_ORISSI = 103;
  int TWLG_SERBIAN_LATIN = 79;
  int TWOR_ROT270 = 3;
  int TWLG_ARABIC_LEBANON = 23;
  int TWBT_EAN13 = 10;
  int TWLS_BLUE = 2;
  int TWPF_VANILLA = 1;
  int TWBT_CODE128 = 4;
  int TWCP_GROUP31DEOL = 3;
  int TWDE_DEVICEADDED = 5;
  int TWSS_ISOB5 = 29;
  int TWNF_NONE = 0;
  int TWLG_FRENCH_CANADIAN = 3;
  int TWOR_ROT90 = 1;
  int TWLG_PORTUGUESE_BRAZIL = 76;
  int TWLG_ENGLISH_USA = 13;
  int TWBD_VERT = 1;
  int TWLG_ITALIAN_SWISS = 67;
  int TWOR_PORTRAIT = 0;
  int TWDE_PAPERDOUBLEFEED = 11;
  int TWFT_CYAN = 5;
  int TWLG_ARABIC_BAHRAIN = 18;
  int TWLP_REFLECTIVE = 0;
  int TWUN_POINTS = 3;
  int TWBO_MSBFIRST = 1;
  int TWSS_A3 = 11;
  int TWLG_SWE = 12;
  int TWBT_EAN8 = 9;
  int TWLG_FARSI = 55;
  int TWLG_FRENCH_SWISS = 58;
  int TWLG_MARATHI = 98;
  /**
   * C4, C5 and C6 take the values 14 to 16, while C0 to C3 and C7 to C10 take 44 to 51. A C size's
   * value therefore cannot be computed from its number.
   */
  int TWSS_C4 = 14;
  int TWLG_DUT = 1;
  int TWSS_JISB8 = 41;
  int TWLG_ITN = 8;
  int TWDE_DEVICEOFFLINE = 6;
  int TWLG_SERBIAN_CYRILLIC = 106;
  int TWLG_CATALAN = 36;
  int TWLG_DANISH = 0;
  int TWFF_TIFF = 0;
  int TWPT_CIEXYZ = 8;
  int TWAF_WAV = 0;
  int TWLG_GERMAN_LIECHTENSTEIN = 61;
  int TWLG_CHINESE_HONGKONG = 38;
  int TWLG_ARABIC_JORDAN = 21;
  int TWLG_JAPANESE = 68;
  int TWLG_NORWEGIAN_NYNORSK = 74;
  int TWBT_2OF5NONINTERLEAVED = 2;
  int TWLG_ENGLISH_AUSTRALIAN = 47;
  int TWLG_POR = 10;
  int TWBT_CODABARWITHSTARTSTOP = 18;
  int TWLG_HUNGARIAN = 65;
  int TWLG_SLOVENIAN = 81;
  int TWJQ_HIGH = -1;
  int TWDE_CHECKRESOLUTION = 4;
  int TWPT_RGB = 2;
  int TWIF_BANDPASS = 3;
  int TWLG_ENGLISH_SOUTHAFRICA = 51;
  int TWLG_PUSHTU = 105;
  int TWDE_IMAGECAPTURED = 9;
  int TWDE_CHECKAUTOMATICCAPTURE = 0;
  int TWFL_REDEYE = 4;
  int TWCP_GROUP4 = 5;
  int TWBD_HORZVERT = 2;
  int TWBT_3OF9 = 0;
  int TWSS_JISB5 = 2;
  int TWFR_BOOK = 0;
  int TWLG_ITALIAN = 8;
  int TWSS_JISB2 = 36;
  int TWLG_ENGLISH = 2;
  int TWLG_KOREAN_JOHAB = 70;
  int TWOV_TOPBOTTOM = 2;
  int TWLG_ENG = 2;
  int TWCP_RLE8 = 11;
  int TWFF_JFIF = 4;
  int TWFA_RIGHT = 3;
  int TWOV_AUTO = 1;
  int TWCB_AUTO = 0;
  int TWLG_KOREAN = 69;
  int TWLG_TURKISH = 85;
  /**
   * Set far apart from the other TWDE_ values, which run from 0 to 14 without gaps, so a range
   * check over 0 to 14 does not include it.
   */
  int TWDE_CUSTOMEVENTS = 0x8000;
  int TWBT_CODABAR = 6;
  int TWCP_BITFIELDS = 12;
  int TWLG_BYELORUSSIAN = 34;
  int TWSS_C5 = 15;
  int TWSS_JISB9 = 42;
  int TWOR_ROT180 = 2;
  int TWLG_DUTCH_BELGIAN = 46;
  int TWFT_BLACK = 8;
  int TWSS_ISOB0 = 26;
  int TWSS_NONE = 0;
  int TWLG_LITHUANIAN = 72;
  int TWLG_BODO = 90;
  int TWFT_GREEN = 1;
  int TWSS_A4 = 1;
  int TWLS_RED = 0;
  int TWBD_VERTHORZ = 3;
  int TWLP_TRANSMISSIVE = 1;
  int TWOV_LEFTRIGHT = 3;
  int TWPF_CHOCOLATE = 0;
  int TWLG_ENGLISH_UK = 52;
  int TWLG_ARABIC_IRAQ = 20;
  int TWLG_ARABIC = 16;
  int TWFT_RED = 0;
  int TWCB_CLEAR = 1;
  int TWSX_FILE2 = 3;
  int TWOR_LANDSCAPE = 3;
  int TWPT_CMY = 4;
  int TWDE_POWERDOWNNOTIFY = 14;
  int TWLG_BIHARI = 89;
  int TWLG_INDONESIAN = 66;
  int TWSS_JISB3 = 37;
  int TWCP_PNG = 9;
  int TWSS_C0 = 44;
  int TWPT_PALETTE = 3;
  int TWSS_ISOB7 = 30;
  int TWSS_BUSINESSCARD = 53;
  int TWLG_SWEDISH_FINLAND = 108;
  int TWBT_2OF5INTERLEAVED = 1;
  int TWPT_BW = 0;
  int TWLG_POLISH = 75;
  int TWLG_ESTONIAN = 53;
  int TWLG_RUSSIAN = 78;
  int TWOV_NONE = 0;
  int TWSS_B5LETTER = 2;
  int TWLG_THAI = 84;
  /**
   * The only negative language value; the named languages start at TWLG_DANISH with 0.
   */
  int TWLG_USERLOCALE = -1;
  int TWPR_IMPRINTERTOPBEFORE = 0;
  int TWSS_ISOB4 = 6;
  int TWBT_2OF5INDUSTRIAL = 13;
  int TWLG_MALAYALAM = 97;
  int TWSX_MEMORY = 2;
  int TWSS_A4LETTER = 1;
  int TWLG_UKRANIAN = 86;
  int TWLG_SPANISH_MEXICAN = 82;
  int TWUN_TWIPS = 4;
  int TWLS_WHITE = 4;
  int TWCP_JPEG = 6;
  int TWLG_ARABIC_SYRIA = 29;
  int TWBT_3OF9FULLASCII = 17;
  int TWLG_LATVIAN = 71;
  int TWLG_AFRIKAANS = 14;
  int TWLG_CHINESE_TRADITIONAL = 43;
  int TWAF_AIFF = 1;
  int TWFT_WHITE = 4;
  int TWPR_ENDORSERBOTTOMAFTER = 7;
  int TWSS_C6 = 16;
  int TWAL_SKEW = 8;
  int TWLG_KASHMIRI = 96;
  int TWSS_ISOB1 = 27;
  int TWDE_CHECKPOWERSUPPLY = 3;
  int TWUN_PICAS = 2;
  int TWSS_USSTATEMENT = 52;
  int TWUN_CENTIMETERS = 1;
  int TWSS_B4 = 6;
  int TWLG_DAN = 0;
  int TWLG_USA = 13;
  int TWLG_NORWEGIAN_BOKMAL = 73;
  int TWLG_FRENCH = 5;
  int TWPC_PLANAR = 1;
  int TWSS_C7 = 48;
  int TWLG_FRENCH_BELGIAN = 56;
  int TWLG_MIZO = 101;
  int TWAL_JAM = 5;
  int TWFR_FANFOLD = 1;
  int TWSS_C10 = 51;
  int TWFA_LEFT = 1;
  int TWCP_LZW = 7;
  int TWBT_CODE93 = 3;
  int TWBR_DIFFUSION = 3;
  int TWCB_NOCLEAR = 2;
  int TWSS_JISB4 = 38;
  int TWAL_POWER = 7;
  int TWSS_C1 = 45;
  int TWLG_SPANISH_MODERN = 83;
  int TWDE_CHECKFLASH = 2;
  int TWSS_ISOB8 = 31;
  int TWFL_OFF = 1;
  int TWIF_AUTO = 1;
  int TWPR_IMPRINTERBOTTOMAFTER = 3;
  int TWFF_BMP = 2;
  int TWBT_2OF5IATA = 16;
  int TWBO_LSBFIRST = 0;
  int TWAL_FEEDERERROR = 1;
  int TWLG_NAGA = 102;
  int TWLG_CHINESE_PRC = 39;
  int TWFT_MAGENTA = 6;
  int TWLG_ENGLISH_CANADIAN = 48;
  int TWCP_GROUP31D = 2;
  int TWLG_CHINESE = 37;
  int TWFT_NONE = 3;
  int TWJQ_UNKNOWN = -4;
  int TWBR_HALFTONES = 1;
  int TWSS_A6 = 13;
  int TWAL_PATCHCODE = 6;
  int TWLG_FIN = 4;
  int TWLG_GERMAN_LUXEMBOURG = 60;
  /**
   * Together with TWFA_LEFT, TWFA_CENTER and TWFA_RIGHT, this completes a set numbered 0 to 3.
   */
  int TWFA_NONE = 0;
}
