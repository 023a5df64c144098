/*
 * Mode codes for setTransferMode; the example gives both ports the same one.
 */
package Serialio.xmodem;

/**
* The transfer modes
* @see Serialio.xmodem.XModemPort#setTransferMode
*/

public interface XMConstants
{
	public static final char BINARY = 'b';
	public static final char TEXT = 't';
	public static final char ASCII = 'a';
}
