/*
 * Checks that "123456789" gives 0x31C3, and that a negative byte gives the same CRC as its
 * unsigned value.
 */
package Serialio.xmodem;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CRCCalcTest
{
	@Test
	public void checkValueAndSignedBytes()
	{
		int crc = 0;
		for (byte b : "123456789".getBytes()) {
			crc = CRCCalc.updateCRC(b, crc);
		}
		assertEquals(0x31C3, crc);
		assertEquals(CRCCalc.updateCRC(0xF0, 0x1234), CRCCalc.updateCRC((byte) 0xF0, 0x1234));
	}
}
