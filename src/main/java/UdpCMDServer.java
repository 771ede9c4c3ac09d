/*
 * Runs a UDP command server on port 8666 that drives motor, light and servo pins by launching gpio
 * shell commands through Runtime.exec. The main loop receives one datagram at a time, trims it and
 * dispatches on its prefix: ping sets timing and replies, SWAP exchanges pin roles, LIGHT and
 * servo commands act at once, and other text is parsed as a movement pair. doCmd starts up to two
 * threads that call pulse, polls shared volatile fields until they finish, then calls brakeAll.
 * The static pin numbers, their string forms and the timing fields are shared by every step, so a
 * swap or ping affects all later commands.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;

public class UdpCMDServer {

	static Runtime rt = Runtime.getRuntime();
	
	/**
	 * When false, gpio commands are only logged or skipped while the timing sleeps still happen,
	 * so the server can run off the board.
	 */
	static boolean isPi = true;
	
	static int
		FWD_GPIO_PIN = 1,
		BACK_GPIO_PIN = 4,
		LEFT_GPIO_PIN = 6,
		RIGHT_GPIO_PIN = 5,
		SERVO_GPIO_PIN = 7,
		LIGHT_GPIO_PIN = 3;
	
	/**
	 * Text forms of the motor pin numbers, computed once at class load; any change to a pin number
	 * must also refresh these, as swapLR and swapFB do.
	 */
	static String
		FWD_GPIO_STR = FWD_GPIO_PIN + "",
		BACK_GPIO_STR = BACK_GPIO_PIN + "",
		LEFT_GPIO_STR = LEFT_GPIO_PIN + "",
		RIGHT_GPIO_STR = RIGHT_GPIO_PIN + "";
	
	/**
	 * Length in milliseconds of one movement command, replaced by the second field of a ping.
	 */
	static int cmdRunTime = 2000;
	
	OnOffMove oom;
	
	public static void main(String[] args) {
		new UdpCMDServer().begin();
	}

	public void begin() {
		System.out.println("Setting pins to output...");
		
		try {
			if (isPi) {
				rt.exec("gpio mode " + FWD_GPIO_PIN + " out").waitFor();
				rt.exec("gpio mode " + BACK_GPIO_PIN + " out").waitFor();
				rt.exec("gpio mode " + LEFT_GPIO_PIN + " out").waitFor();
				rt.exec("gpio mode " + RIGHT_GPIO_PIN + " out").waitFor();
				rt.exec("gpio mode " + LIGHT_GPIO_PIN + " out").waitFor();
				brakeAll();
			}
			
			else {
				System.out.println("Simulating setting pins to OUTPUT MODE");
			}
			
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("ERROR setting pin modes!  Cannot run!");
			return;
		}
		
		DatagramSocket s = null;

		try {
		    s = new DatagramSocket(8666);
			// One 100-byte buffer is reused for every receive; longer datagrams are cut to 100
			// bytes, and the text is built from getLength so bytes left from an earlier, longer
			// packet are ignored.
			byte[] buffer = new byte[100];
		    
			while (true) {
				System.out.println("waiting for new datagram");
				
			    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
			    
				s.receive(p);
				
				String _cmd = new String(p.getData(), 0, p.getLength()).trim();
				
				System.out.println("...rread [" + _cmd + "]");
				
				try {
	
					if (_cmd == null) {
						continue;
					}
					
					if (_cmd.startsWith("ping")) {
						System.out.println("GOT A PING!");
						
						// A ping has the form ping_<runMs>_<hiMs>_<loMs>, e.g. ping_3000_30_70;
						// each missing or non-numeric field throws inside its own try and keeps
						// the current value, so a bare ping changes nothing.
						String[] parts = _cmd.split("_");
						
						try {
							cmdRunTime = Integer.parseInt(parts[1]);
							System.out.println("Cmd run time to use: [" + cmdRunTime + "]");
						} catch (Throwable t) {
							System.err.println("Client sent invalid cmd run time length, using default");
						}
						
						try {
							numMsHi = Integer.parseInt(parts[2]);
							System.out.println("Hi duty cycle: [" + numMsHi + "]");
						} catch (Throwable t) {
							System.err.println("Client sent invalid duty hi, using default");
						}
	
						try {
							numMsLo = Integer.parseInt(parts[3]);
							System.out.println("Lo duty cycle: [" + numMsLo + "]");
						} catch (Throwable t) {
							System.err.println("Client sent invalid duty lo, using default");
						}
						
						Thread.sleep(1000);
						
						// The reply is always 100 bytes, the ASCII bytes of PONG! followed by
						// zeros, sent back to the sender's address and port.
						byte[] toSend = new byte[100];
						String pong = "PONG!";
						System.arraycopy(pong.getBytes(), 0, toSend, 0, pong.length());
						
						DatagramPacket dp = 
								new DatagramPacket(toSend, toSend.length, p.getAddress(), p.getPort());
						
						System.out.println("Sending PONG back to client...");
						
						s.send(dp);			
						
					} else if (_cmd.startsWith("END")) {
						System.out.println("Client finished");
					} else if (_cmd.startsWith("SWAP")) {
						// Any SWAP text containing LR exchanges left and right; every other SWAP
						// exchanges forward and backward.
						if (_cmd.indexOf("LR") > -1) {
							swapLR();
						}
						else {
							swapFB();
						}
					} else if (_cmd.startsWith("LIGHT")) {
						light(_cmd);
					} else if (_cmd.startsWith("F")) {
						servo(_cmd);
					} else if (_cmd.startsWith("B ")) {
						servo(_cmd);
					} else {
						// Movement text is <movingVal>_<whichDir>; a second part of all brakes,
						// and text without an underscore makes parts[1] throw, which the handler
						// below logs.
						String[] parts = _cmd.split("_");
						
						if (parts[1].equals("all")) {
							brakeAll();
						} else {
							doCmd(parts[0], parts[1]);
						}

					}
					
				} catch (Throwable t) {
					System.out.println("Client Horked during readLine " + t.getMessage());
				} finally {
					System.out.println("Done with client command");
				}
				
			}

		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("Horkage with SERVERSOCKET" + t.getMessage());
		} finally {
			try { s.close(); } catch (Throwable t2) { }
		}

	}
	
	/**
	 * Splits on spaces, so F 30 becomes move("F", 30); a missing or non-integer number throws and
	 * is only logged.
	 */
	protected void servo(String cmd) {
		try {
			if (oom == null) {
				oom = new OnOffMove();
				oom.initPin(SERVO_GPIO_PIN);
			}
			
			String[] parts = cmd.split(" ");
			
			oom.move(parts[0], Integer.parseInt(parts[1]));
			
		} catch (Throwable t) {
			t.printStackTrace();
			System.out.println("Hork trying to move ^");
		}
	}
	
	protected void swapLR() {
		// The string forms must be refreshed too, since doCmd and brakeAll read them; light and
		// servo pins are untouched.
		int tmp = LEFT_GPIO_PIN;
		LEFT_GPIO_PIN = RIGHT_GPIO_PIN;
		RIGHT_GPIO_PIN = tmp;
		
		LEFT_GPIO_STR = LEFT_GPIO_PIN + "";
		RIGHT_GPIO_STR = RIGHT_GPIO_PIN + "";
		System.out.println("Swapped L/R");
	}
	
	protected void swapFB() {
		int tmp = FWD_GPIO_PIN;
		FWD_GPIO_PIN = BACK_GPIO_PIN;
		BACK_GPIO_PIN = tmp;
		
		FWD_GPIO_STR = FWD_GPIO_PIN + "";
		BACK_GPIO_STR = BACK_GPIO_PIN + "";
		System.out.println("Swapped F/B");
	}
	
	/**
	 * Writes 0 when the text contains OFF anywhere, otherwise 1, so LIGHT ON and plain LIGHT both
	 * switch the light on.
	 */
	protected static void light(String cmd) {
		String lightCmd = "gpio write " + LIGHT_GPIO_PIN + " ";
		boolean off = cmd.indexOf("OFF") >= 0;
		
		lightCmd += (off) ? 0 : 1;
		
		try {
			Process p = null;
			System.out.println(lightCmd);
			if (isPi) {
				p = rt.exec(lightCmd);
				p.waitFor();
			}
			
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("Error setting light");
			
		}
	}
	
	/**
	 * Drive duty cycle in milliseconds; 20 on and 80 off give 20 cycles over the default 2000 ms
	 * run.
	 */
	int numMsHi = 20;
	int numMsLo = 80;
	
	/**
	 * Each holds a gpio command prefix while its thread runs; the thread clears it in finally,
	 * which is how doCmd learns the thread is done, hence volatile.
	 */
	volatile String fwdCmd;
	volatile String lrCmd;
	
	static final String FORWARD = "forward",
					BACKWARD = "backward",
					LEFT = "left",
					RIGHT = "right";
	
	/**
	 * Only forward or backward builds a drive command and only left or right builds a steer
	 * command; any other word leaves that side idle, so forward_none pulses forward alone.
	 */
	protected void doCmd(String movingVal, String whichDir) {
		//movingVal == forward/backward, whichDir == left/right
		System.out.println("About to perform [" + movingVal + "/" + whichDir + "]");
		
		try {
			fwdCmd = null;
			lrCmd = null;
			
			if (movingVal.equals(FORWARD) || movingVal.equals(BACKWARD)) {
				fwdCmd = "gpio write " + (movingVal.equals(FORWARD) ? FWD_GPIO_STR : BACK_GPIO_STR);
			}
			
			if (whichDir.equals(LEFT) || whichDir.equals(RIGHT)) {
				lrCmd = "gpio write " + (whichDir.equals(LEFT) ? LEFT_GPIO_STR : RIGHT_GPIO_STR);

			}
			
			Thread _fwd = null;
			Thread _lr = null;
		
			if (fwdCmd != null) {
				_fwd = new Thread() {
					@Override
					public void run() {
						try {
							pulse(fwdCmd, numMsHi, numMsLo, cmdRunTime);
						} finally {
							fwdCmd = null;
						}
					}
				};
			}
			
			if (lrCmd != null) {
				_lr = new Thread() {
					@Override
					public void run() {
						try {
							// An off time of 0 makes pulse hold the steering pin on for the whole
							// cmdRunTime.
							pulse(lrCmd, cmdRunTime, 0, cmdRunTime);
						} finally {
							lrCmd = null;
						}
					}
				};
			}
			
			if (lrCmd != null) {
				_lr.start();
			}
			
			if (fwdCmd != null) {
				_fwd.start();
			}
			
			// Polls every 100 ms until each thread clears its field; only then does brakeAll write
			// 0 to the motor pins.
			if (fwdCmd != null) {
				while (fwdCmd != null) {
					Thread.sleep(100);
				}
			}
			
			if (lrCmd != null) {
				while (lrCmd != null) {
					Thread.sleep(100);
				}
			}
			
			brakeAll();
			
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("ERROR SETTING PIN");
		}
	}
	
	protected static void runMotor(String whichCmd, int ms) {
		try {
			
			String gpioCmdOn = whichCmd + " 1";
			String gpioCmdOff = whichCmd + " 0";
			
			Process p = null;
			
			System.out.println("motor ON (" + ms + ") sec");
			if (isPi) {
				p = rt.exec(gpioCmdOn);
				p.waitFor();
			}
			Thread.sleep(ms);
			if (isPi) {
				p = rt.exec(gpioCmdOff);
				p.waitFor();
			}
			System.out.println("motor OFF");
			
		} catch (Throwable t) {
			t.printStackTrace();
			System.out.println("Error runMotor ^");
		}
	}
	
	/**
	 * Runs floor(maxTimeMs / (numMsHi + numMsLo)) on/off cycles, e.g. 2000 / (30 + 70) = 20; a
	 * maxTimeMs below one cycle runs none, and exec time makes the printed total exceed maxTimeMs.
	 */
	protected static void pulse(String whichCmd, int numMsHi, int numMsLo, int maxTimeMs) {
		
		if (numMsLo == 0) {
			runMotor(whichCmd, maxTimeMs);
			return;
		}
		
		String gpioCmdOn = whichCmd + " 1";
		String gpioCmdOff = whichCmd + " 0";
		
		long then = System.currentTimeMillis();
		
		try {

			Process p = null;
			
			int numLoops = maxTimeMs / (numMsHi + numMsLo);
			
			for (int i = 0; i < numLoops; i++) {
	
				System.out.println(gpioCmdOn);
				if (isPi) {
					p = rt.exec(gpioCmdOn);
					p.waitFor();
				}
				Thread.sleep(numMsHi);	
				
				if (numMsLo > 0) {
					System.out.println(gpioCmdOff);
					
					if (isPi) {
						p = rt.exec(gpioCmdOff);
						p.waitFor();
					}
					Thread.sleep(numMsLo);
				}
				
				
			}
			
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("Error pulsing gpio pin");
	
		} finally {
			long now = System.currentTimeMillis();
			System.out.println("total time sending cmd: " + (now - then) + " ms");
		}
		
	}
	
	//braking means just write to all pins 0 (off)
	protected static void brakeAll() {
		// Uses the string fields so swapped pins are still cleared; the light pin is left as is
		// and only the first write is timed.
		if (isPi) {
			Process p = null;
			try {
				long then = new Date().getTime();
	
				System.out.println(then);
				
				p = rt.exec("gpio write " + FWD_GPIO_STR + " 0");
				p.waitFor();
				
				long now = new Date().getTime();
				
				System.out.println("stop " + now + " dur " + (now-then));
				
				p = rt.exec("gpio write " + BACK_GPIO_STR + " 0");
				p.waitFor();
				p = rt.exec("gpio write " + LEFT_GPIO_STR + " 0");
				p.waitFor();
				p = rt.exec("gpio write " + RIGHT_GPIO_STR + " 0");
				p.waitFor();
									
				System.out.println("shut down all pins");
				
			} catch (Throwable t) {
				
				t.printStackTrace();
				System.err.println("ERROR CLEARING ALL");
			}		
		}
		
		else {
			System.out.println("Simulating shut down all pins");
		}
	}
	
}
