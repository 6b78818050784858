/*
 * Tests ReaderListener on the PC/SC reader: expected data and status checks, the T=0 handling of
 * 6Cxx, the wording of mismatch reports, control commands answered inside the listener, and
 * refusal of unknown readers and of commands before a reset. poweredReader is shared with the
 * other listener tests, which all start from the card state it leaves.
 */
package it.incard.jside.ascom.listeners.outputter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.exceptions.ApduMismatchException;
import it.incard.jside.ascom.exceptions.ApduReaderException;
import it.incard.jside.inutil.HexUtils;

import org.junit.Test;

public class ReaderListenerTest {

	/**
	 * FCP template 62 of length 08: 83 02 with the file id 2FE2, and 80 02 with its size 000A, ten
	 * bytes.
	 */
	public static final String FCP_2FE2 = "620883022FE28002000A";
	/**
	 * The ten bytes that file 2FE2 holds.
	 */
	public static final String ICCID = "98940010325476981032";

	/**
	 * The first reader selected and its card reset with the default protocol (T=0).
	 */
	public static ReaderListener poweredReader() throws ApduException {
		ReaderListener reader = new ReaderListener();
		reader.select("*");
		reader.produceReset("3B84800153494D31??");
		return reader;
	}


	@Test
	public void exchangesCommandsWithExpectedDataAndStatus() throws ApduException {
		ReaderListener reader = poweredReader();
		// After a reset the last response is the whole ATR, so the ?? of the pattern is 63 here.
		assertEquals("3B84800153494D3163", HexUtils.byteArrayToHexString(reader.getLastResponse()));
		reader.produceAPDU("00A40000", 2, "2FE2", 0, FCP_2FE2, "9000");
		reader.produceAPDU("00B00000", 0, "", 10, ICCID, "9000");
		assertEquals(ICCID, HexUtils.byteArrayToHexString(reader.getLastResponse()));

		// After control command 0102 and a new reset, control command 02 answers 02, where a
		// freshly reset card answers 01 (as in controlCommandsStayInTheListener).
		reader.produceCommand("0102", "00");
		reader.produceReset();
		reader.produceCommand("02", "02");
		StringBuffer file = new StringBuffer();
		for (int i = 0; i < 256; i++) file.append("FF");
		reader.produceAPDU("00A4000C", 2, "6F3A", -1, "", "9000");
		// Asks 300 bytes of the 256-byte file 6F3A; the card returns the 256 it has, and the
		// expected data is the whole file.
		reader.produceAPDU("00B00000", 0, "", 300, file.toString(), "9000");
		assertEquals(256, reader.getLastResponse().length);
	}

	@Test
	public void resendsWithTheLengthTheCardAsksForOnlyWhen6CxxIsManaged() throws ApduException {
		ReaderListener reader = poweredReader();
		reader.produceAPDU("00A4000C", 2, "2FE2", -1, "", "9000");
		// On T=0 the card answers a Le of 20 for a 10-byte file with 6C0A and no data; with the
		// automations off that status reaches the caller, so it is the expected one.
		reader.produceAPDU("00B00000", 0, "", 20, "", "6C0A");
		reader.setT0Automations(true, false, true, false, false, true);
		// The same read now ends in 9000 with all ten bytes, which the card gives only when the Le
		// it sees is 0A (or 256).
		reader.produceAPDU("00B00000", 0, "", 20, "", "9000");
		assertEquals(ICCID, HexUtils.byteArrayToHexString(reader.getLastResponse()));
	}

	@Test
	public void mismatchesAreReported() throws ApduException {
		ReaderListener reader = poweredReader();
		try {
			// 7FFF is not one of the card's files, so it answers 6A82, and the report adds the
			// meaning of that status.
			reader.produceAPDU("00A40000", 2, "7FFF", -1, "", "9000");
			fail("6A82 accepted");
		} catch (ApduMismatchException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Status mismatch, expected '9000' but received '6A82'"));
			assertTrue(e.getMessage(), e.getMessage().contains("File not found"));
		}
		try {
			// This FCP carries file id 0000 instead of 2FE2.
			reader.produceAPDU("00A40000", 2, "2FE2", 0, "6208830200000000000A", "9000");
			fail("wrong FCP accepted");
		} catch (ApduMismatchException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Response data mismatch"));
		}
		try {
			reader.produceReset("3B00");
			fail("wrong ATR accepted");
		} catch (ApduMismatchException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("ATR mismatch"));
		}
		reader.produceCommand("0102", "00");
		reader.produceReset();
		try {
			// A raw command: header 00A40000, Lc 02, data FFFF, a file the card lacks; the
			// accepted statuses are passed as a vector.
			reader.produceCommand("00A4000002FFFF", ReaderListener.toVector("9000"));
			fail("6A82 accepted on a raw command");
		} catch (ApduMismatchException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("expected '9000' but received '6A82'"));
		}
	}

	@Test
	public void controlCommandsStayInTheListener() throws ApduException {
		ReaderListener reader = poweredReader();
		reader.produceCommand("00", ReaderListener.CTL_RESPONSE_TYPE);
		reader.produceCommand("0107", "01");
		reader.produceCommand("02", "01");
		// Control commands leave 9000 as the last status.
		assertEquals("9000", HexUtils.byteArrayToHexString(reader.getLastStatus()));
		try {
			reader.produceCommand("02", "02");
			fail("wrong control response accepted");
		} catch (ApduMismatchException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Control response mismatch"));
		}
		try {
			// An unknown control code throws ApduReaderException, not a mismatch.
			reader.produceCommand("03", "");
			fail("unknown control command accepted");
		} catch (ApduReaderException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unsupported control operation"));
		}
	}

	@Test
	public void refusesUnknownReadersAndUnpoweredCards() throws ApduException {
		ReaderListener reader = new ReaderListener();
		try {
			// Unlike MprReaderListener.select, an unknown name throws here instead of answering
			// false.
			reader.select("No such reader");
			fail("unknown reader selected");
		} catch (ApduReaderException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("is not recognized"));
		}
		reader.select("*");
		try {
			reader.produceAPDU("00A40000", 2, "2FE2", -1, "", "9000");
			fail("command sent without a reset");
		} catch (ApduReaderException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unpowered card"));
		}
	}
}
