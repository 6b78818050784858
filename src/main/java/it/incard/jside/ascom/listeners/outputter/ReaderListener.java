/*
 * Drives a smart card reader through the native layer. The constructor lists the readers, select
 * picks one, and produceReset connects to the card or resets it, then reads its ATR. produceAPDU
 * encodes each command into cmdbuf and transmits it. On T=0 it can chain GET RESPONSE or resend
 * the command with a corrected length, depending on the automation flags. Every exchange stores
 * lastResponse and lastStatus, which the check methods compare against the expected data and
 * status words. Calls must follow the order select, produceReset, commands; produceOff, unselect
 * and close drop the connection handle.
 */
package it.incard.jside.ascom.listeners.outputter;

import it.incard.jside.ascom.SelectableInterface;
import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.exceptions.ApduMismatchException;
import it.incard.jside.ascom.exceptions.ApduReaderException;
import it.incard.jside.ascom.listeners.GenericApduListener;
import it.incard.jside.ascom.swmap.SwMap;
import it.incard.jside.inutil.HexUtils;
import it.incard.jside.nativelayer.JsideNativeLayer;

import java.util.Arrays;
import java.util.Vector;

public class ReaderListener extends GenericApduListener implements SelectableInterface {

	/**
	 * Readers reported by the native layer; an empty array means none was found, and "*" in select
	 * resolves to the first entry.
	 */
	protected String[] readers = new String[0];
	protected String readerName = null;
	/**
	 * Zero means no card connection; otherwise it holds the non-negative value returned by
	 * connect, and produceOff clears it.
	 */
	private int handle = 0;
	/**
	 * -1 means the reset protocol comes from resetProt; otherwise 1 is T=0, 2 is T=1 and 3 is any,
	 * set by control command 01xx.
	 */
	private int preferredProtocol = -1;
	
	/**
	 * Sized for a 4-byte header, a 3-byte extended Lc, 65535 data bytes and a 2-byte extended Le:
	 * 4+3+65535+2 = 65544.
	 */
	private byte cmdbuf[] = new byte[65544];
	/**
	 * Room for 65536 response bytes plus the two status bytes.
	 */
	private byte resbuf[] = new byte[65538];
	/**
	 * Holds one T=0 exchange: at most 256 data bytes plus SW1 SW2.
	 */
	private byte T0respBuffer[] = new byte[258];
	private byte lastResponse[];
	private byte lastStatus[];
	private boolean forceExtended = false;

	/**
	 * These flags choose which T=0 status words make produceAPDU send a follow-up command; 61xx
	 * and 9Fxx are handled by default.
	 */
	private boolean manage9Fxx = true;
	private boolean manage9Exx = false;
	private boolean manage61xx = true;
	private boolean manage62xx = false;
	private boolean manage63xx = false;
	private boolean manage6Cxx = false;

	/**
	 * Fixed reply returned by control command 00.
	 */
	public static final String CTL_RESPONSE_TYPE = "50435343";
	
	// create
	public ReaderListener() throws ApduException {
		try {
            new JsideNativeLayer();
			readers = new String[0];
			readers = JsideNativeLayer.listReaders(null);
		}
		catch (Throwable t) {
			// Any Throwable, including native loading failures, is wrapped with the script line
			// range.
			throw new ApduReaderException("Reader error, " + t.getMessage() + ". " + getLines()+".");
		}
	}
	/**
	 * When the flag is true, readers are listed with listReadersMicropross instead of listReaders.
	 */
	public ReaderListener(boolean micropross) throws ApduException {
		try {
			readers = new String[0];
			if (micropross) {
				readers = JsideNativeLayer.listReadersMicropross(null);
			}
			else {
				readers = JsideNativeLayer.listReaders(null);
			}
		}
		catch (Throwable t) {
			throw new ApduReaderException("Reader error, " + t.getMessage() + ". " + getLines()+".");
		}
	}

	public void setT0Automations(boolean manage9Fxx, boolean manage9Exx, boolean manage61xx, boolean manage62xx, boolean manage63xx, boolean manage6Cxx) {
		this.manage9Fxx = manage9Fxx;
		this.manage9Exx = manage9Exx;
		this.manage61xx = manage61xx;
		this.manage62xx = manage62xx;
		this.manage63xx = manage63xx;
		this.manage6Cxx = manage6Cxx;

	}

