/*
 * A Swing client, run as an applet or in a frame through main, that sends line commands to a
 * server on port 8666 at the host typed in serverTF. Each direction button toggles between sending
 * "moving_<dir>" and "clear_<dir>", and the button's text records which state it is in. The
 * emergency button sends "clear_all" and resets every direction button. The connection is made on
 * a background thread that retries every 10 s until it succeeds or disConnect clears
 * gettingConnection. The command buttons are only enabled after a connection is made, and
 * disconnecting disables them and sends "END".
 */
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.Socket;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SocClient extends JApplet implements ActionListener
{
  JButton connectBT;
  JTextField serverTF;
  JButton disconnectBT;
  JButton fBT;
  JButton bBT;
  JButton lBT;
  JButton rBT;
  JButton pBT;

  JTextField statusTF;

  /**
   * Set by the connection thread and released by closeSocket; ps carries every command line.
   */
  Socket socket;
  DataInputStream dis;
  DataOutputStream dos;
  PrintStream ps;
  
  /**
   * Command words; CLEAR and MOVING end in "_" so that the prefix plus a direction forms
   * "state_direction", which the server splits on "_".
   */
  static final String FORWARD  = "forward";
  static final String BACKWARD = "backward";
  static final String LEFT     = "left";
  static final String RIGHT    = "right";
  static final String CLEAR    = "clear_";
  static final String MOVING   = "moving_";
  static final String ALL      = "all";

  ImageIcon movingIcon;
  ImageIcon panicIcon;
  ImageIcon fIcon;
  ImageIcon bIcon;
  ImageIcon lIcon;
  ImageIcon rIcon;
  
  String version = "0.2";

  public static void main( String [] args )
  {
    SocClient s = new SocClient();
    
    JFrame frame = new JFrame();
    JPanel panel = s.buildGUI();
    
    frame.getContentPane().add( panel );
    frame.pack();
    
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);
  }
  
  public void init()
  {
    System.out.println("SocClient, v" + version);
    JPanel panel = buildGUI();
    getContentPane().add(panel);
    setSize(300,300);
    setVisible(true);
  }
  
  public void paint( Graphics g )
  {
    super.paint(g);
  }


  /**
   * Retry flag shared between the connection thread and the UI; clearing it stops the retry loop
   * once the current attempt finishes.
   */
  boolean gettingConnection=false;

  /**
   * The action command is set to the initial label, and setText does not change it later, so
   * actionPerformed still matches "forward" after the label becomes "moving_forward".
   */
  public JButton buildBt( ImageIcon icon,
                          String _txt,
                          boolean enabled )
  {
    JButton jb = new JButton();
    jb.setVerticalTextPosition(SwingConstants.BOTTOM);
    jb.setHorizontalTextPosition(SwingConstants.CENTER);
    jb.setActionCommand( _txt );
    jb.addActionListener( this );

    setBTstuff( jb, icon, _txt, enabled );
    return jb;
  }
  
  public void setBTstuff( JButton jb, ImageIcon icon,
                          String _txt, boolean enabled )
  {
    if( icon != null )
    {
      jb.setIcon(icon);
    }
    jb.setText(_txt);
    jb.setEnabled(enabled);
    
    
  }

  /**
   * Events are dispatched by action command: the four direction buttons, then "connectBT",
   * "disconnectBT" and the emergency button's label.
   */
  public void actionPerformed( ActionEvent ae )
  {
    System.out.println("ActionPerformed!");
    if( ae.getActionCommand().equals(fBT.getActionCommand()) )
    {
      btPush( fBT, FORWARD, fIcon );
    }
    else if( ae.getActionCommand().equals(bBT.getActionCommand() ) )
    {
      btPush( bBT, BACKWARD, bIcon );
    }
    else if( ae.getActionCommand().equals(lBT.getActionCommand()))
    {
      btPush( lBT, LEFT, lIcon );
    }
    else if( ae.getActionCommand().equals(rBT.getActionCommand() ) )
    {
      btPush( rBT, RIGHT, rIcon );
    }
    else if( ae.getActionCommand().equals("connectBT") )
    {
      System.out.println("connectBT!");
      getConnection();
    }
    else if( ae.getActionCommand().equals("disconnectBT") )
    {
      System.out.println("disconnectBT!");
      disConnect();
    }
    else if( ae.getActionCommand().equals("Emergency Shutdown") )
    {
      System.out.println("panicBT");
      panic();
    }
  }
  
  /**
   * The label carries the state. For example, a first click on forward sees "forward", sets
   * "moving_forward" and sends "moving_forward\r\n"; a second click sees the "moving_" prefix,
   * restores "forward" and sends "clear_forward\r\n".
   */
  public void btPush( JButton bt, String txt, ImageIcon cmdIcon )
  {
    System.out.println("DEBUG txt: " + bt.getText() );
    System.out.println("DEBUG icon: " + bt.getIcon() );
    
    if( bt.getText().startsWith(MOVING) )
    {
      bt.setIcon(cmdIcon);
      bt.setText(txt);
      statusTF.setText("");
      ps.print( CLEAR + txt + "\r\n");
    }
    else
    {
      bt.setIcon(movingIcon);
      bt.setText(  MOVING + txt );
      statusTF.setText(MOVING + txt );
      ps.print(    MOVING + txt + "\r\n");
    }
    ps.flush();
  }
  
  /**
   * Does nothing unless a connection has been made.
   */
  public void panic()
  {
    if( ps == null || socket == null )
    {
    }
    else
    {
      ps.print( CLEAR + ALL + "\r\n" );
      statusTF.setText(CLEAR + ALL );
      
      // Restores every label to its bare direction, so the next click on any button starts a move
      // again.
      setBTstuff( fBT, fIcon, FORWARD, true );
      setBTstuff( bBT, bIcon, BACKWARD, true );
      setBTstuff( lBT, lIcon, LEFT, true );
      setBTstuff( rBT, rIcon, RIGHT, true );
    }
  }

  protected JPanel buildGUI()
  {
    JPanel p = new JPanel();
    JPanel s = new JPanel();
    // Zero rows means rows are added as needed; six cells give forward, left, right on the first
    // row and backward, blank, emergency on the second.
    JPanel cmdPanel = new JPanel( new GridLayout(0,3) );
    JPanel mainPanel = new JPanel( new BorderLayout() );

    connectBT = new JButton( "connect v35");
    connectBT.setActionCommand("connectBT");
    connectBT.addActionListener( this );

    p.add(connectBT);
    serverTF = new JTextField("192.168.0.6", 20 );
    p.add(serverTF);
    
    disconnectBT = new JButton( "disconnect");
    disconnectBT.setActionCommand("disconnectBT");
    disconnectBT.addActionListener(this);
    p.add(disconnectBT);

    fBT = buildBt( fIcon, FORWARD, false );
    cmdPanel.add(fBT);

    lBT = buildBt( lIcon, LEFT, false);
    cmdPanel.add(lBT);

    rBT = buildBt( rIcon, RIGHT, false );
    cmdPanel.add( rBT );

    bBT = buildBt( bIcon, BACKWARD, false );
    cmdPanel.add(bBT);

    // A disabled placeholder that keeps the emergency button in the third column.
    JButton blank = new JButton();
    blank.setEnabled(false);
    cmdPanel.add(blank);
    
    // Built enabled, then disabled straight away; it is enabled only once a connection is made.
    pBT = buildBt( panicIcon, "Emergency Shutdown", true );
    pBT.setEnabled(false);
    cmdPanel.add(pBT);
    
    statusTF = new JTextField("Please click connect to start", 50 );
    s.add(statusTF);
    
    mainPanel.add( p, BorderLayout.NORTH );
    mainPanel.add( cmdPanel, BorderLayout.CENTER );
    mainPanel.add( s, BorderLayout.SOUTH);
    
    return mainPanel;
  }
  
  /**
   * The flag is cleared before the socket is closed, so a retry loop in progress stops after its
   * current attempt.
   */
  protected void disConnect()
  {
    gettingConnection = false;
    closeSocket();
    statusTF.setText("disconnected");
    connectBT.setEnabled(true);

    setBTstuff( fBT, fIcon, FORWARD, false );
    setBTstuff( bBT, bIcon, BACKWARD, false );
    setBTstuff( lBT, lIcon, LEFT, false );
    setBTstuff( rBT, rIcon, RIGHT, false );
    
    pBT.setEnabled( false );

  }

  /**
   * Work runs on a new thread so that blocking connects and the 10 s sleeps do not freeze the UI.
   */
  protected void getConnection()
  {
    new Thread()
    {
      public void run()
      {
        if( socket != null )
        {
          closeSocket();
        }
        gettingConnection = true;
        
        while( gettingConnection )
        {
          try
          {
            updateStatus( "Attempting connection..." );
            System.out.println("Attempting connection...");
  
            // Port 8666 matches the port that SocServer listens on.
            socket = new Socket( serverTF.getText(), 8666 );
            dis = new DataInputStream( socket.getInputStream() );
            // Autoflush is on, but btPush still flushes after print, because autoflush only acts
            // on println and on byte-array writes.
            ps = new PrintStream( socket.getOutputStream() , true);
            updateStatus("GOT CONNECTION!");
            System.out.println("...GOT CONNECTION !");
            gettingConnection = false;
            connectBT.setEnabled(false);
            
            fBT.setEnabled( true );
            lBT.setEnabled( true );
            rBT.setEnabled( true );
            bBT.setEnabled( true );
            pBT.setEnabled( true );
          }
          catch( Throwable t )
          {
            updateStatus( "Error getting connection, sleeping  " + t.toString() );
            System.err.println("Error getting socket " + t.toString() );

            try
            {
              // Waits 10 s before the next attempt; an interrupt only shortens the wait.
              Thread.sleep(10000);
            }
            catch( Throwable y )
            {
            }
          }
        }
      }
    }.start();
  }
  
  /**
   * invokeAndWait puts the text change on the event thread and blocks the caller until it is done.
   */
  protected void updateStatus( final String text )
  {
    try
    {
      Runnable r = new Runnable()
      {
        public void run()
        {
          statusTF.setText( text );
        }
      };
      SwingUtilities.invokeAndWait( r );
    }
    catch( Throwable t )
    {
      t.printStackTrace();
    }
  }
  
  /**
   * Each step has its own try so that a null or failing stream does not stop the remaining closes.
   * "END" is sent without a line end, so the server's readLine only returns it once the stream
   * ends.
   */
  protected void closeSocket()
  {
    try
    {
      ps.print("END");
      ps.flush();
    }
    catch( Throwable t ){};
    
    try
    {
      dis.close();
    }
    catch( Throwable t ){};
    try
    {
      ps.close();
    }
    catch( Throwable t ){};
    
    try
    {
      socket.close();
    }
    catch( Throwable t ){};
  }
}
