/*
 * Applet whose init logs "start", adds one button to its content pane and shows it.
 */
import java.awt.Graphics;

import javax.swing.JApplet;
import javax.swing.JButton;

public class A extends JApplet {
	JButton jb;

	public void init() {
		System.out.println("start");
		jb = new JButton("wtf");
		getContentPane().add(jb);
		setVisible(true);
	}

	public void paint(Graphics g) {
		super.paint(g);
	}
}
