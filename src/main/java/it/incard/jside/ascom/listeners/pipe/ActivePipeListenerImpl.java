/*
 * Sits in a chain of APDU listeners and turns each outgoing command into a full card exchange: it
 * sends the command downstream, follows the status word with GET RESPONSE, a resend with a
 * corrected Le, or FETCH, and gathers response data as hex in a buffer, with the status kept
 * apart. When SW1 is 91, it fetches the pending proactive command and answers with a terminal
 * response. That answer is either a dummy built from an XML template or a "terminated" one,
 * depending on the session mode. setCommandClass passes the class byte down the chain.
 */
package it.incard.jside.ascom.listeners.pipe;

import it.incard.jside.ascom.ApduInterface;
import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.containers.TlvContainer;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.listeners.GenericApduListener;
import it.incard.jside.ascom.listeners.PipeApduListener;
import it.incard.jside.ascom.properties.ActiveResourceListenerProperties;
import it.incard.jside.inutil.BERTLVParser;
import it.incard.jside.inutil.ByteUtility;
import it.incard.jside.inutil.HexUtils;
import it.incard.jside.inutil.TLVParser;

import java.util.List;
import java.util.Vector;

import org.jdom.Element;

public class ActivePipeListenerImpl extends PipeApduListener implements ActiveListener{

	public static String TAG_PROACTIVE_MODE_PROCESS = "PROACTIVE_MODE_PROCESS";
	public static String TAG_PROACTIVE_MODE_TERMINATE = "PROACTIVE_MODE_TERMINATE";

	public static String TAG_CLASS_A0 = "A0";
	public static String TAG_CLASS_00 = "00";
	public static String TAG_CLASS_80 = "80";
	
	public static String TAG_TLV_COMMAND_TERMINATED = "830110";
	public static String TAG_TLV_COMMAND_PROCESSED = "830100";

	public static String DUMMY_TERMINAL_RESPONSE_CMD = "TERMINAL_RESPONSE";
	
	/**
	 * Parsed XML template for dummy terminal responses, loaded lazily by
	 * getDummyTerminalResponseTree.
	 */
	public Element dummyTerminalResponseTree = null;

	/**
	 * Hex of all response data gathered for the current command; produceAPDU resets it and
	 * produceReset replaces it with the ATR.
	 */
	protected StringBuffer response = new StringBuffer();
	/**
	 * Starts as 0000 and then holds the status of the last exchange done through extraProduceAPDU.
	 */
	protected byte[] status = new byte[2];

	/**
	 * Only the PROCESS and TERMINATE values lead to a terminal response in manageProactiveCommand;
	 * any other string sends nothing.
	 */
	protected String manageProactiveSessionMode = ActivePipeListenerImpl.TAG_PROACTIVE_MODE_PROCESS;
	/**
	 * Holds a fetched command whose type was listed in exceptFor, until
	 * manageSuspendedProactiveCommand handles it.
	 */
	public String suspendedProactiveCommand = null;
	protected boolean isActive = true;
	protected String commandClass = ActivePipeListenerImpl.TAG_CLASS_A0;

	public static String GET_RESPONSE_INS_P1_P2 = "C00000";
	public static String FETCH_INS_P1_P2 = "120000";
	public static final byte[] SW_6200 = { (byte) 0x62, (byte) 0x00 };

	public static final int SW1_61 = 0x61;
	public static final int SW1_6C = 0x6C;
	public static final int SW1_9F = 0x9F;
	public static final int SW1_91 = 0x91;
	public static final int SW1_9E = 0x9E;

	
	public String getManageProactiveSessionMode() {
		return manageProactiveSessionMode;
	}


	public void setManageProactiveSessionMode(String manageProactiveSessionMode) {
		this.manageProactiveSessionMode = manageProactiveSessionMode;
	}


	public boolean isActive(){
		return isActive;
	}

	public void setActive(boolean isActive){
		this.isActive = isActive;
	}


