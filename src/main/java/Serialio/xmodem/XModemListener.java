/*
 * Progress callbacks: a begin with the file's name and size, running byte counts, then an end.
 */
package Serialio.xmodem;

/**
* Listens to the progress of a transfer
* @see Serialio.xmodem.XModemPort#addXModemListener
*/

public interface XModemListener
{
	public void transferBegin(String fileName, long fileSize);

	public void transferData(long currentBytes);

	public void transferDone();
}
