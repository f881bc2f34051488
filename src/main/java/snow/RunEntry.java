package snow;

/**
 * One LZW string table entry: the code of the string it extends (-1 for none), its length and its
 * last byte.
 */
class RunEntry
{
int    prefix;
int    length;
byte   suffix;
}
