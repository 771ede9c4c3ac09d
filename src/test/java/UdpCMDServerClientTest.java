/*
 * Starts one UdpCMDServer for all tests and builds a fresh UdpCMDClient GUI for each test, pointed
 * at 127.0.0.1. After each button it checks the gpio command log, or the gpio4 files under /sys.
 * The tests cover a ping that enables the buttons, driving, swapping left and right, the light,
 * the servo, sending before any ping, a name that does not resolve, and an unparsable run length.
 */
import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UdpCMDServerClientTest
{
	/**
	 * Writes 0 to pins 1 and 4; every drive sequence checked here contains this after the move's
	 * own on and off.
	 */
	static final String BRAKE_ALL = "gpio write 1 0\ngpio write 4 0\n";

	static int startMark;

	@BeforeAll
	static void startServer() throws Exception
	{
		TestSupport.captureOut();
		// startMark lets a test look at every log line since the server started, such as the setup
		// of the light pin's mode.
		startMark = TestSupport.read(TestSupport.GPIO_LOG).length();
		TestSupport.daemon("UdpCMDServer", () -> new UdpCMDServer().begin());
		TestSupport.waitPrinted(0, "waiting for new datagram");
	}

	/**
	 * Set on the event thread by newClient, so button() can search the panel for buttons that have
	 * no field of their own.
	 */
	JPanel panel;

	UdpCMDClient newClient() throws Exception
	{
		UdpCMDClient client = new UdpCMDClient();
		TestSupport.onEdt(() -> {
			panel = client.buildGUI();
			client.serverTF.setText("127.0.0.1");
		});
		return client;
	}

	/**
	 * Clears the status first, so the wait sees the reply to this click and not an earlier one.
	 */
	static void ping(UdpCMDClient client) throws Exception
	{
		TestSupport.onEdt(() -> client.statusTF.setText(""));
		TestSupport.onEdt(client.connectBT::doClick);
		TestSupport.waitFor("the pong", () -> client.statusTF.getText().contains("Egor is ready to roll"));
		TestSupport.waitFor("the buttons", client.fBT::isEnabled);
	}

	/**
	 * Searches the component tree depth first for the first button whose text matches exactly,
	 * returning null if none does.
	 */
	static AbstractButton button(Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof AbstractButton && ((AbstractButton) child).getText().equals(text))
				return (AbstractButton) child;
			AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static void click(AbstractButton b, int mark, String gpioLog) throws Exception
	{
		TestSupport.onEdt(b::doClick);
		TestSupport.waitFor(gpioLog, () -> TestSupport.gpioLogSince(mark).equals(gpioLog));
	}

	@Test
	void pingThenDriveSwapLightAndMoveTheCamera() throws Exception
	{
		UdpCMDClient client = newClient();
		ping(client);
		assertTrue(client.btSwapLR.isEnabled());

		int mark = TestSupport.read(TestSupport.GPIO_LOG).length();
		// Forward turns pin 1 on and off, brakes pins 1 and 4, then writes 0 to pin 6 and then to
		// pin 5.
		click(client.fBT, mark, "gpio write 1 1\ngpio write 1 0\n" + BRAKE_ALL + "gpio write 6 0\ngpio write 5 0\n");

		TestSupport.onEdt(client.btSwapLR::doClick);
		mark = TestSupport.read(TestSupport.GPIO_LOG).length();
		// After the swap, the left button pulses pin 5 and ends by writing 0 to pin 5 and then pin
		// 6, the reverse of the forward case's final order.
		click(client.lBT, mark, "gpio write 5 1\ngpio write 5 0\n" + BRAKE_ALL + "gpio write 5 0\ngpio write 6 0\n");

		mark = TestSupport.read(TestSupport.GPIO_LOG).length();
		click(button(panel, "Light On"), mark, "gpio write 3 1\n");
		assertTrue(TestSupport.gpioLogSince(startMark).contains("gpio mode 3 out\n"), "the light pin is an output");

		TestSupport.onEdt(client.jbServo::doClick);
		// "10" is a single pulse in gpio4's value file.
		TestSupport.waitFor("the servo pulse", () -> TestSupport.read("/sys/class/gpio/gpio4/value").equals("10"));
		assertEquals("out", TestSupport.read("/sys/class/gpio/gpio4/direction"));
	}

	@Test
	void moveBeforeAnyPingReportsTheSendError() throws Exception
	{
		UdpCMDClient client = newClient();
		TestSupport.onEdt(client.jbServo::doClick);
		// Clicking the servo button before any ping leaves a send error for the "F 1" command in
		// the status field.
		assertTrue(client.statusTF.getText().startsWith("ERROR TXING CMD [F 1"), client.statusTF.getText());
	}

	@Test
	void aNameThatDoesNotResolveEndsTheAttempt() throws Exception
	{
		UdpCMDClient client = newClient();
		TestSupport.onEdt(() -> client.serverTF.setText("egor.invalid"));
		int from = TestSupport.printed().length();
		TestSupport.onEdt(client.connectBT::doClick);
		TestSupport.waitFor("the error", () -> client.statusTF.getText().startsWith("Error getting connection"));
		// The extra second gives any retry time to print, so a single "Attempting connection"
		// shows the attempt stops after the failed lookup.
		Thread.sleep(1000);
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// every occurrence.
		assertEquals(1, TestSupport.printed().substring(from).split("Attempting connection", -1).length - 1);
	}

	@Test
	void anUnparsableRunLengthPingsWithTheDefault() throws Exception
	{
		UdpCMDClient client = newClient();
		client.cmdLengthTF.setText("soon");
		ping(client);
		// The unparsable text falls back to "2", which reaches the server as a run time of 2000;
		// the second ping checks that the rewritten field still sends 2000.
		assertEquals(2000, UdpCMDServer.cmdRunTime);
		assertEquals("2", client.cmdLengthTF.getText());
		ping(client);
		assertEquals(2000, UdpCMDServer.cmdRunTime);
	}
}
