/*
 * STAND-IN for the PC/SC native layer: no reader is here, so it offers one simulated reader with
 * a SimulatedCard always inserted. Each connect powers a fresh card. Errors are negative codes.
 */
package it.incard.jside.nativelayer;

import it.incard.jside.inutil.HexUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class JsideNativeLayer {

	public static final String READER_NAME = "Simulated PC/SC Reader 0";
	public static final int ERROR_UNKNOWN_READER = -9;
	public static final int ERROR_INVALID_HANDLE = -6;

	private static Map<Integer, SimulatedCard> cards = new HashMap<Integer, SimulatedCard>();
	private static int lastHandle = 0;

	public static String[] listReaders(String group) {
		return new String[] { READER_NAME };
	}

	public static String[] listReadersMicropross(String group) {
		return MICROPROSSReader.getMicroprossReadersList();
	}

	/**
	 * 2 = card present.
	 */
	public static int isCardInserted(String readerName) {
		return READER_NAME.equalsIgnoreCase(readerName) ? 2 : ERROR_UNKNOWN_READER;
	}

	/**
	 * protocol: 1 = T=0, 2 = T=1, 3 = any (the card then takes T=0).
	 */
	public static synchronized int connect(String readerName, int protocol, int share) {
		if (isCardInserted(readerName) != 2) return ERROR_UNKNOWN_READER;
		SimulatedCard card = new SimulatedCard();
		card.reset(protocol != 2);
		cards.put(++lastHandle, card);
		return lastHandle;
	}

	public static synchronized int reset(int handle, int protocol, boolean cold, int disposition) {
		if (!cards.containsKey(handle)) return ERROR_INVALID_HANDLE;
		cards.get(handle).reset(protocol != 2);
		return 0;
	}

	/**
	 * 1 = T=0, 2 = T=1, 0 when no card is connected on this handle.
	 */
	public static synchronized int getProtocol(int handle) {
		if (!cards.containsKey(handle)) return 0;
		return cards.get(handle).isT0() ? 1 : 2;
	}

	/**
	 * Only attribute 590595 (the ATR) is offered.
	 */
	public static synchronized int getAttrib(int handle, int attribute, byte[] buffer) {
		if (!cards.containsKey(handle) || attribute != 590595) return ERROR_INVALID_HANDLE;
		return copy(HexUtils.hexStringToByteArray(SimulatedCard.ATR), buffer);
	}

	public static synchronized int transmit(int handle, int length, byte[] command, byte[] response) {
		if (!cards.containsKey(handle)) return ERROR_INVALID_HANDLE;
		return copy(cards.get(handle).transmit(Arrays.copyOf(command, length)), response);
	}

	public static synchronized int disconnect(int handle) {
		return (cards.remove(handle) == null) ? ERROR_INVALID_HANDLE : 0;
	}

	private static int copy(byte[] data, byte[] buffer) {
		System.arraycopy(data, 0, buffer, 0, data.length);
		return data.length;
	}
}
