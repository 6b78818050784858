/*
 * Turns APDU containers into OTA-secured commands and sends them through produceCommand, together
 * with the additional response data each one is expected to return. The Config0348 lives inside
 * the Builder0348 installed by the constructor, which also parses responses into
 * ResponsePacketStructure objects. Lists of commands go out in compact mode (encodings
 * concatenated, expected reply built from the command count and the last command) or in expanded
 * mode (each command in a tag 22 TLV inside an AA or AE template, reply checked afterwards). With
 * retry enabled, a list rejected with exception id 30 is halved and resent piece by piece.
 * Subclasses supply the last response packet structure used by the checks.
 */
package it.incard.jside.ascom.listeners.pipe.security;

import it.incard.jside.ascom.ApduInterface;
import it.incard.jside.ascom.builder.security.Builder0348;
import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.containers.BerTlvContainer;
import it.incard.jside.ascom.containers.TlvContainer;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.listeners.GenericApduListener;
import it.incard.jside.ascom.listeners.pipe.SecurityListener;
import it.incard.jside.ascom.model.config.Config0348;
import it.incard.jside.ascom.model.config.Config0348Const;
import it.incard.jside.ascom.model.data.ResponsePacketStructure;
import it.incard.jside.inutil.ByteUtility;
import it.incard.jside.inutil.HexUtils;

import java.util.Iterator;
import java.util.Vector;

/**
 * <p>
 * Stands for Listener_0348.
 * 
 * <p>
 * This {@link Listener0348} is a link in the listener chain and is used for handling
 * the Over The Air secured packets.
 * <p>
 * This is a wrapper Listener that means it rely on the chaining of listeners
 * behind it. Its structure is based on {@link Builder0348}, which holds the
 * {@link Config0348} used to build commands and parse responses.
 * <p>
 * Commands can be sent one by one or packed in a command list, either in compact
 * mode (encoded commands concatenated) or in expanded mode (each command wrapped in a
 * TLV inside a command scripting template).
 *
 * <p>
 * In your code you should just use {@link #produceAPDU(String, int, String, int, String, String)},
 * {@link #produceAPDU(ApduContainer)}, {@link #produceAPDU(ApduContainer[])},
 * {@link #producePackedAPDUs(ApduContainer[])} and
 * {@link #producePackedAPDUs(ApduContainer[], boolean)} methods and don't generate commands by your own.
 *
 * @see GenericApduListener
 * 
 */
public abstract class  Listener0348 extends  SecurityListener
{
	
	/**
	 * A tag denoting the template of all the commands from the module to UICC.<br>
	 * '<b>AA</b>'
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_COMMAND_SCRIPTING_TEMPLATE = "AA";
	
	/**
	 * A tag denoting the template of all the responses from UICC to terminal.<br>
	 * '<b>AB</b>'
	 * @deprecated
	 */
	@Deprecated
	public static final String TAG_RESPONSE_SCRIPTING_TEMPLATE = "AB";
	
	/**
	 * Compared in checkExpectedData with the four hex characters after the first byte of the
	 * additional response data.
	 */
	public static String SW_RES_DATA_TRUNCATED = "62F1"; 
	/*
	 * Basic constructor
	 */
	public Listener0348(ApduInterface ai)
	{
		super(ai);
		// The builder must be installed before any config access. getConfig0348 and setConfig0348
		// cast it to Builder0348, so a builder of another type would make them throw
		// ClassCastException.
		setSecurityBuilder(new Builder0348());
	}
	
	/**
	 * Constructor with a {@link it.incard.jside.ascom.model.config.Config0348} object as parameter.
	 * @param ai
	 *      a reference to the {@link it.incard.jside.ascom.ApduInterface} object
	 * @param cfg
	 *      the {@link it.incard.jside.ascom.model.config.Config0348} object
	 */
    public Listener0348(ApduInterface ai, Config0348 cfg)
    {
    	this(ai);
    	// Works only because this(ai) has already installed the Builder0348 that stores the
    	// config.
    	setConfig0348(cfg);
    }
	
    /**
     * Access to the {@link it.incard.jside.ascom.model.config.Config0348} object, which is under the {@link it.incard.jside.ascom.builder.security.Builder0348}
     * object.
     * @return
     * 		the {@link it.incard.jside.ascom.model.config.Config0348} object
     */
	public Config0348 getConfig0348()
	{
		// The listener keeps no config field of its own; every read goes through the builder.
		return ((Builder0348) getSecurityBuilder()).getConfig0348();
	}
    
