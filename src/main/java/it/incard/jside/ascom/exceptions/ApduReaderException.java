/*
 * Thrown when the reader or its native layer fails.
 */
package it.incard.jside.ascom.exceptions;

public class ApduReaderException extends ApduException {

	private static final long serialVersionUID = 1L;

	public ApduReaderException(String message) {
		super(message);
	}

	/**
	 * rv is the negative code returned by the native layer.
	 */
	public ApduReaderException(int rv, String lines) {
		super("Reader error, code " + rv + "." + lines);
	}
}
