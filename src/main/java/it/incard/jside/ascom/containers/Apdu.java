/*
 * A command given as a raw APDU: its expected data is not bounded by Le.
 */
package it.incard.jside.ascom.containers;

public class Apdu extends ApduContainer {

	public Apdu(String header, String data, int le, String expectedResponse, String expectedStatus) {
		super(header, data, le, expectedResponse, expectedStatus, false);
	}
}
