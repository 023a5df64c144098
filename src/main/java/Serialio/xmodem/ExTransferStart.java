/*
 * Extends XMException, so code that catches XMException or IOException also catches this.
 */
package Serialio.xmodem;

/**
* Signals a receive that never started: the sender did not answer
*/

public class ExTransferStart extends XMException
{
	public ExTransferStart(String message)
	{
		super(message);
	}
}
