/*
 * Feeds typed commands to Servo.main through standard input and runs OnOffMove.main, then reads
 * gpio17's value and direction files.
 */
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServoOnOffMoveTest
{
	static final String GPIO17 = "/sys/class/gpio/gpio17/";

	@Test
	void servoPulsesGpio17AsTypedAndSkipsABadLine() throws Exception
	{
		// The expected "101010" is three pulses: two from "F 2", one from "B 1", and none from "F
		// many".
		System.setIn(new ByteArrayInputStream("F 2\nB 1\nF many\nQ\n".getBytes()));
		Servo.main(new String[0]);
		assertEquals("out", TestSupport.read(GPIO17 + "direction"));
		assertEquals("101010", TestSupport.read(GPIO17 + "value"));
	}

	@Test
	void onOffMoveMainPulsesGpio17() throws Throwable
	{
		OnOffMove.main(new String[0]);
		assertEquals("out", TestSupport.read(GPIO17 + "direction"));
		assertEquals("1010101010", TestSupport.read(GPIO17 + "value"));
	}
}
