/*
 * Starts S.main on a daemon thread, waits until gpio17's value file begins with three on-off
 * pulses, then checks that its direction is out.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class STest
{
	@Test
	void sweepsGpio17() throws Exception
	{
		TestSupport.daemon("S", () -> S.main(new String[0]));
		TestSupport.waitFor("pulses", () -> TestSupport.read("/sys/class/gpio/gpio17/value").startsWith("101010"));
		assertEquals("out", TestSupport.read("/sys/class/gpio/gpio17/direction"));
	}
}
