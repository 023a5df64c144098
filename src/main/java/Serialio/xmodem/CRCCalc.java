/*
 * Feeds one byte at a time into a 16-bit CRC. Callers start at 0 and pass each result back in, so
 * the mask keeps it within 0..0xFFFF.
 */
package Serialio.xmodem;

/**
* CRC-16 of XMODEM-CRC: polynomial 0x1021, initial value 0
*/

public class CRCCalc
{
	/**
	* Adds one data byte to the running CRC and returns the new CRC
	*/

	public static int updateCRC(int c, int crc)
	{
		crc ^= (c & 0xFF) << 8;

		for (int k = 0; k < 8; ++k) {
			crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
		}

		return crc & 0xFFFF;
	}
}
