/*
 * Loads one image into a raster held by a Snowbnd, clips it with a crop rectangle, draws it into
 * an AWT container with zoom, fit and rotation, and writes the cropped part back out. Pixels
 * arrive through IMG_decompress_bitmap, from a file, a DataInputStream or an AWT Image. set_header
 * sizes the buffers, and writeRow or put_raster then stores each line. 1-bit images are kept as
 * one run array per row in dis_runs_ptrs; deeper images are kept as bottom-up rows in
 * dis_dib.dib_ptr. The crop fields, dis_rotate and the scrollbars are shared by the drawing,
 * scrolling and saving methods, so set_header must run first; checkState makes most public calls
 * return -13 until it has.
 */
package snow;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;

public class Snowbnd {
  /**
   * Each set_header call sets this to 150.
   */
  public int     gamma = 0;
  public int     brightnes = 0;
  public int     contrast = 0;

  public int      alias_quality = 100;

  public int      alias = 2;
  
  /* Display variables */
  public int      dis_xs;                   /* Start x on screen               */
  public int      dis_ys;                   /* Start y on screen               */
  public int      dis_xsize;                /* Size x on screen                */
  public int      dis_ysize;                /* Size y on screen                */
  public int      dis_crop_xs;              /* Start x in picture              */
  public int      dis_crop_ys;              /* Start y in picture              */
  public int      dis_crop_xe;              /* Size x in picture               */
  public int      dis_crop_ye;              /* Size y in picture               */
  public int      dis_rotate;               /* Set Rotation                    */
  int             dataOffset, state, reservedMode;
  public int      dis_width;                /* Image width                     */
  public int      dis_height;               /* Image height                    */
  int             rowBytes;                 /* Bytes per raster line           */
  /**
   * dataSize keeps the raster byte count that set_header computes (ibsize); set_header also resets
   * tifMode to -1.
   */
  int             tifMode, dataSize, reservedOffset;
  /**
   * Only advanceCrop uses these; they hold the signed low eight bits of the last scroll shift, so
   * fractions of a pixel add up across calls.
   */
  int             remainderX, remainderY;   /* Scroll remainders in 1/256      */
  int             reservedCounter, reservedLevel, reservedLimit, reservedIndex, reservedOption;
  /**
   * colorCount and its flag are set only when biClrUsed has bit 0x1000. lastZoom holds the zoom of
   * the last finished draw, so the view is recentred only when the zoom changes.
   */
  int             colorCountFlag, colorCount, lastZoom, reservedScale, reservedStep;
  /**
   * set_header uses the size hints only when both are nonzero and each is below the source size.
   * The crop hints are consulted only when no size hint pair is set.
   */
  int             hintWidth, hintHeight;
  int             cropLeftHint, cropTopHint, cropRightHint, cropBottomHint;
  int             reservedValue, reservedD1, reservedCD, reservedD9;
  int             drawing;                  /* Set while drawing               */
  int             reservedState;
  /**
   * Requested stored depth (8, 4 or 1). set_header clears it to 0 when the source is too shallow
   * for the reduction.
   */
  int             reduceBits;
  /**
   * At most one of these is set at a time, by fit_to_width and fit_to_height. While either is set,
   * the zoom argument of IMG_display_bitmap_aspect is ignored.
   */
  int             fitWidth, fitHeight;
  /**
   * Orientation angle reported by TiffDecoder after a successful TIFF decode, otherwise 0.
   */
  int             tifResult;
  /**
   * When progressOn is 1, writeRow and put_raster call reportProgress; progressRow counts rows
   * since the last partial redraw.
   */
  int             progressOn, progressRow;
  boolean         runsMode;                 /* Run decoding active?            */
  boolean         closed = false;
  boolean         hideScrollbars = false;   /* Hide scrollbars                 */
  byte[]          reservedBytes;
  short[]         shortBuffer;
  /**
   * One int array per image row in runs mode, indexed by row. The slot count comes from set_header
   * and is larger than the row count. Slots stay null until writeRow or put_raster fills them.
   */
  public int[][]  dis_runs_ptrs;

  /**
   * The current image: header, palette and, for depths above 1, the pixel bytes, with the last
   * image row stored first.
   */
  public  Dib                      dis_dib;

  /**
   * Returns -2 for a null name or when the StreamBuffer open leaves stat negative. Otherwise it
   * returns decodeStream's result for image number image_no, read from offset 0, and closes the
   * stream once decoding ends.
   */
  public  int IMG_decompress_bitmap(
    String   filename,
    int      image_no)
  {
    if (filename==null) return(-2);
    
    StreamBuffer  fptr =  new StreamBuffer();
    fptr.open( filename, 0 );
    if (fptr.stat<0) 
      return(-2);

    int res = decodeStream( fptr, 0, image_no, this );
    fptr.close();
    
    return res;
  } 
    
  /**
   * Turns an AWT Image into the internal raster: 1 bit a pixel when bpp is 1, otherwise 24 bits.
   * Rows are grabbed in blocks, converted and passed to writeRow top row first. Returns -2 for a
   * null image, -1 when grabbing fails, set_header's or writeRow's negative code, or 0.
   */
  public  int IMG_decompress_bitmap(
    Image   source_image, int bpp )
  {
    if (source_image == null) 
      return -2;
    
    Dib      DibPtr = new Dib();
    if (DibPtr == null) return(-1);
    DibPtr.header = new Dib_Head();
    if (DibPtr.header == null) return(-1);

    while (source_image.getWidth(null) == -1 || source_image.getHeight(null) == -1);
    
    /* Set parameters in DIB header */
    DibPtr.header.biSize          = 40;
    DibPtr.header.biWidth           = source_image.getWidth(null);
    DibPtr.header.biHeight          = source_image.getHeight(null);
    DibPtr.header.biPlanes          = 1;
    // Every depth but 1 bit takes the three bytes a pixel that the rows below are written with.
    DibPtr.header.biBitCount        = (short) (bpp == 1 ? 1 : 24);
    DibPtr.header.biCompression     = 0;
    DibPtr.header.biSizeImage       = 0;
    DibPtr.header.biXPelsPerMeter   = 0;
    DibPtr.header.biYPelsPerMeter   = 0;
    DibPtr.header.biClrUsed         = 0;
    DibPtr.header.biClrImportant    = 0;

    // This holds only in the 1-bit case, which gets a two-entry palette: entry 0 is black and
    // entry 1 is white.
    if (DibPtr.header.biBitCount<=8)
    {
      DibPtr.pRgb = new Rgbquad[ 1<< DibPtr.header.biBitCount ];
      if (DibPtr.pRgb == null) return(-1);
      for (int i=0; i< (1<< DibPtr.header.biBitCount); i++) DibPtr.pRgb[i] = new Rgbquad();

      if (DibPtr.header.biBitCount == 1) 
      {
        //  Black and white bitmap
        DibPtr.pRgb[0].rgbRed = 0;
        DibPtr.pRgb[0].rgbGreen = 0;
        DibPtr.pRgb[0].rgbBlue = 0;
        DibPtr.pRgb[1].rgbRed = (byte) 0xFF;
        DibPtr.pRgb[1].rgbGreen = (byte) 0xFF;
        DibPtr.pRgb[1].rgbBlue= (byte) 0xFF;
      }
    }

    /* Set IMG file header */
    int retcode = set_header( DibPtr );
    // A failed set_header leaves the earlier image state as set_header left it; the local header
    // is simply dropped.
    if (retcode<0) 
    {
      DibPtr = null;
      return( retcode );
    }
    
    int   bpr = DibRunCodec.alignRowBytes( DibPtr.header.biWidth, DibPtr.header.biBitCount );
    // Rows per grab, chosen so that one block holds about 200000 pixels. For a width of 1000 that
    // is 200 rows and a buffer of 200000 ints.
    int   bpc = 200000 / DibPtr.header.biWidth;
    int[] buf = new int[ DibPtr.header.biWidth * bpc ];
    // One padded output row plus 100 spare bytes, reused for every row.
    byte[] outbuf = new byte[ bpr+100 ];
    
    int row = 0;
    while( row < DibPtr.header.biHeight )
    {
      // Shrinks the final block to the rows that are left. With a height of 450 and 200 rows a
      // block, the grabs start at rows 0, 200 and 400, and the last one takes 50 rows.
      if ( bpc + row > DibPtr.header.biHeight ) bpc = DibPtr.header.biHeight - row;
      
      // The grabber fills buf with packed RGB ints, one scan line every biWidth entries, so pixel
      // i of block row r sits at i + biWidth*r.
      PixelGrabber pg = new PixelGrabber
                                              (
                                                source_image, 
                                                0, row, 
                                                DibPtr.header.biWidth, bpc, 
                                                buf, 
                                                0,  DibPtr.header.biWidth
                                              );
      
      try
      {
        // grabPixels returning false and any exception it throws both give -1, leaving the rows
        // stored so far in place.
        if (!pg.grabPixels()) return(-1);
      }
      catch (Exception e)
      { return(-1); };
      
      for (int r=0; r < bpc; r++)
      {
        // Only the low byte (blue) of each pixel is tested: above 0x80 sets the bit, meaning
        // palette entry 1 (white). Bits fill from the top bit down, so pixel 0 sets 0x80 of byte 0
        // and pixel 8 sets 0x80 of byte 1.
        if ( bpp == 1 )
        {
          int val = 0x80;
          // The row must be zeroed first because bits are only ever ORed in.
          DibRunCodec.fillBytes( outbuf, 0, bpr );
          int idx = 0;
          for (int i=0; i < DibPtr.header.biWidth; i++)
          {
            if ((buf[i+DibPtr.header.biWidth*r]&0xFF) > 0x80) outbuf[idx] |= val;
            val >>= 1;
            if ( val == 0 ) 
            { val=0x80;
              idx++;
            };
          }
        }

        else
        {
          // Each pixel becomes three bytes in blue, green, red order, taken from the low, middle
          // and high bytes of the RGB int.
          int idx=0;
          for (int i=0; i<DibPtr.header.biWidth; i++)
          {
            outbuf[idx++] = (byte)( buf[i+DibPtr.header.biWidth*r] & 0xFF );
            outbuf[idx++] = (byte)((buf[i+DibPtr.header.biWidth*r] >> 8)& 0xFF );
            outbuf[idx++] = (byte)((buf[i+DibPtr.header.biWidth*r] >> 16)& 0xFF );
          }
        }
        
        // row counts image lines top-down across all blocks; writeRow maps each line to its stored
        // position.
        retcode = writeRow( outbuf, row++, bpr );
        if (retcode < 0) return retcode;
      }
    }

    return 0;
  }


