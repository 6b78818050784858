/*
 * Checks of the 03.48 expanded mode.
 */
package it.incard.jside.ascom.listeners.pipe.security;

import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.containers.BerTlvContainer;
import it.incard.jside.ascom.containers.TlvContainer;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.model.config.Config0348Const;
import it.incard.jside.inutil.HexUtils;

import java.util.Vector;

public class OTAUtils {

	/**
	 * Builds the response template that the commands c[start..stop) should give (the count, then
	 * one 23 TLV a command with its expected data and status) and compares the additional
	 * response data with it; throws id 20 on a mismatch.
	 */
	public static void checkExpandedModeResponse(ApduContainer[] c, int start, int stop, String addRespData,
			String lengthCoding) throws ApduException {
		Listener0348.checkCommandListSubGroupIndexes(c, start, stop);
		StringBuffer responses = new StringBuffer();
		for (int i = start; i < stop; i++) {
			String data = (c[i].getExpectedResponse() == null) ? "" : c[i].getExpectedResponse();
			if (data.length() == 0 && c[i].getExpectedResponseLength() > 0) {
				data = Listener0348.addJolly("", 2 * c[i].getExpectedResponseLength());
			}
			String status = (c[i].getAllExpectedStatus().size() == 1) ? c[i].getExpectedStatus() : "????";
			responses.append(BerTlvContainer.build(HexUtils.hexStringToByte("23"), data + status));
		}
		Vector<String> structures = new Vector<String>();
		boolean definite = lengthCoding.equals(Config0348Const.TAG_LENGTH_CODING_DEFINITE);
		Listener0348.addToResponseStructures(structures, responses.toString(), stop - start, definite);
		String expected = definite ? structures.get(0)
				: "AF80" + TlvContainer.build(HexUtils.hexStringToByte("80"), HexUtils.byte2String(stop - start))
				+ structures.get(0) + "0000";
		if (!HexUtils.matchData(HexUtils.hexStringToByteArray(addRespData), expected)) {
			throw new ApduException("Additional response data received: " + addRespData + " but expected: " + expected, 20);
		}
	}
}
