/*
 * Holds one DatagramPacket and a String, both set by the two-argument constructor.
 */
import java.net.DatagramPacket;

class ClientPkt
{
	public DatagramPacket clientPkt;
	public String lastCmd;
	public ClientPkt()
	{

	}
	public ClientPkt(DatagramPacket recv, String str)
	{
		clientPkt = recv;
		lastCmd = str;
	}
}
