/*
 * Swing client, usable as an applet or a standalone frame, that repeatedly requests one image from
 * a server over an IEgorSock and shows it in a label. The connect button starts a loop thread;
 * each pass rereads the GUI fields in prepSock, builds or adjusts the socket, sends an RX_ header,
 * then reads the image on a helper thread in readDataFromServer. The image is read as a LENGTH
 * reply and then one NEXT_ request per buffer-sized chunk. Loop thread, read thread and GUI share
 * static fields: the socket, the stop flags, g_imgbytes and g_readOK. Every widget update is
 * handed to the event thread through SwingUtilities.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/*******************************************************
 * 
 * Rx an image and update the GUI on the client side
 * 
 ******************************************************/
public class ImgRx extends JApplet implements ActionListener{

	/**
	 * Shared by the loop thread, the read thread and the event thread; prepSock replaces it, and
	 * disconnect sets it to null so that the next txCmdToEgor or rxCmdFromEgor calls prepSock to
	 * rebuild it.
	 */
	static IEgorSock egorSocket;
	
	InetAddress g_sockServerAddr;
	static int g_sockPort = 9666;
	static int g_sockBufferSize = 32*1024;
	static int g_sockTimeout = 30000;
	/**
	 * Milliseconds to sleep between image requests; prepSock reloads it from the seconds field on
	 * each pass.
	 */
	static int g_sockRefreshTime = 0;
	static int g_sockDscp;
	static String g_sockType;
	JButton bt_connect, bt_stop, bt_test;
	JTextField tf_serverName, tf_sockBufferSize, tf_sockRefreshTime, tf_sockTimeout,tf_sockDscp;
	JRadioButton rb_udp, rb_tcp;
	ButtonGroup bg_protocol;

	JButton jb_saveCopy;
	JButton jb_resetStats;
	
	JTextField tf_stat_test, tf_stat_avgTime, tf_stat_worstDuration, tf_stat_worstDate, 
				tf_stat_avgFileSize, tf_stat_totalImgs,tf_stat_totalTimeOuts;
	JTextField tf_info;
	
	/**
	 * Cleared by the connect and disconnect buttons, but set again on entry to getImageLoop, so
	 * only g_loopThread decides which loop keeps running.
	 */
	static boolean g_continueRequestingImages = true;
	long myExpectedImgNum;
	long expectedEgorImgNum, actualEgorImgNum;
	static boolean g_readOK;
	static byte[]  g_imgbytes;
	static Thread  g_readThread;
	/**
	 * Volatile because the event thread writes it and the loop thread reads it each pass; a loop
	 * whose thread no longer matches this field exits.
	 */
	static volatile Thread g_loopThread;
	boolean pongFlag;

	public static void main(String[] args) throws Throwable{
		ImgRx rx = new ImgRx();
		rx.setVals();
		JFrame frame = new JFrame();
		frame.getContentPane().add(rx.buildGUI());
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}

	protected void setVals() {
		g_sockBufferSize = 32*1024;
		g_sockDscp = 0xB8;
		g_sockType = "UDP";
		g_sockPort = 9666;
		g_sockRefreshTime = 5000;
		g_sockServerAddr = null;
		g_sockTimeout = 30000;
	}

