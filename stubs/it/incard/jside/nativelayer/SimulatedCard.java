/*
 * STAND-IN: a simulated smart card, not a device. The stand-in readers of this folder hold one
 * each. Every answer is computed from the command: a few transparent files (SELECT, READ BINARY,
 * UPDATE BINARY), T=0 or T=1 transport (61xx/9Fxx then GET RESPONSE, 6Cxx for a wrong T=0 Le), a
 * proactive session opened by TERMINAL PROFILE (91xx, FETCH, TERMINAL RESPONSE; while a command
 * waits, other commands end with 91xx instead of 9000), and 03.48 command packets carried by
 * ENVELOPE, answered with a response packet.
 */
package it.incard.jside.nativelayer;

import it.incard.jside.ascom.containers.BerTlvContainer;
import it.incard.jside.ascom.containers.TlvContainer;
import it.incard.jside.inutil.BERTLVParser;
import it.incard.jside.inutil.HexUtils;
import it.incard.jside.inutil.TLVParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

class SimulatedCard {

	/**
	 * TS 3B, T0 84 (TD1, four historical bytes), TD1 80 (T=0, TD2), TD2 01 (T=1), "SIM1", TCK.
	 */
	static final String ATR = "3B84800153494D3163";

	/**
	 * Contents in hex by file id; a DF has none.
	 */
	private Map<String, String> files = new HashMap<String, String>();
	private String currentFile = "3F00";
	private boolean t0 = true;
	/**
	 * Response data waiting for GET RESPONSE.
	 */
	private String pending = "";
	/**
	 * Proactive commands waiting for their terminal response; the first is the one to FETCH.
	 */
	private Vector<String> proactive = new Vector<String>();
	private long lastCounter = 0;

	SimulatedCard() {
		files.put("3F00", null);
		files.put("2FE2", "98940010325476981032");
		files.put("6F3A", repeat("FF", 256));
	}

	/**
	 * Resets the session and returns the ATR; the files and the 03.48 counter stay.
	 */
	byte[] reset(boolean t0) {
		this.t0 = t0;
		currentFile = "3F00";
		pending = "";
		proactive.clear();
		return HexUtils.hexStringToByteArray(ATR);
	}

	boolean isT0() {
		return t0;
	}

	byte[] transmit(byte[] apdu) {
		return HexUtils.hexStringToByteArray(transmit(HexUtils.byteArrayToHexString(apdu), t0));
	}

	/**
	 * Reads Lc, data and Le of an ISO 7816 command (short or extended), runs it and returns the
	 * response data and status as the protocol delivers them.
	 */
	private String transmit(String apdu, boolean t0) {
		int n = apdu.length() / 2, ne = -1;
		if (n < 4) return "6700";
		int p3 = (n > 4) ? octet(apdu, 4) : 0;
		String data = "";
		if (n == 5) {
			ne = (p3 == 0) ? 256 : p3;
		} else if (n == 7 && p3 == 0) {
			ne = Integer.parseInt(apdu.substring(10, 14), 16);
			ne = (ne == 0) ? 65536 : ne;
		} else if (n > 5) {
			boolean extended = (p3 == 0);
			int start = extended ? 7 : 5;
			int lc = extended ? Integer.parseInt(apdu.substring(10, 14), 16) : p3;
			data = apdu.substring(2 * start, 2 * (start + lc));
			String le = apdu.substring(2 * (start + lc));
			if (le.length() > 0) ne = Integer.parseInt(le, 16);
			if (ne == 0) ne = extended ? 65536 : 256;
		}
		String answer = execute(apdu.substring(0, 8).toUpperCase(), data.toUpperCase(), ne);
		if (answer.endsWith("9000") && !apdu.substring(2, 4).equals("12")) answer = answer.substring(0, answer.length() - 4) + proactiveStatus();
		int len = answer.length() / 2 - 2;
		if (len == 0) return answer;
		String out = answer.substring(0, 2 * len);
		if (ne == -1 || (t0 && data.length() > 0)) {
			if (!t0) return answer.substring(2 * len);
			pending = out;
			return (apdu.startsWith("A0") ? "9F" : "61") + HexUtils.byte2String(len);
		}
		if (ne < len) {
			pending = out.substring(2 * ne);
			return out.substring(0, 2 * ne) + "61" + HexUtils.byte2String(len - ne);
		}
		if (t0 && ne != len && ne != 256) {
			pending = out;
			return "6C" + HexUtils.byte2String(len);
		}
		return answer;
	}

	/**
	 * Returns all the response data of the command followed by its status word.
	 */
	private String execute(String header, String data, int ne) {
		String ins = header.substring(2, 4);
		int offset = 2 * Integer.parseInt(header.substring(4, 8), 16);
		if (ins.equals("A4")) {
			if (!files.containsKey(data)) return "6A82";
			currentFile = data;
			String size = (files.get(data) == null) ? "" : "8002" + String.format("%04X", files.get(data).length() / 2);
			return header.endsWith("0C") ? "9000" : BerTlvContainer.build(HexUtils.hexStringToByte("62"), "8302" + data + size) + "9000";
		}
		if (ins.equals("B0") || ins.equals("D6")) {
			String file = files.get(currentFile);
			if (file == null) return "6986";
			if (offset > file.length()) return "6B00";
			if (ins.equals("B0")) {
				int end = (ne < 0) ? file.length() : Math.min(file.length(), offset + 2 * ne);
				return file.substring(offset, end) + "9000";
			}
			if (offset + data.length() > file.length()) return "6700";
			files.put(currentFile, file.substring(0, offset) + data + file.substring(offset + data.length()));
			return "9000";
		}
		if (ins.equals("C0")) {
			String out = pending;
			pending = "";
			return (out.length() == 0) ? "6985" : out + "9000";
		}
		if (ins.equals("10")) {
			proactive.clear();
			proactive.add(proactiveCommand(1, "21", "02", "Welcome"));
			proactive.add(proactiveCommand(2, "23", "82", "Enter code"));
			return proactiveStatus();
		}
		if (ins.equals("12")) {
			return proactive.isEmpty() ? "6985" : proactive.get(0) + "9000";
		}
		if (ins.equals("14")) {
			return terminalResponse(data);
		}
		if (ins.equals("C2")) {
			return runPacket(data);
		}
		return "6D00";
	}

