/*
 * Turns commands into secured command packets and parses the card's response packets.
 */
package it.incard.jside.ascom.builder.security;

import it.incard.jside.ascom.exceptions.ApduException;

public interface SecurityBuilder {

	/**
	 * The secured packet in hex that carries the hex commands.
	 */
	public String buildCommand(String hexCommands) throws ApduException;

	public Object buildResponse(byte[] response) throws ApduException;
}
