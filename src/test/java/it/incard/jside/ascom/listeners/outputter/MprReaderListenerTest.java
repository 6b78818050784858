/*
 * Checks MprReaderListener against the MICROPROSS reader library: selecting by name, protocol and
 * address, ATR checks on cold and warm resets, an APDU with its response data, status mismatch
 * reports and the closed state after power-off. The reader is opened with protocol 1 (T=0) and
 * reports that protocol back as 0.
 */
package it.incard.jside.ascom.listeners.outputter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.incard.jside.ascom.exceptions.ApduClosedListenerException;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.exceptions.ApduMismatchException;
import it.incard.jside.inutil.HexUtils;

import org.junit.Test;

public class MprReaderListenerTest {

	@Test
	public void drivesTheCardOnTheSelectedReader() throws ApduException {
		MprReaderListener reader = new MprReaderListener();
		// An unknown name gives reader number -1, which open refuses, so select answers false
		// rather than throwing.
		assertFalse(reader.select("No such reader", 1));
		reader.select(reader.getAmicableNames()[0]);
		// Selecting again while a reader is already selected must still succeed.
		assertTrue(reader.select(reader.getAmicableNames()[0], 1, "localhost"));
		reader.produceReset("3B84800153494D31??");
		reader.produceWarmReset("3B84800153494D31??");
		assertEquals(0, reader.getProtocol());
		reader.produceAPDU("00A40000", 2, "2FE2", 0, ReaderListenerTest.FCP_2FE2, "9000");
		assertEquals(ReaderListenerTest.FCP_2FE2, HexUtils.byteArrayToHexString(reader.getLastResponse()));
		reader.produceOff();
		assertFalse(reader.selected());
		// Returning from the catch is the pass; falling through means getLastResponse still worked
		// after power-off.
		try {
			reader.getLastResponse();
		} catch (ApduClosedListenerException e) {
			return;
		}
		throw new AssertionError("listener still open after off");
	}

	@Test
	public void mismatchesAreReported() throws ApduException {
		MprReaderListener reader = new MprReaderListener();
		reader.select(reader.getAmicableNames()[0]);
		try {
			reader.produceReset("3B00");
			throw new AssertionError("wrong ATR accepted");
		} catch (ApduMismatchException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("ATR mismatch"));
		}
		try {
			// After the reset the current file is the MF 3F00, which has no contents, so READ
			// BINARY gets 6986.
			reader.produceAPDU("00B00000", 0, "", 4, "", "9000");
			throw new AssertionError("6986 accepted");
		} catch (ApduMismatchException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Status mismatch, expected '9000' but received '6986'"));
		}
		reader.produceOff();
	}
}
