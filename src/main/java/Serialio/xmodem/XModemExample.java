/*
 * Turns the flags into settings on two ports, joins the ports through a loopback socket pair, runs
 * transfers between them and prints each side's progress. Batch modes (YMODEM or MODEM7) move all
 * files in one transfer; otherwise each file goes alone. Each transfer gets a fresh pair of
 * Printer listeners that share a latch of two. Main waits on that latch, then detaches the
 * listeners and checks both ports' transfer exceptions. The exit status is 0 only when no transfer
 * failed.
 */
package Serialio.xmodem;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
* Sends files from one XModemPort to another over a loopback TCP connection,
* which stands in for a serial line.
* Usage: [-crc] [-128] [-ymodem] [-g] [-modem7] [-text | -ascii] [-log FILE] DIR FILE...
*/

public class XModemExample
{
	public static void main(String[] args) throws Exception
	{
		XModemPort sender = new XModemPort();
		XModemPort receiver = new XModemPort();
		int k = 0;

		// Flags end at the first argument without a leading dash; an unknown flag, or -log with no
		// name after it, ends the program through usage.
		for (; k < args.length && args[k].startsWith("-"); ++k) {
			String flag = args[k];

			if (flag.equals("-crc")) receiver.setMCRCMode(true);
			else if (flag.equals("-128")) { sender.setLongPack(false); receiver.setLongPack(false); }
			else if (flag.equals("-ymodem")) sender.setYmodemBat(true);
			else if (flag.equals("-g")) receiver.setYmodemG(true);
			else if (flag.equals("-modem7")) sender.setModem7Bat(true);
			else if (flag.equals("-text")) { sender.setTransferMode(XMConstants.TEXT); receiver.setTransferMode(XMConstants.TEXT); }
			else if (flag.equals("-ascii")) { sender.setTransferMode(XMConstants.ASCII); receiver.setTransferMode(XMConstants.ASCII); }
			else if (flag.equals("-log") && k + 1 < args.length) receiver.openLogFile(args[++k]);
			else usage();
		}

		// At least DIR and one FILE must remain.
		if (args.length - k < 2) usage();

		File dir = new File(args[k++]);
		File[] files = new File[args.length - k];

		for (int n = 0; n < files.length; ++n) {
			files[n] = new File(args[k + n]);
		}

		// Port 0 lets the system pick a free port; the backlog of 1 lets the connect finish before
		// accept is called on this same thread.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket senderLine = new Socket(server.getInetAddress(), server.getLocalPort());
		Socket receiverLine = server.accept();

		sender.setOutputStream(senderLine.getOutputStream());
		sender.setInputStream(senderLine.getInputStream());
		receiver.setOutputStream(receiverLine.getOutputStream());
		receiver.setInputStream(receiverLine.getInputStream());

		boolean batch = sender.getYmodemBat() || sender.getModem7Bat();
		boolean ok = true;

		// plain XMODEM carries one file a transfer
		for (int n = 0; n < files.length; n = batch ? files.length : n + 1) {
			// The loop step jumps to the end after one batch pass, so a batch runs once with every
			// file.
			File[] sources = batch ? files : new File[]{files[n]};
			CountDownLatch done = new CountDownLatch(2);

			Printer senderPrinter = new Printer("sender", sender, done);
			Printer receiverPrinter = new Printer("receiver", receiver, done);

			sender.addXModemListener(senderPrinter);
			receiver.addXModemListener(receiverPrinter);
			receiver.setXModemFileName(sources[0].getName());
			receiver.receive(dir);
			sender.send(sources);
			done.await();
			sender.removeXModemListener(senderPrinter);
			receiver.removeXModemListener(receiverPrinter);

			// Once any transfer fails, ok stays false.
			ok = ok && sender.getTransferException() == null && receiver.getTransferException() == null;
		}

		receiver.closeLogFile();
		senderLine.close();
		receiverLine.close();
		server.close();
		System.exit(ok ? 0 : 1);
	}

	/**
	 * Exits with status 2, which tells a usage error apart from the 0 or 1 of a run.
	 */
	static void usage()
	{
		System.err.println("usage: [-crc] [-128] [-ymodem] [-g] [-modem7] [-text | -ascii] [-log FILE] DIR FILE...");
		System.exit(2);
	}

	/**
	* Prints one side's progress and counts down at its transferDone
	*/

	static class Printer implements XModemListener
	{
		private String side;
		private XModemPort port;
		private CountDownLatch done;
		private long bytes;

		Printer(String side, XModemPort port, CountDownLatch done)
		{
			this.side = side;
			this.port = port;
			this.done = done;
		}

		public void transferBegin(String fileName, long fileSize)
		{
			System.out.println(side + ": begin " + fileName + " (" + fileSize + " bytes)");
		}

		public void transferData(long currentBytes)
		{
			// Keeps only the latest count, which is printed when the transfer ends.
			bytes = currentBytes;
		}

		public void transferDone()
		{
			System.out.println(side + ": done, " + bytes + " bytes, exception " + port.getTransferException());
			done.countDown();
		}
	}
}
