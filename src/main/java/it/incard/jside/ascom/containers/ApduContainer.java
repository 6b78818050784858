/*
 * One scripted card command with its expectations: header, data, Le (-1 when absent), the
 * alternative expected response data and the alternative expected status words (patterns where
 * '?' matches any hex digit), plus a comment, a context and the extended-format flag.
 */
package it.incard.jside.ascom.containers;

import it.incard.jside.ascom.listeners.GenericApduListener;
import it.incard.jside.inutil.HexUtils;

import java.util.Vector;

public class ApduContainer {

	private String header;
	private String data;
	private int expectedLength = -1;
	private Vector<String> expectedData = new Vector<String>();
	private Vector<String> expectedStatus = new Vector<String>();
	private String comment;
	private String context;
	private boolean forceExtFormat = false;

	public ApduContainer(String header, String data) {
		this.header = header;
		this.data = (data == null) ? "" : data;
	}

	/**
	 * Le is the length of the expected data, or -1 when none is expected.
	 */
	public ApduContainer(String header, String data, String expectedData, String expectedStatus) {
		this(header, data, (expectedData == null || expectedData.length() == 0) ? -1 : expectedData.length() / 2,
				expectedData, expectedStatus, false);
	}

	public ApduContainer(String header, String data, int le, String expectedStatus) {
		this(header, data, le, "", expectedStatus, false);
	}

	/**
	 * expectedStatus may join several 4-character alternatives, e.g. "90006100".
	 */
	public ApduContainer(String header, String data, int le, String expectedResponse, String expectedStatus, boolean forceExtFormat) {
		this(header, data);
		this.expectedLength = le;
		setExpectedData(expectedResponse);
		setExpectedStatus(GenericApduListener.toVector(expectedStatus));
		this.forceExtFormat = forceExtFormat;
	}

	public String getHeader() {
		return header;
	}

	public String getData() {
		return data;
	}

	/**
	 * Number of data bytes (Lc).
	 */
	public int length() {
		return data.length() / 2;
	}

	public int getDataLength() {
		return length();
	}

	public int getExpectedResponseLength() {
		return expectedLength;
	}

	public void setExpectedLength(int le) {
		this.expectedLength = le;
	}

	/**
	 * The first expected data pattern, or null when none was given.
	 */
	public String getExpectedResponse() {
		return expectedData.isEmpty() ? null : expectedData.get(0);
	}

	public Vector<String> getAllExpectedData() {
		return expectedData;
	}

	public String getAllExpectedDataAsString() {
		return join(expectedData);
	}

	/**
	 * Replaces the expected data with this one pattern; null is kept as "".
	 */
	public void setExpectedData(String expectedData) {
		this.expectedData = new Vector<String>();
		this.expectedData.add((expectedData == null) ? "" : expectedData);
	}

	/**
	 * The alternatives joined, or "????" when there is none.
	 */
	public String getExpectedStatus() {
		return expectedStatus.isEmpty() ? "????" : join(expectedStatus);
	}

	public Vector<String> getAllExpectedStatus() {
		return expectedStatus;
	}

	public void setExpectedStatus(Vector<String> expectedStatus) {
		this.expectedStatus = (expectedStatus == null) ? new Vector<String>() : expectedStatus;
	}

	public void addExpectedStatus(String status) {
		expectedStatus.add(status);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public boolean hasContext() {
		return context != null;
	}

	public boolean getForceExtFormat() {
		return forceExtFormat;
	}

	public void setForceExtFormat(boolean forceExtFormat) {
		this.forceExtFormat = forceExtFormat;
	}

	/**
	 * The ISO 7816 encoding in hex: header, Lc and data when there is data, Le when there is one.
	 * The extended form (Lc 00 xx xx, Le xx xx with a leading 00 when there is no Lc) is used
	 * when forced, when Lc exceeds 255 or when Le exceeds 256.
	 */
	public String encode() {
		int lc = length();
		boolean extended = forceExtFormat || lc > 255 || expectedLength > 256;
		StringBuffer apdu = new StringBuffer(header);
		if (lc > 0) {
			apdu.append(extended ? "00" + HexUtils.byte2String(lc >> 8) + HexUtils.byte2String(lc) : HexUtils.byte2String(lc));
			apdu.append(data);
		}
		if (expectedLength >= 0) {
			apdu.append(extended ? (lc > 0 ? "" : "00") + HexUtils.byte2String(expectedLength >> 8) : "");
			apdu.append(HexUtils.byte2String(expectedLength));
		}
		return apdu.toString().toUpperCase();
	}

	private static String join(Vector<String> patterns) {
		StringBuffer all = new StringBuffer();
		for (String pattern : patterns) {
			all.append(pattern);
		}
		return all.toString();
	}

	/**
	 * The command data in hex.
	 */
	public String toString() {
		return data;
	}
}
