/*
 * Drives the main window on the Swing event thread as a user would: selecting every entry of the
 * mode list, clicking palette swatches, editing a colour in a dialog, saving the palette, and
 * converting a queued file. build() creates the shared window, click() calls a listener's
 * mouseReleased with a made-up event, and answer() starts a thread that waits for the next dialog
 * and operates its controls. A test starts answer() before the click that opens the dialog, and
 * waits for it with join before checking the results.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class WindowTest {
    /**
     * Set by build() at the start of each test that uses it.
     */
    private HAM_convert window;

    /** Builds the window the way CommandLineConverter does. */
    private void build() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            window = new HAM_convert();
            window.systemOptionComboBox.setSelectedIndex(0);
        });
    }

    private void click(java.awt.Component source, java.awt.event.MouseListener listener) throws Exception {
        // The listener is called directly with a synthetic release event on the event thread; no
        // real mouse input is involved.
        SwingUtilities.invokeAndWait(() -> listener.mouseReleased(new MouseEvent(source, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false)));
    }

    @Test
    public void everyModeReconfiguresTheControls() throws Exception {
        build();
        for (int i = 0; i < HAM_convert.MODES.length; i++) {
            final int index = i;
            SwingUtilities.invokeAndWait(() -> window.systemOptionComboBox.setSelectedIndex(index));
            // For each list index, mode equals the index except index 30, which gives mode 0; the
            // three flags are true only for the listed indices.
            assertEquals(HAM_convert.MODES[i], i == 30 ? 0 : i, window.mode);
            assertEquals(i == 30, window.ham5Mode);
            assertEquals(i == 34 || i == 35, window.atariMode);
            assertEquals(i == 22 || i == 37 || i == 34 || i == 35, window.dynamicMode);
        }
        SwingUtilities.invokeAndWait(() -> window.systemOptionComboBox.setSelectedIndex(34));
        // Under index 34 swatch 4 is drawn and swatch 8 is not, and half-bright stays off.
        assertTrue(window.paletteSwatches[4].isOpaque() && !window.paletteSwatches[8].isOpaque() && !window.ehbMode);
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
    public void swatchPastTheColourCountOpensNoEditorAndAnEditRecoloursAndSavesTheShownEntries() throws Exception {
        build();
        SwingUtilities.invokeAndWait(() -> window.systemOptionComboBox.setSelectedIndex(5));
        // Under index 5 a click on swatch 20 must not leave any OptionsDialog showing.
        click(window.paletteSwatches[20], new OptionsDialogListener(window, 20));
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof OptionsDialog && w.isShowing());
        }
        // The helper sets every spinner at 0 whose maximum is 15 to 15, then clicks OK, which
        // turns entry 3 white.
        Thread helper = answer(pane -> {
            for (java.awt.Component component : pane.getComponents()) {
                if (component instanceof JSpinner && ((JSpinner) component).getModel().getValue().equals(0)
                        && ((javax.swing.SpinnerNumberModel) ((JSpinner) component).getModel()).getMaximum().equals(15)) {
                    ((JSpinner) component).setValue(15);
                }
                if (component instanceof JButton && ((JButton) component).getText().equals("OK")) {
                    ((JButton) component).doClick();
                }
            }
        });
        // The helper is already polling for a dialog before this click opens one.
        click(window.paletteSwatches[3], new OptionsDialogListener(window, 3));
        // join waits at most ten seconds and does not fail on a timeout; the assertions below do.
        helper.join(10000);
        assertEquals(0xFFFFFF, window.editorPalette[3]);
        // Editing a colour also switches the palette source list to index 3 and repaints swatch 3
        // in opaque white.
        assertEquals(3, window.paletteSourceComboBox.getSelectedIndex());
        assertTrue(window.paletteSwatches[3].getBackground().getRGB() == 0xFFFFFFFF);
        File saved = File.createTempFile("palette", ".pal");
        // The save dialog's content pane is expected to hold the JFileChooser first; the helper
        // picks the temporary file and approves it.
        Thread chooser = answer(pane -> {
            JFileChooser files = (JFileChooser) pane.getComponent(0);
            files.setSelectedFile(saved);
            files.approveSelection();
        });
        SwingUtilities.invokeAndWait(() -> window.paletteButton.doClick());
        chooser.join(10000);
        // The saved file holds 16 entries with the edited colour at 3.
        int[] palette = PaletteFiles.read(saved);
        assertEquals(16, palette.length);
        assertEquals(0xFFFFFF, palette[3]);
        File picture = Cli.picture("ehb.png", 32, 16);
        SwingUtilities.invokeAndWait(() -> {
            // Under index 7 a queued picture is converted on this thread; lastPalette must equal
            // its first 32 entries followed by their half-bright copies.
            window.systemOptionComboBox.setSelectedIndex(7);
            window.inputFiles.addElement(picture.getPath());
        });
        new Converter(window).convertAll();
        assertArrayEquals(Quantizer.withHalfBright(java.util.Arrays.copyOf(window.lastPalette, 32)), window.lastPalette);
    }

    /** Answers the next dialog that shows: hands its content pane to the action on the event thread. */
    private static Thread answer(java.util.function.Consumer<java.awt.Container> action) {
        // Polls every 50 ms through all windows and keeps the last showing JDialog found; with
        // none showing it keeps polling.
        Thread helper = new Thread(() -> {
            try {
                java.awt.Container pane = null;
                while (pane == null) {
                    Thread.sleep(50);
                    for (Window w : Window.getWindows()) {
                        pane = w instanceof JDialog && w.isShowing() ? ((JDialog) w).getContentPane() : pane;
                    }
                }
                // A final copy lets the event-thread lambda use the pane found in the loop.
                java.awt.Container shown = pane;
                SwingUtilities.invokeAndWait(() -> action.accept(shown));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        helper.start();
        return helper;
    }
}
