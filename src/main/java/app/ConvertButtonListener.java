/*
 * Starts a conversion when the enabled convert button is released with input files present: it
 * sets the converting flag, calls startConversion, then starts the worker, while an empty list
 * only shows a message.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ConvertButtonListener extends MouseAdapter {
	final HAM_convert c;

	ConvertButtonListener(final HAM_convert c) {
		this.c = c;
	}

	@Override
	public void mouseReleased(final MouseEvent me) {
		if (c.convertButton.isEnabled() && !c.inputFiles.isEmpty()) {
			c.converting = true;
			c.startConversion();
			c.worker.start();
		}
		if (c.convertButton.isEnabled() && c.inputFiles.isEmpty()) {
			c.showMessage("No input files selected.");
		}
	}
}
