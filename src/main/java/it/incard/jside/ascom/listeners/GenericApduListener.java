/*
 * Validates one scripted card command and stores it in uppercase in the protected fields, then
 * calls the protected produceAPDU() hook, which does nothing here and is meant to be overridden by
 * subclasses. The validation checks that the header is 4 hex bytes, that Lc matches the data
 * length, that Le is in range, and that the expected data and status patterns are well formed.
 * close() sets a flag, and the produce and get methods check it first, throwing
 * ApduClosedListenerException once the listener is closed. The static checkExpected and toVector
 * helpers let subclasses compare a response against alternative patterns.
 */
package it.incard.jside.ascom.listeners;

import it.incard.jside.ascom.ApduInterface;
import it.incard.jside.ascom.ApduInterfaceExt;
import it.incard.jside.ascom.containers.Apdu;
import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.exceptions.ApduClosedListenerException;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.inutil.HexUtils;

import java.util.Iterator;
import java.util.Vector;

public class GenericApduListener implements ApduInterface,ApduInterfaceExt {

	/**
	 * Set by produceAPDU(ApduContainer) before validation; when it is an Apdu, expected data is
	 * not checked against the Le-derived limit.
	 */
	protected ApduContainer command;
	
	protected int           lc;
	/**
	 * -1 means no Le field; 0 means the maximum short length; checked to lie in -1..65536.
	 */
	protected int           le;
	protected String        header;
	protected String        commandData;
	protected Vector<String> expectedData;
	/**
	 * Holds one or more 4-hex-character status patterns joined together; "????" when the caller
	 * gives none.
	 */
	protected String        expectedStatus;
    protected int	        resetProt = 3;
    protected int	        resetType = 2;
	/**
	 * Both stay -1 until setLines is called; subclasses put them in error messages only when both
	 * are set.
	 */
	protected int line1 = -1;
	protected int line2 = -1;


	protected boolean closed = false;
	
	public int queryReaderType() {
		return 1;
	}

	public void produceSpace() throws ApduException {
		checkClosed();
		return;
	}


	public void produceRemark(String comment) throws ApduException {
		checkClosed();
		return;
	}
	
	public void produceReset(String expected) throws ApduException {
		checkClosed();
		// Only checks that the expected pattern is well formed; this class has no answer to
		// compare it with.
		if(expected!=null && expected.length()>0) checkExpected(expected);
		return;
	}

	public void setResetParams(int resetProtocol, int resetType) {
		this.resetProt = resetProtocol;
		this.resetType = resetType;
	}

	public void setLines(int line1, int line2) {
		this.line1= line1;
		this.line2= line2;
	}

	
	public void produceReset() throws ApduException {
		produceReset(null);
	}

	
	public void produceOff() throws ApduException {
		checkClosed();
		return;
	}

	/*
	 * Alias per il metodo a singola risposta attesa
	 */
	public void produceAPDU(String header,int lc,String data,int le,String expectedItem,String expectedStatus) throws ApduException {
		// A null item is kept in the vector and skipped later by the empty check.
		Vector<String> expectedData = new Vector<String>();
		expectedData.add(expectedItem);
		produceAPDU(header,lc,data,le,expectedData,expectedStatus);
	}
	
