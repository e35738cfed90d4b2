package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WindowTest {
    private HAM_convert window;

    /** Builds the window the way CommandLineConverter does. */
    private void build() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            window = new HAM_convert();
            window.systemOptionComboBox.setSelectedIndex(0);
        });
    }

    private void click(java.awt.Component source, java.awt.event.MouseListener listener) throws Exception {
        SwingUtilities.invokeAndWait(() -> listener.mouseReleased(new MouseEvent(source, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false)));
    }

    @Test
    public void everyModeReconfiguresTheControls() throws Exception {
        build();
        for (int i = 0; i < HAM_convert.MODES.length; i++) {
            final int index = i;
            SwingUtilities.invokeAndWait(() -> window.systemOptionComboBox.setSelectedIndex(index));
            assertEquals(HAM_convert.MODES[i], i == 30 ? 0 : i, window.mode);
            assertEquals(i == 30, window.ham5Mode);
            assertEquals(i == 34 || i == 35, window.atariMode);
            assertEquals(i == 22 || i == 37 || i == 34 || i == 35, window.dynamicMode);
        }
        SwingUtilities.invokeAndWait(() -> window.systemOptionComboBox.setSelectedIndex(7));
        assertEquals(7, window.diversityComboBox.getItemCount());
        assertEquals(11, window.ditherComboBox.getItemCount());
        assertEquals("Atkinson", window.ditherComboBox.getItemAt(0));
        SwingUtilities.invokeAndWait(() -> window.systemOptionComboBox.setSelectedIndex(20));
        assertEquals("1x3", window.ditherComboBox.getItemAt(1));
        SwingUtilities.invokeAndWait(() -> window.systemOptionComboBox.setSelectedIndex(0));
        assertEquals("Checks (lines-mixed, optimal)", window.ditherComboBox.getSelectedItem());
        assertEquals(7, window.paletteSourceComboBox.getItemCount());
    }

    @Test
    public void swatchPastTheColourCountOpensNoEditorAndOneWithinRecolours() throws Exception {
        build();
        SwingUtilities.invokeAndWait(() -> window.systemOptionComboBox.setSelectedIndex(5));
        click(window.paletteSwatches[20], new OptionsDialogListener(window, 20));
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof OptionsDialog && w.isShowing());
        }
        Thread helper = new Thread(() -> {
            try {
                OptionsDialog dialog = null;
                while (dialog == null) {
                    Thread.sleep(50);
                    for (Window w : Window.getWindows()) {
                        dialog = w instanceof OptionsDialog && w.isShowing() ? (OptionsDialog) w : dialog;
                    }
                }
                OptionsDialog shown = dialog;
                SwingUtilities.invokeAndWait(() -> {
                    for (java.awt.Component component : shown.getContentPane().getComponents()) {
                        if (component instanceof JSpinner && ((JSpinner) component).getModel().getValue().equals(0)
                                && ((javax.swing.SpinnerNumberModel) ((JSpinner) component).getModel()).getMaximum().equals(15)) {
                            ((JSpinner) component).setValue(15);
                        }
                        if (component instanceof JButton && ((JButton) component).getText().equals("OK")) {
                            ((JButton) component).doClick();
                        }
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        helper.start();
        click(window.paletteSwatches[3], new OptionsDialogListener(window, 3));
        helper.join(10000);
        assertEquals(0xFFFFFF, window.settings[3]);
        assertEquals(3, window.paletteSourceComboBox.getSelectedIndex());
        assertTrue(window.paletteSwatches[3].getBackground().getRGB() == 0xFFFFFFFF);
    }
}
