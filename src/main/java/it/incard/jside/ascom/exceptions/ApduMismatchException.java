/*
 * Thrown when the card's answer does not match what the script expects.
 */
package it.incard.jside.ascom.exceptions;

import it.incard.jside.inutil.HexUtils;

public class ApduMismatchException extends ApduException {

	private static final long serialVersionUID = 1L;

	/**
	 * Indexed by kind: 0 status, 1 response data, 2 ATR, 3 control response.
	 */
	private static final String[] KINDS = { "Status", "Response data", "ATR", "Control response" };

	public ApduMismatchException(int kind, String expected, byte[] actual, String description) {
		super(KINDS[kind] + " mismatch, expected '" + expected + "' but received '"
				+ HexUtils.byteArrayToHexString(actual) + "'. " + description);
	}
}
