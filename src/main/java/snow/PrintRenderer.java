/*
 * Draws a Snowbnd image onto an AWT Graphics one band at a time. printDib sets the print
 * resolution and normalises the display rectangle. renderRegion then picks a rendering path and
 * builds one reusable band with createBuffer. For each band it fills the DIB bytes with
 * renderGray, ditherRows, renderFiltered or renderHalftone, and paintImage turns the bytes into an
 * Image and draws it. Scaling uses 16.16 fixed-point steps, and a 90, 180 or 270 rotation is
 * handled by where each output row or column is written. The static prnt_dpi, MAX_PRINT_BUFF,
 * dbuff and bbuff are shared across calls, so printDib must set them before the other methods run,
 * and tifMode carries the page position from band to band.
 */
package snow;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Every member is static, so the print settings and pixel buffers below are held once for the
 * class, not once per call.
 */
final class PrintRenderer {
    /**
     * Returns -13 when the source has neither a DIB nor run pointers, and -10 when the display
     * width or height is not positive. Otherwise it returns whatever renderRegion returns. It
     * rewrites dis_xs, dis_ys, dis_xsize and dis_ysize on the caller's Snowbnd for the rendering
     * and writes the saved values back once renderRegion returns, whatever its status.
     */
    static int printDib(Graphics g, Snowbnd snowbnd, int dpi, int printMode) {
        IMG_RECT rect = new IMG_RECT();
        IMG_POINT origin = new IMG_POINT();
        IMG_POINT extent = new IMG_POINT();

        if (snowbnd.dis_dib == null && snowbnd.dis_runs_ptrs == null)
            return -13;

        // prnt_dpi is static, so the value stored here is the one paintImage reads for every band;
        // a dpi of 0 turns off the page-position arithmetic both here and in paintImage.
        prnt_dpi = dpi;
        // Clearing the cached pixel buffers makes paintImage allocate them again at this job's
        // band size instead of reusing arrays sized for an earlier image.
        dbuff = null;
        bbuff = null;
        // Byte budget for one band: renderRegion divides it by the bytes in one output line to get
        // the lines per band, and createBuffer sizes the band's pixel array from it unless
        // printMode is 3.
        MAX_PRINT_BUFF = 65536;

        // tifMode starts as the display origin scaled by 72 / prnt_dpi along the axis that bands
        // advance on: x for quarter turns, y otherwise. For example, dis_ys 600 at 300 dpi gives
        // 144.
        if (prnt_dpi != 0)
            if (snowbnd.dis_rotate == 90 || snowbnd.dis_rotate == 270)
                snowbnd.tifMode = (snowbnd.dis_xs * 72) / prnt_dpi;
            else
                snowbnd.tifMode = (snowbnd.dis_ys * 72) / prnt_dpi;

        // The caller's position and size are kept so they can be restored after rendering.
        int savedXs;
        rect.left = savedXs = snowbnd.dis_xs;
        int savedYs;
        rect.top = savedYs = snowbnd.dis_ys;
        int savedXsize = snowbnd.dis_xsize;
        int savedYsize = snowbnd.dis_ysize;
        rect.right = savedXsize;
        rect.bottom = savedYsize;
        // A zero or negative size is rejected before anything is allocated.
        if (savedXsize <= 0 || savedYsize <= 0)
            return -10;

        // Turns the sizes into far edges, e.g. left 10 with width 100 gives right 110.
        rect.right += rect.left;
        rect.bottom += rect.top;

        snowbnd.dis_xs = rect.left;
        snowbnd.dis_ys = rect.top;
        // The size is taken as the absolute difference between the edges; with the positive sizes
        // checked above, this gives back the same sizes.
        if (rect.right >= rect.left)
            snowbnd.dis_xsize = rect.right - rect.left;
        else
            snowbnd.dis_xsize = rect.left - rect.right;
        if (rect.bottom >= rect.top)
            snowbnd.dis_ysize = rect.bottom - rect.top;
        else
            snowbnd.dis_ysize = rect.top - rect.bottom;

        // Mode 0 copies or scales directly. Only a 1-bit source gets another mode here: alias 2
        // selects halftone mode 2, and alias 1 selects filtered run mode 3. Dither mode 1 is not
        // chosen by this method.
        int aliasMode = 0;
        if (snowbnd.alias != 0 && snowbnd.dis_dib.header.biBitCount == 1) {
            if (snowbnd.alias == 2)
                aliasMode = 2;
            else if (snowbnd.alias == 1)
                aliasMode = 3;
        }
        origin.x = snowbnd.dis_xs;
        origin.y = snowbnd.dis_ys;
        extent.x = snowbnd.dis_xsize;
        extent.y = snowbnd.dis_ysize;
        // origin and extent carry the normalised rectangle into renderRegion.
        int result = renderRegion(g, snowbnd, origin, extent, aliasMode, printMode);
        // The caller's values are written back whatever the status was.
        snowbnd.dis_xs = savedXs;
        snowbnd.dis_ys = savedYs;
        snowbnd.dis_xsize = savedXsize;
        snowbnd.dis_ysize = savedYsize;
        // Drops the shared pixel buffers so the next job allocates its own.
        dbuff = null;
        bbuff = null;

        return result;
    }

