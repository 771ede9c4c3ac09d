import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Shared by the tests: waiting for a condition, reading what the programs print, the files of the
 * board stand-in and the log of its gpio command.
 */
class TestSupport
{
	static final Path GPIO_LOG = Path.of(System.getenv().getOrDefault("GPIO_DIR", "/tmp/gpio"), "log");

	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** From here on, what this JVM prints to standard output is kept too, for printed(). */
	static synchronized void captureOut()
	{
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				console.write(b);
				synchronized (out)
				{
					out.write(b);
				}
			}
		}, true));
	}

	static String printed()
	{
		synchronized (out)
		{
			return out.toString();
		}
	}

	static void waitPrinted(int from, String text) throws InterruptedException
	{
		waitFor("[" + text + "] printed", () -> printed().indexOf(text, from) >= 0);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	static String read(Path file)
	{
		try
		{
			return Files.exists(file) ? Files.readString(file) : "";
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	static String gpioLogSince(int mark)
	{
		return read(GPIO_LOG).substring(mark);
	}

	static String read(String file)
	{
		return read(Path.of(file));
	}

	/** Runs r on the event thread and waits for it, as a click from the user would. */
	static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	static Thread daemon(String name, Runnable r)
	{
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}
}