	/**
	 * Every exchange this listener starts goes through here, so the status and response buffer
	 * stay in step with what was sent.
	 */
	protected void extraProduceAPDU(ApduContainer command) throws ApduException{
		super.produceAPDU(command);

		// With a real card downstream, data is appended only when the command declared expected
		// data, so a status-only command leaves the buffer empty.
		if (!isLastListenerVirtual()) {
			setStatus( super.getLastStatus() );
			if (command.getAllExpectedData().size() > 0) {
				addResponse( super.getLastResponse() );
			}

		} else {
			// the last listener is virtual: status and response are taken from the expected values

			if (!command.getExpectedStatus().contains("?")) {
				// The first four characters of the expected status become the status; a pattern
				// with '?' leaves the previous status in place.
				setStatus( HexUtils.hexStringToByteArray(command.getExpectedStatus().substring(0, "9000".length())) );
			}
			if (command.getExpectedResponseLength() > 0) {
				// Hex text is turned into bytes and back to hex, while other text is appended as
				// it is.
				if ( HexUtils.isHexString(command.getExpectedResponse()) ) {
					addResponse( HexUtils.hexStringToByteArray(command.getExpectedResponse()) );

				} else {
					response.append(command.getExpectedResponse());
				}
			}

		}
	}


	/**
	 * Callers see the status of the last exchange kept here, not the one from the next listener.
	 */
	public byte[] getLastStatus() throws ApduException{
		return getStatus();
	}

	protected byte[] getStatus(){
		return status;
	}

	protected byte getSW1(){
		return getStatus()[0];
	}

	protected byte getSW2(){
		return getStatus()[1];
	}

	protected void setStatus(byte[] status){
		this.status = status;
	}

	protected void addResponse(byte[] response){
		if (response != null && response.length > 0) {
			this.response.append(HexUtils.byteArrayToHexString(response));
		}
	}

	/**
	 * returns a Vector of TLVs retrieved from proactiveStatement
	 */
	public static Vector<String> parseProActiveCommand(String proactiveStatement){
		return BERTLVParser.getTLVs(proactiveStatement);
	}

	public static String getTLVValue(String tlvHexString){
		// The first two hex characters, one byte, are used as the tag whose value is returned.
		return TLVParser.getTagValue(tlvHexString.substring(0, 2), tlvHexString);
	}
	public void manageProactiveCommand(String proactiveStatement) throws ApduException{
		// Only the first TLV is used in PROCESS mode; TERMINATE mode works on the raw statement
		// instead.
		Vector<String> tlvs = BERTLVParser.getTLVs(proactiveStatement);
		String manageProactiveMode = getManageProactiveSessionMode();
		
		if (manageProactiveMode.equals(TAG_PROACTIVE_MODE_PROCESS)) {
			// parse the proactive command and send a dummy terminal response
			String proactiveCommand = tlvs.get(0);
			produceDummyTerminalResponse(proactiveCommand);
		} else if (manageProactiveMode.equals(TAG_PROACTIVE_MODE_TERMINATE)) {
			// produce simply a terminal response with TAG_TLV_COMMAND_TERMINATED
			String terminateTerminalResponse = getTerminateTerminaleResponse(proactiveStatement);
			produceTerminalResponse(terminateTerminalResponse);		
		}
	}
	protected String getTerminateTerminaleResponse(String proactiveCommand) throws ApduException {
		return getTerminateTerminalResponse(HexUtils.hexStringToByteArray(proactiveCommand));
	}

	protected String getTerminateTerminalResponse(byte[] proactiveCommand) throws ApduException {
		// The first two bytes are the outer tag and length; a length byte of 0x81 means one more
		// length byte follows, so three are skipped.
		if(proactiveCommand.length < 2){
			throw new ApduException ("illegal response size from FETCH");
		}
		int toSkip = 2;
		if ((proactiveCommand[1] & 0xFF) == 0x81){
			toSkip++;
		}
		
		// Nine bytes must follow the header, though only the next five are copied as the
		// command-details TLV.
		if(proactiveCommand.length < toSkip + 9){
			throw new ApduException ("illegal response size from FETCH");
		}

		// For example, with header D0 81 xx, toSkip is 3 and hex characters 6 to 15 are copied.
		String commandDetails = HexUtils.byteArrayToHexString(proactiveCommand)
				.substring(2 * toSkip ,2 * toSkip +10);
		
		// Adds the device-identities TLV and the result TLV 830110 after the copied command
		// details.
		return commandDetails + "82028281" + TAG_TLV_COMMAND_TERMINATED;
	}


