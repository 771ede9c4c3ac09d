/*
 * Checks two applets without a host window: after init(), A has a button labelled "wtf" first in
 * its content pane, and Wtf.paint draws a black outline onto a white 150×150 image.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AppletsTest
{
	@Test
	void aPutsItsButtonInItsContentPane()
	{
		A a = new A();
		a.init();
		assertEquals("wtf", ((JButton) a.getContentPane().getComponent(0)).getText());
	}

	@Test
	void wtfDrawsItsOval()
	{
		BufferedImage img = new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 150, 150);
		g.setColor(Color.BLACK);
		new Wtf().paint(g);
		// The four black points lie 25 pixels left, right, above and below the center (75,75),
		// while the center and the pixel just outside the left edge stay white, so the oval is
		// outlined and not filled.
		int black = Color.BLACK.getRGB(), white = Color.WHITE.getRGB();
		assertEquals(black, img.getRGB(50, 75));
		assertEquals(black, img.getRGB(100, 75));
		assertEquals(black, img.getRGB(75, 50));
		assertEquals(black, img.getRGB(75, 100));
		assertEquals(white, img.getRGB(75, 75));
		assertEquals(white, img.getRGB(49, 75));
	}
}