	public void produceAPDU(String header,
							int lc,
							String commandData,
							int le,
							Vector<String> expectedData,
							String expectedStatus) throws ApduException {
		
		checkClosed();
		// 8 hex characters give the 4 header bytes CLA, INS, P1 and P2, which the getCLA..getP2
		// accessors slice out.
		if(header.length()!=8)throw new IllegalArgumentException("Header must be 4 bytes long");
		if(!HexUtils.isHexString(header)) throw new NumberFormatException(header+" not a hexadecimal string");
		this.header=header.toUpperCase();
		
		if(lc<0) throw new IllegalArgumentException("Invalid commandData lenght");
		if(!HexUtils.isHexString(commandData)) throw new NumberFormatException(commandData+" not a hexadecimal string");
		// For example "A0B1C2" needs lc 3.
		if(lc!=commandData.length()/2) throw new IllegalArgumentException("CommandData length mismatch");
		this.lc=lc;
		this.commandData=commandData.toUpperCase();
		
		if(le<-1 || le>65536) throw new IllegalArgumentException("Invalid Le ("+le+").");
		
		// Finds the longest expected pattern in bytes, used when Le is 0.
		int maxExpLength =  0;
		int l = 0;
		Iterator<String> it = expectedData.iterator();
		while(it.hasNext()) {
			String next = it.next();
			l = next==null ? 0 : next.length()/2;
			if(l>maxExpLength) maxExpLength = l;
		}
		
		// The byte limit that expected patterns may reach: no Le gives 0, and le 0 gives 256, or
		// 65536 if any pattern is longer than 256 bytes. Otherwise the limit is le itself; for
		// example le 0 with a 300-byte pattern gives 65536.
		int Ne_or_max_expected_data_length = le < 0 ? 0 : le==0 ? maxExpLength<=256 ? 256 : 65536 : le;
		
		// Rebuilt from scratch, so null and empty patterns are dropped and the caller's vector is
		// left unchanged.
		this.expectedData = new Vector<String>();
		it = expectedData.iterator();
		while(it.hasNext()) {
			String expected = it.next();
			if(command instanceof Apdu) {
				if(!(expected==null || expected.length()==0)) {
					checkExpected(expected);
					this.expectedData.add(expected.toUpperCase());

				}
			} else {
				// With no Le the limit is 0, so every expected pattern is silently dropped here.
				if(Ne_or_max_expected_data_length>0 && expected!=null && expected.length()>0) {
					// For example le 4 with expected "0102030405" (5 bytes) throws.
					if(Ne_or_max_expected_data_length < expected.length()/2) throw new IllegalArgumentException("ExpectedData length greater than Ne");
					checkExpected(expected);
					this.expectedData.add(expected.toUpperCase());
				}
			}
			
		}
		
		this.le=le;

		this.expectedStatus = "????";
		if(!(expectedStatus==null || expectedStatus.length()==0)) {
			// The length must be a multiple of 4 so toVector can split it into 2-byte
			// alternatives, e.g. "90006100" gives 9000 or 6100.
			if((expectedStatus.length()&3)!=0) throw new IllegalArgumentException("invalid expectedStatus lenght");
			checkExpected(expectedStatus);
			this.expectedStatus = expectedStatus.toUpperCase();
		}


		// The hook runs only after every field has passed validation.
		produceAPDU();
		return;
		
	}
	
	public void produceAPDU(ApduContainer command) throws ApduException {
		// Stored first so the instanceof test in the six-argument overload sees this container.
		setCommand(command);
		this.produceAPDU(command.getHeader(),
				 		 command.length(),
				 		 command.getData(),
				 		 command.getExpectedResponseLength(),
				 		 command.getAllExpectedData(),
				 		 command.getExpectedStatus()
				 		 );
		return;
	}

	
	final public void produceAPDU(String header,String expectedStatus) throws ApduException {
		// Header-only command: no data and le 0, which means up to 256 bytes of response are
		// allowed.
		this.produceAPDU(header,0,"",0,"",expectedStatus);
		return;
	}

	final public void produceAPDU(String header,int le,String expectedData,String expectedStatus) throws ApduException {
		this.produceAPDU(header,0,"",le,expectedData,expectedStatus);
		return;
	}

	
	
	protected void produceAPDU() throws ApduException {}

	public void produceCommand(String header,String expectedData) throws ApduException {
		// An empty string becomes null, which the Vector overload accepts and returns early on.
		this.produceCommand(header,toVector(expectedData));
	}
	
	
	public void produceToken(String header,String expectedData) throws ApduException {
		checkClosed();
		return;
	}

	public byte[] getLastResponse() throws ApduException {
		checkClosed();
		// The base listener keeps no response, so the string forms pass null on to HexUtils.
		return null;
	}
	
