/*
 * Thrown by a listener that has been closed.
 */
package it.incard.jside.ascom.exceptions;

public class ApduClosedListenerException extends ApduException {

	private static final long serialVersionUID = 1L;

	public ApduClosedListenerException() {
		super("Listener closed.");
	}
}
