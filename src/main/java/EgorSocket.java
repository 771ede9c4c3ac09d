/*
 * Sends and receives over UDP or TCP, choosing the path on each call from the type string stored
 * by createSocket. Any type other than "UDP" takes the TCP path. Commands travel as fixed 100-byte
 * zero-padded frames that the receiver trims, while data buffers move at their own length. Both
 * modes use port 9666: UDP binds it locally, and TCP connects to it on the server address.
 * createSocket must run first, since every path reads g_sockType and the open socket.
 */
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * UDP or TCP.
 */

public class EgorSocket
{
	DatagramSocket udpSocket;
	Socket tcpSocket;

	InetAddress g_sockServerAddr;
	int g_sockPort = 9666;
	int g_sockBufferSize = 32768;
	// if zero socket/streams never time out
	int g_sockTimeout = 30000;
	int g_sockRefreshTime;
	int g_sockDscp;
	String g_sockType;

	public EgorSocket()
	{
	}

	public void setSocketStuff(int sockTimeout, int dscp)
			throws Throwable
	{
		g_sockTimeout = sockTimeout;
		g_sockDscp = dscp;

		if (g_sockType.equals("UDP"))
		{
			udpSocket.setSoTimeout(g_sockTimeout);
			udpSocket.setTrafficClass(g_sockDscp);
		}
		else
		{
			tcpSocket.setSoTimeout(g_sockTimeout);
			tcpSocket.setTrafficClass(g_sockDscp);
		}
	}

	// serverAddr = server address
	public void createSocket(
			String type
			, InetAddress serverAddr
			, int timeOut
			, int dscp
			, int sockBufferSize)
			throws Throwable
	{
		g_sockType = type;
		g_sockServerAddr = serverAddr;
		g_sockTimeout = timeOut;
		g_sockDscp = dscp;
		g_sockBufferSize = sockBufferSize;
		// Closes any previous socket before opening the new one, so a repeated call replaces the
		// connection.
		disconnect();

		if (g_sockType.equals("UDP"))
		{
			// serverAddr plays no part here: the UDP socket only binds local port 9666, and each
			// send names its own destination.
			udpSocket = new DatagramSocket(g_sockPort);
		}
		else
		{
			tcpSocket = new Socket(g_sockServerAddr, g_sockPort);
		}

		setSocketStuff(g_sockTimeout, g_sockDscp);
	}

	/**
	 * Reopens with the stored settings when a send finds the socket null or closed, so it relies
	 * on an earlier public createSocket.
	 */
	private void createSocket()
			throws Throwable
	{
		createSocket(g_sockType, g_sockServerAddr, g_sockTimeout, g_sockDscp, g_sockBufferSize);
	}

	/**
	 * Closes the sockets but keeps the references, which is why the send paths check isClosed as
	 * well as null.
	 */
	protected void disconnect()
	{
		if (udpSocket != null)
			udpSocket.close();

		if (tcpSocket != null)
		{
			try
			{
				tcpSocket.close();
			}
			catch(Throwable e)
			{

			}
		}
	}

	// null pktFrom will work for client
	public Object rxCmd(EgorPkt pktFrom) throws Throwable
	{
		if (g_sockType.equals("UDP"))
		{
			return rxCmdUDP(pktFrom);
		}
		else
		{
			return rxCmdTCP(pktFrom);
		}
	}



	/**
	 * Static, so shared by every EgorSocket. Each distinct sender address of a UDP command is
	 * added once, in arrival order, and never removed.
	 */
	static List<InetAddress> farEnds = new ArrayList<InetAddress>();

	protected Object rxCmdUDP(EgorPkt pktFrom) throws Throwable
	{
		byte buf[] = new byte[100];
		DatagramPacket pkt = null;

		if (pktFrom == null)
		{
			pkt = new DatagramPacket(buf, buf.length);
		}
		else
		{
			pkt = new DatagramPacket(buf, buf.length, pktFrom.ia, pktFrom.port);
		}

		udpSocket.receive(pkt);

		InetAddress ia = pkt.getAddress();

		if (!farEnds.contains(ia))
			farEnds.add(ia);

		System.out.println("Rx'd [" + pkt.getLength() + "] bytes from [" + ia + "]");

		// trim drops the zero padding and surrounding spaces. The 100-byte buffer keeps at most
		// 100 bytes of a longer datagram.
		String msg = new String(buf).trim();

		// The sender's address and port go into the result, so a caller can reply with send(reply,
		// ep).
		EgorPkt ep = new EgorPkt(ia, pkt.getPort(), msg);

		System.out.println("Rx'd [" + msg + "]");

		return ep;
	}

