/*
 * Drives a MICROPROSS reader through the MICROPROSSReader native layer. select opens a reader by
 * name, optionally at an IP address, and resets load the ATR with a 9000 status set by the code.
 * The produceAPDU() hook runs after the base class has validated the fields. It encodes a short or
 * extended APDU, transmits it, and on T=0 sends follow-up commands for the status words enabled in
 * setT0Automations. It then stores lastResponse and lastStatus and checks the status and then the
 * data against the expected patterns, throwing ApduMismatchException with the script lines from
 * setLines.
 */
package it.incard.jside.ascom.listeners.outputter;

import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.exceptions.ApduMismatchException;
import it.incard.jside.ascom.exceptions.ApduReaderException;
import it.incard.jside.ascom.swmap.SwMap;
import it.incard.jside.inutil.HexUtils;
import it.incard.jside.nativelayer.MICROPROSSReader;

import java.util.Arrays;
import java.util.Vector;

public class MprReaderListener extends ReaderListener {
	
	private boolean forceExtended;
	

	// Reader name
	private String name;
	
	
	/**
	 * Both are replaced on each reset or command and read back through the getLastResponse and
	 * getLastStatus overrides.
	 */
	private byte[] lastResponse = null;
	private byte[] lastStatus;
	private byte[] cmdbuf = new byte[65536+8];
	/**
	 * Gathers the response data across T=0 follow-up exchanges before it is copied into
	 * lastResponse.
	 */
	private byte[] resbuf = new byte[65536+2];
	private byte[] T0respBuffer = new byte[258];
	private byte[] T1respBuffer = new byte[65538];
	private byte[] getResponse = HexUtils.hexStringToByteArray("FFC00000FF");
	
	protected MICROPROSSReader mprReader;

	
	/**
	 * Choose which T=0 SW1 values trigger a follow-up command; by default only 61xx and 9Fxx do.
	 */
	private boolean manage9Fxx = true;
	private boolean manage9Exx = false;
	private boolean manage61xx = true;
	private boolean manage62xx = false;
	private boolean manage63xx = false;
	private boolean manage6Cxx = false;
	
	public static String microprossPkg = "incard.readers.basic.micropross.";

	public MprReaderListener() throws ApduException {
		super(true);
	}

	public void setT0Automations(boolean man9Fxx, boolean man9Exx, boolean man61xx, boolean man62xx, boolean man63xx, boolean man6Cxx) {
		this.manage9Fxx=man9Fxx;
		this.manage9Exx=man9Exx;
		this.manage61xx=man61xx;
		this.manage62xx=man62xx;
		this.manage63xx=man63xx;
		this.manage6Cxx=man6Cxx;
	}

	public int getProtocol() {
		return mprReader.getProtocol();
	}

	/**
	 * @param amicableName : Reader Amicable Name to select
	 */
	public void select(String amicableName) {
		select(amicableName,1);
	}
	
	public boolean select(String amicableName,int protocol) {
		// Reselecting the open name returns at once; any other name closes the current reader
		// first.
		if(mprReader!=null) {
			if(getName().equals(amicableName)) {
				System.out.println("Reader " + name + " already selected");
				return true;
			}
			mprReader.close();
			mprReader = null;
		}
		name = amicableName;
		if(createReader(name,protocol)) {
		} else {
			// createReader has already assigned mprReader even when open fails, so it is cleared
			// here.
			mprReader=null;
			return false;
		}
		return true;
	}

	
	/**
	 * Closes a reader already open; unlike the two-argument form, it sets the name only when the
	 * open succeeds.
	 */
	public boolean select(String amicableName, int protocol, String ipAddr) {
		if(mprReader!=null) mprReader.close();
		if(createReader(amicableName,protocol,ipAddr)) {
			name = amicableName;
		} else {
			mprReader=null;
			return false;
		}
		return true;
	}

	/*
	 * Select the reader through the Java Native Interface 
	 *  
	 */
	private boolean createReader(String amicableName, int protocol) {
		return createReader(amicableName,protocol,"");
	}

		
	private boolean createReader(String amicableName, int protocol, String ipAddr) {
		
		mprReader = new MICROPROSSReader(amicableName);
		int mprReaderNumber = mprReader.getMprReaderParam(amicableName);

		// An empty address means the reader's own ipAddr field is used.
		if(ipAddr.equals("")) ipAddr = mprReader.ipAddr;
		
		boolean isOpened = mprReader.open(mprReaderNumber,protocol,ipAddr);

		if(isOpened)
			mprReader.cardControl(0,"3000");			

		
		return isOpened;
	}
	