	/*
	 * Set configuration parameters
	 */
	public void setConfig0348(Config0348 cfg)
	{
		((Builder0348) getSecurityBuilder()).setConfig0348(cfg);
	}
	
    /**
     * "Alias" of {@link Config0348#getCounterAsLong()}. This method gives an easier access to the counter value outside
     * the Listener chain operation.
     * @return
     * 		the counter value in long(64bit) format
     */
    public long getCounter()						 { return getConfig0348().getCounterAsLong();				}


	/**
	 * Get the {@link ResponsePacketStructure} on the basis of the last response
	 * retrieved by the underlying {@link GenericApduListener}.
	 * @return
	 * 			a {@link ResponsePacketStructure} corresponding to the data contained in the last response
	 * @throws ApduException
	 */
	public ResponsePacketStructure buildRPS() throws ApduException
	{
		// Parses whatever response the chain last recorded.
		return buildRPS(getLastResponse());
	}	
	
	/**
	 * Get the {@link ResponsePacketStructure} on the basis of the response passed as parameter. The parsing
	 * is done by the {@link Builder0348}.
	 * @param response
	 * 			a byte array containing the response data received from the peer
	 * @return
	 * 			a {@link ResponsePacketStructure} corresponding to the data contained in the response
	 * @throws ApduException
	 */
	public ResponsePacketStructure buildRPS(byte[] response) throws ApduException
	{
		// The cast assumes the builder's parser returns a ResponsePacketStructure.
		return (ResponsePacketStructure) ((Builder0348) getSecurityBuilder()).buildResponse(response);
	}

	
	/**
	 * Create and return a response for the PoR in compact scripting mode.
	 * @param cctn 
	 * @param cont
	 * @return
	 */
	public Vector<String> createCompactExpResponse(int cctn, ApduContainer cont)
	{
		// A no-reply PoR yields null, so no expected data is passed on.
		if(getConfig0348().getPORConfiguration().equals(Config0348Const.TAG_POR_NO_REPLY))
			return null;
			
		// Each expected status word of the last command produces one acceptable response string.
		Vector allStatus = cont.getAllExpectedStatus(); 
		Vector rv = new Vector();
		
		String expData = cont.getExpectedResponse();
		// A null expected response becomes empty and a non-empty one is kept. When it is empty and
		// a length is set, wildcards stand in: a length of 3 gives addJolly("", 6), which is
		// "??????".
		if(expData == null || expData.length() <= 0)
			expData = "";
		if(expData != null && expData.length() > 0)
			expData = cont.getExpectedResponse();
		else if(cont.getExpectedResponseLength() > 0)
			expData = addJolly("", (2) * cont.getExpectedResponseLength());

		Iterator i = allStatus.iterator();
		while(i.hasNext())
		{
			StringBuffer fullResp = new StringBuffer();
			// Each entry starts with the hex form of cctn, the number of commands in the packet.
			// For example, 3 commands with status 9000 and no data give the hex of 3 followed by
			// "9000".
			fullResp.append(HexUtils.byte2String(cctn));
			String expectedSW = (String) i.next();
			// A missing, blank or already wildcard status becomes four wildcard characters.
			if(expectedSW == null || expectedSW.equals("????") || expectedSW.length()<=0)
				fullResp.append("????");
			else
				fullResp.append(expectedSW);

			// generate the expected string
			
			fullResp.append(expData);
			rv.add(fullResp.toString());
		}
		
		// One entry per status word. An empty status list yields null rather than an empty vector.
		return (rv.size() > 0) ? rv : null;
	}

	
	/**
	 * Produce an APDU Command using Listener-based style parameters.
	 * @see GenericApduListener#produceAPDU(
	 * 			java.lang.String, int, java.lang.String, int, java.lang.String, java.lang.String)
	 */
	public void produceAPDU(String header, int lc, String data, int le,
			String expData, String expStatus) throws ApduException
	{
		// lc and le are not used. The container is built only from header, data, expected data and
		// expected status.
		produceAPDU(new ApduContainer(header, data, expData, expStatus));
	}