    /**
     * Splits the output rectangle into bands that fit the MAX_PRINT_BUFF budget, fills one band
     * Snowbnd per pass and paints it. Returns -1 from its allocation checks and passes on a
     * renderer's negative status unchanged. It returns 0 both when every band is drawn and when
     * paintImage's negative status ends the loop early.
     */
    private static int renderRegion(Graphics g, Snowbnd snowbnd, IMG_POINT origin, IMG_POINT extent, int aliasMode, int printMode) {
        int renderStatus = 0;
        boolean flag = false;

        // The lookup table needs 256 entries, one per byte value, and 270 bytes covers that.
        byte[] lookupTable = new byte[270];
        byte[] scratchRow = new byte[270];
        byte[] scaledSources = null;
        int[] errorRows = null;
        int[] sourceIndex = null;
        Snowbnd band = null;

        if (lookupTable == null || scratchRow == null)
            return -1;

        // The smoothing modes are kept only when the output is smaller than the crop on both axes;
        // otherwise the mode falls back to 0. Quarter turns swap the axes, so extent.y is compared
        // with the crop width. For example, a 2000 by 3000 crop printed at 500 by 750 keeps its
        // mode, but at 2000 wide it drops to 0.
        if (aliasMode == 3 || aliasMode == 2) {
            if (snowbnd.dis_rotate == 0 || snowbnd.dis_rotate == 180) {
                if (extent.x >= snowbnd.dis_crop_xe)
                    aliasMode = 0;
                if (extent.y >= snowbnd.dis_crop_ye)
                    aliasMode = 0;
            } else {
                if (extent.y >= snowbnd.dis_crop_xe)
                    aliasMode = 0;
                if (extent.x >= snowbnd.dis_crop_ye)
                    aliasMode = 0;
            }
        }
        // bitCount is the source depth; the band may have a different depth, chosen by
        // createBuffer.
        short bitCount = snowbnd.dis_dib.header.biBitCount;
        // The table must be filled before createBuffer receives it and before any renderer reads
        // it.
        buildLookupTable(snowbnd, lookupTable, g, aliasMode);
        band = createBuffer(extent, bitCount, aliasMode, snowbnd, lookupTable, printMode);
        if (band == null)
            return -1;

        // Holds the error rows, each biWidth + 4 wide, that ditherRows and diffuseError work in.
        errorRows = new int[(band.dis_dib.header.biWidth + 10) * 12];
        if (errorRows == null) {
            band = null;
            return -1;
        }
        int bandLines;
        if (band.dis_dib.header.biBitCount == 1 && aliasMode != 2 && printMode == 0) {
            if (snowbnd.dis_rotate == 90 || snowbnd.dis_rotate == 270)
                bandLines = band.dis_dib.header.biWidth;
            else
                bandLines = band.dis_dib.header.biHeight;
            band.dis_dib.header.biSizeImage = band.dis_dib.header.biHeight
                    * DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth, band.dis_dib.header.biBitCount);
        } else if (snowbnd.dis_rotate == 90 || snowbnd.dis_rotate == 270) {
            // For quarter turns a band is a run of output columns. The budget left after the
            // header and palette, divided by the padded bytes of one biHeight-pixel column, gives
            // the column count. For example, 64000 bytes left with 1000-byte columns gives 64
            // columns, capped at the full width.
            bandLines = (MAX_PRINT_BUFF - band.dis_dib.header.biSize - DibRunCodec.computePaletteBytes(band.dis_dib.header))
                    / DibRunCodec.alignRowBytes(band.dis_dib.header.biHeight, band.dis_dib.header.biBitCount);
            // Clearing the two low bits keeps the column count a multiple of 4, e.g. 65 becomes
            // 64.
            bandLines &= ~3;
            if (bandLines >= band.dis_dib.header.biWidth)
                bandLines = band.dis_dib.header.biWidth;
            // The band then has biHeight rows, each holding bandLines pixels padded by
            // alignRowBytes.
            band.dis_dib.header.biSizeImage = band.dis_dib.header.biHeight
                    * DibRunCodec.alignRowBytes(bandLines, band.dis_dib.header.biBitCount);
        } else {
            // Unrotated and half-turn output is banded by rows: the same remaining budget divided
            // by the padded bytes of one full-width row gives the row count, capped at the image
            // height.
            bandLines = (MAX_PRINT_BUFF - band.dis_dib.header.biSize - DibRunCodec.computePaletteBytes(band.dis_dib.header))
                    / DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth, band.dis_dib.header.biBitCount);
            if (bandLines >= band.dis_dib.header.biHeight)
                bandLines = band.dis_dib.header.biHeight;
            band.dis_dib.header.biSizeImage = bandLines
                    * DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth, band.dis_dib.header.biBitCount);
        }
        // These source fields are copied onto the band before rendering starts.
        band.state = snowbnd.state;
        band.reservedD9 = snowbnd.reservedD9;
        band.colorCount = snowbnd.colorCount;
        // Halftone and filtered modes size the row buffer from the display width, and the other
        // modes from the source's row bytes, with spare room in both cases.
        if (aliasMode >= 2)
            scaledSources = new byte[snowbnd.dis_width * 3 + 2000];
        else
            scaledSources = new byte[snowbnd.rowBytes + 200];
        if (scaledSources == null) {
            errorRows = null;
            band = null;
            return -1;
        }
        int indexSize;
        // sourceIndex needs one entry per output pixel along the longer axis; four times that plus
        // 200 leaves spare room.
        if (band.dis_dib.header.biWidth > band.dis_dib.header.biHeight)
            indexSize = band.dis_dib.header.biWidth * 4 + 200;
        else
            indexSize = band.dis_dib.header.biHeight * 4 + 200;
        sourceIndex = new int[indexSize];
        if (sourceIndex == null) {
            scaledSources = null;
            errorRows = null;
            band = null;
            return -1;
        }
        int cropOffset;
        // Byte offset of the crop's left edge in a source row. It is 3 bytes per pixel for 24- and
        // 32-bit sources; otherwise it is crop_xs divided by the band's pixels per byte. A 16-bit
        // source gets an 8-bit band and so an offset of crop_xs, which matches renderScanline
        // packing each 16-bit pixel into one byte before indexing.
        if (bitCount == 24 || bitCount == 32)
            cropOffset = snowbnd.dis_crop_xs * 3;
        else
            cropOffset = snowbnd.dis_crop_xs / (8 / band.dis_dib.header.biBitCount);
        int x = origin.x;
        int y = origin.y;
        int rowOffset = 0;
        int bandWidth;
        int bandHeight;
        int xStep;
        int yStep;
        // Quarter turns move bands along x, each bandLines columns wide and the full extent tall,
        // and sourceIndex covers the band's biHeight positions. Other rotations move along y,
        // bandLines rows at a time, over biWidth positions.
        if (snowbnd.dis_rotate == 90 || snowbnd.dis_rotate == 270) {
            fillSourceIndex(sourceIndex, band.dis_dib.header.biHeight, snowbnd.dis_crop_xe, cropOffset, bitCount,
                    snowbnd.dis_crop_xs, snowbnd.dis_rotate);
            bandWidth = bandLines;
            bandHeight = extent.y;
            xStep = bandLines;
            yStep = 0;
        } else {
            fillSourceIndex(sourceIndex, band.dis_dib.header.biWidth, snowbnd.dis_crop_xe, cropOffset, bitCount,
                    snowbnd.dis_crop_xs, snowbnd.dis_rotate);
            bandWidth = extent.x;
            bandHeight = bandLines;
            xStep = 0;
            yStep = bandLines;
        }
        // Each pass renders the band at (x, y), paints it and moves by xStep or yStep; the check
        // at the top stops once the position reaches the far edge.
        do {
            if (x >= origin.x + extent.x || y >= origin.y + extent.y)
                break;
            band.dis_xs = x;
            band.dis_ys = y;
            band.dis_width = bandWidth;
            band.dis_height = bandHeight;
            band.dis_xsize = bandWidth;
            band.dis_ysize = bandHeight;
            // While rendering, the header holds the whole extent so the renderers scale against
            // the full output; it is set to the band's size just before painting.
            band.dis_dib.header.biHeight = extent.y;
            band.dis_dib.header.biWidth = extent.x;
            // Mode 0 copies or scales directly, 1 dithers to 1-bit, 3 scales runs with smoothing,
            // and 2 builds halftone gray.
            if (aliasMode == 0)
                renderStatus = renderGray(snowbnd, band.dis_dib, bandLines, rowOffset, scaledSources, sourceIndex, printMode, g);
            else if (aliasMode == 1)
                renderStatus = ditherRows(snowbnd, errorRows, band.dis_dib, bandLines, rowOffset, lookupTable, scaledSources, printMode);
            else if (aliasMode == 3)
                renderStatus = renderFiltered(snowbnd, band.dis_dib, bandLines, rowOffset, printMode);
            else if (aliasMode == 2)
                renderStatus = renderHalftone(snowbnd, band.dis_dib, bandLines, rowOffset);
            if (renderStatus < 0) {
                scaledSources = null;
                sourceIndex = null;
                errorRows = null;
                band = null;
                return renderStatus;
            }
            // paintImage takes its width and height from the header, so these must describe only
            // this band.
            band.dis_dib.header.biHeight = bandHeight;
            band.dis_dib.header.biWidth = bandWidth;
            boolean drawn = true;
            // A negative paint status is treated as a normal end: the buffers are dropped and 0 is
            // returned rather than the status.
            renderStatus = paintImage(g, band, printMode);
            if (renderStatus < 0) {
                scaledSources = null;
                sourceIndex = null;
                errorRows = null;
                band = null;
                return 0;
            }
            // rowOffset counts the output lines already rendered and becomes the next band's
            // firstRow.
            rowOffset += bandLines;
            x += xStep;
            y += yStep;
            // When a full band would pass the bottom, the last band is cut to the rows left. For
            // example, with extent 1000 and 300-row bands starting at 0, y reaches 900 and the
            // last band is 100 rows. continue goes straight back to the top check, skipping the x
            // test.
            if (y + yStep > origin.y + extent.y) // screen bottom
            {
                bandLines = origin.y + extent.y - y;
                yStep = bandLines;
                bandHeight = bandLines;
                band.dis_dib.header.biSizeImage = bandLines
                        * DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth, band.dis_dib.header.biBitCount);
                continue;
            }
            // The same cut for bands that move right, which only quarter-turn output does.
            if (x + xStep > origin.x + extent.x) // screen right
            {
                bandLines = origin.x + extent.x - x;
                xStep = bandLines;
                bandWidth = bandLines;
                band.dis_dib.header.biSizeImage = band.dis_dib.header.biHeight
                        * DibRunCodec.alignRowBytes(bandLines, band.dis_dib.header.biBitCount);
            }
        } while (true);
        scaledSources = null;
        sourceIndex = null;
        errorRows = null;
        band = null;

        return 0;
    }

    /**
     * Builds the band Snowbnd: a new DIB header and pixel array sized for one band, plus the
     * rotation, run, state and page-position fields copied from the source. Its crop covers
     * exactly its own size.
     */
    static Snowbnd createBuffer(IMG_POINT size, int bitCount, int aliasMode, Snowbnd snowbnd, byte[] lookupTable, int printMode) {
        // Dithering, halftone and 1-bit sources all render into an 8-bit band, so a 1-bit source
        // in filtered mode 3 also gets an 8-bit band.
        if (aliasMode == 1 || aliasMode == 2 || bitCount == 1)
            bitCount = 8;

        Snowbnd band = new Snowbnd();
        if (band == null)
            return null;
        band.dis_dib = new Dib();
        if (band.dis_dib == null)
            return null;

        band.dis_dib.header = new Dib_Head();
        if (band.dis_dib.header == null)
            return null;

        // Print mode 3 holds the whole size.x by size.y area at once; other modes use the fixed
        // band budget, which is why renderRegion keeps each band inside MAX_PRINT_BUFF. Both add
        // slack.
        if (printMode == 3)
            band.dis_dib.dib_ptr = new byte[DibRunCodec.alignRowBytes(size.x, bitCount) * size.y + 1000];
        else
            band.dis_dib.dib_ptr = new byte[MAX_PRINT_BUFF + 2000];
        if (band.dis_dib.dib_ptr == null)
            return null;

        // The band's crop starts at 0 and spans its full size, so the renderers treat it as
        // uncropped.
        band.dis_crop_xs = 0;
        band.dis_crop_ys = 0;
        band.dis_width = size.x;
        band.dis_height = size.y;
        band.rowBytes = DibRunCodec.alignRowBytes(size.x, bitCount);
        band.state = snowbnd.state;
        band.reservedD1 = snowbnd.reservedD1;
        band.reservedCD = snowbnd.reservedCD;
        band.dis_rotate = snowbnd.dis_rotate;
        band.dis_crop_xe = size.x;
        band.dis_crop_ye = size.y;
        band.runsMode = snowbnd.runsMode;
        // Cleared so the band is not read as a run image.
        band.dis_runs_ptrs = null;
        band.tifMode = snowbnd.tifMode;

        // 40 is the size of the Windows BITMAPINFOHEADER whose field names this header uses.
        band.dis_dib.header.biSize = 40;
        band.dis_dib.header.biWidth = size.x;
        band.dis_dib.header.biHeight = size.y;
        band.dis_dib.header.biPlanes = 1;
        // A 16-bit depth is stored as 8-bit and a 32-bit depth as 24-bit, matching what the pixel
        // converters produce.
        if (bitCount == 16)
            band.dis_dib.header.biBitCount = 8;
        else if (bitCount == 32)
            band.dis_dib.header.biBitCount = 24;
        else
            band.dis_dib.header.biBitCount = (short) bitCount;
        band.dis_dib.header.biCompression = 0;
        band.dis_dib.header.biXPelsPerMeter = 0;
        band.dis_dib.header.biYPelsPerMeter = 0;
        band.dis_dib.header.biClrUsed = 0;
        band.dis_dib.header.biClrImportant = 0;
        band.dis_dib.header.biSizeImage = size.y * DibRunCodec.alignRowBytes(size.x, bitCount);
        // A 1-bit source gets a new 256-entry palette filled by fillPalette; other sources share
        // the source's palette array.
        if (snowbnd.dis_dib.header.biBitCount == 1) {
            band.dis_dib.pRgb = new Rgbquad[256];
            if (band.dis_dib.pRgb == null)
                return null;
            for (int n = 0; n < 256; n++)
                band.dis_dib.pRgb[n] = new Rgbquad();
            DibRunCodec.fillPalette(band.dis_dib, "tiff");
        } else {
            band.dis_dib.pRgb = snowbnd.dis_dib.pRgb;
        }
        boolean flag = band.dis_dib.header.biBitCount == 8 || band.dis_dib.header.biBitCount == 4
                || band.dis_dib.header.biBitCount == 16;
        return band;
    }

    /**
     * Dithers lines output rows, starting at firstRow, into a 1-bit dib. Source rows become gray
     * values in errorRows, which holds three rows of stride biWidth + 4. Each output row is
     * thresholded from slot 0, the slots move up by one, and the row three ahead is loaded into
     * the freed slot.
     */
    static int ditherRows(Snowbnd snowbnd, int[] errorRows, Dib dib, int lines, int firstRow, byte[] lookupTable,
                          byte[] rowBuffer, int printMode) {
        // The band is cleared to 0 first because diffuseError only sets bits and never clears
        // them.
        DibRunCodec.fillBytes(dib.dib_ptr, 0, dib.header.biSizeImage);
        // lp is the byte offset of the band's last 1-bit row. Rows are written from there toward
        // the start, e.g. 4 lines give an offset of 3 times the padded row length.
        int lp = (lines - 1) * DibRunCodec.alignRowBytes(dib.header.biWidth, 1);

        int stride = dib.header.biWidth + 4;
        // Each error row starts with two margin entries, so diffusion to col − 1 and col − 2 stays
        // inside the array.
        byte margin = 2;

        // Only the first band preloads the three leading rows. Later bands continue from the error
        // rows left by the band before, so bands must run in order and share errorRows.
        if (firstRow == 0) {
            convertRowToGray(snowbnd, errorRows, margin, rowBuffer, dib, lookupTable, firstRow, snowbnd.dis_dib.header.biBitCount, snowbnd.dis_dib.dib_ptr);
            convertRowToGray(snowbnd, errorRows, margin + stride, rowBuffer, dib, lookupTable, firstRow + 1, snowbnd.dis_dib.header.biBitCount, snowbnd.dis_dib.dib_ptr);
            convertRowToGray(snowbnd, errorRows, margin + (stride << 1), rowBuffer, dib, lookupTable, firstRow + 2, snowbnd.dis_dib.header.biBitCount, snowbnd.dis_dib.dib_ptr);
        }

        for (int row = firstRow; row < lines + firstRow; row++) {
            diffuseError(dib.dib_ptr, lp, errorRows, stride, row);
            // Moves slots 1 and 2 into slots 0 and 1, keeping the error already added to them,
            // before slot 2 is overwritten with fresh gray values.
            System.arraycopy(errorRows, stride, errorRows, 0, stride << 1);
            convertRowToGray(snowbnd, errorRows, margin + (stride << 1), rowBuffer, dib, lookupTable, row + 3, snowbnd.dis_dib.header.biBitCount, snowbnd.dis_dib.dib_ptr);
            // Steps back one 1-bit row for the next output line.
            lp -= DibRunCodec.alignRowBytes(dib.header.biWidth, 1);
        }
        return 0;
    }

    /**
     * Fills a band without smoothing. A bitmap source is copied scaled, one line at a time,
     * through renderScanline. A run source is drawn by the run scalers into a band prefilled with
     * 255. Returns 0 once the band is filled.
     */
    static int renderGray(Snowbnd snowbnd, Dib dib, int lines, int firstRow, byte[] rowBuffer,
                          int[] sourceIndex, int printMode, Graphics g) {
        int pos = 0;
        // rowBytes is the padded length of one band row. lineBytes is the padded length of a
        // bandLines-wide row, which is the row stride of a quarter-turn band.
        int rowBytes = DibRunCodec.alignRowBytes(dib.header.biWidth, dib.header.biBitCount);
        int lineBytes = DibRunCodec.alignRowBytes(lines, dib.header.biBitCount);
        if (!snowbnd.runsMode) {
            // At 90 degrees writing starts in the last row, because the column writers then step
            // backward by lineBytes.
            if (snowbnd.dis_rotate == 90)
                pos += (dib.header.biHeight - 1) * lineBytes;
            int column = 0;
            // Lines run from the band's last line down to firstRow, and column counts the same
            // lines from 0 to pick the output column in quarter-turn bands. At 180 degrees the
            // line is mirrored as biHeight − row − 1.
            for (int row = lines + firstRow - 1; row >= firstRow; row--) {
                if (snowbnd.dis_rotate == 0) {
                    renderScanline(snowbnd, dib.dib_ptr, pos, rowBuffer, dib, row, snowbnd.dis_dib.dib_ptr, sourceIndex, lineBytes, column);
                    pos += rowBytes;
                } else if (snowbnd.dis_rotate == 180) {
                    renderScanline(snowbnd, dib.dib_ptr, pos, rowBuffer, dib, dib.header.biHeight - row - 1, snowbnd.dis_dib.dib_ptr, sourceIndex, lineBytes, column);
                    pos += rowBytes;
                } else if (snowbnd.dis_rotate == 90)
                    renderScanline(snowbnd, dib.dib_ptr, pos, rowBuffer, dib, dib.header.biWidth - column - firstRow - 1, snowbnd.dis_dib.dib_ptr, sourceIndex, lineBytes, column);
                else if (snowbnd.dis_rotate == 270)
                    renderScanline(snowbnd, dib.dib_ptr, pos, rowBuffer, dib, column + firstRow, snowbnd.dis_dib.dib_ptr, sourceIndex, lineBytes, column);
                column++;
            }

            return 0;
        }
        // The run path starts from all 255 and lets the run clearers write over it.
        DibRunCodec.fillBytes(dib.dib_ptr, 255, dib.header.biSizeImage);
        // The start depends on rotation: 270 begins at the last column of the first row, 90 at the
        // last column of the last row, and 180 at the end of the first row, so the writers work
        // back from there.
        if (snowbnd.dis_rotate == 270)
            pos += lines - 1;
        else if (snowbnd.dis_rotate == 90)
            pos += (lines - 1) + (lineBytes * (dib.header.biHeight - 1));
        else if (snowbnd.dis_rotate == 180)
            pos += dib.header.biWidth - 1;

        // Scratch space for the scaled run list, sized from the source width.
        int[] runs = new int[snowbnd.dis_dib.header.biWidth * 4 + 1000];
        if (runs == null)
            return -1;

        // Scales in 16.16 fixed point. xScale maps crop pixels to output pixels, and yScale maps
        // output lines back to source rows. For example, 500 output pixels over a 2000-pixel crop
        // gives xScale 16384, a quarter. A 3000-row crop over 750 lines gives yScale 4 << 16.
        int xScale;
        int yScale;
        if (snowbnd.dis_rotate == 90 || snowbnd.dis_rotate == 270) {
            xScale = (dib.header.biHeight << 16) / snowbnd.dis_crop_xe;
            yScale = (snowbnd.dis_crop_ye << 16) / dib.header.biWidth;
        } else {
            xScale = (dib.header.biWidth << 16) / snowbnd.dis_crop_xe;
            yScale = (snowbnd.dis_crop_ye << 16) / dib.header.biHeight;
        }
        int cropTop = snowbnd.dis_crop_ys;
        for (int row = lines + firstRow - 1; row >= firstRow; row--) {
            int srcRow = (row * yScale >> 16) + cropTop;
            if (snowbnd.dis_rotate == 180 || snowbnd.dis_rotate == 90)
                srcRow = (snowbnd.dis_crop_ye + snowbnd.dis_crop_ys - 1) - (srcRow - snowbnd.dis_crop_ys);
            if (srcRow < 0)
                srcRow = 0;
            else if (srcRow > snowbnd.dis_height - 1)
                srcRow = snowbnd.dis_height - 1;
            if (snowbnd.dis_rotate == 0 || snowbnd.dis_rotate == 180) {
                // At 0 and 180 degrees a whole band row is written and pos advances one row.
                // Quarter turns write one column and move pos back one byte.
                DibRunCodec.scaleRuns(dib.header.biWidth, snowbnd.dis_runs_ptrs[srcRow], runs, dib.dib_ptr, pos, xScale,
                        snowbnd.dis_crop_xe, snowbnd.dis_crop_xs, snowbnd.dis_rotate);
                pos += rowBytes;
            } else {
                scaleRunsRow(dib.header.biHeight, snowbnd.dis_runs_ptrs[srcRow], runs, dib.dib_ptr, pos, xScale,
                        snowbnd.dis_crop_xe, snowbnd.dis_crop_xs, snowbnd.dis_rotate, lineBytes);
                pos--;
            }
        }

        runs = null;

        return 0;
    }

    /**
     * Scales a 1-bit source into an 8-bit band prefilled with 255. Every source row under an
     * output line is drawn onto that line, so a run on any of those rows reaches the output.
     * alias_quality below 100 shortens the set of rows merged and lowers the run-keeping threshold
     * in scaleRunsSmooth.
     */
    static int renderFiltered(Snowbnd snowbnd, Dib dib, int lines, int firstRow, int printMode) {
        int[] scaledRuns = null;

        int pos = 0;
        int rowBytes = DibRunCodec.alignRowBytes(dib.header.biWidth, dib.header.biBitCount);
        int lineBytes = DibRunCodec.alignRowBytes(lines, dib.header.biBitCount);
        DibRunCodec.fillBytes(dib.dib_ptr, 255, dib.header.biSizeImage);
        if (snowbnd.dis_rotate == 270)
            pos += lines - 1;
        else if (snowbnd.dis_rotate == 90)
            pos += (lines - 1) + (lineBytes * (dib.header.biHeight - 1));
        else if (snowbnd.dis_rotate == 180)
            pos += dib.header.biWidth - 1;
        scaledRuns = new int[snowbnd.dis_dib.header.biWidth * 5];
        if (scaledRuns == null)
            return -1;

        int xScale;
        int yScale;
        if (snowbnd.dis_rotate != 90 && snowbnd.dis_rotate != 270) {
            // The long casts keep the 16-bit shift from overflowing for sizes of 32768 or more.
            xScale = (int) (((long) dib.header.biWidth << 16) / snowbnd.dis_crop_xe);
            yScale = (int) (((long) snowbnd.dis_crop_ye << 16) / dib.header.biHeight);
        } else {
            xScale = (int) (((long) dib.header.biHeight << 16) / snowbnd.dis_crop_xe);
            yScale = (int) (((long) snowbnd.dis_crop_ye << 16) / dib.header.biWidth);
        }
        int[] rowRuns = new int[snowbnd.dis_dib.header.biWidth * 5 + 200];
        if (rowRuns == null)
            return -1;
        int cropTop = snowbnd.dis_crop_ys;
        for (int row = lines + firstRow - 1; row >= firstRow; row--) {
            int firstSrc = (row * yScale >> 16 & 0xffff) + cropTop;
            int endSrc = ((row + 1) * yScale >> 16) + cropTop;
            if (snowbnd.alias_quality != 100)
                endSrc = firstSrc + (endSrc - firstSrc) * snowbnd.alias_quality / 100;
            // At 180 and 90 degrees the span is mirrored inside the crop and its ends swap. For
            // example, crop rows 0 to 999 turn 40 up to 44 into 955 up to 959.
            if (snowbnd.dis_rotate == 180 || snowbnd.dis_rotate == 90) {
                int flipped = (snowbnd.dis_crop_ye + snowbnd.dis_crop_ys) - 1 - (firstSrc - snowbnd.dis_crop_ys);
                firstSrc = (snowbnd.dis_crop_ye + snowbnd.dis_crop_ys) - 1 - (endSrc - snowbnd.dis_crop_ys);
                endSrc = flipped;
            }
            // Clamping keeps both ends inside the image, and a span that collapses still reads one
            // row.
            if (firstSrc < 0)
                firstSrc = 0;
            else if (firstSrc > snowbnd.dis_height - 1)
                firstSrc = snowbnd.dis_height - 1;
            if (endSrc >= snowbnd.dis_height)
                endSrc = snowbnd.dis_height;
            if (firstSrc >= endSrc)
                endSrc = firstSrc + 1;
            // A bitmap source is first turned into a run list by copyRowToDib, always with the
            // band width. Run sources are passed straight through, with the length taken from
            // width or height according to rotation.
            for (int src = firstSrc; src < endSrc; src++)
                if (!snowbnd.runsMode) {
                    DibRunCodec.copyRowToDib(snowbnd, rowRuns, src);
                    scaleRunsSmooth(dib.header.biWidth, rowRuns, scaledRuns, dib.dib_ptr, pos, xScale, snowbnd.dis_crop_xe,
                            snowbnd.dis_crop_xs, snowbnd.dis_rotate, lineBytes, snowbnd.alias_quality);
                } else if (snowbnd.dis_rotate == 0 || snowbnd.dis_rotate == 180)
                    scaleRunsSmooth(dib.header.biWidth, snowbnd.dis_runs_ptrs[src], scaledRuns, dib.dib_ptr, pos, xScale,
                            snowbnd.dis_crop_xe, snowbnd.dis_crop_xs, snowbnd.dis_rotate, lineBytes, snowbnd.alias_quality);
                else if (snowbnd.dis_rotate == 90 || snowbnd.dis_rotate == 270)
                    scaleRunsSmooth(dib.header.biHeight, snowbnd.dis_runs_ptrs[src], scaledRuns, dib.dib_ptr, pos, xScale,
                            snowbnd.dis_crop_xe, snowbnd.dis_crop_xs, snowbnd.dis_rotate, lineBytes, snowbnd.alias_quality);
            // pos moves to the next output row or column only after every merged source row has
            // been drawn.
            if (snowbnd.dis_rotate == 0 || snowbnd.dis_rotate == 180)
                pos += rowBytes;
            else
                pos--;
        }
        scaledRuns = null;
        rowRuns = null;
        return 0;
    }

    /**
     * Turns a 1-bit source into 8-bit tones. For each output pixel it counts the covered source
     * samples in a cell rowsPerCell rows tall and about a cell wide, then maps the count through
     * toneMap, so more coverage gives a lower value. Returns 0 once the band is mapped.
     */
    static int renderHalftone(Snowbnd snowbnd, Dib dib, int lines, int firstRow)
    {
        int pos = 0;

        int[] rowRuns = new int[snowbnd.dis_dib.header.biWidth * 5 + 2000];
        if (rowRuns == null)
            return -1;
        int rowBytes = DibRunCodec.alignRowBytes(dib.header.biWidth, dib.header.biBitCount);

        // For quarter turns, step moves one band row per output pixel and is negative at 90
        // degrees; otherwise step is one byte, negative at 180 degrees.
        int xScale, yScale, step, outCount, rowsPerCell, colsPerCell;
        if (snowbnd.dis_rotate == 90 || snowbnd.dis_rotate == 270) {
            xScale = (int) (((long) dib.header.biHeight << 16) / snowbnd.dis_crop_xe);
            yScale = (int) (((long) snowbnd.dis_crop_ye << 16) / dib.header.biWidth);
            step = DibRunCodec.alignRowBytes(lines, 8);
            if (snowbnd.dis_rotate == 90)
                step = -step;
            outCount = dib.header.biHeight;
            // A cell spans at least the reduction factor rounded up, e.g. a 3000-row crop over 750
            // outputs gives 4 rows per cell; both sides are then raised to at least 3.
            rowsPerCell = (int) ((snowbnd.dis_crop_ye + dib.header.biWidth - 1) / dib.header.biWidth);
            colsPerCell = (int) ((snowbnd.dis_crop_xe + dib.header.biHeight - 1) / dib.header.biHeight);
        } else {
            xScale = (int) (((long) dib.header.biWidth << 16) / snowbnd.dis_crop_xe);
            yScale = (int) (((long) snowbnd.dis_crop_ye << 16) / dib.header.biHeight);
            step = 1;
            if (snowbnd.dis_rotate == 180)
                step = -step;
            outCount = dib.header.biWidth;
            rowsPerCell = (int) ((snowbnd.dis_crop_ye + dib.header.biHeight - 1) / dib.header.biHeight);
            colsPerCell = (int) ((snowbnd.dis_crop_xe + dib.header.biWidth - 1) / dib.header.biWidth);
        }
        int cropTop = snowbnd.dis_crop_ys;
        if (rowsPerCell < 3)
            rowsPerCell = 3;
        if (colsPerCell < 3)
            colsPerCell = 3;
        // The cell is capped at 250 samples so a count fits the tone map. Rows are cut to keep the
        // cell width, so a 20 by 20 cell becomes 12 rows by 20.
        int cellSize = rowsPerCell * colsPerCell;
        if (cellSize > 250) {
            cellSize = 250;
            rowsPerCell = cellSize / colsPerCell;
        }

        // coverage keeps one count per crop column for the current output line and is cleared for
        // each line.
        byte[] coverage = new byte[snowbnd.dis_width + 1000];
        if (coverage == null) {
            rowRuns = null;
            return -1;
        }

        byte[] toneMap = new byte[cellSize + 1000];
        if (toneMap == null) {
            coverage = null;
            rowRuns = null;
            return -1;
        }

        // maps the number of covered samples in a cell to a gray level
        toneMap[0] = -1;
        // Entry level gets 255 − 255 × level / cellSize. With a 9-sample cell, 0 gives 255, 3
        // gives 170 and 7 gives 57; entries from cellSize − 1 through 255 are 0.
        int level = 0;
        for (; level < cellSize - 1; level++) {
            int value = 255 - (255 * level) / cellSize;
            if (value < 0) value = 0;
            else if (value > 255) value = 255;
            toneMap[level] = (byte) value;
        }

        for (; level < 256; level++)
            toneMap[level] = 0;

        // The band starts as zero counts, and averageColumn writes raw sums into it.
        DibRunCodec.fillBytes(dib.dib_ptr, 0, dib.header.biSizeImage);

        // The start depends on rotation, as in renderFiltered, but the 90-degree offset uses
        // −step, which is positive there.
        if (snowbnd.dis_rotate == 270)
            pos += lines - 1;
        else if (snowbnd.dis_rotate == 90)
            pos += (lines - 1) + (-step * (dib.header.biHeight - 1));
        else if (snowbnd.dis_rotate == 180)
            pos += dib.header.biWidth - 1;
        for (int row = lines + firstRow - 1; row >= firstRow; row--) {
            int srcRow = (row * yScale >> 16 & 0xffff) + cropTop;
            if (snowbnd.dis_rotate == 180 || snowbnd.dis_rotate == 90)
                srcRow = (snowbnd.dis_crop_ye + snowbnd.dis_crop_ys - 1) - (srcRow - snowbnd.dis_crop_ys);
            // The cell is centred on the mapped source row by starting rowsPerCell / 2 rows above
            // it.
            srcRow -= rowsPerCell >> 1;
            DibRunCodec.fillBytes(coverage, 0, snowbnd.dis_crop_xe);
            for (int n = 0; n < rowsPerCell; n++) {
                // Clamping each row means cells at the image edges count the edge row more than
                // once.
                if (srcRow < 0)
                    srcRow = 0;
                else if (srcRow > snowbnd.dis_height - 1)
                    srcRow = snowbnd.dis_height - 1;
                if (!snowbnd.runsMode) {
                    // Bitmap rows are fetched at the flipped index dis_height − srcRow − 1, while
                    // run rows are indexed by srcRow directly.
                    DibRunCodec.copyRowToDib(snowbnd, rowRuns, snowbnd.dis_height - srcRow - 1);
                    accumulateRuns(rowRuns, coverage, snowbnd.dis_crop_xe, snowbnd.dis_crop_xs);
                } else {
                    accumulateRuns(snowbnd.dis_runs_ptrs[srcRow], coverage, snowbnd.dis_crop_xe, snowbnd.dis_crop_xs);
                }
                srcRow++;
            }

            // Once every row of the cell is counted, averageColumn writes one sum per output pixel
            // along the line.
            averageColumn(outCount, coverage, dib.dib_ptr, pos, xScale, snowbnd.dis_crop_xe, step);
            if (snowbnd.dis_rotate == 0 || snowbnd.dis_rotate == 180)
                pos += rowBytes;
            else
                pos--;
        }

        // The raw sums become tone values only after the whole band has been written.
        DibRunCodec.mapBytes(dib.dib_ptr, toneMap, dib.header.biSizeImage);

        rowRuns = null;
        coverage = null;
        toneMap = null;
        return 0;
    }

    // serpentine error diffusion: even rows left to right, odd rows right to left
    private static void diffuseError(byte[] bits, int start, int[] errors, int stride, int row) {
        int nextRow = stride;
        int thirdRow = stride << 1;
        // nextRow and thirdRow are taken before this line, so they keep the full stride. The
        // reduced value is the number of pixels each pass walks. Columns start after the two-entry
        // margin that each error row keeps on its left.
        stride -= 4;
        // Values above 127 set the bit and carry their amount minus 255 as negative error; other
        // values carry their full amount.
        byte threshold = 127;

        // Left-to-right pass: col runs from 2 to stride + 1, and mask walks each output byte from
        // its high bit down.
        if ((row & 1) == 0) {
            int mask = 128;
            int bytePos = start;
            for (int col = 2; col != stride + 2; col++) {
                int error;
                if (errors[col] > threshold) {
                    error = errors[col] - 255;
                    bits[bytePos] |= mask;
                } else {
                    error = errors[col];
                }

                // These are the Stucki weights out of 42: 8 and 4 to the two pixels ahead, 2, 4,
                // 8, 4, 2 across the next row, and 1, 2, 4, 2, 1 across the row after. Integer
                // division drops fractions, so an error of 100 hands on 94: 19, 9, 4 and 2 per
                // share.
                int weight8 = (error * 8) / 42;
                int weight4 = (error * 4) / 42;
                int weight2 = error / 21;
                int weight1 = error / 42;
                errors[col + 1] += weight8;
                errors[col + nextRow] += weight8;
                errors[col + 2] += weight4;
                errors[nextRow + col + 1] += weight4;
                errors[thirdRow + col] += weight4;
                errors[nextRow + col - 1] += weight4;
                errors[nextRow + col + 2] += weight2;
                errors[thirdRow + col + 1] += weight2;
                errors[thirdRow + col - 1] += weight2;
                errors[nextRow + col - 2] += weight2;
                errors[thirdRow + col + 2] += weight1;
                errors[thirdRow + col - 2] += weight1;
                mask >>= 1;
                if (mask == 0) {
                    bytePos++;
                    mask = 128;
                }
            }

        } else {
            // The right-to-left pass starts at the byte that holds the last pixel. With stride 100
            // that is byte 12 and mask 256 >> 4 = 16, the bit for pixel 99; a stride that is a
            // multiple of 8 ends on bit 1.
            int bytePos = start + (stride - 1 >> 3);
            int mask;
            if ((stride & 7) != 0) {
                mask = 256 >> (stride & 7);
            } else {
                mask = 1;
            }
            for (int col = stride + 1; col >= 2; col--) {
                int error;
                if (errors[col] > threshold) {
                    error = errors[col] - 255;
                    bits[bytePos] |= mask;
                } else {
                    error = errors[col];
                }
                // The same weights, mirrored so the error is pushed to the left.
                int weight8 = (error * 8) / 42;
                int weight4 = (error * 4) / 42;
                int weight2 = error / 21;
                int weight1 = error / 42;
                errors[col - 1] += weight8;
                errors[nextRow + col] += weight8;
                errors[col - 2] += weight4;
                errors[thirdRow + col] += weight4;
                errors[nextRow + col + 1] += weight4;
                errors[nextRow + col - 1] += weight4;
                errors[thirdRow + col + 1] += weight2;
                errors[nextRow + col + 2] += weight2;
                errors[thirdRow + col - 1] += weight2;
                errors[nextRow + col - 2] += weight2;
                errors[thirdRow + col - 2] += weight1;
                errors[thirdRow + col + 2] += weight1;

                mask <<= 1;
                if (mask == 256) {
                    bytePos--;
                    mask = 1;
                }
            }

        }
    }

    /**
     * Copies one source row into dest at destPos, taking pixels through sourceIndex. Quarter turns
     * write it as a column that steps by step bytes per pixel; other rotations write it as a row.
     * row is an output line mapped through the crop and then flipped with dis_height − srcRow − 1.
     */
    private static int renderScanline(Snowbnd snowbnd, byte[] dest, int destPos, byte[] rowBuffer, Dib dib, int row, byte[] srcBits, int[] sourceIndex, int step, int column) {
        if (snowbnd.dis_rotate == 90 || snowbnd.dis_rotate == 270) {
            int srcRow = (snowbnd.dis_crop_ye * row) / dib.header.biWidth + snowbnd.dis_crop_ys;
            srcRow = snowbnd.dis_height - srcRow - 1;
            // At 90 degrees the column is written from the bottom row up, so the stride turns
            // negative.
            if (snowbnd.dis_rotate == 90)
                step = -step;
            if (srcRow < 0)
                srcRow = 0;
            else if (srcRow >= snowbnd.dis_height)
                srcRow = snowbnd.dis_height - 1;
            snowbnd.copyRow(srcBits, rowBuffer, srcRow, snowbnd.rowBytes);
            // Packs 16-bit pixels to one byte each, in place. With closed set, the two bytes as a
            // big-endian value index shortBuffer; otherwise the first byte is kept. This works in
            // place because each read at 2 × col is at or ahead of the write at col.
            if (snowbnd.dis_dib.header.biBitCount == 16) {
                if (snowbnd.closed) {
                    int src = 0;
                    for (int col = 0; col < snowbnd.dis_dib.header.biWidth; col++) {
                        int value = (rowBuffer[src]) & 0xff;
                        value <<= 8;
                        value |= (rowBuffer[src + 1]) & 0xff;
                        rowBuffer[col] = (byte) snowbnd.shortBuffer[value];
                        src += 2;
                    }

                } else {
                    int src = 0;
                    for (int col = 0; col < snowbnd.dis_dib.header.biWidth + 1; col++) {
                        rowBuffer[col] = rowBuffer[src];
                        src += 2;
                    }

                }
                copyIndexedRowRotated(sourceIndex, rowBuffer, dest, destPos, dib.header.biHeight, step, column);
            } else if (snowbnd.dis_dib.header.biBitCount == 32) {
                // 32-bit rows are converted in place by convertPixels and then copied by the
                // 3-byte-per-pixel path.
                DibRunCodec.convertPixels(rowBuffer, rowBuffer, snowbnd.rowBytes, snowbnd.dis_dib.header.biCompression);
                copyRgbRowRotated(sourceIndex, rowBuffer, dest, destPos, dib.header.biHeight, step, column);
            } else if (dib.header.biBitCount == 4)
                pack4bitRowRotated(sourceIndex, rowBuffer, dest, destPos, dib.header.biHeight, step, column);
            else if (dib.header.biBitCount == 8)
                copyIndexedRowRotated(sourceIndex, rowBuffer, dest, destPos, dib.header.biHeight, step, column);
            else if (dib.header.biBitCount == 24)
                copyRgbRowRotated(sourceIndex, rowBuffer, dest, destPos, dib.header.biHeight, step, column);
        } else {
            // Unrotated and half-turn rows map the line through the crop height over biHeight; the
            // half turn has already reversed sourceIndex.
            int srcRow = (snowbnd.dis_crop_ye * row) / dib.header.biHeight + snowbnd.dis_crop_ys;
            srcRow = snowbnd.dis_height - srcRow - 1;
            if (srcRow < 0) srcRow = 0;
            else if (srcRow >= snowbnd.dis_height) srcRow = snowbnd.dis_height - 1;
            snowbnd.copyRow(srcBits, rowBuffer, srcRow, snowbnd.rowBytes);
            if (snowbnd.dis_dib.header.biBitCount == 16) {
                if (snowbnd.closed) {
                    int src = 0;
                    for (int col = 0; col < snowbnd.dis_dib.header.biWidth; col++) {
                        int value = (rowBuffer[src]) & 0xff;
                        value <<= 8;
                        value |= (rowBuffer[src + 1]) & 0xff;
                        rowBuffer[col] = (byte) snowbnd.shortBuffer[value];
                        src += 2;
                    }

                } else {
                    int src = 0;
                    for (int col = 0; col < snowbnd.dis_dib.header.biWidth + 1; col++) {
                        rowBuffer[col] = rowBuffer[src];
                        src += 2;
                    }

                }
                copyIndexedRow(sourceIndex, rowBuffer, dest, destPos, dib.header.biWidth);
            } else if (snowbnd.dis_dib.header.biBitCount == 32) {
                DibRunCodec.convertPixels(rowBuffer, rowBuffer, snowbnd.rowBytes, snowbnd.dis_dib.header.biCompression);
                copyRgbRow(sourceIndex, rowBuffer, dest, destPos, dib.header.biWidth);
            } else if (dib.header.biBitCount == 4)
                pack4bitRow(sourceIndex, rowBuffer, dest, destPos, dib.header.biWidth);
            else if (dib.header.biBitCount == 8)
                copyIndexedRow(sourceIndex, rowBuffer, dest, destPos, dib.header.biWidth);
            else if (dib.header.biBitCount == 24)
                copyRgbRow(sourceIndex, rowBuffer, dest, destPos, dib.header.biWidth);
        }
        return 0;
    }

    /**
     * Loads source row row, mapped through the crop and flipped, scales it across biWidth output
     * pixels and stores gray values at destPos in errorRows. Palette depths pass each colour
     * through the lookup table before weighting 30/59/11. Other depths are read as 3 bytes per
     * pixel, weighted first and then looked up.
     */
    private static int convertRowToGray(Snowbnd snowbnd, int[] errorRows, int destPos, byte[] rowBuffer, Dib dib,
                                        byte[] lookupTable, int row, int bitCount, byte[] srcBits) {
        int levels = 1 << bitCount;
        if (bitCount == 16)
            levels = 256;
        int cropWidth = snowbnd.dis_crop_xe;
        // xScale steps through the crop in 16.16 fixed point, e.g. a 2000-pixel crop over 500
        // output pixels advances 4 source pixels per output pixel.
        int xScale = (cropWidth << 16) / dib.header.biWidth;
        int srcRow = (snowbnd.dis_crop_ye * row) / dib.header.biHeight + snowbnd.dis_crop_ys;
        srcRow = snowbnd.dis_height - srcRow - 1;
        if (srcRow < 0)
            srcRow = 0;
        else if (srcRow > snowbnd.dis_height - 1)
            srcRow = snowbnd.dis_height - 1;
        // This is the byte offset of the crop start in a source row: 3 bytes per pixel for 24-bit
        // and 32-bit, 2 for 16-bit, and crop_xs divided by the source's pixels per byte otherwise.
        int cropOffset;
        if (bitCount == 24 || bitCount == 32)
            cropOffset = snowbnd.dis_crop_xs * 3;
        else if (bitCount == 16)
            cropOffset = snowbnd.dis_crop_xs * 2;
        else
            cropOffset = snowbnd.dis_crop_xs / (8 / bitCount);
        // Bitmap sources copy the stored row. Run sources expand their run list to bits with
        // fillRunBits, indexing the runs by the row before the flip.
        if (!snowbnd.runsMode)
            snowbnd.copyRow(srcBits, rowBuffer, srcRow, snowbnd.rowBytes);
        else
            DibRunCodec.fillRunBits(snowbnd.dis_width, snowbnd.dis_runs_ptrs[snowbnd.dis_height - srcRow - 1], rowBuffer, 0);
        if (bitCount == 16)
        {
            if (snowbnd.closed) {
                int src = 0;
                for (int col = 0; col < snowbnd.dis_dib.header.biWidth; col++) {
                    int value = (rowBuffer[src]) & 0xff;
                    value <<= 8;
                    value |= (rowBuffer[src + 1]) & 0xff;
                    rowBuffer[col] = (byte) snowbnd.shortBuffer[value];
                    src += 2;
                }

            } else {
                int dst = 0;
                for (int src = 0; src < snowbnd.dis_dib.header.biWidth * 2; src += 2) {
                    rowBuffer[dst] = rowBuffer[src];
                    dst++;
                }
            }
        } else if (bitCount == 32)
            DibRunCodec.convertPixels(rowBuffer, rowBuffer, snowbnd.rowBytes, snowbnd.dis_dib.header.biCompression);
        // 8- and 16-bit sources take one palette index byte per pixel at the scaled position.
        if (levels == 256) {
            int pos = 0;
            for (int col = 0; col != dib.header.biWidth; col++) {
                int index = (rowBuffer[(pos >> 16) + cropOffset]) & 0xff;
                int red = lookupTable[(snowbnd.dis_dib.pRgb[index].rgbRed) & 0xff] & 0xff;
                int green = lookupTable[(snowbnd.dis_dib.pRgb[index].rgbGreen) & 0xff] & 0xff;
                int blue = lookupTable[(snowbnd.dis_dib.pRgb[index].rgbBlue) & 0xff] & 0xff;
                // For example, red 255, green 0 and blue 0 after lookup give 76.
                int gray = (red * 30 + green * 59 + blue * 11) / 100;
                errorRows[col + destPos] = gray;
                pos += xScale;
            }
            return 0;
        }
        // 4-bit sources take the low nibble for odd pixels and the high nibble for even ones; pos
        // >> 17 is the byte that holds pixel pos >> 16.
        if (levels == 16) {
            int pos = 0;
            for (int col = 0; col != dib.header.biWidth; col++) {
                int index;
                if ((pos >> 16 & 1) != 0)
                    index = (rowBuffer[(pos >> 17) + cropOffset]) & 0xf;
                else
                    index = (rowBuffer[(pos >> 17) + cropOffset] & 0xff) >> 4;
                int red = lookupTable[(snowbnd.dis_dib.pRgb[index].rgbRed) & 0xff] & 0xff;
                int green = lookupTable[(snowbnd.dis_dib.pRgb[index].rgbGreen) & 0xff] & 0xff;
                int blue = lookupTable[(snowbnd.dis_dib.pRgb[index].rgbBlue) & 0xff] & 0xff;
                int gray = (red * 30 + green * 59 + blue * 11) / 100;
                errorRows[col + destPos] = gray;
                pos += xScale;
            }
            return 0;
        }
        // The remaining depths read three bytes per pixel, weight them 30/59/11 in stored order
        // and look the result up.
        int pos = 0;
        for (int col = 0; col != dib.header.biWidth; col++) {
            int first = (rowBuffer[(pos >> 16) * 3 + cropOffset]) & 0xff;
            int second = (rowBuffer[(pos >> 16) * 3 + 1 + cropOffset]) & 0xff;
            int third = (rowBuffer[(pos >> 16) * 3 + 2 + cropOffset]) & 0xff;
            int gray = (first * 30 + second * 59 + third * 11) / 100;
            errorRows[col + destPos] = lookupTable[gray] & 0xff;
            pos += xScale;
        }
        return 0;
    }

    /**
     * Fills table for the chosen mode: dither mode 1 gets a cube-root curve adjusted for contrast
     * and brightness, and every other mode gets buildGammaTable's curve.
     */
    private static void buildLookupTable(Snowbnd snowbnd, byte[] table, Graphics g, int aliasMode) {
        int scale = 0;
        boolean useCubeRoot = false;
        useCubeRoot = true;
        int contrast = snowbnd.contrast;
        int brightness = snowbnd.brightnes;
        char entries = (char) 256;
        // scale is 256 + 2 × contrast, used as an 8.8 factor. With contrast 32, scale is 320, so
        // level 128 maps to 160 − 32 = 128 while the ends are pushed out and clamped.
        scale = 256 + contrast - -contrast;
        scale = (scale << 8) / 256;
        if (aliasMode == 1) {
            for (int level = 0; level != entries; level++) {
                int value = (level * scale >> 8) - contrast;
                value += brightness;
                if (value < 0)
                    value = 0;
                else if (value > 255)
                    value = 255;
                int clamped = value & 0xff;
                int mapped;
                if (useCubeRoot) {
                    // The cube root raises dark levels and the output spans 24 to 244, e.g.
                    // clamped 0 gives 24 and 255 gives 244.
                    double root = Math.pow(clamped / 255.0, 0.33333333);
                    mapped = (int) (root * 220.0) + 24;
                } else {
                    mapped = (byte) clamped;
                }
                if (mapped >= 0xffL)
                    table[level] = -1;
                else
                    table[level] = (byte) mapped;
            }

            // The top entry is set to 255, stored as -1, so the brightest input reaches 255 even
            // though the curve tops out at 244.
            table[255] = -1;
            return;
        }
        buildGammaTable(snowbnd, table);
    }

    /**
     * Builds a 256-entry curve. Each level is normalised and raised to 1 / gamma, where gamma is
     * snowbnd.gamma / 100, or 1 when the field is 0. The value is then scaled back to 0–255,
     * offset by brightness, multiplied by the contrast scale, shifted by contrast and clamped.
     */
    private static void buildGammaTable(Snowbnd snowbnd, byte[] table) {
        int scale = 0;
        int contrast = snowbnd.contrast;
        int brightness = snowbnd.brightnes;
        // A contrast of −128 makes the scale 0, so every entry becomes 0 − (−128) = 128.
        if (256 + contrast - -contrast == 0)
            scale = 0;
        else {
            scale = 256 + contrast - -contrast;
            scale = (scale << 8) / 256;
        }
        double gamma;
        if (snowbnd.gamma != 0)
            gamma = (double) snowbnd.gamma;
        else
            gamma = 100D;
        gamma /= 100D;
        double exponent = 1.0D;
        exponent /= gamma;
        double value;
        for (int level = 0; level < 256; level++) {
            value = level;
            value /= 255D;
            value = Math.pow(value, exponent);
            value *= 255D;
            value += brightness;
            // With gamma 0, brightness 0 and contrast 0 the scale is 256, so level 200 gives 200 ×
            // 256 / 255, truncated to 200, and level 255 gives 256, clamped to 255.
            int result = (int) (value * scale / 255D) - contrast;
            if (result > 255) result = 255;
            if (result < 0) result = 0;
            table[level] = (byte) result;
        }

    }

    /**
     * Fills index with a source position for each of count output pixels, stepping across
     * cropWidth source pixels in 16.16 fixed point; 180 degrees reverses the list. For example,
     * 500 outputs over a 2000-pixel 24-bit crop with cropOffset 300 start 300, 312, 324.
     */
    private static void fillSourceIndex(int[] index, int count, int cropWidth, int cropOffset, int bitCount, int cropStart, int rotate) {
        int step = (cropWidth << 16) / count;
        int pos = 0;

        if (bitCount == 24 || bitCount == 32) {
            for (int n = 0; n < count; n++) {
                index[n] = cropOffset + (pos >> 16) * 3;
                pos += step;
            }
        } else if (bitCount == 8 || bitCount == 16) {
            for (int n = 0; n < count; n++) {
                index[n] = cropOffset + (pos >> 16);
                pos += step;
            }
        } else if (bitCount == 4) {
            // 4-bit entries hold cropOffset plus the pixel position; pack4bitRow halves each entry
            // to find the byte and uses its low bit to pick the nibble.
            for (int n = 0; n < count; n++) {
                index[n] = cropOffset + (pos >> 16);
                pos += step;
            }
        }
        if (rotate == 180) {
            int first = index[0];
            if (bitCount == 4) {
                for (int n = 1; n < count >> 1; n++) {
                    int swap = index[n];
                    index[n] = index[count - 1 - n];
                    index[count - 1 - n] = swap;
                }

            } else {
                // Other depths swap the list end for end, e.g. 0, 1, 2, 3 becomes 3, 2, 1, 0.
                for (int n = 0; n < count >> 1; ) {
                    int swap = index[n];
                    index[n] = index[count - 1 - n];
                    index[count - 1 - n] = swap;
                    n++;
                }

            }
        }
    }

    private static int buildRunTable(int end, int[] runs, int pos, int[] out, int scale, int limit) {
        int length = 0;
        int outPos = 0;
        outPos = 1;
        pos++;
        int remainder = 0;
        while (runs[pos] < limit) {
            int scaled = runs[pos] * scale;
            int total = scaled + remainder;
            out[outPos] = total >> 16;
            pos++;
            outPos++;
            remainder = scaled - total;
            length += 2;
        }
        out[outPos++] = end;
        out[outPos++] = end;
        out[outPos] = end;
        length += 8;
        out[0] = length;
        return length;
    }

    /**
     * Scales one run list for a quarter-turn band. It skips transitions left of cropStart and
     * scales each remaining one by scale in 16.16. It closes the list with two copies of length,
     * then clears the runs down a column with clearRunsReverse at 90 degrees or clearRuns at 270.
     * Transitions start at index 1 and end at the first value at or beyond the crop's right edge.
     */
    private static void scaleRunsRow(int length, int[] runs, int[] out, byte[] bits, int bitPos, int scale, int limit, int cropStart, int rotate, int lineBytes) {
        int outPos = 0;
        int pos = 1;
        if (runs == null)
            return;
        limit += cropStart;
        if (runs[pos] >= limit)
            return;
        // Each transition passed before cropStart toggles inRun; if the crop starts inside a run,
        // a 0 is emitted so that run begins at the left edge.
        if (cropStart != 0) {
            boolean inRun = false;
            do {
                if (runs[pos] >= cropStart) {
                    if (inRun)
                        out[outPos++] = 0;
                    break;
                }
                pos++;
                inRun = !inRun;
            } while (true);
        }
        int remainder = 0;
        while (runs[pos] < limit) {
            // For example, transition 1000 with cropStart 200 and scale 16384 maps to output 200.
            int scaled = (runs[pos++] - cropStart) * scale;
            int total = scaled + remainder;
            out[outPos++] = total >> 16;
            remainder = scaled - total;
        }
        out[outPos++] = length;
        out[outPos++] = length;
        if (rotate == 90)
            DibRunCodec.clearRunsReverse(length, out, bits, bitPos, lineBytes);
        else if (rotate == 270)
            DibRunCodec.clearRuns(length, out, bits, bitPos, lineBytes);
    }

    private static void drawRunLines(int length, int[] runs, int pos, int scale, int limit, int cropStart, int y, Graphics g) {
        int index = 1;
        if (runs == null)
            return;
        limit += cropStart;
        if (runs[index] >= limit)
            return;
        boolean inRun = false;
        if (cropStart != 0) {
            while (runs[index] < cropStart) {
                index++;
                inRun = !inRun;
            }
        }
        int remainder = 0;
        int startX = 0;
        while (runs[index] < limit) {
            int scaled = (runs[index++] - cropStart) * scale;
            int total = scaled + remainder;
            remainder = scaled - total;
            if (inRun)
                g.drawLine(startX, y, total >> 16, y);
            inRun = !inRun;
            startX = total >> 16;
        }
    }

    /**
     * Scales one run list for any rotation and clears its runs in the band. Unlike scaleRunsRow,
     * it can widen a run that would shrink to nothing, depending on quality. A null list, or one
     * whose first transition is beyond the crop, draws nothing.
     */
    private static void scaleRunsSmooth(int length, int[] runs, int[] out, byte[] bits, int bitPos, int scale, int limit, int cropStart, int rotate, int lineBytes, int quality) {
        int outPos = 0;
        int pos = 1;
        if (runs == null)
            return;
        limit += cropStart;
        if (runs[pos] >= limit)
            return;
        // threshold is quality as a share of one 16.16 pixel, e.g. 50 gives 32768.
        int threshold = (65536 * quality) / 100;
        boolean inRun = false;
        if (cropStart != 0) {
            do {
                if (runs[pos] >= cropStart) {
                    if (inRun)
                        out[outPos++] = 0;
                    break;
                }
                pos++;
                inRun = !inRun;
            } while (true);
        }
        int remainder = 0;
        int last = 0;
        while (runs[pos] < limit) {
            // A run that starts at output 200 and whose end scales to 200.6 (fraction 39321) is
            // widened with quality 50, since 32768 + 39321 ≥ 65536, and ends at 201; with quality
            // 0 no run is widened.
            int scaled = (runs[pos++] - cropStart) * scale;
            // keep a run that would collapse to zero width
            if (inRun)
                if ((((scaled >> 16) & 0xffff) <= last) && ((threshold + (scaled & 0xffff)) >= 65536))
                    scaled += 65536;
            int total = scaled + remainder;
            last = (total >> 16) & 0xffff;
            out[outPos++] = last;
            remainder = scaled - total;
            inRun = !inRun;
        }
        out[outPos++] = length;
        out[outPos++] = length;
        // Rotation picks which DibRunCodec clearer writes the runs; the quarter-turn ones also
        // take the column stride lineBytes.
        if (rotate == 0)
            DibRunCodec.clearRunsForward(length, out, bits, bitPos);
        else if (rotate == 180)
            DibRunCodec.clearRunsBackward(length, out, bits, bitPos);
        else if (rotate == 90)
            DibRunCodec.clearRunsReverse(length, out, bits, bitPos, lineBytes);
        else if (rotate == 270)
            DibRunCodec.clearRuns(length, out, bits, bitPos, lineBytes);
    }

    /**
     * Writes count outputs, step bytes apart from pos. Each holds the sum of coverage over a
     * cellWidth-wide window centred on that output's source position. Outputs whose window falls
     * before the current covered stretch are skipped and keep 0, and the method returns once no
     * covered column is left.
     */
    private static void averageColumn(int count, byte[] coverage, byte[] bits, int pos, int xScale, int width, int step) {
        int scale;
        // Above 32000 the shift is done in two steps so width << 16 stays within int. For example,
        // width 40000 over 1000 outputs gives (40000 << 8) / 1000 = 10240, then << 8, which is 40
        // in 16.16.
        if (width > 32000) {
            scale = (width << 8) / count;
            scale <<= 8;
        } else {
            scale = (width << 16) / count;
        }
        int cellWidth = (width + count - 1) / count;
        if (cellWidth < 3)
            cellWidth = 3;
        int acc = 0;
        int runStart = 0;
        // runStart and runEnd bound the next stretch of nonzero coverage; an all-zero row writes
        // nothing.
        while (runStart < width && coverage[runStart] == 0)
            runStart++;
        if (runStart >= width)
            return;
        int runEnd = runStart;
        while (runEnd < width && coverage[runEnd] != 0)
            runEnd++;

        for (int out = 0; out != count * step; out += step) {
            int src = (acc >> 16) & 0xffff;
            // Only outputs whose window can reach the current stretch are summed; with cellWidth 4
            // and a stretch starting at 100, positions from 98 on are summed.
            if (src >= runStart - (cellWidth >> 1)) {
                int from = src - (cellWidth >> 1);
                if (from < 0)
                    from = 0;
                int to = from + cellWidth;
                if (to > width)
                    to = width;
                int sum = 0;
                for (int n = from; n < to; n++)
                    sum += coverage[n];
                // The sum is stored as one byte and becomes a tone through renderHalftone's map.
                bits[out + pos] = (byte) sum;
                // Once the position is half a cell past the stretch, the next stretch is found; if
                // none is left, the rest of the outputs keep 0.
                if (src >= runEnd + (cellWidth >> 1)) {
                    for (runStart = runEnd; runStart < width && coverage[runStart] == 0; runStart++) ;
                    if (runStart >= width)
                        return;
                    for (runEnd = runStart; runEnd < width && coverage[runEnd] != 0; runEnd++) ;
                }
            }
            acc += scale;
        }

    }

    /**
     * Adds 1 to coverage for each column inside a run, after shifting by cropStart; calling it
     * once per source row counts how many rows cover each column.
     */
    private static void accumulateRuns(int[] runs, byte[] coverage, int limit, int cropStart) {
        int pos = 1;
        if (runs == null)
            return;
        limit += cropStart;
        if (runs[pos] >= limit)
            return;
        // If the crop starts inside a run, columns from 0 up to that run's end are counted first.
        if (cropStart != 0) {
            boolean inRun = false;
            do {
                if (runs[pos] >= cropStart) {
                    if (inRun) {
                        boolean skipFirst = false;
                        int end = runs[pos++] - cropStart;
                        for (int n = skipFirst ? 1 : 0; n < end; n++)
                            coverage[n]++;
                    }
                    break;
                }
                pos++;
                inRun = !inRun;
            } while (true);
        }
        // Transitions are read as start and end pairs, e.g. 110 and 130 with cropStart 100 count
        // columns 10 through 19.
        while (runs[pos] < limit) {
            int start = runs[pos++] - cropStart;
            int end = runs[pos++] - cropStart;
            if (end > limit) end = limit;
            for (int n = start; n < end; n++)
                coverage[n]++;
        }
    }

    /**
     * Packs count 4-bit pixels two to a byte, high nibble first. Each entry's byte is entry >> 1,
     * and a set low bit takes the low nibble, moved up for even outputs. Even outputs set the
     * whole byte and odd outputs OR into it, so they must come in order.
     */
    private static void pack4bitRow(int[] index, byte[] src, byte[] dest, int destPos, int count) {
        for (int n = 0; n < count; n++)
            if ((n & 1) == 0) {
                if ((index[n] & 1) != 0)
                    dest[(n >> 1) + destPos] = (byte) ((src[index[n] >> 1] << 4) & 0xf0);
                else
                    dest[(n >> 1) + destPos] = (byte) (src[index[n] >> 1] & 0xf0);
            } else if ((index[n] & 1) != 0)
                dest[(n >> 1) + destPos] |= (byte) (src[index[n] >> 1] & 0xf);

            else
                dest[(n >> 1) + destPos] |= (byte) ((src[index[n] >> 1] >> 4) & 0xf);
    }

    /**
     * Writes one column of 4-bit pixels: column / 2 picks the byte in each row and column parity
     * picks the nibble, moving step bytes per pixel. An even column sets whole bytes, so the odd
     * column that shares them must be written after it, as renderGray's rising column count does.
     */
    private static void pack4bitRowRotated(int[] index, byte[] src, byte[] dest, int destPos, int count, int step, int column) {
        destPos += column / 2;
        for (int n = 0; n < count; n++) {
            if ((column & 1) == 0) {
                if ((index[n] & 1) != 0)
                    dest[destPos] = (byte) ((src[index[n] >> 1] << 4) & 0xf0);
                else
                    dest[destPos] = (byte) (src[index[n] >> 1] & 0xf0);
            } else if ((index[n] & 1) != 0)
                dest[destPos] |= (byte) (src[index[n] >> 1] & 0xf);

            else
                dest[destPos] |= (byte) ((src[index[n] >> 1] >> 4) & 0xf);
            destPos += step;
        }

    }

    /**
     * Copies count bytes, each taken from src at its index entry; the crop offset and scaling are
     * already in the entries.
     */
    private static void copyIndexedRow(int[] index, byte[] src, byte[] dest, int destPos, int count) {
        for (int n = 0; n < count; n++) {
            dest[destPos + n] = src[index[n]];
        }

    }

    /**
     * The same gather, written down a column: it starts column bytes into the first row and moves
     * step bytes per pixel.
     */
    private static void copyIndexedRowRotated(int[] index, byte[] src, byte[] dest, int destPos, int count, int step, int column) {
        destPos += column;
        for (int n = 0; n < count; n++) {
            dest[destPos] = src[index[n]];
            destPos += step;
        }

    }

    /**
     * Gathers count 3-byte pixels, each taken from index[n] through index[n] + 2, into consecutive
     * triples.
     */
    private static void copyRgbRow(int[] index, byte[] src, byte[] dest, int destPos, int count) {
        count *= 3;
        int out = 0;
        for (int n = 0; out < count; n++) {
            dest[out + destPos] = src[index[n]];
            dest[out + destPos + 1] = src[index[n] + 1];
            dest[out + destPos + 2] = src[index[n] + 2];
            out += 3;
        }

    }

    /**
     * The column form: column × 3 picks the pixel within each row, and step moves between rows.
     */
    private static void copyRgbRowRotated(int[] index, byte[] src, byte[] dest, int destPos, int count, int step, int column) {
        destPos += 3 * column;
        count *= 3;
        int out = 0;
        for (int n = 0; out < count; n++) {
            dest[destPos] = src[index[n]];
            dest[destPos + 1] = src[index[n] + 1];
            dest[destPos + 2] = src[index[n] + 2];
            destPos += step;
            out += 3;
        }

    }

    /**
     * Turns the band's DIB bytes into an AWT Image and draws it. With printMode 1 and a print dpi,
     * the image is scaled by 72 / prnt_dpi and placed at the page position in tifMode; otherwise
     * it is drawn at its pixel position. 24-bit bands become ARGB ints in dbuff; other depths
     * expand to one index byte per pixel in bbuff, shown through an IndexColorModel built from the
     * palette.
     */
    private static int paintImage(Graphics g, Snowbnd snowbnd, int printMode)
    {
        Rectangle clip = g.getClipRect();
        // With a clip, a printMode other than 0 and a print dpi, tifMode tracks the band's page
        // position. A band ending above the clip is skipped but still advances tifMode. A band
        // starting below the clip returns -1, which ends the band loop.
        if (clip != null && printMode != 0 && prnt_dpi != 0) {
            // At 300 dpi a 600-row band spans 144 units, so a band starting at tifMode 0 ends
            // above a clip at y 200 and is skipped.
            if (snowbnd.tifMode + (snowbnd.dis_height * 72) / prnt_dpi < clip.y) {
                if (snowbnd.dis_rotate != 90 && snowbnd.dis_rotate != 270)
                    snowbnd.tifMode += (snowbnd.dis_height * 72) / prnt_dpi;
                else
                    snowbnd.tifMode += (snowbnd.dis_width * 72) / prnt_dpi;
                return 0;
            }
            if (snowbnd.tifMode > clip.y + clip.height) {
                if (snowbnd.dis_rotate != 90 && snowbnd.dis_rotate != 270)
                    snowbnd.tifMode += (snowbnd.dis_height * 72) / prnt_dpi;
                else

                    snowbnd.tifMode += (snowbnd.dis_width * 72) / prnt_dpi;
                return -1;
            }
        }
        int out = 0;
        int rowBytes = DibRunCodec.alignRowBytes(snowbnd.dis_dib.header.biWidth, snowbnd.dis_dib.header.biBitCount);
        // Rows are read starting from the last stored row and moving back, so the last row in
        // memory becomes the image's top row.
        int pos = (snowbnd.dis_dib.header.biHeight - 1) * rowBytes;
        if (snowbnd.dis_dib.header.biBitCount == 24) {
            // dbuff is allocated once, at the first 24-bit band's size, and reused for later bands
            // until printDib clears it.
            if (dbuff == null)
                dbuff = new int[snowbnd.dis_dib.header.biWidth * snowbnd.dis_dib.header.biHeight];
            if (dbuff == null)
                return -1;
            for (int row = 0; row < snowbnd.dis_height; row++) {
                for (int p = pos; p < snowbnd.dis_width * 3 + pos; p += 3) {
                    int blue = (snowbnd.dis_dib.dib_ptr[p]) & 0xff;
                    int green = (snowbnd.dis_dib.dib_ptr[p + 1]) & 0xff;
                    int red = (snowbnd.dis_dib.dib_ptr[p + 2]) & 0xff;
                    // The stored byte order is blue, green, red, so bytes 10, 20, 30 become
                    // 0xFF1E140A.
                    dbuff[out++] = 0xff000000 | (red << 16) | (green << 8) | blue;
                }

                pos -= rowBytes;
            }
            MemoryImageSource imageSource = new MemoryImageSource(snowbnd.dis_width, snowbnd.dis_height, dbuff, 0, snowbnd.dis_width);
            if (imageSource != null) {
                Image image = Toolkit.getDefaultToolkit().createImage(imageSource);
                if (image != null) {
                    // For printMode 1 the band is scaled by 72 / prnt_dpi and placed at tifMode
                    // along the band axis, and tifMode then grows by the band's scaled length. For
                    // example, a 600-row band at 300 dpi is drawn 144 units tall and tifMode grows
                    // by 144.
                    if (printMode == 1 && prnt_dpi != 0) {
                        if (snowbnd.dis_rotate == 90 || snowbnd.dis_rotate == 270) {
                            g.drawImage(image, (snowbnd.tifMode), (snowbnd.dis_ys * 72) / prnt_dpi, (snowbnd.dis_width * 72) / prnt_dpi, (snowbnd.dis_height * 72) / prnt_dpi, null);
                            snowbnd.tifMode += ((snowbnd.dis_width * 72) / prnt_dpi);
                        } else {
                            g.drawImage(image, (snowbnd.dis_xs * 72) / prnt_dpi, (snowbnd.tifMode), (snowbnd.dis_width * 72) / prnt_dpi, (snowbnd.dis_height * 72) / prnt_dpi, null);
                            snowbnd.tifMode += ((snowbnd.dis_height * 72) / prnt_dpi);
                        }
                    } else
                        g.drawImage(image, (snowbnd.dis_xs), (snowbnd.dis_ys), null);
                }
            }
            imageSource = null;
            return 0;
        }
        // The palette size follows the band depth, e.g. 256 colours for 8-bit and 2 for 1-bit; the
        // model is built with 8-bit indexes.
        int colors = 1 << snowbnd.dis_dib.header.biBitCount;
        byte[] reds = new byte[colors];
        byte[] greens = new byte[colors];
        byte[] blues = new byte[colors];
        for (int n = 0; n < colors; n++) {
            reds[n] = snowbnd.dis_dib.pRgb[n].rgbRed;
            greens[n] = snowbnd.dis_dib.pRgb[n].rgbGreen;
            blues[n] = snowbnd.dis_dib.pRgb[n].rgbBlue;
        }

        IndexColorModel colorModel = new IndexColorModel(8, colors, reds, greens, blues);
        if (colorModel == null)
            return -1;
        // bbuff is likewise allocated once, with 1000 bytes of slack, and reused for later bands.
        if (bbuff == null)
            bbuff = new byte[snowbnd.dis_dib.header.biWidth * snowbnd.dis_dib.header.biHeight + 1000];
        if (bbuff == null)
            return -1;
        for (int row = 0; row < snowbnd.dis_height; row++) {
            // 1-bit rows expand each bit, high bit first, to index 0 or 1.
            if (snowbnd.dis_dib.header.biBitCount == 1) {
                int mask = 128;
                int bytePos = pos;
                for (int p = pos; p < snowbnd.dis_width + pos; p++) {
                    if ((snowbnd.dis_dib.dib_ptr[bytePos] & mask) != 0)
                        bbuff[out++] = 1;
                    else
                        bbuff[out++] = 0;
                    mask >>= 1;
                    if (mask == 0) {
                        mask = 128;
                        bytePos++;
                    }
                }

            } else if (snowbnd.dis_dib.header.biBitCount == 4) {
                // 4-bit rows take the high nibble for even pixels and the low nibble for odd ones.
                for (int col = 0; col < snowbnd.dis_width; col++)
                    if ((col & 1) != 0)
                        bbuff[out++] = (byte) ((snowbnd.dis_dib.dib_ptr[(col >> 1) + pos]) & 0xf);
                    else
                        bbuff[out++] = (byte) ((snowbnd.dis_dib.dib_ptr[(col >> 1) + pos]) >> 4 & 0xf);

            } else if (snowbnd.dis_dib.header.biBitCount == 8) {
                // 8-bit rows already hold one index per byte and are copied as they are.
                System.arraycopy(snowbnd.dis_dib.dib_ptr, pos, bbuff, out, snowbnd.dis_width);
                out += snowbnd.dis_width;
            }
            pos -= rowBytes;
        }

        MemoryImageSource indexedSource = new MemoryImageSource(snowbnd.dis_width, snowbnd.dis_height, colorModel, bbuff, 0, snowbnd.dis_width);
        if (indexedSource != null) {
            Image image = Toolkit.getDefaultToolkit().createImage(indexedSource);
            if (image != null) {
                if (printMode == 1 && prnt_dpi != 0) {
                    if (snowbnd.dis_rotate == 90 || snowbnd.dis_rotate == 270) {
                        g.drawImage(image, (snowbnd.tifMode), (snowbnd.dis_ys * 72) / prnt_dpi, (snowbnd.dis_width * 72) / prnt_dpi, (snowbnd.dis_height * 72) / prnt_dpi, null);
                        snowbnd.tifMode += ((snowbnd.dis_width * 72) / prnt_dpi);
                    } else {
                        g.drawImage(image, (snowbnd.dis_xs * 72) / prnt_dpi, (snowbnd.tifMode), (snowbnd.dis_width * 72) / prnt_dpi, (snowbnd.dis_height * 72) / prnt_dpi, null);
                        snowbnd.tifMode += ((snowbnd.dis_height * 72) / prnt_dpi);
                    }
                } else
                    g.drawImage(image, (snowbnd.dis_xs), (snowbnd.dis_ys), null);
            }
        }
        indexedSource = null;
        return 0;
    }

    static int first_time = 1;
    /**
     * Starts at 300, but printDib overwrites it on every call.
     */
    static int prnt_dpi = 300;
    /**
     * 0 until printDib sets it to 65536.
     */
    static int MAX_PRINT_BUFF;
    /**
     * Pixel buffers shared by every band and call; null tells paintImage to allocate them on next
     * use.
     */
    static int[] dbuff;
    static byte[] bbuff;
}
