/*
 * Exercises the socket wrappers on loopback: a UDP server receives a raw datagram through rxData,
 * and a TCP EgorSocket connects to a local ServerSocket and trades 100-byte command frames and raw
 * data in both directions.
 */
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class EgorSocketsTest
{
	@Test
	void aUdpServerTakesOneDatagramForEachRxData() throws Throwable
	{
		EgorUDPSocket server = new EgorUDPSocket();
		server.createSocketAsServer(2000, 0, 3, 0);
		try (DatagramSocket client = new DatagramSocket())
		{
			// The client addresses the port read back from server.udpSocket rather than assuming
			// which one was bound.
			client.send(new DatagramPacket(new byte[] { 7, 8, 9 }, 3, InetAddress.getLoopbackAddress(),
					server.udpSocket.getLocalPort()));
			byte[] data = new byte[3];
			server.rxData(data);
			assertArrayEquals(new byte[] { 7, 8, 9 }, data);
		}
		finally
		{
			server.disconnect();
		}
	}

	@Test
	void egorSocketSendsAndReceivesCommandsAndDataOverTcp() throws Throwable
	{
		// The wrapper connects to port 9666 on loopback, so the listener must exist before
		// createSocket is called.
		try (ServerSocket server = new ServerSocket(9666))
		{
			EgorSocket sock = new EgorSocket();
			sock.createSocket("TCP", InetAddress.getLoopbackAddress(), 5000, 0, 3);
			Socket peer = server.accept();
			DataInputStream in = new DataInputStream(peer.getInputStream());

			sock.send("RX_1", null);
			byte[] frame = new byte[100];
			// Commands travel as 100-byte frames with padding after the text; trim() strips the
			// padding because it drops every char up to and including space, zero bytes among
			// them.
			in.readFully(frame);
			assertEquals("RX_1", new String(frame).trim());
			sock.sendData(new byte[] { 1, 2, 3 }, null);
			byte[] data = new byte[3];
			in.readFully(data);
			assertArrayEquals(new byte[] { 1, 2, 3 }, data);

			// The reply mirrors that format: a command zero-padded to 100 bytes, then three data
			// bytes that rxData reads into the same 3-byte buffer.
			peer.getOutputStream().write(Arrays.copyOf("LENGTH_3".getBytes(), 100));
			peer.getOutputStream().write(new byte[] { 4, 5, 6 });
			assertEquals("LENGTH_3", sock.rxCmd(null));
			sock.rxData(data, null);
			assertArrayEquals(new byte[] { 4, 5, 6 }, data);
			sock.disconnect();
		}
	}
}