  /**
   * Saves the current crop region. -13 means no image is loaded. A type of -1 picks the type from
   * the file extension. Returns writeBitmap's result, which on success is the stream length. On a
   * negative result the written file is deleted, so no partial output is left.
   */
  public  int IMG_save_bitmap(
    String   filename,
    int      type)
  {
    int   retcode=0;
    if (checkState()<0) return(-13);
    
    StreamBuffer  fptr=new StreamBuffer(); 
    if (type == -1) 
    {
      // The extension is the text after the last dot, so "a.b.tif" gives "tif". Without a match
      // type stays -1.
      String ext = filename.substring( filename.lastIndexOf('.') + 1 );
      // Each listed extension maps to a numeric type; writeBitmap handles only some of these
      // numbers and leaves -7 for the rest.
      if (ext.equals("tif" ))
        type = 0;
      else if (ext.equals("bmp" ))
        type = 1;
      else if (ext.equals("gif" ))
        type = 4;
      else if (ext.equals("jpg" ))
        type = 13;
      else if (ext.equals("cal" ))
        type = 18;
      else if (ext.equals("ica" ))
        type = 24;
      else if (ext.equals("mca" ))
        type = 49;
      else if (ext.equals("jed" ))
        type = 56;
    }

    // Types outside this set open the file with mode 2 straight away. The listed types go through
    // the probe below, whose result picks the mode. Either open failing returns -6.
    if (type!=0  && type!=7  &&
        type!=8  && type!=10 &&
        type!=11 && type!=16 &&
        type!=9  && type!=40 &&
        type!=46 && type!=47 &&
        type!=49 && type!=51) 
    {
      int res = fptr.open( filename, 2 );
      if (res < 0) return( -6 );
    }
    else 
    {
      /* Probe with mode 3, then reopen with mode 1 or 2 */
      fptr=new StreamBuffer();
      // Any probe result other than -1 reopens with mode 1; exactly -1 reopens with mode 2.
      retcode = fptr.open( filename, 3 );
      if (retcode != -1)
      {
         int res = fptr.open( filename, 1 );
         if (res < 0) return( -6 );
      }
      else 
      {
         int res = fptr.open( filename, 2 );
         if (res < 0) return( -6 );
      }   
    }
    
    retcode = writeBitmap(fptr, type, this);
    fptr.close();
    if (retcode < 0) fptr.deleteFile(filename);
    return(retcode);
  }

  /**
   * Same as the file version but written into the caller's byte array through StreamBuffer mode 3.
   * Nothing is deleted on failure.
   */
  public int IMG_save_bitmap( byte[] buffer, int type)
  {
    if (checkState()<0) return(-13);
    
    StreamBuffer  fptr = new StreamBuffer(); 
    int retcode = fptr.open( buffer, 3 );
    retcode = writeBitmap(fptr, type, this);
    fptr.close();
    return(retcode);
  }
  
  /**
   * Builds a header for the crop size with the stored depth, compression and resolution, then
   * hands it to a TiffWriter routine chosen by type: 0, 10, 51, 8 or 16. Any other type returns
   * -7. On success it returns the stream's length.
   */
  private int writeBitmap(
    StreamBuffer  fptr,
    int      type, Snowbnd pImg)
  {
    int   retcode = -7;
    
    /* Copy DIB header and palette */
    Dib        pDib=new Dib();
    pDib.header = new Dib_Head();
    
    // 16-bit images get 256 palette entries and shallower ones 1<<depth. Each entry is assigned
    // from dis_dib, so both Dibs share the same Rgbquad objects.
    if (dis_dib.header.biBitCount < 24) 
    {
      int len;
      if (dis_dib.header.biBitCount == 16) 
      {
        len = 256;
      }
      else 
      {
        len = 1<<dis_dib.header.biBitCount;
      }
      pDib.pRgb = new Rgbquad[len];
      for(int i=0; i<len; i++) 
      {
        pDib.pRgb[i] = new Rgbquad();
        pDib.pRgb[i] = dis_dib.pRgb[i];
      }
    }

    /* ------ Cropped save ! ------  */
    pDib.header.biWidth          = dis_crop_xe;
    // The saved image is only the crop size, not the full image size; get_save_raster supplies the
    // crop origin row by row.
    pDib.header.biHeight         = dis_crop_ye;
    pDib.header.biBitCount       = dis_dib.header.biBitCount;
    pDib.header.biSize           = 40;
    pDib.header.biPlanes         = 1;
    pDib.header.biCompression    = dis_dib.header.biCompression;
    pDib.header.biSizeImage      = dis_dib.header.biSizeImage;
    pDib.header.biXPelsPerMeter  = dis_dib.header.biXPelsPerMeter;
    pDib.header.biYPelsPerMeter  = dis_dib.header.biYPelsPerMeter;
    pDib.header.biClrUsed        = dis_dib.header.biClrUsed;
    pDib.header.biClrImportant   = dis_dib.header.biClrImportant;

    if (type == 0)
    {
      retcode =  TiffWriter.writeUncompressed(fptr,pDib, pImg);
    }
    else if (type == 10 )
    {
      retcode = TiffWriter.writeG4FaxFillOrder1(fptr,pDib,pImg);
    }
    else if (type == 51 )
    {
      retcode = TiffWriter.writeG3Fax(fptr,pDib,pImg);
    }
    else if (type == 8 )
    {
      retcode = TiffWriter.writeG4Fax(fptr,pDib,pImg);
    }
    else if (type == 16 )
    {
      retcode = TiffWriter.writePackBits(fptr,pDib,pImg);
    }

    if (retcode>=0)
    {
      retcode = fptr.length();
    }
    
    return(retcode);

  }

  /**
   * Copies numberOfElements bytes of output line `line` of the crop into buf. Multi-bit images
   * copy straight from the stored rows; runs-mode images are expanded from runs to packed bits.
   * Always returns 0.
   */
  public int get_save_raster(byte[] buf, int line, int numberOfElements)
  {
    int retcode = 0;
   
    if (runsMode == false) 
    {
      int offset = 0;
      // Byte offset of the crop start within a row. 1- and 4-bit depths round up to the next whole
      // byte, so xs=10 at 1 bit gives (10+7)/8 = 2, the byte that starts at pixel 16.
      if (dis_dib.header.biBitCount == 1) 
      {
        offset = (dis_crop_xs + 7) / 8;
      }
      else if (dis_dib.header.biBitCount == 4) 
      {
        offset = (dis_crop_xs + 1) / 2;
      }
      else if (dis_dib.header.biBitCount == 8) 
      {
        offset = dis_crop_xs;
      }
      else if (dis_dib.header.biBitCount == 16) 
      {
        offset = dis_crop_xs * 2;
      }
      else if (dis_dib.header.biBitCount == 24) 
      {
        offset = dis_crop_xs * 3;
      }
      else if (dis_dib.header.biBitCount == 32) 
      {
        offset = dis_crop_xs * 4;
      }
      
      offset += (dis_height - line - 1 - dis_crop_ys) * rowBytes;

      System.arraycopy( dis_dib.dib_ptr, offset, buf, 0, numberOfElements );

      retcode = 0;
    }
    
    else
    {
      byte[] buf1 = new byte[ dis_width * 4 + 4000 ];
      if ( buf1 == null) return( -1 );

      int factor = (dis_width << 16) / dis_crop_xe;
    
      // With the crop as wide as the image, the whole row is expanded to packed bits and copied
      // from the byte holding the crop start.
      if (dis_width == dis_crop_xe)
      {
        int o = (dis_crop_xs+7)/8;
        DibRunCodec.fillRunBits( dis_width, dis_runs_ptrs[line+dis_crop_ys], buf1, 0 );
      
        for (int i=0; i< numberOfElements; i++)
          buf[i] = buf1[i+o];

        retcode = 0;
      }

      else
      {
        // Otherwise DibRunCodec.scaleRunsToBits takes the crop width and start and writes the bits
        // for the crop straight into buf.
        int[] buf2 = new int[ dis_width * 4 + 4000 ];
        DibRunCodec.scaleRunsToBits(
          dis_crop_xe,
          dis_runs_ptrs[line+dis_crop_ys], 
          buf2,
          buf,
          0,
          65536,
          dis_crop_xe,
          dis_crop_xs,
          0
        );
              
        retcode = 0;
      }
    }

    return(retcode);
  }
  
