/**
 * Returns a UDP socket for "UDP" and a TCP one for anything else.
 */
public class EgorSocketFactory
{
	public static IEgorSock createEgorSocket(String sockType)
	{
		if (sockType.equals("UDP"))
			return new EgorUDPSocket();
		else
			return new EgorTCPSocket();
	}
}
