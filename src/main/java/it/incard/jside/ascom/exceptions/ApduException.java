/*
 * Base of every listener error; the optional id tells callers which failure it was (for example
 * 10, 20 and 30 in the 03.48 listeners).
 */
package it.incard.jside.ascom.exceptions;

public class ApduException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * 0 means no id.
	 */
	private int id = 0;

	public ApduException(String message) {
		super(message);
	}

	public ApduException(String message, int id) {
		super(message);
		this.id = id;
	}

	public boolean hasId(int id) {
		return this.id == id;
	}
}
