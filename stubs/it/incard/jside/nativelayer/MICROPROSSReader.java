/*
 * STAND-IN for the MICROPROSS reader library: no such reader is here, so one simulated reader
 * drives a SimulatedCard. The reader's address comes from the system property
 * jside.micropross.address and defaults to this machine.
 */
package it.incard.jside.nativelayer;

public class MICROPROSSReader {

	private static final String[] READERS = { "Simulated MICROPROSS Reader 0" };

	public String ipAddr = System.getProperty("jside.micropross.address", "localhost");

	/**
	 * A reader can be open in one session at a time.
	 */
	private static boolean[] opened = new boolean[READERS.length];
	private int number;
	private SimulatedCard card;
	/**
	 * 1 = T=0, 2 = T=1, as asked by open.
	 */
	private int protocol;

	/**
	 * The name is looked up again by getMprReaderParam, which gives open its number.
	 */
	public MICROPROSSReader(String name) {
	}

	public static String[] getMicroprossReadersList() {
		return READERS.clone();
	}

	/**
	 * The reader's number, or -1 for an unknown name.
	 */
	public int getMprReaderParam(String name) {
		for (int i = 0; i < READERS.length; i++) {
			if (READERS[i].equalsIgnoreCase(name)) return i;
		}
		return -1;
	}

	public boolean open(int number, int protocol, String ipAddr) {
		if (number < 0 || number >= READERS.length || opened[number] || ipAddr == null || ipAddr.length() == 0) return false;
		opened[number] = true;
		this.number = number;
		this.protocol = protocol;
		card = new SimulatedCard();
		card.reset(protocol != 2);
		return true;
	}

	/**
	 * Settings of the reader; an open reader accepts them and returns the parameter.
	 */
	public Object cardControl(int code, String parameter) {
		return cardControl(code, parameter, null);
	}

	public Object cardControl(int code, String parameter, byte[] data) {
		return (card == null) ? null : parameter;
	}

	public boolean close() {
		boolean wasOpen = (card != null);
		if (wasOpen) opened[number] = false;
		card = null;
		return wasOpen;
	}

	/**
	 * 0 = T=0, 1 = T=1.
	 */
	public int getProtocol() {
		return card.isT0() ? 0 : 1;
	}

	public byte[] resetCard() {
		return card.reset(protocol != 2);
	}

	public byte[] warmResetCard() {
		return card.reset(card.isT0());
	}

	public byte[] transmit(byte[] command) {
		return card.transmit(command);
	}
}
