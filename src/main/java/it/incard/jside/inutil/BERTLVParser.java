/*
 * Parses BER-TLV objects given in hex, such as the proactive commands of the card toolkit. Tags are
 * one byte; lengths are one byte, or 81 xx, or 82 xx xx.
 */
package it.incard.jside.inutil;

import java.util.Vector;

public class BERTLVParser {

	/**
	 * The TLVs inside a proactive command (D0 template), or those of a plain TLV list.
	 */
	public static Vector<String> getTLVs(String hex) {
		hex = hex.toUpperCase();
		return split(hex.startsWith("D0") ? getValue(hex) : hex);
	}

	/**
	 * The value of the first TLV of the command whose tag equals tag but for the comprehension
	 * required bit (so "81" finds 81 and 01); null when there is none.
	 */
	public static String getTagValueIgnoreCompReq(String tag, String hex) {
		int wanted = Integer.parseInt(tag, 16) & 0x7F;
		for (String tlv : getTLVs(hex)) {
			if ((Integer.parseInt(tlv.substring(0, 2), 16) & 0x7F) == wanted) return getValue(tlv);
		}
		return null;
	}

	/**
	 * Cuts a list of TLVs into the full TLVs it holds.
	 */
	public static Vector<String> split(String hex) {
		Vector<String> tlvs = new Vector<String>();
		for (int i = 0; i < hex.length(); ) {
			int end = valueStart(hex, i) + valueLength(hex, i);
			tlvs.add(hex.substring(i, end));
			i = end;
		}
		return tlvs;
	}

	public static String getValue(String tlv) {
		return tlv.substring(valueStart(tlv, 0), valueStart(tlv, 0) + valueLength(tlv, 0));
	}

	/**
	 * Where the value of the TLV at hex index i starts.
	 */
	private static int valueStart(String hex, int i) {
		int b = Integer.parseInt(hex.substring(i + 2, i + 4), 16);
		return i + 4 + ((b > 0x80) ? 2 * (b - 0x80) : 0);
	}

	/**
	 * The value's length in hex characters.
	 */
	private static int valueLength(String hex, int i) {
		int b = Integer.parseInt(hex.substring(i + 2, i + 4), 16);
		return 2 * ((b > 0x80) ? Integer.parseInt(hex.substring(i + 4, valueStart(hex, i)), 16) : b);
	}
}