	protected String getDummyTerminalResponse(String proactiveCommand){

		String deviceIdentities = "82028281";
		String result = TAG_TLV_COMMAND_PROCESSED;

		String terminalResponse = proactiveCommand + deviceIdentities + result;

		// The fourth byte of the first TLV is the type key, matched against each COMMAND element's
		// TYPE attribute.
		String proactiveCommandType = proactiveCommand.substring(6,8);
		// Every matching COMMAND element adds its TLV texts in document order; when none match,
		// only the first TLV, device identities and result 830100 are sent.
		for ( Element command : (List<Element>)getDummyTerminalResponseTree().getChildren("COMMAND")) {
			if (command.getAttributeValue("TYPE").equals(proactiveCommandType)){
				for ( Element tlv   : (List<Element>)command.getChildren("TLV")) {
					terminalResponse += tlv.getText();
				}
			}
		}
		return terminalResponse;
	}

	public ActivePipeListenerImpl(ApduInterface back){
		super(back);
	}

	public void produceTerminalProfile(String terminalProfile) throws ApduException{
		getNextListener().produceRemark("");
		getNextListener().produceRemark("TERMINAL PROFILE: " + terminalProfile);
		// Goes straight to the next listener, then handles any proactive commands the card has
		// announced through a 91xx status.
		getNextListener().produceAPDU(new ApduContainer(getCommandClass() + "100000", terminalProfile) );
		manageProactiveCommands();
	}

	protected void produceTerminalResponse(String terminalResponse) throws ApduException{
		produceTerminalResponse(terminalResponse, "");
	}
	protected void produceDummyTerminalResponse(String proactiveCommand) throws ApduException{
		String terminalResponse = getDummyTerminalResponse(proactiveCommand);
		produceRemark("");
		produceRemark("TERMINAL RESPONSE - ");
		// Unlike produceTerminalResponse, this one is tagged with a comment so that downstream
		// listeners can tell it is a dummy.
		ApduContainer apdu = new ApduContainer(getCommandClass() + "140000", terminalResponse);
		apdu.setComment(DUMMY_TERMINAL_RESPONSE_CMD);
		produceAPDU(apdu);
	}


	public void produceTerminalResponse(String terminalResponse, String desc) throws ApduException{
		produceRemark("");
		produceRemark("TERMINAL RESPONSE - " + desc);
		// Goes through this class's produceAPDU, so a 91xx reply to the terminal response fetches
		// the next proactive command in turn.
		produceAPDU(new ApduContainer(getCommandClass() + "140000", terminalResponse));
	}


	protected void produceTerminalResponseReceive(String data) throws ApduException{
		// The command details carry type 42, the value isReceiveData tests for.
		String commandDetails = "8103014200";
		String deviceIdentities = "82028281";
		String result = TAG_TLV_COMMAND_PROCESSED;
		String tlv_B6 = TlvContainer.build(HexUtils.hexStringToByte("B6"), data);
		String terminalResponse = commandDetails + deviceIdentities + result + tlv_B6 + "B70100";

		produceTerminalResponse(terminalResponse, "RECEIVE");
	}


	protected void produceFetchAndManageProactiveCommand() throws ApduException {
		produceFetchAndManageProactiveCommandExceptFor(null);
	}

	protected void produceFetchAndManageProactiveCommandExceptFor(String[] exceptFor)
	throws ApduException {
		produceFetchAndManageProactiveCommandExceptFor(getCommandClass(), exceptFor);
	}
	
	protected void produceFetchAndManageProactiveCommand(String _class) throws ApduException {
		produceFetchAndManageProactiveCommandExceptFor(_class, null);
	}

	protected void produceFetchAndManageProactiveCommandExceptFor(String _class, String[] exceptFor)
	throws ApduException {
		// fetch the proactive command; command types in exceptFor are suspended instead of managed
		produceFetch("FETCH PROACTIVE COMMAND", _class);
		// produceFetch sends through the next listener, so the fetched command is read from there
		// rather than from this listener's buffer.
		String proactiveCommand = 
			HexUtils.byteArrayToHexString(getNextListener().getLastResponse());
		String commandType = extractCommandType (proactiveCommand);
		// A matching type is stored and not answered, so the card stays waiting for a terminal
		// response until manageSuspendedProactiveCommand runs.
		if (exceptFor != null && exceptFor.length > 0){
			for (int i = 0; i < exceptFor.length; i++) {
				String exception = exceptFor[i];
				if (exception.equals(commandType)){
					setSuspendedProactiveCommand(proactiveCommand);
					return;
				}
			}
		}
		manageProactiveCommand(proactiveCommand);
	}


	public void produceFetch(String desc, String _class) throws ApduException{
		// Le is taken from SW2 of the status that announced the command, so this must run right
		// after a 91xx status.
		ApduContainer fetch = buildFetch(bytesToFetch(), _class);
		getNextListener().produceRemark("");
		getNextListener().produceRemark("FETCH - " + desc);
		getNextListener().produceAPDU(fetch);
		produceRemark("");
	}

