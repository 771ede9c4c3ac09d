/*
 * A Swing applet, also runnable as a window through main, that steers a remote device by sending
 * short text commands as UDP datagrams. Pressing "send ping" runs getConnection on a background
 * thread: it opens a DatagramSocket, resolves the host typed in serverTF, sends a ping carrying
 * the run length and duty values, and waits up to 15 seconds for a reply. The outcome is read back
 * from the status field's text and decides whether ableButtons turns the controls on. After that,
 * button presses reach actionPerformed, which builds command strings and passes them to send over
 * the shared socket and hostAddr. buildGUI must run first, because it creates every component the
 * other methods touch.
 */
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;

//********************************************************************************************************
//********************************************************************************************************
public class UdpCMDClient extends JApplet implements ActionListener {

    /**
     * Pressing this button starts a new connection attempt through getConnection.
     */
    JButton connectBT;
    /**
     * The host name or address typed here is resolved again on every ping attempt.
     */
    JTextField serverTF;
    JButton fBT;
    JButton bBT;
    JButton lBT;
    JButton rBT;
    JButton lupBT;
    JButton ldownBT;
    JButton rupBT;
    JButton rdownBT;
    JButton pBT;
    JButton btSwapLR;
    JButton btSwapFB;
    JTextField statusTF;
    /**
     * Null until the first ping. getConnection makes a new socket on each attempt after closing
     * the old one, send writes every datagram through it, and panic returns early while it is
     * null.
     */
    DatagramSocket socket;

    DataInputStream dis;
    DataOutputStream dos;

    /**
     * Command words: btPush joins two of them with "_", so FORWARD with LEFT gives "forward_left".
     */
    final static String FORWARD = "forward";

    final static String BACKWARD = "backward";


    final static String LEFT = "left";


    final static String RIGHT = "right";

    /**
     * panic joins CLEAR and ALL into the single command "clear_all".
     */
    final static String CLEAR = "clear_";
    final static String ALL = "all";


    /**
     * The icons go to buildBt and setBTstuff; when one is null, the button shows only its text.
     */
    ImageIcon movingIcon;

    ImageIcon panicIcon;

    ImageIcon fIcon;

    ImageIcon bIcon;

    ImageIcon lIcon;

    ImageIcon rIcon;
    String version = "0.2";
    /**
     * Read in seconds and converted to milliseconds for the ping.
     */
    JTextField cmdLengthTF;
    /**
     * The two duty fields are parsed and sent unchanged in the ping.
     */
    JTextField dutyHiTF;
    JTextField dutyLoTF;