	/**
	 * Builds an OTA APDU out of the provided {@link ApduContainer} and
	 * sends it. Each expected Status Word, together with the expected
	 * response, is prefixed with "01" to build the expected additional
	 * Response Data.
	 * @param cont
	 * 		the {@link ApduContainer} for building the command
	 * @throws ApduException
	 * 		can be thrown by lower layers
	 */
	public void produceAPDU(ApduContainer cont) throws ApduException 
	{
		// Each entry is "01" plus the padded status plus the expected data. For example, status
		// 9000 with expected data "AB" gives "019000AB". The leading "01" plays the role of the
		// command count that createCompactExpResponse writes, here for one command.
		Vector reg = new Vector();
        Vector svHolder;
        int expLength;
        StringBuffer key = new StringBuffer();
        String expData;

        /* Classic OTA - STATUS WORDS */
        svHolder = cont.getAllExpectedStatus();
        expData = cont.getExpectedResponse();
        // concatStatusAndResponse only compares the expected length with -1.
        expLength = cont.getExpectedResponseLength();
        Iterator i = svHolder.iterator();

        while(i.hasNext()){
            key.append("01"); 
            key.append(concatStatusAndResponse( (String) i.next(), expData, expLength ));
            reg.add(key.toString());
            // Resets the buffer so the next status starts a fresh entry.
            key.setLength(0);
        }

		// The encoded command is sent with every acceptable expected string at once.
		produceCommand(cont.encode(), reg);
	}

	public void produceAPDU(ApduContainer[] cont) throws ApduException
	{
		// Each container becomes its own OTA packet, sent in array order. The first exception
		// stops the rest.
		for(int i = 0; i < cont.length; i++)
			produceAPDU(cont[i]);
	}

    /**
     * Produce multiple APDU Commands using APDU containers
     * as an array and handling the concatenation process
     * automatically (Internal Modes).
     * Expected Response Headers are filled automatically.<br><br>
     *
     * In expanded mode the additional response data is checked against
     * the sent commands.
     *
     * @param apducont
	 * 		the commands to send
     * @param retry
     * 		<it>true</it> if you want to activate auto-resume: when the command list
     * 		is too big, it is split and sent in smaller parts
	 * @throws ApduException
	 * 		can be thrown by lower layers
     */
    public void producePackedAPDUs(ApduContainer apducont[], boolean retry) throws ApduException
    {
		// A null or empty array sends nothing.
		if( (apducont == null || apducont.length == 0) )
			return;
		
		if (!retry)
		{
			String commandList = "";

			// Compact mode concatenates the plain encodings. The expected reply is derived only
			// from the command count and the last container's status and data.
			if(getConfig0348().getMode().equals(Config0348Const.TAG_MODE_COMPACT) ) // COMPACT MODE
			{
				for(int i = 0; i < apducont.length; i++)
					commandList += apducont[i].encode();
				produceCommand(commandList, createCompactExpResponse(apducont.length, apducont[apducont.length - 1]));
			}
			else // STANDARD MODE
			{
				// The stop index is inclusive here, hence length - 1.
				String rv = buildCommandListExtended(apducont, 0, apducont.length - 1, getConfig0348().getLengthCoding());
				// No expected string is passed. In expanded mode the reply is checked afterwards,
				// command by command.
				produceCommand(rv, (String)null);
				// A virtual last listener produces no real reply, so the check is skipped.
				if(!isLastListenerVirtual())
					checkExpandedModeResponse(apducont, 0, apducont.length, getLastResponsePacketStructure().getAddRespDataAsString(), getConfig0348().getLengthCoding());			
			}
		}
		else{
		
		// The window runs from currStartIndex inclusive to currEndIndex exclusive. It first covers
		// the whole array.
		int currStartIndex = 0,
			currEndIndex = apducont.length;
		
		while(currStartIndex < currEndIndex)
		{
			boolean isCmdListAccepted = false;
			while(!isCmdListAccepted)
			{
				try {
								
					String commandList = "";
		
					if(getConfig0348().getMode().equals(Config0348Const.TAG_MODE_COMPACT) ) // COMPACT MODE
					{
						for(int i = currStartIndex; i < currEndIndex; i++)
							commandList += apducont[i].encode();
						produceRemark("Trying to send...");
						// Only the window is sent, and the command count passed is its size.
						produceCommand(commandList, createCompactExpResponse(currEndIndex - currStartIndex, apducont[currEndIndex - 1]));
					}
					else // STANDARD MODE
					{
						// buildCommandListExtended takes an inclusive stop (end - 1), while
						// checkExpandedModeResponse receives the exclusive end.
						String rv = buildCommandListExtended(apducont, currStartIndex, currEndIndex - 1, getConfig0348().getLengthCoding());
						produceRemark("Trying to send...");
						produceCommand(rv, (String) null);
						if(!isLastListenerVirtual())
							checkExpandedModeResponse(apducont, currStartIndex, currEndIndex, getLastResponsePacketStructure().getAddRespDataAsString(), getConfig0348().getLengthCoding());
					}
					
					// After success the next window starts where this one ended and again tries
					// everything that remains.
					isCmdListAccepted = true;
					currStartIndex = currEndIndex;
					currEndIndex = apducont.length;
				} catch (ApduException e) {
					// id 30: the command list is too big, send the first half only
					if(!e.hasId(30))
						throw e;
					else 
					{
						produceRemark("Failed to send, command list too big!");
						// Halves the window, rounding up. A window of 10 cuts 5 and ends at start
						// + 5; a window of 3 cuts round(1.5) = 2.
						int n2cut = (int) Math.round(.5 * (currEndIndex - currStartIndex));
						currEndIndex = currEndIndex - n2cut;
						// With one command at index 0, round(0.5) is 1 and the end would fall to
						// 0, so it is clamped to 1.
						if(currEndIndex == 0)
							currEndIndex = 1;
						// Once the window has shrunk to a single command, the exception is
						// rethrown instead of sending it alone.
						if(currEndIndex - currStartIndex == 1)
							throw e;
					}
				}
			}
		}
		}
    }
    