  /**
   * Builds a run list for one cropped line of a runs-mode image. buf[0] receives the total size in
   * bytes, and later entries hold run boundaries relative to the crop start. The scan assumes the
   * source row has a boundary at or past the crop's right edge. Example: boundaries 5, 12, 30 with
   * crop x 10 and width 15 give 0, 2, then the six end markers; buf[0] and the result are 36.
   */
  public int get_save_raster( int[] buf, int line, int numberOfElements)
  {
    /* Get actual scanline */
    int nruns = 1;
    int retbuf = 1;

    int[] runs1 = dis_runs_ptrs[line + dis_crop_ys];
    boolean actcol = false;
    
    /* Skip the runs left of the crop area */
    while ( runs1[nruns] < dis_crop_xs )
    { 
        // Each skipped boundary flips the colour. An odd count means the crop starts inside the
        // other colour, so a boundary at 0 is added below to keep the colours in step.
        nruns++;
        actcol = !actcol;
    }
    
    if (actcol)
    {
        buf[retbuf++] = 0;
    }
    
    while( runs1[nruns] < dis_crop_xs+dis_crop_xe )
    {
      buf[retbuf++] = runs1[nruns++] - dis_crop_xs;
    }
    
    // The crop width three times, then width+2 three times, close the list past the last pixel.
    buf[retbuf++] = dis_crop_xe;
    buf[retbuf++] = dis_crop_xe;
    buf[retbuf++] = dis_crop_xe;
    buf[retbuf++] = dis_crop_xe+2;
    buf[retbuf++] = dis_crop_xe+2;
    buf[retbuf++] = dis_crop_xe+2;
    buf[0] = retbuf*4;
    
    return(retbuf*4);
  }

  /**
   * Stream form of the file decoder: -2 for a null stream or a failed open, otherwise
   * decodeStream's result from offset 0.
   */
  public  int   IMG_decompress_bitmap( DataInputStream  fp, int image_no)
  {
    if (fp == null) return(-2);
    
    StreamBuffer  fptr =  new StreamBuffer();
    fptr.open( fp, 0 );
    if (fptr.stat<0) return(-2);

    int res = decodeStream( fptr, 0, image_no, this );
    fptr.close();
    return res;
  }


  public  int        getWidth()
  {
    if (checkState()<0) return(-13);

    return(dis_width);
  }
  
  /**
   * Returns the zoom percent that fits the image into a client area of rx_client by ry_client,
   * with width and height swapped for 90 and 270. Example: client 800x600 and image 1600x1000 give
   * wanted_ry 1200 and zoom 50. Since 1200 exceeds 1000, wanted_ry becomes 1000, wanted_rx 1333,
   * and the result is 60.
   */
  public  int getInitialZoom (int rx_client, int ry_client)
  {
    int  ix, iy;
    if ((dis_rotate==90) || (dis_rotate==270))
    {
      ix = dis_height;
      iy = dis_width;
    }
    else
    {
      ix = dis_width;
      iy = dis_height;
    }

    int wanted_ry = ry_client * ix / rx_client;
    int zoom = 100 * ry_client / wanted_ry;

    if (wanted_ry > iy)
    {
      wanted_ry = iy;
      int wanted_rx = rx_client * wanted_ry / ry_client;
      zoom = 100 * rx_client / wanted_rx;
    }
    
    return(zoom);
  }
  
  public  int getHeight()
  {
    if (checkState()<0) return(-13);

    return(dis_height);
  }

  /**
   * Returns the header's biXPelsPerMeter value unconverted; setXdpi stores into the same field.
   */
  public  int getXdpi()
  {
    if (checkState()<0) return(-13);

    return(dis_dib.header.biXPelsPerMeter);
  }

  public  int getYdpi()
  {
    if (checkState()<0) return(-13);

    return(dis_dib.header.biYPelsPerMeter);
  }
  
  public  int setXdpi(int dpi)
  {
    if (checkState()<0) return(-13);

    dis_dib.header.biXPelsPerMeter = dpi;
    return(0);
  }

  public  int setYdpi(int dpi)
  {
    if (checkState()<0) return(-13);

    dis_dib.header.biYPelsPerMeter = dpi;
    return(0);
  }


  public  int getBitsPerPixel()
  {
    if (checkState()<0) return(-13);

    return(dis_dib.header.biBitCount);
  }

  /**
   * Sets the crop, clamping a negative start to 0. A start that would push the crop past the right
   * or bottom edge is pulled back to size-1 short of it; if the crop still does not fit, for
   * example when it is as wide as the image, nothing changes. Example: width 100, xs 90, xe 20
   * gives start 79.
   */
  public  void set_croprect( int xs, int ys, int xe, int ye )
  {
    int begin_x, begin_y;  
    if (xs<0)            begin_x   = 0;
    else                 begin_x   = xs;
    if (ys<0)            begin_y   = 0;
    else                 begin_y   = ys;
    if ((begin_x+xe)>dis_width)  begin_x = (dis_width-xe)-1;
    if ((begin_x+xe) >dis_width) return;
    if ((begin_y+ye)>dis_height) begin_y = (dis_height-ye)-1;
    if ((begin_y+ye)>dis_height) return;
    dis_crop_xs = begin_x;
    dis_crop_ys = begin_y;
    dis_crop_xe = xe;
    dis_crop_ye = ye;
  }
  
  /**
   * Created by updateScrollbars. Removed there when their range drops to zero, and by
   * display_angle and finalize.
   */
  public   Scrollbar vsb;         /* Vertical scrollbar                  */
  public   Scrollbar hsb;         /* Horizontal scrollbar                */
  /**
   * Container that scrollbars are added to and that reportProgress draws on.
   */
  Container frame;

  public void setFrame( Container frame )
  {
    this.frame = frame;
  }

  /**
   * Measures the frame's client area less the scrollbars (20 pixels each when a bar is absent) and
   * sets a crop at (px, py) of size x1 by y1. When zoom_flag is set, the crop height follows the
   * client aspect. Returns the resulting zoom percent, clnt_x*100 divided by the crop width, or 0.
   */
  public  int set_croprect_scroll(Container frame, int px, int py, int x1, int y1, int zoom_flag)
  {
    Graphics   g;
    int        clnt_x,        clnt_y;
    int        win_x,            win_y;
    int        begin_x,        begin_y;

    Insets      ins;
    Dimension d;
    // The Graphics is translated and disposed at once; only the size and insets are used below.
    g = frame.getGraphics();
    d = frame.getSize();
    ins = frame.getInsets();      /* determine windows client area!       */
    g.translate(ins.left,ins.top);
    g.dispose();
    win_x   = d.width - ins.right - ins.left;
    win_y   = d.height - ins.top - ins.bottom;
    clnt_x  = win_x;
    clnt_y  = win_y;

    if ( vsb != null)
    {
      clnt_x       -= vsb.getSize().width;
    }
    else
    {
      clnt_x -= 20;
    }
    
    if ( hsb!= null ) 
    {
      clnt_y       -= hsb.getSize().height;
    }
    else
    {
      clnt_y -= 20;
    }

    // Rotated views swap the client sides so the height is derived in image axes.
    if (zoom_flag != 0)
    {
      if ((dis_rotate == 90) || (dis_rotate == 270))
      {
        int t = clnt_x;
        clnt_x = clnt_y;
        clnt_y = t;
      }

      /* Calculate preview y */
      y1 = clnt_y * x1 / clnt_x;

      // The height follows the client aspect: a 600x400 client with x1=300 gives y1=200. When that
      // exceeds the current crop height, x1 is recomputed from y1 with the same ratio.
      if ( y1 > dis_crop_ye )
      {
        x1 = clnt_x * y1 / clnt_y;
      }
    }      
    
    if (px<0) begin_x=0;
    else       begin_x=px;
    
    if (py<0) begin_y=0;
    else       begin_y=py;
    
    // Sizes are forced to at least 1 and trimmed so the crop ends inside the image.
    if (x1<=0) x1=1;
    if (y1<=0) y1=1;
    
    if ((begin_x+x1)>dis_width)  x1   = dis_width-begin_x;
    if ((begin_y+y1)>dis_height) y1   = dis_height-begin_y;

    /* Set croping */
    set_croprect(begin_x,begin_y,x1,y1);
    // Scrollbars are sized against the full window area, before the bars were subtracted.
    updateScrollbars( frame, win_x, win_y );
    // Example: a 600-pixel client showing a 300-pixel crop returns 200.
    int a = clnt_x*100;
    a = a / dis_crop_xe;
    if (a>0) return(a);

    return(0);
  }


