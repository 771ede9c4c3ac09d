/*
 * Writes a file, has FileChangeNotifier watch it with a 50 ms refresh, and waits until getBytes()
 * returns the new contents after each write.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileChangeNotifierTest
{
	@Test
	void theCachedBytesFollowTheFile(@TempDir Path dir) throws Exception
	{
		File file = dir.resolve("test.jpg").toFile();
		Files.write(file.toPath(), "first".getBytes());
		FileChangeNotifier.setRefresh(50);
		FileChangeNotifier.watchDir(dir.toString(), "test.jpg");
		TestSupport.waitFor("the first bytes", () -> Arrays.equals("first".getBytes(), FileChangeNotifier.getBytes()));

		Files.write(file.toPath(), "second, longer".getBytes());
		// The modified time moves two seconds ahead, so a check by timestamp sees a change even if
		// both writes fall within the file system's time resolution.
		file.setLastModified(file.lastModified() + 2000);
		TestSupport.waitFor("the changed bytes",
				() -> Arrays.equals("second, longer".getBytes(), FileChangeNotifier.getBytes()));
	}
}
