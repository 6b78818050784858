/*
 * The operations every listener of a chain offers: scripted commands go in through these, and the
 * last response and status come back out.
 */
package it.incard.jside.ascom;

import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.exceptions.ApduException;

import java.util.Vector;

public interface ApduInterface {

	public int queryReaderType();

	public void produceSpace() throws ApduException;

	public void produceRemark(String comment) throws ApduException;

	public void produceReset(String expected) throws ApduException;

	public void produceReset() throws ApduException;

	public void produceOff() throws ApduException;

	public void produceAPDU(ApduContainer command) throws ApduException;

	public void produceAPDU(String header,int lc,String data,int le,String expectedData,String expectedStatus) throws ApduException;

	public void produceCommand(String command,String expectedResponse) throws ApduException;

	public void produceCommand(String command,Vector<String> expectedData) throws ApduException;

	public void produceToken(String name,String value) throws ApduException;

	public byte[] getLastResponse() throws ApduException;

	public byte[] getLastStatus() throws ApduException;

	public void close();
}
