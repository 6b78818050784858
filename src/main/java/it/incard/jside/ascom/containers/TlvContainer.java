/*
 * Builds the simple TLV objects of the card toolkit in hex; up to 255 bytes they are coded as
 * BER-TLV are.
 */
package it.incard.jside.ascom.containers;

public class TlvContainer {

	public static String build(byte[] tag, String hexValue) {
		return BerTlvContainer.build(tag, hexValue);
	}
}
