/*
 * Declares what a port offers: sending one or many files given as File objects or names, receiving
 * into the current or a given folder, cancelling, closing, and adding or removing progress
 * listeners.
 */
package Serialio.xmodem;

import java.io.File;
import java.io.IOException;

/**
* The transfer calls of an XMODEM port
* @see Serialio.xmodem.XModemPort
*/

public interface XModem
{
	public void send(File source) throws IOException;

	public void send(String fileName) throws IOException;

	public void send(File[] sources) throws IOException;

	public void send(String[] fileNames) throws IOException;

	public void receive() throws IOException;

	public void receive(File dir) throws IOException;

	public void cancel(boolean doCanCan) throws IOException;

	public void close() throws IOException;

	public void addXModemListener(XModemListener listener);

	public void removeXModemListener(XModemListener listener);
}
