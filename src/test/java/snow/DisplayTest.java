/*
 * Decodes a 60 x 40 page whose colour is constant over each 5 x 5 block and paints it over a
 * magenta background. Placement is checked through the fields the paint call leaves: the crop
 * window dis_crop_xs, dis_crop_ys, dis_crop_xe and dis_crop_ye, and the painted area dis_xs,
 * dis_ys, dis_xsize and dis_ysize.
 */
package snow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IMG_display_bitmap_aspect paints into an image the size of the container; what lands there is
 * compared with the source's pixels at the centre of each of its 5 x 5 blocks.
 */
class DisplayTest {

	@TempDir
	File dir;

	BufferedImage source = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);

	Snowbnd snow = new Snowbnd();

	Panel container = new Panel();

	BufferedImage screen = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);

	@BeforeEach
	void decode() throws Exception {
		for (int y = 0; y < source.getHeight(); y++) {
			for (int x = 0; x < source.getWidth(); x++) {
				// Red steps by 20 per block column and green by 30 per block row, up to 220 and
				// 210, so every block has its own colour.
				source.setRGB(x, y, (x / 5 * 20) << 16 | (y / 5 * 30) << 8 | 0x80);
			}
		}
		File file = new File(dir, "page.tif");
		TiffImages.write(file, null, source);
		assertEquals(0, snow.IMG_decompress_bitmap(file.getPath(), 0));
		container.setSize(400, 300);
	}

	int display(int zoom) {
		Graphics g = screen.getGraphics();
		g.setColor(Color.MAGENTA);
		g.fillRect(0, 0, 400, 300);
		return snow.IMG_display_bitmap_aspect(g, container, 0, 0, 400, 300, zoom);
	}

	/** Block centres of the crop window that land in the painted area with another colour. */
	int misplacedBlocks(int rotation) {
		int wrong = 0;
		for (int y = 2; y < source.getHeight(); y += 5) {
			for (int x = 2; x < source.getWidth(); x += 5) {
				// Treats dis_crop_xe and dis_crop_ye as the window's width and height. Adding 0.5
				// takes the pixel's centre, and centres outside the window are skipped.
				double u = (x - snow.dis_crop_xs + 0.5) / snow.dis_crop_xe;
				double v = (y - snow.dis_crop_ys + 0.5) / snow.dis_crop_ye;
				if (u < 0 || u >= 1 || v < 0 || v >= 1) {
					continue;
				}
				// For 90 the source's top-left corner goes to the top right, a clockwise quarter
				// turn; 270 turns the other way.
				double[] turned = rotation == 90 ? new double[] { 1 - v, u }
						: rotation == 180 ? new double[] { 1 - u, 1 - v }
						: rotation == 270 ? new double[] { v, 1 - u } : new double[] { u, v };
				int px = snow.dis_xs + (int) (turned[0] * snow.dis_xsize);
				int py = snow.dis_ys + (int) (turned[1] * snow.dis_ysize);
				if ((screen.getRGB(px, py) & 0xffffff) != (source.getRGB(x, y) & 0xffffff)) {
					wrong++;
				}
			}
		}
		return wrong;
	}

	@Test
	void fitsTheImageInTheContainer() {
		assertEquals(0, display(0));
		// 60 x 40 fills the width and is centred: 400 x 266 from row 17
		assertEquals(17, snow.dis_ys);
		assertEquals(266, snow.dis_ysize);
		assertEquals(0, misplacedBlocks(0));
		// Row 5 lies above the painted area, so the background shows there; without zoom, no
		// scroll bar is made.
		assertEquals(Color.MAGENTA.getRGB(), screen.getRGB(200, 5));
		assertNull(snow.hsb);
	}

	@Test
	void zoomAddsScrollbarsAndShowsAWindow() {
		assertEquals(0, display(800));
		assertNotNull(snow.hsb);
		assertNotNull(snow.vsb);
		assertEquals(2, container.getComponentCount());
		assertTrue(snow.dis_crop_xe < 60 && snow.dis_crop_ye < 40);
		assertEquals(0, misplacedBlocks(0));
	}

	@Test
	void rotatesTheImage() {
		// Each call is expected to set the angle outright, not add to the one before.
		for (int rotation : new int[] { 90, 180, 270 }) {
			snow.display_angle(rotation);
			assertEquals(0, display(0));
			assertEquals(0, misplacedBlocks(rotation), "rotation " + rotation);
		}
	}

	@Test
	void fitsToWidthOrHeight() {
		snow.fit_to_width(1);
		assertEquals(0, display(0));
		assertEquals(0, misplacedBlocks(0));
		// After the quarter turn the page is 40 wide and 60 tall, and fitting to height gives it
		// the container's full 300 rows.
		snow.display_angle(90);
		snow.fit_to_height(1);
		assertEquals(0, display(0));
		assertEquals(300, snow.dis_ysize);
		assertEquals(0, misplacedBlocks(90));
	}
}
