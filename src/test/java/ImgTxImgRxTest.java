/*
 * Runs ImgTx and ImgRx end to end in one JVM: a noisy 640×480 JPEG larger than 32 kB is written to
 * /tmp/mjpg/test.jpg, a daemon thread serves it, and the client GUI is driven through its buttons
 * on the event thread. The test checks that an image arrives over UDP and then over TCP after the
 * switch, that connecting again leaves one receive loop, and that the round-trip test and reset
 * buttons update their fields. It also checks that stop and closing the server socket end both
 * threads.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImgTxImgRxTest
{
	@Test
	void imagesComeOverUdpThenTcpAndTheButtonsWork() throws Throwable
	{
		BufferedImage noise = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		// Seed 1 gives the same noise on every run; noise compresses poorly, so the JPEG spans
		// several chunks, as the assertion below confirms.
		Random random = new Random(1);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				noise.setRGB(x, y, random.nextInt());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(noise, "jpg", jpeg);
		assertTrue(jpeg.size() > 32 * 1024, "the image comes in several chunks");
		Files.createDirectories(Path.of("/tmp/mjpg"));
		Files.write(Path.of("/tmp/mjpg/test.jpg"), jpeg.toByteArray());

		ImgTx tx = new ImgTx();
		Thread server = TestSupport.daemon("ImgTx", tx::begin);

		ImgRx rx = new ImgRx();
		rx.setVals();
		TestSupport.onEdt(() -> {
			rx.buildGUI();
			rx.tf_serverName.setText("127.0.0.1");
			rx.tf_sockRefreshTime.setText("1");
		});

		TestSupport.onEdt(rx.bt_connect::doClick);
		TestSupport.waitFor("an image over UDP", () -> ImgRx.imgLabel.getIcon() != null);
		assertTrue(ImgRx.egorSocket instanceof EgorUDPSocket);
		assertEquals(640, ImgRx.imgLabel.getIcon().getIconWidth());
		// An empty task queued behind earlier event-thread work returns only after the field
		// updates posted so far have run, so the text is compared after the update.
		TestSupport.onEdt(() -> {});
		assertEquals("" + rx.stat_totalImgs, rx.tf_stat_totalImgs.getText());

		TestSupport.waitFor("TCP to be offered", rx.rb_tcp::isEnabled);
		TestSupport.onEdt(rx.rb_tcp::doClick);
		TestSupport.waitFor("the switch to TCP", () -> ImgRx.egorSocket instanceof EgorTCPSocket);
		long imagesBefore = rx.stat_totalImgs;
		TestSupport.waitFor("an image over TCP", () -> rx.stat_totalImgs > imagesBefore);
		assertTrue(tx.egorSocket instanceof EgorTCPSocket);

		// "Waiting [1]" shows the loop pausing with refresh time 1, so the connect click lands
		// between two requests.
		TestSupport.waitFor("the loop to wait", () -> rx.tf_info.getText().startsWith("Waiting [1]"));
		TestSupport.onEdt(rx.bt_connect::doClick);
		// Exactly one live "_mainRx" thread means connecting again replaced the old loop rather
		// than adding a second one.
		TestSupport.waitFor("one loop after connecting again", () -> loops().count() == 1);
		long imagesBeforeConnect = rx.stat_totalImgs;
		TestSupport.waitFor("an image after connecting again", () -> rx.stat_totalImgs > imagesBeforeConnect);

		TestSupport.onEdt(() -> rx.tf_sockRefreshTime.setText("3"));
		TestSupport.waitFor("the loop to wait", () -> rx.tf_info.getText().startsWith("Waiting [3]"));
		TestSupport.onEdt(rx.bt_test::doClick);
		TestSupport.onEdt(() -> {});
		assertTrue(rx.tf_info.getText().startsWith("ROUND-TRIP TEST TOOK ["), rx.tf_info.getText());
		assertTrue(rx.tf_stat_test.getText().matches("\\d+"));

		Thread loop = loops().findFirst().get();
		TestSupport.onEdt(rx.bt_stop::doClick);
		loop.join(10000);
		assertFalse(loop.isAlive(), "disconnect ends the loop");

		TestSupport.onEdt(rx.jb_resetStats::doClick);
		TestSupport.onEdt(() -> {});
		assertEquals("0", rx.tf_stat_totalImgs.getText());
		assertEquals("0", rx.tf_stat_avgTime.getText());
		assertEquals("0", rx.tf_stat_avgFileSize.getText());
		assertEquals("0", rx.tf_stat_worstDuration.getText());
		assertEquals("0", rx.tf_stat_test.getText());

		// Closing the server's socket from the test thread is what makes begin() return.
		tx.egorSocket.disconnect();
		server.join(10000);
		assertFalse(server.isAlive(), "a server whose socket is gone ends");
	}

	/**
	 * Live threads whose names end in "_mainRx", taken here as the client's receive loops.
	 */
	static Stream<Thread> loops()
	{
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().endsWith("_mainRx"));
	}
}
