/*
 * Cursor state that LzwDecoder.readBits advances while pulling variable-width codes.
 */
package snow;

class BitReaderState
{

	BitReaderState()
	{
	}

	int bitsLeft;
	int codeMask;
	short codeSize;
	int bitOffset;
	int extraCount;
}
