/*
 * The Listener0348 of a chain whose last listener answers with the response packet itself.
 */
package it.incard.jside.ascom.listeners.pipe.security;

import it.incard.jside.ascom.ApduInterface;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.model.config.Config0348;
import it.incard.jside.ascom.model.data.ResponsePacketStructure;

public class Listener0348Impl extends Listener0348 {

	public Listener0348Impl(ApduInterface ai) {
		super(ai);
	}

	public Listener0348Impl(ApduInterface ai, Config0348 cfg) {
		super(ai, cfg);
	}

	protected ResponsePacketStructure getLastResponsePacketStructure() throws ApduException {
		return buildRPS();
	}
}
