package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class OptionsDialogListener extends MouseAdapter {
	final HAM_convert c;
	private final int entry;

	OptionsDialogListener(final HAM_convert c, final int entry) {
		this.c = c;
		this.entry = entry;
	}

	@Override
	public void mouseReleased(final MouseEvent me) {
		// Opens only outside mode 38. Each set colour limit caps the entry below its own number: with
		// the 8-colour limit set, entries 8 and up are ignored, while 0 to 7 still open the dialog.
		if (c.mode != 38 && c.optionsButton.isEnabled() && (!c.isMax2Colors() || entry < 2)
				&& (!c.isMax4Colors() || entry < 4) && (!c.isMax8Colors() || entry < 8) && (!c.isMax16Colors() || entry < 16)
				&& (!c.isMax32Colors() || entry < 32) && (!c.isMax64Colors() || entry < 64)
				&& (!c.isMax128Colors() || entry < 128)) {
			// set by the dialog when the settings need to be reapplied
			boolean[] refreshFlag = new boolean[1];
			final OptionsDialog dlg = new OptionsDialog(c.frame, c.editorPalette, c.editorBitsPerGun, c.locale, c.shownPalette(), refreshFlag);
			dlg.preselect(entry);
			dlg.setVisible(true);
			if (refreshFlag[0]) {
				c.refresh();
			}
		}
	}
}