	public String getLastResponseAsString() throws ApduException {
		return HexUtils.byteArrayToHexString(getLastResponse());
	}
	
	public byte[] getLastStatus() throws ApduException {
		checkClosed();
		return null;
	}

	public String getLastStatusAsString() throws ApduException {
		return HexUtils.byteArrayToHexString(getLastStatus());
	}
	
	public int getLastStatusAsInt() throws ApduException {
		byte[] status = getLastStatus();
		// Joins SW1 and SW2 big-endian; the masks stop sign extension, so {0x90,0x00} gives
		// 0x9000.
		return ((status[0] & 255) << 8) | (status[1] & 255);
	}
    
	
	public void close() {
		// Nothing in this class clears the flag again.
		closed=true;
		return;
	}

	protected void checkClosed() throws ApduException {
		if(closed) throw new ApduClosedListenerException();
		return;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	protected void checkExpected(String expected) {
		// 131072 hex characters are 65536 bytes.
		if(expected.length()>131072 ) throw new IllegalArgumentException("Exp response length above 65536 bytes");
		if(!HexUtils.isHexMatchString(expected)) throw new NumberFormatException(expected+" is not a hexadecimal");
		return;
	}
	
	protected String getCLA() {
		return header.substring(0, 2);
	}

	protected String getINS() {
		return header.substring(2, 4);
	}

	protected String getP1() {
		return header.substring(4, 6);
	}

	protected String getP2() {
		return header.substring(6, 8);
	}
	
	public void produceCommand(String header,Vector<String> expectedData) throws ApduException {
		
		checkClosed();
		if(!HexUtils.isHexString(header)) throw new NumberFormatException(header+" not a hexadecimal string");

		if(expectedData == null) return;
		
		Iterator<String> it = expectedData.iterator();
		while(it.hasNext()){
			String expected = it.next();
			if(!(expected==null || expected.length()==0)) checkExpected(expected);
		}
		
		return;
	}

	/**
	 * No-op here; subclasses override these two methods to throw on a mismatch.
	 */
	public void checkExpectedData(Vector<String> expectedData) throws ApduException {
		return;
	}
	
	public void checkExpectedStatus(Vector<String> expectedStatus) throws ApduException {
		return;
	}
	
	/**
	 * Returns null when there are no alternatives or when any one matches, and a null or empty
	 * alternative counts as a match. Otherwise it returns all the non-matching patterns joined in
	 * order, e.g. ["9000","6100"] against 6A82 gives "90006100".
	 */
	public static String checkExpected(Vector<String> vexpect, byte[] response) {
		if(vexpect==null || vexpect.size()==0) return null;
		boolean aResponseMatch = false;
		StringBuffer ret = new StringBuffer();
		Iterator<String> it = vexpect.iterator();
		while(it.hasNext() && !aResponseMatch) {
			String expect = it.next();
			aResponseMatch = ( ( expect==null || expect.length() == 0 ) || HexUtils.matchData(response,expect) );
			if(!aResponseMatch) ret.append(expect);
		}
		if(aResponseMatch) return null;
		return ret.toString();
	}

	public static Vector<String> toVector(String expectedData) {
		Vector<String> ret = new Vector<String>();
		if(expectedData== null || expectedData.length()<=0) return null;
		// Splits into 4-character chunks and drops any leftover characters, e.g. "900061" gives
		// only ["9000"].
		for(int i=0;i< expectedData.length()/4;i++) {
			ret.add(expectedData.substring(i*4, 4*(i+1)) );
		}
		return ret;
	}

	public ApduContainer getCommand() {
		return command;
	}

	public void setCommand(ApduContainer command) {
		this.command = command;
	}
	
	public boolean hasCommand() {
		return getCommand()!=null;
	}

	public boolean hasCommandVirtual() {
		// True only when a command is set, it has a context, and that context equals
		// "TAG_VIRTUAL".
		return hasCommand() ? ( getCommand().hasContext() ? getCommand().getContext().equals("TAG_VIRTUAL") : false ) : false;
	}

}
