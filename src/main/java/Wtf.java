/*
 * Swing applet that logs start on init and paints one 50-pixel circle.
 */
import java.awt.Graphics;

import javax.swing.JApplet;

public class Wtf extends JApplet {

	@Override
	public void init() {
		System.out.println("start");
	}
	@Override
	public void paint(Graphics gg) {
		gg.drawOval(50, 50, 50, 50);
	}

}