	/**
	 * Negative native return codes are errors; zero and positive values (handles, lengths, states)
	 * pass through.
	 */
	private void readerError(int rv) throws ApduReaderException {
		if (rv < 0) {
			throw new ApduReaderException(rv, getLines());
		}
	}
	private void checkSelected() throws ApduReaderException {
		if (readerName == null) {
			throw new ApduReaderException("Reader not selected." + getLines());
		}		
	}
	private void checkPowered() throws ApduReaderException {
		if (handle == 0) {
			throw new ApduReaderException("Unpowered card." + getLines());
		}
	}
	public void select(String readerName) throws ApduException 
	{
		checkClosed();
		if (readerName.compareTo("*") == 0) {
			if (readers.length == 0) {
				throw new ApduReaderException("Cannot find a smart card reader." + getLines());				
			}
			// Unselecting first disconnects any card still connected on the previously selected
			// reader.
			unselect();
			this.readerName = readers[0];
			return;
		}
		for (int i=0; i<readers.length; i++) {
			// The match ignores case, but the caller's spelling is stored as readerName.
			if (readers[i].compareToIgnoreCase(readerName) == 0) {
				unselect();
				this.readerName = readerName;
				return;				
			}
		}
		throw new ApduReaderException("The specified reader name (" + readerName + ") is not recognized." + getLines());		
	}
	public void unselect() throws ApduException {
		checkClosed();
		produceOff();
		readerName = null;
	}
	public String getReaderName() {
		return readerName;
	}
	public boolean selected() throws ApduException 
	{
		checkClosed();
		return (readerName == null) ? false : true;
	}
	public String[] getAmicableNames() throws ApduException 
	{
		checkClosed();
		return readers;
	}
	public boolean isCardInserted(String readerName) throws ApduException 
	{
		checkClosed();
		if (readerName.compareTo("*") == 0) {
			if (readers.length == 0) {
				throw new ApduReaderException("Cannot find a smart card reader." + getLines());				
			}
			// Only the local parameter changes; the current selection stays as it was.
			readerName = readers[0];
		}
		int rv = JsideNativeLayer.isCardInserted(readerName);
		readerError(rv);
		// 2 = card present
		return (rv == 2) ? true : false;
	}
	public int queryReaderType() {
		return 2;
	}
	