	public void produceFetch(String desc) throws ApduException{
		produceFetch(desc, getCommandClass());
	}

	public void manageProactiveCommands()
	throws ApduException {
		manageProactiveCommandsExceptFor(null);
	}
	
	public void manageProactiveCommandsExceptFor(String[] exceptFor) throws ApduException {
		// Each round sends a terminal response, whose status replaces the one checked here; the
		// loop ends once the card answers with anything other than 91xx.
		while ( HexUtils.byteArrayToHexString(getNextListener().getLastStatus()).startsWith("91") ) {
			produceFetchAndManageProactiveCommandExceptFor(exceptFor);
		}
	}

	public static ApduContainer buildFetch (int expectedResponse, String _class) {
		HexUtils.hexStringToByte(_class);
		// 9000 is the default expected status, and 91?? is added so that a further pending command
		// still matches.
		ApduContainer fetch = new ApduContainer(_class + FETCH_INS_P1_P2, "", expectedResponse, "9000");
		fetch.addExpectedStatus("91??");
		return fetch;
	}

	protected ApduContainer buildFetch(int expectedResponse) 
	{
		return buildFetch(expectedResponse, getCommandClass()); 
	}


	public int bytesToFetch() throws ApduException {
		// Reads SW2 of the next listener's last status; for example, 9120 gives 0x20, which is 32
		// bytes.
		String status = HexUtils.byteArrayToHexString(getNextListener().getLastStatus()).substring(2);
		byte sw2 = HexUtils.hexStringToByte(status)[0];
		return ByteUtility.byteToInt(sw2);
	}


	protected Element buildDummyTerminalResponse() {
		Element root = null;
		String fileName = "dummyTerminalResponse.xml";

		try {
			// Any failure to load becomes an unchecked exception at the first use of the template.
			root = ActiveResourceListenerProperties.getRoot(fileName);
		} catch (Exception e) {
			throw new RuntimeException("Bad or missing file " + fileName);
		}
		return root;
	}

	protected Element getDummyTerminalResponseTree() {
		// Loaded once and then reused; setDummyTerminalResponseTree can replace it, for example
		// with a custom template.
		if (dummyTerminalResponseTree == null) {
			dummyTerminalResponseTree = buildDummyTerminalResponse();
		}
		return dummyTerminalResponseTree;
	}

	protected void setDummyTerminalResponseTree(Element tree){
		dummyTerminalResponseTree = tree;
	}


	public void produceReset(String initParm) throws ApduException {
		super.produceReset(initParm);

		String atr = HexUtils.byteArrayToHexString(super.getLastResponse());
		// A null ATR would otherwise be passed to replace, which would throw.
		if (atr == null) {
			atr = "";
		}

		response.replace(0, response.length(), atr);
	}

	/**
	 * Returns the default class to use for commands.
	 * 
	 * @return The default class 
	 */
	public String getCommandClass() {
		// Starts as A0.
		return commandClass;
	}
	/**
	 * Sets the default class to use for commands. Possible values are:
	 * <ul>
	 * <li> 00
	 * <li> 80
	 * <li> A0 (default)
	 * </ul>
	 * 
	 * @param commandClass 	
	 * 						One of the values above.
	 */
	public void setCommandClass(String commandClass) {
		// Anything other than 00, 80 or A0 is rejected with an unchecked exception, and the stored
		// class stays unchanged.
		if (! (commandClass.equals(TAG_CLASS_00) || commandClass.equals(TAG_CLASS_80) ||
				commandClass.equals(TAG_CLASS_A0) ) ) {
			throw new RuntimeException(new ApduException("Bad class settings, " + commandClass + " not allowed"));
		}

		this.commandClass = commandClass;
		ApduInterface back = getNextListener();
		// A direct ActivePipeListenerImpl is also a PipeApduListener, so it must be tested first
		// to recurse down the chain itself.
		if (back instanceof ActivePipeListenerImpl){
			((ActivePipeListenerImpl)back).setCommandClass(commandClass);
		} else if (back instanceof PipeApduListener){
			// Otherwise the next listener is asked for an ActivePipeListenerImpl further down,
			// which is updated when one is found.
			ActivePipeListenerImpl resourceListener = (ActivePipeListenerImpl) ((PipeApduListener)back).getListener(ActivePipeListenerImpl.class);
			if (resourceListener != null) {
				resourceListener.setCommandClass(commandClass);
			}
		}
	}
	public void produceAPDU(String header, int inLen, String data, int expectedResponseLength, String expectedResponse, String expectedStatus) throws ApduException {
		ApduContainer apdu = new ApduContainer(header, data);
		apdu.setExpectedLength(expectedResponseLength);
		apdu.setExpectedData(expectedResponse);
		if (expectedStatus != null) {
			apdu.setExpectedStatus( GenericApduListener.toVector(expectedStatus) );
		}
		produceAPDU(apdu);
	}

