/*
 * The settings a script passes to a listener that ends a chain: reset parameters and the script
 * lines that error messages name.
 */
package it.incard.jside.ascom;

public interface ApduInterfaceExt {

	public void setResetParams(int resetProtocol, int resetType);

	public void setLines(int line1, int line2);
}