	/**
	 * pktFrom is ignored and a plain String is returned, so rxCmd yields an EgorPkt in UDP mode
	 * but a String in TCP mode.
	 */
	protected String rxCmdTCP(EgorPkt pktFrom) throws Throwable
	{
		byte buf[] = new byte[100];
		// Over TCP each command is a fixed 100-byte frame on the stream.
		new DataInputStream(tcpSocket.getInputStream()).readFully(buf);

		System.out.println("Rx'd [" + buf.length + "] bytes");

		String msg = new String(buf).trim();

		System.out.println("Rx'd [" + msg + "]");

		return msg;
	}

	public void rxData(byte[] buffer, InetAddress ia) throws Throwable
	{
		if (g_sockType.equals("UDP"))
		{
			rxDataUDP(buffer, ia);
		}
		else
		{
			rxDataTCP(buffer, ia);
		}
	}

	protected void rxDataUDP(byte[] buf, InetAddress ia) throws Throwable
	{
		DatagramPacket pkt = new DatagramPacket(buf, buf.length);
		udpSocket.receive(pkt);
	}

	protected void rxDataTCP(byte[] buf, InetAddress ia) throws Throwable
	{
		// readFully blocks until buf is full or the stream ends, so both sides must agree on the
		// data size.
		new DataInputStream(tcpSocket.getInputStream()).readFully(buf);
	}

	public void send(String msg, EgorPkt pktTo) throws Throwable
	{
		if (g_sockType.equals("UDP"))
		{
			sendUDP(msg, pktTo);
		}
		else
		{
			sendTCP(msg, pktTo);
		}
	}

	protected void sendUDP(String msg, EgorPkt pktTo) throws Throwable
	{
		if ( (udpSocket == null) || (udpSocket.isClosed() ))
		{
			createSocket();
		}

		byte buf[] = new byte[100];
		// The message is zero-padded to 100 bytes; a msg longer than 100 bytes throws.
		byte[] msgBytes = msg.getBytes();
		System.arraycopy(msgBytes, 0, buf, 0, msgBytes.length);

		DatagramPacket pkt = new DatagramPacket(buf, buf.length, pktTo.ia, pktTo.port);
		udpSocket.send(pkt);
	}

	protected void sendTCP(String msg, EgorPkt pktTo) throws Throwable
	{
		if ( (tcpSocket == null) || (tcpSocket.isClosed() ))
		{
			createSocket();
		}

		byte buf[] = new byte[100];
		byte[] msgBytes = msg.getBytes();
		System.arraycopy(msgBytes, 0, buf, 0, msgBytes.length);

		tcpSocket.getOutputStream().write(buf);
	}

	public void sendData(byte[] buffer, EgorPkt pktTo) throws Throwable
	{
		if (g_sockType.equals("UDP"))
		{
			sendDataUDP(buffer, pktTo);
		}
		else
		{
			sendDataTCP(buffer, pktTo);
		}
	}

	protected void sendDataUDP(byte[] buf, EgorPkt pktTo) throws Throwable
	{
		DatagramPacket pkt = new DatagramPacket(buf, buf.length, pktTo.ia, pktTo.port);
		udpSocket.send(pkt);
	}

	protected void sendDataTCP(byte[] buf, EgorPkt pktTo) throws Throwable
	{
		tcpSocket.getOutputStream().write(buf);
	}

	/**
	 * This is an inner class, not a static one, so creating it needs an enclosing EgorSocket;
	 * rxCmdUDP supplies it implicitly.
	 */
	public class EgorPkt
	{
		public DatagramPacket clientPkt;
		public String msg;
		public InetAddress ia;
		public int port;

		public EgorPkt()
		{

		}
		public EgorPkt(InetAddress a, int p, String m)
		{
			ia = a;
			port = p;
			msg = m;
		}
	}
}
