/*
 * Receives UDP datagrams on port 8666 and turns each into at most one gpio shell command through
 * Runtime.exec, all inside main. A trimmed ping gets a reply, END stops the loop and closes the
 * socket, and other text is read as <state>_<direction> to set one pin. With isPi false, as set
 * here, the pin commands are skipped and only logged.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UdpServer {

	static Runtime rt = Runtime.getRuntime();
	
	static boolean isPi = false;
	
	public static void main(String[] args) {
		System.out.println("Setting pins to output...");
		
		try {
			if (isPi) {
				rt.exec("gpio mode 1 1").waitFor();
				rt.exec("gpio mode 4 1").waitFor();
				rt.exec("gpio mode 5 1").waitFor();
				rt.exec("gpio mode 6 1").waitFor();
			}
			
			else {
				System.out.println("Simulating setting pins to OUTPUT");
			}
			
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("ERROR setting pin modes");
			return;
		}
		
		DatagramSocket s = null;

		try {
		    s = new DatagramSocket(8666);
			byte[] buffer = new byte[1024];

			while (true) {
				System.out.println("waiting for new datagram");
			    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
			    
				s.receive(p);
				
				String _cmd = new String(p.getData(), 0, p.getLength());
				
				System.out.println("...rread [" + _cmd + "]");
				_cmd = _cmd.trim();
				System.out.println("...cmd, trimmed [" + _cmd + "]");
				
				try {
	
					if (_cmd == null) {
						continue;
					}
					
					// Only the exact text ping after trimming matches; the reply is the bytes of P
					// O N G ! sent to the sender's address and port after a one-second wait.
					if (_cmd.equals("ping")) {
						System.out.println("GOT A PING!");
						
						Thread.sleep(1000);
						
						byte[] toSend = "P O N G !".getBytes();
						
						DatagramPacket dp = 
								new DatagramPacket(toSend, toSend.length, p.getAddress(), p.getPort());
						
						System.out.println("Sending PONG back to client...");
						
						s.send(dp);			
						
					} else if (_cmd.startsWith("END")) {
						System.out.println("Client finished");
						// Leaving the loop runs the finally below, which closes the socket and
						// lets main return.
						break;
					} else {
						String[] parts = _cmd.split("_");
	
						Process p2 = null;
						
						// Direction picks the pin and the first part picks the value: moving_left
						// gives gpio write 5 1, and stopped_forward gives pin 1 with 0; an unknown
						// direction falls back to pin 1.
						String pin = "1";
						String val = "0";
						
						if (parts[0].equals("moving")) {
							val = "1";
						}
						
						if (parts[1].equals("backward")) {
							pin = "4";
						}
						if (parts[1].equals("left")) {
							pin = "5";
						}
						if (parts[1].equals("right")) {
							pin = "6";
						}
						if (parts[1].equals("all")) {
							if (isPi) {
								try {
									p2 = rt.exec("gpio write 1 0");
									p2.waitFor();
									p2 = rt.exec("gpio write 4 0");
									p2.waitFor();
									p2 = rt.exec("gpio write 5 0");
									p2.waitFor();
									p2 = rt.exec("gpio write 6 0");
									p2.waitFor();
									System.out.println("shut down all pins");
									
								} catch (Throwable t) {
									t.printStackTrace();
									System.err.println("ERROR CLEARING ALL");
								}
							}
							
							else {
								System.out.println("Simulating shut down all pins");
							}
							
							// Skips the single write below; the finally block still logs the
							// command as done.
							continue;
						}
						
						try {
							p2 = null;
							String gpioCmd = "gpio write " + pin + " " + val;
							System.out.println("executing [" + gpioCmd + "]");
							if (isPi) {
								p2 = rt.exec(gpioCmd);
								p2.waitFor();
							}
							System.out.println("sent " + val + " to pin " + pin);
							
						} catch (Throwable t) {
							t.printStackTrace();
							System.err.println("ERROR SETTING PIN");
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
	
	protected void doCmd(String cmd) {
		System.out.println("About to perform [" + cmd + "]");
	}
	
}
