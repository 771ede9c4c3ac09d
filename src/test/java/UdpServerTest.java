/*
 * Runs UdpServer.main on a daemon thread and talks to it over loopback UDP port 8666. A ping gets
 * a "P O N G !" reply, named commands print which pin got which value, a command without an
 * underscore is reported without stopping the server, and END makes main return.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class UdpServerTest
{
	@BeforeAll
	static void capture()
	{
		TestSupport.captureOut();
	}

	static Thread start() throws InterruptedException
	{
		// from skips lines printed by earlier runs, so each start waits for its own "waiting for
		// new datagram".
		int from = TestSupport.printed().length();
		Thread server = TestSupport.daemon("UdpServer", () -> UdpServer.main(new String[0]));
		TestSupport.waitPrinted(from, "waiting for new datagram");
		return server;
	}

	static void send(DatagramSocket s, String cmd) throws Exception
	{
		// Using cmd.length() as the byte count works because these commands are ASCII, where chars
		// and bytes match one to one.
		s.send(new DatagramPacket(cmd.getBytes(), cmd.length(), InetAddress.getLoopbackAddress(), 8666));
	}

	static void end(DatagramSocket s, Thread server) throws Exception
	{
		// Each test ends its server, so the next test's server does not find another one still
		// listening on port 8666.
		send(s, "END");
		server.join(10000);
		assertFalse(server.isAlive(), "END ends the server");
	}

	@Test
	void pingGetsPongAndCommandsPickTheirPins() throws Exception
	{
		Thread server = start();
		try (DatagramSocket s = new DatagramSocket())
		{
			// With a 10 s timeout, a lost pong makes receive throw and fail the test instead of
			// blocking forever.
			s.setSoTimeout(10000);
			send(s, "ping");
			DatagramPacket pong = new DatagramPacket(new byte[100], 100);
			s.receive(pong);
			assertEquals("P O N G !", new String(pong.getData(), 0, pong.getLength()));

			int from = TestSupport.printed().length();
			send(s, "moving_left");
			TestSupport.waitPrinted(from, "sent 1 to pin 5");
			send(s, "clear_backward");
			TestSupport.waitPrinted(from, "sent 0 to pin 4");
			send(s, "clear_all");
			TestSupport.waitPrinted(from, "Simulating shut down all pins");
			end(s, server);
		}
	}

	@Test
	void aCommandWithoutUnderscoreIsReportedAndTheServerGoesOn() throws Exception
	{
		Thread server = start();
		try (DatagramSocket s = new DatagramSocket())
		{
			int from = TestSupport.printed().length();
			send(s, "forward");
			TestSupport.waitPrinted(from, "Client Horked");
			send(s, "moving_right");
			TestSupport.waitPrinted(from, "sent 1 to pin 6");
			end(s, server);
		}
	}
}
