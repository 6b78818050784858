/*
 * Builds BER-TLV objects in hex.
 */
package it.incard.jside.ascom.containers;

import it.incard.jside.inutil.HexUtils;

public class BerTlvContainer {

	/**
	 * The length takes one byte below 128, 81 xx below 256, else 82 xx xx.
	 */
	public static String build(byte[] tag, String hexValue) {
		int n = hexValue.length() / 2;
		String length = (n < 0x80) ? HexUtils.byte2String(n)
				: (n < 0x100) ? "81" + HexUtils.byte2String(n)
				: "82" + HexUtils.byte2String(n >> 8) + HexUtils.byte2String(n);
		return HexUtils.byteArrayToHexString(tag) + length + hexValue;
	}
}
