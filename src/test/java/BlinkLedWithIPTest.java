/*
 * Runs BlinkLedWithIP in a separate JVM under stubs/board, with WLAN0 giving the address and
 * BOARD_SYS pointing at a temporary directory. It watches that directory's led0 brightness switch
 * on and then off, then checks the trigger file and what the program printed.
 */
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlinkLedWithIPTest
{
	@Test
	void blinksTheFirstDigitOfTheLastOctetOnLed0(@TempDir Path sys) throws Exception
	{
		ProcessBuilder pb = new ProcessBuilder("stubs/board", TestSupport.JAVA, "-cp", "target/classes",
				"BlinkLedWithIP").redirectErrorStream(true);
		pb.environment().put("WLAN0", "10.0.0.21/24");
		pb.environment().put("BOARD_SYS", sys.toString());
		Process board = pb.start();
		StringBuffer out = new StringBuffer();
		// The output is drained on its own thread so the child never stalls on a full pipe;
		// StringBuffer is used because the test thread reads it too.
		TestSupport.daemon("board output", () -> {
			try (InputStream in = board.getInputStream())
			{
				for (int c; (c = in.read()) >= 0;)
					out.append((char) c);
			}
			catch(Exception e)
			{
			}
		});
		Path led0 = sys.resolve("leds/led0");
		try
		{
			TestSupport.waitFor("led0 on", () -> TestSupport.read(led0.resolve("brightness")).equals("1\n"));
			TestSupport.waitFor("led0 off", () -> TestSupport.read(led0.resolve("brightness")).equals("0\n"));
		}
		finally
		{
			// destroy followed by waitFor makes sure the child has exited before the trigger file
			// and the output are checked.
			board.destroy();
			board.waitFor();
		}
		assertEquals("none\n", TestSupport.read(led0.resolve("trigger")));
		assertTrue(out.indexOf("OUR IP IS [10.0.0.21]") >= 0, out.toString());
		assertTrue(out.indexOf("[2]led ON...") >= 0, out.toString());
	}
}
