/*
 * Conversions between bytes and hex strings, and matching of data against hex patterns where '?'
 * stands for any hex digit.
 */
package it.incard.jside.inutil;

public class HexUtils {

	/**
	 * True for an even number of hex digits; "" is a valid (empty) hex string.
	 */
	public static boolean isHexString(String s) {
		return s != null && (s.length() & 1) == 0 && s.matches("[0-9A-Fa-f]*");
	}

	/**
	 * As isHexString, with '?' allowed in place of a digit.
	 */
	public static boolean isHexMatchString(String s) {
		return s != null && (s.length() & 1) == 0 && s.matches("[0-9A-Fa-f?]*");
	}

	/**
	 * Each '?' matches any nibble; the lengths must agree.
	 */
	public static boolean matchData(byte[] data, String pattern) {
		String hex = byteArrayToHexString(data);
		return hex != null && isHexMatchString(pattern) && hex.matches(pattern.toUpperCase().replace('?', '.'));
	}

	public static String byteArrayToHexString(byte[] data) {
		if (data == null) return null;
		StringBuffer hex = new StringBuffer();
		for (byte b : data) {
			hex.append(byte2String(b));
		}
		return hex.toString();
	}

	public static String hexify(byte[] data) {
		return byteArrayToHexString(data);
	}

	public static byte[] hexStringToByteArray(String hex) {
		if (hex == null) return null;
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	public static byte[] hexStringToByte(String hex) {
		return hexStringToByteArray(hex);
	}

	/**
	 * The low byte as two uppercase hex digits, e.g. 300 gives "2C".
	 */
	public static String byte2String(int b) {
		return String.format("%02X", b & 0xFF);
	}
}