  /**
   * Sets the crop and screen rectangle for zoom, fit-width, fit-height or whole-image display,
   * adjusts the crop for rotation, clamps it, updates the scrollbars and draws through
   * PrintRenderer.printDib. When a scrollbar was just created, it remeasures the frame and draws
   * again. Returns -13 with no image, -10 for a non-positive area, 0 when skipped, otherwise the
   * draw result.
   */
  public  int IMG_display_bitmap_aspect(
              final Graphics g,
              Container  frame,
              int        x,                        /* Display start x */
              int        y,                        /* Display start y */
              int        x_rel_size,               /* Display size x */
              int        y_rel_size,               /* Display size y */
              int        zoom)                     /* Zoom in percent, 0 fits the image */
  {
    /* Do not draw again while drawing */
    if (drawing!=0) return(0);
    // A clip smaller than the requested area means a partial repaint; a full repaint is requested
    // instead of drawing a fragment.
    Rectangle r = g.getClipRect();
    if (r!=null)
    {
      if ((r.width<x_rel_size)||(r.height<y_rel_size))
      {
         frame.repaint(); 
         return(0);
      }
    }
    
    if (checkState()<0) return(-13);
    // Blocks reentry from reportProgress or nested paints. Every exit after this point clears the
    // flag, including the one before the recursive call.
    drawing = 1;
    
    // The scrollbars take up part of the area, so the picture is sized to what is left.
    if ( vsb!= null ) 
    {
      x_rel_size       -= vsb.size().width;
    }
    if ( hsb!= null ) 
    {
      y_rel_size       -= hsb.size().height;
    }
    
    IMG_RECT  clnt_rect=new IMG_RECT();
    
    // The previous crop size is kept to recentre on a zoom change and to shift the crop for
    // rotation.
    int org_dis_crop_xe    = dis_crop_xe;
    int org_dis_crop_ye    = dis_crop_ye;

    // Zoom mode: the crop is the area divided by the zoom. An 800x600 area at 200 percent shows
    // 400x300 source pixels, with the sides swapped for 90 and 270.
    if (( zoom != 0 ) && (fitWidth==0) && (fitHeight==0))
    { 
      if ((dis_rotate == 90) || (dis_rotate == 270))
      {
        dis_crop_xe = 100 * y_rel_size / zoom;
        dis_crop_ye = 100 * x_rel_size / zoom;
      }
      else
      {
        dis_crop_xe = 100 * x_rel_size / zoom;
        dis_crop_ye = 100 * y_rel_size / zoom;
      }

      // A crop larger than the image is first set to the full width with the height from the
      // area's aspect, then to the full height if still too tall. Example: image 500x1000, area
      // 800x600 at 50 percent gives 1600x1200, then 500x375.
      if ((dis_crop_xe > dis_width) || (dis_crop_ye > dis_height))
      { 
        dis_crop_xe = dis_width;
        if ((dis_rotate == 90) || (dis_rotate == 270))
          dis_crop_ye = dis_crop_xe * x_rel_size / y_rel_size;
        else
          dis_crop_ye = dis_crop_xe * y_rel_size / x_rel_size;
        
        if (dis_crop_ye > dis_height)
        { 
          dis_crop_ye = dis_height;
          if ((dis_rotate == 90) || (dis_rotate == 270))
            dis_crop_xe = dis_crop_ye * y_rel_size / x_rel_size;
          else
            dis_crop_xe = dis_crop_ye * x_rel_size / y_rel_size;
        }
      }
      dis_xsize               = x_rel_size;
      dis_ysize               = y_rel_size;
      // Moves the start by half the size change so the view stays centred. Shrinking the crop from
      // 400 to 200 wide moves the start right by 100.
      if (lastZoom != zoom) 
      { 
        dis_crop_xs += (org_dis_crop_xe - dis_crop_xe) / 2;
        dis_crop_ys += (org_dis_crop_ye - dis_crop_ye) / 2;
      }
      dis_xs                   = x;
      dis_ys                   = y;
    }
    else
    {
      int rel_display_x;
      int rel_display_y;

      if ((dis_rotate == 90) || (dis_rotate == 270))
      {
        rel_display_y = dis_width;
        rel_display_x = dis_height;
      }
      else
      {
        rel_display_x = dis_width;
        rel_display_y = dis_height;
      }

      // Whole-image fit: the image is letterboxed in the area. Example: area 800x600 and image
      // 1000x500 give a displayed height of 400, placed from y 100 to 500.
      if ((fitHeight==0) && (fitWidth==0))
      {
        if (x_rel_size * rel_display_y/ rel_display_x <= y_rel_size) 
        {
          int py = x_rel_size * rel_display_y/ rel_display_x;
          int px = x_rel_size;
          clnt_rect.left   = 0;
          clnt_rect.right  = x_rel_size;
          clnt_rect.top    = ( y_rel_size - py ) / 2;
          clnt_rect.bottom = clnt_rect.top  + py;
        }
        else
        {
            int px = y_rel_size * rel_display_x / rel_display_y;
            int py = y_rel_size;
            clnt_rect.top    = 0;
            clnt_rect.bottom = y_rel_size;
            clnt_rect.left   = ( x_rel_size - px ) / 2;
            clnt_rect.right  = clnt_rect.left + px;
        }
      }
      else
      {
        int crop_x, crop_y;
        // Fit height: the crop spans the full image height, and its width follows the area's
        // aspect. If that width is wider than the image, the whole image is shown and the screen
        // width is reduced to new_size and centred. Fit width mirrors this on the other axis.
        if (fitHeight!=0)
        {
          crop_y = rel_display_y;
          crop_x = x_rel_size * crop_y / y_rel_size;
          
          if (crop_x > rel_display_x)
          {
            crop_x = rel_display_x;
            crop_y = rel_display_y;
            int new_size = y_rel_size * rel_display_x / rel_display_y;
            x          = (x_rel_size - new_size) / 2;
            x_rel_size = new_size;
          }
        }
        else
        {
          crop_x = rel_display_x;
          crop_y = y_rel_size * crop_x / x_rel_size;
          
          if (crop_y > rel_display_y)
          {
            crop_x = rel_display_x;
            crop_y = rel_display_y;
            int new_size = x_rel_size * rel_display_y / rel_display_x;
            y          = (y_rel_size - new_size) / 2;
            y_rel_size = new_size;
          }
        }
        // Fit modes always show the image from its top-left corner.
        dis_crop_xs = 0;
        dis_crop_ys = 0;
        
        if ((dis_rotate == 90) || (dis_rotate == 270))
        {
          dis_crop_xe = crop_y;
          dis_crop_ye = crop_x;
        }
        else
        {
          dis_crop_xe = crop_x;
          dis_crop_ye = crop_y;
        }

        clnt_rect.left   = x;
        clnt_rect.top    = y;
        clnt_rect.right  = x + x_rel_size;
        clnt_rect.bottom = y + y_rel_size;
      } 

      dis_xs              = clnt_rect.left;
      dis_ys              = clnt_rect.top;
      dis_xsize               = clnt_rect.right-clnt_rect.left;
      dis_ysize               = clnt_rect.bottom-clnt_rect.top;

      // In whole-image mode the saved sizes are updated too, so the rotation shift below adds
      // nothing.
      if ((fitHeight==0) && (fitWidth==0))
      {
        org_dis_crop_xe = dis_crop_xe = dis_width;
        org_dis_crop_ye = dis_crop_ye = dis_height;
      }
    }

    /*
    Adjustment setting for rotation image
    */
    if (dis_rotate == 90)  dis_crop_ys += org_dis_crop_ye - dis_crop_ye;
    else if (dis_rotate == 270) dis_crop_xs += org_dis_crop_xe - dis_crop_xe;
    else if (dis_rotate == 180) 
    {
      // For 180 both starts move by the shrink in crop size, so the far edges stay put. 90 moves
      // only the y start and 270 only the x start.
      dis_crop_xs += org_dis_crop_xe - dis_crop_xe;
      dis_crop_ys += org_dis_crop_ye - dis_crop_ye;
    }

    /*
     * Check if things have negative or other values out of range
     */

    if (dis_crop_xs < 0) dis_crop_xs = 0;
    if (dis_crop_ys < 0) dis_crop_ys = 0;
    
    // The start is pulled back so the crop's far edge lands on the image edge.
    if ((dis_crop_xe + dis_crop_xs) > dis_width)  
      dis_crop_xs = dis_width  - dis_crop_xe;
    
    if ((dis_crop_ye + dis_crop_ys) > dis_height)
      dis_crop_ys = dis_height - dis_crop_ye;
    
    if (x_rel_size>0 && y_rel_size>0)
    {   
      int retcode = 0;
      // 0 means no scrollbar was added and the image is drawn. 1 means one was created and the
      // draw repeats with the new layout. 2 means one was removed; nothing is drawn and 0 is
      // returned.
      int i = updateScrollbars( frame, x_rel_size, y_rel_size );
      if (i == 0)
      {
        retcode = PrintRenderer.printDib(g,this,0,0);
      }
      else if (i == 1) 
      {
        Insets      ins;
        Dimension d;
        /* Calculate clnt_size again */
        ins = frame.insets();
        d   = frame.size();
        // The full client area is passed because the recursive call subtracts the scrollbars
        // again.
        x_rel_size       = d.width - ins.right - ins.left;
        y_rel_size      = d.height - ins.top - ins.bottom;
        drawing = 0;
        retcode = IMG_display_bitmap_aspect
        (  
          g, 
          frame,            
          0, 0, 
          x_rel_size, y_rel_size, 
          zoom
        );
      }   
    
      // Kept so the next draw at the same zoom does not recentre.
      lastZoom = zoom;
      drawing = 0;
      return(retcode);
    }

    drawing = 0;
    return(-10);
  }

