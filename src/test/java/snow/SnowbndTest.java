/*
 * Writes TIFF files with TiffImages, some through javax.imageio and some tag by tag with
 * writeTiff, then decodes a page with IMG_decompress_bitmap. Each page is saved with
 * IMG_save_bitmap under a numbered type and read back to compare pixels. Decoding returns 0 on
 * success and a negative code on failure: -11 for a page past the last, -2 for a missing file.
 * Saving returns a positive value on success and adds a page when the file already exists, which
 * is why saved() deletes its file first.
 */
package snow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the imaging library through Snowbnd, on TIFF files made with javax.imageio.
 */
class SnowbndTest {

	@TempDir
	File dir;

	BufferedImage bitonal = TiffImages.page(101, 67, 1);

	BufferedImage gray = TiffImages.page(BufferedImage.TYPE_BYTE_GRAY, 83, 45, 1);

	BufferedImage colour = TiffImages.page(BufferedImage.TYPE_3BYTE_BGR, 83, 45, 2);

	/** Saves what snow holds into a new file with the type and reads its first page back. */
	BufferedImage saved(Snowbnd snow, int type) throws Exception {
		File file = new File(dir, "saved.tif");
		file.delete();
		assertTrue(snow.IMG_save_bitmap(file.getPath(), type) > 0, "save type " + type);
		return TiffImages.read(file).get(0);
	}

	Snowbnd decoded(File file, int page) {
		Snowbnd snow = new Snowbnd();
		assertEquals(0, snow.IMG_decompress_bitmap(file.getPath(), page));
		return snow;
	}

	@Test
	void readsEachPageAndSavesThemAsG4() throws Exception {
		BufferedImage[] pages = { TiffImages.page(101, 67, 0), TiffImages.page(101, 67, 1), TiffImages.page(64, 40, 2) };
		File source = new File(dir, "source.tif");
		File saved = new File(dir, "saved.tif");
		TiffImages.write(source, null, pages);

		Snowbnd snow = new Snowbnd();
		// One Snowbnd decodes each page in turn, and each save with type 10 adds a page to
		// saved.tif, so three pages come back.
		for (int i = 0; i < pages.length; i++) {
			assertEquals(0, snow.IMG_decompress_bitmap(source.getPath(), i));
			assertEquals(true, snow.IMG_save_bitmap(saved.getPath(), 10) > 0);
		}
		// Page 3 of a three-page file is past the last one and gives -11.
		assertEquals(-11, snow.IMG_decompress_bitmap(source.getPath(), 3));

		List<BufferedImage> back = TiffImages.read(saved);
		assertEquals(pages.length, back.size());
		for (int i = 0; i < pages.length; i++) {
			assertEquals(0, TiffImages.differences(pages[i], back.get(i)), "page " + i);
		}
	}

	@Test
	void decodesOneBitPagesOfEveryCompression() throws Exception {
		File source = new File(dir, "source.tif");
		// T4Options 0 is G3 1D, 1 is G3 2D
		Object[][] kinds = { { null, -1 }, { "PackBits", -1 }, { "CCITT RLE", -1 }, { "CCITT T.4", 0 },
				{ "CCITT T.4", 1 }, { "CCITT T.6", -1 }, { "LZW", -1 } };
		// Each kind pairs a compression name with a T4Options value, -1 for the kinds without one.
		for (Object[] kind : kinds) {
			TiffImages.write(source, (String) kind[0], (Integer) kind[1], bitonal);
			Snowbnd snow = decoded(source, 0);
			assertEquals(1, snow.getBitsPerPixel());
			assertEquals(0, TiffImages.differences(bitonal, saved(snow, 0)), Arrays.toString(kind));
		}
		// with BlackIsZero every pixel of the G3 page turns over
		TiffImages.write(source, "CCITT T.4", 0, bitonal);
		// Tag 262 is PhotometricInterpretation; value 1 makes 0 mean black, so all 101 * 67 = 6767
		// pixels differ.
		TiffImages.setShortTag(source, 262, 1);
		assertEquals(101 * 67, TiffImages.differences(bitonal, saved(decoded(source, 0), 0)));
	}

