/*
 * Sends commands secured by its builder: produceCommand packs the hex commands into one packet,
 * sends it down the chain in an ENVELOPE and checks the reply against the expected data.
 */
package it.incard.jside.ascom.listeners.pipe;

import it.incard.jside.ascom.ApduInterface;
import it.incard.jside.ascom.builder.security.SecurityBuilder;
import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.listeners.PipeApduListener;

import java.util.Vector;

public class SecurityListener extends PipeApduListener {

	public static final String ENVELOPE_HEADER = "80C20000";

	private SecurityBuilder securityBuilder;

	public SecurityListener(ApduInterface next) {
		super(next);
	}

	public SecurityBuilder getSecurityBuilder() {
		return securityBuilder;
	}

	public void setSecurityBuilder(SecurityBuilder securityBuilder) {
		this.securityBuilder = securityBuilder;
	}

	/**
	 * A packet that a short ENVELOPE cannot carry (over 255 bytes) throws id 30.
	 */
	public void produceCommand(String hexCommands, Vector<String> expected) throws ApduException {
		String packet = securityBuilder.buildCommand(hexCommands);
		if (packet.length() > 2 * 255) throw new ApduException("command list too big", 30);
		getNextListener().produceAPDU(new ApduContainer(ENVELOPE_HEADER, packet, 0, "????"));
		checkExpectedData(expected);
	}

	public void produceCommand(String hexCommands, String expected) throws ApduException {
		Vector<String> alternatives = null;
		if (expected != null) {
			alternatives = new Vector<String>();
			alternatives.add(expected);
		}
		produceCommand(hexCommands, alternatives);
	}
}