	/**
	 * Upper bound on the chunk size and on the starting capacity of the image buffer: 32 KiB.
	 */
	int MAX_BUFFER_SIZE = 32*1024;
	boolean gotFirst;
	boolean g_continueConnecting ;
	/**
	 * Runs on the thread made by the connect button. Each pass runs prepSock, bumps both counters,
	 * asks for an image, decodes and shows it, then sleeps. Every failure, including an interrupt
	 * during the sleep or the join, is caught so that the while test alone ends the loop.
	 */
	protected void getImageLoop() {
		g_continueRequestingImages = true;
		
		while(g_continueRequestingImages && g_loopThread == Thread.currentThread()) {
			try {
				prepSock();

				// Both counters are bumped before the request is sent, so the header carries the
				// number of the image now expected; lowerLevelRead may later overwrite
				// expectedEgorImgNum with the server's count.
				myExpectedImgNum++;
				expectedEgorImgNum++;
			
				// tell egor what we expect next
				txCmdToEgor("RX_"+buildHeaderString(g_lastImgSize));
				
				// read from server
				updateInfoTF("Waiting for image");
				// Blocks until the read thread ends; returns null on a failed read and an empty
				// array when the server announces length 0, and both skip the decode below.
				byte[] data = readDataFromServer();			
				
				// by here, we have a full img (hopefully)
				// build bufferedImage
				if(data != null && data.length > 0) {
					Systemoutprintln("buildign img, size: "+data.length);
					stat_totalImgs++;
					updateSomeTF(tf_stat_totalImgs, Long.toString(stat_totalImgs));
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					// ImageIO.read decodes whatever format the bytes hold and returns null if no
					// installed reader recognises them.
					BufferedImage bi = ImageIO.read(bais);

					updateInfoTF("UPDATING IMAGE >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
					updateImgJL(bi);	
					
					// gotFirst is never reset, so the TCP choice stays enabled for the rest of the
					// session.
					if(!gotFirst) {
						// enable the TCP option once the first image has arrived
						SwingUtilities.invokeLater(new Thread(){
							public void run(){
								rb_tcp.setEnabled(true);
							}
						});
						gotFirst = true;
					}					
				}

				// The shown seconds use integer division, so 1500 ms shows as 1 and anything under
				// 1000 ms shows as 0.
				updateInfoTF("Waiting ["+(g_sockRefreshTime/1000)+"] secs before requesting new image...");
				Thread.sleep(g_sockRefreshTime);

			} catch (Throwable e) {
				e.printStackTrace();
				Systemoutprintln("ERROR OBTAINING IMG ^");
				updateInfoTF("Error obtaining image "+e.getMessage());
			}
		}
		
		Systemoutprintln("End looping for images");
	}

	int wtf = 0;
	/**
	 * Compares each GUI setting with its cached g_ value. A change of protocol or host forces a
	 * new socket, and a change of timeout or DSCP only updates the current socket. Buffer size and
	 * refresh time are just stored, because the buffer size is passed only when a socket is
	 * created.
	 */
	protected void prepSock() throws Throwable{
		g_sockRefreshTime = getUserRefreshTime();
		
		// buffer sizes above the max get the max, as the server does
		g_sockBufferSize = getUserBufferSize();
		// Example: a field of "64" gives 65536, which is cut to 32768 here; the field text is left
		// as typed.
		if(g_sockBufferSize > MAX_BUFFER_SIZE) {
			g_sockBufferSize = MAX_BUFFER_SIZE;
		}
		
		// check if user input has changed
		// if so, create new socket
		// else set existing socket parameters
		boolean needToSetParams = false, setNewSock = false, checkTypeChange = false;

		String cur = getUserSockType();
		if(!cur.equals(g_sockType)) {
			g_sockType = cur;
			setNewSock = true;
			checkTypeChange = true;
		}
		InetAddress curHost = getUserHost();
		// InetAddress.equals compares addresses, so typing a different hostname for the same IP
		// keeps the socket.
		if(!curHost.equals(g_sockServerAddr)) {
			g_sockServerAddr = curHost;
			setNewSock = true;
		}
		int curTimeout = getUserTimeout();
		if(curTimeout != g_sockTimeout) {
			g_sockTimeout = curTimeout;
			needToSetParams = true;
		}
		int curDscp = getUserDSCP();
		if(curDscp != g_sockDscp) {
			g_sockDscp = curDscp;
			needToSetParams = true;
		}
		
		// if the type of connection changed, tell the server about the new params
		if(checkTypeChange && egorSocket !=  null) {
			// On a protocol change the old socket still exists, so the new parameters go out over
			// it with a zero count, and the 10 s sleep gives the server time to switch before the
			// new socket is made.
			try{
				txCmdToEgor("RX_"+buildHeaderString(0));
				Thread.sleep(10000);
			}catch(Throwable t) {
				t.printStackTrace();
				Systemoutprintln("Error updating server of new socket information ^");
			}
		}
		
		// A null socket, for example after disconnect, also rebuilds it with the current settings.
		if(setNewSock || egorSocket == null) {
			System.out.println("******** NEW SOCKET REQUIRED! **********");
			wtf++;
			if(wtf > 1)System.out.println("wtf?");
			if(egorSocket != null) {
				egorSocket.disconnect();
			}
			
			// select the socket appropriate
			egorSocket = EgorSocketFactory.createEgorSocket(g_sockType);

			// connect to server
			int cc = 0;
			g_continueConnecting = true;

			// Retries every 10 s with no limit; only success or disconnect, which clears
			// g_continueConnecting, ends it, and an interrupt during the sleep leaves prepSock
			// with the exception.
			while(g_continueConnecting) {
				try {
					egorSocket.createSocketAsClient(g_sockServerAddr,g_sockTimeout, g_sockDscp, g_sockBufferSize,g_sockPort);
					g_continueConnecting = false;
				}catch(Throwable t ) {
					t.printStackTrace();
					Systemoutprintln("Error connecting to egor server ^");
					updateInfoTF("COULD NOT CONNECT TO EGOR SERVER ON ATTEMPT "+(++cc)+", RETRYING IN 10 SECS...");
					Thread.sleep(10000);
				}
			}
		}
		// When a new socket was just created it already holds these values, and setting them again
		// repeats the same call.
		if(needToSetParams) {
			System.out.println("*********** SOCKET CHANGE REQUEST! ************");
			egorSocket.setSocketStuff(g_sockTimeout, g_sockDscp);
		}
	}

	long stat_worstDuration;
	long stat_totalImgs,stat_totalTimeOuts, stat_durationSum,stat_numDurations;
	Date stat_worstDate;
	/**
	 * Keeps a running sum and count of read times in ms and shows the integer mean, plus the
	 * largest value and when it was seen. Example: reads of 100 and 250 give sum 350, count 2,
	 * mean 175.
	 */
	protected void updateAvgReadTimeTF(long result) {
		long avg = 0;
		stat_numDurations++;
		stat_durationSum += result;
		try {
			// Restarts the sum from this result if the count or sum is not positive, such as after
			// a long overflow; a mean of 0 falls back to the latest result.
			if(stat_numDurations <= 0 || stat_durationSum <= 0) {
				stat_numDurations = 1;
				stat_durationSum = result;
			}
			avg = stat_durationSum/stat_numDurations;
			if(avg <= 0)avg = result;
		}catch(Throwable t) {
			avg = result;
		}
		
		String avgString = Long.toString(avg);
		updateSomeTF(tf_stat_avgTime, avgString);
		// Only a strictly larger duration replaces the worst; a tie keeps the earlier date. After
		// a reset, stat_worstDate is null and shows as "null" until a new worst is set.
		if(result > stat_worstDuration) {
			stat_worstDuration = result;
			stat_worstDate	= new Date();
		}
		updateSomeTF(tf_stat_worstDuration, Long.toString(stat_worstDuration));
		updateSomeTF(tf_stat_worstDate,"(at "+stat_worstDate+")");
	}
	
	protected void updateTotalTimeoutsTF() {
		updateSomeTF(tf_stat_totalTimeOuts, Long.toString(stat_totalTimeOuts));
	}

	long stat_numsizes, stat_sizeSum;
	/**
	 * Same running mean as updateAvgReadTimeTF, but fed whole kB (bytes/1024), so an image under
	 * 1024 bytes counts as 0 and pulls the mean down.
	 */
	protected void updateAvgImgSizeTF(long result) {
		long avg = 0;
		stat_numsizes++;
		stat_sizeSum += result;
		try {
			if(stat_numsizes <= 0 || stat_sizeSum<= 0) {
				stat_numsizes = 1;
				stat_sizeSum	= result;
			}
			avg = stat_sizeSum/stat_numsizes;
			if(avg <= 0)avg = result;
		}catch(Throwable t) {
			avg = result;
		}
		
		String avgString = Long.toString(avg);
		updateSomeTF(tf_stat_avgFileSize, avgString);
	}

	/**
	 * Runs on the read thread. It gets the length reply, checks the image counter, then pulls
	 * fixed-size chunks into a growing buffer. The bytes come back through g_imgbytes as well as
	 * the return value, which readDataFromServer reads.
	 */
	protected byte[] lowerLevelRead() throws Throwable{

		g_imgbytes = new byte[0];
		
		/**
		 * read the num bytes the img should be, create byte array
		 */
		
		Systemoutprintln("Rxing size of file for expected img num ["+expectedEgorImgNum+"]...");
		updateInfoTF("Rxing size of file for expected img num ["+expectedEgorImgNum+"]...");
		
		// The reply is expected to hold at least four fields split by underscores, with the byte
		// count at index 1 and the server's image number at index 3. Fewer fields throw
		// ArrayIndexOutOfBoundsException, and text that is not a number throws
		// NumberFormatException; either fails the read.
		String numBytes = rxCmdFromEgor("LENGTH");
		System.out.println("Rx'd ["+numBytes+"]");
		String[] parts = numBytes.split("_");
		
		String lenStr = parts[1];
		
		// make sure we're safe about pkt counters
		actualEgorImgNum = Long.parseLong(parts[3]);
		if(expectedEgorImgNum != actualEgorImgNum) {
			System.out.println("******** POSSIBLE PKT COUNT OUT OF SYNC! ******* EXPECTED ["+expectedEgorImgNum+"] rxd ["+actualEgorImgNum+"], resynching count");
			expectedEgorImgNum = actualEgorImgNum;
		}
		
		Systemoutprintln("Rxd len value of ["+lenStr+"] for egor img ["+actualEgorImgNum+"]");
		updateInfoTF("Rxd len value of ["+lenStr+"]");
		long fileLen = 0, numxferred = 0;
		fileLen = Long.parseLong(lenStr);
		// The bound keeps the int casts below from wrapping; one larger than Integer.MAX_VALUE
		// would give a negative chunk count.
		if(fileLen < 0 || fileLen > Integer.MAX_VALUE) {
			throw new IOException("Invalid image length ["+lenStr+"]");
		}
		Systemoutprintln("Expecting img of ["+fileLen+"] bytes for img ["+actualEgorImgNum+"]");
		updateInfoTF("Expecting img of ["+fileLen+"] bytes");
		// A zero length ends the read as a success with an empty array and clears g_lastImgSize,
		// which the next RX_ header reports.
		if(fileLen == 0) {
			Systemoutprintln("EMPTY IMAGE! RETURNING");
			g_lastImgSize = 0;
			return g_imgbytes;
		}
		
		/**
		 * rx packet by packet until we have entire file
		 */
		int numPackets = (int)(fileLen/g_sockBufferSize);
		// Example: 70000 bytes with a 32768-byte buffer give numPackets 2 and leftOver 4464, so
		// tot is 3: two full chunks and one short one.
		int leftOver = (int)(fileLen % g_sockBufferSize);
		int startIdx = 0;
		
		int tot = numPackets + (leftOver > 0 ? 1 : 0);
		byte[] data;
		// Starting capacity only; the stream grows as chunks are written, so the final size is not
		// limited to MAX_BUFFER_SIZE.
		ByteArrayOutputStream imgOut = new ByteArrayOutputStream((int)Math.min(fileLen, MAX_BUFFER_SIZE));
		
		// Each chunk is requested with its own NEXT_ header, and the whole array is appended, so
		// the result length is always numPackets*bufferSize+leftOver whatever rxData fills.
		for(int pktCount = 0;pktCount < numPackets;pktCount++) {
			data = new byte[g_sockBufferSize];
			txCmdToEgor("NEXT_"+buildHeaderString(fileLen));
			Systemoutprintln("Rxing pkt... "+" for imgCnt "+myExpectedImgNum);
			egorSocket.rxData(data);
			Systemoutprintln("RXD PACKET NUM ["+(pktCount+1)+"] of ["+tot+"]");
			updateInfoTF("RXD PACKET NUM ["+(pktCount+1)+"] of ["+tot+"]");
			
			imgOut.write(data, 0, data.length);
			startIdx += data.length;
		}

		if(leftOver > 0) {
			// xfer last packet
			data = new byte[leftOver];
			// txCmd NEXT
			txCmdToEgor("NEXT_"+buildHeaderString(fileLen));
			Systemoutprintln("Rxing last pkt... "+" for imgCnt "+myExpectedImgNum);
			egorSocket.rxData(data);
			updateInfoTF("RXD LAST PACKET (img size "+fileLen+")");
			Systemoutprintln("RXD last pkt for imgCnt "+myExpectedImgNum);
			imgOut.write(data, 0, data.length);		
		}else {
			updateInfoTF("RXD LAST PACKET (img size "+fileLen+")");
		}
		// g_lastImgSize keeps the previous nonzero size here, so an empty result does not clear
		// it; only the zero-length branch above does.
		g_imgbytes = imgOut.toByteArray();
		Systemoutprintln((new Date()).getTime()+" Final size: "+g_imgbytes.length+" for imgCnt "+myExpectedImgNum);

		if(g_imgbytes.length != 0) {
			g_lastImgSize = g_imgbytes.length;
		}
		return g_imgbytes;
	}
	
	/**
	 * Runs on the event thread. The test button sends TEST and waits for a reply starting with
	 * TEST, dropping other replies; until one arrives or rxCmd throws, the GUI does not repaint.
	 */
	public void actionPerformed(ActionEvent ae) {
		if(ae.getSource().equals(bt_test)) {
			// send command to egor
			try {
				long t1 = System.currentTimeMillis();
				txCmdToEgor("TEST");
				boolean responseRxd = false;
				while(!responseRxd) {
					String echoCmd = rxCmdFromEgor("TEST RESPONSE");
					if(echoCmd.startsWith("TEST")) {
						long dur = (System.currentTimeMillis() - t1);
						updateSomeTF(tf_stat_test, ""+dur);
						updateInfoTF("ROUND-TRIP TEST TOOK ["+dur+"] mSec");
						responseRxd = true;
					}
				}

			}catch(Throwable t) {
				t.printStackTrace();
				Systemoutprintln("Exception waiting for TEST response ^");
				updateInfoTF("EXCEPTION WAITING FOR TEST RESPONSE "+t.getMessage());
			}
		}else if(ae.getSource().equals(bt_stop)) {
			// discontinue  
			g_continueRequestingImages = false;
			// and kill this (only) socket
			g_continueConnecting = false;
			// Disconnecting and nulling the socket makes the next txCmdToEgor or rxCmdFromEgor
			// call prepSock, which builds a fresh one.
			if(egorSocket != null) {
				egorSocket.disconnect();
			}
			egorSocket = null;
			
			if(g_readThread != null) {
				try {
					Systemoutprintln("Stopping readThread");
					g_readThread.interrupt();
					g_readThread = null;
				} catch (Throwable t) {
				}
			}
			updateInfoTF("* * * * * *     DISCONNECTED!  * * * * * *");
		}else if(ae.getSource().equals(bt_connect)) {
			// stop loop if it is running
			Thread tt = new Thread() {
						public void run(){
							updateInfoTF("Connecting...");
							g_continueRequestingImages = false;
							getImageLoop();							
						}
					};
					
			// getImageLoop sets the flag true again on entry, so a running loop ends on g_loopThread
			// below, not on this flag.
			g_continueRequestingImages = false;
			if(g_readThread != null) {
				try {
					Systemoutprintln("Stopping readThread");
					g_readThread.interrupt();
					g_readThread = null;
				} catch (Throwable t) {
				}
			}
			
			// The thread name suffix makes log lines from this loop easy to tell apart, since
			// Systemoutprintln prefixes the thread name.
			tt.setName(tt.getName()+"_mainRx");
			// Only the newest loop goes on; a running one ends after its pass, at once if it waits.
			if(g_loopThread != null) g_loopThread.interrupt();
			g_loopThread = tt;
			tt.start();
					
		}
	}

	String defaultHost = "172.20.18.139";
	static JFrame frame;
	static JLabel imgLabel;

	/**
	 * Applet entry point; unlike main it reads the leHost parameter, and a missing applet context
	 * is swallowed by the catch.
	 */
	public void init() {
		Systemoutprintln("ImgRxClient");
		setVals();

		try {
			defaultHost = getParameter("leHost");
		} catch (Throwable t) {
		}

		getContentPane().add(buildGUI());
		this.setSize(300, 300);
		this.setVisible(true);
	}


	long g_lastImgSize;
	/**
	 * Builds every widget and wires the buttons to this listener. It must run before getImageLoop
	 * or the getUser* readers, which read these fields directly. The initial field text comes from
	 * the g_ values set by setVals, shown as seconds or kB.
	 */
	JPanel buildGUI() {
		
		JPanel main = new JPanel();
		JPanel jp_serverTopHalf = new JPanel();
		JPanel jp_serverBottomHalf = new JPanel();
		JPanel jp_clientImg = new JPanel(new BorderLayout());
		
		main.add(new JLabel("v0.5 "));
		bt_connect = new JButton("connect");
		bt_connect.addActionListener(this);
		main.add(bt_connect);
		
		String host = "Enter Egor's IP";
		try {
			host = "localhost";
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("Couldn't get IP ^");
		}
		
		tf_serverName = new JTextField(host,30);
		main.add(tf_serverName);

		main.add(new JLabel(" request every :"));
		tf_sockRefreshTime 	= new JTextField(""+(g_sockRefreshTime/1000),3);
		main.add(tf_sockRefreshTime);
		main.add(new JLabel("(sec)"));
		
		// client buttons
		JPanel client_buttons = new JPanel(new BorderLayout());
		JPanel client_buttons_line1 = new JPanel(new GridBagLayout());
		GridBagConstraints c1 	= new GridBagConstraints();
		Insets i = new Insets(2, 2, 2, 2);
		c1.	insets	= i;
		c1.gridx	= 0;
		c1.gridy	= 0;
		JLabel jl1 	= new JLabel("Buffer size :");
		client_buttons_line1.add(jl1, c1);
		
		c1.gridx ++;
		tf_sockBufferSize = new JTextField(""+(g_sockBufferSize/1024),3);
		client_buttons_line1.add(tf_sockBufferSize,c1);
		
		JLabel jll2 	= new JLabel("(k *)");
		c1.gridx ++;
		client_buttons_line1.add(jll2,c1);

		c1.gridx	=0;
		c1.gridy	++;
		jl1 = new JLabel("Timeout :");
		client_buttons_line1.add(jl1,c1);
		
		c1.gridx ++;
		tf_sockTimeout = new JTextField((g_sockTimeout/1000)+"",3);
		client_buttons_line1.add(tf_sockTimeout,c1);
		
		jll2 	= new JLabel("(sec)");
		c1.gridx ++;
		client_buttons_line1.add(jll2,c1);
		
		jl1 = new JLabel("DSCP:");
		c1.gridx 	= 0;
		c1.gridy	++;
		client_buttons_line1.add(jl1, c1);
		
		c1.gridx ++;
		tf_sockDscp = new JTextField("b8",3);
		client_buttons_line1.add(tf_sockDscp, c1);
		
		c1.gridx ++;
		client_buttons_line1.add(new JLabel("(hex)"), c1);

		rb_udp = new JRadioButton("UDP");
		rb_tcp = new JRadioButton("TCP");
		
		rb_udp.setSelected(true);
		// UDP is the only choice until the first image arrives; getImageLoop enables TCP then.
		rb_tcp.setEnabled(false);
		bg_protocol = new ButtonGroup();
		bg_protocol.add(rb_udp); 
		bg_protocol.add(rb_tcp);
		c1.gridx 		= 0;
		c1.gridy		++;
		client_buttons_line1.add(rb_udp, c1);
		c1.gridx ++;
		client_buttons_line1.add(rb_tcp, c1);
		
		// next line
		bt_test = new JButton("test connection");
		bt_test.addActionListener(this);
		c1.gridx 		= 0;
		c1.gridy		++;
		c1.gridwidth 	= 3;
		c1.fill = GridBagConstraints.HORIZONTAL;
		client_buttons_line1.add(bt_test, c1);

	c1.gridwidth=1;
	c1.fill = GridBagConstraints.NONE;
		
		// save button, disabled
		jb_saveCopy = new JButton("save hard copy");
		// Created disabled and given no listener, so it does nothing here.
		jb_saveCopy.setEnabled(false);
		c1.gridx 	= 0;
		c1.gridy ++;
		c1.gridwidth = 3;
		c1.fill = GridBagConstraints.HORIZONTAL;
		client_buttons_line1.add(jb_saveCopy,c1);
	c1.gridwidth=1;
	c1.fill = GridBagConstraints.NONE;
		
		client_buttons.add(client_buttons_line1,"West");

		// client img
		jp_serverTopHalf.setBorder(new TitledBorder("Egor CAM"));
		imgLabel = new JLabel("Egor's view should be seen here");
		imgLabel.setPreferredSize(new Dimension(320, 240));
		jp_serverTopHalf.add(imgLabel);
		client_buttons.add(jp_serverTopHalf, "Center");
		
		// client stats
		JPanel jp_clientStats = new JPanel(new GridBagLayout());
		jl1 = new JLabel("Avg time:");
		c1.gridx = 0;
		c1.gridy = 0;
		jp_clientStats.add(jl1, c1);
		tf_stat_avgTime	= new JTextField("0",5);
		tf_stat_avgTime.setEditable(false);
		c1.gridx ++;
		jp_clientStats.add(tf_stat_avgTime,c1);
		JLabel jl2 = new JLabel("(msec)");
		c1.gridx ++;
		jp_clientStats.add(jl2,c1);
		tf_stat_avgFileSize	= new JTextField("0",5);
		tf_stat_avgFileSize.setEditable(false);
		c1.gridx = 0;
		c1.gridy ++;
		jp_clientStats.add(new JLabel("Avg img sz:"), c1);
		c1.gridx ++;
		jp_clientStats.add(tf_stat_avgFileSize,c1);
		c1.gridx ++;
		jp_clientStats.add(new JLabel("(kB)"), c1);

		// worstcase duration
		tf_stat_worstDuration 	= new JTextField("0",5);
		tf_stat_worstDuration.setEditable(false);
		c1.gridy ++;
		c1.gridx = 0;
		jp_clientStats.add(new JLabel("longest time:"), c1);
		c1.gridx ++;
		jp_clientStats.add(tf_stat_worstDuration,c1);
		c1.gridx ++;
		jp_clientStats.add(new JLabel("(msec)"), c1);

		c1.gridy ++;
		c1.gridx = 0;
		c1.gridwidth = 3;
		tf_stat_worstDate		= new JTextField("(at          )");
		tf_stat_worstDate.setEditable(false);
		tf_stat_worstDate.setEnabled(false);
		jp_clientStats.add(tf_stat_worstDate,c1);
	c1.gridwidth = 1;
		
		// total imgs
		c1.gridx = 0;
		c1.gridy ++;
		tf_stat_totalImgs 			= new JTextField("0",5);
		tf_stat_totalImgs.setEditable(false);
		jp_clientStats.add(new JLabel("Total Imgs:"), c1);
		c1.gridx ++;
		jp_clientStats.add(tf_stat_totalImgs,c1);
		
		// total timeouts
		c1.gridx = 0;
		c1.gridy ++;
		tf_stat_totalTimeOuts 		= new JTextField("0",5);
		tf_stat_totalTimeOuts.setEditable(false);
		jp_clientStats.add(new JLabel("Total Timeouts:"), c1);
		c1.gridx ++;
		jp_clientStats.add(tf_stat_totalTimeOuts,c1);
		
		
		// test label for readback of ping
		jl1 = new JLabel("Test time:");
		c1.gridx = 0;
		c1.gridy ++;
		jp_clientStats.add(jl1, c1);
		c1.gridx ++;
		tf_stat_test = new JTextField("0",5);
		tf_stat_test.setEditable(false);
		jp_clientStats.add(tf_stat_test,c1);
		jl2 = new JLabel("(msec)");
		c1.gridx ++;
		jp_clientStats.add(jl2,c1);
		
		c1.gridx = 0;
		c1.gridy ++;
		c1.gridwidth = 3;
		c1.fill = GridBagConstraints.HORIZONTAL;
		jb_resetStats 		= new JButton("reset stats");
		// Clears every counter and text field; a read running at the same time may write the
		// counters again straight after.
		jb_resetStats.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				stat_numDurations = 0;stat_numsizes = 0; 
				stat_durationSum = 0; stat_sizeSum = 0; 
				stat_worstDuration = 0; stat_totalImgs = 0; 
				stat_totalTimeOuts = 0; stat_worstDate = null; 
				stat_worstDuration = 0; stat_worstDuration = 0; 
				stat_worstDuration = 0; updateSomeTF(tf_stat_avgTime,"0"); 
				updateSomeTF(tf_stat_avgFileSize,"0");
				updateSomeTF(tf_stat_test,"0"); updateSomeTF(tf_stat_totalImgs,"0"); 
				updateSomeTF(tf_stat_totalTimeOuts,"0"); updateSomeTF(tf_stat_worstDate,"(at      )");
				updateSomeTF(tf_stat_worstDuration,"0");
		}});
		jp_clientStats.add(jb_resetStats, c1);
		c1.gridwidth = 1;
		c1.fill = GridBagConstraints.NONE;

		client_buttons.add(jp_clientStats, "East");
		
		bt_stop = new JButton("disconnect");
		bt_stop.addActionListener(this);
		jp_serverBottomHalf.add(bt_stop);
		tf_info = new JTextField(60);
		tf_info.setText("Hit ping to start, please");
		jp_serverBottomHalf.add(tf_info);
		jp_clientImg.add(main,"North");
		jp_clientImg.add(client_buttons, "Center");
		jp_clientImg.add(jp_serverBottomHalf, "South");
		return jp_clientImg;
	}

	/**
	 * Waits on the event thread so the loop does not decode the next image before this one is
	 * shown. If the wait fails, for example through an interrupt, the icon is queued with
	 * invokeLater instead.
	 */
	public static void updateImgJL(final BufferedImage bi) {
		try{
		SwingUtilities.invokeAndWait(new Runnable(){
			public void run(){
				imgLabel.setIcon(new ImageIcon(bi));
			}
		});
		}catch(Throwable t){
			t.printStackTrace();
			System.err.println("Unexpected err updating img ^");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					imgLabel.setIcon(new ImageIcon(bi));
					}
			});
		}
	}
	
	protected void updateInfoTF(String str) {
		updateSomeTF(tf_info,str);
	} 


	/**
	 * Every text change goes through invokeLater, so worker threads never touch Swing directly,
	 * and updates appear in call order.
	 */
	protected void updateSomeTF(final JTextField tf,final String str) {
		SwingUtilities.invokeLater(new Runnable() {				
			public void run() {
				tf.setText(str);
			}
		});
	}

	protected void Systemoutprintln(String str) {
		System.out.println(Thread.currentThread().getName() +" "+str);		
	}
	
	/**
	 * Each value comes straight from the GUI fields at call time, not from the cached g_ values,
	 * so the server sees settings before prepSock has applied them; the buffer size sent is not
	 * clamped to MAX_BUFFER_SIZE.
	 */
	protected String buildHeaderString(long num) {
		// NUMBYTES_myImg_egorImg_lastImgSize_bufsz_timeout_dscp_type
		StringBuffer sb	= new StringBuffer("");
		sb.append(num);
		sb.append("_"+myExpectedImgNum);
		sb.append("_"+expectedEgorImgNum);
		sb.append("_"+g_lastImgSize);
		sb.append("_"+getUserBufferSize());
		sb.append("_"+getUserTimeout());
		sb.append("_"+getUserDSCP());
		sb.append("_"+getUserSockType());

		return sb.toString();
	}

	/**
	 * Runs lowerLevelRead on its own thread and joins it, so the caller blocks for the whole
	 * transfer. The read thread reports through g_readOK and g_imgbytes rather than a return
	 * value. A leftover thread from an earlier call is interrupted first.
	 */
	public byte[] readDataFromServer() throws Throwable{
		/**
		 *  read from server in a separate thread
		 **/
		if(g_readThread != null) {
			try{
				Systemoutprintln("unexpected readThread still alive "+myExpectedImgNum);
				g_readThread.interrupt();
				g_readThread = null;
			}catch(Throwable t) {
			}
		}
		// g_readOK is reset at the start of run, so a failed read is never mistaken for the
		// previous success.
		g_readThread = new Thread(){
			public void run(){
				g_readOK = false;					
				try {
					lowerLevelRead();
					g_readOK = true;
				} catch (Throwable t) {
					if(t instanceof SocketTimeoutException) {
						stat_totalTimeOuts++;
					}
					t.printStackTrace();
					Systemoutprintln("UNEXPECTED EXC DURING LOWLEVEL READ ^");
				}
			}
		};
		Systemoutprintln("renaming readImgThread "+myExpectedImgNum);
		g_readThread.setName("readImgThread_"+myExpectedImgNum);
		long t1 = System.currentTimeMillis();
		g_readThread.start();
		// wait for the read thread to finish
		g_readThread.join();
		// The measured time covers thread start-up plus every command and chunk of the transfer,
		// in milliseconds.
		long dur = System.currentTimeMillis() - t1;
		Systemoutprintln("Duration: "+dur/1000+" for "+myExpectedImgNum);
		updateTotalTimeoutsTF();

		// After a failure the stats for time and size are skipped, but a socket timeout has
		// already been counted by the read thread.
		if(!g_readOK) {
			g_readThread.interrupt();
			g_readThread = null;
			Systemoutprintln("*!*!*!*!*!*!*!**!!*!*!*!*!*!*!* COULDNT READ IMAGE FROM SERVER FOR IMG "+myExpectedImgNum);
			updateInfoTF("COULDN'T READ IMAGE FROM EGOR PROPERLY FOR IMG "+myExpectedImgNum);
			return null;
		}
		updateAvgReadTimeTF(dur);
		// Empty images count toward neither size mean.
		if(g_imgbytes.length != 0) {
			updateAvgImgSizeTF(g_imgbytes.length/1024);
		}

		Systemoutprintln("read ok for "+myExpectedImgNum);
		// got it, so interrupt the thread so it stops			
		g_readThread.interrupt();
		g_readThread = null;
		return g_imgbytes;			            		
	}

	/**
	 * Builds the socket on demand if there is none, then casts whatever rxCmd returns to String,
	 * using str as the label of what is awaited.
	 */
	protected String rxCmdFromEgor(String str) throws Throwable{
		if(egorSocket == null) {
			prepSock();
		}
		return (String)egorSocket.rxCmd(str);
	}
	
	protected void txCmdToEgor(String str) throws Throwable{
		if(egorSocket == null) {
			prepSock();
		}
		egorSocket.txCmd(str);
	}
	
	protected String getUserSockType() {
		// returns type requested by user
		return rb_udp.isSelected() ? "UDP" : "TCP";
	}

	/**
	 * Reads kilobytes and returns bytes; text that is not a number is replaced with "32" and gives
	 * 32768.
	 */
	protected int getUserBufferSize() {
		try{
			return Integer.parseInt(tf_sockBufferSize.getText().trim())*1024;
		}catch(Throwable t) {
			tf_sockBufferSize.setText("32");
			return 32*1024;
		}
	}
	
	/**
	 * Reads seconds and returns milliseconds; text that is not a number is replaced with "30" and
	 * gives 30000.
	 */
	protected int getUserTimeout() {
		try{
			return Integer.parseInt(tf_sockTimeout.getText().trim())*1000;
		}catch(Throwable t) {
			tf_sockTimeout.setText("30");
			return 30*1000;
		}
	}
	/**
	 * Parsed as hex, so "b8" gives 184; text that is not hex is replaced with "38" and gives 0x38.
	 */
	protected int getUserDSCP() {
		try{
			return Integer.parseInt(tf_sockDscp.getText().trim(),16);
		}catch (Throwable t) {
			t.printStackTrace();
			System.out.println("Unexpected err parsing DSCP field ^");
			tf_sockDscp.setText("38");
			return 0x38;
		}
	}

	/**
	 * Reads seconds and returns milliseconds; on bad input it falls back to 2000 ms, and the field
	 * reset is queued on the event thread.
	 */
	protected int getUserRefreshTime() {
		try{
			return Integer.parseInt(tf_sockRefreshTime.getText().trim())*1000;
		}catch(Throwable t) {
			updateSomeTF(tf_sockRefreshTime,"2");
			return 2*1000;
		}
	}
	
	/**
	 * A name that does not resolve is replaced with localhost, so prepSock then connects to the
	 * local machine.
	 */
	protected InetAddress getUserHost() throws UnknownHostException{
		try{
			return InetAddress.getByName(tf_serverName.getText());
		}catch(Throwable t) {
			updateSomeTF(tf_serverName,"localhost");
			return InetAddress.getByName("localhost");
		}
	}
	
}
