/*
 * Decodes an LZW stream whose codes are read most significant bit first, where 256 clears the
 * table and 257 ends the data. decompress pulls codes through readBits, which refills the caller's
 * byte buffer from a StreamBuffer. It expands each code through the shared strtable into outBuf
 * and hands every complete rowSize-byte row to TiffDecoder.emitRow. strtable exists only after
 * initStringTable runs, and strtable and bytePos are static, so every call shares them.
 */
package snow;

final class LzwDecoder
{

	static final int MAXBITS = 12;
	static final int EOD_CODE = 257;
	static final int CLEAR_CODE = 256;
    static final int MAX_DIBSIZE = 65520;
	/**
	 * Index in the input buffer of the byte where the next code starts; each refill resets it to
	 * 0.
	 */
	static int bytePos;
	/**
	 * Entries 0 to 255 are single bytes and entries from 258 up are built while decoding; each
	 * entry links to its prefix entry, and -1 ends the chain.
	 */
	static RunEntry strtable[];

	/**
	 * Decodes until rowCount rows starting at row have been emitted, or until the end code
	 * arrives. It returns 1 on success, -3 on a malformed stream, -12 when the input runs dry, or
	 * emitRow's negative result. Except on an emitRow failure, any rows still owed are emitted
	 * from outBuf before returning.
	 */
	static final int decompress(StreamBuffer input, byte inBuf[], int row, int rowSize, byte outBuf[], int rowCount, Snowbnd band)
	{
	    byte lastByte = 0;
        int nextCode = 0;
        int tableLimit = 0;
        int prevCode = 0;
		BitReaderState state = new BitReaderState();
		int startRow = row;
		int outPos = 0;
		state.bitOffset = 0;
		state.codeSize = 9;
		state.bitsLeft = 0;
		state.codeMask = (1 << state.codeSize) - 1;
		bytePos = 0;
		// The stream must begin with a clear code; anything else returns -3 at once.
		int code = readBits(input, inBuf, state);
		if(code == CLEAR_CODE)
		{
			for(int i = 0; i < 256; i++)
			{
				strtable[i].suffix = (byte)i;
				strtable[i].length = 1;
				strtable[i].prefix = -1;
			}

			state.codeSize = 9;
			state.codeMask = (1 << state.codeSize) - 1;
			nextCode = 258;
			tableLimit = 1 << state.codeSize;
			code = readBits(input, inBuf, state);
			// The first code after a clear must be a literal byte, because codes from 258 up are
			// not defined yet.
			if(code < 0 || code > 255 || outPos >= outBuf.length)
			{
				for(; row - startRow < rowCount; TiffDecoder.emitRow(outBuf, row++, 0, band));
				return code < 0 ? code : -3;
			}
			outBuf[outPos++] = (byte)code;
			prevCode = code;
			do
			{
				code = readBits(input, inBuf, state);
				if(code < 0)
				{
					for(; row - startRow < rowCount; TiffDecoder.emitRow(outBuf, row++, 0, band));
					return code;
				}
				if(code == EOD_CODE)
				{
					// end of data: blank out the remaining rows
					for(; row - startRow < rowCount; TiffDecoder.emitRow(outBuf, row++, 0, band));
					return 1;
				}
				if(code == CLEAR_CODE)
				{
					for(int i = 0; i < 256; i++)
					{
						strtable[i].suffix = (byte)i;
						strtable[i].length = 1;
						strtable[i].prefix = -1;
					}

					state.codeSize = 9;
					state.codeMask = (1 << state.codeSize) - 1;
					nextCode = 258;
					tableLimit = 1 << state.codeSize;
					code = readBits(input, inBuf, state);
					if(code < 0 || code > 255 || outPos >= outBuf.length)
					{
						for(; row - startRow < rowCount; TiffDecoder.emitRow(outBuf, row++, 0, band));
						return code < 0 ? code : -3;
					}
					outBuf[outPos++] = (byte)code;
					prevCode = code;
				} else
				{
					// 4097 entries cover codes 0 to 4096; running past that without a clear code
					// gives -3.
					if(nextCode >= strtable.length)
					{
						for(; row - startRow < rowCount; TiffDecoder.emitRow(outBuf, row++, 0, band));
						return -3;
					}
					// The new entry is the previous string plus one byte; its length is set now
					// because the branch below uses it as the output length when code equals
					// nextCode.
					strtable[nextCode].length = strtable[prevCode].length + 1;
					if(code >= nextCode)
					{
						if(code != nextCode)
						{
							for(; row - startRow < rowCount; TiffDecoder.emitRow(outBuf, row++, 0, band));
							return -3;
						}
						// code not yet in the table: previous string plus its own first byte
						int temp = prevCode;
						if(outPos + strtable[nextCode].length > outBuf.length)
						{
							for(; row - startRow < rowCount; TiffDecoder.emitRow(outBuf, row++, 0, band));
							return -3;
						}
						// Example: if the previous string is "ab", the new length is 3; "ab" is
						// written into the first two new slots, and lastByte ends as 'a', which
						// fills the last slot to give "aba".
						outPos += strtable[nextCode].length;
						int outOfs = outPos - 2;
						// Walks the prefix chain backwards, writing suffixes from the end toward
						// the start, so lastByte finishes as the string's first byte.
						while(temp >= 0)
						{
							outBuf[outOfs] = strtable[temp].suffix;
							lastByte = outBuf[outOfs];
							outOfs--;
							temp = strtable[temp].prefix;
						}
						strtable[nextCode].suffix = lastByte;
						strtable[nextCode].prefix = prevCode;
						outBuf[outPos - 1] = lastByte;
					} else
					{
						int temp = code;
						if(outPos + strtable[code].length > outBuf.length)
						{
							for(; row - startRow < rowCount; TiffDecoder.emitRow(outBuf, row++, 0, band));
							return -3;
						}
						outPos += strtable[code].length;
						int outOfs = outPos - 1;
						while(temp >= 0)
						{
							outBuf[outOfs] = strtable[temp].suffix;
							lastByte = outBuf[outOfs];
							outOfs--;
							temp = strtable[temp].prefix;
						}

						// The table gains the previous string extended by the first byte of the
						// current one.
						strtable[nextCode].suffix = lastByte;
						strtable[nextCode].prefix = prevCode;
					}
					prevCode = code;
					nextCode++;
					// The width grows one code early: at 9 bits tableLimit is 512, so once
					// nextCode reaches 511 the next code is read at 10 bits; at 4095 the width is
					// already 12 and stays.
					if(nextCode == tableLimit - 1)
					{
						if(state.codeSize != MAXBITS)
							state.codeSize++;
						state.codeMask = (1 << state.codeSize) - 1;
						tableLimit = tableLimit << 1;
					}
				}
				// flush every complete row collected in the output buffer
				while(outPos >= rowSize) 
				{
					int ret = TiffDecoder.emitRow(outBuf, row, 0, band);
					// An emitRow failure returns immediately, without padding the remaining rows.
					if(ret < 0)
						return ret;
					if(outPos >= rowSize)
						System.arraycopy(outBuf, rowSize, outBuf, 0, outPos - rowSize);
					outPos -= rowSize;
					row++;
					// Bytes left in outBuf after the last requested row are dropped.
					if(row - startRow == rowCount)
						return 1;
				}
			} while(true);
		} else
		{
			return -3;
		}
	}

