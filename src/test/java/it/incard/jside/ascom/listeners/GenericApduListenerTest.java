/*
 * Tests GenericApduListener: valid produceAPDU arguments are stored upper-cased with their
 * patterns, malformed ones throw runtime exceptions of exact classes, a closed listener throws
 * ApduClosedListenerException, and checkExpected returns the joined alternatives on a mismatch or
 * null on a match.
 */
package it.incard.jside.ascom.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import it.incard.jside.ascom.exceptions.ApduClosedListenerException;
import it.incard.jside.ascom.exceptions.ApduException;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class GenericApduListenerTest {

	/**
	 * JUnit makes a new instance per test method, so closing this listener in one test leaves the
	 * others unaffected.
	 */
	private final GenericApduListener listener = new GenericApduListener();

	@Test
	public void validCommandIsStored() throws ApduException {
		listener.produceAPDU("00b00000", 2, "a0b1", 4, "0102????", "90006100");
		assertEquals("00B00000", listener.header);
		assertEquals("A0B1", listener.commandData);
		assertEquals(Arrays.asList("0102????"), listener.expectedData);
		assertEquals("90006100", listener.expectedStatus);
		// A null expected data leaves no pattern at all, replacing those of the first call.
		listener.produceAPDU("00B00000", 0, "", 4, (String) null, "9000");
		assertEquals(0, listener.expectedData.size());
	}

	@Test
	public void malformedCommandsAreRefused() throws ApduException {
		// Rows with a non-hex digit expect NumberFormatException; the rest, such as a three-byte
		// header, Le 65537 or a three-digit status, expect IllegalArgumentException.
		refused(IllegalArgumentException.class, "00B000", 0, "", 0, "", "9000");
		refused(NumberFormatException.class, "00B0000G", 0, "", 0, "", "9000");
		refused(IllegalArgumentException.class, "00D60000", 3, "0102", -1, "", "9000");
		refused(IllegalArgumentException.class, "00B00000", 0, "", 65537, "", "9000");
		refused(IllegalArgumentException.class, "00B00000", 0, "", 2, "010203", "9000");
		refused(NumberFormatException.class, "00B00000", 0, "", 2, "01G2", "9000");
		refused(IllegalArgumentException.class, "00B00000", 0, "", 2, "", "900");
	}

	private void refused(Class<? extends RuntimeException> expected, String header, int lc, String data, int le,
			String expectedData, String expectedStatus) throws ApduException {
		try {
			listener.produceAPDU(header, lc, data, le, expectedData, expectedStatus);
			// fail throws an AssertionError, which the RuntimeException catch does not swallow.
			fail("accepted " + header + " " + lc + " " + data + " " + le + " " + expectedData + " " + expectedStatus);
		} catch (RuntimeException e) {
			// The exact class is compared because NumberFormatException is itself an
			// IllegalArgumentException.
			assertEquals(expected, e.getClass());
		}
	}

	@Test(expected = ApduClosedListenerException.class)
	public void closedListenerRefusesCommands() throws ApduException {
		listener.close();
		listener.produceAPDU("00A40000", "9000");
	}

	@Test
	public void checkExpectedReturnsTheAlternativesThatFailed() {
		Vector<String> alternatives = GenericApduListener.toVector("900061??");
		// The pattern splits into 9000 and 61??; 6A82 matches neither, while 6110 matches 61??.
		assertEquals("900061??", GenericApduListener.checkExpected(alternatives, new byte[] { 0x6A, (byte) 0x82 }));
		assertNull(GenericApduListener.checkExpected(alternatives, new byte[] { 0x61, 0x10 }));
	}
}
