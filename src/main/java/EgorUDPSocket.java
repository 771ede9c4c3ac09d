/*
 * Carries 100-byte text commands and raw data blocks over one UDP socket, in a server or client
 * role set by the create method that ran. Each rx/tx call checks that a socket is open, then
 * dispatches on g_isServer. A server binds a fixed port and replies to whichever address and port
 * sent the latest command, so it must receive before it can send. A client sends everything to the
 * address and port given at creation. Timeout and traffic class are kept in fields and applied
 * through setSocketStuff.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class EgorUDPSocket implements IEgorSock {

	DatagramSocket udpSocket;
	int g_clientPort;
	int g_serverPort;
	InetAddress g_serverAddr;
	InetAddress g_clientAddr;

	int g_sockBufferSize = 0x8000;
	int g_sockTimeout = 30000;
	int g_sockRefreshTime;
	int g_sockDscp;
	String g_sockType;
	boolean g_isServer;
	
	@Override
	public void setSocketStuff(int soTimeout, int dscp) throws Throwable {

		g_sockTimeout=soTimeout;
		g_sockDscp=dscp;
		
		// A receive waits at most soTimeout ms before throwing SocketTimeoutException; 0 waits
		// forever.
		udpSocket.setSoTimeout(soTimeout);
		udpSocket.setTrafficClass(dscp);
	}
	
	@Override
	public void createSocketAsServer(int sockTimeout, int sockDscp, int sockBufferSize, int serverPort)
			throws Throwable {

		g_isServer=true;
		g_sockTimeout=sockTimeout;
		g_sockDscp=sockDscp;
		g_sockBufferSize=sockBufferSize;
		g_serverPort=serverPort;
		
		// Closes any earlier socket first so its port is released before this instance rebinds.
		disconnect();

		udpSocket = new DatagramSocket(g_serverPort);

		setSocketStuff(sockTimeout, sockDscp);

	}

	/**
	 * 
	 * @param serverAddr -- server side IP addr for client
	 *            connection
	 */
	@Override
	public void createSocketAsClient(InetAddress serverAddr, int sockTimeout, int sockDscp, int sockBufferSize, int serverPort)
			throws Throwable {

		g_serverAddr=serverAddr;
		g_sockTimeout=sockTimeout;
		g_sockDscp=sockDscp;
		g_sockBufferSize=sockBufferSize;
		g_serverPort=serverPort;
		
		disconnect();

		// The unbound constructor picks an ephemeral local port; the server learns it from each
		// incoming packet.
		udpSocket = new DatagramSocket();
		
		setSocketStuff(sockTimeout, sockDscp);
	}

	public void disconnect() {

		if(udpSocket!=null) udpSocket.close();
	}
	/**
	 * Static, so it gathers every distinct sender address across all instances; entries are only
	 * ever added.
	 */
	static List<InetAddress> farEnds=new ArrayList<InetAddress>();
	/**
	 * blocks until a command packet is received
	 */
	@Override
	public Object rxCmd(String expectedCmd) throws Throwable {
		
		if(udpSocket==null || udpSocket.isClosed()) throw new IOException("POSSIBLE PROGRAMMING ERROR: SOCKET NULL OR CLOSED");
		
		Object response=null;
		if(g_isServer){
			response=rxCmdAsServer();
		}else{
			response=rxCmdAsClient();
		}
		return(response);


	}
	protected Object rxCmdAsClient() throws Throwable {

		///commands travel in fixed 100 byte packets
		byte[] b=new byte[100];

		DatagramPacket packet = new DatagramPacket(b, b.length);

		// Blocks until a datagram arrives or the timeout throws; bytes past 100 in a longer
		// datagram are dropped.
		udpSocket.receive(packet);

		System.out.println("     Rx'd ["+packet.getLength()+"] bytes");
		
		// The buffer is fresh and zero-filled, so unused tail bytes decode as NUL characters,
		// which trim() strips along with spaces. Decoding uses the platform default charset.
		String cmd=new String(b);
		cmd=cmd.trim();
		System.out.println("     Rx'd ["+cmd+"]");
		return(cmd);
	}
	protected Object rxCmdAsServer() throws Throwable {
		
		///commands travel in fixed 100 byte packets
		byte[] b=new byte[100];

		DatagramPacket packet = new DatagramPacket(b, 0, b.length);

		udpSocket.receive(packet);

		///remember the sender so replies go back to it
		InetAddress requestorAddr=packet.getAddress();
		if(!farEnds.contains(requestorAddr)) farEnds.add(requestorAddr);
		// Overwritten on every received command, so replies and data always follow the most recent
		// sender.
		g_clientPort=packet.getPort();
		g_clientAddr=packet.getAddress();
		System.out.println("     Rx'd ["+packet.getLength()+"] bytes from ["+g_clientAddr+"]/"+g_clientPort);
		String cmd=new String(b);
		cmd=cmd.trim();
		System.out.println("     Rx'd ["+cmd+"]");
		return(cmd);
	}

	@Override
	public void rxData(byte[] b) throws Throwable {
		if(udpSocket==null || udpSocket.isClosed()) throw new IOException("POSSIBLE PROGRAMMING ERROR: SOCKET NULL OR CLOSED");
			

		if(g_isServer){
			rxDataAsServer(b);
		}else{
			rxDataAsClient(b);
		}
	}
	protected void rxDataAsClient(byte[] b) throws Throwable {

		DatagramPacket packet = new DatagramPacket(b, b.length);

		// The packet length is not passed back, so the caller cannot tell how many of b's bytes
		// were filled; a datagram longer than b is cut to b's length.
		udpSocket.receive(packet);
	}
	protected void rxDataAsServer(byte[] b) throws Throwable {
		DatagramPacket packet = new DatagramPacket(b, b.length);
		udpSocket.receive(packet);
	}



	@Override
	public void txCmd(String cmd) throws Throwable {
		if(udpSocket==null || udpSocket.isClosed()){
			throw new IOException("POSSIBLE PROGRAMMING ERROR: SOCKET NULL OR CLOSED");
		}

		System.out.println("Sending ["+cmd+"]...");
		if(g_isServer){
			txCmdAsServer(cmd);
		}else{
			txCmdAsClient(cmd);
		}
		
	}
	protected void txCmdAsClient(String cmd) throws Throwable {
		byte[] b=new byte[100];

		byte[] cmdBytes=cmd.getBytes();
		// A command longer than 100 encoded bytes makes arraycopy throw; a shorter one is
		// zero-padded, and the receiver's trim() removes the padding.
		System.arraycopy(cmdBytes, 0, b, 0, cmdBytes.length);
		
		DatagramPacket packet = new DatagramPacket(b, b.length, g_serverAddr,g_serverPort);
		udpSocket.send(packet);
	}
	protected void txCmdAsServer(String cmd) throws Throwable {
		byte[] b=new byte[100];

		byte[] cmdBytes=cmd.getBytes();
		System.arraycopy(cmdBytes, 0, b, 0, cmdBytes.length);
		
		// These fields are set only by rxCmdAsServer, so the server must receive a command before
		// it can send.
		DatagramPacket packet = new DatagramPacket(b, b.length, g_clientAddr, g_clientPort);
		udpSocket.send(packet);
	}
	
	
	@Override
	public void txData(byte[] b) throws Throwable {
		if(udpSocket==null || udpSocket.isClosed()){
			throw new IOException("POSSIBLE PROGRAMMING ERROR: SOCKET NULL OR CLOSED");
		}
		
		if(g_isServer){
			txDataAsServer(b);
		}else{
			txDataAsClient(b);
		}
	}
	protected void txDataAsClient(byte[] b) throws Throwable {
		DatagramPacket packet = new DatagramPacket(b, b.length, g_serverAddr, g_serverPort);
		
		udpSocket.send(packet);
	}
	protected void txDataAsServer(byte[] b) throws Throwable {
		///client addr/port were recorded by rxCmdAsServer()
		DatagramPacket packet = new DatagramPacket(b, b.length, g_clientAddr, g_clientPort);
		udpSocket.send(packet);
	}

}
