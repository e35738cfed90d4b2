/*
 * A modal dialog that edits one colour of a palette. Picking an entry loads its colour from shown,
 * with each gun scaled to 0-max, and the preview follows the gun spinners. OK first copies shown
 * into palette when they are different arrays. It then stores the chosen colour and sets
 * refresh[0], so the caller can tell after the dialog closes that something changed.
 */
package app;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The palette editor: a modal dialog that edits one entry of the editor's palette. Each gun is set
 * in the mode's depth (bitsPerGun bits); OK stores the colour, starting from the palette shown now.
 */
class OptionsDialog extends JDialog {
    private final int[] palette;
    private final int[] shown;
    private final int max;
    private final boolean[] refresh;
    private final JSpinner entry = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
    private final JSpinner[] guns = new JSpinner[3];
    private final JLabel preview = new JLabel();

    OptionsDialog(JFrame owner, int[] palette, int bitsPerGun, Locale locale, int[] shown, boolean[] refresh) {
        super(owner, "Palette editor", true);
        setLocale(locale);
        this.palette = palette;
        this.shown = shown;
        // Top gun level: 4 bits per gun give 15.
        this.max = (1 << bitsPerGun) - 1;
        this.refresh = refresh;
        setLayout(new GridLayout(0, 2, 4, 4));
        add(new JLabel("Entry"));
        add(entry);
        String[] names = {"Red", "Green", "Blue"};
        for (int i = 0; i < 3; i++) {
            guns[i] = new JSpinner(new SpinnerNumberModel(0, 0, max, 1));
            guns[i].addChangeListener(e -> preview.setBackground(new Color(chosen())));
            add(new JLabel(names[i] + " (0-" + max + ")"));
            add(guns[i]);
        }
        preview.setOpaque(true);
        add(new JLabel("Colour"));
        add(preview);
        entry.addChangeListener(e -> preselect((Integer) entry.getValue()));
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            // The arrays are compared by reference, so the editor's palette takes on the shown one
            // before the single entry is set.
            if (shown != palette) {
                System.arraycopy(shown, 0, palette, 0, Math.min(shown.length, palette.length));
            }
            palette[(Integer) entry.getValue()] = chosen();
            refresh[0] = true;
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        add(ok);
        add(cancel);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Picks entry i and shows its colour, rounded to the mode's depth. */
    void preselect(int i) {
        // When called from the entry listener the value is unchanged, so the spinner fires no
        // further event.
        entry.setValue(i);
        int rgb = i < shown.length ? shown[i] : 0;
        for (int g = 0; g < 3; g++) {
            // Scales 0-255 to 0-max: red 128 with max 15 gives 7.53, rounded to 8.
            guns[g].setValue((int) Math.round(((rgb >> (16 - 8 * g)) & 255) * max / 255.0));
        }
    }

    private int chosen() {
        int rgb = 0;
        for (int g = 0; g < 3; g++) {
            // Back to 0-255: level 8 of 15 gives 136, so a shown 128 is stored as 136.
            rgb = rgb << 8 | (int) Math.round((Integer) guns[g].getValue() * 255.0 / max);
        }
        return rgb;
    }
}