    /**
     * Mirrors the crop in screen orientation onto the scrollbars: for 0 and 180 the horizontal bar
     * tracks crop x, for 90 and 270 it tracks crop y. The range is the travel left; 180, 90 and
     * 270 mirror positions as max-pos-1. Returns 0 when bars were only updated, 1 when one was
     * created, 2 when one was removed.
     */
    private  int updateScrollbars( Container frame, int x_rel_size, int y_rel_size ) {
        Insets      ins;
        int ret = 0;

        this.frame = frame;

        ins = frame.insets(); /* determine windows client area!       */

        int org_x, org_y, hsb_max, vsb_max;

        if (((dis_rotate == 180) || (dis_rotate == 0)))
        { 
            org_x   = dis_crop_xs;
            org_y   = dis_crop_ys;
            hsb_max = dis_width - dis_crop_xe; 
            vsb_max = dis_height - dis_crop_ye;

            if (dis_rotate == 180)
            {
                org_x   = hsb_max - org_x - 1;
                org_y   = vsb_max - org_y - 1;
            }
        }
        else
        {
            org_x   = dis_crop_ys;
            org_y   = dis_crop_xs;
            hsb_max = dis_height - dis_crop_ye; 
            vsb_max = dis_width - dis_crop_xe;

            if (dis_rotate == 90)
            {
                org_x   = hsb_max - org_x - 1;
            }
            else if (dis_rotate == 270)
            {
                org_y   = vsb_max - org_y - 1;
            }
        }

        int clip;

        if ( hsb_max != 0 )
        {
            int t;
            t = hsb_max >> 4;
            if (t == 0) 
            {
                t=2;
            }

            int t1 = hsb_max >> 2;
            if (t1 == 0) 
            {
                t1=2;
            }
            
            if ((dis_rotate == 180) || (dis_rotate == 0))
            {
                // The visible amount scales the range by the crop share: width 1000 and crop 250
                // give a range of 750 and a visible amount of 187.
                clip = hsb_max * dis_crop_xe / dis_width;
            }
            else
            {
                clip = hsb_max * dis_crop_ye / dis_height;
            }
            
            int raending;
            if (hideScrollbars)
            {
                raending = 0;
                clip     = 0;
            }
            else
            {
                // An AWT Scrollbar's value stops at maximum minus visible amount, so adding the
                // visible amount to the maximum lets the value reach the full range.
                raending = clip;
            }
            if ( hsb != null ) 
            {
                hsb.setValues(org_x,clip,0,hsb_max+raending);
            }
            else
            {
                hsb = new Scrollbar(
                    Scrollbar.HORIZONTAL, 
                    org_x/*orX*/, 
                    clip/*fsize*/,
                    0/*min*/,
                    hsb_max+raending/*max*/);

                // A new bar 20 pixels high is placed along the bottom. ret=1 tells the caller to
                // lay out and draw again.
                frame.add("South",hsb);
                hsb.reshape(ins.right,ins.top+y_rel_size-20,
                      x_rel_size,20);
                ret = 1;
            }
        }
        else if ( hsb != null )
        {
            // With no horizontal travel left, the bar is removed and ret becomes 2.
            frame.remove(hsb); 
            ret = 2;
            hsb = null;
        }

        if ( vsb_max != 0 ) 
        {
            int fsize;
            if ((dis_rotate == 180) || (dis_rotate == 0))
            {
                fsize = vsb_max * dis_crop_ye / dis_height;
            }
            else
            {
                fsize = vsb_max * dis_crop_xe / dis_width;
            }

            int raending;
            if (hideScrollbars)
            {
              raending = 0;
              // Hidden bars get no range extension; the vertical visible amount is 1, not 0 as for
              // the horizontal bar.
              fsize = 1;
            } else
              raending = fsize;

            if (  vsb != null )
            {
              vsb.setValues(org_y,fsize,0,vsb_max+raending);
            } 
            else
            {
              int t = vsb_max >> 4;
              if (t == 0) t=2;
              int t1 = vsb_max >> 2;
              if (t1 == 0) t1=2;
      
              vsb = new Scrollbar(
                  Scrollbar.VERTICAL, 
                  org_y/*orX*/, 
                  fsize/*fsize*/,
                  0/*min*/,
                  vsb_max+raending/*max*/);
      
              frame.add("East",vsb);
              // Unless fitting width, the vertical bar stops 20 pixels short of the bottom.
              if ( fitWidth==0 ) 
              {
                vsb.reshape(ins.right+x_rel_size-20,   ins.top,
                      20, y_rel_size-20);
              }
              else
              {
                vsb.reshape(ins.right+x_rel_size-20,   ins.top,
                      20, y_rel_size);
              }
              // A 2 from removing the horizontal bar in this call is kept.
              if ( ret == 0 ) { ret = 1; }

            }
        }
        else if ( vsb != null ) 
        {
            frame.remove(vsb);
            ret = 2;
            vsb = null;
        }
        return(ret);
    }

  /**
   * Handles one scroll move: px is the new horizontal and py the new vertical scrollbar value, and
   * -1 skips an axis. It moves the crop start and returns the screen shift in pixels, the source
   * move scaled by screen size over crop size, in 1/256 steps with the remainder carried. Example:
   * mx 800, crop 400, start 100 to 110 returns -20.
   */
  final  int advanceCrop( Container  frame, int px, int py, int w, int h )
  {
    IMG_RECT clnt_rect = new IMG_RECT();

    clnt_rect.top    = 0;
    clnt_rect.left   = 0;
    clnt_rect.right  = w;
    clnt_rect.bottom = h;

    int  mx     = clnt_rect.right  - clnt_rect.left;
    int  my     = clnt_rect.bottom - clnt_rect.top;
    int  lx     = dis_crop_xs;
    int  ly     = dis_crop_ys;
    int  lxs    = dis_crop_xe;
    int  lys    = dis_crop_ye;
    
    if ((dis_rotate == 0) || (dis_rotate == 180))
    {
      if (px != -1)
      {
        if ( dis_rotate == 180 ) lx = (dis_width-lxs) - lx - 1;
        int pos  = ((lx - px)<<8) * mx/lxs + remainderX;
        // With no shift the crop and remainder stay as they are.
        if (pos == 0) return( 0 );
        if ( dis_rotate == 180 ) px = (dis_width-lxs) - px - 1;
        dis_crop_xs = px;
        dis_crop_ys = ly;
        dis_crop_xe = lxs;
        dis_crop_ye = lys;
        // The low eight bits are carried over. With mx 800, crop 300 and a one-pixel move, pos is
        // -682: the call returns -3 and keeps a remainder of 86.
        remainderX = pos - ((pos >> 8)<<8);
        return( pos >> 8 );
      }

      if ( py != -1 )
      {
        if ( dis_rotate == 180 ) ly = (dis_height-lys) - ly - 1;
        int pos = ((ly - py)<<8) * my/lys + remainderY;

        if (pos == 0) return( 0 );

        if ( dis_rotate == 180 ) py = (dis_height-lys) - py - 1;

        dis_crop_xs = lx;
        dis_crop_ys = py;
        dis_crop_xe = lxs;
        dis_crop_ye = lys;

        remainderY  = pos - ((pos >> 8)<<8);
        return( pos >> 8 );
      }

    } /* End x and y normal rotation */
    else
    {
      // When rotated, the horizontal bar moves crop y and the vertical bar moves crop x. 90
      // mirrors the y position and 270 the x position.
      if (px != -1)
      {
        if ( dis_rotate == 90 ) ly = (dis_height-lys) - ly - 1;

        int pos  = ((ly - px)<<8) * mx/lys + remainderX;

        if (pos==0) return( 0 );

        if ( dis_rotate==90 ) px = (dis_height-lys) - px - 1;

        dis_crop_xs = lx;
        dis_crop_ys = px;
        dis_crop_xe = lxs;
        dis_crop_ye = lys;

        remainderX = pos - ((pos >> 8)<<8);
        return( pos >> 8 );
      }

      if ( py != -1 )
      {
        if ( dis_rotate == 270 ) lx = (dis_width-lxs) - lx - 1;

        int pos = ((lx - py)<<8) * my/lxs + remainderY;

        if ( pos == 0 ) return( 0 );

        if ( dis_rotate == 270 ) py = (dis_width-lxs) - py - 1;

        dis_crop_xs = py;
        dis_crop_ys = ly;
        dis_crop_xe = lxs;
        dis_crop_ye = lys;

        remainderY  = pos - ((pos >> 8)<<8);

        return( pos >> 8 );
      }

    }
    return( 0 );
  }

