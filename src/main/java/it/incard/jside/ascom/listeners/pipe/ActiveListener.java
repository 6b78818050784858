/*
 * A listener that follows the card's status words on its own and runs its proactive sessions.
 */
package it.incard.jside.ascom.listeners.pipe;

import it.incard.jside.ascom.exceptions.ApduException;

public interface ActiveListener {

	public void produceTerminalProfile(String terminalProfile) throws ApduException;

	public void produceTerminalResponse(String terminalResponse, String desc) throws ApduException;

	public void produceFetch(String desc) throws ApduException;

	public void manageProactiveCommands() throws ApduException;

	public void manageSuspendedProactiveCommand() throws ApduException;

	public void setManageProactiveSessionMode(String manageProactiveSessionMode);

	public void setActive(boolean isActive);

	public void setCommandClass(String commandClass);
}
