/*
 * Describes the status words of ISO 7816-4 and GSM 11.11 for error messages.
 */
package it.incard.jside.ascom.swmap;

import it.incard.jside.ascom.containers.ApduContainer;

public class SwMap {

	/**
	 * Each entry is a status word, or its SW1 alone when SW2 is a count.
	 */
	private static final String[][] DESCRIPTIONS = {
		{ "9000", "Normal ending of the command" },
		{ "91", "Normal ending, proactive command pending" },
		{ "9F", "Normal ending, response data available" },
		{ "61", "Normal ending, response bytes still available" },
		{ "6282", "End of file reached before reading Le bytes" },
		{ "6700", "Wrong length" },
		{ "6982", "Security status not satisfied" },
		{ "6985", "Conditions of use not satisfied" },
		{ "6986", "Command not allowed (no current EF)" },
		{ "6A80", "Incorrect parameters in the data field" },
		{ "6A82", "File not found" },
		{ "6B00", "Wrong parameters P1-P2" },
		{ "6C", "Wrong length Le, SW2 gives the exact length" },
		{ "6D00", "Instruction code not supported or invalid" },
		{ "6E00", "Class not supported" },
		{ "6F00", "Technical problem, no precise diagnosis" },
		{ "9404", "File ID not found" },
	};

	public String getDescription(ApduContainer command, String sw) {
		if (sw != null) {
			for (String[] entry : DESCRIPTIONS) {
				if (sw.toUpperCase().startsWith(entry[0])) return entry[1];
			}
		}
		return "unknown";
	}
}
