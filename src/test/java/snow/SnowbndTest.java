package snow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnowbndTest {

	@TempDir
	File dir;

	@Test
	void readsEachPageAndSavesThemAsG4() throws Exception {
		BufferedImage[] pages = { TiffImages.page(101, 67, 0), TiffImages.page(101, 67, 1), TiffImages.page(64, 40, 2) };
		File source = new File(dir, "source.tif");
		File saved = new File(dir, "saved.tif");
		TiffImages.write(source, null, pages);

		Snowbnd snow = new Snowbnd();
		for (int i = 0; i < pages.length; i++) {
			assertEquals(0, snow.IMG_decompress_bitmap(source.getPath(), i));
			assertEquals(true, snow.IMG_save_bitmap(saved.getPath(), 10) > 0);
		}
		assertEquals(-11, snow.IMG_decompress_bitmap(source.getPath(), 3));

		List<BufferedImage> back = TiffImages.read(saved);
		assertEquals(pages.length, back.size());
		for (int i = 0; i < pages.length; i++) {
			assertEquals(0, TiffImages.differences(pages[i], back.get(i)), "page " + i);
		}
	}
}
