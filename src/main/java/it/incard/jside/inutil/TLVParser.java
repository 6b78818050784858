/*
 * Finds values in a list of simple TLVs given in hex.
 */
package it.incard.jside.inutil;

public class TLVParser {

	/**
	 * The value of the first TLV with this tag, or null.
	 */
	public static String getTagValue(String tag, String hex) {
		for (String tlv : BERTLVParser.split(hex.toUpperCase())) {
			if (tlv.startsWith(tag.toUpperCase())) return BERTLVParser.getValue(tlv);
		}
		return null;
	}
}
