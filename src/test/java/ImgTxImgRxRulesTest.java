import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The server side is an ImgTx with the socket that begin() makes, driven one request at a time.
 */
class ImgTxImgRxRulesTest
{
	static ImgTx tx;
	static ImgRx rx;

	@BeforeAll
	static void connect() throws Throwable
	{
		tx = new ImgTx();
		tx.egorSocket = EgorSocketFactory.createEgorSocket("UDP");
		tx.egorSocket.createSocketAsServer(5000, ImgTx.sockDscp, ImgTx.sockBufferSize, 9666);
		rx = new ImgRx();
		rx.setVals();
		TestSupport.onEdt(() -> {
			rx.buildGUI();
			rx.tf_serverName.setText("127.0.0.1");
		});
	}

	/** The client asks for an image as getImageLoop does, and the server takes the request. */
	static String request() throws Throwable
	{
		rx.prepSock();
		rx.txCmdToEgor("RX_" + rx.buildHeaderString(0));
		return tx.getCmdFromClient(null, "RX");
	}

	@Test
	void anEmptyImageGivesNoImageAndNoError() throws Throwable
	{
		// no camera file was read in this JVM, so the server has an empty image
		assertNull(tx.sendFile("/tmp/mjpg/test.jpg", request()));
		assertArrayEquals(new byte[0], rx.readDataFromServer());
	}

	@Test
	void aLengthOutOfRangeFailsTheRead() throws Throwable
	{
		request();
		tx.egorSocket.txCmd("LENGTH_" + (Integer.MAX_VALUE + 1L) + "_1_1_0_0_0_0_0");
		assertNull(rx.readDataFromServer());
	}

	@Test
	void aBufferAbove32kBGetsThe32kBMaximumOnBothSides() throws Throwable
	{
		rx.tf_sockBufferSize.setText("64");
		request();
		assertEquals(32 * 1024, ImgRx.g_sockBufferSize);
		assertEquals(32 * 1024, ImgTx.sockBufferSize);
	}

	@Test
	void anUnparsableFieldFallsBackToItsDefault() throws Throwable
	{
		rx.tf_sockBufferSize.setText("lots");
		request();
		assertEquals("32", rx.tf_sockBufferSize.getText());
		assertEquals(32 * 1024, ImgTx.sockBufferSize);
	}
}
