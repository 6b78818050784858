/*
 * Tests ActivePipeListenerImpl in front of a powered reader whose wrapper logs the header and data
 * of each command reaching it in sent, so each test can assert which follow-up commands the active
 * listener adds: GET RESPONSE after 61xx, a resend after 6Cxx, FETCH and TERMINAL RESPONSE in a
 * proactive session, and none when inactive. The last test ends the chain with a
 * BufferedApduListener that has no next listener instead of a reader.
 */
package it.incard.jside.ascom.listeners.pipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.exceptions.ApduMismatchException;
import it.incard.jside.ascom.listeners.PipeApduListener;
import it.incard.jside.ascom.listeners.outputter.ReaderListenerTest;
import it.incard.jside.ascom.listeners.pipe.security.BufferedApduListener;
import it.incard.jside.inutil.HexUtils;

import java.util.Vector;

import org.junit.Test;

public class ActivePipeListenerImplTest {

	/**
	 * Headers and data of the commands the active listener sends to the reader.
	 */
	private final Vector<String> sent = new Vector<String>();

	private ActivePipeListenerImpl activeListener() throws ApduException {
		return new ActivePipeListenerImpl(new PipeApduListener(ReaderListenerTest.poweredReader()) {
			public void produceAPDU(ApduContainer command) throws ApduException {
				// Logged before forwarding, so a command that fails at the reader is still in the
				// list.
				sent.add(command.getHeader() + command.getData());
				super.produceAPDU(command);
			}
		});
	}

	/**
	 * P2 00 asks for the FCP, so on T=0 the card holds it back and answers 610A.
	 */
	private static ApduContainer select(String expectedData, String expectedStatus) {
		ApduContainer select = new ApduContainer("00A40000", "2FE2");
		select.setExpectedData(expectedData);
		select.addExpectedStatus(expectedStatus);
		return select;
	}

	@Test
	public void gathersTheDataOfGetResponseAndChecksIt() throws ApduException {
		ActivePipeListenerImpl active = activeListener();
		active.produceAPDU(select(ReaderListenerTest.FCP_2FE2, "9000"));
		// The card answered 610A, so the active listener sent GET RESPONSE 00C00000 and checked
		// the FCP that came back.
		assertEquals("[00A400002FE2, 00C00000]", sent.toString());
		assertEquals(ReaderListenerTest.FCP_2FE2, HexUtils.byteArrayToHexString(active.getLastResponse()));
		try {
			active.produceAPDU(select("62088302000000000000", "9000"));
			fail("wrong data accepted");
		} catch (ApduMismatchException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Response data mismatch"));
		}
		try {
			// The select itself succeeds; the status reported is the final 9000 of GET RESPONSE,
			// not the 610A.
			active.produceAPDU(select("", "6A82"));
			fail("wrong status accepted");
		} catch (ApduMismatchException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Status mismatch, expected '6A82' but received '9000'"));
		}
	}

	@Test
	public void keepsTheDataOfACommandAnsweredWithAProactiveCommand() throws ApduException {
		ActivePipeListenerImpl active = activeListener();
		// Sent around the active listener, this TERMINAL PROFILE opens a proactive session nobody
		// answers, so the card now ends both the select and its GET RESPONSE with 91xx instead of
		// 9000; the FCP must still come back.
		active.getNextListener().produceAPDU(new ApduContainer("A0100000", "FFFFFFFF"));
		active.produceAPDU(select(ReaderListenerTest.FCP_2FE2, "9000"));
		assertEquals(ReaderListenerTest.FCP_2FE2, HexUtils.byteArrayToHexString(active.getLastResponse()));
	}

	@Test
	public void resendsWithTheLeTheCardAsksFor() throws ApduException {
		ActivePipeListenerImpl active = activeListener();
		active.produceAPDU(new ApduContainer("00A4000C", "2FE2", "", "9000"));
		// Asks 20 bytes of the 10-byte file: the card answers 6C0A and the listener sends the read
		// again, hence 00B00000 is logged twice (Le is not part of the logged text).
		active.produceAPDU(new ApduContainer("00B00000", "", 20, "9000"));
		assertEquals("[00A4000C2FE2, 00B00000, 00B00000]", sent.toString());
		assertEquals(ReaderListenerTest.ICCID, HexUtils.byteArrayToHexString(active.getLastResponse()));
		// Le 10 matches the file, so a single send is enough.
		active.produceAPDU("00B00000", 0, "", 10, ReaderListenerTest.ICCID, "9000");
		assertEquals("[00A4000C2FE2, 00B00000, 00B00000, 00B00000]", sent.toString());
		// Control commands pass through to the reader, whose answer becomes the active listener's
		// last response.
		active.produceCommand("02", "01");
		assertEquals("01", HexUtils.byteArrayToHexString(active.getLastResponse()));
	}

	@Test
	public void answersEveryProactiveCommandOfTheSession() throws ApduException {
		ActivePipeListenerImpl active = activeListener();
		active.produceTerminalProfile("FFFFFFFF");
		// Two rounds of FETCH A0120000 and TERMINAL RESPONSE A0140000: each response repeats the
		// command details 81 03 of the fetched command (number 01 type 21, then 02 type 23), gives
		// device identities 82 02 82 81 and result 83 01 00, and the second adds a text string 8D
		// 05. The last status is 9000 once no command waits.
		assertEquals("[A0100000FFFFFFFF, A0120000, A0140000810301210082028281830100, A0120000, "
				+ "A01400008103022300820282818301008D050431323334]", sent.toString());
		assertEquals("9000", HexUtils.byteArrayToHexString(active.getNextListener().getLastStatus()));
	}

	@Test
	public void terminateModeEndsTheSession() throws ApduException {
		ActivePipeListenerImpl active = activeListener();
		active.setManageProactiveSessionMode(ActivePipeListenerImpl.TAG_PROACTIVE_MODE_TERMINATE);
		active.produceTerminalProfile("FFFFFFFF");
		// Result 10 ends the whole session at the first command, so the second is never fetched.
		assertEquals("[A0100000FFFFFFFF, A0120000, A0140000810301210082028281830110]", sent.toString());
		assertEquals("9000", HexUtils.byteArrayToHexString(active.getNextListener().getLastStatus()));
	}

	@Test
	public void inactiveModeSendsNoFollowUp() throws ApduException {
		ActivePipeListenerImpl active = activeListener();
		active.setActive(false);
		// 61?? accepts the 610A itself, and no GET RESPONSE follows it.
		active.produceAPDU(select("", "61??"));
		assertEquals("[00A400002FE2]", sent.toString());
		assertEquals("610A", HexUtils.byteArrayToHexString(active.getLastStatus()));
	}

	@Test
	public void aVirtualLastListenerAnswersWithTheExpectations() throws ApduException {
		BufferedApduListener recorder = new BufferedApduListener(null);
		ActivePipeListenerImpl active = new ActivePipeListenerImpl(recorder);
		// With no reader to ask, the expected response 0102 and status 6A82 become the answer, and
		// the buffer records the one command.
		active.produceAPDU(new ApduContainer("00B00000", "", "0102", "6A82"));
		assertEquals("6A82", HexUtils.byteArrayToHexString(active.getLastStatus()));
		assertEquals("0102", HexUtils.byteArrayToHexString(active.getLastResponse()));
		assertEquals(1, recorder.getBufferedApdus().size());
	}
}
