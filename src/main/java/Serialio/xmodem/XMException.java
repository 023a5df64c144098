/*
 * Extends IOException, so transfer failures pass through methods declared to throw IOException.
 */
package Serialio.xmodem;

import java.io.IOException;

/**
* Signals a failed XMODEM transfer
*/

public class XMException extends IOException
{
	public XMException(String message)
	{
		super(message);
	}
}