    /**
     * Same like the method with two parameters, but auto-resume is disabled.
     * @param apducont
     * @throws ApduException
     */
    public void producePackedAPDUs(ApduContainer apducont[]) throws ApduException
    {
        // Without retry, a too-big list fails with the lower layer's exception.
        producePackedAPDUs(apducont, false);
    }

	public void checkExpectedData(Vector<String> v) throws ApduException {

		// The method returns silently when there is nothing to check against: a virtual last
		// listener, no expected strings, or no parsed response.
		if(isLastListenerVirtual())
			return;
		if(v == null)
			return;
		if(v.size() == 0)
			return;

		ResponsePacketStructure rrsp = getLastResponsePacketStructure();
		if(rrsp == null)
			return;

		String addRespDataAsString = rrsp.getAddRespDataAsString();
		// Only "PoR OK" and "more time" response status codes are accepted. Any other code throws
		// with id 10 before the data is compared.
		if(!rrsp.getRscDescription().equals(ResponsePacketStructure.RSC_POR_OK_DESCR) && !rrsp.getRscDescription().equals(ResponsePacketStructure.RSC_MORE_TIME_DESCR)  )
			throw new ApduException("Error in Response Status Code: " + rrsp.getRscAsString() + " " + rrsp.getRscDescription(), 10);

		// A null result is treated as a match. Otherwise the returned text is reported as the
		// expected value with id 20.
		String mismatch = GenericApduListener.checkExpected(v, rrsp.getAddRespData());
		if(mismatch == null)
		{
			String tmp = rrsp.getAddRespDataAsString();
			if(tmp != null && tmp.length() >= 6)
			{
				// Even on a match, a status after the leading count byte that equals
				// SW_RES_DATA_TRUNCATED throws id 21. The length check of at least 6 characters
				// keeps substring in range.
				if(tmp.substring(2, 6).equals(SW_RES_DATA_TRUNCATED))
					throw new ApduException("Additional Response Data : SWs='6F21' - Data truncated. ", 21);
			}
			return;
		}
		else
			throw new ApduException("Additional response data received: " + addRespDataAsString + " but expected: " + mismatch, 20);

	}
	
	/*
	 * Returns the response packet structure of the last response; provided by subclasses.
	 */
	protected abstract ResponsePacketStructure getLastResponsePacketStructure() throws  ApduException;
	
	/**
	 * Concatenates the expected status with the expected data.
	 * @param status
	 * 			the status
	 * @param expData
	 * 			the data
	 * @param length
	 * 			the expected response length
	 * @return
	 * 			the concatenation of the status with the response (in the way of additional response data)
	 */
	public String concatStatusAndResponse( String status, String expData, int length ){
		
		StringBuffer key = new StringBuffer();

        // Returns null only when all three inputs are absent. Otherwise the length plays no part.
        if((status == null) && (expData == null) && (length == -1))
            return null;
        
        // addJolly pads a null status to "????" and leaves a four-character status unchanged.
        key.append(addJolly(status, 4));
        key.append(expData);
        return key.toString();
	}
	