	/**
	 * Returns the next codeSize-bit code, or -12 when a needed refill reads 0 bytes. A refill
	 * happens only when fewer bits remain than one code needs.
	 */
	static final int readBits(StreamBuffer input, byte buf[], BitReaderState state)
	{
		if(state.bitsLeft < state.codeSize)
		{
			// refill the buffer, carrying over the bytes not yet consumed
			if(state.bitsLeft == 0)
			{
				int ret = input.readBytes(buf, 0, Defines.IBUFFSZ);
				if(ret == 0)
					return -12;
				state.bitsLeft = Defines.IBUFFSZ * 8;
				state.bitOffset = 0;
				bytePos = 0;
			} else
			if(state.bitsLeft > 8)
			{
				buf[0] = buf[Defines.IBUFFSZ - 2];
				buf[1] = buf[Defines.IBUFFSZ - 1];
				int ret = input.readBytes(buf, 2, Defines.IBUFFSZ - 2);
				if(ret == 0)
					return -12;
				state.bitsLeft += (Defines.IBUFFSZ - 2) * 8;
				bytePos = 0;
			} else
			{
				buf[0] = buf[Defines.IBUFFSZ - 1];
				int ret = input.readBytes(buf, 1, Defines.IBUFFSZ - 1);
				if(ret == 0)
					return -12;
				state.bitsLeft += (Defines.IBUFFSZ - 1) * 8;
				bytePos = 0;
			}
		}
		// Builds a big-endian 32-bit window of four bytes and shifts it right to bring the code to
		// the low bits. For codeSize 9 and bitOffset 3 the shift is 20, and the mask keeps 9 bits;
		// it also clears any sign bits left by the arithmetic shift.
		int temp = buf[bytePos] & 0xff;
		temp <<= 8;
		temp |= buf[bytePos + 1] & 0xff;
		temp <<= 8;
		temp |= buf[bytePos + 2] & 0xff;
		temp <<= 8;
		temp |= buf[bytePos + 3] & 0xff;
		int bitsToRemove = 32 - state.codeSize - state.bitOffset;
		temp >>= bitsToRemove;
		int result = temp & state.codeMask;
		// One byte plus codeSize-8 bits are used up: bitOffset 7 with codeSize 12 gives 11, which
		// the loop turns into bitOffset 3 and two bytes of advance.
		state.bitOffset = (short)(state.bitOffset + (state.codeSize - 8));
		bytePos++;
		while (state.bitOffset > 7) 
		{
		    state.bitOffset -= 8;
		    bytePos++;
		}
		state.bitsLeft -= state.codeSize;
		return result;
	}

	/**
	 * Allocates a fresh 4097-entry table and returns 0; it must run before decompress.
	 */
	static final int initStringTable()
	{
		strtable = new RunEntry[4097];
		if(strtable == null)
		{
			return -1;
		} else
		{
			for(int i = 0; i < 4097; i++)
				strtable[i] = new RunEntry();
			return 0;
		}
	}

	LzwDecoder()
	{
	}
}
