/*
 * Records two commands sent through a BufferedApduListener to a powered reader and checks that
 * each recorded container carries the data the card actually returned as its expected response:
 * the full FCP for the select with Le 0, and the first four ICCID bytes for the read with Le 4.
 */
package it.incard.jside.ascom.listeners.pipe.security;

import static org.junit.Assert.assertEquals;

import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.listeners.outputter.ReaderListenerTest;

import org.junit.Test;

public class BufferedApduListenerTest {

	@Test
	public void recordsTheCommandsWithTheAnswersOfTheNextListener() throws ApduException {
		BufferedApduListener recorder = new BufferedApduListener(ReaderListenerTest.poweredReader());
		recorder.produceAPDU(new ApduContainer("00A40000", "2FE2", 0, "9000"));
		recorder.produceAPDU(new ApduContainer("00B00000", "", 4, "9000"));
		ApduContainer[] recorded = recorder.getBufferAsApduContainerArray();
		assertEquals(2, recorded.length);
		assertEquals("620883022FE28002000A", recorded[0].getExpectedResponse());
		assertEquals("98940010", recorded[1].getExpectedResponse());
	}
}