  /**
   * Redraws the client-area rectangle x, y, w, h by mapping it to the matching part of the crop,
   * drawing that alone and restoring the crop. Example at 0 degrees: client 800x600, crop 400x300
   * at the origin, tile at x 200, 200 wide and 600 high gives crop (100, 0, 100, 300). dis_xs,
   * dis_ys and the display size stay set to the tile.
   */
  final int drawTile( 
    Graphics g,
    Container    frame,
    int          count,
    int          x,
    int          y,
    int          w,
    int          h )
  {
    IMG_RECT clnt_rect = new IMG_RECT();
    
    clnt_rect.left  = x;
    clnt_rect.top    = y;
    clnt_rect.bottom   = (y+h);
    clnt_rect.right   = (x+w);

    /* Determine windows client area. */
    Dimension d=frame.size();
    Insets ins = frame.insets();
    
    int        org_x, org_y;
    int        clnt_x = d.width - ins.right - ins.left;
    int        clnt_y = d.height - ins.top - ins.bottom;
    int        win_x, win_y;
    int        crop_w, crop_h;
    int        px,    py,   mx,   my;

    if (vsb != null ) 
    {
      clnt_x       -= vsb.size().width;
    }
    if (hsb!= null ) 
    {
      clnt_y       -= hsb.size().height;
    }

    org_x    = dis_crop_xs;
    org_y    = dis_crop_ys;
    win_x    = dis_crop_xe;
    win_y    = dis_crop_ye;
    mx       = clnt_rect.right  - clnt_rect.left;
    my       = clnt_rect.bottom - clnt_rect.top;
    
    // Rotated views map screen rows to source x and screen columns to source y.
    if ((dis_rotate == 0 )||( dis_rotate==180))
    {
      px = clnt_rect.left * win_x / clnt_x;
      py = clnt_rect.top  * win_y / clnt_y;
      crop_w = win_x * mx / clnt_x;
      crop_h = win_y * my / clnt_y;
    }
    else
    {
      px = clnt_rect.top  * win_x / clnt_y;
      py = clnt_rect.left * win_y / clnt_x;
      crop_h = win_y * mx / clnt_x;
      crop_w = win_x * my / clnt_y;
    }
      
    if (dis_rotate == 0 )
    {
      IMG_set_croprect( px + org_x, py + org_y, crop_w, crop_h );
    }
    else if (dis_rotate == 180)
    {
      // 180 mirrors the tile inside the crop: start = origin + crop size - offset - tile size - 1.
      IMG_set_croprect( (win_x - px - crop_w - 1 + org_x), (win_y - py - crop_h - 1 + org_y), crop_w, crop_h );
    }
    else if (dis_rotate == 270)
    {
      IMG_set_croprect( (win_x - px - crop_w - 1 + org_x), (py + org_y), crop_w, crop_h );
    }
    else if (dis_rotate == 90)
    {
      IMG_set_croprect( (px + org_x), (win_y - py - crop_h - 1 + org_y), crop_w, crop_h );
    }
      
    px = clnt_rect.left;
    py = clnt_rect.top;
    dis_xs = px;
    dis_ys = py;
    dis_xsize = mx;
    dis_ysize = my;

    PrintRenderer.printDib(g,this,0,0);
    // Restoring the crop keeps a tile draw from changing the view.
    IMG_set_croprect( org_x, org_y, win_x, win_y );
    return( 0 );
  }
  
  /**
   * Removes both scrollbars, since their ranges depend on orientation, then takes the angle only
   * if it is 0, 90, 180 or 270. Any other angle keeps the old rotation, but the bars are still
   * removed. Scrollbars are only created in updateScrollbars, which sets frame, so frame is set
   * whenever one exists.
   */
  public  void   display_angle(
              int        rotate)      /* New rotation of output          */
  {
    if ( vsb != null) 
    {
      frame.remove(vsb); 
      vsb = null;
    }
    if ( hsb != null) 
    {
      frame.remove(hsb); 
      hsb = null;
    }

    /* Only 0, 90, 180 and 270 are accepted */
    if ((rotate==0)||(rotate==90)||(rotate==180)||(rotate==270))
    {
      dis_rotate     = rotate;
    }
  }


  /**
   * Stores the crop as given, without the clamping done by set_croprect.
   */
  public  void IMG_set_croprect(
          int      px,                          /* Src Start x in picture */
          int      py,                          /* Src Start y in picture */
          int      lx,                          /* Size x in picture      */
          int      ly)                          /* Size y in picture      */
  {
    dis_crop_xs = px;
    dis_crop_ys = py;
    dis_crop_xe = lx;
    dis_crop_ye = ly;
  }


