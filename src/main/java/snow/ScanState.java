package snow;

/**
 * One 12-byte TIFF directory entry: tag, type, count of values, and the value itself or the offset
 * of the values. Tag and type are shorts, so a tag above 32767 reads as negative.
 */
class ScanState
{

	ScanState()
	{
	}

	short tag;
	short type;
	int count;
	int value;
}
