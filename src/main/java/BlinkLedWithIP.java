/*
 * Blinks led0 to show the last octet of this host's IPv4 address, once every ten minutes. main
 * puts blinkOurIP on a Timer. Each run takes the address from getOurIP and calls turnOffTrigger so
 * the LED stops following its kernel trigger. It then flashes the digits by writing brightness
 * values to sysfs through a shell. The static turnedOffTrigger flag is the only state kept between
 * runs.
 */
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class BlinkLedWithIP
{
	static final int BOOT_DELAY = 0;

	/**
	 * Period in milliseconds. The slowest octet, 255, needs about 68 s per pass and 340 s for all
	 * five passes, so a run ends well within it.
	 */
	static final int WAKE_AND_REPEAT = 600000;

	static final int SHORT_BLINK = 2000;
	static final int MEDIUM_BLINK = 8000;
	static final int REPEAT_FOR = 5; // number of times to blink IP digits
	static final int LONG_BLINK = 20000;

	static final String NI_INTERFACE_NAME = "wlan0";

	static boolean turnedOffTrigger = false; // by blinker, once only

	public static void main(String as[])
	{
		 final TimerTask task = new TimerTask() { public void run()
		 {
			 blinkOurIP();
		 }};

		 // The Timer's thread is not a daemon, so it keeps the JVM running after main returns.
		 final Timer t = new Timer();
		 t.schedule(task, BOOT_DELAY,WAKE_AND_REPEAT);
	}

	public static void turnOffTrigger()
	{
		if (!turnedOffTrigger)
		{
			try
			{
				// run through a shell so the redirect to the sysfs file takes effect
				String[] cmd = { "sh", "-c", "echo none > /sys/class/leds/led0/trigger" };
				Process proc = Runtime.getRuntime().exec(cmd);

				proc.waitFor();

				// Set only when the write completed, so a failed attempt is retried on the next
				// run.
				turnedOffTrigger = true;
			}
			catch(Throwable e)
			{
				e.printStackTrace();
				System.err.println("Turning off trigger ^");
			}
		}
	}

	public static void blinkOurIP()
	{
		String ip = getOurIP();

		if (ip == null)
		{
			System.err.println("Couldn't get IP for some reason");
			return;
		}

		System.out.println("OUR IP IS [" + ip + "]");

		turnOffTrigger();

		try
		{
			Runtime r = Runtime.getRuntime();
			Process proc = null;

			// blink the digits of the last octet
			String str = ip.substring(ip.lastIndexOf(".") + 1);
			char chx[] = str.toCharArray();

			// Each digit d gives d flashes of SHORT_BLINK and then a MEDIUM_BLINK gap, and each
			// pass ends with one LONG_BLINK. For octet 105 that is one flash, a gap, a bare gap
			// for the zero, five flashes, a gap, then the long blink.
			for (int rx = 0; rx < REPEAT_FOR; ++rx)
			{
				System.out.println("Ready to start the blinking!");

				for (int x = 0; x < chx.length; ++x)
				{
					str = "" + chx[x];
					int dgt = Integer.parseInt(str);

					for (int cnt = 0; cnt < dgt; ++cnt)
					{
						System.out.print("[" + dgt + "]");
						System.out.print("led ON...");
						try
						{
							proc = r.exec(new String[] { "sh", "-c", "echo 1 >/sys/class/leds/led0/brightness" });
							proc.waitFor();
						}
						catch (Throwable t1)
						{
							// ignore and carry on
						}
						Thread.sleep(SHORT_BLINK);
						System.out.println(" ...now led OFF!");
						try
						{
							// The next flash's on write follows at once, so flashes within one
							// digit are separated only by the time the exec calls take.
							proc = r.exec(new String[] { "sh", "-c", "echo 0 >/sys/class/leds/led0/brightness" });
							proc.waitFor();
						}
						catch (Throwable t1)
						{
							// ignore and carry on
						}
					}
					Thread.sleep(MEDIUM_BLINK);
				}

				System.out.print("long led blink ...");
				try
				{
					proc = r.exec(new String[] { "sh", "-c", "echo 1 >/sys/class/leds/led0/brightness" });
					proc.waitFor();
				}
				catch (Throwable t1)
				{
					// ignore and carry on
				}
				Thread.sleep(LONG_BLINK);
				System.out.println(" ... end long blink");
				try
				{
					proc = r.exec(new String[] { "sh", "-c", "echo 0 >/sys/class/leds/led0/brightness" });
					proc.waitFor();
				}
				catch (Throwable t1)
				{
					// ignore and carry on
				}
				System.out.println("==================");
			}
		}
		catch(Throwable e)
		{
			// An interrupted sleep also lands here and ends this run; the timer still fires the
			// next one.
			e.printStackTrace();
			System.err.println("Blinking IP ^");
		}
	}

	public static String getOurIP()
	{
		try
		{
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

			while (en.hasMoreElements())
			{
				NetworkInterface ni = en.nextElement();

				System.out.println("Name: " + ni.getName());
				System.out.println("      Display name: " + ni.getDisplayName());

				// Uses contains rather than equals, so any interface whose name includes wlan0
				// matches.
				if (!ni.getName().contains(NI_INTERFACE_NAME))
					continue;

				Enumeration<InetAddress> an = ni.getInetAddresses();

				while (an.hasMoreElements())
				{
					InetAddress ia = an.nextElement();
					String str = ia.getHostAddress();
					System.out.println("      ia: " + str);

					// IPv6 addresses and those starting with 127 or 0 are skipped; the first
					// other one is returned.
					if (!(ia instanceof Inet4Address) || str.startsWith("127") || str.startsWith("0"))
					{
						continue;
					}

					return str;
				}
			}
			return null;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
