package snow;

/**
 * Static helpers for DIB palettes, byte order, row sizes and run arrays. A run array written by
 * the encoders holds its length in bytes at index 0, then the pixel positions where the color
 * changes, then end markers equal to the row width. The readers below stop at the first position
 * at or past the width.
 */
final class DibRunCodec {
    // Number of leading 1 bits in a byte, indexed by the byte value.
    static int[] run_white = {
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           0,0,0,0,0,0,0,0,
           1,1,1,1,1,1,1,1,
           1,1,1,1,1,1,1,1,
           1,1,1,1,1,1,1,1,
           1,1,1,1,1,1,1,1,
           1,1,1,1,1,1,1,1,
           1,1,1,1,1,1,1,1,
           1,1,1,1,1,1,1,1,
           1,1,1,1,1,1,1,1,
           2,2,2,2,2,2,2,2,
           2,2,2,2,2,2,2,2,
           2,2,2,2,2,2,2,2,
           2,2,2,2,2,2,2,2,
           3,3,3,3,3,3,3,3,
           3,3,3,3,3,3,3,3,
           4,4,4,4,4,4,4,4,
           5,5,5,5,6,6,7,8};


/////////////////////////////////////////////////////////////////////
// Size in bytes of the palette for the header's bit count
//
static final int computePaletteBytes(Dib_Head _dib)
{
  // 16-bit images get a 256-entry palette like 8-bit ones, and 24- and 32-bit images get none.
  switch (_dib.biBitCount)
  {
    case 1:
      return (2 * 4); // 2 entries

    case 4:
      return (16 * 4); // 16 entries

    case 8:
      return (256 * 4); // 256 entries

    case 16:
      return (256 * 4); // 256 entries

    case 24:
      return (0);

    case 32:
      return (0);
  }
  // Any other bit count gets 1 << bits entries of 4 bytes, so 2 bits gives 4 entries, 16 bytes.
  return ((1 << _dib.biBitCount) * 4);
}


static final void swapShortArray(short[] _array, int _count)
{
  int i;
  
  for (i=0; i<_count; i++)
  {
    // The mask after the right shift drops the sign bits a negative short brings in, so 0x8001
    // becomes 0x0180.
    _array[i] = (short)((((_array[i]) << 8) & 0xFF00) | (((_array[i]) >> 8) & 0xFF)); 
  }
}

static final short swapShort(short _value)
{
  return (short)((((_value) << 8) & 0xFF00) | (((_value) >> 8) & 0xFF)); 
}

static final void swapIntArray(int[] _array, int _count)
{
  int i, tmpint;
  
  for (i=0; i<_count; i++)
  {
    // The mask keeps only the top byte and drops the sign extension of the arithmetic shift.
    tmpint = ((_array[i] >> 24) & 0x000000FF);
    tmpint |= ((_array[i] & 0x00FF0000) >> 8);
    tmpint |= ((_array[i] & 0x0000FF00) << 8);
    // Shifting left by 24 leaves only the low byte, so no mask is needed; 0x11223344 becomes
    // 0x44332211.
    tmpint |= ((_array[i]) << 24);
    _array[i] = tmpint;
  }
}

static final int swapInt(int _int)
{
  int tmpint = ((_int >> 24) & 0x000000FF);
  tmpint |= ((_int & 0x00FF0000) >> 8);
  tmpint |= ((_int & 0x0000FF00) << 8);
  tmpint |= ((_int) << 24) & 0xFF000000;
  return( tmpint);
}

/////////////////////////////////////////////////////////////////////
// Number of bytes per row, padded to a multiple of 4
//
static final int alignRowBytes(int alignwidth, int bitCount)
{
  // Align the number of bytes per row
  if (bitCount == 1)
    alignwidth = (alignwidth + 7) / 8;
  else if (bitCount == 4)
    alignwidth = (alignwidth + 1) / 2;
  else if (bitCount == 24)
    alignwidth *= 3;
  else if (bitCount == 16)
    alignwidth *= 2;
  else if (bitCount == 32)
    alignwidth *= 4;

  // Round up to a multiple of 4: 10 pixels at 1 bit is 2 bytes, padded to 4; 3 pixels at 24 bits
  // is 9 bytes, padded to 12. Bit counts not listed are taken as one byte per pixel.
  while ((alignwidth & 0x03) != 0)
  {
    ++alignwidth;
  }
  return (alignwidth);
}

/////////////////////////////////////////////////////////////////////
// Fills the dib palette according to the bit count and the given
// format name
//
static final void fillPalette(Dib dib, String _error_msg)
{
  int i;
  int step, color, numColors;
  
  // 1-bit images always get black at index 0 and white at index 1, whatever the format name. pRgb
  // must hold as many entries as each branch fills: 2, up to 256, or 16.
  if (dib.header.biBitCount == 1)
  {
    dib.pRgb[0].rgbBlue = 0x00;
    dib.pRgb[0].rgbGreen = 0x00;
    dib.pRgb[0].rgbRed = 0x00;
    dib.pRgb[1].rgbBlue = (byte)0xFF;
    dib.pRgb[1].rgbGreen = (byte)0xFF;
    dib.pRgb[1].rgbRed = (byte)0xFF;
    dib.pRgb[0].rgbReserved = 0x00;
    dib.pRgb[1].rgbReserved = 0x00;
    return;
  }

  // A gray ramp in steps of 256 / entries: 16 entries give 0, 16, ..., 240, and 16-bit images use
  // 256 entries from 0 to 255.
  if (_error_msg.equals("tiff"))
  {
    if (dib.header.biBitCount == 16)
      numColors = 256;
    else
	  numColors = (1 << dib.header.biBitCount);
    color = 0;
    step = 256 / numColors;

    for (i=0; i < numColors; i++)
    {
      dib.pRgb[i].rgbBlue  = (byte)color;
      dib.pRgb[i].rgbGreen = (byte)color;
      dib.pRgb[i].rgbRed   = (byte)color;
      dib.pRgb[i].rgbReserved = 0;
      if (color == 256)
      {
        dib.pRgb[i].rgbBlue  = (byte)0xFF;
        dib.pRgb[i].rgbGreen = (byte)0xFF;
        dib.pRgb[i].rgbRed   = (byte)0xFF;
        dib.pRgb[i].rgbRed   = 0;
      }
      color += step;
    }
  }
  else
  if (_error_msg.equals("332"))
  {
    // Index bits 5-7 give red and bits 2-4 green, each scaled from 0..7 to 0..255, and bits 0-1
    // give blue, scaled from 0..3; index 0x04 gives green 36, and 0xFF gives white.
    for (i=0; i < 256; i++)
    {
      dib.pRgb[i].rgbBlue  = (byte)(((i & 0x03) * 255 ) / 3);
      dib.pRgb[i].rgbGreen = (byte)((((i & 0x1C) >> 2) * 255) / 7);
      dib.pRgb[i].rgbRed   = (byte)((((i & 0xE0) >> 5) * 255) / 7);
      dib.pRgb[i].rgbReserved = 0;
    }
  }
  else
  if (_error_msg.equals("targa"))
  {
    // Same 3-3-2 layout as the "332" branch.
    for (i=0; i < 256; i++)
    {
      dib.pRgb[i].rgbBlue  = (byte)(((i & 0x03) * 255) / 3);
      dib.pRgb[i].rgbGreen = (byte)((((i & 0x1C) >> 2) * 255) / 7);
      dib.pRgb[i].rgbRed   = (byte)((((i & 0xE0) >> 5) * 255) / 7);
      dib.pRgb[i].rgbReserved = 0;
    }
  }
  else
  {
    // Any other name gets a 16-entry palette: entries 0 to 7 use the fullon level and entries 8 to
    // 15 use 0xFF. The index bit with value 4 turns on blue, the bit with value 2 turns on green,
    // and red is on for every index but 0. Entries past 15 are not written.
    boolean redOn = true;
    byte greenMask = 2;
    byte blueMask = 4;
    byte fullon;

    // set the palette colors for full and half intensity
    if (_error_msg.equals("pcx"))
     fullon = (byte)0x80;
    else if (_error_msg.equals("dither"))
     fullon = (byte)0xc8;
    else
     fullon = (byte)0x80;

    for (i=0; i < 8; i++)
    {
      if ((i & blueMask) != 0)
           dib.pRgb[i].rgbBlue = fullon;
      else dib.pRgb[i].rgbBlue = 0;
      if ((i & greenMask) != 0)
           dib.pRgb[i].rgbGreen = fullon;
      else dib.pRgb[i].rgbGreen = 0;
      if (i != 0 && redOn)
           dib.pRgb[i].rgbRed = fullon;
      else dib.pRgb[i].rgbRed = 0;
      dib.pRgb[i].rgbReserved = 0;
    }
    for (i=8; i < 16; i++)
    {
      if ((i & blueMask) != 0)
           dib.pRgb[i].rgbBlue = (byte)0xFF;
      else dib.pRgb[i].rgbBlue = 0;
      if ((i & greenMask) != 0)
           dib.pRgb[i].rgbGreen = (byte)0xFF;
      else dib.pRgb[i].rgbGreen = 0;
      if (i != 0 && redOn)
           dib.pRgb[i].rgbRed = (byte)0xFF;
      else dib.pRgb[i].rgbRed = 0;
      dib.pRgb[i].rgbReserved = 0x00;
    }
  }
}

static final void fillBytes(byte[] _pSrc, int _pattern, int _count)
{
  int i;

  for (i=0; i<_count; i++)
  {
    // Only the low 8 bits of _pattern are stored.
    _pSrc[i] = (byte)_pattern;
  }
}


/////////////////////////////////////////////////////////////////////
// Copies a zeroed buffer over row _cur_y of the band's dib and
// encodes the runs of that buffer into _runs_array.
//
static final int copyRowToDib(Snowbnd _band, int[] _runs_array, int _cur_y)
{
  byte[] band_ptr;

  // A new Java array starts zeroed, so copying from it clears the row. The 48 extra bytes let
  // encodeWhiteRuns read bytes past the row width before it checks the width.
  band_ptr = new byte[_band.rowBytes+48];
  // Row _cur_y starts at _cur_y * rowBytes in the dib buffer.
  System.arraycopy(band_ptr, 0, _band.dis_dib.dib_ptr, _cur_y * _band.rowBytes, _band.rowBytes);
  // The encoded size is not used, and this method always returns 0.
  encodeWhiteRuns(band_ptr, _runs_array, _band.dis_width);
  band_ptr = null;
  return(0);
}

/////////////////////////////////////////////////////////////////////
// This routine is used to store the compressed run data
//
static final int storeWhiteRuns(byte[] _band_ptr, Snowbnd _band, int _cur_y, int _width, int[] _runs_array)
{
  int numbytes, numruns;

  numbytes = encodeWhiteRuns(_band_ptr, _runs_array, _width);
  // The byte size becomes an entry count covering index 0 and the end markers, plus one entry when
  // the encoder added 4 to the size.
  numruns = numbytes / 4;
  _band.dis_runs_ptrs[_cur_y] = new int[numruns];
  System.arraycopy(_runs_array, 0, _band.dis_runs_ptrs[_cur_y], 0, numruns);
  return(0);
}

/////////////////////////////////////////////////////////////////////
// This routine is used to store the compressed run data
//
static final int storeRuns(byte[] _band_ptr, Snowbnd _band, int _cur_y, int _width, int[] _runs_array)
{
  int numbytes, numruns;

  numbytes = encodeRuns(_band_ptr, _runs_array, _width);
  // The entries are copied into a new array, so the caller can reuse _runs_array for the next row.
  numruns = numbytes / 4;
  _band.dis_runs_ptrs[_cur_y] = new int[numruns];
  System.arraycopy(_runs_array, 0, _band.dis_runs_ptrs[_cur_y], 0, numruns);
  return(0);
}

/////////////////////////////////////////////////////////////////////
// Encodes a row of 1-bit pixels in _pSrc into _pRuns, the positions
// where the pixel value changes.  The first entry in _pRuns is the
// length in bytes of the run array.
//
static final int encodeWhiteRuns(byte[] _pSrc, int[] _pRuns, int _rowPixels)
{
  int       i, cur_x;
  byte      curbyte;
  int       runsize;
  int       maxRunBytes;  // aligned row size in bytes

  maxRunBytes = alignRowBytes(_rowPixels,1);

  cur_x = 0;
  i     = 1;
  // -1 is the byte 0xFF, so the first run counts 1 bits. Index 1 holds the end of the leading run
  // of 1s, which is 0 when the row starts with a 0 bit, and the colors alternate from there.
  curbyte = -1;
  
  while (cur_x < _rowPixels)
  {
    // The byte is read before cur_x is checked, so _pSrc must extend past the last byte of the
    // row.
    while ((_pSrc[cur_x >> 3] == curbyte) && (cur_x < _rowPixels))
    {
       cur_x +=8;
    }
    // For a run of 0s the byte is inverted, so the table counts leading 0s. The shift makes
    // counting start at cur_x: from bit 3 of 0xFF the table gives 5, the rest of the byte.
    if (curbyte == 0)
    {
      cur_x += run_white[((_pSrc[cur_x >> 3] ^ 0xFF) << (cur_x & 7)) & 0xFF];
    }
    else
    {
      cur_x += run_white[(_pSrc[cur_x >> 3] << (cur_x & 7)) & 0xFF];
    }
    // A second skip and count carry on a run that filled the rest of a partly used byte. curbyte
    // is unchanged, so both passes measure the same color.
    while ((_pSrc[cur_x >> 3] == curbyte) && (cur_x < _rowPixels))
    {
       cur_x +=8;
    }
    if (curbyte == 0)
    {
      cur_x += run_white[((_pSrc[cur_x >> 3] ^ 0xFF) << (cur_x & 7)) & 0xFF];
    }
    else
    {
      cur_x += run_white[(_pSrc[cur_x >> 3] << (cur_x & 7)) & 0xFF];
    }
    _pRuns[i++] = cur_x;
    curbyte ^= 0xFF;
  }
  // Whole-byte steps and padding bits can carry cur_x past the width. That last position is
  // dropped, and the markers below end the row.
  if (cur_x > _rowPixels)
    i--;
  _pRuns[i++] = _rowPixels;
  _pRuns[i++] = _rowPixels;
  _pRuns[i++] = _rowPixels;

  runsize = (int)i << 2;
  // A size equal to the aligned 1-bit row size is raised by 4, so the two never match. 160 pixels
  // align to 20 bytes, and an all-1 row's 5 entries also make 20, so 24 is stored.
  if (runsize == maxRunBytes)
  {      
    runsize += 4;
  }
  _pRuns[0] = (short)runsize;
  return (runsize);
}

/////////////////////////////////////////////////////////////////////
// _pSrc holds one byte per pixel.  _pRuns is filled with the
// positions where the row alternates between 0xFF and 0x00 bytes.
// The first entry in _pRuns is the length in bytes of the resulting
// _pRuns array.
//
static final int encodeRuns(byte[] _pSrc, int[] _pRuns, int _rowPixels)
{
  int       i, cur_x;
  byte      curbyte;
  int       runsize;
  int       maxRunBytes;  // aligned row size in bytes

  maxRunBytes = alignRowBytes(_rowPixels,1);

  cur_x = 0;
  i     = 1;
  // Pixels are expected to be 0x00 or 0xFF, and the first run counts 0xFF bytes.
  curbyte = -1;
  
  while (cur_x < _rowPixels)
  {
    // _pSrc[cur_x] is read before the width check, so the buffer needs a byte past the row.
    while ((_pSrc[cur_x] == curbyte) && (cur_x < _rowPixels))
    {
       cur_x++;
    }
    _pRuns[i++] = (short)cur_x;
    curbyte ^= 0xFF;
  }
  if (cur_x > _rowPixels)
    i--;
  _pRuns[i++] = _rowPixels;
  _pRuns[i++] = _rowPixels;
  _pRuns[i++] = _rowPixels;

  runsize = (int)i << 2;
  if (runsize == maxRunBytes)
  {      
    runsize += 4;
  }
  _pRuns[0] = runsize;
  return (runsize);
}

/////////////////////////////////////////////////////////////////////
// Converts 4-byte pixels to 3-byte BGR.  If _mode=200, the first
// three bytes are copied, otherwise the pixel is read as CMYK.
//
static final int convertPixels(byte[] _pRGBA, byte[] _pBGR, int _numPixels, int _mode)
{
  int  r,g,b,a;
  int  destPixel, srcPixel, i;

  srcPixel = destPixel = 0;
  // i steps by 4 per pixel, so _numPixels is a count of source bytes: 40 converts 10 pixels into
  // 30 bytes.
  for (i = 0; i < _numPixels; i+=4)
  {
    r = _pRGBA[srcPixel + 0] & 0xFF;
    g = _pRGBA[srcPixel + 1] & 0xFF;
    b = _pRGBA[srcPixel + 2] & 0xFF;
    a = _pRGBA[srcPixel + 3] & 0xFF;
    if (_mode == 200)
    {
      _pBGR[destPixel + 0] = (byte)(r);  // b
      _pBGR[destPixel + 1] = (byte)(g);  // g
      _pBGR[destPixel + 2] = (byte)(b);  // r
    }
    else
    {
      // Each channel is 255 minus the ink plus black, floored at 0. Byte 0 feeds red and byte 2
      // feeds blue: C=0, M=100, Y=50, K=20 gives blue 185, green 135, red 235.
      if (b + a < 255)
         _pBGR[destPixel + 0] = (byte)(255 - (b + a));  //blue
      else _pBGR[destPixel + 0] = 0;  //blue
      if (g + a < 255)
         _pBGR[destPixel + 1] = (byte)(255 - (g + a));  //green
      else _pBGR[destPixel + 1] = 0;  //green
      if (r + a < 255)
         _pBGR[destPixel + 2] = (byte)(255 - (r + a));  //red
      else _pBGR[destPixel + 2] = 0;  //red
    }    
    srcPixel += 4;
    destPixel += 3;
  }
  return(0);    
}

/////////////////////////////////////////////////////////////////////
// XORs the bit at _left_offset for every pixel covered by the runs,
// stepping _dis_x_dest bytes per pixel.  Runs are shifted left by
// _begin_x.
//
static final void invertRuns(int _width, int[] _pRuns, byte[] dib_buffer, int _left_offset, int _dis_x_dest, int _begin_x)
{
  int       col;
  int       cur_x, next_x;
  int       pixel;
  int       dest_column_bit;
  int       cur_run_index;
  byte      bitaddress_bit;

  // From here _width is an end position in run coordinates, not a count.
  _width += _begin_x;

  // Pairs start at index 1, and each pair spans from its first entry up to, but not including, its
  // second.
  cur_run_index = 1;

  if (_pRuns[cur_run_index] >= _width)
  {
    // first run is out of bounds
    return;
  }

  if (_begin_x != 0)
  {
    // Whole pairs that end before _begin_x are skipped, and the index stays on a pair start.
    while (_pRuns[cur_run_index + 1] < _begin_x)
    {
      cur_run_index += 2;
    }
  }

  dest_column_bit = _left_offset & 7;

  // Bits count from the high bit, so _left_offset 10 gives byte 1, mask 0x20.
  bitaddress_bit = (byte)(0x80 >> dest_column_bit);

  _left_offset = _left_offset / 8;

  // The loop stops at the first pair start at or past the end, so the array needs end markers.
  while (_pRuns[cur_run_index] < _width)
  {
    // xor a run
    cur_x = _pRuns[cur_run_index++] - _begin_x;
    next_x = _pRuns[cur_run_index++] - _begin_x;

    if (next_x > (_width - _begin_x))
      next_x = _width - _begin_x;

    // A pair that starts before _begin_x is cut to begin at pixel 0.
    if (cur_x < 0)
      cur_x = 0;

    // Pixels are _dis_x_dest bytes apart, and only the chosen bit of each byte is flipped.
    col = _left_offset + cur_x * _dis_x_dest;
    for (pixel = cur_x; pixel < next_x; pixel++)
    {
      dib_buffer[col] ^= bitaddress_bit;
      col += _dis_x_dest;
    }
  }
  return;
}

/////////////////////////////////////////////////////////////////////
// Zeroes the bytes of each run, stepping _dis_x_dest bytes per pixel.
//
static final void clearRuns(int _band_width, int[] _pRuns, byte[] dib_buffer, int _offset, int _dis_x_dest)
{
  int       cur_x, next_x;
  int       col;
  int       pixel;
  int       cur_run_index;

  // Pairs start at index 0 here, with no length entry, as scaleRuns writes them.
  cur_run_index = 0;

  while (_pRuns[cur_run_index] < _band_width)
  {
    // Zero a White Run
    cur_x   = _pRuns[cur_run_index++];
    next_x  = _pRuns[cur_run_index++];

    if (next_x > _band_width)
      next_x = _band_width;

    col = _offset + cur_x * _dis_x_dest;
    for (pixel = cur_x; pixel < next_x; pixel++)
    {
      dib_buffer[col] = 0x00;
      col += _dis_x_dest;
    }
  }
}

/////////////////////////////////////////////////////////////////////
// Zeroes the bytes of each run, one byte per pixel.
//
static final void clearRunsForward(int _band_width, int[] _pRuns, byte[] dib_buffer, int _offset)
{
  int       cur_x, next_x;
  int       col;
  int       cur_run_index;

  cur_run_index = 0;

  while (_pRuns[cur_run_index] < _band_width)
  {
    // Zero a White Run
    cur_x   = _pRuns[cur_run_index++];
    next_x  = _pRuns[cur_run_index++];

    if (next_x > _band_width)
      next_x = _band_width;

    for (col = (cur_x + _offset); col < (next_x + _offset); col++)
      dib_buffer[col] = 0;
  }
}

/////////////////////////////////////////////////////////////////////
// Zeroes the bytes of each run, one byte per pixel, going down from
// _offset.
//
static final void clearRunsBackward(int _band_width, int[] _pRuns, byte[] dib_buffer, int _offset)
{
  int       cur_x, next_x;
  int       col, i;
  int       cur_run_index;

  cur_run_index = 0;

  while (_pRuns[cur_run_index] < _band_width)
  {
    // Zero a White Run
    cur_x   = _pRuns[cur_run_index++];
    next_x  = _pRuns[cur_run_index++];

    if (next_x > _band_width)
      next_x = _band_width;

    // Pixel x is at _offset - x, so the run [2, 5) at _offset 100 clears bytes 98, 97 and 96. i
    // only counts the pixels.
    col = _offset - cur_x;
    for (i = (cur_x + _offset); i < (next_x + _offset); i++)
    {
      dib_buffer[col--] = 0;
    }
  }
}

/////////////////////////////////////////////////////////////////////
// Clears _width bits starting at bit x of the row at _offset
//
static final void maskBits(int x, int _width, byte[] dib_buffer, int _offset)
{
  byte mask;
  int bitstart, countbits;
  int xoffset;

  // Find byte and bit offset of x
  xoffset = x >> 3;
  _offset += xoffset;
  bitstart = x - (xoffset << 3);

  countbits = _width;
  mask = 0;
  if (bitstart != 0)
  {
    countbits = (8 - bitstart);
    if (countbits > _width)
    {
      // The span fits in one byte, so the bits before and after it are kept: bitstart 2 and width
      // 3 give mask 0xC7.
      mask = (byte)(((0xFF >> _width) | 0xFF00) >> bitstart);
      countbits = _width;
    }
    else
    {
      // This clears from bitstart to the end of the byte, so bitstart 3 gives mask 0xE0.
      mask = (byte)((0xFF00 >> bitstart) & 0xFF);
    }
    dib_buffer[_offset++] &= mask;
    if ((_width -= countbits) == 0)
      return;
  }
  while (_width >= 8)
  {
    dib_buffer[_offset++] &= 0;
    _width -= 8;
  }
  if (_width > 0)
  {
    // This clears the leading _width bits of the last byte, so a width of 3 gives mask 0x1F.
    mask = (byte)(0xFF >> _width);
    dib_buffer[_offset] &= mask;
  }
}

/////////////////////////////////////////////////////////////////////
// Sets the row to 0xFF, then clears the bits of every other run
//
static final void fillRunBits(int _rowPixels, int[] _pRuns, byte[] dib_buffer, int _offset)
{
  int       cur_x;
  int       i;
  int       cur_run_index;

  // Pairs start at index 1, so the spans [runs[1], runs[2]), [runs[3], runs[4]) and so on are
  // cleared, and the bits between them stay set.
  cur_run_index = 1;

  cur_x   = _pRuns[cur_run_index++];

  // Set all bytes for row to 0xFF
  for (i=0; i < alignRowBytes(_rowPixels,1); i++)
  {
    dib_buffer[i + _offset] = (byte)0xFF;
  }
  // Zero out the runs
  while (cur_x < _rowPixels)
  {
    maskBits(cur_x, _pRuns[cur_run_index] - cur_x, dib_buffer, _offset);
    cur_x   = _pRuns[cur_run_index++];
    if (cur_x < _rowPixels)
    {
      // skip black run, no need to zero it.
      cur_x   = _pRuns[cur_run_index++];
    }
  }
}

/////////////////////////////////////////////////////////////////////
// Zeroes the bytes of each run, stepping _dis_x_dest bytes per pixel
// down from _offset.
//
static final void clearRunsReverse(int _band_width, int[] _pRuns, byte[] dib_buffer,
                      int _offset, int _dis_x_dest)
{
  int       cur_x, next_x;
  int       col;
  int       pixel;
  int       cur_run_index;

  cur_run_index = 0;

  while (_pRuns[cur_run_index] < _band_width)
  {
    // Zero a White Run
    cur_x   = _pRuns[cur_run_index++];
    next_x  = _pRuns[cur_run_index++];

    if (next_x > _band_width)
      next_x = _band_width;

    // Pixel x is at _offset - x * _dis_x_dest.
    col = _offset - cur_x * _dis_x_dest;
    for (pixel = cur_x; pixel < next_x; pixel++)
    {
      dib_buffer[col] = 0x00;
      col -= _dis_x_dest;
    }
  }
}

/////////////////////////////////////////////////////////////////////
// Zeroes run-length many bytes from _offset for each run, stepping
// _dis_x_dest bytes per pixel.
//
static final void clearRunsStrided(int _band_width, int[] _pRuns, byte[] dib_buffer,
                      int _offset, int _dis_x_dest)
{
  int       cur_x, next_x;
  int       col;
  int       cur_run_index;

  cur_run_index = 0;

  while (_pRuns[cur_run_index] < _band_width)
  {
    // Zero a White Run
    cur_x   = _pRuns[cur_run_index++];
    next_x  = _pRuns[cur_run_index++];

    if (next_x > _band_width)
      next_x = _band_width;

    col = _offset;
    for (; cur_x < next_x; cur_x++)
    {
      dib_buffer[col] = 0x00;
      col += _dis_x_dest;
    }
  }
}

/////////////////////////////////////////////////////////////////////
// Maps bytes in _pbSrcDestBuffer to values listed in _map_bytes
//
static final void mapBytes(byte[] _pbSrcDestBuffer, byte[] _map_bytes, int _byte_count)
{
  int index;

  for (index = 0; index < _byte_count; index++)
  {
    _pbSrcDestBuffer[index] = _map_bytes[_pbSrcDestBuffer[index] & 0xFF];
  }
}

/////////////////////////////////////////////////////////////////////
// Scales the runs of _pSrc by _dis_x_dest (16.16 fixed point) into
// _pDest, then clears the runs in dib_buffer forward, or backward
// when _cR is nonzero.
//
static final void scaleRuns(int _dst_width, int[] _pSrc, int[] _pDest, byte[] dib_buffer,
		int _begin_x_this_pass, int _dis_x_dest, int _end_x_this_pass, int _start_x, int _cR)
{
  int srcIndex = 1;
  int destIndex = 0;
  int isWhite;
  int scaled_run;
  int white_run;
  int extra;

  if (_pSrc == null)
    return;

  // From here _end_x_this_pass is an end position in source coordinates.
  _end_x_this_pass += _start_x;

  if (_pSrc[srcIndex] >= _end_x_this_pass)
  {
    // first run starts off end of band
    return;
  }

  // skip the runs before _start_x, tracking which color we are in
  if (_start_x != 0)
  {
    // An odd count of skipped positions means _start_x lies inside a span, so a 0 opens that span
    // at the left edge.
    isWhite = 0;
    while (_pSrc[srcIndex] < _start_x)
    {
      srcIndex++;
      isWhite ^= 0xFF;
    }
    if (isWhite != 0)
    {
      _pDest[destIndex++] = 0;
    }
  }

  extra = 0;

  while (_pSrc[srcIndex] < _end_x_this_pass)
  {
    // _dis_x_dest is a 16.16 fixed-point factor: 0x8000 maps position 100, relative to _start_x,
    // to 50, and 0x18000 maps 10 to 15.
    scaled_run = (_pSrc[srcIndex++] - _start_x) * _dis_x_dest;
    white_run = scaled_run + extra;
    _pDest[destIndex++] = white_run >> 16;
    extra = scaled_run - white_run;
  }

  // After an odd number of copied positions, the first marker closes the last span at _dst_width
  // and the second stops the clearing loop.
  _pDest[destIndex++] = _dst_width;
  _pDest[destIndex++] = _dst_width;
  if (_cR == 0)
  {
    // _begin_x_this_pass is used as the byte offset into dib_buffer.
    clearRunsForward(_dst_width, _pDest, dib_buffer, _begin_x_this_pass);
  }
  else
  {
    clearRunsBackward(_dst_width, _pDest, dib_buffer, _begin_x_this_pass);
  }
}

/////////////////////////////////////////////////////////////////////
// Scales runs based on factor, then enables White runs in dib_buffer
//
static final void scaleRunsToBits(int _dst_width, int[] _pSrc, int[] _pDest, byte[] dib_buffer,
		int _begin_x_this_pass, int _dis_x_dest, int _end_x_this_pass, int _start_x, int _cR)
{
  int srcIndex = 1;
  // Writing from index 1 gives the layout fillRunBits reads, and index 0 is left unchanged.
  int destIndex = 1;
  int isWhite;
  int scaled_run;
  int white_run;
  int extra;

  if (_pSrc == null)
    return;

  _end_x_this_pass += _start_x;

  isWhite = 0;

  // skip the runs before _start_x, tracking which color we are in
  if (_start_x != 0)
  {
    while (_pSrc[srcIndex] < _start_x)
    {
      srcIndex++;
      isWhite ^= 0xFF;
    }
    if (isWhite != 0)
    {
      _pDest[destIndex++] = 0;
    }
  }

  extra = 0;

  while (_pSrc[srcIndex] < _end_x_this_pass)
  {
    scaled_run = (_pSrc[srcIndex++] - _start_x) * _dis_x_dest;
    white_run = scaled_run + extra;
    _pDest[destIndex++] = white_run >> 16;
    extra = scaled_run - white_run;
  }

  _pDest[destIndex++] = _dst_width;
  _pDest[destIndex++] = _dst_width;
  // _cR is not read here, and the row is always filled forward.
  fillRunBits(_dst_width, _pDest, dib_buffer, _begin_x_this_pass);
}

/////////////////////////////////////////////////////////////////////
// Copies the runs of cmp_current_row_ptr that lie within _width pixels
// from _virtual_left into cmp_previous_row_ptr, shifted to start at 0
// and followed by end markers.  Returns the length in bytes, which is
// also stored in the first entry.
//
static final int mergeRuns(int[] cmp_previous_row_ptr, int[] cmp_current_row_ptr, int _virtual_left, int _width)
{
  boolean odd_run;
  int current_in, runs_out, run_count;

  odd_run = false;
  current_in = 1;
  runs_out = 1;
  run_count = 1;

  // skip the runs before _virtual_left; an odd number skipped means
  // the row starts inside a run
  while (cmp_current_row_ptr[current_in] < _virtual_left)
  {
    current_in++;
    odd_run = !odd_run;
  }
  // Writing a 0 keeps each copied position at the same index parity as in the source, so the spans
  // still pair the same way.
  if (odd_run)
  {
    cmp_previous_row_ptr[runs_out++] = 0;
    run_count++;
  }

  // This loop relies on the source's end markers to stop.
  while (cmp_current_row_ptr[current_in] < _width + _virtual_left)
  {
    // Positions become relative to _virtual_left and are kept to 16 bits.
    cmp_previous_row_ptr[runs_out++] = (cmp_current_row_ptr[current_in++] - _virtual_left) & 0xFFFF;
    run_count++;
  }
  cmp_previous_row_ptr[runs_out++] = _width;
  cmp_previous_row_ptr[runs_out++] = _width;
  cmp_previous_row_ptr[runs_out++] = _width;
  cmp_previous_row_ptr[runs_out++] = _width + 2;
  cmp_previous_row_ptr[runs_out++] = _width + 2;
  cmp_previous_row_ptr[runs_out++] = _width + 2;
  run_count += 6;
  // The count includes index 0 and the six markers, so a window with no positions gives 7 entries,
  // 28 bytes.
  run_count <<= 2;
  cmp_previous_row_ptr[0] = run_count;
  return(run_count);
}

}
