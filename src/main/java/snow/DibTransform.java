package snow;

// DIB transforms: rotation, mirror, flip, invert, scaling, shear,
// skew detection, run filtering, region fill, copy, shift and block paste.
//
//   rotateDib()              - rotate by an angle in hundredths of a degree
//   mirrorHorizontal()       - left-right mirror
//   flipVertical()           - top-bottom flip
//   invertDib()              - invert all pixels
//   scaleDib()               - nearest-neighbour scaling
//   shearDib()               - shear rows and columns of a monochrome image
//   detectSkewAngle()        - Hough transform angle finder
//   thresholdDib()           - neighbourhood filter for monochrome run images
//   fillRegionRotated()      - fill a rectangle or the area around it
//   fillRectangle()          - fill a rectangular area
//   copyRegion()             - copy one image into another
//   shiftDib()               - shift image content by dx,dy pixels
//   pasteBlock()             - paste a memory block into a DIB
final class DibTransform {

    // Rotate the DIB by an angle in hundredths of a degree
    // (18000 = 180 deg, 9000 = 90 deg, -9000 = -90 deg). Multiples of
    // 90 degrees are done by transposing rows; other angles are resampled
    // into a larger image.
    //
    // Returns: 0 on success, negative on error.
    static int rotateDib(Snowbnd band, int angle) {
        // A zero angle returns at once and leaves the band untouched.
        if (angle == 0)
            return 0;
        // Angles are normalised to positive hundredths of a degree. -9000 and -27000 map to the
        // matching quarter turns, and other negatives gain a full turn, e.g. -4500 becomes 31500.
        int azimuth = angle;
        if (azimuth == -9000)
            azimuth = 27000;
        else if (azimuth == -27000)
            azimuth = 9000;
        if (azimuth < 0)
            azimuth += 36000;

        // A half turn needs no new buffer: a left-right mirror followed by a top-bottom flip. Each
        // helper also mirrors one crop start.
        if (azimuth == 18000) {
            int r = mirrorHorizontal(band);
            if (r < 0)
                return r;
            r = flipVertical(band);
            return r;
        }

        int[] delta_width_p = new int[1];
        int[] delta_height_p = new int[1];
        int required_size;
        // Quarter turns keep the pixel count, so the image does not grow. The raster buffer is
        // sized as rotated rows of biHeight+1 pixels times biWidth+33 rows. Runs mode uses a fixed
        // scratch size that buildRotatedRuns splits into passes.
        if (azimuth == 9000 || azimuth == 27000) { // rotating 90 or -90 degrees
            delta_width_p[0] = 0;
            delta_height_p[0] = 0;
            if (band.runsMode) {
                required_size = 300000; // size of temp space for runs
            } else
                required_size = DibRunCodec.alignRowBytes(band.dis_dib.header.biHeight + 1,
                        band.dis_dib.header.biBitCount)
                        * (band.dis_dib.header.biWidth + 33);
        } else {
            delta_width_p[0] = band.dis_dib.header.biWidth;
            delta_height_p[0] = band.dis_dib.header.biHeight;

            // This turns the width and height held in delta_width_p and delta_height_p into the
            // growth of each. Example: 100 x 50 at 30 degrees grows by 12 and 44.
            computeRotationOffset(azimuth, delta_width_p, delta_height_p);

            required_size = DibRunCodec.alignRowBytes(
                    band.dis_dib.header.biWidth + delta_width_p[0], band.dis_dib.header.biBitCount)
                    * (band.dis_dib.header.biHeight + delta_height_p[0]);
        }

        // Every buffer gets 8192 bytes of slack beyond the computed size.
        required_size += 8192;

        byte[] save_bits = new byte[required_size];
        if (save_bits == null)
            return -1;
        byte[] ras = band.dis_dib.dib_ptr;
        // The prefill is the value left wherever the rotated image has no source pixel. For 1-bit
        // data rotatePixels only ever clears bits, so that data must start at 255. Run images and
        // 1-bit arbitrary angles get 255; 1-bit quarter turns and other depths at arbitrary angles
        // get 0.
        if (band.runsMode) {
            DibRunCodec.fillBytes(save_bits, 255, required_size);
        } else if (band.dis_dib.header.biBitCount == 1
                && azimuth != 9000 && azimuth != 27000) {
            DibRunCodec.fillBytes(save_bits, 255, required_size);
        } else if (band.dis_dib.header.biBitCount == 1
                || (azimuth != 9000 && azimuth != 27000)) {
            DibRunCodec.fillBytes(save_bits, 0, required_size);
        }

        int err;
        if (azimuth != 9000 && azimuth != 27000) {
            if (band.runsMode) {
                byte[] cache_bits = new byte[required_size];
                if (cache_bits == null)
                    return -1;
                // Only the runs path negates the angle before resampling, so for the same azimuth
                // it turns the expanded bits the opposite way to the raster path.
                azimuth = -azimuth;

                int row;
                // Each row's runs are expanded into packed bits at row * rowBytes, so rotatePixels
                // can sample them like a 1-bit raster.
                for (row = 0; row < band.dis_dib.header.biHeight; row++)
                    DibRunCodec.fillRunBits(
                            band.dis_width, band.dis_runs_ptrs[row],
                            cache_bits,
                            row * band.rowBytes);

                err = rotatePixels(save_bits, cache_bits, band, azimuth,
                        delta_width_p[0], delta_height_p[0]);
            } else
                err = rotatePixels(save_bits, ras, band, azimuth,
                        delta_width_p[0], delta_height_p[0]);
            if (err < 0)
                return err;

            // Update header dimensions after arbitrary rotation
            band.dis_dib.header.biWidth += delta_width_p[0];
            band.dis_dib.header.biHeight += delta_height_p[0];
            band.dis_dib.header.biSizeImage = band.dis_dib.header.biWidth
                    * DibRunCodec.alignRowBytes(band.dis_dib.header.biHeight,
                            band.dis_dib.header.biBitCount);
            // After an arbitrary rotation the crop is reset to the whole enlarged image.
            band.dis_crop_xs = 0;
            band.dis_crop_ys = 0;
            band.dis_crop_xe = band.dis_dib.header.biWidth;
            band.dis_crop_ye = band.dis_dib.header.biHeight;
            band.dis_width = band.dis_dib.header.biWidth;
            band.dis_height = band.dis_dib.header.biHeight;
            band.dis_xsize = band.dis_crop_xe;
            band.dis_ysize = band.dis_crop_ye;
            // rowBytes must be recomputed for the new width before the run rebuild below, because
            // rotatePixels laid out save_bits with that same stride.
            band.rowBytes = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth,
                    band.dis_dib.header.biBitCount);

            if (band.runsMode) {
                if (band.dis_dib.header.biHeight > band.dis_dib.header.biWidth) {
                    // The run pointer table is sized from the larger of the new width and height,
                    // plus a margin, times 4.
                    band.dis_runs_ptrs = new int[(band.dis_dib.header.biHeight + 200 + band.dis_dib.header.biHeight / 2) * 4][];
                } else {
                    band.dis_runs_ptrs = new int[(band.dis_dib.header.biWidth + 200 + band.dis_dib.header.biWidth / 2) * 4][];
                }

                int src_rowb = 0;
                byte[] temp_bits = new byte[band.rowBytes * 5];
                int[] tp = new int[band.dis_width * 3];

                for (int row = 0; row < band.dis_dib.header.biHeight; row++) {
                    // Each row is copied to temp_bits before storeWhiteRuns encodes it into entry
                    // row of dis_runs_ptrs.
                    System.arraycopy(save_bits, src_rowb, temp_bits, 0, band.rowBytes);
                    err = DibRunCodec.storeWhiteRuns(temp_bits, band, row,
                            band.dis_dib.header.biWidth, tp);
                    if (err < 0)
                        return err;
                    src_rowb += band.rowBytes;
                }
            }
        } else { // rotating 90 or -90 degrees

            if (!band.runsMode)
                err = convertRows(save_bits, ras, band.rowBytes, band,
                        band.dis_dib.header.biHeight);
            else
                err = buildRotatedRuns(save_bits, band, azimuth);
            if (err < 0)
                return err;

            // Width and height swap after a quarter turn, and rowBytes follows the new width.
            int temp = band.dis_dib.header.biHeight;
            band.dis_dib.header.biHeight = band.dis_dib.header.biWidth;
            band.dis_dib.header.biWidth = temp;
            band.dis_dib.header.biSizeImage = band.dis_dib.header.biWidth
                    * DibRunCodec.alignRowBytes(band.dis_dib.header.biHeight,
                            band.dis_dib.header.biBitCount);
            band.dis_height = band.dis_dib.header.biHeight;
            band.dis_width = band.dis_dib.header.biWidth;
            band.rowBytes = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth,
                    band.dis_dib.header.biBitCount);
            // Crop starts and crop ends trade axes to follow the swap.
            int x_s = band.dis_crop_xs;
            band.dis_crop_xs = band.dis_crop_ys;
            band.dis_crop_ys = x_s;
            x_s = band.dis_crop_xe;
            band.dis_crop_xe = band.dis_crop_ye;
            band.dis_crop_ye = x_s;
            band.dis_xsize = band.dis_dib.header.biWidth;
            band.dis_ysize = band.dis_dib.header.biHeight;
            // In raster mode both crop starts are mirrored here, and the flip or mirror below
            // mirrors one of them back. Both modes therefore end with only the x start mirrored
            // for 90 degrees and only the y start mirrored for 270 degrees.
            if (!band.runsMode || azimuth == 9000)
                band.dis_crop_xs = band.dis_width - (band.dis_crop_xs + band.dis_crop_xe);
            if (!band.runsMode || azimuth == 27000)
                band.dis_crop_ys = band.dis_height - (band.dis_crop_ys + band.dis_crop_ye);
        }

        // The transposition alone turns the image about its diagonal, and the vertical flip (90)
        // or horizontal mirror (270) completes the turn. dib_ptr must point at save_bits first,
        // because both helpers work on dis_dib.dib_ptr. Run images skip this step, since
        // buildRotatedRuns orders their rows itself.
        if (!band.runsMode) {
            band.dis_dib.dib_ptr = save_bits;
            if (azimuth == 9000) { // rotating 90 degrees
                err = flipVertical(band);
                if (err < 0)
                    return err;
            } else if (azimuth == 27000) { // rotating -90 degrees, 270 degrees
                err = mirrorHorizontal(band);
                if (err < 0)
                    return err;
            }
        }
        // This is only a request to the JVM to reclaim the replaced buffers.
        System.gc();
        return 0;
    }

    // Compute the size increase needed for an arbitrary rotation angle.
    //
    // Parameters:
    //   azimuth           - angle in hundredths of a degree
    //   delta_width_p[0]  - current width, updated to delta (in/out)
    //   delta_height_p[0] - current height, updated to delta (in/out)
    private static void computeRotationOffset(int azimuth, int[] delta_width_p,
            int[] delta_height_p) {
        double angle = (double) azimuth / 100.0;
        // The angle is folded into 0..90 degrees, because a, 180-a, a+180 and 360-a give the same
        // bounding box. Examples: 120 gives 60, 200 gives 20, 300 gives 60.
        if (angle >= 270)
            angle = 360.0 - angle;
        else if (angle >= 180)
            angle = angle - 180.0;
        else if (angle >= 90)
            angle = 180.0 - angle;

        int delta_width = delta_width_p[0];
        int delta_height = delta_height_p[0];

        while (angle > 90.0)
            angle -= 90.0;

        angle = angle * Math.PI / 180.0;

        int x_center = delta_width / 2;
        int y_center = delta_height / 2;

        // The double minus adds y_center*sin, so rx is x_center plus half the rotated box width.
        // Example: 100 x 50 at 30 degrees gives 50 + 43.30 + 12.5 = 105.8, rounded to 106.
        double rx = (double) x_center + (double) x_center * Math.cos(angle)
                - -(double) y_center * Math.sin(angle);

        int delta_x;
        // Rounds half away from zero.
        if (rx >= 0)
            delta_x = (int) (rx + 0.5);
        else
            delta_x = (int) (rx - 0.5);

        // The height is done the same way: 25 + 25 + 21.65 = 71.65, rounded to 72 in the 100 x 50
        // example.
        rx = (double) y_center + (double) x_center * Math.sin(angle) +
                (double) y_center * Math.cos(angle);
        int delta_y;
        if (rx >= 0)
            delta_y = (int) (rx + 0.5);
        else
            delta_y = (int) (rx - 0.5);

        delta_width_p[0] = delta_x - delta_width;
        delta_height_p[0] = delta_y - delta_height;

        // The box grows on both sides, so the half-growth is doubled. In the example, (106-100)*2
        // = 12 and (72-50)*2 = 44, close to the exact 111.6 x 93.3 box.
        delta_width_p[0] *= 2;
        delta_height_p[0] *= 2;
    }

    // Transpose uncompressed pixel rows into columns for a 90-degree
    // rotation, dispatching on the bit depth.
    //
    // Parameters:
    //   save_bits       - destination buffer
    //   ras             - source pixel data
    //   source_rowb     - source row bytes
    //   band            - image descriptor (dis_dib.header has source biBitCount)
    //   dest_height     - number of source rows to transpose
    //
    // Returns: 0.
    private static int convertRows(byte[] save_bits, byte[] ras, int source_rowb,
            Snowbnd band, int dest_height) {
        // dest_rowb is the stride of a rotated row, which is dest_height pixels wide.
        int dest_rowb = DibRunCodec.alignRowBytes(dest_height, band.dis_dib.header.biBitCount);

        if (band.dis_dib.header.biBitCount == 1) {
            unpack1BitRows(ras, save_bits, source_rowb, dest_rowb, dest_height);
        } else if (band.dis_dib.header.biBitCount == 4) {
            convert4BitRows(ras, save_bits, source_rowb, dest_rowb, dest_height);
        } else if (band.dis_dib.header.biBitCount == 8) {
            copy8BitRows(ras, save_bits, source_rowb, dest_rowb, dest_height);
        } else if (band.dis_dib.header.biBitCount == 16) {
            copy16BitRows(ras, save_bits, source_rowb, dest_rowb, dest_height);
        } else if (band.dis_dib.header.biBitCount == 24) {
            copy24BitRows(ras, save_bits, source_rowb, dest_rowb, dest_height);
        } else if (band.dis_dib.header.biBitCount == 32) {
            copy32BitRows(ras, save_bits, source_rowb, dest_rowb, dest_height);
        }
        // Depths not listed leave save_bits untouched and still return 0.
        return 0;
    }

    // For runs mode, 90-degree rotation is done in passes: the runs of all
    // rows are drawn rotated into a bit buffer, which is then re-encoded
    // as run data in the rotated orientation.
    //
    // Parameters:
    //   save_bits - destination buffer
    //   band      - image descriptor (dis_width, dis_height in old orientation)
    //   azimuth   - rotation angle (9000 or 27000)
    //
    // Returns: 0.
    private static int buildRotatedRuns(byte[] save_bits, Snowbnd band,
            int azimuth) {
        int dest_rowb = DibRunCodec.alignRowBytes(band.dis_dib.header.biHeight + 1, band.dis_dib.header.biBitCount);
        byte[] temp_bits = new byte[dest_rowb * 3];
        int row_count;

        // The old row pointers are copied out first. Each pass stores new rotated rows into
        // dis_runs_ptrs at indexes 0..biWidth-1, which overwrites old rows that later passes still
        // read through rotate_runs.
        int[][] rotate_runs = new int[band.dis_dib.header.biHeight + 2][];

        for (row_count = 0; row_count != band.dis_dib.header.biHeight; row_count++)
            rotate_runs[row_count] = band.dis_runs_ptrs[row_count];

        int[] tp = new int[band.dis_height * 3];
        int row = 0;
        // This is the number of rotated rows drawn per pass, limited by the 300000-byte scratch
        // area that rotateDib allocates for runs mode, so the two figures must stay in step.
        // Example: dest_rowb 400 gives 750 rows per pass, capped at biWidth.
        int pass_height = 300000 / dest_rowb;

        if (pass_height > band.dis_dib.header.biWidth)
            pass_height = band.dis_dib.header.biWidth;

        while (row < band.dis_dib.header.biWidth) {
            // Every pass starts from an all-255 buffer, so positions that no run reaches keep that
            // value.
            DibRunCodec.fillBytes(save_bits, 255, dest_rowb * pass_height); // unused guys to white
            int rc;
            if (azimuth == 9000) // rotating 90 degrees
            {
                row_count = 0;
                int s_row = 0;
                // For 90 degrees the old rows are drawn in reverse, so old row 0 lands at position
                // dis_height-1 of every rotated row.
                for (rc = band.dis_height - 1; rc >= 0; rc--) {
                    DibRunCodec.invertRuns(pass_height, rotate_runs[row_count], save_bits, rc,
                            dest_rowb, row);
                    row_count++;
                }
                int tp_count = 0;
                for (row_count = 0; row_count < pass_height; row_count++) {
                    System.arraycopy(save_bits, s_row, temp_bits, 0, dest_rowb);
                    tp_count = DibRunCodec.encodeWhiteRuns(temp_bits, tp,
                            band.dis_height);
                    // The encoder's result is divided by 4 to give the number of ints copied into
                    // the new row.
                    tp_count /= 4;
                    band.dis_runs_ptrs[row + row_count] = new int[tp_count];
                    System.arraycopy(tp, 0, band.dis_runs_ptrs[row + row_count], 0,
                            tp_count);
                    s_row += dest_rowb;
                }

            } else {
                // For 270 degrees the old rows keep their order, and each pass takes its columns
                // counted from the right edge of the old image.
                for (rc = 0; rc < band.dis_height; rc++)
                    DibRunCodec.invertRuns(pass_height, rotate_runs[rc], save_bits, rc,
                            dest_rowb,
                            band.dis_width - row - pass_height - 1);
                // The rotated rows are then read from the last drawn line backward.
                int s_row = dest_rowb * (pass_height - 1);
                int tp_count = 0;
                for (row_count = 0; row_count < pass_height; row_count++) {
                    System.arraycopy(save_bits, s_row, temp_bits, 0, dest_rowb);
                    tp_count = DibRunCodec.encodeWhiteRuns(temp_bits, tp,
                            band.dis_height);
                    tp_count /= 4;
                    band.dis_runs_ptrs[row + row_count] = new int[tp_count];
                    System.arraycopy(tp, 0, band.dis_runs_ptrs[row + row_count], 0,
                            tp_count);
                    s_row -= dest_rowb;
                }
            }

            row += pass_height;

            // The final pass is cut to the rows that are left. Example: width 1000 with 750 rows
            // per pass gives a second pass of 250.
            if (row + pass_height > band.dis_dib.header.biWidth)
                pass_height = band.dis_dib.header.biWidth - row;
        } // while

        return 0;
    }

    // Rotate pixel data by an arbitrary angle using trigonometric mapping.
    //
    // For each destination pixel, computes the corresponding source pixel
    // position by applying the inverse rotation transform. Out-of-bounds
    // positions keep the buffer's prefilled value.
    //
    // Parameters:
    //   save_bits      - destination buffer, prefilled by the caller
    //   ras            - source pixel data
    //   band           - image descriptor with source dimensions
    //   azimuth        - rotation angle in hundredths of a degree
    //   delta_width    - extra rotated output width
    //   delta_height   - extra rotated output height
    //
    // Returns: 0 always.
    private static int rotatePixels(byte[] save_bits, byte[] ras,
            Snowbnd band, int azimuth,
            int delta_width, int delta_height) {
        double angle = (double) azimuth / 100.0 * Math.PI / 180.0;

        int source_rowb = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth,
                band.dis_dib.header.biBitCount);
        int dest_rowb = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth +
                delta_width,
                band.dis_dib.header.biBitCount);
        double costheta = Math.cos(angle);
        double sintheta = Math.sin(angle);

        int x_center = band.dis_dib.header.biWidth + delta_width;
        int y_center = band.dis_dib.header.biHeight + delta_height;
        // The per-column source steps are held in 16.16 fixed point. Scaling by the output width
        // before truncating keeps that many steps of precision. Example: output width 200 at 30
        // degrees gives 200*0.866 = 173, and 173<<16 / 200 = 56688, about 0.865. The shift fits in
        // an int only while the output width is below 32768.
        int cosine = ((int) ((double) x_center * costheta)) << 16;
        cosine /= x_center;
        int sine = ((int) ((double) x_center * sintheta)) << 16;
        sine /= x_center;

        // From here on, x_center and y_center are the source centre, and the deltas are the margin
        // on each side of the source.
        x_center = band.dis_dib.header.biWidth / 2;
        y_center = band.dis_dib.header.biHeight / 2;
        delta_width >>= 1;
        delta_height >>= 1;

        // (rx, ry) is the source position of output column -delta_width on the centre row. Each
        // output row moves it by (row - y_center) along (-sin, cos).
        double rx = (double) x_center + ((double) -delta_width - x_center) * costheta;
        double ry = (double) y_center + ((double) -delta_width - x_center) * sintheta;
        int row_offset = -dest_rowb;
        for (int row_count = -delta_height;
                row_count < band.dis_dib.header.biHeight + delta_height; row_count++) {
            row_offset += dest_rowb;
            int p0 = row_offset;
            // Each output row begins at the top bit of its first byte.
            int nm = 128;
            int xs = (int) (rx - ((row_count) - y_center) * sintheta);
            int ys = (int) (ry + ((row_count) - y_center) * costheta);
            // Source coordinates are carried as 16.16 so the per-column steps can build up
            // fractions; >> 16 floors them.
            xs <<= 16;
            ys <<= 16;

            for (int col_count = -delta_width;
                    col_count < band.dis_dib.header.biWidth + delta_width; col_count++) {
                int xp = xs >> 16;
                int yp = ys >> 16;

                xs += cosine;
                ys += sine;
                // Output pixels that map outside the source keep the caller's prefill.
                if (yp >= 0 && xp >= 0 && yp < band.dis_dib.header.biHeight &&
                        xp < band.dis_dib.header.biWidth) {
                    if (band.dis_dib.header.biBitCount == 1) {
                        int ss = (yp * source_rowb) + (xp >> 3);
                        int sm = 128 >> (xp & 7);
                        // For 1-bit data a zero source bit clears the output bit, and a set bit
                        // leaves it as prefilled.
                        if ((sm & ras[ss]) == 0)
                            save_bits[p0] &= ~nm;
                    } else if (band.dis_dib.header.biBitCount == 8)
                        save_bits[p0] = ras[yp * source_rowb + xp];
                    else if (band.dis_dib.header.biBitCount == 16) {
                        int rr = yp * source_rowb + xp * 2;
                        save_bits[p0] = ras[rr];
                        save_bits[p0 + 1] = ras[rr + 1];
                    } else if (band.dis_dib.header.biBitCount == 24) {
                        int rr = yp * source_rowb + xp * 3;
                        int ip = p0;
                        save_bits[ip++] = ras[rr++];
                        save_bits[ip++] = ras[rr++];
                        save_bits[ip] = ras[rr];
                    } else if (band.dis_dib.header.biBitCount == 32) {
                        int rr = yp * source_rowb + xp * 4;
                        int ip = p0;
                        save_bits[ip++] = ras[rr++];
                        save_bits[ip++] = ras[rr++];
                        save_bits[ip++] = ras[rr++];
                        save_bits[ip] = ras[rr];
                    } else if (band.dis_dib.header.biBitCount == 4) {
                        int rr = yp * source_rowb + (xp >> 1);
                        byte rtemp = ras[rr];

                        if ((xp & 1) != 0)
                            rtemp &= 15;
                        else
                            rtemp >>= 4;

                        byte savetemp = save_bits[p0];
                        // The output nibble is chosen by the parity of col_count: high nibble for
                        // even. & 1 gives the same parity for negative counts in two's complement.
                        if ((col_count & 1) == 0) {
                            rtemp <<= 4;
                            savetemp &= 15;
                        } else {
                            savetemp &= 240;
                        }
                        rtemp |= savetemp;

                        save_bits[p0] = rtemp;
                    }
                }
                // The output position advances by the pixel size; 4-bit data moves to the next
                // byte after each odd column.
                if (band.dis_dib.header.biBitCount == 1) {
                    nm >>= 1;
                    if (nm == 0) {
                        nm = 128;
                        p0++;
                    }
                } else if (band.dis_dib.header.biBitCount == 16)
                    p0 += 2;
                else if (band.dis_dib.header.biBitCount == 24)
                    p0 += 3;
                else if (band.dis_dib.header.biBitCount == 32)
                    p0 += 4;
                else if (band.dis_dib.header.biBitCount == 8)
                    p0++;
                else {
                    if ((col_count & 1) != 0)
                        p0++;
                }
            }
        }
        // Depths other than 1, 4, 8, 16, 24 and 32 leave save_bits as prefilled.
        return 0;
    }

    // Mirror the image horizontally (left-right flip).
    static int mirrorHorizontal(Snowbnd band) {
        int source_rowb = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth,
                band.dis_dib.header.biBitCount);

        if (!band.runsMode) {
            byte[] temp_source = new byte[source_rowb + 10];
            if (temp_source == null)
                return -1;
            byte[] temp_bits = new byte[source_rowb + 10];
            if (temp_bits == null)
                return -1;
            int err;
            for (int y_count = 0; y_count != band.dis_dib.header.biHeight; y_count++) {
                // Each row is copied out, reversed into a second buffer and written back, so
                // source and result never share storage.
                band.copyRow(band.dis_dib.dib_ptr, temp_source, y_count,
                        source_rowb);

                if (band.dis_dib.header.biBitCount == 1)
                    reverseRow1Bit(temp_bits, temp_source, band.dis_dib.header.biWidth);
                else if (band.dis_dib.header.biBitCount == 4)
                    reverseRow4Bit(temp_bits, temp_source, band.dis_dib.header.biWidth);
                else if (band.dis_dib.header.biBitCount == 8)
                    reverseRow8Bit(temp_bits, temp_source, band.dis_dib.header.biWidth);
                else if (band.dis_dib.header.biBitCount == 16)
                    reverseRow16Bit(temp_bits, temp_source, band.dis_dib.header.biWidth);
                else if (band.dis_dib.header.biBitCount == 24)
                    reverseRow24Bit(temp_bits, temp_source, band.dis_dib.header.biWidth);
                else if (band.dis_dib.header.biBitCount == 32)
                    reverseRow32Bit(temp_bits, temp_source, band.dis_dib.header.biWidth);

                err = band.copyRowTo(temp_bits, band.dis_dib.dib_ptr,
                        y_count, source_rowb, band.dis_dib.header.biHeight);
                if (err < 0)
                    return err;
            }
        } else // mirror done with runs
        {
            int[] hru = new int[band.dis_width * 5 + 200];
            if (hru == null)
                return -1;

            int rc;

            for (rc = 0; rc < band.dis_dib.header.biHeight; rc++) {
                int i = 0;
                int i_init = 0;
                int ii = 1;
                // Positions are read from [1] until one reaches biWidth, and each is mirrored as
                // biWidth - position.
                while (band.dis_runs_ptrs[rc][ii] <
                        band.dis_dib.header.biWidth) {
                    int bp = band.dis_dib.header.biWidth - band.dis_runs_ptrs[rc][ii++];
                    // Positions that land on 0 or on the right edge are dropped, but i_init still
                    // counts them.
                    if (bp != 0 && bp < band.dis_dib.header.biWidth)
                        hru[i++] = bp;
                    i_init++;
                }
                int[] tp = new int[i + 5];
                int j = 0;

                // With an odd number of positions, reversing would flip the run/gap phase, so a
                // zero entry goes in front. The array then holds i+5 entries, otherwise i+4.
                if ((i_init & 1) != 0) {
                    i_init = (i + 5) * 2;
                    if (i_init == source_rowb)
                        tp[j++] = i_init + 2;
                    else
                        tp[j++] = i_init;
                    tp[j++] = 0;
                } else {
                    i_init = (i + 4) * 2;
                    if (i_init == source_rowb)
                        tp[j++] = i_init + 2;
                    else
                        tp[j++] = i_init;
                }
                i--;

                // The mirrored positions are written in reverse so they stay ascending.
                while (i >= 0) {
                    tp[j++] = hru[i--];
                }

                // Three biWidth entries close the row; scans stop at the first value at or past
                // the width.
                tp[j++] = band.dis_dib.header.biWidth;
                tp[j++] = band.dis_dib.header.biWidth;
                tp[j++] = band.dis_dib.header.biWidth;

                band.dis_runs_ptrs[rc] = tp;
            } // for
        }

        // Crop start X measured from other side when mirrored
        band.dis_crop_xs = band.dis_width - (band.dis_crop_xs + band.dis_crop_xe);
        return 0;
    }

    // Flip the image top-to-bottom (vertical mirror).
    static int flipVertical(Snowbnd band) {
        int source_rowb = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth,
                band.dis_dib.header.biBitCount);
        byte[] temp_bits;
        int required_size;
        if (!band.runsMode) {
            // The new buffer is sized for the pixel rows plus the header and palette bytes.
            required_size = band.dis_dib.header.biSize + source_rowb *
                    band.dis_dib.header.biHeight + DibRunCodec.computePaletteBytes(band.dis_dib.header);
        } else {
            required_size = band.dataSize + 1000;
        }
        temp_bits = new byte[required_size];
        if (temp_bits == null)
            return -1;
        byte[] temp_source = new byte[source_rowb + 10];
        if (temp_source == null)
            return -1;
        if (!band.runsMode) {
            int err;
            for (int y_count = 0; y_count != band.dis_dib.header.biHeight;
                    y_count++) {
                band.copyRow(band.dis_dib.dib_ptr, temp_source, y_count,
                        source_rowb);
                // Row y goes to row height-1-y of a new buffer, which then replaces dib_ptr.
                err = band.copyRowTo(temp_source, temp_bits,
                        band.dis_dib.header.biHeight - y_count - 1, source_rowb,
                        band.dis_dib.header.biHeight);
                if (err < 0)
                    return err;
            }
            band.dis_dib.dib_ptr = temp_bits;
        } else // flip done with runs
        {
            // The pointers are copied first, because assigning in place would overwrite upper-half
            // rows before they are read.
            int[][] hru = new int[band.dis_dib.header.biHeight + band.dis_dib.header.biHeight
                    + band.dis_dib.header.biHeight / 2][];
            int i;
            // copy original runs

            for (i = 0; i != band.dis_dib.header.biHeight; i++)
                hru[i] = band.dis_runs_ptrs[i];

            // reversed meaning flip
            for (i = 0; i != band.dis_dib.header.biHeight; i++) {
                band.dis_runs_ptrs[i] = hru[band.dis_dib.header.biHeight - i - 1];
            }
        }

        // Crop start Y measured from other side when flipped
        band.dis_crop_ys = band.dis_height - (band.dis_crop_ys + band.dis_crop_ye);
        return 0;
    }

    // Reverse one row of 1-bit (monochrome) data.
    //
    // Parameters:
    //   temp_bits       - destination buffer
    //   temp_source     - source row
    //   source_width    - width in pixels
    private static void reverseRow1Bit(byte[] temp_bits, byte[] temp_source,
            int source_width) {
        // The source is walked backward from byte (width+3)>>3 with mask 128 >> (width & 7), while
        // the destination fills forward from bit 7.
        int rp0 = source_width;
        int nm = 128;
        int sm = 128 >> (rp0 & 7);
        rp0 += 3;
        rp0 >>= 3; // change width pixels to width bytes

        // Clear the temp_bits which will hold the reversed row
        for (int i = 0; i < rp0; i++)
            temp_bits[i] = (byte) 0;

        // Do the reverse
        int tbc = 0; // temp_bits column
        int sbc = rp0; // temp_source column
        while (sbc >= 0) {
            if ((temp_source[sbc] & (byte) sm) != 0)
                temp_bits[tbc] |= nm;
            sm <<= 1; // source mask moves towards the low bits' left
            nm >>= 1; // destination mask moves right
            if (nm == 0) {
                nm = 128;
                tbc++;
            }
            // After the top bit, the scan moves to the lowest bit of the previous byte, which is
            // the next pixel to the left.
            if (sm == 256) {
                sm = 1;
                sbc--;
            }
        } // while sbc
    }

    // Reverse one row of 4-bit (16-color) data.
    //
    // Parameters:
    //   temp_bits       - destination buffer
    //   temp_source     - source row
    //   source_width    - width in pixels
    private static void reverseRow4Bit(byte[] temp_bits, byte[] temp_source,
            int source_width) {
        for (int i = 0; i < (source_width + 1) >> 1; i++)
            temp_bits[i] = (byte) 0;

        int tbc;
        int sbc;
        byte tempb;

        // With an even width, reversing the bytes and swapping the nibbles is enough.
        if ((source_width & 1) == 0) {
            source_width >>= 1;
            tbc = 0;
            sbc = source_width - 1;
            while (sbc >= 0) {
                tempb = temp_source[sbc];
                temp_bits[tbc] = (byte) (((tempb >> 4) & 0xF) | ((tempb << 4) & 0xF0));
                sbc--;
                tbc++;
            }
        } else {
            tbc = 0;
            source_width += 1;
            source_width >>= 1;
            sbc = source_width - 1;

            // With an odd width, pixels straddle bytes: each output byte takes the high nibble of
            // byte sbc and the low nibble of byte sbc-1. Example at width 3: [p0 p1][p2 -] becomes
            // [p2 p1][p0 0].
            while (sbc > 0) {
                tempb = (byte) ((temp_source[sbc] & 0xF0) |
                        (temp_source[sbc - 1] & 0xF));
                temp_bits[tbc] = tempb;
                sbc--;
                tbc++;
            }
            // Pixel 0 ends up alone in the high nibble of the last byte, with a zero low nibble.
            tempb = (byte) (temp_source[0] & 0xF0);
            temp_bits[source_width - 1] = tempb;
        }
    }

    // Reverse one row of 8-bit data.
    //
    // Parameters:
    //   temp_bits       - destination buffer
    //   temp_source     - source row
    //   source_width    - width in pixels
    private static void reverseRow8Bit(byte[] temp_bits, byte[] temp_source,
            int source_width) {
        int tbc = 0;
        int sbc = source_width - 1;
        while (sbc >= 0) {
            temp_bits[tbc] = temp_source[sbc--];
            tbc++;
        }
    }

    // Reverse one row of 16-bit data.
    //
    // Parameters:
    //   temp_bits       - destination buffer
    //   temp_source     - source row
    //   source_width    - width in pixels
    private static void reverseRow16Bit(byte[] temp_bits, byte[] temp_source,
            int source_width) {
        source_width *= 2;
        int tbc = 0;
        int sbc = source_width - 2;
        while (sbc >= 0) {
            temp_bits[tbc] = temp_source[sbc];
            temp_bits[tbc + 1] = temp_source[sbc + 1];
            sbc -= 2;
            tbc += 2;
        }
    }

    // Reverse one row of 24-bit data.
    //
    // Parameters:
    //   temp_bits       - destination buffer
    //   temp_source     - source row
    //   source_width    - width in pixels
    private static void reverseRow24Bit(byte[] temp_bits, byte[] temp_source,
            int source_width) {
        // The scan starts at the first byte of the last pixel, (width-1)*3, and the bytes inside
        // each pixel keep their order.
        source_width--;
        source_width *= 3;
        int tbc = 0;
        int sbc = source_width;
        while (sbc >= 0) {
            temp_bits[tbc] = temp_source[sbc];
            temp_bits[tbc + 1] = temp_source[sbc + 1];
            temp_bits[tbc + 2] = temp_source[sbc + 2];
            sbc -= 3;
            tbc += 3;
        }
    }

    // Reverse one row of 32-bit data.
    //
    // Parameters:
    //   temp_bits       - destination buffer
    //   temp_source     - source row
    //   source_width    - width in pixels
    private static void reverseRow32Bit(byte[] temp_bits, byte[] temp_source,
            int source_width) {
        source_width--;
        source_width *= 4;
        int tbc = 0;
        int sbc = source_width;
        while (sbc >= 0) {
            temp_bits[tbc] = temp_source[sbc];
            temp_bits[tbc + 1] = temp_source[sbc + 1];
            temp_bits[tbc + 2] = temp_source[sbc + 2];
            temp_bits[tbc + 3] = temp_source[sbc + 3];
            sbc -= 4;
            tbc += 4;
        }
    }

    // Transpose 1-bit monochrome rows into columns for a 90-degree rotation.
    //
    // Parameters:
    //   ras             - source packed 1-bit data
    //   save_bits       - destination packed 1-bit buffer
    //   source_rowb     - source row bytes
    //   dest_rowb       - destination row bytes
    //   dest_height     - number of source rows
    private static void unpack1BitRows(byte[] ras, byte[] save_bits,
            int source_rowb, int dest_rowb, int dest_height) {
        // The buffer is cleared first because bits are only ever ORed in.
        DibRunCodec.fillBytes(save_bits, 0, dest_height * source_rowb);
        int nm = 65408;
        // Source row r becomes bit column r of every destination row: its pixel x goes to
        // destination row x, byte r >> 3.
        for (int row_count = 0; row_count < dest_height; row_count++) {
            int s_row = source_rowb * row_count;
            int d = row_count >> 3;
            for (int byte_count = 0; byte_count < source_rowb; byte_count++) {
                byte temp_saved_byte = ras[s_row++];
                if ((temp_saved_byte & (byte) 128) != 0)
                    save_bits[d] |= nm;
                d += dest_rowb;
                if ((temp_saved_byte & (byte) 64) != 0)
                    save_bits[d] |= nm;
                d += dest_rowb;
                if ((temp_saved_byte & (byte) 32) != 0)
                    save_bits[d] |= nm;
                d += dest_rowb;
                if ((temp_saved_byte & (byte) 16) != 0)
                    save_bits[d] |= nm;
                d += dest_rowb;
                if ((temp_saved_byte & (byte) 8) != 0)
                    save_bits[d] |= nm;
                d += dest_rowb;
                if ((temp_saved_byte & (byte) 4) != 0)
                    save_bits[d] |= nm;
                d += dest_rowb;
                if ((temp_saved_byte & (byte) 2) != 0)
                    save_bits[d] |= nm;
                d += dest_rowb;
                if ((temp_saved_byte & (byte) 1) != 0)
                    save_bits[d] |= nm;
                d += dest_rowb;
            } // byte_count
            // The compound |= on a byte uses only the low 8 bits of nm. nm is cut to those bits
            // and shifted one bit per source row, then reloaded after 8 rows, when d moves to the
            // next byte.
            nm = (nm & 255) >> 1;
            if (nm == 0)
                nm = 65408;
        }
    }

    // Transpose 4-bit rows into columns for a 90-degree rotation.
    //
    // Even source rows fill the high nibble, odd rows the low nibble.
    //
    // Parameters:
    //   ras             - source 4-bit data
    //   save_bits       - destination 4-bit buffer
    //   source_rowb     - source row bytes
    //   dest_rowb       - destination row bytes
    //   dest_height     - number of source rows
    private static void convert4BitRows(byte[] ras, byte[] save_bits,
            int source_rowb, int dest_rowb, int dest_height) {
        for (int row_count = 0; row_count < dest_height; row_count++) {
            int s_row = source_rowb * row_count;
            int d = row_count >> 1;
            for (int byte_count = 0; byte_count < source_rowb; byte_count++) {
                byte temp_saved_byte = ras[s_row++];
                // Even rows assign the whole byte, which sets the high nibble and clears stale
                // data; odd rows then OR into the low nibble, so rows must be handled in ascending
                // order. With an odd row count, the low nibbles of the last column stay zero.
                if ((row_count & 1) == 0) {
                    save_bits[d] = (byte) (temp_saved_byte & 240);
                    d += dest_rowb;
                    save_bits[d] = (byte) (((temp_saved_byte & 15) << 4) & 240);
                    d += dest_rowb;
                } else {
                    save_bits[d] |= (byte) (((temp_saved_byte & 240) >> 4) & 15);
                    d += dest_rowb;
                    save_bits[d] |= (byte) ((temp_saved_byte & 15));
                    d += dest_rowb;
                }
            }
        }
    }

    // Transpose 8-bit rows into columns for a 90-degree rotation.
    //
    // Parameters:
    //   ras             - source data
    //   save_bits       - destination buffer
    //   source_rowb     - source row bytes
    //   dest_rowb       - destination row bytes
    //   dest_height     - number of source rows
    private static void copy8BitRows(byte[] ras, byte[] save_bits,
            int source_rowb, int dest_rowb, int dest_height) {
        for (int row_count = 0; row_count < dest_height; row_count++) {
            int s_row = source_rowb * row_count;
            // Source row r fills byte column r, and each source byte moves down one destination
            // row.
            int d = row_count;
            for (int byte_count = 0; byte_count < source_rowb; byte_count++) {
                save_bits[d] = ras[s_row++];
                d += dest_rowb;
            }
        }
    }

    // Transpose 24-bit rows into columns for a 90-degree rotation.
    //
    // Parameters:
    //   ras             - source data
    //   save_bits       - destination buffer
    //   source_rowb     - source row bytes
    //   dest_rowb       - destination row bytes
    //   dest_height     - number of source rows
    private static void copy24BitRows(byte[] ras, byte[] save_bits,
            int source_rowb, int dest_rowb, int dest_height) {
        // d already moves 3 bytes per pixel, so the row step is cut by 3 to land on the same
        // column of the next destination row.
        dest_rowb -= 3;
        for (int row_count = 0; row_count < dest_height; row_count++) {
            int s_row = source_rowb * row_count;
            int d = row_count * 3;
            for (int byte_count = 0; byte_count < source_rowb; byte_count += 3) {
                save_bits[d++] = ras[s_row++];
                save_bits[d++] = ras[s_row++];
                save_bits[d++] = ras[s_row++];
                d += dest_rowb;
            }
        }
    }

    // Transpose 32-bit rows into columns for a 90-degree rotation.
    //
    // Parameters:
    //   ras             - source data
    //   save_bits       - destination buffer
    //   source_rowb     - source row bytes
    //   dest_rowb       - destination row bytes
    //   dest_height     - number of source rows
    private static void copy32BitRows(byte[] ras, byte[] save_bits,
            int source_rowb, int dest_rowb, int dest_height) {
        // The row step is cut by the 4 bytes d already moved.
        dest_rowb -= 4;
        for (int row_count = 0; row_count < dest_height; row_count++) {
            int s_row = source_rowb * row_count;
            int d = row_count * 4;
            for (int byte_count = 0; byte_count < source_rowb; byte_count += 4) {
                save_bits[d++] = ras[s_row++];
                save_bits[d++] = ras[s_row++];
                save_bits[d++] = ras[s_row++];
                save_bits[d++] = ras[s_row++];
                d += dest_rowb;
            }
        }
    }

    // Transpose 16-bit rows into columns for a 90-degree rotation.
    //
    // Parameters:
    //   ras             - source data
    //   save_bits       - destination buffer
    //   source_rowb     - source row bytes
    //   dest_rowb       - destination row bytes
    //   dest_height     - number of source rows
    private static void copy16BitRows(byte[] ras, byte[] save_bits,
            int source_rowb, int dest_rowb, int dest_height) {
        // The row step is cut by the 2 bytes d already moved.
        dest_rowb -= 2;
        for (int row_count = 0; row_count < dest_height; row_count++) {
            int s_row = source_rowb * row_count;
            int d = row_count * 2;
            for (int byte_count = 0; byte_count < source_rowb; byte_count += 2) {
                save_bits[d++] = ras[s_row++];
                save_bits[d++] = ras[s_row++];
                d += dest_rowb;
            }
        }
    }

    // Invert (negate) the image data.
    // Uncompressed rows have every byte XORed with 255; run rows get a
    // leading zero-length run added or removed.
    //
    // Parameters:
    //   band - image descriptor; dis_dib.dib_ptr or dis_runs_ptrs are modified
    //
    // Returns: 0 on success, negative on error.
    static int invertDib(Snowbnd band) {
        int source_rowb = band.rowBytes;

        if (!band.runsMode) {
            byte[] temp_source = new byte[source_rowb + 10];
            if (temp_source == null)
                return -1;

            int err;

            byte[] raster = band.dis_dib.dib_ptr;
            for (int y_count = 0; y_count < band.dis_dib.header.biHeight; y_count++) {
                band.copyRow(raster, temp_source, y_count, source_rowb);

                // Every byte is XORed with 255, including row padding.
                for (int byte_count = 0; byte_count != source_rowb; byte_count++)
                    temp_source[byte_count] ^= (byte) 255;
                err = band.copyRowTo(temp_source, raster, y_count, source_rowb,
                        band.dis_dib.header.biHeight);
                if (err < 0)
                    return err;
            }
            return 0;
        } else {
            // flip bits in runs version
            for (int y_count = 0; y_count < band.dis_dib.header.biHeight; y_count++) {
                int i_save1 = band.dis_runs_ptrs[y_count][0];
                int i_save2 = band.dis_runs_ptrs[y_count][1];
                int[] tp = new int[i_save1 / 4 + 3];
                int i_save;
                int i_src;

                // A row whose first position is non-zero gets a leading 0, so every run and gap
                // trade places; a row starting with 0 loses that entry. Either way the count in
                // [0] moves by 4, and it sets the copy length.
                if (i_save2 != 0) {
                    i_save1 += 4;
                    i_save = 2;
                    tp[1] = 0;
                    i_src = 1;
                } else {
                    i_save1 -= 4;
                    i_save = 1;
                    i_src = 2;
                }

                tp[0] = i_save1;
                for (; i_save < i_save1 / 4; i_save++, i_src++)
                    tp[i_save] = band.dis_runs_ptrs[y_count][i_src];

                band.dis_runs_ptrs[y_count] = tp;
            }
            return 0;
        }
    }

    // Scale the image to a new width and height by nearest-neighbour
    // sampling. Monochrome run images are rendered to 8-bit gray in
    // strips and re-encoded as runs.
    //
    // Parameters:
    //   band          - image descriptor containing the source image
    //   new_width     - desired output width in pixels
    //   new_height    - desired output height in pixels
    //
    // Returns: 0 on success, negative on error.
    static int scaleDib(Snowbnd band, int new_width, int new_height) {
        // Fixed point source step per destination pixel / row, 16.16
        int fp_pix_pl = (band.dis_dib.header.biWidth << 16) / new_width;
        // Example: width 300 scaled to 200 gives (300<<16)/200 = 98304, a step of 1.5 pixels. A
        // new width or height of 0 throws ArithmeticException, and widths from 32768 overflow the
        // shift.
        int fp_s_row = (band.dis_dib.header.biHeight << 16) / new_height;

        int source_rowb = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth,
                band.dis_dib.header.biBitCount);
        byte[] organized_source = new byte[source_rowb + 10];
        if (organized_source == null)
            return -1;

        int dest_rowb = DibRunCodec.alignRowBytes(new_width, band.dis_dib.header.biBitCount);
        byte[] organized_dest = new byte[dest_rowb + 10];
        if (organized_dest == null)
            return -1;

        int memory_use = dest_rowb * new_height;
        byte[] save_bits;
        if (band.dis_dib.header.biBitCount != 1 || !band.runsMode) {
            save_bits = new byte[memory_use + 2000];
            if (save_bits == null)
                return -1;
        } else
            save_bits = null; // not allocated for monochrome run images
        byte[] raster = band.dis_dib.dib_ptr;
        int y_offset;

        // A scratch band holds one rendered 8-bit strip of the scaled image.
        Snowbnd other = new Snowbnd();
        other.dis_dib = new Dib();
        other.dis_dib.header = new Dib_Head();
        other.dis_dib.header.biWidth = new_width;
        other.dis_dib.header.biHeight = new_height;
        other.dis_dib.header.biSizeImage = dest_rowb * other.dis_dib.header.biHeight;

        if (band.dis_dib.header.biBitCount == 1 && band.runsMode) {
            // For run images the stride is that of an 8-bit row, and this value also ends up in
            // rowBytes and biSizeImage.
            dest_rowb = DibRunCodec.alignRowBytes(new_width, 8);
            // Strip height comes from a fixed byte budget, and the last strip is trimmed below.
            y_offset = 80000 / dest_rowb;

            other.dis_dib.dib_ptr = new byte[DibRunCodec.alignRowBytes(new_width, 8) *
                    y_offset + 1000];
            other.dis_dib.header.biBitCount = 8;
            other.dis_dib.header.biSizeImage = dest_rowb * y_offset;

            int[][] runs_save = new int[(new_height + 200 + new_height / 2) * 4][];
            byte[] organized_dest1 = new byte[DibRunCodec.alignRowBytes(new_width, 8) + 100];
            int[][] varyflow = band.dis_runs_ptrs;

            int[] ep = new int[new_width * 4];

            for (int y_count = 0; y_count < new_height;
                    y_count += y_offset) {
                if (y_count + y_offset > new_height)
                    y_offset = new_height - y_count;

                // Shrinking in both directions renders filtered; otherwise renderGray is used.
                if (new_height < band.dis_dib.header.biHeight &&
                        new_width < band.dis_dib.header.biWidth)
                    PrintRenderer.renderFiltered(band, other.dis_dib, y_offset, y_count, 0);
                else
                    PrintRenderer.renderGray(band, other.dis_dib, y_offset, y_count, null, null,
                            0, null);

                // The strip is read from its last row backward, so strip row y_offset-1 becomes
                // run row y_count.
                int s_row = (y_offset - 1) * dest_rowb;
                // storeRuns writes into band.dis_runs_ptrs, so the new table is swapped in while
                // the strip is stored. The source table is put back before the next strip renders
                // from it.
                band.dis_runs_ptrs = runs_save;
                for (int y_count1 = 0; y_count1 < y_offset; y_count1++) {
                    System.arraycopy(other.dis_dib.dib_ptr, s_row, organized_dest1, 0, dest_rowb);
                    DibRunCodec.storeRuns(organized_dest1, band, y_count1 + y_count,
                            new_width, ep);
                    s_row -= dest_rowb;
                }
                band.dis_runs_ptrs = varyflow;
            }

            band.dis_runs_ptrs = runs_save;
            for (int y_count = 0; y_count < new_height; y_count++)
                band.dis_runs_ptrs[y_count] = runs_save[y_count];
        } else {
            y_offset = 0;
            for (int y_count = 0; y_count < new_height; y_count++) {
                // The nearest row is floor(y * step), clamped to the image. A step of 1.5 gives
                // source rows 0, 1, 3, 4, 6.
                int s_row = y_offset >> 16;

                y_offset += fp_s_row;

                if (s_row < 0)
                    s_row = 0;
                else if (s_row >= band.dis_height)
                    s_row = (band.dis_height - 1);

                band.copyRow(raster, organized_source, s_row, source_rowb);
                if (band.dis_dib.header.biBitCount == 1)
                    sampleRow1Bit(organized_source, organized_dest, fp_pix_pl, new_width);
                else if (band.dis_dib.header.biBitCount == 4) {
                    sampleRow4Bit(organized_source, organized_dest, fp_pix_pl, new_width);
                } else if (band.dis_dib.header.biBitCount == 8)
                    sampleRow8Bit(organized_source, organized_dest, fp_pix_pl, new_width);
                else if (band.dis_dib.header.biBitCount == 16)
                    sampleRow16Bit(organized_source, organized_dest, fp_pix_pl, new_width);
                else if (band.dis_dib.header.biBitCount == 24)
                    sampleRow24Bit(organized_source, organized_dest, fp_pix_pl, new_width);
                else if (band.dis_dib.header.biBitCount == 32)
                    sampleRow32Bit(organized_source, organized_dest, fp_pix_pl, new_width);

                int err = band.copyRowTo(organized_dest, save_bits,
                        y_count, dest_rowb, new_width);
                if (err < 0)
                    return err;
            }
        } // else

        // For monochrome run images, save_bits is null, so dib_ptr is cleared; they keep their
        // pixels in dis_runs_ptrs.
        band.dis_dib.dib_ptr = save_bits;
        band.rowBytes = dest_rowb;

        band.dis_width = new_width;
        band.dis_height = new_height;
        band.dis_xsize = new_width;
        band.dis_ysize = new_height;

        // The crop is reset to the whole scaled image.
        band.dis_crop_xs = 0;
        band.dis_crop_ys = 0;
        band.dis_crop_xe = new_width;
        band.dis_crop_ye = new_height;
        band.dis_dib.header.biWidth = new_width;
        band.dis_dib.header.biHeight = new_height;
        band.dis_dib.header.biSizeImage = dest_rowb * new_height;
        return 0;
    }

    // Resample one row of 1-bit (monochrome) pixel data using fixed-point
    // position mapping (nearest-neighbor sampling with bit manipulation).
    //
    // Parameters:
    //   source_row   - source row bytes
    //   save_bits    - destination row bytes
    //   fp_pix_pl    - fractional pixel increment per destination pixel (16.16)
    //   new_width    - destination width in pixels
    static void sampleRow1Bit(byte[] source_row, byte[] save_bits,
            int fp_pix_pl, int new_width) {
        int p = 0;
        int m = 128;
        int q = 0;

        // Each output bit is set or cleared explicitly, so the destination need not be cleared. A
        // step of 2.0 takes source pixels 0, 2, 4 and so on.
        for (int x_count = 0; x_count < new_width; x_count++) {
            int r = p >> 16;
            if ((source_row[r >> 3] & (128 >> (r & 7))) != 0)
                save_bits[q] |= m;
            else
                save_bits[q] &= (byte) ~m;

            m >>= 1;
            if (m == 0) {
                m = 128;
                q++;
            }
            p += fp_pix_pl;
        }
    }

    // Resample one row of 4-bit pixel data using fixed-point mapping.
    //
    // Parameters:
    //   source_row   - source row bytes
    //   save_bits    - destination row bytes
    //   fp_pix_pl    - fractional pixel increment per destination pixel (16.16)
    //   new_width    - destination width in pixels
    static void sampleRow4Bit(byte[] source_row, byte[] save_bits,
            int fp_pix_pl, int new_width) {
        int p = 0;
        for (int q = 0; q < new_width; q++) {
            int r = p >> 16;
            byte rb = source_row[r >> 1];

            if ((r & 1) != 0) // odd source pixel
            {
                // Even output pixels assign the whole byte, which clears the low nibble, and odd
                // ones OR into it. Each byte's even pixel must therefore be written first.
                if ((q & 1) != 0)
                    save_bits[q >> 1] |= (byte) (rb & 15);
                else
                    save_bits[q >> 1] = (byte) (((rb << 4) & 240));
            } else // even source pixel
            {
                if ((q & 1) != 0)
                    save_bits[q >> 1] |= (byte) (((rb >> 4) & 15));
                else
                    save_bits[q >> 1] = (byte) (rb & 240);
            }

            p += fp_pix_pl;
        }
    }

    // Resample one row of 24-bit color pixel data using fixed-point mapping.
    //
    // Parameters:
    //   source_row   - source row bytes (3 bytes/pixel)
    //   save_bits    - destination row bytes (3 bytes/pixel)
    //   fp_pix_pl    - fractional pixel increment per destination pixel (16.16)
    //   new_width    - destination width in pixels
    static void sampleRow24Bit(byte[] source_row, byte[] save_bits,
            int fp_pix_pl, int new_width) {
        int p = 0;
        int q = 0;
        for (int x_count = 0; x_count < new_width; x_count++) {
            save_bits[q++] = source_row[(p >> 16) * 3];
            save_bits[q++] = source_row[(p >> 16) * 3 + 1];
            save_bits[q++] = source_row[(p >> 16) * 3 + 2];
            p += fp_pix_pl;
        }
    }

    // Resample one row of 32-bit pixel data using fixed-point mapping.
    //
    // Parameters:
    //   source_row   - source row bytes (4 bytes/pixel)
    //   save_bits    - destination row bytes (4 bytes/pixel)
    //   fp_pix_pl    - fractional pixel increment per destination pixel (16.16)
    //   new_width    - destination width in pixels
    static void sampleRow32Bit(byte[] source_row, byte[] save_bits,
            int fp_pix_pl, int new_width) {
        int p = 0;
        int q = 0;
        for (int x_count = 0; x_count < new_width; x_count++) {
            save_bits[q++] = source_row[(p >> 16) * 4];
            save_bits[q++] = source_row[(p >> 16) * 4 + 1];
            save_bits[q++] = source_row[(p >> 16) * 4 + 2];
            save_bits[q++] = source_row[(p >> 16) * 4 + 3];
            p += fp_pix_pl;
        }
    }

    // Resample one row of 16-bit color pixel data using fixed-point mapping.
    //
    // Parameters:
    //   source_row   - source row bytes (2 bytes/pixel)
    //   save_bits    - destination row bytes (2 bytes/pixel)
    //   fp_pix_pl    - fractional pixel increment per destination pixel (16.16)
    //   new_width    - destination width in pixels
    static void sampleRow16Bit(byte[] source_row, byte[] save_bits,
            int fp_pix_pl, int new_width) {
        int p = 0;
        int q = 0;
        for (int x_count = 0; x_count < new_width; x_count++) {
            save_bits[q++] = source_row[(p >> 16) * 2];
            save_bits[q++] = source_row[(p >> 16) * 2 + 1];
            p += fp_pix_pl;
        }
    }

    // Resample one row of 8-bit pixel data using fixed-point mapping.
    //
    // Parameters:
    //   source_row   - source row bytes
    //   save_bits    - destination row bytes
    //   fp_pix_pl    - fractional pixel increment per destination pixel (16.16)
    //   new_width    - destination width in pixels
    static void sampleRow8Bit(byte[] source_row, byte[] save_bits,
            int fp_pix_pl, int new_width) {
        int p = 0;
        int q = 0;

        for (int x_count = 0; x_count < new_width; x_count++) {
            save_bits[q++] = source_row[p >> 16];
            p += fp_pix_pl;
        }
    }

    // --------------------------------------------------------------
    // Sub-algorithm: Shear (angle in degrees)
    // --------------------------------------------------------------
    // Shifts the runs of each row by an amount proportional to the sine
    // of the angle, rotates -90 degrees, repeats the shift on the rotated
    // rows and rotates back.
    //
    // Returns: 0 on success, -NNNN on error
    static int shearDib(Snowbnd band, int primary_skew) {
        if (primary_skew == 0)
            return 0;

        // Only monochrome images are supported
        if (band.dis_dib.header.biBitCount == 1) {
            double azimuth = (primary_skew * Math.PI) / 180.0;
            azimuth = -azimuth;
            // plus is the total shift across one image width. forward spreads it per row in 16.16,
            // and center starts at -(height/2) rows so the middle row moves by 0. Example: width
            // 1000, height 800, 1 degree gives plus -17 and forward -1114; row 0 moves by 6 and
            // the last row by -7.
            int plus = (int) (Math.sin(azimuth) * band.dis_dib.header.biWidth);
            int forward = (plus << 16) / band.dis_dib.header.biWidth;
            int center = forward * -(band.dis_dib.header.biHeight / 2);

            int row;
            for (row = 0; row < band.dis_dib.header.biHeight; row++) {
                int apply = center >> 16;
                center += forward;
                // Run positions are shifted in place, so the image must be held as runs.
                int[] ru = band.dis_runs_ptrs[row];
                int i = 1;
                while (ru[i] < band.dis_dib.header.biWidth) {
                    if (apply >= 0) {
                        ru[i] += apply;
                    } else if (ru[i] >= -apply) {
                        ru[i] += apply;
                    } else {
                        ru[i] = 0;
                    }
                    if (ru[i] > band.dis_dib.header.biWidth)
                        ru[i] = band.dis_dib.header.biWidth;
                    i++;
                }
            } // for

            // Rotate -90 and shear the other direction
            int err = rotateDib(band, 27000);
            if (err < 0)
                return err;

            plus = (int) (Math.sin(azimuth) * band.dis_dib.header.biWidth);
            forward = (plus << 16) / band.dis_dib.header.biWidth;
            center = forward * -(band.dis_dib.header.biHeight / 2);

            for (row = 0; row < band.dis_dib.header.biHeight; row++) {
                int apply = center >> 16;
                center += forward;
                int[] ru = band.dis_runs_ptrs[row];
                int i = 1;

                while (ru[i] < band.dis_dib.header.biWidth) {
                    if (apply >= 0) {
                        ru[i] += apply;
                    } else if (ru[i] >= -apply) {
                        ru[i] += apply;
                    } else {
                        ru[i] = 0;
                    }
                    if (ru[i] > band.dis_dib.header.biWidth)
                        ru[i] = band.dis_dib.header.biWidth;
                    i++;
                }
            } // for
            err = rotateDib(band, 9000); // restore orientation
            if (err < 0)
                return err;
            return 0;
        }
        // Any depth other than 1 returns -21.
        return -21; // can only be done for monochrome
    }

    // --------------------------------------------------------------
    // Sub-algorithm: Detect Skew Angle (Hough Transform)
    // --------------------------------------------------------------
    // For each run start point of a monochrome run image, and for each
    // angle in the tested range, the point is projected onto a line
    // distance and counted in a bucket per angle. The angle with the
    // most hits wins. Rows and run starts within the outer tenth of the
    // width (for images wider than 100 pixels) are skipped.
    //
    // Parameters:
    //   skew_angle_p[0] - out: detected skew angle in degrees
    //   skew_angle      - starting angle in degrees
    //   skew_angle2     - ending angle in degrees
    //
    // Returns: 0 on success, -NNNN on error
    static int detectSkewAngle(Snowbnd band, int[] skew_angle_p, int skew_angle,
            int skew_angle2) {
        // The angles are offset by 90 to test line normals, and skew_angle2 becomes the number of
        // angles, with the end excluded. Example: -5..5 tests 85..94, which is ten angles.
        skew_angle += 90;
        skew_angle2 += 90;
        skew_angle2 -= skew_angle;

        if (band.dis_dib.header.biBitCount != 1)
            return -21;

        // The image diagonal bounds every distance, so each angle gets that many buckets.
        int longest_possible_line = (int) Math.pow(Math.pow(band.dis_dib.header.biWidth - 1, 2)
                + Math.pow(band.dis_dib.header.biHeight - 1, 2), 0.5);
        int bucket_size = longest_possible_line * skew_angle2;
        bucket_size += 2000;
        int[] bucket = new int[bucket_size];
        if (bucket == null)
            return -1;

        for (int i = 0; i < bucket_size; i++)
            bucket[i] = 0;

        int j;
        double[] sin_table = new double[skew_angle2 + 100];
        if (sin_table == null)
            return -1;
        double[] cos_table = new double[skew_angle2 + 100];
        if (cos_table == null)
            return -1;
        int[] sc_table = new int[skew_angle2 + 100];
        if (sc_table == null)
            return -1;
        int[] width_table = new int[skew_angle2 * band.dis_dib.header.biWidth + 1000];
        if (width_table == null)
            return -1;

        int sin_angle;
        for (sin_angle = skew_angle, j = 0; j < skew_angle2; j++, sin_angle++) {
            // sin_table holds cosines and cos_table holds sines, so each distance is x*cos +
            // y*sin.
            sin_table[j] = Math.cos((sin_angle * Math.PI) / 180.0);
            cos_table[j] = Math.sin((sin_angle * Math.PI) / 180.0);
        }

        j = 0;
        int[] wt = width_table;
        // width_table[hs*biWidth + x] caches x*cos for every angle and column.
        for (int hs = 0; hs < skew_angle2; hs++)
            for (int x_count = 0; x_count < band.dis_dib.header.biWidth; x_count++)
                wt[j++] = (int) (sin_table[hs] * (double) (x_count));

        int row_start;
        // The margin is a tenth of the width. It is used both for the skipped top and bottom rows
        // and for the skipped left and right run starts.
        if (band.dis_dib.header.biWidth > 100)
            row_start = band.dis_dib.header.biWidth / 10;
        else
            row_start = 0;

        for (int row_count = row_start; row_count < band.dis_dib.header.biHeight - row_start; row_count++) {
            int[] source_runs = band.dis_runs_ptrs[row_count];
            int ri = 1;
            // The row term y*sin is computed only for rows that hold a run.
            if (source_runs[ri] < band.dis_dib.header.biWidth) {
                for (int hs = 0; hs < skew_angle2; hs++)
                    sc_table[hs] = (int) (cos_table[hs] * row_count);
            }

            while (source_runs[ri] < band.dis_dib.header.biWidth) {
                int start = source_runs[ri++];
                int end = source_runs[ri++];

                if (start > row_start && start < band.dis_dib.header.biWidth - row_start) {
                    // process the run
                    int[] ep = bucket;
                    int[] wt_ptr = width_table;
                    int wt_ptr_offset = 0;

                    int offset = 0;
                    for (int hs = 0; hs < skew_angle2; hs++) {
                        // The distance is halved, so each bucket covers 2 pixels, and a negative
                        // distance folds onto its absolute value. Only run starts are counted; end
                        // is read but not used.
                        int offset2 = (wt_ptr[wt_ptr_offset + start] + sc_table[hs]) / 2;
                        if (offset2 >= 0)
                            ep[offset + offset2]++;
                        else {
                            offset2 *= -1;
                            ep[offset + offset2]++;
                        }
                        offset += longest_possible_line;
                        wt_ptr_offset += band.dis_dib.header.biWidth;
                    }
                } // if in range
            } // while a run on line
        } // for each line

        // max starts at 2, so a bucket needs at least 3 hits to win. If none has that many, index
        // 0, the first angle, is reported.
        int max = 2;
        int max_index = 0;
        int hsp = 0;
        for (int hs = 0; hs < skew_angle2; hs++)
            for (int y_count = 0; y_count < longest_possible_line; y_count++) {
                int check_line_cover = bucket[hsp++];
                if (check_line_cover > max) {
                    max = check_line_cover;
                    max_index = hs;
                }
            }

        // Example: range -5..5 with a winner at index 7 gives 90 - 92 = -2.
        skew_angle_p[0] = 90 - (skew_angle + max_index); // yield the angle to be used for rotation
        return 0;
    }

    // --------------------------------------------------------------
    // Sub-algorithm: Run neighbourhood filter
    // --------------------------------------------------------------
    // Rebuilds each row of a monochrome run image from a per-pixel count
    // taken over the runs of the row and of its two neighbours.
    //
    // Parameters:
    //   thresh_index - strength; its tenth (clamped to 1..9) is the level.
    //            Positive values toggle pixels whose count exceeds it.
    //            Other values toggle pixels with a non-zero count below it.
    //
    // Returns: 0 on success, -NNNN on error
    static int thresholdDib(Snowbnd band, int thresh_index) {
        // Only monochrome images are supported
        if (band.dis_dib.header.biBitCount != 1)
            return -21;

        int err;
        int mono_rowb = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth, 1);
        int source_rowb = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth, 8);

        byte[] save_bits = new byte[source_rowb + 200];
        if (save_bits == null)
            return -1;

        byte[] save_line = new byte[mono_rowb + 200];
        if (save_line == null)
            return -1;

        // save_runs keeps the source rows reachable while a new pointer table receives the
        // filtered rows. Each output row reads its neighbours from the unfiltered data.
        int[][] save_runs = band.dis_runs_ptrs;
        for (int row = 0; row < band.dis_dib.header.biHeight; row++)
            save_runs[row] = band.dis_runs_ptrs[row];

        if (band.dis_dib.header.biHeight > band.dis_dib.header.biWidth)
            band.dis_runs_ptrs = new int[(band.dis_dib.header.biHeight + 200 + band.dis_dib.header.biHeight / 2) * 4][];
        else
            band.dis_runs_ptrs = new int[(band.dis_dib.header.biWidth + 200 + band.dis_dib.header.biWidth / 2) * 4][];

        // The level is a tenth of |thresh_index|, clamped to 1..9: 35 gives 3, 5 gives 1, 150
        // gives 9.
        int scale;
        if (thresh_index >= 0)
            scale = thresh_index / 10;
        else
            scale = -thresh_index / 10;

        if (scale == 0)
            scale = 1;
        else if (scale >= 10)
            scale = 9;

        int[] store_buf = new int[band.dis_width * 3];
        for (int row = 0; row < band.dis_dib.header.biHeight; row++) {
            // row2 is clamped so that rows row2-1 and row2+1 exist. The first and last rows reuse
            // the neighbourhoods of rows 1 and height-2, which needs at least 3 rows.
            int row2 = row;
            if (row2 < 1)
                row2 = 1;
            else if (row2 > band.dis_dib.header.biHeight - 2)
                row2 = (band.dis_dib.header.biHeight - 2);

            DibRunCodec.fillBytes(save_bits, 0, source_rowb);

            // Counts run from 0 to 9. The centre row gives 1, or 3 inside a run. Each neighbour
            // adds 1 or 3, but only where the centre row is marked. With a positive index, level 9
            // toggles nothing.
            fillRuns(save_runs[row2], save_bits, band.dis_dib.header.biWidth);
            outlineRuns(save_runs[row2 - 1], save_bits, band.dis_dib.header.biWidth);
            outlineRuns(save_runs[row2 + 1], save_bits, band.dis_dib.header.biWidth);

            int nm = 128;
            byte[] destination_byte = save_line;
            int por = 0;
            // Each output row starts as all 255, and only the selected pixels are toggled.
            DibRunCodec.fillBytes(destination_byte, 255, mono_rowb);

            for (int column = 0; column < band.dis_dib.header.biWidth; column++) {
                if (thresh_index > 0) {
                    if ((save_bits[column] & 255) > scale)
                        destination_byte[por] ^= nm;
                } else if ((save_bits[column] & 255) < scale && save_bits[column] != 0)
                    destination_byte[por] ^= nm;
                nm >>= 1;
                if (nm == 0) {
                    nm = 128;
                    por++;
                }
            }

            err = DibRunCodec.storeWhiteRuns(save_line, band, row,
                    band.dis_dib.header.biWidth, store_buf);
            if (err < 0)
                return err;
        }
        return 0;
    }

    // Mark the pixels of the runs of a row: 1 for run pixels, plus 2 for
    // the interior ones.
    //
    // Parameters:
    //   runs  - run array where [1] is first start position
    //   scan  - destination byte buffer
    //   width - width in pixels
    static void fillRuns(int[] runs, byte[] scan, int width) {
        int run = 1;

        while (runs[run] < width) {
            int s0 = runs[run++];
            int s1 = runs[run++];

            // Example: a run from 3 to 7 gives 1 at pixels 3 and 6, and 3 at pixels 4 and 5.
            // Pixels outside runs keep their value, so the caller clears the buffer first.
            for (int i = s0; i < s1; i++)
                scan[i] = 1;
            s0++;
            s1--;

            for (int i = s0; i < s1; i++)
                scan[i] += 2;
        }
    }

    // Add a neighbouring row's run marks to already marked pixels:
    // 1 for run pixels, plus 2 for the interior ones.
    //
    // Parameters:
    //   runs  - run array
    //   scan  - destination byte buffer
    //   width - width in pixels
    static void outlineRuns(int[] runs, byte[] scan, int width) {
        int run = 1;

        while (runs[run] < width) {
            int s0 = runs[run++];
            int s1 = runs[run++];

            // Only pixels already marked by the centre row are counted.
            for (int i = s0; i < s1; i++)
                if (scan[i] != 0)
                    scan[i]++;

            s0++;
            s1--;

            for (int i = s0; i < s1; i++)
                if (scan[i] != 0)
                    scan[i] += 2;
        }
    }

    // Fill a rectangle of a DIB, or the whole area around it, with a color.
    //
    // Parameters:
    //   band     - the image
    //   x_orig   - left pixel position (0-based)
    //   y_orig   - top scanline position (0-based)
    //   width    - width in pixels
    //   height   - height in scanlines
    //   color    - fill value
    //   mode     - 1 to fill the rectangle, otherwise the area around it
    //   xor_mode - 0 to paint, otherwise XOR with the color
    //
    // Returns: result of the last fill.
    static int fillRegionRotated(Snowbnd band,
            int x_orig, int y_orig, int width, int height,
            int color, int mode, int xor_mode) {
        int err = 0;

        // Non-monochrome rows count y from the other edge. Example: image height 80, y 10 and
        // rectangle height 20 give row 50.
        if (band.dis_dib.header.biBitCount != 1) // y counted from the other edge
            y_orig = band.dis_dib.header.biHeight - y_orig - height;
        if (mode == 1) // fill inside the rectangle
            err = fillRectangle(band, x_orig, y_orig, width, height, color, xor_mode);
        else {
            // The surrounding area is filled as four bands: above, left, right and below. Only the
            // last fill's result is returned.
            err = fillRectangle(band, 0, 0, band.dis_dib.header.biWidth, y_orig, color, xor_mode);
            err = fillRectangle(band, 0, y_orig, x_orig, height, color, xor_mode);
            err = fillRectangle(band, x_orig + width, y_orig, band.dis_dib.header.biWidth - x_orig - width, height,
                    color, xor_mode);
            err = fillRectangle(band, 0, y_orig + height, band.dis_dib.header.biWidth,
                    band.dis_dib.header.biHeight - y_orig - height, color, xor_mode);
        }
        return err;
    }

    // Fill a rectangular region of a DIB with a color.
    //
    // Parameters:
    //   band     - the image
    //   x_orig   - left pixel position (0-based)
    //   y_orig   - top scanline position (0-based)
    //   width    - width in pixels
    //   height   - height in scanlines
    //   color    - fill value (monochrome: non-zero sets the bits)
    //   xor_mode - 0 to paint, otherwise XOR with the color
    //
    // Returns: 0 on success, negative on error.
    static int fillRectangle(Snowbnd band,
            int x_orig, int y_orig,
            int width, int height, int color, int xor_mode) {
        int y_count;
        int i;
        int source_rowb;
        byte[] save_line;
        byte[] save_bits;
        source_rowb = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth,
                band.dis_dib.header.biBitCount);
        save_bits = band.dis_dib.dib_ptr;
        save_line = new byte[source_rowb + 20];
        int[] tp = new int[band.dis_width * 3];
        // The rectangle must lie inside the image, because nothing here clips it.
        for (y_count = y_orig; y_count < y_orig + height; y_count++) {
            if (band.dis_dib.header.biBitCount == 1) {
                int bc = x_orig >> 3;
                int bm = 128 >> (x_orig & 7);
                // Monochrome rows are expanded from runs, edited as bits and encoded back.
                DibRunCodec.fillRunBits(band.dis_width, band.dis_runs_ptrs[y_count], save_line,
                        0);

                if (xor_mode == 0) {
                    for (i = 0; i < width; i++) {
                        if (color != 0)
                            save_line[bc] |= bm;
                        else
                            save_line[bc] &= ~bm;

                        bm >>= 1;

                        if (bm == 0) {
                            bm = 128;
                            bc++;
                        }
                    }
                } else {
                    for (i = 0; i < width; i++) {
                        save_line[bc] ^= bm;
                        bm >>= 1;

                        if (bm == 0) {
                            bm = 128;
                            bc++;
                        }
                    }
                }

                int err = DibRunCodec.storeWhiteRuns(save_line, band, y_count,
                        band.dis_dib.header.biWidth, tp);
                if (err < 0)
                    return err;
            } else if (band.dis_dib.header.biBitCount == 24) {
                int sp = y_count * source_rowb + x_orig * 3;
                if (xor_mode == 0) {
                    for (i = 0; i < width; i++) {
                        // The colour's bits 16-23 go first, then 8-15, then 0-7. 16-bit images
                        // write bits 8-15 first, and 32-bit images write bits 24-31 first.
                        save_bits[sp++] = (byte) (color >> 16);
                        save_bits[sp++] = (byte) (color >> 8);
                        save_bits[sp++] = (byte) color;
                    }
                } else {
                    for (i = 0; i < width; i++) {
                        save_bits[sp++] ^= (byte) (color >> 16);
                        save_bits[sp++] ^= (byte) (color >> 8);
                        save_bits[sp++] ^= (byte) color;
                    }
                }
            } else if (band.dis_dib.header.biBitCount == 16) {
                int sp = y_count * source_rowb + x_orig * 2;
                if (xor_mode == 0) {
                    for (i = 0; i < width; i++) {
                        save_bits[sp++] = (byte) (color >> 8);
                        save_bits[sp++] = (byte) color;
                    }
                } else {
                    for (i = 0; i < width; i++) {
                        save_bits[sp++] ^= (byte) (color >> 8);
                        save_bits[sp++] ^= (byte) color;
                    }
                }
            } else if (band.dis_dib.header.biBitCount == 32) {
                int sp = y_count * source_rowb + x_orig * 4;
                if (xor_mode == 0) {
                    for (i = 0; i < width; i++) {
                        save_bits[sp++] = (byte) (color >> 24);
                        save_bits[sp++] = (byte) (color >> 16);
                        save_bits[sp++] = (byte) (color >> 8);
                        save_bits[sp++] = (byte) color;
                    }
                } else {
                    for (i = 0; i < width; i++) {
                        save_bits[sp++] ^= (byte) (color >> 24);
                        save_bits[sp++] ^= (byte) (color >> 16);
                        save_bits[sp++] ^= (byte) (color >> 8);
                        save_bits[sp++] ^= (byte) color;
                    }
                }
            } else if (band.dis_dib.header.biBitCount == 8) {
                int sp = y_count * source_rowb + x_orig;
                if (xor_mode == 0) {
                    for (i = 0; i < width; i++)
                        save_bits[sp++] = (byte) color;
                } else {
                    for (i = 0; i < width; i++)
                        save_bits[sp++] ^= (byte) color;
                }
            }
        }
        // 4-bit images are left unchanged.
        return 0;
    }

    // Copy image band1 into band0 at the given position. Monochrome images
    // are merged through their runs; other depths copy the cropped area of
    // band1 byte-wise (3 bytes per pixel for 24 bit, else 1).
    //
    // Returns: 0 on success, negative on error.
    static int copyRegion(Snowbnd band1, Snowbnd band0, int column_position, int row_position,
            int dest_row) {
        // The depths must match, otherwise -21 is returned.
        if (band1.dis_dib.header.biBitCount != band0.dis_dib.header.biBitCount)
            return -21;

        if (band1.dis_dib.header.biBitCount == 1) {
            byte[] save_bits;
            if (band0.rowBytes > band1.rowBytes)
                save_bits = new byte[band0.rowBytes * 2];
            else
                save_bits = new byte[band1.rowBytes * 2];

            int row_count = band1.dis_dib.header.biHeight;
            // Monochrome copies are clipped to the rows left below row_position in band0.
            if (row_count + row_position > band0.dis_height) {
                row_count = band0.dis_height - row_position;
            }

            int[] tp = new int[band0.dis_width * 3];

            for (int prow = 0; prow < row_count; prow++) {
                DibRunCodec.fillRunBits(band0.dis_width, band0.dis_runs_ptrs[row_position],
                        save_bits,
                        0);

                // Pixels under band1's runs are cleared at column_position, and the gaps between
                // them are set only when dest_row is 0.
                applyRunsToRow(save_bits, band1.dis_runs_ptrs[prow], column_position, band1.dis_width,
                        dest_row);

                int err = DibRunCodec.storeWhiteRuns(save_bits, band0, row_position,
                        band0.dis_dib.header.biWidth, tp);
                if (err < 0)
                    return err;
                row_position++;
            }
            return 0;
        } else {
            int crop_start_x = band1.dis_crop_xs;
            int crop_start_y = band1.dis_crop_ys;
            int crop_end_x = band1.dis_crop_xe;
            int crop_end_y = band1.dis_crop_ye;

            int column_count = crop_end_x;
            int row_count = crop_end_y;
            int width = band0.dis_width;
            int height = band0.dis_height;
            if (row_count > height)
                row_count = height;
            if (column_count > width)
                column_count = width;
            if (row_count + row_position > height) {
                row_count = height - row_position - 1;
                crop_end_y = row_count;
            }
            if (column_count + column_position > width) {
                column_count = width - column_position - 1;
                crop_end_x = column_count;
            }

            int bytes_per_pixel;
            if (band1.dis_dib.header.biBitCount == 24)
                bytes_per_pixel = 3;
            else
                bytes_per_pixel = 1;

            int dest_rowb;

            // The row stride is rounded up to a multiple of 4 bytes, e.g. 101 pixels at 24 bits
            // turns 303 into 304.
            for (dest_rowb = width * bytes_per_pixel; (dest_rowb & 3) != 0; dest_rowb++)
                ;

            if (column_count > 0 && row_count > 0) {
                int source_rowb;
                for (source_rowb = band1.dis_dib.header.biWidth * bytes_per_pixel; (source_rowb & 3) != 0;
                        source_rowb++) {
                }

                byte[] destination_byte = band0.dis_dib.dib_ptr;
                int several_columns = column_position * bytes_per_pixel;
                byte[] source_byte = band1.dis_dib.dib_ptr;
                int byte_col = crop_start_x * bytes_per_pixel;
                if (row_position == crop_start_y && column_position > crop_start_x) {
                    // Raster rows are stored from the other edge, so row_position becomes
                    // height-row_position-1 before the offsets are computed.
                    row_position = height - row_position - 1;
                    several_columns += row_position * dest_rowb;
                    byte_col += (band1.dis_dib.header.biHeight - crop_start_y - 1) * source_rowb;
                    for (int p_row = 0; p_row < row_count; p_row++) {
                        // Bytes are copied from the right end backward, which keeps a same-buffer
                        // copy correct when the target lies to the right on the same rows.
                        for (int prow = crop_end_x * bytes_per_pixel - 1; prow >= 0; prow--)
                            destination_byte[several_columns + prow] = source_byte[byte_col + prow];
                        byte_col -= source_rowb;
                        several_columns -= dest_rowb;
                    }
                    return 0;
                } else if (row_position < crop_start_y) {
                    row_position = height - row_position - 1;
                    byte_col += (band1.dis_dib.header.biHeight - crop_start_y - 1) * source_rowb;
                    several_columns += row_position * dest_rowb;
                    // Rows are walked in descending storage order here, and in ascending order in
                    // the last branch.
                    for (int p_row = 0; p_row < row_count; p_row++) {
                        System.arraycopy(source_byte, byte_col, destination_byte, several_columns,
                                crop_end_x * bytes_per_pixel);
                        byte_col -= source_rowb;
                        several_columns -= dest_rowb;
                    }
                    return 0;
                } else {
                    row_position = height - row_position - crop_end_y;
                    several_columns += row_position * dest_rowb;
                    byte_col += (band1.dis_dib.header.biHeight - crop_start_y - crop_end_y) * source_rowb;
                    for (int p_row = 0; p_row < row_count; p_row++) {
                        System.arraycopy(source_byte, byte_col, destination_byte, several_columns,
                                crop_end_x * bytes_per_pixel);
                        byte_col += source_rowb;
                        several_columns += dest_rowb;
                    }
                    return 0;
                }
            }
        }
        return 0;
    }

    // Merge a run-encoded row into a packed bit row starting at column
    // `start`. Pixels inside runs are cleared; the gaps between runs are
    // set only when dest_row is 0.
    static void applyRunsToRow(byte[] save_target, int[] runs, int start, int width, int dest_row) {
        int run = 1;
        int end = 0;

        // Entries alternate between gap ends and runs, and positions are offset by start pixels.
        while (runs[run] <= width) {
            int start2 = end;
            end = runs[run];
            int dest_row2 = 128 >> ((start2 + start) & 7);
            int dest_col = (start2 + start) >> 3;
            for (int i = start2; i < end; i++) {
                if (dest_row == 0)
                    save_target[dest_col] |= (byte) dest_row2;
                dest_row2 >>= 1;
                if (dest_row2 == 0) {
                    dest_col++;
                    dest_row2 = 128;
                }
            }
            // A gap that reaches width ends the row.
            if (end == width)
                break;
            start2 = runs[run++];
            end = runs[run++];
            // Run ends are clipped to width.
            if (end > width)
                end = width;

            dest_row2 = 128 >> ((start2 + start) & 7);
            dest_col = (start2 + start) >> 3;
            for (int i = start2; i < end; i++) {
                save_target[dest_col] &= (byte) (~dest_row2);
                dest_row2 >>= 1;
                if (dest_row2 == 0) {
                    dest_col++;
                    dest_row2 = 128;
                }
            }
        }
    }

    // Shift the image content by delta_x, delta_y pixels. Rows shifted in
    // from outside the image are written as 0xFF bytes; monochrome images
    // have their runs moved instead.
    static int shiftDib(Snowbnd band, int delta_x, int delta_y) {
        int inst = band.dis_crop_xs;
        int save_crop_ys = band.dis_crop_ys;
        int save_crop_xe = band.dis_crop_xe;
        int save_crop_ye = band.dis_crop_ye;
        int byte_shift = delta_x < 0 ? -delta_x : delta_x;

        // This is the byte length of the width less the shift, the part of each row that is kept.
        int hold_dest = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth - byte_shift,
                band.dis_dib.header.biBitCount);
        int stage_dest2 = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth,
                band.dis_dib.header.biBitCount);
        byte[] stage_dest = new byte[stage_dest2 * 2];
        int[] t = new int[band.dis_dib.header.biWidth * 5];
        int dest_offset;
        if (delta_x < 0) {
            dest_offset = 0;
            band.dis_crop_xs = -delta_x;
            band.dis_crop_xe = band.dis_dib.header.biWidth - byte_shift;
        } else {
            // For a right shift the row data starts at the byte offset of pixel delta_x.
            dest_offset = delta_x * band.dis_dib.header.biBitCount / 8;
            band.dis_crop_xs = 0;
            band.dis_crop_xe = band.dis_dib.header.biWidth;
        }
        band.dis_crop_ys = 0;
        band.dis_crop_ye = band.dis_dib.header.biHeight;

        byte[] save_target = new byte[stage_dest2 * 2];
        int y_loop;
        int y_dir, end_row;
        // Rows are processed starting from the side the shift moves towards, so every source row y
        // - delta_y is read before it is overwritten.
        if (delta_y > 0) {
            y_loop = band.dis_dib.header.biHeight - 1;
            end_row = -1;
            y_dir = -1;
        } else {
            y_loop = 0;
            end_row = band.dis_dib.header.biHeight;
            y_dir = 1;
        }
        for (int y_count = y_loop; y_count != end_row; y_count += y_dir) {
            DibRunCodec.fillBytes(stage_dest, 255, stage_dest2);

            // Rows with no source get an all-255 row.
            if ((y_count - delta_y) < 0 || (y_count - delta_y) >= band.dis_dib.header.biHeight) {
                // fill the new white row
                band.writeRow(stage_dest, y_count, stage_dest2);
                continue;
            }

            if (band.dis_dib.header.biBitCount == 1) {
                int i = 1;
                int dest = 1;
                // Positions pushed below 0 are skipped. If an odd number were skipped (i even), a
                // 0 is inserted to keep the run/gap phase.
                if (delta_x < 0) {
                    while ((band.dis_runs_ptrs[y_count - delta_y][i] + delta_x) < 0)
                        i++;
                    if ((i & 1) == 0)
                        t[dest++] = 0;
                }
                if (delta_x < 0) {
                    while (band.dis_runs_ptrs[y_count - delta_y][i] < band.dis_dib.header.biWidth) {
                        t[dest++] = band.dis_runs_ptrs[y_count - delta_y][i++] + delta_x;
                    }
                    if ((i & 1) == 0)
                        t[dest++] = band.dis_runs_ptrs[y_count - delta_y][i++] + delta_x;
                } else
                    while ((band.dis_runs_ptrs[y_count - delta_y][i] + delta_x) < band.dis_dib.header.biWidth) {
                        t[dest++] = band.dis_runs_ptrs[y_count - delta_y][i++] + delta_x;
                    }

                // Three biWidth entries close the row, and t[0] is twice the entry count.
                t[dest++] = band.dis_dib.header.biWidth;
                t[dest++] = band.dis_dib.header.biWidth;
                t[dest++] = band.dis_dib.header.biWidth;

                t[0] = dest * 2;

                band.dis_runs_ptrs[y_count] = new int[dest + 10];
                for (i = 0; i < dest; i++)
                    band.dis_runs_ptrs[y_count][i] = t[i];
            } else {
                // copy the source row into the shifted position
                band.get_save_raster(save_target, y_count - delta_y, hold_dest);
                System.arraycopy(save_target, 0, stage_dest, dest_offset, hold_dest);
                band.writeRow(stage_dest, y_count, stage_dest2);
            }
        } // for

        // The crop fields changed above are restored before returning.
        band.dis_crop_xs = inst;
        band.dis_crop_ys = save_crop_ys;
        band.dis_crop_xe = save_crop_xe;
        band.dis_crop_ye = save_crop_ye;
        return 0;
    }

    // --------------------------------------------------------------
    // Sub-algorithm: Paste Block of Data
    // --------------------------------------------------------------
    // Paste a rectangular block of data from a source buffer into the
    // DIB. The source buffer holds one byte per pixel in rows of
    // src_width bytes; source positions wrap around at src_width and
    // src_height, so the block is tiled.
    //
    // Parameters:
    //   x_start     - left pixel position (0-based)
    //   y_start     - top scanline position (0-based)
    //   width       - width in pixels
    //   height      - height in scanlines
    //   src_width   - source buffer row width
    //   src_height  - source buffer height
    //   src_x_start - source buffer left position (0-based)
    //   src_y_start - source buffer top scanline position (0-based)
    //   src         - source data buffer
    //
    // Returns: 0 on success, -NNNN on error
    static int pasteBlock(Snowbnd band,
            int x_start, int y_start, int width, int height,
            int src_width, int src_height,
            int src_x_start, int src_y_start, byte[] src) {
        // Only monochrome and 8 bit grayscale images are supported
        if (band.dis_dib.header.biBitCount != 1 && band.dis_dib.header.biBitCount != 8) {
            return -21;
        }

        // Width and height are trimmed at the right and bottom edges; the starts are used as
        // given.
        if (y_start + height > band.dis_dib.header.biHeight)
            height = band.dis_dib.header.biHeight - y_start;

        if (x_start + width > band.dis_dib.header.biWidth)
            width = band.dis_dib.header.biWidth - x_start;

        int source_rowb = DibRunCodec.alignRowBytes(band.dis_dib.header.biWidth,
                band.dis_dib.header.biBitCount);
        byte[] scan = new byte[source_rowb + 10];

        for (int orow = y_start; orow < y_start + height; orow++) {
            int row_rem;
            // Each row is read, changed and written back, so pixels outside the block keep their
            // values.
            band.get_save_raster(scan, orow, source_rowb);
            int byte_pos = x_start * band.dis_dib.header.biBitCount / 8;
            // Source rows and columns wrap, so a small source tiles the block: row_rem wraps at
            // src_width and src_y_start at src_height.
            int block_p = src_width * src_y_start;
            row_rem = src_x_start;
            int mask = 128 >> (x_start & 7);
            for (int column = x_start; column < x_start + width; column++) {
                if (band.dis_dib.header.biBitCount == 1) {
                    // For 1-bit images a zero source byte clears the pixel, and any other value
                    // sets it.
                    if (src[block_p + row_rem] == 0)
                        scan[byte_pos] &= (byte) ~mask;
                    else
                        scan[byte_pos] |= (byte) mask;

                    mask >>= 1;
                    if (mask == 0) {
                        byte_pos++;
                        mask = 128;
                    }
                } else {
                    scan[byte_pos++] = src[block_p + row_rem];
                }

                row_rem++;
                if (row_rem >= src_width)
                    row_rem = 0;
            }
            band.writeRow(scan, orow, source_rowb);

            src_y_start++;
            if (src_y_start >= src_height)
                src_y_start = 0;
        } // for each row
        return 0;
    }
}
