/*
 * Wraps a JPEG stream made by ImageIO in a TIFF page with TiffImages.writeJpegTiff, then decodes
 * it with Snowbnd and checks the depth and pixels against ImageIO's decoding of the same stream.
 */
package snow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TIFF pages compressed with JPEG (compression 6).
 */
class JpegTest {

	@TempDir
	File dir;

	static byte[] jpeg(BufferedImage image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer handles the format, which would leave the
		// stream empty.
		assertTrue(ImageIO.write(image, "jpg", out));
		return out.toByteArray();
	}

	/** Decodes the TIFF with Snowbnd, saves it uncompressed and compares it with the JPEG itself. */
	void assertDecodedAsTheJpeg(byte[] jpeg, int samples, int photometric, boolean interchange, int bitsPerPixel)
			throws Exception {
		// The reference is the decoded JPEG rather than the original page, so JPEG's loss is not
		// counted as a difference.
		BufferedImage expected = ImageIO.read(new ByteArrayInputStream(jpeg));
		File source = new File(dir, "jpeg.tif");
		File saved = new File(dir, "saved.tif");
		TiffImages.writeJpegTiff(source, jpeg, expected.getWidth(), expected.getHeight(), samples, photometric, interchange);

		Snowbnd snow = new Snowbnd();
		assertEquals(0, snow.IMG_decompress_bitmap(source.getPath(), 0));
		assertEquals(bitsPerPixel, snow.getBitsPerPixel());
		assertTrue(snow.IMG_save_bitmap(saved.getPath(), 0) > 0);
		assertEquals(0, TiffImages.differences(expected, TiffImages.read(saved).get(0)));
	}

	@Test
	void grayPageFromItsStrip() throws Exception {
		byte[] jpeg = jpeg(TiffImages.page(BufferedImage.TYPE_BYTE_GRAY, 83, 45, 1));
		assertDecodedAsTheJpeg(jpeg, 1, 1, false, 8);
	}

	@Test
	void colourPageFromItsInterchangeStream() throws Exception {
		byte[] jpeg = jpeg(TiffImages.page(BufferedImage.TYPE_INT_RGB, 83, 45, 2));
		// Photometric 6 is YCbCr in TIFF; here the page is read from its interchange stream and
		// decodes at 24 bits.
		assertDecodedAsTheJpeg(jpeg, 3, 6, true, 24);
	}

	@Test
	void damagedStreamGivesANegativeCode() throws Exception {
		byte[] jpeg = jpeg(TiffImages.page(BufferedImage.TYPE_BYTE_GRAY, 83, 45, 1));
		byte[] damaged = Arrays.copyOf(jpeg, jpeg.length);
		// The first two bytes, the JPEG start marker, stay; everything after them becomes 0x55.
		Arrays.fill(damaged, 2, damaged.length, (byte) 0x55);
		File source = new File(dir, "damaged.tif");
		TiffImages.writeJpegTiff(source, damaged, 83, 45, 1, 1, false);
		assertTrue(new Snowbnd().IMG_decompress_bitmap(source.getPath(), 0) < 0);
	}
}
