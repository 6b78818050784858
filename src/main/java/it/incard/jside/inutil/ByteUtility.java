/*
 * Conversions between bytes and ints.
 */
package it.incard.jside.inutil;

public class ByteUtility {

	/**
	 * The byte read as unsigned, 0 to 255.
	 */
	public static int byteToInt(byte b) {
		return b & 0xFF;
	}

	public static byte intToByte(int i) {
		return (byte) i;
	}
}