	/**
	 * Same as {@link #concatStatusAndResponse(String, String, int)} without an expected length.
	 * @param status
	 * 			the status
	 * @param expData
	 * 			the data
	 * @return
	 * 			the concatenation of the status with the response (in the way of additional response data)
	 */
	public String buildExpectedAdditionalResponseData( String status, String expData ){
		// Passing -1 means two null arguments yield null instead of a string.
		return concatStatusAndResponse(status, expData, -1);
	}
	
	/**
	 * @deprecated Use {@link #buildCommandListExpanded} instead
	 * @param clbuf
	 * @param startIndex
	 * @param stopIndex
	 * @return
	 * @throws ApduException
	 */
	@Deprecated
	public static String buildCommandListExtended(ApduContainer[] clbuf,
			int startIndex, int stopIndex) throws ApduException
	{
		return buildCommandListExpanded(clbuf, startIndex, stopIndex);
	}

	/**
	 * @deprecated Use {@link #buildCommandListExpanded} instead
	 * @param clbuf
	 * @param startIndex
	 * @param stopIndex
	 * @param lengthCoding
	 * @return
	 * @throws ApduException
	 */
	@Deprecated
	public static String buildCommandListExtended(ApduContainer[] clbuf,
			int startIndex, int stopIndex, String lengthCoding) throws ApduException
	{
		return buildCommandListExpanded(clbuf, startIndex, stopIndex, lengthCoding);
	}
	
	public static String buildCommandListExpanded(ApduContainer[] clbuf,
			int startIndex, int stopIndex) throws ApduException
	{
		// Defaults to definite length coding, that is, an AA template.
		return buildCommandListExpanded(clbuf, startIndex, stopIndex, Config0348Const.TAG_LENGTH_CODING_DEFINITE);
	}
	
	/**
	 * Builds the objects sent to the UICC in the CommandTMPL according to ApduContainers.
	 * 
	 * @param clbuf
	 * 			- an ApduContainer array
	 * @param startIndex
	 * 			- first position (included)
	 * @param stopIndex
	 * 			- last position (included)
	 * @param lengthCoding
	 * 			- the length coding (definite or indefinite)
	 * @return
	 * 			- an hex representation of commands encoded in a string
	 * @throws ApduException
	 */
	public static String buildCommandListExpanded(ApduContainer[] clbuf,
			int startIndex, int stopIndex, String lengthCoding) throws ApduException
	{
		/**
		 * The command list buffer
		 */
		String clb = "";
		/**
		 * The encoded command
		 */
		String cm = "";
		byte[] ba = null;
		for(int i = startIndex; i <= stopIndex; i++)
		{
			try 
			{
				// An encoding failure is rethrown as an ApduException naming the offending
				// command's comment.
				cm = clbuf[i].encode();
			} catch (RuntimeException e) 
			{
				throw new ApduException("Cannot create the command list, not allowed command: " + clbuf[i].getComment());
			}
			// Each command is wrapped in its own TLV with tag 22, in index order.
			ba = HexUtils.hexStringToByte("22");
			clb += BerTlvContainer.build(ba, cm);
		}
		
		// Definite coding wraps the list in an AA TLV with a computed length. Indefinite coding
		// uses tag AE, the 80 indefinite-length marker and the 0000 end-of-contents bytes. Any
		// other value returns the bare TLV list.
		if(lengthCoding.equals(Config0348Const.TAG_LENGTH_CODING_DEFINITE))
		{
			ba = HexUtils.hexStringToByte(TAG_COMMAND_SCRIPTING_TEMPLATE);
			clb = BerTlvContainer.build(ba, clb);
		}
		else if(lengthCoding.equals(Config0348Const.TAG_LENGTH_CODING_INDEFINITE))
			clb = "AE80" + clb + "0000";
		
		return clb;
	}
	
	static void checkCommandListSubGroupIndexes(ApduContainer[] c, int si, int ei) throws ApduException
	{
		// Rejects a start after the end or either index past the array length. An index equal to
		// the length is still accepted.
		if(si > c.length || ei > c.length || si > ei)
			throw new ApduException("Bad indexes: first = " + si + ", last = " + ei);
	}
	
