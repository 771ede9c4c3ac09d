/**
 * Prints "IP is: " followed by the static field Ip.IP.
 */
public class Dummy
{
	public static void main(String[] args)
	{
		System.out.println("IP is: " + Ip.IP);
	}
}