	protected String retrieveClass4GetResponse(String _class){
		// The first hex digit is the class nibble and class 8 becomes 0; the rest is parsed as hex
		// and bit value 4 is cleared. For example, "84" becomes "00" and "A0" stays "A0".
		String claString = _class.substring(0, 1);
		String lowDigitString = _class.substring(1);

		if (claString.equals("8")){
			claString = "0";
		}
		
		int lowDigit = Integer.parseInt(lowDigitString, 16);
		lowDigit &= 0xfffffffb;

		return claString + Integer.toHexString(lowDigit);
	}

	public void produceAPDU(ApduContainer command) throws ApduException {
		// Each call starts a fresh response buffer, so getResponseAsByteArray covers one command
		// and its follow-ups.
		response = new StringBuffer();

		String _class = command.getHeader().substring(0,2);
		String header = command.getHeader();
		String inData = command.getData();
		int inLc = command.getDataLength();
		int expectedResponseLength = command.getExpectedResponseLength();
		String comment = command.getComment();
		String context = command.getContext();
		
		if (!isActive()) {
			// In inactive mode the command goes out with a wildcard status and no follow-ups, and
			// the results are then checked against the command's own expectations.
			ApduContainer apdu = new ApduContainer(header, inData, expectedResponseLength, "????");
			apdu.setForceExtFormat(command.getForceExtFormat());
			apdu.setComment(comment);
			apdu.setContext(context);
			extraProduceAPDU(apdu);
			checkExpectedData(command.getAllExpectedData());
			checkExpectedStatus(command.getAllExpectedStatus());
			return;
		}

		if (isLastListenerVirtual()) {
			// With a virtual last listener, the expectations are passed on so that
			// extraProduceAPDU can build the status and response from them.
			ApduContainer apdu = new ApduContainer(header, inData, expectedResponseLength, 
					command.getExpectedResponse(), command.getExpectedStatus(), command.getForceExtFormat());
			apdu.setComment(comment);
			apdu.setContext(context);
			extraProduceAPDU(apdu);
			return;
		}

		// A zero data length means any data string is dropped before sending.
		if (inLc == 0) {
			inData = "";
		}

		// The status is wildcarded here because the final status is only known after the follow-up
		// exchanges below.
		ApduContainer apdu = new ApduContainer(header, inData, expectedResponseLength, "????");
		apdu.setForceExtFormat(command.getForceExtFormat());
		apdu.setComment(comment);
		apdu.setContext(context);
		extraProduceAPDU(apdu);

		// Only acts on 6200 when warnings are managed; it runs before the 61/9F/9E and 6C checks,
		// which read the status it leaves.
		produceWarningGetResponse(getStatus(), _class);

		if ( hasToSendGetResponse(getSW1()) ) {
			produceGetResponse(_class);
		} else if ( hasToReSendCommand(getSW1()) ) {
			// A 6C status means the card wants the same header again with Le equal to SW2 and no
			// data.
			apdu = new ApduContainer(header, "", ByteUtility.byteToInt(getSW2()), "????");
			apdu.setForceExtFormat(command.getForceExtFormat());
			apdu.setComment(comment);
			apdu.setContext(context);
			extraProduceAPDU(apdu);
		}

		if (hasToSendFetch( getSW1() )) {
			// Handles a single proactive command; further 91xx statuses are handled through the
			// terminal-response path, whose own produceAPDU starts a new buffer, so this command's
			// data is put back after it.
			StringBuffer gathered = response;
			produceFetchAndManageProactiveCommand(_class);
			response = gathered;
		}
		// The checks come after every follow-up, so they see the gathered data and the last
		// status.
		checkExpectedData(command.getAllExpectedData());
		checkExpectedStatus(command.getAllExpectedStatus());
	}

