/*
 * Runs IpGet and Dummy in separate JVMs on a temporary copy of a class file. It checks that IpGet
 * writes the address of interface lo into a placeholder in Ip.class, and that for a class without
 * the placeholder IpGet exits non-zero and leaves the file unchanged.
 */
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class IpGetDummyTest
{
	static final Path CLASSES = Path.of("target/classes").toAbsolutePath();

	static String run(String... command) throws Exception
	{
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// A non-zero exit fails the test, with the combined output as the message.
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void dummyPrintsTheAddressThatIpGetPatchedIn(@TempDir Path dir) throws Exception
	{
		Path copy = dir.resolve("Ip.class");
		Files.copy(CLASSES.resolve("Ip.class"), copy);
		run(TestSupport.JAVA, "-cp", CLASSES.toString(), "IpGet", copy.toString(), "lo");
		// The temporary directory comes before target/classes on the class path, so Dummy loads
		// the patched Ip rather than the built one.
		String out = run(TestSupport.JAVA, "-cp", dir + ":" + CLASSES, "Dummy");
		// the address is padded with spaces to the length of the placeholder
		assertEquals("IP is: ?127.0.0.1      ", out.lines().findFirst().get());
	}

	@Test
	void aClassWithoutThePlaceholderIsLeftAsItIs(@TempDir Path dir) throws Exception
	{
		Path copy = dir.resolve("Dummy.class");
		Files.copy(CLASSES.resolve("Dummy.class"), copy);
		Process p = new ProcessBuilder(TestSupport.JAVA, "-cp", CLASSES.toString(), "IpGet", copy.toString(), "lo")
				.redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertNotEquals(0, p.waitFor());
		assertArrayEquals(Files.readAllBytes(CLASSES.resolve("Dummy.class")), Files.readAllBytes(copy));
	}
}
