/*
 * Checks that StreamBuffer's readBytes returns the same ten bytes from three sources: a file
 * opened with mode 1, a file opened with mode 2 after writeBytes and seek(0, 0), and a byte array.
 */
package snow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bulk byte reader over each kind of buffer the writers open.
 */
class StreamBufferTest {

	@TempDir
	File dir;

	byte[] bytes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

	/**
	 * Asserts that readBytes reports all ten bytes, so a short read fails the test instead of
	 * comparing a partly filled array.
	 */
	byte[] read(StreamBuffer buffer) {
		byte[] back = new byte[bytes.length];
		assertEquals(bytes.length, buffer.readBytes(back, 0, bytes.length));
		return back;
	}

	@Test
	void readsBackFromFilesOpenedForWritingAndFromByteArrays() throws Exception {
		File file = new File(dir, "bytes");
		Files.write(file.toPath(), bytes);
		StreamBuffer buffer = new StreamBuffer();
		buffer.open(file.getPath(), 1);
		assertArrayEquals(bytes, read(buffer));
		buffer.close();

		buffer = new StreamBuffer();
		buffer.open(file.getPath(), 2);
		buffer.writeBytes(bytes, 0, bytes.length);
		buffer.seek(0, 0);
		assertArrayEquals(bytes, read(buffer));
		buffer.close();

		buffer = new StreamBuffer();
		// The buffer gets a copy, so the expected array stays a separate object from the one being
		// read.
		buffer.open(bytes.clone(), 0);
		assertArrayEquals(bytes, read(buffer));
	}
}
