/*
 * Builds 03.48 command packets from its Config0348 and parses response packets. No ciphering
 * or checksum is applied: KIc and KID are sent as configured and the padding counter is 0.
 */
package it.incard.jside.ascom.builder.security;

import it.incard.jside.ascom.model.config.Config0348;
import it.incard.jside.ascom.model.data.ResponsePacketStructure;
import it.incard.jside.inutil.HexUtils;

import java.util.Arrays;

public class Builder0348 implements SecurityBuilder {

	private Config0348 config0348 = new Config0348();

	public Config0348 getConfig0348() {
		return config0348;
	}

	public void setConfig0348(Config0348 config0348) {
		this.config0348 = config0348;
	}

	/**
	 * CPL(2) CHL(1) SPI(2) KIc KID TAR(3) CNTR(5) PCNTR(1) and the commands; the counter rises
	 * by one a packet.
	 */
	public String buildCommand(String hexCommands) {
		config0348.setCounter(config0348.getCounterAsLong() + 1);
		String header = config0348.getSpi() + config0348.getKic() + config0348.getKid() + config0348.getTar()
				+ String.format("%010X", config0348.getCounterAsLong()) + "00";
		int cpl = 1 + header.length() / 2 + hexCommands.length() / 2;
		return HexUtils.byte2String(cpl >> 8) + HexUtils.byte2String(cpl) + HexUtils.byte2String(header.length() / 2)
				+ header.toUpperCase() + hexCommands;
	}

	/**
	 * Parses RPL(2) RHL(1) TAR(3) CNTR(5) PCNTR(1) RSC(1) and the additional data; null when the
	 * response is too short to be a response packet.
	 */
	public Object buildResponse(byte[] response) {
		if (response == null || response.length < 13) return null;
		int rpl = ((response[0] & 0xFF) << 8) | (response[1] & 0xFF);
		int rhl = response[2] & 0xFF;
		return new ResponsePacketStructure(response[2 + rhl] & 0xFF, Arrays.copyOfRange(response, 3 + rhl, 2 + rpl));
	}
}
