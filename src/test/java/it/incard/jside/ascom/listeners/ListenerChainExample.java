/*
 * The README example: runs the two listener chains on the stand-in reader and card of stubs/ and
 * prints each command, response and status as the console loggers see them.
 */
package it.incard.jside.ascom.listeners;

import it.incard.jside.ascom.containers.ApduContainer;
import it.incard.jside.ascom.listeners.outputter.ReaderListener;
import it.incard.jside.ascom.listeners.pipe.ActivePipeListenerImpl;
import it.incard.jside.ascom.listeners.pipe.ConsoleLoggerListener;
import it.incard.jside.ascom.listeners.pipe.security.Listener0348;
import it.incard.jside.ascom.listeners.pipe.security.Listener0348Impl;
import it.incard.jside.ascom.model.config.Config0348Const;
import it.incard.jside.ascom.model.data.ResponsePacketStructure;

public class ListenerChainExample {

	/**
	 * Runs two scripts on the first reader, each chain ending in the same ReaderListener; the card
	 * is powered off after the first script and powered again by the reset of the second.
	 */
	public static void main(String[] args) throws Exception {
		ReaderListener reader = new ReaderListener();
		reader.select("*");

		// 1. logger -> active listener -> logger -> reader
		ActivePipeListenerImpl active = new ActivePipeListenerImpl(new ConsoleLoggerListener(reader, "    "));
		// The outer logger prints with no indent and the inner one with four spaces, so commands
		// the active listener adds on its own, such as GET RESPONSE, show up only in the indented
		// lines.
		ConsoleLoggerListener script = new ConsoleLoggerListener(active, "");
		// The ?? accepts any last ATR byte; the card's ATR ends in 63.
		script.produceReset("3B84800153494D31??");
		script.produceAPDU("00A40000", 2, "2FE2", -1, "", "9000");
		script.produceAPDU("00B00000", 0, "", 10, "98940010325476981032", "9000");
		script.produceCommand("00", ReaderListener.CTL_RESPONSE_TYPE);
		script.produceCommand("02", "01");
		// Sent to the active listener directly, so only the inner logger prints this TERMINAL
		// PROFILE and the FETCH and TERMINAL RESPONSE commands that answer the proactive session
		// it opens.
		active.produceTerminalProfile("FFFFFFFF");
		script.produceOff();

		// 2. logger -> 03.48 listener -> logger -> reader
		Listener0348 ota = new Listener0348Impl(new ConsoleLoggerListener(reader, "    "));
		script = new ConsoleLoggerListener(ota, "");
		script.produceReset();
		script.produceAPDU("00A4000C", 2, "2FE2", -1, "", "9000");
		// A single APDU through the 03.48 listener travels in its own command packet, so this PoR
		// shows count 01 and status 9000, as Listener0348Test checks.
		printPoR(script, ota);
		ApduContainer[] list = {
			new ApduContainer("00A4000C", "2FE2", "", "9000"),
			new ApduContainer("00D60000", "0102", "", "9000"),
			new ApduContainer("00B00000", "", "0102", "9000") };
		ota.producePackedAPDUs(list);
		printPoR(script, ota);
		ota.getConfig0348().setMode(Config0348Const.TAG_MODE_EXPANDED);
		// The same list again in expanded mode; the card runs a packet only when its counter is
		// higher than the last one it accepted, otherwise it answers RSC 02.
		ota.producePackedAPDUs(list);
		printPoR(script, ota);
		script.produceOff();
	}

	/**
	 * Reads the response packet of the last packet sent and prints its status code, the code's
	 * text and the additional data.
	 */
	private static void printPoR(ConsoleLoggerListener script, Listener0348 ota) throws Exception {
		ResponsePacketStructure por = ota.buildRPS();
		script.produceRemark("PoR " + por.getRscAsString() + " (" + por.getRscDescription() + "), data " + por.getAddRespDataAsString());
	}
}
