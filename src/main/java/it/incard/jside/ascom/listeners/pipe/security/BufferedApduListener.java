/*
 * Records each APDU container passed to produceAPDU in a shared vector. When a next listener
 * exists, the command is forwarded first and the reply it leaves behind is stored as the
 * container's expected data. Callers read the recording either as the live vector or as an array
 * copy. getLastStatus reports 9000 whatever was exchanged.
 */
package it.incard.jside.ascom.listeners.pipe.security;

import it.incard.jside.ascom.ApduInterface;
import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.exceptions.ApduException;
import it.incard.jside.ascom.listeners.PipeApduListener;
import it.incard.jside.inutil.HexUtils;

import java.util.Vector;

/**
 * Example Listener: Simple recorder for APDUs.<br>
 * <br>
 * It records APDUs into the container, concatenating the responses in a vector of ApduContainers.<br>
 * This object is used for examples and as an example (emphasis to be put on the last item)
 * 
 *
 */
public class BufferedApduListener extends PipeApduListener
{
	/**
	 * Grows by one entry per produceAPDU call. getBufferedApdus returns this same object, so a
	 * caller holding it sees later additions, and setBufferedApdus replaces it outright.
	 */
	Vector<ApduContainer> bufferedApdus = new Vector<ApduContainer>(); 

	/**
	 * 
	 * 
	 * @param ai : the current ApduInterface object
	 * 
	 */
	public BufferedApduListener(ApduInterface ai) 
	{
		super(ai, true);
	}

    /**
     * Returns the whole buffer.
     * @return
     * 		the Vector of ApduContainers
     */
	public Vector<ApduContainer> getBufferedApdus() {
		return bufferedApdus;
	}

    /**
     * Sets the @param v as the buffer.
     * Pay attention to the hold reference.
     * @param v
     * 
     */
	public void setBufferedApdus(Vector<ApduContainer> v) {
		this.bufferedApdus = v;
	}
	
	/*
	 * Produces an Apdu, recording it.
	 * 
	 */	
	public void produceAPDU(ApduContainer cont) throws ApduException {
		if(getNextListener() != null)
		{
			getNextListener().produceAPDU(cont);
			// The response is read only after forwarding, so it is the reply to this very command.
			// With no next listener the container is stored unchanged.
			cont.setExpectedData(HexUtils.byteArrayToHexString(getLastResponse()));
		}
		getBufferedApdus().add(cont);
	}
	
	  /**
	   * Retrieves the whole amount of recorded ApduContainer objects, by means of an array of ApduContainer objects.
	   * @return
	   * 			- an array of ApduContainers
	   */
	public ApduContainer[] getBufferAsApduContainerArray()
	{
		Vector<ApduContainer> v = getBufferedApdus();
		// The array is sized to the count at call time and filled in recording order.
		ApduContainer[] rv = new ApduContainer[v.size()];
		int k = 0;
		for (ApduContainer container : v)
			rv[k++] = container;
		
		return rv;
	}

	/**
	 * Standard status.
	 * @return
	 * 			- the status word 9000
	 */
	public byte[] getLastStatus() throws ApduException
	{
		return new byte[]{(byte) 0x90, (byte) 0x00};
	}
}