	private boolean deselect() {
		
		if(mprReader == null) {
			System.out.println("No Reader has been previously selected");
			return false;
		} 
		if(mprReader.close()) {
			mprReader = null;
			// Marks the listener closed, so after produceOff every call that runs checkClosed
			// throws.
			closed = true;
			return true;
		}
		return false;
	}

	
	// Override
	public void produceOff() throws ApduException{
		checkClosed();
		if(!deselect()) throw new ApduReaderException("Reader not switched off." + getLines());
		return;
	}
	

	/*
	 * Cold reset of the card, the answer is checked against the expected value
	 */
	public void produceReset(String expected) throws ApduException {
		// With no reader this returns silently and leaves the previous response and status in
		// place.
		if(isReaderSelected()) {
			lastResponse = mprReader.resetCard();
			if(expected!=null && expected.length()>0 )
				if(!HexUtils.matchData(lastResponse,expected))
					throw new ApduMismatchException(2, expected, lastResponse,getLines());
			// A reset returns no status words, so 9000 is set so that status queries still work.
			lastStatus = new byte[2];
			lastStatus[0]=(byte)0x90;
			lastStatus[1]=(byte)0x00;
		} else {
			return;
		}
		return;
	}

	// Warm reset of the card
	public void produceWarmReset() throws ApduException {
		// Throws here, while the String overload returns silently when no reader is selected.
		if(!isReaderSelected()) throw new ApduReaderException("Reader not selected."+getLines());
		produceWarmReset(null);
	}
	
	// Warm reset of the card, the answer is checked against the expected value
	public void produceWarmReset(String expected) throws ApduException {
		if(isReaderSelected()) {
			lastResponse = mprReader.warmResetCard();
			if(expected!=null && expected.length()>0 )
				if(!HexUtils.matchData(lastResponse,expected)) throw new ApduMismatchException(2, expected, lastResponse,getLines());
			lastStatus = new byte[2];
			lastStatus[0]=(byte)0x90;
			lastStatus[1]=(byte)0x00;
		} else {
			return;
		}
		return;
	}