    //====================================================================================================
    //====================================================================================================
    public static void main(String s[]) {
        // The standalone path puts the same panel that init uses into a JFrame.
        UdpCMDClient uc = new UdpCMDClient();

        JFrame f = new JFrame();
        f.getContentPane().add(uc.buildGUI());
        f.pack();
        // Closing the window ends the JVM.
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);

    }

    //====================================================================================================
    //====================================================================================================
    public void init() {
        // Applet entry point, which builds the same GUI as main.
        System.out.println("UdpClient, v" + version);

        getContentPane().add(this.buildGUI());
        this.setSize(800, 400);
        this.setVisible(true);


    }

    //====================================================================================================
    //====================================================================================================
    public void paint(Graphics g) {
        super.paint(g);

    }

    /**
     * Set to true when a ping attempt starts and cleared only when a pong arrives; the connection
     * loop tests it.
     */
    boolean gettingConnection = false;

    //====================================================================================================
    //====================================================================================================
    public JButton buildBt(ImageIcon icon, String txt, String actionCMD, boolean enabled) {
        // Registering this class as the listener sends every press to actionPerformed, which tells
        // buttons apart by event source.
        JButton button = new JButton();
        button.setVerticalTextPosition(AbstractButton.BOTTOM);
        button.setHorizontalTextPosition(AbstractButton.CENTER);
        button.setActionCommand(actionCMD);
        button.addActionListener(this);
        setBTstuff(button, icon, txt, enabled);

        return button;
    }

    //====================================================================================================
    //====================================================================================================
    public void setBTstuff(JButton button, ImageIcon icon, String txt, boolean enabled) {

        // A null icon leaves whatever icon the button already had.
        if (icon != null) {
            button.setIcon(icon);
        }

        button.setText(txt);
        button.setEnabled(enabled);

    }

    //====================================================================================================
    //====================================================================================================
    public void actionPerformed(ActionEvent e) {
        // The first four tests are independent ifs. The else-if chain that follows handles the
        // movement, connect and panic buttons, and at most one of its branches runs.
        System.out.println("ActionPerformed!");
        //todo sort this out
        if (e.getSource().equals(jbServo))
            send(jtServo.getText().toUpperCase().trim() + " 1" + "\r\n");
        if (e.getSource().equals(btSwapLR))
            send("SWAP_LR" + "\r\n");
        if (e.getSource().equals(btSwapFB))
            send("SWAP_FB" + "\r\n");
        // The label flips first, and the command is then chosen from the new label: a click while
        // it reads "Light On" changes it to "Light Off" and sends LIGHT_ON.
        if (e.getSource().equals(btLight)) {
            if (btLight.getText().equals("Light On"))
                btLight.setText("Light Off");
            else
                btLight.setText("Light On");

            if (btLight.getText().equals("Light On"))
                send("LIGHT_OFF");
            else
                send("LIGHT_ON");
        }
        // Diagonal buttons pair a direction with a side. Straight buttons repeat one word, so lBT
        // sends "left_left".
        if (e.getSource().equals(fBT))
            btPush(fBT, FORWARD, FORWARD, fIcon);
        else if (e.getSource().equals(bBT))
            btPush(bBT, BACKWARD, BACKWARD, bIcon);
        else if (e.getSource().equals(lupBT))
            btPush(lupBT, FORWARD, LEFT, lIcon);
        else if (e.getSource().equals(ldownBT))
            btPush(ldownBT, BACKWARD, LEFT, lIcon);
        else if (e.getSource().equals(rupBT))
            btPush(rupBT, FORWARD, RIGHT, rIcon);
        else if (e.getSource().equals(rdownBT))
            btPush(rdownBT, BACKWARD, RIGHT, rIcon);
        else if (e.getSource().equals(lBT))
            btPush(lBT, LEFT, LEFT, lIcon);
        else if (e.getSource().equals(rBT))
            btPush(rBT, RIGHT, RIGHT, rIcon);
        else if (e.getSource().equals(connectBT)) {
            System.out.println("connectBT!");
            getConnection();
        } else if (e.getActionCommand().equals("Emergency Shutdown")) {
            System.out.println("panicBT");
            panic();
        }

    }

    //====================================================================================================
    //====================================================================================================
    public void btPush(JButton bt, String fb, String side, ImageIcon bIcon) {
        // Prints debug lines, then sends "fb_side" with CRLF; for example, ldownBT sends
        // "backward_left\r\n".
        System.out.println("DEBUG txt: " + bt.getText());
        System.out.println("DEBUG icon: " + bt.getIcon());

        send(fb + "_" + side + "\r\n");

    }

    //====================================================================================================
    //====================================================================================================
    public void panic() {
        // With no socket there has been no ping, so nothing is sent and the buttons are not reset.
        if (socket == null) return;

        send(CLEAR + ALL + "\r\n");

        // Restores the labels of the six vertical and diagonal buttons and enables them; lBT and
        // rBT are not changed here.
        setBTstuff(fBT, fIcon, FORWARD_BTN_TEXT, true);
        setBTstuff(bBT, bIcon, BACKWARD_BTN_TEXT, true);
        setBTstuff(lupBT, lIcon, UPPER_LEFT_BTN_TXT, true);

        setBTstuff(ldownBT, lIcon, LOWER_LEFT_BTN_TXT, true);

        setBTstuff(rupBT, rIcon, UPPER_RIGHT_BTN_TXT, true);

        setBTstuff(rdownBT, rIcon, LOWER_RIGHT_BTN_TXT, true);


    }

    /**
     * These labels are used by buildGUI and again by panic to restore the buttons.
     */
    String FORWARD_BTN_TEXT = "^ FWD";
    String BACKWARD_BTN_TEXT = "v BACK";
    String UPPER_LEFT_BTN_TXT = "\\ FLeft";
    String LOWER_LEFT_BTN_TXT = "/ BLeft";
    String UPPER_RIGHT_BTN_TXT = "FRight /";
    String LOWER_RIGHT_BTN_TXT = "BRight \\";
    String LEFT_BTN_TXT = "< LEFT";
    String RIGHT_BTN_TXT = "RIGHT >";
    private JToggleButton btLight;
    JButton jbServo;
    JTextField jtServo;


    /**
     * Resolved in getConnection, and used by send as the destination of every datagram.
     */
    InetAddress hostAddr;

    //====================================================================================================
    //====================================================================================================
    protected JPanel buildGUI() {
        String ip = "enter Egor's IP here";
        JPanel jpNorth = new JPanel();

        JPanel center = new JPanel(new GridBagLayout());

        JPanel root = new JPanel(new BorderLayout());

        connectBT = new JButton("send ping");
        connectBT.setActionCommand("connectBT");
        connectBT.addActionListener(this);
        jpNorth.add(connectBT);

        try {
            ip = "192.168.42.1";
        } catch (Throwable t) {
            t.printStackTrace();
            System.err.println("Couldnt read ip ^");

        }

        // Fifteen columns wide, prefilled with the starting address.
        serverTF = new JTextField(ip, 15);
        Action[] actions = serverTF.getActions();
        TextUtilities.findAction(actions, DefaultEditorKit.cutAction);
        TextUtilities.findAction(actions, DefaultEditorKit.copyAction);
        TextUtilities.findAction(actions, DefaultEditorKit.pasteAction);
        jpNorth.add(serverTF);

        jpNorth.add(new JLabel(" cmd run len (sec):"));
        // The default run length is 1 second, which the ping sends as 1000 ms.
        cmdLengthTF = new JTextField("1", 3);
        jpNorth.add(cmdLengthTF);

        jpNorth.add(new JLabel(" dutyHi%:"));
        dutyHiTF = new JTextField("1000", 3);
        jpNorth.add(dutyHiTF);

        jpNorth.add(new JLabel(" dutyLo%:"));
        dutyLoTF = new JTextField("0", 3);
        jpNorth.add(dutyLoTF);

        // The movement buttons form a diamond: forward spans columns 1–2 of row 0, the upper
        // diagonals sit at columns 0 and 3 of row 1, left and right sit at columns 1 and 2 of row
        // 2, the lower diagonals sit in row 3, and back is in row 4. Panic fills row 5, and the
        // extra controls run along row 6.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 2;


        // Every movement button starts disabled; ableButtons(true) enables them once a pong
        // arrives.
        fBT = buildBt(fIcon, FORWARD_BTN_TEXT, FORWARD, false);
        center.add(fBT, gbc);

        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy++;

        lupBT = buildBt(lIcon, UPPER_LEFT_BTN_TXT, LEFT, false);
        center.add(lupBT, gbc);

        gbc.gridx = 3;
        rupBT = buildBt(rIcon, UPPER_RIGHT_BTN_TXT, RIGHT, false);
        center.add(rupBT, gbc);

        gbc.gridx = 1;
        gbc.gridy++;

        lBT = buildBt(lIcon, LEFT_BTN_TXT, LEFT, false);
        center.add(lBT, gbc);

        gbc.gridx++;

        rBT = buildBt(rIcon, RIGHT_BTN_TXT, RIGHT, false);
        center.add(rBT, gbc);

        gbc.gridx = 0;
        gbc.gridy++;

        ldownBT = buildBt(lIcon, LOWER_LEFT_BTN_TXT, LEFT, false);
        center.add(ldownBT, gbc);

        gbc.gridx = 3;

        rdownBT = buildBt(rIcon, LOWER_RIGHT_BTN_TXT, RIGHT, false);
        center.add(rdownBT, gbc);

        gbc.gridwidth = 2;
        gbc.gridx = 1;
        gbc.gridy++;

        bBT = buildBt(bIcon, BACKWARD_BTN_TEXT, BACKWARD, false);
        center.add(bBT, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 7;
        gbc.fill = GridBagConstraints.HORIZONTAL;


        // Built enabled and then disabled at once, so it stays off until ableButtons turns it on
        // with the others.
        pBT = buildBt(panicIcon, "Emergency Shutdown", "Emergency Shutdown", true);
        pBT.setEnabled(false);
        center.add(pBT, gbc);

        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridx = 0;
        gbc.gridy++;
        btSwapLR = new JButton("Swap Left/Right");
        btSwapLR.addActionListener(this);
        btSwapLR.setEnabled(false);

        center.add(btSwapLR, gbc);

        gbc.gridx++;
        btSwapFB = new JButton("Swap Front/Back");
        btSwapFB.addActionListener(this);
        btSwapFB.setEnabled(false);
        center.add(btSwapFB, gbc);

        gbc.gridx++;
        // Its text doubles as its state: actionPerformed reads the label to choose the light
        // command.
        btLight = new JToggleButton("Light On");
        btLight.addActionListener(this);
        btLight.setEnabled(false);
        center.add(btLight, gbc);

        gbc.gridx++;
        JLabel jlServo = new JLabel("Cam Pos:");
        center.add(jlServo, gbc);

        gbc.gridx++;
        // Defaults to "F"; the Move button sends this text as the servo command.
        jtServo = new JTextField("F");
        center.add(jtServo, gbc);

        gbc.gridx++;
        // ableButtons does not include this button, so it can be pressed before a connection
        // exists.
        jbServo = new JButton("Move");
        jbServo.addActionListener(this);
        center.add(jbServo, gbc);

        JPanel jpSouth = new JPanel();
        // Written by updateStatus and send; getConnection also reads it back to judge the ping
        // result.
        statusTF = new JTextField("Please click Send Ping to start", 50);
        jpSouth.add(statusTF);

        root.add(jpNorth, BorderLayout.NORTH);
        root.add(center, BorderLayout.CENTER);
        root.add(jpSouth, BorderLayout.SOUTH);


        return root;

    }

    //====================================================================================================
    //====================================================================================================
    protected void getConnection() {
        // A separate thread keeps the host lookup and the 15-second wait off the event thread, so
        // the GUI stays responsive.
        new Thread() {
            public void run() {
                // closeSocket sends END over the previous socket before closing it.
                if (socket != null)
                    closeSocket();

                gettingConnection = true;
                // A pong marks success. It clears gettingConnection and the loop ends on the next
                // test. A timeout, an error, or an exception from anywhere in the try ends the
                // attempt until the next ping.
                while (socket == null || gettingConnection) {
                    try {
                        updateStatus("Attempting connection...");

                        System.out.println("Attempting connection...");

                        // Binds to any free local port.
                        socket = new DatagramSocket();

                        // Cleared first so that a failed lookup leaves no old address behind.
                        hostAddr = null;

                        hostAddr = InetAddress.getByName(serverTF.getText());

                        // If parsing fails, cmdLength stays at 2000 ms and the field is reset to
                        // "2" to match; an entry of "3" gives 3000.
                        int cmdLength = 2000;
                        try {
                            cmdLength = Integer.parseInt(UdpCMDClient.this.cmdLengthTF.getText().trim());
                            cmdLength = cmdLength * 1000;

                        } catch (Throwable t) {
                            UdpCMDClient.this.cmdLengthTF.setText("2");
                        }

                        // These defaults are used only when parsing fails, and each field is then
                        // reset to the matching value.
                        int dutyHi = 20;
                        int dutyLo = 80;
                        try {
                            dutyHi = Integer.parseInt(UdpCMDClient.this.dutyHiTF.getText().trim());

                        } catch (Throwable t) {
                            UdpCMDClient.this.dutyHiTF.setText("20");
                        }
                        try {
                            dutyLo = Integer.parseInt(UdpCMDClient.this.dutyLoTF.getText().trim());
                        } catch (Throwable t) {
                            UdpCMDClient.this.dutyLoTF.setText("80");
                        }

                        // With the default fields, this sends "ping_1000_1000_0".
                        send("ping" + "_" + cmdLength + "_" + dutyHi + "_" + dutyLo);//ping
                        // The controls stay disabled while the attempt waits for a reply.
                        ableButtons(false);
                        updateStatus("SENT PING... WAITING FOR A PONG (will wait for 15 secs)");
                        System.out.println("WAITING FOR PONG...");

                        // wait up to 15 seconds for the pong reply
                        Thread t = new Thread() {
                            public void run() {
                                try {
                                    byte[] b = new byte[100];
                                    DatagramPacket dp = new DatagramPacket(b, b.length);
                                    socket.receive(dp);
                                    String rxd = new String(dp.getData()).trim();
                                    updateStatus("RXD: [" + rxd + "]");
                                    System.out.println("...rxd [" + rxd + "] !!");
                                    Thread.sleep(1000);
                                    updateStatus("Egor is ready to roll !");
                                } catch (Throwable t) {
                                    updateStatus("HORKAGE " + t.getMessage());
                                }
                            }
                        };
                        t.start();
                        // join waits at most 15 seconds. A reply followed by the 1-second pause
                        // finishes well inside that limit.
                        t.join(15000);


                        // The two threads share the outcome only through the status text, so any
                        // change to these messages must keep the substrings checked here.
                        if (statusTF.getText().contains("HORKAGE")) {
                            ableButtons(false);

                            break;

                        } else if (statusTF.getText().contains("Egor is ready to roll")) {
                            // continue goes back to the loop test: socket is now set and
                            // gettingConnection is false, so the loop ends.
                            gettingConnection = false;
                            ableButtons(true);
                            continue;
                        } else {
                            // No reply arrived within the wait, or the status holds some other
                            // text.
                            updateStatus("COULD NOT CONNECT PLEASE CHECK SERVER, THEN RE-PING");
                            ableButtons(false);

                            break;
                        }
                    }

                    catch (Throwable t) {
                        updateStatus("Error getting connection " + t.toString());

                        System.err.println("Error getting socket " + t.toString());
                        break;
                    }
                }
            }
        }.start();
    }

    //====================================================================================================
    //====================================================================================================
    protected void ableButtons(boolean enabled) {
        // Switches twelve controls together; the servo field and the Move button are not included.
        fBT.setEnabled(enabled);
        lupBT.setEnabled(enabled);
        ldownBT.setEnabled(enabled);
        rupBT.setEnabled(enabled);
        rdownBT.setEnabled(enabled);
        bBT.setEnabled(enabled);
        pBT.setEnabled(enabled);
        lBT.setEnabled(enabled);
        rBT.setEnabled(enabled);
        btLight.setEnabled(enabled);
        btSwapFB.setEnabled(enabled);
        btSwapLR.setEnabled(enabled);
    }

    //====================================================================================================
    //====================================================================================================
    protected void updateStatus(final String txt) {
        try {
            // invokeAndWait makes the change on the event thread and blocks the caller until it is
            // done, so the getText checks in getConnection see the new text. If called on the
            // event thread itself, it throws; the catch below prints that.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    statusTF.setText(txt);
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //====================================================================================================
    //====================================================================================================
    protected void closeSocket() {
        try {
            // Errors are ignored, so a failed END or close does not stop the reconnect that
            // follows.
            send("END");

            socket.close();
        } catch (Throwable t) {
        }
    }

    //====================================================================================================
    //====================================================================================================
    public void send(String str) {
        // Every datagram is 100 bytes long. The string is copied to the front and the remaining
        // bytes stay zero.
        byte[] offBuff = new byte[100];
        System.arraycopy(str.getBytes(), 0, offBuff, 0, str.length());
        // Sent to hostAddr at port 8666.
        DatagramPacket offPack = new DatagramPacket(offBuff, offBuff.length, hostAddr, 8666);
        try {
            // The status field is written directly on the calling thread. That is the event thread
            // for button presses and the connection thread during a ping or close.
            statusTF.setText("SENDING [" + str + "]");
            socket.send(offPack);
            statusTF.setText("SENT [" + str + "]");
        }
        catch (Throwable t) {
            // Send failures are shown in the status field and not passed to the caller.
            statusTF.setText("ERROR TXING CMD [" + str + "] " + t.getMessage());
        }
    }

}
