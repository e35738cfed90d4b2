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
		if (c.mode != 38 && c.optionsButton.isEnabled() && (!c.isFlag2Set() || value < 2)
				&& (!c.isFlag4Set() || value < 4) && (!c.isFlag8Set() || value < 8) && (!c.isFlag16Set() || value < 16)
				&& (!c.isFlag32Set() || value < 32) && (!c.isFlag64Set() || value < 64)
				&& (!c.isFlag128Set() || value < 128)) {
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
