/*
 * Values of the Config0348 settings.
 */
package it.incard.jside.ascom.model.config;

public class Config0348Const {

	public static final String TAG_POR_REPLY = "POR_REPLY";
	public static final String TAG_POR_NO_REPLY = "POR_NO_REPLY";

	/**
	 * Compact mode concatenates the commands; expanded mode wraps each in a TLV of a template.
	 */
	public static final String TAG_MODE_COMPACT = "MODE_COMPACT";
	public static final String TAG_MODE_EXPANDED = "MODE_EXPANDED";

	/**
	 * Length coding of the expanded templates: AA/AB with a length, or AE/AF 80 ... 0000.
	 */
	public static final String TAG_LENGTH_CODING_DEFINITE = "LENGTH_CODING_DEFINITE";
	public static final String TAG_LENGTH_CODING_INDEFINITE = "LENGTH_CODING_INDEFINITE";
}
