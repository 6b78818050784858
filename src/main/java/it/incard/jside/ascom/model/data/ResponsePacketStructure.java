/*
 * A 03.48 response packet as parsed by Builder0348: its response status code (RSC) and the
 * additional response data.
 */
package it.incard.jside.ascom.model.data;

import it.incard.jside.inutil.HexUtils;

public class ResponsePacketStructure {

	/**
	 * These two descriptions are also entries 0 and 8 of the table, so getRscDescription returns
	 * them for RSC 00 and 08.
	 */
	public static final String RSC_POR_OK_DESCR = "PoR OK";
	public static final String RSC_MORE_TIME_DESCR = "More time";

	/**
	 * Indexed by RSC value.
	 */
	private static final String[] RSC_DESCR = { RSC_POR_OK_DESCR, "RC/CC/DS failed", "CNTR low", "CNTR high",
		"CNTR blocked", "Ciphering error", "Unidentified security error",
		"Insufficient memory to process incoming message", RSC_MORE_TIME_DESCR, "TAR unknown",
		"Insufficient security level" };

	private int rsc;
	private byte[] addRespData;

	public ResponsePacketStructure(int rsc, byte[] addRespData) {
		this.rsc = rsc;
		// The array is kept as passed, without a copy.
		this.addRespData = addRespData;
	}

	public byte[] getAddRespData() {
		return addRespData;
	}

	public String getAddRespDataAsString() {
		return HexUtils.byteArrayToHexString(addRespData);
	}

	public String getRscAsString() {
		// Two uppercase hex digits of the low byte, e.g. rsc 10 gives 0A.
		return HexUtils.byte2String(rsc);
	}

	public String getRscDescription() {
		// The table has 11 entries, so RSC 0 to 10 get a description and any higher value gives
		// Reserved.
		return (rsc < RSC_DESCR.length) ? RSC_DESCR[rsc] : "Reserved";
	}
}
