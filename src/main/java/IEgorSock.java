/*
 * Declares the transport that ImgTx uses: create a server or client socket, exchange text commands
 * and raw data buffers, adjust timeout and traffic class, and close.
 */
import java.net.InetAddress;

public interface IEgorSock {

	/**
	 * 
	 * @param soTimeout
	 * @throws Throwable
	 */
	public abstract void setSocketStuff(int soTimeout, int dscp)
			throws Throwable;

	public abstract void createSocketAsServer(int sockTimeout, int sockDscp, int sockBufferSize, int serverPort) throws Throwable;

	/**
	 * 
	 * @param serverAddr -- server side IP addr for client
	 *            connection
	 */
	public abstract void createSocketAsClient(InetAddress serverAddr, int sockTimeout, int sockDscp,
			int sockBufferSize, int serverPort) throws Throwable;

	public abstract void disconnect();

	public abstract Object rxCmd(String expectedCmd) throws Throwable;

	/**
	 * Fills the caller's buffer with one received block.
	 */
	public abstract void rxData(byte[] b) throws Throwable;

	public abstract void txCmd(String string) throws Throwable;

	public abstract void txData(byte[] b) throws Throwable;

}
