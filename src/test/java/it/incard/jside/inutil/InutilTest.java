/*
 * Tests the ? wildcards of HexUtils.matchData and the TLV parsers on a proactive command whose
 * lengths need the 81 long form.
 */
package it.incard.jside.inutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InutilTest {

	@Test
	public void matchDataTakesQuestionMarksForAnyDigit() {
		byte[] data = { (byte) 0x90, 0x1F };
		// Each ? stands for one hex digit, and case does not matter.
		assertTrue(HexUtils.matchData(data, "9?1f"));
		assertTrue(HexUtils.matchData(data, "????"));
		assertFalse(HexUtils.matchData(data, "901E"));
		// Length must match exactly in both directions, and null data matches nothing.
		assertFalse(HexUtils.matchData(data, "90"));
		assertFalse(HexUtils.matchData(data, "901F??"));
		assertFalse(HexUtils.matchData(null, ""));
	}

	@Test
	public void parsersReadAProactiveCommandWithALongLength() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 130; i++) text.append("41");
		// D0 81 8F: one length byte follows, 0x8F = 143 = 5 + 4 + 3 + 131; the 8D value is 0x83 =
		// 131 bytes, 04 plus 130 of text.
		String command = "D0818F" + "0103012300" + "82028182" + "8D8183" + "04" + text;
		assertEquals(3, BERTLVParser.getTLVs(command).size());
		// The tag is 01 in the data; 81 finds it because the comprehension bit is ignored.
		assertEquals("012300", BERTLVParser.getTagValueIgnoreCompReq("81", command));
		assertEquals("04" + text, TLVParser.getTagValue("8D", BERTLVParser.getValue(command)));
		assertNull(TLVParser.getTagValue("83", BERTLVParser.getValue(command)));
	}
}
