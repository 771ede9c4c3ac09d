/*
 * Serves the latest cached image file to UDP clients on port 9666 through a
 * request-and-acknowledge exchange. begin() starts the file watcher, opens a server socket and
 * waits for an RX command. sendFile announces the image length, then sends the bytes in
 * sockBufferSize chunks, each one released by a NEXT from the client. getCmdFromClient does every
 * command read: it answers TEST probes itself and reconfigures the socket from fields of RX and
 * ping commands. Socket settings and image counters are static, so every instance shares them.
 */
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/** manages img 'tx file duty' (get fr memory cache and xmit) as the
 * server side of the connection
 * 
 * also starts the file change notif ops
 *
 */
public class ImgTx {
	
	
	static int sockBufferSize = 0x8000;
	static int sockDscp = 0xB8;
	static int sockTimeout = 30000;///30sec
	IEgorSock egorSocket;
	static long threadCount;
	static List<String> clients;
	/**
	 * Incremented once per sendFile call, zero-length images included, and reported in each length
	 * header.
	 */
	static long egorImgCnt;
	/**
	 * The last count the client sent in field 2 of its command; it is echoed back in the header.
	 */
	private static int clientImgCnt;
	String sockType="UDP";
	InetAddress hostAddr;
	InetAddress clientAddr;

	
	public static void main(String[] args) {
		new ImgTx().begin();
	}

