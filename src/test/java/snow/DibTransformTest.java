/*
 * Checks DibTransform.pasteBlock and shiftDib on a gray 83 x 45 page decoded by Snowbnd, comparing
 * each saved result with an expected image edited through its raster. Also checks scaleDib on a
 * 1-bit Dib built by hand.
 */
package snow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image transforms, on images decoded from TIFF files and on a 1-bit image held as pixels.
 */
class DibTransformTest {

	@TempDir
	File dir;

	BufferedImage gray = TiffImages.page(BufferedImage.TYPE_BYTE_GRAY, 83, 45, 1);

	Snowbnd decodedGray() throws Exception {
		File source = new File(dir, "source.tif");
		TiffImages.write(source, null, gray);
		Snowbnd snow = new Snowbnd();
		assertEquals(0, snow.IMG_decompress_bitmap(source.getPath(), 0));
		return snow;
	}

	/**
	 * Deleted first because saving into an existing file adds a page, and only page 0 is read
	 * back.
	 */
	BufferedImage saved(Snowbnd snow) throws Exception {
		File file = new File(dir, "saved.tif");
		file.delete();
		snow.IMG_save_bitmap(file.getPath(), 0);
		return TiffImages.read(file).get(0);
	}

	@Test
	void pastesAndShiftsFromAnyColumn() throws Exception {
		Snowbnd snow = decodedGray();
		// The expected image shows what the call must do: pixels 5 to 7 of row 0 take the value
		// 200.
		assertEquals(0, DibTransform.pasteBlock(snow, 5, 0, 3, 1, 1, 1, 0, 0, new byte[] { (byte) 200 }));
		BufferedImage expected = TiffImages.read(new File(dir, "source.tif")).get(0);
		for (int x = 5; x < 8; x++) {
			expected.getRaster().setSample(x, 0, 0, 200);
		}
		assertEquals(0, TiffImages.differences(expected, saved(snow)));

		snow = decodedGray();
		assertEquals(0, DibTransform.shiftDib(snow, 5, 0));
		expected = TiffImages.read(new File(dir, "source.tif")).get(0);
		for (int y = 0; y < 45; y++) {
			// Walks each row right to left, so the sample read at x - 5 is not yet overwritten;
			// the first 5 columns become 255.
			for (int x = 82; x >= 0; x--) {
				expected.getRaster().setSample(x, y, 0, x < 5 ? 255 : expected.getRaster().getSample(x - 5, y, 0));
			}
		}
		assertEquals(0, TiffImages.differences(expected, saved(snow)));
	}

	@Test
	void scalesAOneBitImageHeldAsPixels() {
		Snowbnd snow = new Snowbnd();
		snow.dis_dib = new Dib();
		snow.dis_dib.header = new Dib_Head();
		snow.dis_dib.header.biWidth = snow.dis_width = 32;
		snow.dis_dib.header.biHeight = snow.dis_height = 4;
		snow.dis_dib.header.biBitCount = 1;
		snow.rowBytes = 4;
		// each row: 16 pixels clear, then 16 set
		snow.dis_dib.dib_ptr = new byte[16];
		for (int row = 0; row < 4; row++) {
			snow.dis_dib.dib_ptr[row * 4 + 2] = snow.dis_dib.dib_ptr[row * 4 + 3] = (byte) 0xff;
		}
		// Halving 32 x 4 to 16 x 2 keeps the split: each new row is 8 clear pixels in byte 0 and 8
		// set ones in byte 1, and rows are still read 4 bytes apart.
		assertEquals(0, DibTransform.scaleDib(snow, 16, 2));
		for (int row = 0; row < 2; row++) {
			assertEquals(0x00, snow.dis_dib.dib_ptr[row * 4] & 0xff);
			assertEquals(0xff, snow.dis_dib.dib_ptr[row * 4 + 1] & 0xff);
		}
	}
}
