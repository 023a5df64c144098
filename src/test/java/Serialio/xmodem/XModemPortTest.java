package Serialio.xmodem;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
* Two XModemPort objects, a sender and a receiver, joined over loopback sockets as the example joins them
*/

public class XModemPortTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerSocket server;
	private Socket senderLine, receiverLine;
	private XModemPort sender, receiver;
	private Recorder sent, received;
	private File out;

	static class Recorder implements XModemListener
	{
		final List<String> begins = new ArrayList<String>();
		long bytes;
		final CountDownLatch done = new CountDownLatch(1);

		public void transferBegin(String fileName, long fileSize) { begins.add(fileName + " " + fileSize); }

		public void transferData(long currentBytes) { bytes = currentBytes; }

		public void transferDone() { done.countDown(); }

		void await() throws InterruptedException
		{
			assertTrue("transferDone", done.await(60, TimeUnit.SECONDS));
		}
	}

	@Before
	public void connect() throws IOException
	{
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		senderLine = new Socket(server.getInetAddress(), server.getLocalPort());
		receiverLine = server.accept();
		sender = new XModemPort(senderLine.getOutputStream(), senderLine.getInputStream());
		receiver = new XModemPort(receiverLine.getOutputStream(), receiverLine.getInputStream());
		sender.addXModemListener(sent = new Recorder());
		receiver.addXModemListener(received = new Recorder());
		out = tmp.newFolder();
	}

	@After
	public void disconnect() throws IOException
	{
		senderLine.close();
		receiverLine.close();
		server.close();
	}

	private File source(String name, byte[] data) throws IOException
	{
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	private File source(String name, int size) throws IOException
	{
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return source(name, data);
	}

	private byte[] received(String name) throws IOException
	{
		return Files.readAllBytes(new File(out, name).toPath());
	}

	private void transfer(File... files) throws Exception
	{
		receiver.receive(out);
		sender.send(files);
		sent.await();
		received.await();
		assertNull(sender.getTransferException());
		assertNull(receiver.getTransferException());
	}

	/** a YMODEM batch to a CRC receiver, which must deliver each file at its exact size */
	private void ymodemCrcTransferKeepsEveryByte(File... files) throws Exception
	{
		sender.setYmodemBat(true);
		receiver.setMCRCMode(true);
		transfer(files);

		for (File f : files) {
			assertArrayEquals(Files.readAllBytes(f.toPath()), received(f.getName()));
		}
	}

	/** the file as plain XMODEM delivers it: padded with SUB to a multiple of 128 bytes */
	private static byte[] padded(byte[] data)
	{
		byte[] block = Arrays.copyOf(data, (data.length + 127) / 128 * 128);
		Arrays.fill(block, data.length, block.length, (byte) 26);
		return block;
	}

	/** a block of 128 bytes with its 8-bit checksum, as a checksum-only sender sends it */
	private static byte[] block(int sectnum, byte[] data)
	{
		byte[] block = new byte[132];
		int checksum = 0;
		block[0] = 1;
		block[1] = (byte) sectnum;
		block[2] = (byte) ~sectnum;
		for (int k = 0; k < 128; ++k) {
			block[3 + k] = (k < data.length) ? data[k] : 0;
			checksum += block[3 + k];
		}
		block[131] = (byte) checksum;
		return block;
	}

	@Test
	public void sendsPlainXModemInChecksumBlocksOf128PaddedWithSub() throws Exception
	{
		File file = source("a.bin", 300);
		sender.setLongPack(false);
		receiver.setXModemFileName("a.bin");
		receiver.receive(out);
		sender.send(file.getPath());
		sent.await();
		received.await();

		assertNull(sender.getTransferException());
		assertNull(receiver.getTransferException());
		assertArrayEquals(padded(Files.readAllBytes(file.toPath())), received("a.bin"));
		assertEquals(3 * 132, sent.bytes); // SOH, block number and its complement, 128 bytes, checksum
		assertEquals(1, sender.getFileSent());
	}

	@Test
	public void receivesUnderTheGivenNameIn1KBlocks() throws Exception
	{
		File file = source("a.bin", 5000);
		receiver.setXModemFileName("renamed.bin");
		transfer(file);

		assertArrayEquals(padded(Files.readAllBytes(file.toPath())), received("renamed.bin"));
		assertEquals(5 * 1028, sent.bytes);
		assertEquals(1, receiver.getFileReceived());
	}

	@Test
	public void crcReceiverGetsCrcBlocks() throws Exception
	{
		File file = source("a.bin", 5000);
		receiver.setMCRCMode(true);
		receiver.setXModemFileName("a.bin");
		transfer(file);

		assertArrayEquals(padded(Files.readAllBytes(file.toPath())), received("a.bin"));
		assertEquals(5 * 1029, sent.bytes);
	}

	@Test
	public void ymodemBatchNamesAndSizesFilesFromTheHeader() throws Exception
	{
		File a = source("a.bin", 5000), b = source("b.bin", 3000);
		sender.setYmodemBat(true);
		transfer(a, b);

		assertArrayEquals(Files.readAllBytes(a.toPath()), received("a.bin"));
		assertArrayEquals(Files.readAllBytes(b.toPath()), received("b.bin"));
		assertEquals(Arrays.asList("a.bin 5000", "b.bin 3000", " 0"), received.begins);
	}

	@Test
	public void ymodemBatchWithCrcKeepsEveryBlock() throws Exception
	{
		ymodemCrcTransferKeepsEveryByte(source("a.bin", 5000), source("b.bin", 3000));
	}

	@Test
	public void ymodemBlockSentAgainAfterALostAckChangesNothing() throws Exception
	{
		File a = source("a.bin", 5000);
		receiver.setOutputStream(new FilterOutputStream(receiverLine.getOutputStream()) {
			int acks;

			public void write(int b) throws IOException
			{
				if (b != 6 || ++acks != 2) out.write(b); // the line loses the ACK of data block 1
			}
		});
		ymodemCrcTransferKeepsEveryByte(a);
	}

	@Test
	public void ymodemBlockWithABadChecksumIsTakenAgainWhole() throws Exception
	{
		File a = source("a.bin", 5000);
		sender.setOutputStream(new FilterOutputStream(senderLine.getOutputStream()) {
			int sent;

			public void write(int b) throws IOException
			{
				out.write(++sent == 150 ? b ^ 1 : b); // the line spoils a byte of data block 1
			}
		});
		ymodemCrcTransferKeepsEveryByte(a);
	}

	@Test
	public void ymodemHeaderDatesTheFileInSeconds() throws Exception
	{
		File a = source("a.bin", 300);
		byte[] header = new byte[131];
		sender.setYmodemBat(true);
		sender.send(a);
		receiverLine.getOutputStream().write('C');
		new DataInputStream(receiverLine.getInputStream()).readFully(header);

		String[] fields = new String(header, 3, 128).split("[\u0000 ]+"); // name, size, date, mode, ...
		assertEquals("a.bin", fields[0]);
		assertEquals(a.lastModified() / 1000, Long.parseLong(fields[2], 8));
	}

	@Test
	public void ymodemG() throws Exception
	{
		File a = source("a.bin", 5000);
		sender.setYmodemBat(true);
		receiver.setMCRCMode(true);
		receiver.setYmodemG(true);
		transfer(a);

		assertArrayEquals(Files.readAllBytes(a.toPath()), received("a.bin"));
	}

	@Test
	public void modem7BatchSendsTheName() throws Exception
	{
		File a = source("a.bin", 700);
		sender.setModem7Bat(true);
		transfer(a);

		assertArrayEquals(padded(Files.readAllBytes(a.toPath())), received("a.bin"));
	}

	@Test
	public void textAndAsciiModesRestoreLineEnds() throws Exception
	{
		byte[] text = "one\ntwo\n\nthree lines\n".getBytes();

		for (char mode : new char[]{XMConstants.TEXT, XMConstants.ASCII}) {
			File file = source("t.txt", text);
			sender.setTransferMode(mode);
			receiver.setTransferMode(mode);
			receiver.setXModemFileName("t.txt");
			transfer(file);

			assertArrayEquals("mode " + mode, text, received("t.txt"));
			disconnect();
			connect();
		}
	}

	@Test
	public void listenersFollowTheTransferUntilRemoved() throws Exception
	{
		Recorder removed = new Recorder();
		sender.addXModemListener(removed);
		sender.removeXModemListener(removed);
		receiver.setXModemFileName("a.bin");
		transfer(source("a.bin", 300));

		assertEquals(Arrays.asList("a.bin 300"), sent.begins);
		assertEquals(Arrays.asList("a.bin 0"), received.begins);
		assertEquals(384, received.bytes);
		assertTrue(removed.begins.isEmpty());
		assertEquals(1, removed.done.getCount());
	}

	@Test
	public void cancelWithCanCanStopsTheSenderAtTheNextAck() throws Exception
	{
		Recorder canceller = new Recorder() {
			public void transferData(long currentBytes)
			{
				try {
					sender.cancel(true);
				}
				catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		sender.addXModemListener(canceller);
		receiver.setXModemFileName("a.bin");
		receiver.receive(out);
		sender.send(source("a.bin", 5000));
		sent.await();

		assertEquals("Sender has cancelled by sending CAN-CAN", sender.getTransferException().getMessage());
		assertEquals(1028, sent.bytes); // stopped at the first block's ACK

		// the next send on the same object is not cancelled
		Thread.sleep(500); // the receiver has read the three CAN before it is stopped
		receiver.cancel(false);
		received.await();
		sender.removeXModemListener(canceller);
		sender.addXModemListener(sent = new Recorder());
		receiver.addXModemListener(received = new Recorder());
		receiver.setXModemFileName("b.bin");
		transfer(source("b.bin", 300));
		assertEquals(384, received("b.bin").length);
	}

	@Test
	public void cancelWithoutCanCanInterruptsAndCloses() throws Exception
	{
		receiver.setCloseOnCancel(true);
		receiver.setXModemFileName("a.bin");
		receiver.receive(out);
		receiver.cancel(false);
		received.await();

		assertTrue(receiver.getTransferException() instanceof IOException);
		assertTrue(receiverLine.isClosed());
	}

	@Test
	public void missingSourceFileCancelsBothSides() throws Exception
	{
		receiver.setXModemFileName("a.bin");
		receiver.receive(out);
		sender.send(new File(tmp.getRoot(), "missing.bin"));
		sent.await();
		received.await();

		assertEquals("Can't open file missing.bin", sender.getTransferException().getMessage());
		assertEquals("Reception Canceled by CAN-CAN", receiver.getTransferException().getMessage());
	}

	@Test
	public void receiveThatNeverStartsThrowsExTransferStart() throws Exception
	{
		receiver.setStartRxRetryCount(1);
		receiver.setXModemFileName("a.bin");
		receiver.receive(out);
		received.await();

		assertTrue(receiver.getTransferException() instanceof ExTransferStart);
	}

	@Test
	public void receivedNameOutsideTheFolderIsRefused() throws Exception
	{
		receiver.receive(out);
		senderLine.getOutputStream().write(block(0, "../escaped.bin\u00005".getBytes()));
		received.await();

		assertTrue(receiver.getTransferException() instanceof XMException);
		assertFalse(new File(out.getParentFile(), "escaped.bin").exists());
	}

	@Test
	public void crcReceiverSwapsToChecksumWhenTheSenderDoesNotAnswer() throws Exception
	{
		byte[] data = "sent by a checksum-only sender".getBytes();
		InputStream line = senderLine.getInputStream();
		OutputStream peer = senderLine.getOutputStream();

		receiver.setMCRCMode(true);
		receiver.setStartRxSwapCount(1);
		receiver.setXModemFileName("a.bin");
		receiver.receive(out);
		assertEquals('C', line.read());
		assertEquals('K', line.read());
		assertEquals(21, line.read()); // NAK once the first wait has ended
		peer.write(block(1, data));
		assertEquals(6, line.read());
		peer.write(4); // EOT
		assertEquals(6, line.read());
		received.await();

		assertNull(receiver.getTransferException());
		assertArrayEquals(Arrays.copyOf(data, 128), received("a.bin"));
	}

	@Test
	public void logFileAndLog4jTakeEveryEvent() throws Exception
	{
		File log = new File(tmp.getRoot(), "xmodem.log");
		StringWriter log4j = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log4j);
		Logger logger = Logger.getLogger(XModemPort.class);
		logger.setLevel(Level.TRACE);
		logger.addAppender(appender);

		try {
			receiver.openLogFile(log.getPath());
			receiver.setXModemFileName("a.bin");
			transfer(source("a.bin", 300));
			receiver.closeLogFile();
		}
		finally {
			logger.removeAppender(appender);
			logger.setLevel(null);
		}

		String text = new String(Files.readAllBytes(log.toPath()));
		for (String line : text.split("\n")) {
			assertTrue(line, line.matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} -- .*"));
		}
		assertTrue(text.contains(" -- Receive Complete\n"));
		assertTrue(log4j.toString().contains("TRACE - EOT sent"));
		assertFalse(log4j.toString().contains("Receive Complete"));
	}
}
