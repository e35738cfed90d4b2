package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class OptionsDialogListener extends MouseAdapter {
	final HAM_convert c;
	private final int value;

	OptionsDialogListener(final HAM_convert c, final int value) {
		this.c = c;
		this.value = value;
	}

	@Override
	public void mouseReleased(final MouseEvent me) {
		// Opens only outside mode 38. Each set flag caps value below its own number: with flag 8
		// set, values 8 and up are ignored, while 0 to 7 still open the dialog.
		if (c.mode != 38 && c.optionsButton.isEnabled() && (!c.isMax2Colors() || value < 2)
				&& (!c.isMax4Colors() || value < 4) && (!c.isMax8Colors() || value < 8) && (!c.isMax16Colors() || value < 16)
				&& (!c.isMax32Colors() || value < 32) && (!c.isMax64Colors() || value < 64)
				&& (!c.isMax128Colors() || value < 128)) {
			// set by the dialog when the settings need to be reapplied
			boolean[] refreshFlag = new boolean[1];
			final OptionsDialog dlg = new OptionsDialog(c.frame, c.settings, c.options, c.locale, c.currentSettings(), refreshFlag);
			dlg.preselect(value);
			dlg.setVisible(true);
			if (refreshFlag[0]) {
				c.refresh();
			}
		}
	}
}