	@Test
	void readsStripOffsetsStoredAsShortsAndDirectoriesAfterTheData() throws Exception {
		// 8 x 6 gray in three strips of two rows, stored last strip first
		BufferedImage expected = new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY);
		byte[] data = new byte[48];
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 8; x++) {
				expected.getRaster().setSample(x, y, 0, x * 30 + y * 7);
				// Each strip holds 16 bytes, two rows of 8, and strip 2 - y / 2 puts rows 0 and 1
				// last; for y = 5, x = 3 the byte is at 0 * 16 + 8 + 3 = 11.
				data[(2 - y / 2) * 16 + (y % 2) * 8 + x] = (byte) (x * 30 + y * 7);
			}
		}
		File source = new File(dir, "source.tif");
		// Each array is tag, type, values, and type 3 is SHORT, so StripOffsets (273) is stored as
		// shorts. The offsets 40, 24 and 8 fit data starting at byte 8: 40 reaches data[32], where
		// rows 0 and 1 lie.
		TiffImages.writeTiff(source, data, new int[] { 256, 3, 8 }, new int[] { 257, 3, 6 }, new int[] { 258, 3, 8 },
				new int[] { 259, 3, 1 }, new int[] { 262, 3, 1 }, new int[] { 273, 3, 40, 24, 8 },
				new int[] { 277, 3, 1 }, new int[] { 278, 3, 2 }, new int[] { 279, 3, 16, 16, 16 });
		assertEquals(0, TiffImages.differences(expected, saved(decoded(source, 0), 0)));
		// a second page: a copy of the directory at the end, linked from the first
		ByteBuffer tiff = ByteBuffer.wrap(Arrays.copyOf(Files.readAllBytes(source.toPath()), 300))
				.order(ByteOrder.LITTLE_ENDIAN);
		// Bytes 4 to 7 of a TIFF header hold the offset of the first directory.
		int directory = tiff.getInt(4);
		int end = Files.readAllBytes(source.toPath()).length;
		// A directory is a 2-byte count and nine 12-byte entries, so its link to the next one is
		// at directory + 110; it now points at the old end of the file.
		tiff.putInt(directory + 2 + 9 * 12, end);
		// The copy's entries keep the same strip offsets, so page 1 has the same pixels as page 0.
		tiff.put(end, tiff.array(), directory, 2 + 9 * 12);
		Files.write(source.toPath(), tiff.array());
		assertEquals(0, TiffImages.differences(expected, saved(decoded(source, 1), 0)));
		StreamBuffer stream = new StreamBuffer();
		stream.open(source.getPath(), 0);
		assertEquals(2, TiffDecoder.countIfds(stream));
		stream.close();
	}

	@Test
	void decodesYCbCrPages() throws Exception {
		// rows of two pixel pairs, each Y0 Y1 Cb Cr, padded to three bytes a pixel
		BufferedImage expected = new BufferedImage(4, 4, BufferedImage.TYPE_3BYTE_BGR);
		byte[] data = new byte[48];
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				int luma = 140 + x * 20 + y * 10;
				expected.setRGB(x, y, luma * 0x010101);
				// A row uses 12 bytes, four pixels at three each, and a pair takes 4 of them as Y0
				// Y1 Cb Cr. For x = 3, y = 1, luma goes to byte 17 and Cr to 19, and bytes 8 to 11
				// of each row are padding. Cb and Cr of 128 carry no colour, so the expected pixel
				// is gray.
				data[y * 12 + (x / 2) * 4 + x % 2] = (byte) luma;
				data[y * 12 + (x / 2) * 4 + 2 + x % 2] = (byte) 128;
			}
		}
		File source = new File(dir, "source.tif");
		// Tag 262 value 6 marks YCbCr and 277 gives three samples; the strip offset and byte count
		// are LONGs (type 4).
		TiffImages.writeTiff(source, data, new int[] { 256, 3, 4 }, new int[] { 257, 3, 4 }, new int[] { 258, 3, 8 },
				new int[] { 259, 3, 1 }, new int[] { 262, 3, 6 }, new int[] { 273, 4, 8 }, new int[] { 277, 3, 3 },
				new int[] { 278, 3, 4 }, new int[] { 279, 4, 48 });
		assertEquals(0, TiffImages.differences(expected, saved(decoded(source, 0), 0)));
	}

	@Test
	void decodesGrayAndColourPages() throws Exception {
		File source = new File(dir, "source.tif");
		for (String compression : new String[] { null, "LZW" }) {
			TiffImages.write(source, compression, gray, colour);
			assertEquals(0, TiffImages.differences(gray, saved(decoded(source, 0), 0)), compression);
			assertEquals(24, decoded(source, 1).getBitsPerPixel());
			assertEquals(0, TiffImages.differences(colour, saved(decoded(source, 1), 0)), compression);
		}
	}

	@Test
	void reportsPagesAndFilesItCannotRead() throws Exception {
		File source = new File(dir, "source.tif");
		TiffImages.write(source, null, bitonal);
		File text = new File(dir, "text.tif");
		// 200 zero bytes under a .tif name have no TIFF header and must give a negative code.
		Files.write(text.toPath(), new byte[200]);
		Snowbnd snow = new Snowbnd();
		assertEquals(-11, snow.IMG_decompress_bitmap(source.getPath(), 1));
		assertEquals(-2, snow.IMG_decompress_bitmap(new File(dir, "missing.tif").getPath(), 0));
		assertTrue(snow.IMG_decompress_bitmap(text.getPath(), 0) < 0);
	}

	@Test
	void decodesFromAStream() throws Exception {
		File source = new File(dir, "source.tif");
		TiffImages.write(source, "CCITT T.6", TiffImages.page(90, 40, 0), bitonal);
		byte[] bytes = Files.readAllBytes(source.toPath());
		Snowbnd snow = new Snowbnd();
		// The stream form takes page 1 just as the file form does, so the result must match the
		// second image written.
		assertEquals(0, snow.IMG_decompress_bitmap(new DataInputStream(new ByteArrayInputStream(bytes)), 1));
		assertEquals(0, TiffImages.differences(bitonal, saved(snow, 10)));
	}

	@Test
	void takesAnAwtImageAtOneAnd24Bits() throws Exception {
		Snowbnd snow = new Snowbnd();
		// The second argument is the requested depth: the bitonal image is taken at 1 bit and the
		// colour one at 24.
		assertEquals(0, snow.IMG_decompress_bitmap(bitonal, 1));
		assertEquals(1, snow.getBitsPerPixel());
		assertEquals(0, TiffImages.differences(bitonal, saved(snow, 10)));
		assertEquals(0, snow.IMG_decompress_bitmap(colour, 24));
		assertEquals(24, snow.getBitsPerPixel());
		assertEquals(0, TiffImages.differences(colour, saved(snow, 0)));
		// other depths take the three bytes a pixel too
		assertEquals(0, snow.IMG_decompress_bitmap(colour, 8));
		assertEquals(24, snow.getBitsPerPixel());
		assertEquals(0, TiffImages.differences(colour, saved(snow, 0)));
	}

	@Test
	void savesWithEachType() throws Exception {
		File source = new File(dir, "source.tif");
		TiffImages.write(source, null, bitonal);
		Snowbnd snow = decoded(source, 0);
		for (int type : new int[] { 0, 8, 10, 16, 51 }) {
			assertEquals(0, TiffImages.differences(bitonal, saved(snow, type)), "type " + type);
		}
		File byExtension = new File(dir, "extension.v2.tif");
		// Type -1 leaves the choice to the name; the extra dot means only the last extension can
		// decide it.
		assertTrue(snow.IMG_save_bitmap(byExtension.getPath(), -1) > 0);
		assertEquals(0, TiffImages.differences(bitonal, TiffImages.read(byExtension).get(0)));
	}

	@Test
	void storesARowGivenAsRuns() throws Exception {
		File source = new File(dir, "source.tif");
		TiffImages.write(source, null, bitonal);
		Snowbnd snow = decoded(source, 0);
		// Row 1's runs are packed big-endian, ByteBuffer's default order, and handed to writeRow;
		// the test expects them to become row 0.
		int[] runs = snow.dis_runs_ptrs[1];
		ByteBuffer bytes = ByteBuffer.allocate(runs.length * 4);
		bytes.asIntBuffer().put(runs);
		assertEquals(0, snow.writeRow(bytes.array(), 0, runs.length * 4));
		assertArrayEquals(runs, snow.dis_runs_ptrs[0]);
	}

	@Test
	void savesOnlyTheCropWindow() throws Exception {
		File source = new File(dir, "source.tif");
		TiffImages.write(source, null, bitonal, gray);
		for (int page = 0; page < 2; page++) {
			Snowbnd snow = decoded(source, page);
			// The crop rectangle is x, y, width, height, as getSubimage(10, 5, 30, 20) shows; the
			// 1-bit page is saved with type 10 and the gray one with type 0.
			snow.set_croprect(10, 5, 30, 20);
			BufferedImage expected = (page == 0 ? bitonal : gray).getSubimage(10, 5, 30, 20);
			assertEquals(0, TiffImages.differences(expected, saved(snow, page == 0 ? 10 : 0)), "page " + page);
		}
	}

	@Test
	void packBitsOfAnEightBitImageIsRefused() throws Exception {
		File source = new File(dir, "source.tif");
		TiffImages.write(source, null, gray);
		// Type 16 saves the 1-bit page in savesWithEachType but gives -21 for an 8-bit one.
		assertEquals(-21, decoded(source, 0).IMG_save_bitmap(new File(dir, "packbits.tif").getPath(), 16));
	}

	@Test
	void savesIntoAByteArray() throws Exception {
		File source = new File(dir, "source.tif");
		TiffImages.write(source, null, colour);
		byte[] buffer = new byte[100000];
		// The return value is the length of the TIFF written into the buffer, so only that many
		// bytes are kept; the 83 x 45 x 3 = 11205 bytes of pixels fit well within 100000.
		int length = decoded(source, 0).IMG_save_bitmap(buffer, 0);
		File copy = new File(dir, "copy.tif");
		Files.write(copy.toPath(), Arrays.copyOf(buffer, length));
		assertEquals(0, TiffImages.differences(colour, TiffImages.read(copy).get(0)));
	}

	@Test
	void describesTheImageAndKeepsTheResolutionSet() throws Exception {
		File source = new File(dir, "source.tif");
		TiffImages.write(source, null, bitonal);
		Snowbnd snow = decoded(source, 0);
		assertEquals(101, snow.getWidth());
		assertEquals(67, snow.getHeight());
		assertEquals(1, snow.getBitsPerPixel());
		// 800 x 600 is filled by the image's height, in integer steps: 800 / (800 * 67 / 600)
		assertEquals(898, snow.getInitialZoom(800, 600));
		snow.setXdpi(300);
		// With X and Y set apart, neither can pass for the other after the save with type 10 and a
		// fresh decode.
		snow.setYdpi(150);
		File saved = new File(dir, "saved.tif");
		snow.IMG_save_bitmap(saved.getPath(), 10);
		Snowbnd back = decoded(saved, 0);
		assertEquals(300, back.getXdpi());
		assertEquals(150, back.getYdpi());
	}
}