	protected void produceAPDU() throws ApduException {

		
		
		// Reset the two buffers
		Arrays.fill(cmdbuf, (byte) 0xA5);
		Arrays.fill(resbuf, (byte) 0x5A);
		
		
		// The four APDU cases: neither flag is set for header only, and the others mark Le only,
		// Lc only, or both.
		boolean LeOnly = (le>=0 && lc==0);
		boolean LcOnly = (le<0 && lc>0);
		boolean LcLe = (le>=0 && lc>0);
		// Response bytes wanted: no Le gives 0, le 0 gives 256, otherwise le, e.g. le 300 gives
		// 300.
		int Ne = le < 0 ? 0 : le==0 ? 256 : le;
		// For example lc 300 or le 256 switches to the 3-byte extended length fields.
		boolean extendedAPDU = ( (lc > 255) || (le > 255) );
		boolean T0 = (mprReader.getProtocol() == 0);

		
		// Extended APDU mode can't be set by user
		// In T=0 and extended APDU mode produce an exception
		if ( extendedAPDU && T0 ) {
			throw new ApduReaderException("Reader error, extended Apdu not supported on T=0." + getLines());
		}
		
		setForceExtended(true); //T1 and T0


		// Assign the header in a unique buffer
		System.arraycopy( HexUtils.hexStringToByteArray(header),0, cmdbuf, 0, 4 );
		int cmdlen = 4;
		// Checks only that a name was set; the header bytes are already in cmdbuf.
		checkSelected();


		//Assign Data Field
		if (LcOnly || LcLe){
			if (extendedAPDU) {
				// Extended Lc is 00 plus two bytes, e.g. lc 300 gives 00 01 2C.
				cmdbuf[cmdlen++] = 0x00;
				cmdbuf[cmdlen++] = (byte) (lc >> 8);
			}
			cmdbuf[cmdlen++] = (byte)lc;
			System.arraycopy( HexUtils.hexStringToByteArray(commandData),0, cmdbuf,cmdlen,lc );
			cmdlen += lc;
		}

		
		//Assign Le if is present
		// In T0 protocol only when no Lc is present
		if (( T0 && LeOnly) ||  (!T0 && (LeOnly || LcLe)) ) {
			if (extendedAPDU) {
				// The leading 00 is needed only when no extended Lc already carries it; le 300
				// alone gives 00 01 2C.
				if (lc == 0) cmdbuf[cmdlen++] = 0x00;
				cmdbuf[cmdlen++] = (byte) (Ne>> 8);
			}
			cmdbuf[cmdlen++] = (byte)Ne;
		}

		
		//Calling transmit and the response is saved in resbuf[]
		int resplen = 0;
		int replyLength = 0;
		int sw1=0,sw2=0;

		lastStatus = new byte[2];
		
		// Only T=0 commands with an Le go through the follow-up loop; every other command is sent
		// once in the else branch.
		if( T0 && (LeOnly || LcLe))
		{
			Arrays.fill( T0respBuffer, (byte)0xCD);

			byte[] cmdbuf_tmp= new byte[cmdlen];
			System.arraycopy(cmdbuf, 0, cmdbuf_tmp,0, cmdlen);

			T0respBuffer = mprReader.transmit(cmdbuf_tmp);

			// The hex string has two characters per byte, so this is the byte count of the reply.
			replyLength = HexUtils.hexify(T0respBuffer).length()/2;
			if (replyLength < 2) {
				throw new ApduReaderException("Wrong response length (" + replyLength + ") from transmit()." + getLines());
			} else if (replyLength > 2) {

				System.arraycopy( T0respBuffer, 0, resbuf, resplen, replyLength-2 );
				resplen += replyLength-2; 

			}

			int savedSw1 = -1;
			int savedSw2 = -1;

			// Follow-up commands for the handled status words until Ne bytes are received
			while(true) {
				sw1 = 0xFF & T0respBuffer[replyLength-2];
				sw2 = 0xFF & T0respBuffer[replyLength-1];
				// Stops once exactly Ne bytes have been collected, before acting on the status.
				if(resplen==Ne) break;

				// A 62xx or 63xx warning is remembered and treated as 6100, so a GET RESPONSE with
				// P3 00 is sent.
				if((manage62xx ? (sw1==0x62) : false) || ( manage63xx ? (sw1==0x63) : false )) {
					savedSw1 = sw1;
					savedSw2 = sw2;
					sw1=0x61;
					sw2=0x00;
				}
				byte[] tempBytes = new byte[5];
				if (( manage61xx ? (sw1==0x61) : false ) || ( manage9Fxx ? (sw1==0x9F) : false ) || ( manage9Exx ? (sw1==0x9E) : false )){
					// GET RESPONSE: the original class, INS C0, P1 and P2 zero, and P3 = SW2 as
					// the available length.
					tempBytes[0] = cmdbuf[0];
					tempBytes[1] = (byte) 0xC0;
					tempBytes[2] = 0x00;
					tempBytes[3] = 0x00;
					tempBytes[4] = (byte)sw2;
				} else if (manage6Cxx && (sw1==0x6C)) {
					// 6Cxx: the original header is resent with P3 corrected to SW2.
					tempBytes[0] = cmdbuf[0];
					tempBytes[1] = cmdbuf[1];
					tempBytes[2] = cmdbuf[2];
					tempBytes[3] = cmdbuf[3];
					tempBytes[4] = (byte)sw2;
				} else {
					// Any other status ends the loop and becomes the final status.
					break;
				}
				


				Arrays.fill( T0respBuffer, (byte)0xCD);
				T0respBuffer = mprReader.transmit(tempBytes);
				replyLength = HexUtils.hexify(T0respBuffer).length()/2;   //Message length
				if (replyLength < 2) {
					throw new ApduReaderException("Wrong response length (" + replyLength + ") from transmit()." + getLines());
				} else if (replyLength > 2) {

					int newresplen = resplen + replyLength - 2;
					
					// The data collected over all follow-ups must not go past 256 bytes or Ne.
					if(newresplen>256)
						throw new ApduReaderException("Total response length ("+newresplen+") greater than 256" + getLines());
					if(newresplen>Ne)
						throw new ApduReaderException("Total response length ("+newresplen+") greater than Ne ("+Ne+")."+getLines());

					System.arraycopy(T0respBuffer, 0, resbuf, resplen, replyLength-2);
					resplen = newresplen;
					
				}

			}
		
			// When a warning was remembered and the final status is 9000 or 91xx, the warning is
			// reported instead.
			if ( savedSw1 >= 0 && (( sw1==0x90 && sw2==0x00 ) || sw1==0x91 )) {
				sw1 = savedSw1;
				sw2 = savedSw2;
			}
				
			// Enforce the max length of response to the Le requested
			if(resplen>Ne) resplen=Ne;
			
		} else {
			
			byte[] cmdbuf_tmp= new byte[cmdlen];
			System.arraycopy(cmdbuf, 0, cmdbuf_tmp,0, cmdlen);
			
			T1respBuffer = mprReader.transmit(cmdbuf_tmp);
			
			replyLength = HexUtils.hexify(T1respBuffer).length()/2;   //Message length
			if (replyLength < 2) {
				throw new ApduReaderException("Wrong response length ("+replyLength+") from transmit()." + getLines());
			}
			
			// Not T=0 with Le: the reply is used as it is, with its last two bytes as SW1 and SW2.
			resplen = replyLength - 2;
			System.arraycopy(T1respBuffer,0,resbuf,0,resplen);
			sw1=T1respBuffer[replyLength-2] & 0x00FF;
			sw2=T1respBuffer[replyLength-1] & 0x00FF;
			
			
		}


	
		// Save the response and the status
		lastResponse = new byte[resplen];
		System.arraycopy(resbuf,0,lastResponse,0,resplen);
		lastStatus[0] = (byte)sw1;
		lastStatus[1] = (byte)sw2;

		
		// Status is checked first, so a status mismatch (kind 0) is thrown before the data is
		// compared (kind 1).
		checkExpectedStatus( toVector(expectedStatus) );
		
		checkExpectedData(expectedData);

	}



	
	