  /**
   * Prepares for a new image: checks the header, picks the stored depth and size from reduceBits
   * and the hints, chooses runs mode for 1-bit images, allocates the buffers and copies the header
   * and palette. Returns -3 for a non-positive width, height or depth, -1 on size overflow, else
   * 0; checkHeader always returns 0, so -19 never occurs. Must come before writeRow or put_raster.
   */
  public int set_header(Dib pDib) 
  {

    if (checkHeader()<0) return(-19);

    if ( (pDib.header.biWidth <=0) ||  (pDib.header.biHeight<=0) ||(pDib.header.biBitCount<=0))
    {
      return(-3);
    }

    // --------- Reset parameter
    state        = 0;
    gamma =150;
    tifMode    = -1;

    if ((pDib.header.biClrUsed&0x1000)!=0) 
    {
       colorCount = pDib.header.biClrUsed;
       colorCountFlag=1;
    }

    // ---------- Calculate parameter for computing rasters
    int depth;
    // 8 needs a source of at least 24 bits, 4 at least 8, and 1 at least 4. Otherwise reduceBits
    // is cleared and the source depth kept, so 8 on an 8-bit source stores 8 bits.
    if (reduceBits!=0) 
    {
       if (( reduceBits==8 ) &&( pDib.header.biBitCount>=24)) 
       {
         depth = reduceBits;
       }
       else if (( reduceBits==4 ) &&( pDib.header.biBitCount>=8)) 
       {
         depth = reduceBits;
       }
       else if (( reduceBits==1 ) &&( pDib.header.biBitCount>=4)) 
       {
         depth = reduceBits;
       } else
       {
           reduceBits = 0;
           depth = pDib.header.biBitCount;
       }
    }
    else           depth   = pDib.header.biBitCount;

    int width, height;
    // Crop hints set the size from cropRightHint and cropBottomHint themselves, whenever the
    // right-left or bottom-top span is under the source size.
    if ((hintWidth!=0) && (hintHeight!=0)) 
    {
      if ((hintWidth<pDib.header.biWidth) && (hintHeight<pDib.header.biHeight)) 
        { width = hintWidth;  height = hintHeight; }
      else 
        { width = pDib.header.biWidth; height = pDib.header.biHeight; }
    }
    else if ((cropLeftHint!=0) || (cropRightHint!=0) ||(cropTopHint!=0) || (cropBottomHint!=0)) 
    {
      if ((cropRightHint - cropLeftHint)<pDib.header.biWidth) 
        width = cropRightHint;
      else 
        width = pDib.header.biWidth; 
      
      if ((cropBottomHint - cropTopHint)<pDib.header.biHeight) 
        height = cropBottomHint;
      else 
        height = pDib.header.biHeight; 
    }
    else
    {
      width  = pDib.header.biWidth;
      height = pDib.header.biHeight;
    }
    
    if (pDib.header.biBitCount == 1)   
    { 
      /* Binary images */
      long maxDim = Math.max( width, height );
      // One run slot per row, sized max(width, height) plus half of it plus 200; a 1000x800 image
      // gets 1700 slots. The check uses long so the sum cannot wrap.
      if (maxDim + 200 + maxDim / 2 > Integer.MAX_VALUE) return(-1);
      runsMode      = true;
      int allocSize;
      if (height>width) allocSize=height+200+height / 2;
      else              allocSize=width+200+width / 2;
      dis_runs_ptrs = new int[allocSize][];
      if (dis_runs_ptrs==null) return(-1);
      for (int i=0; i<allocSize; i++) 
      {
         dis_runs_ptrs[i]=null;
      }
    }
    else
    {
      runsMode  = false;
    }

    /* Calculate neccesary image size */
    int bytesPerRow = DibRunCodec.alignRowBytes( width, depth );
    // A non-positive row length rejects the image with -1.
    if (bytesPerRow <= 0) return(-1);

    int lines = height;
    /* Round the number of lines up to a multiple of 4. */
    while( (lines & 3) !=0 ) lines++; 

    // Example: 100 bytes a row and 101 lines (rounded up to 104) give 10400 bytes. Runs mode
    // multiplies by 8 below width 1000, else divides by 4. The limit leaves room for the 16384
    // spare bytes added at allocation.
    long totalSize = (long) bytesPerRow * lines;
    if (runsMode && width < 1000) totalSize = totalSize * 8;
    if (totalSize > Integer.MAX_VALUE - 16384) return(-1);

    int ibsize  = bytesPerRow * lines;
    if (runsMode)
    {
      if (width < 1000) ibsize = ibsize * 8;
      else              ibsize = ibsize / 4;
    }

    /* Set header. */
    dis_width                  = width;
    // The crop is reset to the whole new image.
    dis_height                 = height;
    rowBytes              = bytesPerRow;
    dis_crop_xe                = width;
    dis_crop_ye                = height;
    dataSize                = ibsize;
    dis_dib=new Dib();
    dis_dib.header=new Dib_Head();
    dis_dib.header.biSize           = pDib.header.biSize;
    dis_dib.header.biPlanes         = pDib.header.biPlanes;
    dis_dib.header.biCompression    = pDib.header.biCompression;
    dis_dib.header.biXPelsPerMeter  = pDib.header.biXPelsPerMeter;
    dis_dib.header.biYPelsPerMeter  = pDib.header.biYPelsPerMeter;
    dis_dib.header.biClrUsed        = pDib.header.biClrUsed;
    dis_dib.header.biClrImportant   = pDib.header.biClrImportant;

    // pDib must supply at least len palette entries; the entries are shared, not duplicated.
    if (pDib.header.biBitCount < 24) 
    {
      int len;
      if (pDib.header.biBitCount == 16) 
      {
        len = 256;
      }
      else 
      {
        len = 1<<pDib.header.biBitCount;
      }
      dis_dib.pRgb = new Rgbquad[len];
      for(int i=0; i<len; i++) 
      {
        dis_dib.pRgb[i] = new Rgbquad();
        dis_dib.pRgb[i] = pDib.pRgb[i];
      }
    }

    // 1-bit images keep their pixels in the run arrays and get no byte buffer.
    if (pDib.header.biBitCount!=1) 
    {    
      dis_dib.dib_ptr = new byte[ ibsize + 16384 ];
      if (dis_dib.dib_ptr==null) return(-1);
      DibRunCodec.fillBytes( dis_dib.dib_ptr, 0, ibsize );
    }

    // The stored header takes the reduced depth when one applies; pDib keeps the source depth.
    dis_dib.header.biBitCount      = (short) depth;
    dis_dib.header.biWidth         = width;
    dis_dib.header.biHeight        = height;
    dis_dib.header.biSizeImage     = height* DibRunCodec.alignRowBytes( width, depth );
    if (runsMode) dis_dib.header.biCompression  = 99;

    
    if (reduceBits!=0) 
    {
      // reduceBits is still nonzero here only when it equals depth, so the palette kind follows
      // the target depth.
      if (depth==8) DibRunCodec.fillPalette(dis_dib,"332");
      else if (depth==4) DibRunCodec.fillPalette(dis_dib,"dither");
      else DibRunCodec.fillPalette(dis_dib,"tiff");
    }

    // Starting at 10 brings the first partial redraw forward by ten rows.
    progressRow    =   10;
    
    return( 0 );
  }

  /**
   * Copies row `line` of a buffer of len-byte rows into the start of des_buffer; a null source
   * does nothing.
   */
  void copyRow( byte[] src_buffer, byte[] des_buffer, int line, int len)
  {
    if ( src_buffer == null) return;
    System.arraycopy( src_buffer, line*len, des_buffer, 0, len );
  }

  /**
   * Copies len bytes into row `line` of a buffer of len-byte rows; returns -1 for a null source.
   */
  int copyRowTo (byte[] g_buf, byte[] ibuf, int line, int len, int descr)
  {
    if ( g_buf == null ) return ( -1 );
    System.arraycopy( g_buf, 0, ibuf, line*len, len );
    return( 0 );
  } 
  
  /**
   * Stores decoded line `line`, counted from the top, returning -1 on bad arguments or a row
   * outside the buffers. Multi-bit rows go to stored row dis_height-line-1. In runs mode, a row
   * exactly one padded row long is packed bits and converted by DibRunCodec.storeWhiteRuns; any
   * other length holds raw run entries, so 24 bytes give six ints.
   */
  int writeRow( byte[] buf, int line, int rowLen)
  {
    int         retcode = 0;
    boolean     useRaw = false;
    short       depth   = dis_dib.header.biBitCount;

    if (buf == null || line < 0 || rowLen < 0 || rowLen > buf.length) return(-1);
    if (runsMode && (dis_runs_ptrs == null || line >= dis_runs_ptrs.length)) return(-1);

    if (!runsMode) 
    {
      if (line >= dis_height) return(-1);
      // Computed in long so a large height times rowBytes cannot wrap before the bounds test.
      long rowOffset = (long)(dis_height-line-1) * rowBytes;
      if (rowOffset + rowLen > dis_dib.dib_ptr.length) return(-1);
      System.arraycopy( buf, 0, dis_dib.dib_ptr, (dis_height-line-1) * rowBytes, rowLen );
    }
    else if ( rowLen == DibRunCodec.alignRowBytes( dis_dib.header.biWidth, depth ) ) 
    {
      int[] runs_here=new int[ (dis_width*3)];
      if ((retcode= DibRunCodec.storeWhiteRuns( buf, this, line, dis_dib.header.biWidth, runs_here)) < 0)
        return(retcode);
    }
    else
    {
      dis_runs_ptrs[line] = new int[rowLen / 4];
        
      // Any other length holds the row's run entries, four bytes each, high byte first.
      java.nio.ByteBuffer.wrap( buf, 0, rowLen ).asIntBuffer().get( dis_runs_ptrs[line] );
    }

    if (progressOn==1)
      reportProgress( line );
    
    return(0);
  }

  void reportProgress(int line)
  {
    progressRow++;
    if (line == 0)
    {
      Graphics g=frame.getGraphics();
      Dimension d=frame.size();
      Insets ins=frame.insets();
      d.width -= ins.right+ins.left;
      d.height -= ins.top+ins.bottom;
      g.setColor(frame.getBackground());
      g.fillRect(0,0,d.width,d.height);
      g.setColor(frame.getForeground());
      g.finalize();
    }

    else                   
    {
      if (progressRow >= (dis_height/ 30))
      {
        Graphics g=frame.getGraphics();
        Insets ins=frame.insets();
        g.translate(ins.left,ins.top);
        Dimension d=frame.size();
        d.width -= ins.right+ins.left;
        d.height -= ins.top+ins.bottom;
        int ret = IMG_display_bitmap_aspect( g, frame, 0,0, d.width, d.height, 0 );
        g.finalize();
        ret=0;
        progressRow=0;
      }
    }
  }

  /**
   * Stores count run entries for a row directly; the array has three more slots than count, left
   * at 0.
   */
  public  int put_raster( int[] buf, int line, int count)
  {
      if (buf == null || dis_runs_ptrs == null || line < 0 || line >= dis_runs_ptrs.length ||
          count < 0 || count > buf.length)
        return( -1 );

      dis_runs_ptrs[line] = new int[count+3];
      
      System.arraycopy( buf, 0, dis_runs_ptrs[line], 0, count );
      
      if (progressOn==1)
        reportProgress( line );
      
      return( 0 );
  }
    
