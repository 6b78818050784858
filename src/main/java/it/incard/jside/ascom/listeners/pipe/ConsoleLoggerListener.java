/*
 * Logs each operation that passes through the listener chain to standard output, with an indent
 * prefix, and then forwards it unchanged. One static flag turns printing on or off for every
 * instance. Reset, APDU and control calls catch any downstream error first, print the returned
 * data when the reader type is 2, and then rethrow the error. An OFF line is printed after
 * forwarding, while the other operations are printed before it.
 */
package it.incard.jside.ascom.listeners.pipe;

import it.incard.jside.ascom.ApduInterface;
import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.listeners.PipeApduListener;
import it.incard.jside.inutil.HexUtils;

public class ConsoleLoggerListener extends PipeApduListener {
	protected String indent;
	/**
	 * Static, so printEnable affects all loggers at once.
	 */
	public static boolean printEnabled = true; 
	
	public ConsoleLoggerListener(ApduInterface back, String indent) {
		super(back);
		setIndent(indent);
	}

	public static void printEnable(boolean printEnabled){
		ConsoleLoggerListener.printEnabled = printEnabled;
	}

	public static boolean isPrintEnabled(){
		return ConsoleLoggerListener.printEnabled;
	}

	public void produceSpace() throws ApduException {
		print("");
		super.produceSpace();
	}

	public void produceReset(String initParm) throws ApduException {
		ApduException error = null;
		
		String initParmString = "";
		if (initParm != null && initParm.length() > 0) {
			initParmString = " '" + initParm + "'";
		}
		
		print("RESET" + initParmString);

		// The error is held so the ATR line is still printed for a failed reset.
		try {
			super.produceReset(initParm);
		} catch (ApduException e) {
			error = e;
		}

		// reader type 2: the returned data is logged too
		if ( queryReaderType() == 2 ) {
			print("  ATR: '" + HexUtils.byteArrayToHexString(getLastResponse()) + "'");
		}

		if (error != null) {
			throw error;
		}
	}

	public void produceRemark(String remark) throws ApduException {
		print("# " + remark);
		super.produceRemark(remark);
	}

	public void produceOff() throws ApduException {
		super.produceOff();
		print("OFF");
	}

	public void produceAPDU(String header, int lcValue, String inData, int dataLeValue, String expectedOutString, String expectedReturn) throws ApduException {
		if (expectedOutString == null) {
			expectedOutString = "";
		}
		if (expectedReturn == null) {
			// Null expectations become an empty response and the wildcard status, and the call is
			// passed to the container overload so each APDU is printed once.
			expectedReturn = "????";
		}
		produceAPDU(new ApduContainer(header, inData, dataLeValue, expectedOutString, expectedReturn, false));
	}




	protected void print(ApduContainer command)
	{
		String leString = "";
		String dataString = command.toString();
		if (command.getExpectedResponseLength() != -1) {
			// An Le of -1 means none was given, and it is then left out of the line.
			leString = " le: " + HexUtils.byte2String(command.getExpectedResponseLength());
		}
		String lc = HexUtils.byte2String(command.length());
		String expResString = "";
		if (command.getExpectedResponse() != null && command.getExpectedResponse().length() > 0) {
			expResString = " expRes: " + command.getExpectedResponse();
		}
		
		if (command.getForceExtFormat()) {
			// In extended format, Lc is printed as 00 followed by the two-byte data length.
			lc = "00" + HexUtils.byte2String(command.getDataLength() >> 8) + HexUtils.byte2String(command.getDataLength());
			leString = "";
			if (command.getExpectedResponseLength() != -1) {
				// The leading 00 on an extended Le is printed only when the command has no data,
				// since an Lc field already carries it otherwise.
				leString = " le: " + (command.length() > 0 ? "" : "00") + HexUtils.byte2String(command.getExpectedResponseLength() >> 8) + HexUtils.byte2String(command.getExpectedResponseLength());
			}
		}
		
		print("APDU " + command.getHeader() + " lc: " + lc + " cmdData: " + dataString + leString + expResString + " expStatus: " + command.getExpectedStatus());
	}

	public void produceAPDU(ApduContainer command) throws ApduException {
		ApduException error = null;

		print(command);

		try {
			super.produceAPDU(command);
		} catch (ApduException e) {
			error = e;
		}

		if ( queryReaderType() == 2 ) {
			print("  Response: '" + HexUtils.byteArrayToHexString(getLastResponse()) + "'");
			print("  Status:   '" + HexUtils.byteArrayToHexString(getLastStatus()) + "'");
		}

		if (error != null) {
			throw error;
		}
	}

	public void produceCommand(String command, String expectedResponse) throws ApduException {
		ApduException error = null;

		// The opening quote is printed with the command, so the closing quote comes from here,
		// with the expected response in its own quotes when given.
		String expectedResponseString = "'";
		if (expectedResponse != null && expectedResponse.length() > 0) {
			expectedResponseString = "' '" + expectedResponse + "'";
		}

		print("CONTROL '" + command + expectedResponseString);

		try {
			super.produceCommand(command, expectedResponse);
		} catch (ApduException e) {
			error = e;
		}

		if ( queryReaderType() == 2 ) {
			print("  Response: '" + HexUtils.byteArrayToHexString(getLastResponse()) + "'");
		}

		if (error != null) {
			throw error;
		}
	}

	public void produceToken(String name, String value) throws ApduException {
		print("TOKEN \"" + name + "\" \"" + value + "\"");
		super.produceToken(name, value);
	}

	protected void print(String s) {
		if (isPrintEnabled()) {
			// Each line starts with this instance's indent, so nested chains can be told apart.
			System.out.println(getIndent() + s);
		}
	}

	public String getIndent() {
		return indent;
	}

	public void setIndent(String indent) {
		this.indent = indent;
	}
}
