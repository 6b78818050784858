/*
 * Captures what a ConsoleLoggerListener with prefix "> " prints and compares it line by line: a
 * reset with its ATR, a remark, and three APDUs, the last of which fails its data check.
 * System.out is swapped before each test and restored after it.
 */
package it.incard.jside.ascom.listeners.pipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.exceptions.ApduMismatchException;
import it.incard.jside.ascom.listeners.outputter.ReaderListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConsoleLoggerListenerTest {

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final PrintStream console = System.out;

	@Before
	public void capture() {
		// Autoflush, so all output is in the buffer before the comparison.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void release() {
		System.setOut(console);
	}

	@Test
	public void printsEachOperationAndRethrowsErrors() throws ApduException {
		ReaderListener reader = new ReaderListener();
		reader.select("*");
		ConsoleLoggerListener logger = new ConsoleLoggerListener(reader, "> ");
		logger.produceReset("3B84800153494D3163");
		logger.produceRemark("read the ICCID");
		// Null and empty expected data both print no expRes field, and Le -1 prints no le field.
		logger.produceAPDU("00A4000C", 2, "2FE2", -1, null, "9000");
		logger.produceAPDU("00B00000", 0, "", 10, "", "9000");
		try {
			// The card returns 9894, not 0000; the response and status are still printed before
			// the mismatch is rethrown.
			logger.produceAPDU("00B00000", 0, "", 2, "0000", "9000");
			fail("wrong data accepted");
		} catch (ApduMismatchException e) {
		}
		// %n gives the platform line separator that the PrintStream uses.
		assertEquals(String.format("> RESET '3B84800153494D3163'%n"
				+ ">   ATR: '3B84800153494D3163'%n"
				+ "> # read the ICCID%n"
				+ "> APDU 00A4000C lc: 02 cmdData: 2FE2 expStatus: 9000%n"
				+ ">   Response: ''%n>   Status:   '9000'%n"
				+ "> APDU 00B00000 lc: 00 cmdData:  le: 0A expStatus: 9000%n"
				+ ">   Response: '98940010325476981032'%n>   Status:   '9000'%n"
				+ "> APDU 00B00000 lc: 00 cmdData:  le: 02 expRes: 0000 expStatus: 9000%n"
				+ ">   Response: '9894'%n>   Status:   '9000'%n"), printed.toString());
	}
}
