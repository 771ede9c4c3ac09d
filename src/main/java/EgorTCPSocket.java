/*
 * TCP implementation of IEgorSock that acts as either server or client. createSocketAsServer opens
 * a listening socket, and the first rxCmd accepts one peer into clientSocket. createSocketAsClient
 * connects clientSocket to the server straight away. After that, both roles exchange 100-byte
 * zero-padded command frames that are trimmed on receipt, plus raw data buffers at full length,
 * all on clientSocket. g_isServer, set by the server create path, picks the role for each call.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class EgorTCPSocket
	implements IEgorSock
{
	Socket clientSocket;
	ServerSocket serverSocket;

	int g_clientPort;
	int g_serverPort;
	InetAddress g_serverAddr; // as client
	InetAddress g_clientAddr; // as server

	int g_sockBufferSize = 32768;
	int g_sockTimeout = 30000;
	int g_sockDscp;
	int g_sockRefreshTime;
	String g_sockType;
	boolean g_isServer;

	public EgorTCPSocket()
	{

	}

	@Override
	public void setSocketStuff(
			int sockTimeout
			, int dscp)
			throws Throwable
	{
		g_sockTimeout = sockTimeout;
		g_sockDscp = dscp;

		// In server mode the timeout bounds accept, and dscp is stored but not applied to any
		// socket.
		if (g_isServer)
		{
			serverSocket.setSoTimeout(sockTimeout); // per accept() invoc.
		}
		else
		{
			clientSocket.setSoTimeout(sockTimeout);
			clientSocket.setTrafficClass(dscp);
		}
	}

	@Override
	public void createSocketAsServer(
			int sockTimeout
			, int dscp
			, int bufLength
			, int sPort
			)
			throws Throwable
	{
		g_isServer = true;

		g_sockTimeout = sockTimeout;
		g_sockDscp = dscp;
		g_sockBufferSize = bufLength;
		g_serverPort = sPort;

		disconnect(); // ensure previous closed.

		serverSocket = new ServerSocket(g_serverPort);

		setSocketStuff(g_sockTimeout, g_sockDscp);
	}

	@Override
	public void createSocketAsClient(
			InetAddress serverAddr
			, int sockTimeout
			, int dscp
			, int bufLength
			, int sPort)
			throws Throwable
	{
		g_serverAddr = serverAddr;
		g_sockTimeout = sockTimeout;
		g_sockDscp = dscp;
		g_sockBufferSize = bufLength;
		g_serverPort = sPort;

		disconnect(); // ensure previous closed.

		// Connects at once, so this blocks until the server accepts or the connect fails.
		clientSocket = new Socket(g_serverAddr, g_serverPort);
		System.out.println("Got TCP connection to server");

		setSocketStuff(g_sockTimeout, g_sockDscp);
	}


	// close whatever is open, ignoring failures, and reset the sockets
	@Override
	public void disconnect()
	{
		if (g_isServer)
		{
			try
			{
				serverSocket.close();
			}
			catch(Throwable t)
			{

			}
		}

		try
		{
			// On a first call clientSocket is null, and the resulting NullPointerException is
			// caught here. That lets the create methods call disconnect before anything is open.
			clientSocket.close();
		}
		catch(Throwable t)
		{

		}

		serverSocket = null;
		clientSocket = null;
	}

	static List<InetAddress> farEnds = new ArrayList<InetAddress>();

	@Override
	public Object rxCmd(String pktFrom) throws Throwable
	{
		// pktFrom is ignored, and both roles return the trimmed String.
		if (g_isServer)
		{
			return rxCmdAsServer();
		}
		else
		{
			return rxCmdAsClient();
		}
	}

	protected Object rxCmdAsClient() throws Throwable
	{
		String msg;

		if ( (clientSocket == null) || (clientSocket.isClosed() ))
		{
			throw new IOException("POSSIBLE PROGRAMMING ERROR SOCK IS NULL OR CLOSED");
		}

		byte buf[] = new byte[100];
		InputStream is = clientSocket.getInputStream();
		DataInputStream dis = new DataInputStream(is);
		dis.readFully(buf);

		System.out.println("     Rx'd [" + buf.length + "] bytes");
		msg = new String(buf).trim();
		System.out.println("     Rx'd [" + msg + "]");

		return msg;
	}

	protected Object rxCmdAsServer() throws Throwable
	{
		String msg;

		if ( (serverSocket == null) || (serverSocket.isClosed() ))
		{
			throw new IOException("POSSIBLE PROGRAMMING ERROR SOCK IS NULL OR CLOSED");
		}

		// A missing, closed or unconnected client means waiting in accept. accept throws
		// SocketTimeoutException out of this method when g_sockTimeout passes with no peer.
		if ( (clientSocket == null) || (clientSocket.isClosed()) || !clientSocket.isConnected())
		{
			System.out.println("no client yet...");
			clientSocket = serverSocket.accept();
			// The accepted socket does not take the server socket's accept timeout, so reads get
			// their own limit here.
			clientSocket.setSoTimeout(g_sockTimeout);
			System.out.println("...got client");
		}

		// Refreshed on every command so these always name the current peer.
		g_clientAddr = clientSocket.getInetAddress();
		g_clientPort = clientSocket.getPort();

		// Blocks until it gets a msg or times out
		byte buf[] = new byte[100];
		InputStream is = clientSocket.getInputStream();
		DataInputStream dis = new DataInputStream(is);

		try
		{
			dis.readFully(buf);
		}
		catch(Throwable t)
		{
			// a timeout just returns what was read so far
			if (!(t instanceof SocketTimeoutException))
			{
				// Any other failure, such as EOFException when the peer closes, drops clientSocket
				// so the next rxCmd accepts a new client, and the error is rethrown.
				System.out.println("Low level sock exception, resetting clientSock");
				try
				{
					clientSocket.close();
					clientSocket = null;
				}
				catch(Throwable tt)
				{

				}
				throw t;
			}
		}
		System.out.println("     Rx'd [" + buf.length + "] bytes");
		msg = new String(buf).trim();
		System.out.println("     Rx'd [" + msg + "]");

		return msg;
	}

	@Override
	public void rxData(byte[] buffer) throws Throwable
	{
		if (g_isServer)
			rxDataAsServer(buffer);
		else
			rxDataAsClient(buffer);
	}

	// fills buf with data; buf must be initialized already
	protected void rxDataAsClient(byte[] buf) throws Throwable
	{
		if ( (clientSocket == null) || (clientSocket.isClosed() ))
		{
			throw new IOException("POSSIBLE PROGRAMMING ERROR SOCK IS NULL OR CLOSED");
		}

		InputStream is = clientSocket.getInputStream();
		DataInputStream dis = new DataInputStream(is);
		// Blocks until buf is full. A timeout or end of stream throws and, unlike in
		// rxCmdAsServer, leaves clientSocket as it is.
		dis.readFully(buf);
	}

	/**
	 * Does not accept: a client must already be connected by an earlier rxCmd.
	 */
	protected void rxDataAsServer(byte[] buf) throws Throwable
	{
		if ( (clientSocket == null) || (clientSocket.isClosed() ))
		{
			throw new IOException("POSSIBLE PROGRAMMING ERROR SOCK IS NULL OR CLOSED");
		}

		InputStream is = clientSocket.getInputStream();
		DataInputStream dis = new DataInputStream(is);
		dis.readFully(buf);
	}

	@Override
	public void txCmd(String msg) throws Throwable
	{
		System.out.println("Sending [" + msg + "]...");
		if (g_isServer)
			txCmdAsServer(msg);
		else
			txCmdAsClient(msg);
	}

	protected void txCmdAsClient(String msg) throws Throwable
	{
		byte buf[] = new byte[100];

		// The frame is always 100 bytes and zero-padded, and the receiver trims the padding. A msg
		// longer than 100 bytes throws.
		byte[] msgBytes = msg.getBytes();
		System.arraycopy(msgBytes, 0, buf, 0, msgBytes.length);

		OutputStream os = clientSocket.getOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		dos.write(buf, 0, buf.length);
		dos.flush();
	}

	protected void txCmdAsServer(String msg) throws Throwable
	{
		// Only a client accepted by rxCmdAsServer can be written to, so calling this before the
		// first rxCmd throws.
		if ( (clientSocket == null) || (clientSocket.isClosed() ) || !clientSocket.isConnected())
		{
			throw new IOException("POSSIBLE PROGRAMMING PBLM, CLIENT SOCK NULL OR CLOSED");
		}

		byte buf[] = new byte[100];

		byte[] msgBytes = msg.getBytes();
		System.arraycopy(msgBytes, 0, buf, 0, msgBytes.length);

		OutputStream os = clientSocket.getOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		dos.write(buf, 0, buf.length);
		dos.flush();
	}

	@Override
	public void txData(byte[] buffer) throws Throwable
	{
		if (g_isServer)
			txDataAsServer(buffer);
		else
			txDataAsClient(buffer);
	}

	/**
	 * Writes buf as-is with no framing, so the peer's rxData buffer must have the same length to
	 * keep later frames aligned.
	 */
	protected void txDataAsClient(byte[] buf) throws Throwable
	{

		OutputStream os = clientSocket.getOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		dos.write(buf, 0, buf.length);
		dos.flush();
	}

	protected void txDataAsServer(byte[] buf) throws Throwable
	{
		if ( (clientSocket == null) || (clientSocket.isClosed() ) || !clientSocket.isConnected())
		{
			throw new IOException("POSSIBLE PROGRAMMING PBLM, CLIENT SOCK NULL OR CLOSED");
		}

		OutputStream os = clientSocket.getOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		dos.write(buf, 0, buf.length);
		dos.flush();
	}
}
