package snow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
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
		write(file, compression, -1, pages);
	}

	/** The same, with the T4Options tag set to t4Options unless it is -1. */
	public static void write(File file, String compression, int t4Options, BufferedImage... pages) throws Exception {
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
				IIOMetadata metadata = null;
				if (t4Options != -1) {
					TIFFDirectory directory = TIFFDirectory.createFromMetadata(
							writer.getDefaultImageMetadata(new ImageTypeSpecifier(page), param));
					directory.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance()
							.getTag(BaselineTIFFTagSet.TAG_T4_OPTIONS), TIFFTag.TIFF_LONG, 1, new long[] { t4Options }));
					metadata = directory.getAsMetadata();
				}
				writer.writeToSequence(new IIOImage(page, null, metadata), param);
			}
			writer.endWriteSequence();
		}
		writer.dispose();
	}

	/**
	 * Writes a one-page TIFF around a JPEG stream (compression 6): the stream is the page's strip,
	 * and with interchange set the JPEGInterchangeFormat tag points at it too.
	 */
	public static void writeJpegTiff(File file, byte[] jpeg, int width, int height, int samples, int photometric,
			boolean interchange) throws Exception {
		int[][] tags = { { 256, 4, width }, { 257, 4, height }, { 258, 3, 8 }, { 259, 3, 6 }, { 262, 3, photometric },
				{ 273, 4, 0 }, { 277, 3, samples }, { 278, 4, height }, { 279, 4, jpeg.length }, { 513, 4, 0 } };
		int count = interchange ? tags.length : tags.length - 1;
		int dataOffset = 8 + 2 + count * 12 + 4;
		ByteBuffer tiff = ByteBuffer.allocate(dataOffset + jpeg.length).order(ByteOrder.LITTLE_ENDIAN);
		tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) count);
		for (int i = 0; i < count; i++) {
			int[] tag = tags[i];
			int value = (tag[0] == 273 || tag[0] == 513) ? dataOffset : tag[2];
			tiff.putShort((short) tag[0]).putShort((short) tag[1]).putInt(1);
			if (tag[1] == 3) {
				tiff.putShort((short) value).putShort((short) 0);
			} else {
				tiff.putInt(value);
			}
		}
		tiff.putInt(0).put(jpeg);
		Files.write(file.toPath(), tiff.array());
	}

	/** Sets a tag of one SHORT in the first directory of a big-endian TIFF, as javax.imageio writes. */
	public static void setShortTag(File file, int tag, int value) throws Exception {
		ByteBuffer tiff = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		int directory = tiff.getInt(4);
		for (int i = 0; i < tiff.getShort(directory); i++) {
			if (tiff.getShort(directory + 2 + i * 12) == tag) {
				tiff.putShort(directory + 2 + i * 12 + 8, (short) value);
			}
		}
		Files.write(file.toPath(), tiff.array());
	}

	/**
	 * Writes a little-endian one-page TIFF with the data from offset 8 and the directory after it.
	 * A tag is {tag, type, values...} of type 3 (SHORT) or 4 (LONG); values that do not fit in the
	 * entry follow the directory.
	 */
	public static void writeTiff(File file, byte[] data, int[]... tags) throws Exception {
		int directory = 8 + data.length + (data.length & 1);
		int extra = directory + 2 + tags.length * 12 + 4;
		ByteBuffer tiff = ByteBuffer.allocate(extra + 1024).order(ByteOrder.LITTLE_ENDIAN);
		tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(directory).put(data);
		tiff.position(directory);
		tiff.putShort((short) tags.length);
		for (int[] tag : tags) {
			int size = tag[1] == 3 ? 2 : 4;
			int count = tag.length - 2;
			tiff.putShort((short) tag[0]).putShort((short) tag[1]).putInt(count);
			int at = tiff.position();
			if (count * size > 4) {
				tiff.putInt(at, extra);
				at = extra;
				extra += count * size;
			}
			tiff.position(tiff.position() + 4);
			for (int i = 0; i < count; i++) {
				if (size == 2) {
					tiff.putShort(at + i * 2, (short) tag[2 + i]);
				} else {
					tiff.putInt(at + i * 4, tag[2 + i]);
				}
			}
		}
		Files.write(file.toPath(), Arrays.copyOf(tiff.array(), extra));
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
