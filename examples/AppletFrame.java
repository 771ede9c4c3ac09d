import java.applet.Applet;
import java.awt.Dimension;

import javax.swing.JFrame;

/**
 * Stands in for the browser's applet host, which is gone: creates the applet whose class is
 * named on the command line, puts it in a window, calls init() and start(), and shows it.
 * Run as a single source file, so it stays out of the built classes:
 * java -cp target/classes examples/AppletFrame.java A
 */
public class AppletFrame
{
	@SuppressWarnings("removal")
	public static void main(String[] args) throws Throwable
	{
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		JFrame frame = new JFrame(args[0]);
		frame.getContentPane().add(applet);
		applet.init();
		applet.start();
		frame.pack();
		frame.setMinimumSize(new Dimension(300, 300));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
