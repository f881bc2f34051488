package snow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Dithered printing: a white source of each depth gives a row of set bits.
 */
class PrintRendererTest {

	static final int WIDTH = 20;

	static final int HEIGHT = 4;

	/** A source of the depth whose every row holds the given bytes, with a gray palette. */
	Snowbnd source(int bits, byte... row) {
		Snowbnd snow = new Snowbnd();
		snow.dis_dib = new Dib();
		snow.dis_dib.header = new Dib_Head();
		snow.dis_dib.header.biWidth = snow.dis_width = snow.dis_crop_xe = WIDTH;
		snow.dis_dib.header.biHeight = snow.dis_height = snow.dis_crop_ye = HEIGHT;
		snow.dis_dib.header.biBitCount = (short) bits;
		snow.rowBytes = DibRunCodec.alignRowBytes(WIDTH, bits);
		snow.dis_dib.dib_ptr = new byte[snow.rowBytes * HEIGHT];
		for (int i = 0; i < snow.dis_dib.dib_ptr.length; i++) {
			snow.dis_dib.dib_ptr[i] = row[i % snow.rowBytes % row.length];
		}
		int colours = bits == 4 ? 16 : 256;
		snow.dis_dib.pRgb = new Rgbquad[colours];
		for (int i = 0; i < colours; i++) {
			snow.dis_dib.pRgb[i] = new Rgbquad();
			snow.dis_dib.pRgb[i].rgbRed = snow.dis_dib.pRgb[i].rgbGreen = snow.dis_dib.pRgb[i].rgbBlue = (byte) (i * 255 / (colours - 1));
		}
		return snow;
	}

	/** Dithers the source into a 1-bit image of its size and counts the set bits. */
	int setBits(Snowbnd source) {
		Dib dib = new Dib();
		dib.header = new Dib_Head();
		dib.header.biWidth = source.dis_crop_xe;
		dib.header.biHeight = HEIGHT;
		dib.header.biBitCount = 1;
		dib.header.biSizeImage = HEIGHT * DibRunCodec.alignRowBytes(dib.header.biWidth, 1);
		dib.dib_ptr = new byte[dib.header.biSizeImage];
		byte[] lookupTable = new byte[270];
		for (int i = 0; i < 256; i++) {
			lookupTable[i] = (byte) i;
		}
		assertEquals(0, PrintRenderer.ditherRows(source, new int[(WIDTH + 10) * 12], dib, HEIGHT, 0, lookupTable,
				new byte[source.rowBytes + 200], 0));
		int count = 0;
		for (byte b : dib.dib_ptr) {
			count += Integer.bitCount(b & 0xff);
		}
		return count;
	}

	@Test
	void dithersAWhiteSourceOfEachDepthToWhite() {
		byte white = (byte) 0xff;
		assertEquals(WIDTH * HEIGHT, setBits(source(4, white)), "4 bits");
		assertEquals(WIDTH * HEIGHT, setBits(source(8, white)), "8 bits");
		// 16 bits: the high byte of each sample is the palette index
		assertEquals(WIDTH * HEIGHT, setBits(source(16, white, (byte) 0)), "16 bits");
		assertEquals(WIDTH * HEIGHT, setBits(source(24, white)), "24 bits");
		// a crop that leaves out the black first half of each row
		byte[] row = new byte[WIDTH];
		for (int i = WIDTH / 2; i < WIDTH; i++) {
			row[i] = white;
		}
		Snowbnd cropped = source(8, row);
		cropped.dis_crop_xs = cropped.dis_crop_xe = WIDTH / 2;
		assertEquals(WIDTH / 2 * HEIGHT, setBits(cropped), "crop");
	}
}