	public void produceReset(String atrPattern) throws ApduException {
		super.produceReset(atrPattern);
		checkSelected();
		// Example: after control command 0101, preferredProtocol is 1, so T=0 is requested
		// whatever resetProt says.
		int dwPreferredProtocol = (preferredProtocol != -1) ? preferredProtocol : resetProt;
		if ( handle == 0) {
			// Card presence is checked before connecting, so a missing card gives a specific
			// message.
			if (isCardInserted(readerName)) {
				int rv = JsideNativeLayer.connect(readerName, dwPreferredProtocol, 1);
				readerError(rv);
				handle = rv;		
			}
			else {
				throw new ApduReaderException("Reader error, card not present in '" + readerName + "'." + getLines());
			}
		}
		else {
			// An existing connection is reset rather than reopened, with resetType 1 passed as the
			// boolean flag.
			int rv = JsideNativeLayer.reset(handle, dwPreferredProtocol,(resetType == 1),2);
			readerError(rv);
		}
		// protocol codes: 1 = T=0, 2 = T=1, 3 = any
		if (dwPreferredProtocol != 3) {
			// With protocol 3 any protocol is accepted; otherwise the negotiated protocol must
			// equal the requested one.
			if (dwPreferredProtocol != JsideNativeLayer.getProtocol(handle)) {
				String protoName = (dwPreferredProtocol == 1) ? "T=0" : "T=1";
				throw new ApduReaderException("Reader error, protocol " + protoName + " not supported." + getLines());		
			}
		}
		// 590595 = ATR string attribute
		int rv = JsideNativeLayer.getAttrib(handle, 590595, resbuf);
		readerError(rv);
		lastResponse = new byte[rv];
		System.arraycopy(resbuf, 0, lastResponse, 0, rv);
		if (atrPattern != null && atrPattern.length() > 0) {
			if (HexUtils.matchData(lastResponse,atrPattern) == false) {
				throw new ApduMismatchException(2, atrPattern, lastResponse,getLines());
			}
		}
		// A reset reports status 9000, so later status checks see success.
		lastStatus =  new byte[2];
		lastStatus[0] = (byte)0x90;
		lastStatus[1] = 0x00;
	}
	// forza l'invio di Apdu in formato extended
	public void setForceExtended(boolean forceExtended) {
		this.forceExtended = forceExtended;
	}
	protected void produceAPDU() throws ApduException 
	{
		
		// Marker bytes overwrite data left from a previous exchange in both buffers.
		Arrays.fill(cmdbuf, (byte)0xa5);
		Arrays.fill(resbuf, (byte)0x5a);
		int ll = 4, rv, sw1, sw2;
		// A negative le means no Le field. Tc4 marks Le without data, Tc3 data without Le, Tc5T1
		// both; when none is true, only the header is sent.
		boolean Tc4 = ((le >= 0) && (lc == 0)) ? true : false;
		boolean Tc3 = ((le < 0) && (lc > 0)) ? true : false;
		boolean Tc5T1 = ((le >= 0) && (lc > 0)) ? true : false;
		boolean T0 = (JsideNativeLayer.getProtocol(handle) == 1) ? true : false;
		// Extended encoding is used when forced, when lc exceeds 255 or when le exceeds 256; for
		// example lc=300 gives extended.
		boolean extended = (forceExtended == false) && (lc <= 255) && (le <= 256) ? false : true;
		// Ne is 0 when there is no Le. A short le of 0 means 256, sent as byte 0x00. An extended
		// le of 0 outside T=0 stays 0, which encodes as two zero bytes.
		int Ne = ((T0 == false) && (le == 0) && extended == true) ? le : (le < 0) ? 0 : (le == 0) ? 256 : le;

		if (extended && T0) {
			throw new ApduReaderException("Reader error, extended Apdu not supported on T=0." + getLines());
		}
		checkSelected();
		checkPowered();

		// The header hex string supplies CLA INS P1 P2.
		System.arraycopy(HexUtils.hexStringToByteArray(header), 0, cmdbuf, 0, 4);
		if (Tc3 || Tc5T1) {
			// Extended Lc is 00 followed by two length bytes; for example lc=300 encodes as 00 01
			// 2C.
			if (extended == true) {
				cmdbuf[ll++] = 0;
				cmdbuf[ll++] = (byte)((lc >> 8) & 0xff); 
			}
			cmdbuf[ll++] = (byte)(lc);

			System.arraycopy(HexUtils.hexStringToByteArray(commandData), 0, cmdbuf, ll, lc);
			ll += lc;

		}
		// On T=0, Le is appended only when there is no data; a command with data gets its response
		// through GET RESPONSE instead. Other protocols append Le whenever one is expected.
		if ((T0 && Tc4) || (T0 == false && (Tc4 || Tc5T1))) {
			if (extended == true) {
				// An extended Le needs its own leading 00 only when no extended Lc already
				// supplied it.
				if (lc == 0) {
					cmdbuf[ll++] = 0;
				}
				cmdbuf[ll++] = (byte)((Ne >> 8) & 0xff); 
			}
			cmdbuf[ll++] = (byte)(Ne);
		}	
		int rl = 0;
		// T=0 commands that expect data are sent here and then followed up in a loop until Ne
		// bytes arrive or no automation applies.
		if (T0 && (Tc4  || Tc5T1)) {
			Arrays.fill(T0respBuffer, (byte)0xcd);
			rv = JsideNativeLayer.transmit(handle, ll, cmdbuf, T0respBuffer);
			readerError(rv);
			if(rv < 2)
			{
				throw new ApduReaderException("Wrong response length (" + rv + ") from transmit()." + getLines());
			}
			if (rv > 2) {
				System.arraycopy(T0respBuffer, 0, resbuf, rl, rv - 2);
				rl += rv - 2;
			}
			// A 62xx or 63xx warning is saved here so it can be reported instead of the final
			// 9000.
			int savedSw1 = -1, savedSw2 = -1;
			for (;;) {
				sw1 = T0respBuffer[rv-2] & 0xff;
				sw2 = T0respBuffer[rv-1] & 0xff;
				if (rl == Ne) break;
				// A handled warning is treated as 61 00, so the follow-up is a GET RESPONSE asking
				// for 256 bytes.
				if ((manage62xx && sw1 == 0x62) || (manage63xx && sw1 == 0x63)) {
					savedSw1 = sw1;
					savedSw2 = sw2;
					sw1 = 0x61;
					sw2 = 0;
				}
				if ((manage61xx && sw1 == 0x61) || (manage9Fxx && sw1 == 0x9f) || (manage9Exx && sw1 == 0x9e)) {
					// cmdbuf is rewritten in place as GET RESPONSE while CLA is kept. For example,
					// 61 10 sends xx C0 00 00 10 to fetch 16 bytes.
					cmdbuf[1] = (byte)0xc0;
					cmdbuf[2] = (byte)0x00;
					cmdbuf[3] = (byte)0x00;
					cmdbuf[4] = (byte)sw2;
				}
				else if (manage6Cxx && sw1 == 0x6c) {
						// Only P3 changes, so the five header bytes currently in cmdbuf are resent
						// with the length the card asked for.
						cmdbuf[4] = (byte)sw2;
				}
				else break;
				Arrays.fill(T0respBuffer, (byte)0xcd);
				// Only the 5-byte header is sent; command data is never resent.
				rv = JsideNativeLayer.transmit(handle, 5, cmdbuf, T0respBuffer);
				readerError(rv);
				if(rv < 2) {
					throw new ApduReaderException("Wrong response length (" + rv + ") from transmit()." + getLines());
				}
				if (rv > 2) {
					// The chained T=0 total may not exceed 256 bytes or Ne, so resbuf never
					// receives more than the requested length.
					if (rl + (rv - 2) > 256) {
						throw new ApduReaderException("Total response length (" + (rl+(rv-2)) + ") greater than 256" + getLines());
					}
					if (rl + (rv - 2) > Ne) {
						throw new ApduReaderException("Total response length (" + (rl+(rv-2)) + ") greater than Ne (" + Ne + ")." + getLines());
					}
					System.arraycopy(T0respBuffer, 0, resbuf, rl, rv - 2);
					rl += rv - 2;
				}
			}
			// The saved warning replaces a final 9000 or 91xx, so the caller still sees the
			// warning.
			if (savedSw1 >= 0 && ((sw1 == 0x90 && sw2 == 0x00) || (sw1 == 0x91))) {
				sw1 = savedSw1;
				sw2 = savedSw2;
			}
			if (rl > Ne) {
				rl = Ne;
			}
		}
		else {
			// Single exchange for every other case; the last two returned bytes are SW1 SW2.
			rv = JsideNativeLayer.transmit(handle, ll, cmdbuf, resbuf);
			readerError(rv);
			if(rv < 2)
			{
				throw new ApduReaderException("Wrong response length (" + rv + ") from transmit()." + getLines());
			}
			rl = rv - 2;
			sw1 = resbuf[rv-2] & 0xff;
			sw2 = resbuf[rv-1] & 0xff;
		}
		// Results are copied into new arrays, so the next buffer fill leaves them unchanged.
		lastResponse = new byte[rl];
		System.arraycopy(resbuf, 0, lastResponse, 0, rl);
		lastStatus = new byte[2];
		lastStatus[0] = (byte)sw1;
		lastStatus[1] = (byte)sw2;
		// Status is checked before data, so a status mismatch is reported first.
		checkExpectedStatus(toVector(expectedStatus));
		checkExpectedData(expectedData);
	}

