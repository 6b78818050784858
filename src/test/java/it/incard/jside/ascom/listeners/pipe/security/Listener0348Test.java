/*
 * Tests Listener0348Impl packing commands into 03.48 packets for a powered reader and reading the
 * PoR: single commands, compact and expanded lists in definite and indefinite length coding, the
 * GET RESPONSE added by the compact conversion, PoR failures reported by exception id, and a list
 * too big for one packet. File contents and the card's counter carry over between packets within
 * one test.
 */
package it.incard.jside.ascom.listeners.pipe.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.listeners.outputter.ReaderListener;
import it.incard.jside.ascom.listeners.outputter.ReaderListenerTest;
import it.incard.jside.ascom.model.config.Config0348Const;
import it.incard.jside.inutil.HexUtils;

import org.junit.Test;

public class Listener0348Test {

	private final ReaderListener reader = ReaderListenerTest.poweredReader();
	private final Listener0348 ota = new Listener0348Impl(reader);

	/**
	 * Declared only so the field initializers may throw ApduException.
	 */
	public Listener0348Test() throws ApduException {
	}

	private static ApduContainer[] writeAndRead(String written, String expectedRead) {
		return new ApduContainer[] {
			new ApduContainer("00A4000C", "2FE2", "", "9000"),
			new ApduContainer("00D60000", written, "", "9000"),
			new ApduContainer("00B00000", "", expectedRead, "9000") };
	}

	private void expectId(int id, ApduContainer[] list) {
		try {
			ota.producePackedAPDUs(list);
			fail("accepted, id " + id + " expected");
		} catch (ApduException e) {
			assertTrue(e.getMessage(), e.hasId(id));
		}
	}

	@Test
	public void singleCommandGivesPoROk() throws ApduException {
		ota.produceAPDU("00A4000C", 2, "2FE2", -1, "", "9000");
		// A single APDU goes as a one-command packet: RSC 00, and additional data of count 01 then
		// status 9000.
		assertEquals("00", ota.buildRPS().getRscAsString());
		assertEquals("019000", ota.buildRPS().getAddRespDataAsString());
		assertEquals(1, ota.getCounter());
	}

	@Test
	public void packsCommandListsInEveryMode() throws ApduException {
		ota.producePackedAPDUs(writeAndRead("0102", "0102"));
		// Compact PoR: count 03, last status 9000, then the data of that last command.
		assertEquals("0390000102", ota.buildRPS().getAddRespDataAsString());
		ota.getConfig0348().setMode(Config0348Const.TAG_MODE_EXPANDED);
		ota.producePackedAPDUs(writeAndRead("0304", "0304"));
		// AB 11 holds 80 01 03, then one 23 TLV per command with its data and status; 0x11 = 3 + 4
		// + 4 + 6 bytes.
		assertEquals("AB118001032302900023029000230403049000", ota.buildRPS().getAddRespDataAsString());
		ota.getConfig0348().setLengthCoding(Config0348Const.TAG_LENGTH_CODING_INDEFINITE);
		ota.producePackedAPDUs(writeAndRead("0506", "0506"));
		// Indefinite form: AF 80, the same TLVs, then the 0000 end marker.
		assertEquals("AF80800103230290002302900023040506900000" + "00", ota.buildRPS().getAddRespDataAsString());
	}

	@Test
	public void compactListGetsTheDataOfACase4CommandWithGetResponse() throws ApduException {
		ApduContainer select = new ApduContainer("00A40000", "2FE2", ReaderListenerTest.FCP_2FE2, "9000");
		ota.producePackedAPDUs(Listener0348.convertToCompactCommandlist(new ApduContainer[] { select }));
		// Inside the list the card answers the select with 610A, so the list needed a GET
		// RESPONSE, giving count 02 and the FCP.
		assertEquals("029000" + ReaderListenerTest.FCP_2FE2, ota.buildRPS().getAddRespDataAsString());
	}

	@Test
	public void errorsOfThePoRAreReported() throws ApduException {
		// The read returns 0102 where 0000 is expected, reported with id 20.
		expectId(20, writeAndRead("0102", "0000"));
		// A counter not higher than the one the card last accepted gives RSC 02 and runs nothing,
		// reported with id 10.
		ota.getConfig0348().setCounter(0);
		expectId(10, writeAndRead("0102", "0102"));
		assertEquals("CNTR low", ota.buildRPS().getRscDescription());
		ota.getConfig0348().setCounter(10);
		ota.getConfig0348().setMode(Config0348Const.TAG_MODE_EXPANDED);
		expectId(20, writeAndRead("0102", "0000"));
	}

	@Test
	public void aListTooBigIsSentInHalvesWhenRetryIsOn() throws ApduException {
		StringBuffer data = new StringBuffer();
		for (int i = 0; i < 100; i++) data.append(HexUtils.byte2String(i));
		ApduContainer[] list = {
			new ApduContainer("00A4000C", "6F3A", "", "9000"),
			new ApduContainer("00D60000", data.toString(), "", "9000"),
			new ApduContainer("00D60064", data.toString(), "", "9000"),
			new ApduContainer("00D600C8", data.substring(0, 112), "", "9000") };
		expectId(30, list);
		// With retry on the list goes through, and the direct read then checks that all 256 bytes
		// arrived.
		ota.producePackedAPDUs(list, true);
		reader.produceAPDU("00B00000", 0, "", 0, data.toString() + data + data.substring(0, 112), "9000");
	}
}
