package snow;

/**
 * The 8-byte TIFF file header: the byte-order mark, the version 42 and the offset of the first IFD.
 */
class Dims {

    short byteOrder;
    short version;
    int ifdOffset;
}