	public void checkExpectedData(Vector<String> expectedData) throws ApduException {
		checkExpectedData(expectedData, lastResponse,lastStatus, getCommand(),getLines());
	}
	public void checkExpectedStatus(Vector<String> expectedStatus) throws ApduException {
		checkExpectedStatus(expectedStatus,lastStatus, getCommand(),getLines());
	}

	protected String getCheckDescritpion() {
		return getCheckDescritpion(getCommand(),lastStatus);
	}

	/**
	 * A non-null result from checkExpected is treated as a mismatch and becomes the expected value
	 * in the exception.
	 */
	public static void checkExpectedData(Vector<String> expectedData, byte[] lastResponse, byte[] lastStatus,
			ApduContainer command, String suffix)
	throws ApduException {
		String expectedResponse = checkExpected(expectedData,lastResponse);
		if (expectedResponse != null) {
			String description = getCheckDescritpion(command,lastStatus);
			if (suffix != null) {
				description = description + "." + suffix;
			}
			throw new ApduMismatchException(1, expectedResponse,lastResponse, description);
		}
	}
	public static void checkExpectedStatus(Vector<String> expectedStatus, byte[] lastStatus, ApduContainer command,
			String suffix)
	throws ApduException {
		String expectedStatusWord = checkExpected(expectedStatus,lastStatus);
		if (expectedStatusWord != null) {
			String description = getCheckDescritpion(command,lastStatus);
			if (suffix != null) {
				description = description + "." + suffix;
			}
			throw new ApduMismatchException(0, expectedStatusWord,lastStatus, description);
		}
	}

	public static String getCheckDescritpion(ApduContainer command, byte[] lastStatus) {
		String cmdComment = null;
		if (command != null) {
			cmdComment = command.getComment();
		}
		String cmdHeader = null;
		if (command != null) {
			cmdHeader = command.getHeader();
		}
		// The status word description comes from SwMap, looked up by command and hex status.
		SwMap sm = new SwMap();        
		String failDesc = sm.getDescription(command,HexUtils.byteArrayToHexString(lastStatus));
		String description = null;
		if (cmdComment != null && cmdHeader != null) {
			description = cmdComment + " command [header: " + cmdHeader + "]";
		}
		else if (cmdHeader != null) { 
			description = " APDU command [header: " + cmdHeader + "]";
		}
		description = description + " - " + failDesc;
		return description;

	}
	/**
	 * Calling this repeatedly is harmless: a zero handle skips the disconnect.
	 */
	public void produceOff() throws ApduException {
		checkClosed();
		if (handle != 0) {
			JsideNativeLayer.disconnect(handle);
			handle = 0;
		}
	}
	
