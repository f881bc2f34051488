package snow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Makes test images and reads TIFF files back with javax.imageio.
 */
public class TiffImages {

	/** A page of the given type with a pattern that differs with seed. */
	public static BufferedImage page(int type, int width, int height, int seed) {
		BufferedImage image = new BufferedImage(width, height, type);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int v = (x * (seed + 3) + y * (seed + 5) + x * y / (seed + 7)) & 0xff;
				int rgb = (v << 16) | ((255 - v) << 8) | ((x * 4 + seed * 40) & 0xff);
				if (type == BufferedImage.TYPE_BYTE_BINARY) {
					rgb = ((x / (seed + 3) + y / 5) % 3 == 0) ? 0xffffff : 0;
				}
				image.setRGB(x, y, rgb);
			}
		}
		return image;
	}

	public static BufferedImage page(int width, int height, int seed) {
		return page(BufferedImage.TYPE_BYTE_BINARY, width, height, seed);
	}

	/** Writes the pages as one TIFF, with a javax.imageio compression type or none. */
	public static void write(File file, String compression, BufferedImage... pages) throws Exception {
		file.delete();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (compression != null) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionType(compression);
			}
			writer.prepareWriteSequence(null);
			for (BufferedImage page : pages) {
				writer.writeToSequence(new IIOImage(page, null, null), param);
			}
			writer.endWriteSequence();
		}
		writer.dispose();
	}

	public static List<BufferedImage> read(File file) throws Exception {
		List<BufferedImage> pages = new ArrayList<>();
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			reader.setInput(in);
			for (int i = 0; i < reader.getNumImages(true); i++) {
				pages.add(reader.read(i));
			}
		}
		reader.dispose();
		return pages;
	}

	/** Number of pixels whose RGB differs, or -1 when the sizes differ. */
	public static int differences(BufferedImage a, BufferedImage b) {
		if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
			return -1;
		}
		int count = 0;
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				if ((a.getRGB(x, y) & 0xffffff) != (b.getRGB(x, y) & 0xffffff)) {
					count++;
				}
			}
		}
		return count;
	}
}
