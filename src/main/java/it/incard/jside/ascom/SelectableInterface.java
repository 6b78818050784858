/*
 * A listener that drives one of several readers, chosen by name.
 */
package it.incard.jside.ascom;

import it.incard.jside.ascom.exceptions.ApduException;

public interface SelectableInterface {

	public void select(String readerName) throws ApduException;

	public void unselect() throws ApduException;

	public boolean selected() throws ApduException;

	public String[] getAmicableNames() throws ApduException;

	public boolean isCardInserted(String readerName) throws ApduException;
}