	/**
	 * Handles control commands. 00 returns CTL_RESPONSE_TYPE. 01xx sets the reset protocol and
	 * returns 00, or 01 for an unknown type; for example 0102 selects T=1. 02 returns the current
	 * protocol as one byte.
	 */
	public void produceCommand(String command, String expectedResponse) throws ApduException {
		super.produceCommand(command, toVector(expectedResponse));
		if (command.compareToIgnoreCase("00") == 0) {
			lastResponse = HexUtils.hexStringToByteArray(CTL_RESPONSE_TYPE);
		}
		else if (command.toUpperCase().startsWith("01")) {
			if (command.length() != 4) {
				throw new ApduReaderException("Unsupported control operation." + getLines());				
			}
			String typeString = command.substring(2);
			lastResponse = HexUtils.hexStringToByteArray("00");
			if (typeString.compareToIgnoreCase("00") == 0) {
				// The new protocol takes effect at the next produceReset, not immediately.
				preferredProtocol = 3;
			}
			else if (typeString.compareToIgnoreCase("01") == 0) {
				preferredProtocol = 1;
			}
			else if (typeString.compareToIgnoreCase("02") == 0) {
				preferredProtocol = 2;
			}
			else {
				lastResponse = HexUtils.hexStringToByteArray("01");
			}
		}
		else if (command.compareToIgnoreCase("02") != 0) {
            throw new ApduReaderException("Unsupported control operation." + getLines());
        }
        else {
            checkSelected();
            checkPowered();
            lastResponse = new byte[1];
			lastResponse[0] = (byte)JsideNativeLayer.getProtocol(handle);
		}
		if (expectedResponse != null && expectedResponse.length() > 0) {
			if (HexUtils.matchData(lastResponse,expectedResponse) == false) {
				throw new ApduMismatchException(3, expectedResponse,lastResponse,getLines());
			}
		}
		// Control commands always report status 9000.
		lastStatus =  new byte[2];
		lastStatus[0] = (byte)0x90;
		lastStatus[1] = 0x00;
	}
	/**
	 * Sends the hex string unchanged as a raw APDU, taking its length as half the hex length; for
	 * example "00A40000" is 4 bytes. T=0 is rejected.
	 */
	public void produceCommand(String command, Vector<String> expectedStatus) throws ApduException {
		boolean T0 = (JsideNativeLayer.getProtocol(handle) == 1) ? true : false;
		int lc = command.length() / 2;
		int rl = 0;
		int rv=0,sw1,sw2;
		if (T0) {
			throw new RuntimeException("produceCommand NOT implemented in T0");
		}		
		Arrays.fill(cmdbuf, (byte)0xa5);
		Arrays.fill(resbuf, (byte)0x5a);
		System.arraycopy(HexUtils.hexStringToByteArray(command), 0, cmdbuf, 0, lc);
		rv = JsideNativeLayer.transmit(handle, lc, cmdbuf, resbuf);
		readerError(rv);
		rl = rv - 2;
		sw1 = resbuf[rv-2] & 0xff;
		sw2 = resbuf[rv-1] & 0xff;
		lastResponse = new byte[rl];
		System.arraycopy(resbuf, 0, lastResponse, 0, rl);
		lastStatus = new byte[2];
		lastStatus[0] = (byte)sw1;
		lastStatus[1] = (byte)sw2;
		checkExpectedStatus(expectedStatus);
	}

	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getLastResponse() throws ApduException 
	{
		checkClosed();
		checkSelected();
		return lastResponse;
	}
	public byte[] getLastStatus() throws ApduException 
	{
		checkClosed();
		checkSelected();
		return lastStatus;
	}
	/**
	 * Disconnect errors are ignored so that super.close still runs.
	 */
	public void close() {
		try {
			produceOff();
		}
		catch (ApduException e) {
		}
		super.close();
	}
	protected void finalize() {
		try {
			close();
		}
		catch (Exception e) {
		}
	}
	protected String getLines() {
		String line = "";
		String lines = null;
		if (line1 != -1 && line2 != -1) {
			if (line1 + 1 == line2) 
				lines = "line " + line2; 
			else
				lines = "lines " + (line1 + 1) + "-" + line2;
			line = " Script " + lines + ".";
		}
		return line;	
	}
}