	public void begin() {
		clients = new ArrayList<String>();
		while (true) {
			try {
			        File file = new File("/tmp/mjpg/test.jpg");
			        FileChangeNotifier.watchDir(file.getParent(), file.getName());
				egorSocket=EgorSocketFactory.createEgorSocket(sockType);
				hostAddr=InetAddress.getLocalHost();
				int port=9666;
				egorSocket.createSocketAsServer(sockTimeout, sockDscp, sockBufferSize, port);
				// Blocks for the first request; on a timeout or dropped connection it returns
				// null, and the loop below turns that into another wait.
				String cmdFromClient=getCmdFromClient(null, "RX");
			while(true){
				while(true){
					if(cmdFromClient!=null && cmdFromClient.startsWith("RX")){
						// sendFile returns null when the transfer ends or fails, or else the
						// command that arrived where a NEXT was expected; that command is handled
						// on the next pass without blocking.
						cmdFromClient=sendFile("/tmp/mjpg/test.jpg",cmdFromClient);
						break;//<<<---if cmdFromClient is null then goto getCmdFromClient() (block)
					}else{
						if(cmdFromClient!=null){
							System.out.println("Unexpected CMD, ignoring");
							// Dropping the command makes the code below block for a fresh request.
							cmdFromClient=null;
						}
						break;//<<<---block for client request
					}
				}
				
				if(cmdFromClient==null){
					cmdFromClient=getCmdFromClient(null, "RX");
				}else{
					//will attempt to send another img..do not block
				}

			}

	
			} catch (Throwable t) {
				t.printStackTrace();
				System.err.println("Unexpected Horkage waiting for client request"+t.getMessage());
				// Exceptions rethrown by getCmdFromClient land here and stop the server.
				egorSocket.disconnect();
				break;//<<<<---any unexpected stuff is gonna exit here
			}
		}
	}
	/**
	 * 
	 * @param filePath
	 * @param requestCmd -- could be null .orig request for img
	 * @return cmd ret'd from client during remaining portion of xfer
	 * @throws Throwable
	 */
	public String sendFile(String filePath, String requestCmd) throws Throwable {
		
		BufferedInputStream reader=null;
		
		try {
			/// throttle the obtaining of imgs
	        Thread.sleep(200);

			///is preloaded into memory on file change

			System.out.println("Getting img..");
			// getBytes returns a copy, so the watcher thread can replace its cache mid-transfer
			// without altering this image; before the first read it returns an empty array, not
			// null.
			byte[] imgBuf = FileChangeNotifier.getBytes();
			if(imgBuf==null){
				System.out.println("NO IMG FILE YET");
				imgBuf=new byte[0];
			}
			System.out.println("...img data size is"+imgBuf.length);
			if(imgBuf.length==0){
				System.err.println("IMAGE SIZE 0 !!!! CAMERA MAY BE DOWN");
			}
			
			egorImgCnt++;
			if(imgBuf.length!=0){
			}
			// E.g. 70000 bytes with clientImgCnt 5 and egorImgCnt 12 sends
			// LENGTH_70000_5_12_0_0_0_0_0.
			String cmdSentToClient=("LENGTH_"+buildHeaderString(imgBuf.length));
			System.out.println("Sending length of file ["+cmdSentToClient+"] for egorImgCnt ["+egorImgCnt+"] clientCnt ["+clientImgCnt+"]");
				egorSocket.txCmd(cmdSentToClient);

			// A zero length tells the client that no data follows, so no NEXT is awaited.
			if(imgBuf.length==0){
				System.out.println("Image len was 0 so end of txmit complete");
				return(null);
				
			}
			//should be one NEXT packet from client for every txData() below
			String cmdFromClient=getCmdFromClient(requestCmd,"NEXT");
			if(cmdFromClient!=null && cmdFromClient.startsWith("NEXT")){
				
				// E.g. 70000 bytes at 32768: fullBufs 2, lastBufSiz 4464, numBufs 3, and the
				// exchange runs NEXT, 32768 bytes, NEXT, 32768 bytes, NEXT, 4464 bytes.
				int fullBufs=imgBuf.length/sockBufferSize;
				int lastBufSiz=imgBuf.length%sockBufferSize;
				int numBufs=fullBufs+(lastBufSiz==0?0:1);
				int start=0;
				assert(fullBufs*sockBufferSize+lastBufSiz==imgBuf.length);
				for(int i=0;i<fullBufs;i++){
					byte[] sockBuf=new byte[sockBufferSize];
					System.arraycopy(imgBuf, start, sockBuf, 0, sockBuf.length);
					start+=sockBuf.length;
					System.out.println("Txing pkt...");
					egorSocket.txData(sockBuf);
					System.out.println("TXD PACKET NUM ["+(i+1)+"] of ["+numBufs+"] pkt size: "+sockBuf.length+" for egorImgCnt ["+egorImgCnt+"] clientCnt ["+clientImgCnt+"]");
					
					// With no remainder the last full chunk ends the image, so no further NEXT is
					// read; e.g. 65536 bytes stops after the second chunk.
					if(i==fullBufs-1){
						if(lastBufSiz==0){
							System.out.println("TXD THE LAST PACKET last pkt size: "+lastBufSiz+" (total img size "+imgBuf.length+") for egorImgCnt ["+egorImgCnt+"] clientCnt ["+clientImgCnt+"]");
							return(null);
						}
					}
					
					//should be another NEXT packet from client
					cmdFromClient=getCmdFromClient(requestCmd,"NEXT");
					if(cmdFromClient!=null && cmdFromClient.startsWith("NEXT")){
						
					}else{
						System.err.println("Unexpected cmd from client for egorImgCnt ["+egorImgCnt+"]  clientCnt ["+clientImgCnt+"] (was expecting a NEXT)");
						// The unexpected command, or null after a timeout, goes back to begin() to
						// be acted on.
						return(cmdFromClient);
					}
				}

				if(lastBufSiz>0){
					byte[] sockBuf=new byte[lastBufSiz];
					System.arraycopy(imgBuf, start, sockBuf, 0, sockBuf.length);
					System.out.println("Txing last pkt...");
					egorSocket.txData(sockBuf);
					System.out.println("TXD THE LAST PACKET last pkt size: "+lastBufSiz+" (total img size "+imgBuf.length+") for egorImgCnt ["+egorImgCnt+"] clientCnt ["+clientImgCnt+"]");
					return(null);
				}else{
					System.out.println("THAT WAS THE LAST BUF/PACKET (total img size "+imgBuf.length+") for egorImgCnt ["+egorImgCnt+"] clientCnt ["+clientImgCnt+"]");
					return(null);
				}
					
			}else{
				///only error if there as an actual image
				if(imgBuf.length!=0) System.err.println("?*?*?*?*?*?*?*?*?*?*?*?*?* !!!!!!!!!!!!!!!! unexpected cmd from client on egorImgCnt ["+egorImgCnt+"]  clientCnt ["+clientImgCnt+"] (was expecting a NEXT cmd)");
				return(cmdFromClient);
			}
		
		} catch (Throwable t) {
			t.printStackTrace();
			System.out.println("Unexpected err when TXing data");
			// Any failure abandons this image, and begin() then waits for a new request.
			return(null);
		} finally {
			if(reader!=null) reader.close();
		}
	}
	/**
	 * After the length come the client's count, the server's count and five zeros, all joined by
	 * '_'.
	 */
	protected static String buildHeaderString(long length) {
		StringBuffer sb=new StringBuffer("");
		sb.append(length);
		sb.append("_"+clientImgCnt);
		sb.append("_"+egorImgCnt);
		sb.append("_"+0);
		sb.append("_"+0);
		sb.append("_"+0);
		sb.append("_"+0);
		sb.append("_"+0);
		return sb.toString();
	}
	/**
	 * Upper bound on the chunk size a client may request; it equals the default sockBufferSize.
	 */
	int MAX_BUFFER_SIZE=32768;
	/**
	 * Returns the first non-TEST command, or null after a timeout, a socket error, EOF or a socket
	 * type change.
	 */
	protected String getCmdFromClient(String previousCmd, String expectedCmd) throws Throwable {
		String cmd=null;
		try {
			///TEST cmds are answered right away and do not end the wait
			boolean waiting=true;
			while(waiting){
				System.out.println("waiting for a request " + (expectedCmd == null ? "" : "[" + expectedCmd + "]") + " from a client");
				cmd = (String)egorSocket.rxCmd(expectedCmd);
				System.out.println("...read [" + cmd + "] from client");
				// The TEST reply reaches the TEST sender, because the server socket records the
				// sender of every command it receives.
				if(cmd.startsWith("TEST")){
					String response="TEST RESPONSE";
					System.out.println("Sending TEST RESPONSE back to client...");
					egorSocket.txCmd(response);

				}else{
					waiting=false;
				}
			}

			/** cmd fields are '_' separated: [2] client img count, [5] buffer size,
			 * [6] socket timeout, [7] dscp, [8] socket type
			 */

			try {
				// A command with fewer than three fields or a non-number in field 2 keeps the old
				// count.
				clientImgCnt=Integer.parseInt(cmd.split("_")[2]);
				System.out.println("clientImgCnt: "+clientImgCnt);
			} catch (Throwable t) {
				t.printStackTrace();
				System.err.println("COULD NOT EXTRACT clientImgCnt FROM CMD ^");
			}
			
			// Only RX and ping commands can change settings; NEXT commands skip this block.
			if(cmd.startsWith("RX") || cmd.startsWith("ping") ){
			boolean socketChange=false, connectionChange=false;
			try {
				int bufferSize=Integer.parseInt(cmd.split("_")[5]);
				if(bufferSize==sockBufferSize){
					
				}else{
					// E.g. 65536 is lowered to 32768, while 0 or a negative value is logged and
					// the current size kept. The size affects only chunking in sendFile, not the
					// socket.
					if(bufferSize>MAX_BUFFER_SIZE){
						// larger requests get the largest size, as the client does
						bufferSize=MAX_BUFFER_SIZE;
					}
					if(bufferSize>0 && bufferSize<=MAX_BUFFER_SIZE){
						sockBufferSize=bufferSize;
						System.out.println("NEW sockBufferSize: "+sockBufferSize);
					}else{
						System.err.println("IGNORING OUT OF RANGE sockBufferSize ["+bufferSize+"] FROM CMD, keeping "+sockBufferSize);
					}
				}
			} catch (Throwable t1) {
				t1.printStackTrace();
				System.err.println("COULD NOT EXTRACT sockBufferSizeFROM CMD ^");
			}
						
			try {
				int dscp=Integer.parseInt(cmd.split("_")[7]);
				if(dscp!=sockDscp){
					sockDscp=dscp;
					socketChange=true;
					System.out.println("NEW sockDscp: "+sockDscp+"(0x"+Integer.toHexString(sockDscp)+")");
				}

			} catch (Throwable t) {
				t.printStackTrace();
				System.err.println("COULD NOT EXTRACT sockDscp VALUE FROM CMD ^");
			}
			
			try {
				int timeout=Integer.parseInt(cmd.split("_")[6]);
				if(timeout!=sockTimeout){
					sockTimeout=timeout;
					socketChange=true;
					System.out.println("NEW sockTimeout: "+sockTimeout);
				}
				
			} catch (Throwable t) {
				t.printStackTrace();
				System.err.println("COULD NOT EXTRACT sockTimeout VALUE FROM CMD ^");
			}
					
			try {
				String sT=cmd.split("_")[8];
				if(!sT.equals(sockType)){
					connectionChange=true;
					sockType=sT;
					System.out.println("NEW sockType: "+sockType);
					// Nulling cmd makes the caller wait for a new request on the replacement
					// socket.
					cmd=null;
				}
			} catch (Throwable t) {
				t.printStackTrace();
				System.err.println("COULD NOT EXTRACT socType FROM CMD ^");
			}	
			
			
			
			if(connectionChange){
				System.out.println("****** NEW CONNECTION REQUIRED! *****");
				egorSocket.disconnect();
				// The new socket binds the same port, which is why the old one is disconnected
				// first.
				egorSocket=EgorSocketFactory.createEgorSocket(sockType);
				egorSocket.createSocketAsServer(sockTimeout, sockDscp, sockBufferSize, 9666);
			}
			
			// This runs after any reconnect, so the new timeout and DSCP also reach the
			// replacement socket.
			if(socketChange){
				System.out.println("***** SOCKET CHANGE REQUEST! *******");
				egorSocket.setSocketStuff(sockTimeout, sockDscp);
			}
			}
		
		} catch (Throwable t) {
			
			// SocketTimeoutException is not a SocketException, so it is tested first and only
			// logged.
			if(t instanceof SocketTimeoutException){
				System.err.println("********** TIMEOUT WAITING FOR CLIENT ********");
			}else{			
				t.printStackTrace();
				System.err.println("Unexpected error waiting for client cmd ^");
				// a dropped connection is waited on again; a socket that is gone ends the server
				if(!(t instanceof SocketException || t instanceof EOFException)) throw t;
			}
			return(null);
		}
		return cmd;
	}

}