	public void produceGetResponse(String _class) throws ApduException{
		// SW2 is read as unsigned, so 0xF0 gives an Le of 240.
		produceGetResponse(_class, ByteUtility.byteToInt(getSW2()));
	}
	
	public void produceGetResponse(String _class, int le) throws ApduException{
		produceGetResponse(_class, le, "GET RESPONSE");
	}
	
	public void produceGetResponse(String _class, int le, String desc) throws ApduException{
		// Goes through extraProduceAPDU, so the status is updated and any data is appended to the
		// buffer.
		ApduContainer apdu = new ApduContainer(retrieveClass4GetResponse(_class) + GET_RESPONSE_INS_P1_P2, "", le, "????");

		extraProduceAPDU(apdu);
	}


	public void produceWarningGetResponse(byte[] status, String _class) throws ApduException {
		if (isWarningStatus(status)) {
			// This GET RESPONSE goes through the parent class, so the status kept here is not
			// updated by it.
			super.produceAPDU(retrieveClass4GetResponse(_class) + GET_RESPONSE_INS_P1_P2, 0, "", 0, null, "????");
			addResponse( super.getLastResponse() );

			byte[] lastStatus = super.getLastStatus();
			if (lastStatus[0] == SW1_6C || lastStatus[0] == SW1_61) {
				// A negative byte is shifted into 0 to 255; for example, -16 gives 240.
				produceGetResponse(_class, lastStatus[1] >= 0 ? lastStatus[1] : (lastStatus[1] + 256));
			}
		}
	}

	public boolean isWarningStatus(byte[] status){
		// Is true only when warning management is on and the status is exactly 6200.
		boolean result = isManageWarnings();
		result = result && status[0] == SW_6200[0];
		result = result && status[1] == SW_6200[1];
		return result;
	}

	public static boolean hasToSendGetResponse(byte sw1){
		return ByteUtility.byteToInt(sw1) == SW1_61 ||
		ByteUtility.byteToInt(sw1) == SW1_9F ||
		ByteUtility.byteToInt(sw1) == SW1_9E;
	}
	public static boolean hasToSendFetch(byte sw1){
		return ByteUtility.byteToInt(sw1) == SW1_91;
	}

	public static boolean hasToReSendCommand(byte sw1){
		return ByteUtility.byteToInt(sw1) == SW1_6C;
	}




	public static String extractCommandType(String proactiveCommand){
		// Takes the second byte of the value of tag 81; for a value 01 13 00 the type is "13".
		return BERTLVParser.getTagValueIgnoreCompReq("81", proactiveCommand).substring(2,4);
	}

	public byte[] getResponseAsByteArray(){
		return HexUtils.hexStringToByteArray( response.toString() );
	}

	/**
	 * Callers, and the checks after the follow-ups, see the data gathered here.
	 */
	public byte[] getLastResponse() throws ApduException{
		return getResponseAsByteArray();
	}

	/**
	 * A control command's reply replaces the gathered data.
	 */
	public void produceCommand(String command, String expectedResponse) throws ApduException{
		super.produceCommand(command, expectedResponse);
		response = new StringBuffer();
		addResponse( super.getLastResponse() );
	}





	public static boolean isSendData(String command){
		return isCommandType(command, "43");
	}
	public static boolean isReceiveData(String command){
		return isCommandType(command, "42");
	}
	public static boolean isSendSms(String command){
		return isCommandType(command, "13");
	}
	public static boolean isOpenChannel(String command){
		return isCommandType(command, "40");
	}
	public static boolean isMoreTime(String command){
		return isCommandType(command, "02");
	}
	public static boolean isTimerManagement(String command){
		return isCommandType(command, "27");
	}
	public static boolean isCommandType(String command, String commmand_value){
		// Uses plain string equality, so the type must match in exact text, including case.
		return command.equals(commmand_value);
	}




	public String getSuspendedProactiveCommand(){
		return suspendedProactiveCommand;
	}

	public void setSuspendedProactiveCommand(String suspendedProactiveCommand) {
		this.suspendedProactiveCommand = suspendedProactiveCommand;
	}

	/**
	 * If a proactive command is available (and suspended), it will be managed immediately
	 */
	public void manageSuspendedProactiveCommand() throws ApduException {
		// The stored command is cleared only after it is handled, so an exception leaves it in
		// place.
		if (getSuspendedProactiveCommand() != null) {
			manageProactiveCommand(getSuspendedProactiveCommand());
			setSuspendedProactiveCommand(null);
		}
	}
}