	/**
	 * D0 template: command details 81 03 number type 00, device identities 82 02 81 destination,
	 * text string 8D with 8-bit data.
	 */
	private String proactiveCommand(int number, String type, String destination, String text) {
		String body = "8103" + HexUtils.byte2String(number) + type + "00" + "820281" + destination
				+ TlvContainer.build(HexUtils.hexStringToByte("8D"), "04" + HexUtils.byteArrayToHexString(text.getBytes()));
		return BerTlvContainer.build(HexUtils.hexStringToByte("D0"), body);
	}

	private String proactiveStatus() {
		return proactive.isEmpty() ? "9000" : "91" + HexUtils.byte2String(proactive.get(0).length() / 2);
	}

	/**
	 * The terminal response must repeat the command details of the fetched command (the
	 * comprehension bit aside); result 10 (terminated by the user) ends the session.
	 */
	private String terminalResponse(String data) {
		if (proactive.isEmpty()) return "6985";
		String details = BERTLVParser.getTLVs(proactive.get(0)).get(0);
		if (data.length() < 10 || !data.substring(2, 10).equals(details.substring(2))) return "6A80";
		String result = TLVParser.getTagValue("83", data);
		if (result == null) return "6A80";
		if (result.startsWith("10")) proactive.clear();
		else proactive.remove(0);
		return proactiveStatus();
	}

	/**
	 * Runs a command packet CPL(2) CHL(1) SPI(2) KIc KID TAR(3) CNTR(5) PCNTR(1) + commands and
	 * answers RPL(2) RHL(1) TAR(3) CNTR(5) PCNTR(1) RSC(1) + additional data. A counter not
	 * higher than the last one accepted gives RSC 02 and runs nothing.
	 */
	private String runPacket(String packet) {
		int chl = octet(packet, 2);
		long counter = Long.parseLong(packet.substring(20, 30), 16);
		String commands = packet.substring(6 + 2 * chl);
		String rsc = "02", additional = "";
		if (counter > lastCounter) {
			lastCounter = counter;
			rsc = "00";
			additional = (commands.startsWith("AA") || commands.startsWith("AE")) ? runExpanded(commands) : runCompact(commands);
		}
		String header = packet.substring(14, 30) + "00" + rsc;
		int rpl = 1 + header.length() / 2 + additional.length() / 2;
		return String.format("%04X", rpl) + HexUtils.byte2String(header.length() / 2) + header + additional + "9000";
	}

	/**
	 * Short commands back to back, run as on T=0: P3 is Le for READ BINARY, GET RESPONSE and
	 * FETCH, else Lc. Stops after a failing command; answers the count, the last status and data.
	 */
	private String runCompact(String list) {
		int count = 0;
		String last = "9000";
		for (int i = 0; i < list.length() && succeeded(last); count++) {
			String ins = list.substring(i + 2, i + 4);
			int length = 5 + (ins.matches("B0|C0|12") ? 0 : Integer.parseInt(list.substring(i + 8, i + 10), 16));
			last = transmit(list.substring(i, i + 2 * length), true);
			i += 2 * length;
		}
		return HexUtils.byte2String(count) + last.substring(last.length() - 4) + last.substring(0, last.length() - 4);
	}

	/**
	 * Commands in 22 TLVs of an AA or AE 80 ... 0000 template, run as on T=1; answers each in a 23
	 * TLV of an AB or AF 80 ... 0000 template after the count. Stops after a failing command.
	 */
	private String runExpanded(String template) {
		boolean definite = template.startsWith("AA");
		String list = definite ? BERTLVParser.getValue(template) : template.substring(4, template.length() - 4);
		StringBuffer responses = new StringBuffer();
		int count = 0;
		String last = "9000";
		for (String command : BERTLVParser.split(list)) {
			if (!succeeded(last)) break;
			last = transmit(BERTLVParser.getValue(command), false);
			responses.append(BerTlvContainer.build(HexUtils.hexStringToByte("23"), last));
			count++;
		}
		String body = TlvContainer.build(HexUtils.hexStringToByte("80"), HexUtils.byte2String(count)) + responses;
		return definite ? BerTlvContainer.build(HexUtils.hexStringToByte("AB"), body) : "AF80" + body + "0000";
	}

	private static boolean succeeded(String answer) {
		return answer.substring(answer.length() - 4, answer.length() - 2).matches("90|91|61|9F");
	}

	private static int octet(String hex, int index) {
		return Integer.parseInt(hex.substring(2 * index, 2 * index + 2), 16);
	}

	private static String repeat(String s, int n) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < n; i++) {
			out.append(s);
		}
		return out.toString();
	}
}