	public void checkExpectedData(Vector<String> expectedData) throws ApduException {
		String mismatch = checkExpected(expectedData, lastResponse);
		if(mismatch!=null) throw new ApduMismatchException(1, mismatch, lastResponse,getCheckDescritpion()+"."+getLines());
	}
	
	public void checkExpectedStatus(Vector<String> expectedStatus) throws ApduException {
		String mismatch = checkExpected(expectedStatus, lastStatus);
		if(mismatch!=null) throw new ApduMismatchException(0, mismatch, lastStatus,getCheckDescritpion()+"."+getLines());
	}
	
	/**
	 * Builds the mismatch text from the command's comment and header plus the SwMap description of
	 * the current status.
	 */
	protected String getCheckDescritpion() {
		ApduContainer theCommand = getCommand();
		String comment = null;
		if(theCommand!=null && theCommand.getComment()!=null) comment = theCommand.getComment();
		String header = null;
		if(theCommand!=null && theCommand.getHeader()!=null) header = theCommand.getHeader();
		SwMap swMap = new SwMap();
		String descrizione = swMap.getDescription(getCommand(),HexUtils.byteArrayToHexString(lastStatus));
		String text = null;
		if(comment!=null && header!=null) {
			text=comment + " command [header: " + header + "]";
		} else if (header!=null) {
			text=" APDU command [header: " + header + "]";
		}
		return text + " - " + descrizione; 
	}

	
	private boolean isReaderSelected() {
		if(mprReader==null) {
			System.out.println("No reader selected. Please select a reader first!");
			return false;
		}
		return true;
	}

	private void checkSelected() throws ApduReaderException {

		// Tests the name only; mprReader may already be null.
		if(name == null) throw new ApduReaderException("Reader not selected." + getLines());
		
	}
	

	public Object cardControl(int ctl_code, String str_in) {
		return mprReader.cardControl(ctl_code,str_in);
	}

	
	public Object cardControl(int ctl_code, String str_in, byte[] byte_in) {
		return mprReader.cardControl(ctl_code,str_in,byte_in);
	}

	public String getReadeName() {
		// Returns null when no reader is open, even if a name is still stored.
		if(mprReader==null) return null;
		return getName();
	}

	public String getName() {
		return name;
	}

	
	/*
	 * Return a String array with all the reader amicable names
	 * admitted by the actual provider
	 */
	public String[] getAmicableNames() throws ApduException {
		return MICROPROSSReader.getMicroprossReadersList();
	}


	@Override
	public boolean isCardInserted(String amicableName) throws ApduException {
		// Always reports no card, whatever name is given.
		return false;
	}

	@Override
	public boolean selected() throws ApduException {
		if(mprReader==null) {
			System.out.println("No reader selected. Please select a reader first!");
			return false;
		}
		return true;
	}


	/*
	 * Also calls produceOff
	 */
	@Override
	public void unselect() throws ApduException {
		checkClosed();
		produceOff();
		// produceOff has already closed the listener; clearing the name also makes checkSelected
		// throw.
		name =null;
		return;
	}

	
	public int queryReaderType() {
		return 2;
	}


	@Override
	public byte[] getLastResponse() throws ApduException {
		checkClosed();
		// Needs an open listener and a stored name; after unselect both checks fail.
		checkSelected();
		return lastResponse;
	}

	@Override
	public byte[] getLastStatus() throws ApduException {
		checkClosed();
		checkSelected();
		return lastStatus;
	}

	protected String getLines() {
		String lines = "";
		if(line1 !=-1 && line2!=-1) {
			String interval = (line1+1)==line2 ? ( "line " +line2 ) : ( "lines " + (line1+1) + "-" + line2 );
			lines=" Script " + interval + ".";
		}
		return lines;
	}

	@Override
	public void setForceExtended(boolean forceExtended) {
		this.forceExtended = forceExtended;
	}



	
}
