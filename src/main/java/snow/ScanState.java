package snow;

/**
 * Width and count are shorts, so values above 32767 do not fit.
 */
class ScanState
{

	ScanState()
	{
	}

	short lineWidth;
	short lineCount;
	int dataOffset;
	int dataLength;
}
