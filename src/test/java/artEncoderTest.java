/*
 * Tests artEncoder end to end. The first test writes 209 small image files and a little-endian old
 * art file, then runs main and checks the new file's header, the copied bytes, the entry table and
 * the 4-byte-aligned data area. It also checks that no descriptor under the temporary folder is
 * left open and that a missing image raises FileNotFoundException. The second test runs main in a
 * child JVM with two arguments and expects the usage text and exit status 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class artEncoderTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	static String extension(int i) {
		// Picks an extension by index, for example 104 gives .png, 105 gives .pdf, 175 gives .tiff
		// and 198 gives .png.
		if ((i <= 104) || i == 198) return ".png";
		if ((i >= 105 && i <= 174) || (i >= 185 && i <= 193) || i == 195 || i == 197 || i >= 200) return ".pdf";
		return ".tiff";
	}

	// Entry 5's name is a NaN bit pattern, which must come out unchanged.
	static long name(int i) {
		// Other names are a fixed high word plus the index, so each is distinct.
		return i == 5 ? -1L : 0x4E414D4500000000L + i;
	}

	static byte[] data(int i) {
		// Sizes run from 0 to 10 bytes, so every padding remainder occurs. For example, i=10 gives
		// bytes 11 to 20, and i=0, 11, 22 give empty data.
		byte[] data = new byte[i % 11];
		for (int b = 0; b < data.length; b++) data[b] = (byte) (i + b + 1);
		return data;
	}

	@Test
	public void encodesNewArtFileFromImagesAndOldFile() throws Exception {
		File images = temp.newFolder("images");
		for (int i = 0; i < 209; i++) Files.write(new File(images, i + extension(i)).toPath(), data(i));

		// The layout is an 8-byte header, 209 offsets ending at 844, 12 copied bytes up to 856,
		// then 209 entries of 16 bytes ending at 4200.
		ByteBuffer old = ByteBuffer.allocate(4200).order(ByteOrder.LITTLE_ENDIAN);
		old.putShort((short) 1).putShort((short) 209).putInt(4320);
		for (int i = 0; i < 209; i++) old.putInt(856 + 16 * i);
		byte[] copied = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		old.put(copied);
		// Size and offset 99 are placeholders that the new file must replace.
		for (int i = 0; i < 209; i++) old.putLong(name(i)).putInt(99).putInt(99);
		Path oldFile = temp.getRoot().toPath().resolve("old.bin");
		Files.write(oldFile, old.array());
		Path newFile = temp.getRoot().toPath().resolve("new.bin");

		artEncoder.main(new String[] {images.getPath(), oldFile.toString(), newFile.toString()});

		// No file under the temporary folder is left open.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				Path target = Files.readSymbolicLink(fd);
				// Each open descriptor's link target is compared against the real path of the
				// temporary root.
				assertFalse(target.toString(), target.startsWith(temp.getRoot().toPath().toRealPath()));
			}
		}

		ByteBuffer out = ByteBuffer.wrap(Files.readAllBytes(newFile)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1, out.getShort(0));
		assertEquals(209, out.getShort(2));
		assertEquals(4320, out.getInt(4));
		assertArrayEquals(copied, Arrays.copyOfRange(out.array(), 844, 856));
		int offset = 0;
		for (int i = 0; i < 209; i++) {
			int entry = 856 + 16 * i;
			byte[] data = data(i);
			assertEquals(entry, out.getInt(8 + 4 * i));
			assertEquals(name(i), out.getLong(entry));
			assertEquals(data.length, out.getInt(entry + 8));
			// Offsets are running sums of sizes rounded up to 4. For example, entry 1 (1 byte) is
			// at 0 and entry 2 is at 4.
			assertEquals(offset, out.getInt(entry + 12));
			int start = 4320 + offset;
			offset += (data.length + 3) / 4 * 4;
			assertArrayEquals(data, Arrays.copyOfRange(out.array(), start, start + data.length));
			// Padding after each data block must be zero.
			for (int p = start + data.length; p < 4320 + offset; p++) assertEquals(0, out.get(p));
		}
		// The file ends exactly after the last padded block.
		assertEquals(4320 + offset, out.capacity());

		// A missing image is reported, not created empty and encoded with size 0.
		File missing = new File(images, "7.png");
		missing.delete();
		try {
			artEncoder.main(new String[] {images.getPath(), oldFile.toString(), newFile.toString()});
			throw new AssertionError("no exception for a missing image");
		} catch (FileNotFoundException expected) {
		}
		assertFalse(missing.exists());
	}

	@Test
	public void printsUsageAndExitsWithOneOnFewerThanThreeArguments() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// A separate JVM lets the exit status be checked without ending the test runner.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "artEncoder", "a", "b")
				.redirectErrorStream(true).start();
		// Output is read before waitFor so a full pipe cannot stall the child.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(1, process.waitFor());
		assertTrue(output, output.contains("Usage: artEncoder.jar inputFolder oldArtFile newArtFile"));
	}
}