  /**
   * Detects the format from the first 150 bytes. Only TIFF is decoded here; ".ica" gives -33 and
   * any other result keeps -7. A nonzero image_no is allowed only for those two formats, otherwise
   * -11. Returns 0 or the negative code.
   */
  private  int decodeStream
                (
                    StreamBuffer fptr,
                    int offset,
                    int image_no,
                    Snowbnd pImg
                ) 
  {
    int retcode=-7;
    fptr.seek(offset,0);
    String  img_source = detectFormat( fptr );

    if (image_no !=0 ) 
    {
      if ((!img_source.equals(".tif") )&&(!img_source.equals(".ica") ))
      {
         return(-11);
      }
      fptr.seek(offset,0);
      /* The high bit marks the offset as an image number */
      offset = 0x80000000 | image_no;
    }
    // Cleared first so a failed or non-TIFF decode leaves no angle from an earlier image.
    tifResult=0;
    if (img_source.equals(".tif") )
    {
      retcode=TiffDecoder.decodeTiff( offset, pImg , fptr );
      if (retcode>=0) tifResult =  TiffDecoder.orientationAngle();
    }
    else if (img_source.equals(".ica") )
    {
      retcode=-33;
    }
    img_source=null;
    if (retcode<0) return( retcode );
    return( 0 );
  }

  /**
  * Returns the string extension of the file format, i.e. ".tif", ".bmp"
  */
  private String detectFormat( StreamBuffer fptr ) 
  { 
    // Ten spaces, returned when fewer than 150 bytes are read or nothing matches; that matches no
    // extension, so decodeStream returns -7. A short read returns before the rewind below.
    String  type= "          ";
    
    byte[]  b=new byte[150];
    int ret_val = fptr.readBytes( b, 0, 150 );

    if (ret_val!=150) return( type );

    // Checked in this fixed order, each only when its Defines.g_auto_detect flag is set; the first
    // match wins.
    if (Defines.g_auto_detect[1]        &&isBmp(b)            ) 
      type =".bmp";
    else if (Defines.g_auto_detect[0]&& isTiff(b)) 
      type =".tif";
    else if (Defines.g_auto_detect[13] && (b[0]==(byte)0xFF && b[1]==(byte)0xD8)) 
      type =".jpg";
    else if (Defines.g_auto_detect[24]   && isIca(b)   ) 
      type =".ica";
    else if (Defines.g_auto_detect[18]  && b[0]==0x73  && 
                  b[1]==0x72 && b[2]==0x63) 
      type =".cal";
    else if (Defines.g_auto_detect[55]&& isDcm(b)) 
      type =".dcm";
    else if (Defines.g_auto_detect[14]    && isEps(b)                  ) 
      type =".eps";
    else if (Defines.g_auto_detect[4]    && b[0]==0x47  && 
                  b[1]==0x49 && b[2]==0x46) 
      type =".gif";   
    fptr.seek(0, 0);
    return( type );
  }


  /**
   * Accepts either a two-byte or a four-byte leading signature.
   */
  static  boolean isBmp( byte[] b )
  {
      if ( b[0]==0x42 && b[1]==0x4D ) 
      {
        return( true);
      }
      if ( b[0]==0x28 && b[1]==0x00 &&
           b[2]==0x00 && b[3]==0x00 )
      {
        return( true);
      }           
      return( false );
  }

  static boolean isRsc( byte[] b)
  {                         
    if ( b[0]==0x73 && b[1]==0x72 && b[2]==0x63 ) 
    {
      return( true);
    }
    return( false );
  }

  /**
   * Matches either two-byte mark, both bytes equal.
   */
  static   boolean isTiff( byte[] b )
  {
    if ( (b[0]==0x4D && b[1]==0x4D ) ||
         (b[0]==0x49 && b[1]==0x49 ) ) 
    {
      return( true);
    }
    return( false );
  }

  static  boolean isEps( byte[] b )
  {
    if ((b[0]==(byte)0xC5) && (b[1]==(byte)0xD0)&& (b[2]==(byte)0xD3)&&(b[3]==(byte)0xC6) ) {
      return( true);
    }   
    return( false );
  }

  public  static   boolean isGif( byte[] b)
  {                          
    if ((b[0]==0x47) && (b[1]==0x49) && (b[2]==0x46) ) 
    {
      return( true);
    }
    return( false );
  }

  static boolean isJpeg( byte[] b)
  {                          
    if ((b[0]==(byte)0xFF) && (b[1]==(byte)0xD8)) 
    {
      return( true);
    }
    return( false );
  }

  /**
   * && binds tighter than ||, so any one of the three complete groups is enough.
   */
  static  boolean isIca( byte[] b )
  {
    if (( b[2]==(byte)0xd3 ) && (b[3]==(byte)0xa6) && (b[4]==(byte)0xfb)||
        ( b[2]==(byte)0xd3 ) && (b[3]==(byte)0xa8) && (b[4]==(byte)0xa8)||
        b[0]==('p'))
    {
      return( true);
    }   
    return( false );
  }

  /**
   * Matches a four-byte mark at byte 128. Failing that, it compares the little-endian 16-bit value
   * at byte 0 with the one at an offset read as a little-endian int from bytes 4 to 7, plus 8.
   * Bytes 10,0,0,0 give offset 18, so b[18..19] is compared with b[0..1]. Offsets above 148 or
   * negative fail, and a zero value never matches.
   */
  static boolean isDcm( byte[] b)
  {
    if (b[128]==0x44 && b[129]==0x49 && 
        b[130]==0x43 && b[131]==0x4D) 
    {
      return( true );
    }
    int magic= (b[1] & 0xFF);
    magic <<= 8;
    magic |= (b[0] & 0xFF);
    int offset = (b[7] & 0xFF);
    offset <<= 8;
    offset |= (b[6] & 0xFF);
    offset <<= 8;
    offset |= (b[5] & 0xFF);
    offset <<= 8;
    offset |= (b[4] & 0xFF);
    
    offset += 8;
    if (offset > 150) return( false );
    if (offset < 0 || offset + 1 >= b.length) return( false );
  
    int value= (b[offset+1] & 0xFF);
    value <<= 8;
    value |= (b[offset] & 0xFF);
    
    if ((magic == value) && (magic != 0x0000)) 
    {
      return( true );
    }
    
    return( false );
  }

  /*------------------------------------------------------------------*/
  /*      init constructor                                            */
  /*------------------------------------------------------------------*/
  public Snowbnd()
  {
    // Every state field starts at zero or null, so checkState fails until set_header has run.
    alias_quality = 100;
    closed=false;
    hideScrollbars = false;
    dis_xs=0;
    dis_ys=0;
    dis_xsize=0;
    dis_ysize=0;
    dis_crop_xs=0;
    dis_crop_ys=0;
    dis_crop_xe=0;
    dis_crop_ye=0;
    dataOffset = 0;
    state=0;
    reservedMode = 0;
    dis_width=0;
    dis_height=0;
    rowBytes=0;
    tifMode    = 0;
    tifResult=0;
    dataSize=0;
    reservedOffset=0;
    remainderX=0;
    remainderY=0;
    reservedCounter=0;
    reservedLevel=0;
    reservedLimit=0;
    reservedIndex=0;
    dis_rotate=0;
    reservedOption=0;
    colorCountFlag=0;
    colorCount=0;
    lastZoom=0;
    reservedScale=0;
    reservedStep=0;
    hintWidth=0;
    hintHeight=0;
    cropLeftHint=0;
    cropTopHint=0;
    cropRightHint=0;
    cropBottomHint=0;
    reservedState=0;
    reservedValue=0;
    reduceBits=0;
    fitWidth=0;
    fitHeight=0;
    runsMode=false;
    dis_dib = null;
    dis_runs_ptrs = null;
    vsb = null;
    hsb = null;
  }

  /*
   * Remove the scrollbars from the frame
   */
  @Override
  public void finalize()
  {                         
    // Takes the scrollbars off the frame so they do not outlive this object.
    if (vsb != null) frame.remove(vsb);
    if (hsb != null) frame.remove(hsb);

    hsb = null;
    vsb = null;
  }

  /*--private-----------------------------------------------------------*/
  private   int checkHeader()
  {
    return(0);
  }

  /*--private-------------------------------------------------------------*/
  private   int checkState()
  {
    /* Check if we have a dib to operate with                              */
    if (dis_dib==null) return(-1);
    if (dis_dib.header==null) return(-1);
    // The buffer checked depends on the mode: pixel bytes for multi-bit images, run arrays for
    // 1-bit ones. Public callers turn -1 into -13.
    if ((dis_dib.dib_ptr==null)&&(runsMode==false)) 
      return(-1);
    
    if ((dis_runs_ptrs==null)&&(runsMode==true)) 
      return(-1);
    
    return(0);
  }

  /**
   * Turning fit width on clears fit height and lastZoom. Turning it off leaves fit height alone.
   */
  public int fit_to_width( int switch_on )
  {
    if (switch_on!=0)
    {
      lastZoom=0;
      fitHeight=0;
      fitWidth=1;
    }
    else
    {
      fitWidth=0;
    }
    
    return( 0 );    
  }

  public int fit_to_height( int switch_on )
  {
    if (switch_on!=0)
    {
      lastZoom=0;
      fitHeight=1;
      fitWidth=0;
    }
    else
    {
      fitHeight=0;
    }
    return( 0 );    
  }
}
