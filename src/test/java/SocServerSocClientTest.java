/*
 * Starts SocServer in this JVM and drives a SocClient GUI against it on localhost. It checks the
 * gpio log and the printed lines as forward is pressed twice and then pBT, and checks that
 * disconnecting returns the server to waiting. The second test points the client at a name under
 * .invalid, which never resolves, and checks that disconnect plus an interrupt end the retrying
 * thread.
 */
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SocServerSocClientTest
{
	@Test
	void forwardTogglesPinOneShutdownClearsAllAndDisconnectEnds() throws Exception
	{
		TestSupport.captureOut();
		TestSupport.daemon("SocServer", () -> SocServer.main(new String[0]));
		TestSupport.waitPrinted(0, "waiting for new client...");

		SocClient client = new SocClient();
		TestSupport.onEdt(() -> {
			client.buildGUI();
			client.serverTF.setText("localhost");
		});
		TestSupport.onEdt(client.connectBT::doClick);
		TestSupport.waitFor("the connection", client.fBT::isEnabled);

		// mark is the current log length, so only the writes from this test's clicks are compared.
		int mark = TestSupport.read(TestSupport.GPIO_LOG).length();
		TestSupport.onEdt(client.fBT::doClick);
		TestSupport.waitFor("pin 1 on", () -> TestSupport.gpioLogSince(mark).equals("gpio write 1 1\n"));
		TestSupport.waitPrinted(0, "...rread [moving_forward]");
		TestSupport.onEdt(client.fBT::doClick);
		TestSupport.waitPrinted(0, "...rread [clear_forward]");
		TestSupport.onEdt(client.pBT::doClick);
		TestSupport.waitPrinted(0, "shut down all pins");
		// The first forward press writes 1 1, the second clears it with 1 0, and shutting down
		// writes 0 to pins 1, 4, 5 and 6 in that order.
		assertEquals("gpio write 1 1\ngpio write 1 0\n"
				+ "gpio write 1 0\ngpio write 4 0\ngpio write 5 0\ngpio write 6 0\n", TestSupport.gpioLogSince(mark));

		// from skips the earlier "waiting for new client...", so the wait below needs a freshly
		// printed one.
		int from = TestSupport.printed().length();
		TestSupport.onEdt(client.disconnectBT::doClick);
		TestSupport.waitPrinted(from, "Client finished");
		TestSupport.waitPrinted(from, "waiting for new client...");
	}

	@Test
	void disconnectStopsTheConnectionAttempts() throws Exception
	{
		SocClient client = new SocClient();
		TestSupport.onEdt(() -> {
			client.buildGUI();
			client.serverTF.setText("egor.invalid");
		});
		TestSupport.onEdt(client.connectBT::doClick);
		TestSupport.waitFor("a failed attempt", () -> client.statusTF.getText().startsWith("Error getting connection"));
		// The retrying thread is picked out of all threads by its default "Thread-" name and a
		// frame from a SocClient inner class on its stack.
		Thread attempts = Thread.getAllStackTraces().entrySet().stream()
				.filter(e -> e.getKey().getName().startsWith("Thread-")
						&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("SocClient$")))
				.findFirst().get().getKey();
		TestSupport.onEdt(client.disconnectBT::doClick);
		// wakes it from the pause between attempts
		attempts.interrupt();
		attempts.join(5000);
		assertFalse(attempts.isAlive());
	}
}
