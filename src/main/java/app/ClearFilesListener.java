/*
 * On mouse release, empties the owner's input file list, doing nothing while the clear button is
 * disabled.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClearFilesListener extends MouseAdapter {
	final HAM_convert c;

	ClearFilesListener(final HAM_convert c) {
		this.c = c;
	}

	@Override
	public void mouseReleased(final MouseEvent me) {
		if (c.clearButton.isEnabled()) {
			c.inputFiles.clear();
		}
	}
}