	static void addToResponseStructures(Vector<String> cll, String responseData, 
			int packetNumber, boolean appendTag)
	{
		/**
		 * The packet number TLV.
		 */
		String packetNumberTlv = TlvContainer.build(HexUtils.hexStringToByte("80"), HexUtils.byte2String(ByteUtility.intToByte(packetNumber)));
		// With appendTag, the packet number TLV and the data go inside an AB template. Without it,
		// only the raw data is added and the packet number is dropped.
		if(appendTag)
			cll.add(BerTlvContainer.build(HexUtils.hexStringToByte(TAG_RESPONSE_SCRIPTING_TEMPLATE), packetNumberTlv + responseData));
		else
			cll.add(responseData);
	}
	
	/** appends n jollies to the passed string when n is greater than its length */
	protected static String addJolly(String str, int n){
		// Appends n wildcards, not n minus the length, whenever n exceeds the string's length, and
		// -1 disables padding. For example, ("", 6) gives "??????", (null, 4) gives "????" and
		// ("9000", 4) stays "9000".
		StringBuffer sb = new StringBuffer();
		int l = 0;
		if(str != null){
			sb.append(str);
			l = str.length();
		}
		if(n != -1){
			if(n > l)
				for(int i = 0; i<n; i++)
					sb.append("?");
		}
		return sb.toString();
	}
	
	/**
	 * Alters the given command list for compact mode.
	 * The expected length of every command but the last one is set to -1.
	 * If the last command has an expected response length, this is reset too
	 * and a GET RESPONSE command (same CLA, INS C0) with that length and the
	 * expected data of the last command is appended to the list.
	 *
	 * @param clarray the original command list
	 * @return the modified command list
	 */
	public static ApduContainer[] convertToCompactCommandlist(ApduContainer[] clarray) throws ApduException 
	{
		/**
		 * The first index.
		 */
		int i = 0;

		// Every command but the last loses its expected length. The passed containers are changed
		// in place.
		for (i=0; i<clarray.length-1; i++) // changing all the expectedLength attribute of the ApduContainer objects
		{
			if(clarray[i].getExpectedResponseLength() != -1)
				clarray[i].setExpectedLength(-1);	
		}
		/**
		 * The last apducontainer storing a single APDU command.
		 */
		ApduContainer cont = clarray[clarray.length-1];
		/**
		 * The actual expected response length.
		 */
		int tmpExp = cont.getExpectedResponseLength();
		// If the last command expects data, it loses its length and a GET RESPONSE is appended.
		// That command keeps the last command's CLA, so header "80..." gives "80C00000", and it
		// asks for the same length with a wildcard status and the original expected data.
		if(tmpExp != -1) // and attribute for last ApduContainer
		{
			cont.setExpectedLength(-1);
			/**
			 * The CLA of the last command followed by INS C0, P1 and P2.
			 */
			String getResponseHeader = cont.getHeader().substring(0,2) + "C00000";
			cont  = new ApduContainer(getResponseHeader, "", tmpExp, "????");
			/**
			 * The all expected data.
			 */
			String allexpdata = clarray[clarray.length-1].getAllExpectedDataAsString();
			cont.setExpectedData(allexpdata);
			// Returns a new array one element longer. The caller's array still holds the altered
			// containers.
			clarray = combine(clarray, new ApduContainer[] { cont });
			}
		return clarray;
	}
	
	/**
	 * Concatenates the two arrays.
	 * 
	 * @param a
	 * 			the first array
	 * @param b
	 * 			the second array
	 * @return
	 * 			the concatenation of the two arrays
	 */
	public static ApduContainer[] combine(ApduContainer[] a, ApduContainer[] b)
	{
	    /**
	     * The destination structure.
	     */
	    ApduContainer[] c = new ApduContainer[a.length + b.length];

	    System.arraycopy(a, 0, c, 0, a.length);   
	    // The elements of b are placed right after the elements of a.
	    System.arraycopy(b, 0, c, a.length, b.length);   
	    return c;	
	}
	
	public void checkExpandedModeResponse(ApduContainer[] apducont, int startIndex, int stopIndex, String addRespDataAsString, String lengthCoding) throws ApduException{
		// stopIndex is exclusive as producePackedAPDUs calls it.
		OTAUtils.checkExpandedModeResponse(apducont, startIndex, stopIndex, addRespDataAsString, lengthCoding);
	}		
}
