/*
 * A link in a chain of listeners: every operation is forwarded to the next listener, whose
 * answers are read back through getLastResponse and getLastStatus. Subclasses override the
 * operations they act on. A listener built as virtual stands for a card that is not there.
 */
package it.incard.jside.ascom.listeners;

import it.incard.jside.ascom.ApduInterface;
import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.exceptions.ApduMismatchException;
import it.incard.jside.ascom.swmap.SwMap;
import it.incard.jside.inutil.HexUtils;

import java.util.Vector;

public class PipeApduListener implements ApduInterface {

	private ApduInterface nextListener;
	private boolean virtual;
	private boolean manageWarnings = false;

	public PipeApduListener(ApduInterface nextListener) {
		this(nextListener, false);
	}

	public PipeApduListener(ApduInterface nextListener, boolean virtual) {
		this.nextListener = nextListener;
		this.virtual = virtual;
	}

	public ApduInterface getNextListener() {
		return nextListener;
	}

	/**
	 * The first listener of that class from this one down the chain, or null.
	 */
	public ApduInterface getListener(Class<?> listenerClass) {
		if (listenerClass.isInstance(this)) return this;
		if (nextListener instanceof PipeApduListener) return ((PipeApduListener) nextListener).getListener(listenerClass);
		return listenerClass.isInstance(nextListener) ? nextListener : null;
	}

	/**
	 * Asks the next pipe listener; the one at the end of the pipes answers with its own flag.
	 */
	public boolean isLastListenerVirtual() {
		if (nextListener instanceof PipeApduListener) return ((PipeApduListener) nextListener).isLastListenerVirtual();
		return virtual;
	}

	public boolean isManageWarnings() {
		return manageWarnings;
	}

	public void setManageWarnings(boolean manageWarnings) {
		this.manageWarnings = manageWarnings;
	}

	public int queryReaderType() {
		return nextListener.queryReaderType();
	}

	public void produceSpace() throws ApduException {
		nextListener.produceSpace();
	}

	public void produceRemark(String comment) throws ApduException {
		nextListener.produceRemark(comment);
	}

	public void produceReset(String expected) throws ApduException {
		nextListener.produceReset(expected);
	}

	public void produceReset() throws ApduException {
		produceReset(null);
	}

	public void produceOff() throws ApduException {
		nextListener.produceOff();
	}

	public void produceAPDU(ApduContainer command) throws ApduException {
		nextListener.produceAPDU(command);
	}

	public void produceAPDU(String header, int lc, String data, int le, String expectedData, String expectedStatus) throws ApduException {
		nextListener.produceAPDU(header, lc, data, le, expectedData, expectedStatus);
	}

	public void produceCommand(String command, String expectedResponse) throws ApduException {
		nextListener.produceCommand(command, expectedResponse);
	}

	public void produceCommand(String command, Vector<String> expectedData) throws ApduException {
		nextListener.produceCommand(command, expectedData);
	}

	public void produceToken(String name, String value) throws ApduException {
		nextListener.produceToken(name, value);
	}

	public byte[] getLastResponse() throws ApduException {
		return nextListener.getLastResponse();
	}

	public byte[] getLastStatus() throws ApduException {
		return nextListener.getLastStatus();
	}

	public void close() {
		nextListener.close();
	}

	/**
	 * Compares this listener's last response with the alternatives; throws kind 1 on a mismatch.
	 */
	public void checkExpectedData(Vector<String> expectedData) throws ApduException {
		check(1, expectedData, getLastResponse());
	}

	/**
	 * Compares this listener's last status with the alternatives; throws kind 0 on a mismatch.
	 */
	public void checkExpectedStatus(Vector<String> expectedStatus) throws ApduException {
		check(0, expectedStatus, getLastStatus());
	}

	private void check(int kind, Vector<String> alternatives, byte[] actual) throws ApduException {
		String mismatch = GenericApduListener.checkExpected(alternatives, actual);
		if (mismatch != null) throw new ApduMismatchException(kind, mismatch, actual,
				new SwMap().getDescription(null, HexUtils.byteArrayToHexString(getLastStatus())));
	}
}
