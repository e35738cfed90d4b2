/*
 * Builds the main Swing window and holds the mode flags, switches and palette state that the
 * listeners, the command-line start and the conversion all read and write through one shared
 * instance. The constructor places the Settings controls at fixed bounds, fills the three-column
 * Options tab, and registers two action listeners on the mode box whose firing order matters.
 * startConversion creates a worker thread that runs Converter.convertAll; the caller starts it, as
 * processBatchFile does, and when it ends the buttons, swatches and optional preview are updated
 * back on the event thread. lastPalette, while set, takes precedence over editorPalette for
 * painting and saving.
 */
package app;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The main window and the state shared by the command line, the listeners and the conversion.
 * The window is built hidden; CommandLineConverter selects the first mode, which lets
 * ModeSelectionListener configure the controls, and then shows the window or starts converting.
 */
public class HAM_convert {
    static boolean systemOptionFirst = true;
    static boolean showLog = false;

    /**
     * A label's index in this array is the mode number, since the mode box is built from it; tests
     * such as mode == 20 or mode >= 39 in this class refer to these positions, so inserting or
     * reordering labels shifts their meaning.
     */
    static final String[] MODES = {"Amiga OCS HAM6", "Amiga AGA HAM8", "Amiga AAA HAM10", "Amiga OCS 4-color indexed",
            "Amiga OCS 8-color indexed", "Amiga OCS 16-color indexed", "Amiga OCS 32-color indexed", "Amiga OCS 64-color EHB",
            "Amiga AGA 64-color indexed", "Amiga AGA 128-color indexed", "Amiga AGA 256-color indexed", "ZX Spectrum 8x8",
            "ZX Spectrum 8x1", "ZX Spectrum 8x2", "C64 - 2 colors per 8x8 block", "C64 - 2 colors per 8x1 block",
            "C64 - 2 colors per 8x2 block", "C64 - 4 colors per 4x8 block", "C64 - 4 colors per 4x1 block",
            "C64 - 4 colors per 4x2 block", "VGA fakemode (fake 18-bit mode)", "Color bit depth reducer",
            "Amiga OCS Dynamic HiRes/PCHG software mode", "Custom mode", "Commodore Plus/4 - 2 colors per 8x8 block",
            "Commodore Plus/4 - 2 colors per 8x2 block", "Commodore Plus/4 - 4 colors per 4x8 block",
            "Commodore Plus/4 - 4 colors per 4x2 block", "MSX screen 2 - 2 colors per 8x1 block",
            "Interlaced - split to odd and even lines", "Amiga OCS HAM5 (experimental)", "MSX2+ screen 12 - 19268-color YJK",
            "Amiga OCS 2-color indexed", "Robotron KC85/4  - 2 colors per 8x1 block", "Atari 8-bit 5 colors per line",
            "Atari 8-bit 4 colors per line", "Oric - 2 colors per 6x1 block", "Amiga AGA Dynamic HiRes/PCHG software mode",
            "Acorn Archimedes VIDC1 256-color indexed", "Custom - 2 colors per 8x8 block", "MSX2+ screen 10 - 12499-color YJK+YAE",
            "MSX2+ screen 10 - 12499+16-color YJK+YAE (YJK+palette)"};

    //mode and its flags, set by ModeSelectionListener and the command line
    int mode;
    /**
     * Starts at 16; bitsPerGun treats a count above 32 as needing 8 bits per gun in the non-HAM,
     * non-dynamic modes.
     */
    int paletteColorCount = 16;
    /**
     * Written only by the diversity box's listener, from its selected index, and only when the
     * guard there holds.
     */
    short diversityLevel = 5;
    /**
     * ham6Mode starts true, so before any mode is selected isMax16Colors answers true and
     * bitsPerGun answers 4.
     */
    boolean ham5Mode, ham6Mode = true, ham8Mode, ham10Mode, fullPaletteMode, ehbMode, blockMode, lineBlockMode,
            doubleLineBlockMode, limitedTwoColorBlocks, multicolorBlocks, plus4TwoColorMode, plus4FourColorMode,
            plus4DoubleLineMode, msxScreen2Mode, interlacedMode, yjkMode, vgaFakeMode, bitDepthReducerMode, customMode,
            dynamicMode, atariMode, agaDynamicMode, colors2Mode, colors4Mode, colors8Mode, colors16Mode, colors32Mode,
            colors64Mode, colors128Mode, colors256Mode, dualMode, halfbriteSelected, ham6OptionSelected, orderedDitherDefault;
    //command-line and conversion switches
    boolean batchMode, singleFileMode, converting, paletteCountEnabled, enabledColorsSet, animationProfile, sharedPalette,
            customPalette, externalPalette, paletteOptimizer, secondaryOptimizer, wuQuantizer, slicedHam, dithering,
            ditherDefault = true, temporalDither, maskedDither, bayer8x8Dither, blackBackground, skipPng,
            rleCompression = true;

    //palette editor state: the editor's palette, the mode's bits per gun and the last converted palette
    int[] editorPalette = new int[256];
    /**
     * Recomputed from bitsPerGun after every mode selection.
     */
    int editorBitsPerGun = 4;
    final Locale locale = Locale.getDefault();
    /**
     * While non-null, shownPalette, paintSwatches and savePalette use it instead of editorPalette;
     * refresh sets it back to null.
     */
    int[] lastPalette;
    /**
     * Shown in the preview after a conversion only when it is non-null.
     */
    BufferedImage lastResult;
    /**
     * The file list views this model directly, so paths appended by addFiles or processBatchFile
     * appear at once; duplicates are kept.
     */
    final DefaultListModel<String> inputFiles = new DefaultListModel<>();
    /**
     * Replaced by each startConversion call and not started there; the caller must call start on
     * it.
     */
    Thread worker;

    JFrame frame;
    JTabbedPane tabbedPane;
    JPanel previewPanel, logPanel, creditsPanel, palettePanel;
    JLabel previewLabel = new JLabel();
    JTextArea logArea = new JTextArea();
    final JLabel[] paletteSwatches = new JLabel[256];
    JComboBox<String> systemOptionComboBox, paletteSourceComboBox, diversityComboBox, ditherComboBox, totalColorsComboBox,
            optimizerLevelComboBox, quantizerComboBox, colorDistanceComboBox, threadCountComboBox, dynamicDitherComboBox;
    JSpinner propagationSpinner, enabledColorsSpinner, colorLimitSpinner, bitsPerChannelControl, bayerSizeControl,
            ditherDepthControl, perLineSpinner, hamTuningSpinner;
    JLabel paletteSourceLabel, diversityLabel, propagationLabel, enabledColorsLabel, externalPaletteLabel, bitsPerChannelLabel,
            bayerSizeLabel, ditherDepthLabel, perLineLabel, ham6PatternLabel, hamOptionLabel, hamTuningLabel, yjkLabel;
    JCheckBox ditheringCheckBox, dualCheckBox, tripleCheckBox, halfbriteCheckBox, ham5CheckBox, iffExportCheckBox,
            iffLowColorCheckBox, iffPerLineCheckBox, primaryOptimizerCheckBox, secondaryOptimizerCheckBox, turboCheckBox,
            slicedCheckBox, perceptualColorCheckBox, normalizeCheckBox, blackBackgroundCheckBox, writePaletteCheckBox,
            animationCheckBox, interactiveOptionCheckBox, ham6OptionCheckBox, ham8OptionCheckBox, yaeControl;
    //controls whose job the files do not reveal: labelled check boxes the conversion does not read
    JCheckBox paletteOptionControl, hamPredictionControl, perLineControl, hamSettingsControl, colorLimitControl,
            perLineOptionControl, dynamicHiresControl, paletteEditorControl, colorReductionControl, ham6PatternControl,
            ham6PatternOption, indexedOptionControl, ehbOptionControl, ham6OnlyControl, amigaExportControl, indexedExportControl,
            hamExportControl, hamOptionControl;
    JButton convertButton, clearButton, optionsButton, paletteButton, bitplaneButton, externalPaletteButton, hamTuningButton;
    JMenuItem paletteMenuItem, bitplaneMenuItem, hamTuningMenuItem;
    JTextField externalPaletteField, widthField, heightField, hamTuningField;
    JRadioButton keepSizeButton, customSizeButton;

    /**
     * Queues a CommandLineConverter (a Runnable, as invokeLater requires) on the event dispatch
     * thread, so the window and everything it does next are built on that thread.
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new CommandLineConverter(args));
    }

    HAM_convert() {
        frame = new JFrame("HAM_convert");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // The content pane uses no layout manager, so every control needs explicit bounds; its
        // preferred size gives pack a size to work from.
        frame.setBounds(100, 100, 500, 674);
        frame.getContentPane().setPreferredSize(new Dimension(494, 639));
        frame.getContentPane().setLayout(null);
        tabbedPane = new JTabbedPane();
        tabbedPane.setBounds(0, 0, 494, 639);
        frame.getContentPane().add(tabbedPane);
        // Settings uses absolute positions through place; Options lays components out row by row
        // in three columns with small gaps.
        JPanel main = new JPanel(null);
        JPanel more = new JPanel(new GridLayout(0, 3, 4, 2));
        tabbedPane.addTab("Settings", main);
        tabbedPane.addTab("Options", more);

        JList<String> fileList = new JList<>(inputFiles);
        place(main, new JScrollPane(fileList), 10, 8, 355, 66);
        JButton addButton = place(main, new JButton("Add files..."), 370, 8, 110, 22);
        addButton.addActionListener(e -> addFiles());
        clearButton = place(main, new JButton("Clear"), 370, 34, 110, 22);
        clearButton.addMouseListener(new ClearFilesListener(this));
        place(main, new JLabel("Mode"), 10, 80, 100, 22);
        systemOptionComboBox = place(main, new JComboBox<>(MODES), 112, 80, 347, 22);
        paletteSourceLabel = place(main, new JLabel("Palette"), 10, 102, 100, 22);
        paletteSourceComboBox = place(main, new JComboBox<>(), 112, 102, 347, 22);
        paletteSourceComboBox.addActionListener(e -> externalPaletteChoice());
        diversityLabel = place(main, new JLabel("Pal. diversity"), 10, 124, 100, 22);
        diversityComboBox = place(main, new JComboBox<>(), 112, 124, 347, 22);
        // Stores the choice only outside HAM5, only while the label reads "Pal. diversity", and
        // only when an item is selected, so a box that is being refilled (index -1) leaves
        // diversityLevel unchanged.
        diversityComboBox.addActionListener(e -> {
            if (!ham5Mode && "Pal. diversity".equals(diversityLabel.getText()) && diversityComboBox.getSelectedIndex() >= 0) {
                diversityLevel = (short) diversityComboBox.getSelectedIndex();
            }
        });
        // These two share the diversity box's position, so which control the user sees in that row
        // depends on which ones are visible.
        totalColorsComboBox = place(main, new JComboBox<>(), 112, 124, 125, 22);
        colorLimitSpinner = place(main, new JSpinner(new SpinnerNumberModel(16, 2, 256, 1)), 112, 124, 70, 22);
        perLineLabel = place(main, new JLabel("Per line"), 355, 124, 70, 22);
        perLineSpinner = place(main, new JSpinner(new SpinnerNumberModel(0, 0, 12, 1)), 425, 124, 45, 22);
        externalPaletteLabel = place(main, new JLabel("Palette file"), 10, 148, 100, 22);
        externalPaletteField = place(main, new JTextField(), 112, 148, 250, 22);
        externalPaletteButton = place(main, new JButton("Browse..."), 365, 148, 94, 22);
        // Only fills in the path; the palette file itself is read later by loadCustomPalette.
        externalPaletteButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                externalPaletteField.setText(chooser.getSelectedFile().getPath());
            }
        });
        ditheringCheckBox = place(main, new JCheckBox("Dithering"), 10, 172, 100, 22);
        ditheringCheckBox.addActionListener(e -> {
            dithering = ditheringCheckBox.isSelected();
            // In mode 20 the method box stays enabled even with dithering off, while the
            // propagation controls are disabled; for example mode 20 with the box unchecked gives
            // an enabled method box and a disabled spinner.
            ditherComboBox.setEnabled(dithering && ditheringCheckBox.isEnabled() || mode == 20);
            propagationSpinner.setEnabled(dithering && mode != 20);
            propagationLabel.setEnabled(dithering && mode != 20);
        });
        ditherComboBox = place(main, new JComboBox<>(), 112, 172, 220, 22);
        propagationLabel = place(main, new JLabel("Prop. %"), 336, 172, 70, 22);
        // Percent from 5 to 100 in steps of 5, so propagation can never be set to zero here.
        propagationSpinner = place(main, new JSpinner(new SpinnerNumberModel(100, 5, 100, 5)), 405, 172, 54, 22);
        enabledColorsLabel = place(main, new JLabel("Enabled palette colors"), 10, 196, 225, 22);
        enabledColorsSpinner = place(main, new JSpinner(new SpinnerNumberModel(16, 1, 16, 1)), 235, 196, 60, 22);
        dualCheckBox = place(main, new JCheckBox("Dual"), 300, 196, 80, 22);
        dualCheckBox.addActionListener(e -> exclusive(dualCheckBox, tripleCheckBox));
        tripleCheckBox = place(main, new JCheckBox("Triple"), 380, 196, 80, 22);
        tripleCheckBox.addActionListener(e -> exclusive(tripleCheckBox, dualCheckBox));
        bitsPerChannelLabel = place(main, new JLabel("Bits/gun"), 10, 220, 60, 22);
        bitsPerChannelControl = place(main, new JSpinner(new SpinnerNumberModel(4, 1, 8, 1)), 70, 220, 45, 22);
        bayerSizeLabel = place(main, new JLabel("Bayer size"), 122, 220, 75, 22);
        // The list model accepts only its own values; setValue(4) works because the boxed 4 equals
        // the listed Integer, while a value outside 2, 4 and 8 would throw
        // IllegalArgumentException.
        bayerSizeControl = place(main, new JSpinner(new SpinnerListModel(new Integer[]{2, 4, 8})), 197, 220, 45, 22);
        bayerSizeControl.setValue(4);
        ditherDepthLabel = place(main, new JLabel("Dither depth"), 250, 220, 90, 22);
        ditherDepthControl = place(main, new JSpinner(new SpinnerNumberModel(100, 0, 200, 10)), 340, 220, 55, 22);
        // The EHB and HAM5 boxes share the same bounds, so at most one of them is meant to be
        // visible for a mode.
        halfbriteCheckBox = place(main, new JCheckBox("EHB"), 10, 244, 90, 22);
        halfbriteCheckBox.addActionListener(e -> halfbriteSelected = halfbriteCheckBox.isSelected());
        ham5CheckBox = place(main, new JCheckBox("HAM5"), 10, 244, 90, 22);
        iffExportCheckBox = place(main, new JCheckBox("IFF", true), 100, 244, 90, 22);
        iffLowColorCheckBox = place(main, new JCheckBox("12-bit PCHG", true), 190, 244, 110, 22);
        iffPerLineCheckBox = place(main, new JCheckBox("PCHG", true), 300, 244, 90, 22);
        yjkLabel = place(main, new JLabel("YJK"), 10, 268, 40, 22);
        yaeControl = place(main, new JCheckBox("YAE"), 50, 268, 90, 22);
        // 256 swatches in 8 rows of 32; each is made opaque so its background colour is painted,
        // and each passes its own index to its OptionsDialogListener, while the Edit button uses
        // index 0.
        palettePanel = place(main, new JPanel(new GridLayout(8, 32)), 10, 294, 448, 112);
        for (int i = 0; i < paletteSwatches.length; i++) {
            paletteSwatches[i] = new JLabel();
            paletteSwatches[i].setOpaque(true);
            paletteSwatches[i].addMouseListener(new OptionsDialogListener(this, i));
            palettePanel.add(paletteSwatches[i]);
        }
        optionsButton = place(main, new JButton("Edit palette..."), 10, 412, 145, 24);
        optionsButton.addMouseListener(new OptionsDialogListener(this, 0));
        paletteButton = place(main, new JButton("Save palette..."), 160, 412, 145, 24);
        paletteButton.addActionListener(e -> savePalette());
        bitplaneButton = place(main, new JButton("Bitplanes"), 310, 412, 148, 24);
        keepSizeButton = place(main, new JRadioButton("Keep size", true), 10, 444, 100, 22);
        customSizeButton = place(main, new JRadioButton("Resize to"), 110, 444, 90, 22);
        // The group keeps exactly one of Keep size and Resize to selected; the width and height
        // fields hold text that is not checked here.
        ButtonGroup sizeGroup = new ButtonGroup();
        sizeGroup.add(keepSizeButton);
        sizeGroup.add(customSizeButton);
        widthField = place(main, new JTextField("320"), 200, 444, 50, 22);
        heightField = place(main, new JTextField("256"), 255, 444, 50, 22);
        hamTuningLabel = place(main, new JLabel("HAM tuning"), 10, 470, 80, 22);
        hamTuningSpinner = place(main, new JSpinner(new SpinnerNumberModel(0, 0, 10, 1)), 90, 470, 50, 22);
        hamTuningField = place(main, new JTextField(), 145, 470, 160, 22);
        hamTuningButton = place(main, new JButton("HAM tuning"), 310, 470, 148, 22);
        convertButton = place(main, new JButton("Convert"), 10, 540, 448, 40);
        convertButton.addMouseListener(new ConvertButtonListener(this));

        JLabel hamOptimizersLabel = new JLabel("HAM palette optimizers:");
        JLabel hamOptimizerLevelLabel = new JLabel("HAM optimizer level:");
        primaryOptimizerCheckBox = new JCheckBox("Primary optimizer");
        secondaryOptimizerCheckBox = new JCheckBox("Secondary optimizer");
        turboCheckBox = new JCheckBox("Turbo");
        optimizerLevelComboBox = new JComboBox<>(new String[]{"0", "1", "2", "3", "4", "5", "6"});
        slicedCheckBox = new JCheckBox("Sliced HAM6");
        quantizerComboBox = new JComboBox<>(new String[]{"Median cut", "Wu"});
        perceptualColorCheckBox = new JCheckBox("Perceptual colors", true);
        colorDistanceComboBox = new JComboBox<>(new String[]{"ICtCp (ITP)", "CIELAB CIE76", "CIELAB CIE94"});
        normalizeCheckBox = new JCheckBox("Normalize");
        blackBackgroundCheckBox = new JCheckBox("Black background");
        writePaletteCheckBox = new JCheckBox("Write palette");
        animationCheckBox = new JCheckBox("Animation");
        interactiveOptionCheckBox = new JCheckBox("Preview result", true);
        // One entry per available processor, at least one since availableProcessors never returns
        // less than 1; the last entry, all processors, is selected by default.
        threadCountComboBox = new JComboBox<>();
        for (int i = 1; i <= Runtime.getRuntime().availableProcessors(); i++) {
            threadCountComboBox.addItem(String.valueOf(i));
        }
        threadCountComboBox.setSelectedIndex(threadCountComboBox.getItemCount() - 1);
        // Thirteen levels, 0 to 12, with 12 selected by default.
        String[] levels = new String[13];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = "Per-line dither " + i;
        }
        dynamicDitherComboBox = new JComboBox<>(levels);
        dynamicDitherComboBox.setSelectedIndex(12);
        hamOptionLabel = new JLabel("HAM option");
        ham6PatternLabel = new JLabel("HAM6 pattern");
        ham6OptionCheckBox = new JCheckBox("HAM6 option");
        ham8OptionCheckBox = new JCheckBox("HAM8 option");
        String[] names = {"Palette option", "HAM prediction", "Per line", "HAM settings", "Color limit", "Per-line option",
                "Dynamic HiRes", "Palette editor", "Color reduction", "HAM6 pattern", "HAM6 pattern option", "Indexed option",
                "EHB option", "HAM6 only", "Amiga export", "Indexed export", "HAM export", "HAM option"};
        // The names and the assignments below are matched by position, so the two orders must stay
        // in step; for example names[13], "HAM6 only", becomes ham6OnlyControl.
        JCheckBox[] unknown = new JCheckBox[names.length];
        for (int i = 0; i < names.length; i++) {
            unknown[i] = new JCheckBox(names[i]);
        }
        paletteOptionControl = unknown[0];
        hamPredictionControl = unknown[1];
        perLineControl = unknown[2];
        hamSettingsControl = unknown[3];
        colorLimitControl = unknown[4];
        perLineOptionControl = unknown[5];
        dynamicHiresControl = unknown[6];
        paletteEditorControl = unknown[7];
        colorReductionControl = unknown[8];
        ham6PatternControl = unknown[9];
        ham6PatternOption = unknown[10];
        indexedOptionControl = unknown[11];
        ehbOptionControl = unknown[12];
        ham6OnlyControl = unknown[13];
        amigaExportControl = unknown[14];
        indexedExportControl = unknown[15];
        hamExportControl = unknown[16];
        hamOptionControl = unknown[17];
        // The array's order is the Options grid order, filled three per row, so each unnamed
        // JLabel sits directly before the control it describes.
        for (JComponent component : new JComponent[]{hamOptimizersLabel, primaryOptimizerCheckBox, secondaryOptimizerCheckBox,
                hamOptimizerLevelLabel, optimizerLevelComboBox, turboCheckBox, slicedCheckBox, new JLabel("Quantizer"),
                quantizerComboBox, perceptualColorCheckBox, new JLabel("Color distance"), colorDistanceComboBox, normalizeCheckBox,
                blackBackgroundCheckBox, writePaletteCheckBox, animationCheckBox, interactiveOptionCheckBox,
                new JLabel("CPU threads"), threadCountComboBox, dynamicDitherComboBox, hamOptionLabel, ham6PatternLabel,
                ham6OptionCheckBox, ham8OptionCheckBox}) {
            more.add(component);
        }
        // The named check boxes fill the grid after the controls above, in the order of names.
        for (JCheckBox box : unknown) {
            more.add(box);
        }

        // These panels are not added to the tabbed pane here; startConversion previews only when
        // previewPanel is one of its tabs.
        previewPanel = new JPanel(new java.awt.BorderLayout());
        previewPanel.add(new JScrollPane(previewLabel));
        logPanel = new JPanel(new java.awt.BorderLayout());
        // Read-only for the user; text reaches it only through log, which appends on the event
        // thread.
        logArea.setEditable(false);
        logPanel.add(new JScrollPane(logArea));
        creditsPanel = new JPanel();
        creditsPanel.add(new JLabel("<html>HAM_convert: pictures for the display modes of old computers.<br>"
                + "Pictures are read with the TwelveMonkeys and JAI ImageIO plug-ins.</html>"));

        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        // JMenu.add returns the item it was given, so the field and the menu refer to the same
        // object.
        paletteMenuItem = fileMenu.add(new JMenuItem("Save palette..."));
        paletteMenuItem.addActionListener(e -> savePalette());
        bitplaneMenuItem = fileMenu.add(new JMenuItem("Bitplanes"));
        hamTuningMenuItem = fileMenu.add(new JMenuItem("HAM tuning"));
        menuBar.add(fileMenu);
        frame.setJMenuBar(menuBar);

        //runs after ModeSelectionListener, which is added later and so notified first
        systemOptionComboBox.addActionListener(e -> {
            // Copies the dithering flag that ModeSelectionListener may just have changed;
            // setSelected does not fire the check box's action listener.
            ditheringCheckBox.setSelected(dithering);
            //the modes whose dither controls ModeSelectionListener leaves disabled
            ditheringCheckBox.setEnabled(!(mode == 1 || mode == 2 || mode == 29 || mode == 31 || mode >= 39));
            // Recomputed only after ModeSelectionListener has set the new mode's flags, which
            // bitsPerGun reads.
            editorBitsPerGun = bitsPerGun();
            paintSwatches();
        });
        // The two Options labels are locals held in no field, so this listener receives them
        // directly.
        systemOptionComboBox.addActionListener(new ModeSelectionListener(this, hamOptimizersLabel, hamOptimizerLevelLabel));
        // pack sizes the frame from the content's preferred size; setBounds then restores the
        // fixed position and the 500 by 674 size.
        frame.pack();
        frame.setBounds(100, 100, 500, 674);
    }

    /**
     * Sets the bounds and adds the component, then returns it with its own type so a caller can
     * assign a typed field in one expression; bounds matter only on the null-layout panel.
     */
    private static <T extends JComponent> T place(JPanel panel, T component, int x, int y, int width, int height) {
        component.setBounds(x, y, width, height);
        panel.add(component);
        return component;
    }

    private void exclusive(JCheckBox chosen, JCheckBox other) {
        // Unchecks the other box only when this one is now checked, the other is enabled and the
        // mode is 0 or 1; in other modes both may stay checked. Whichever was clicked, dualMode
        // mirrors the Dual box, so checking Triple in mode 1 with Dual checked and enabled leaves
        // dualMode false.
        if (chosen.isSelected() && other.isEnabled() && mode <= 1) {
            other.setSelected(false);
        }
        dualMode = dualCheckBox.isSelected();
    }

    private void externalPaletteChoice() {
        // Index 2 of the palette source box is the only choice that enables the palette file
        // controls, and only while the box itself is enabled; it runs on every action of that box.
        boolean external = paletteSourceComboBox.getSelectedIndex() == 2 && paletteSourceComboBox.isEnabled();
        externalPaletteLabel.setEnabled(external);
        externalPaletteButton.setEnabled(external);
        externalPaletteField.setEnabled(external);
    }

    private void addFiles() {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        // A cancelled dialog adds nothing; every chosen file is appended in the order the chooser
        // returns them.
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            for (File file : chooser.getSelectedFiles()) {
                inputFiles.addElement(file.getPath());
            }
        }
    }

    /** Bits per gun of the target: 8 for the AGA-depth modes, 4 for the OCS-depth ones. */
    int bitsPerGun() {
        // && binds tighter than ||, so ham8Mode, ham10Mode or agaDynamicMode alone give 8.
        // Otherwise, for example, an indexed mode 10 with 128 colours and ham6Mode and dynamicMode
        // false gives 8, while mode 38 with 256 colours or any mode with 32 colours or fewer gives
        // 4.
        return ham8Mode || ham10Mode || agaDynamicMode || !ham6Mode && !dynamicMode && paletteColorCount > 32 && mode != 38 ? 8 : 4;
    }

    boolean isMax2Colors() {
        return colors2Mode;
    }

    boolean isMax4Colors() {
        return colors4Mode;
    }

    boolean isMax8Colors() {
        return colors8Mode;
    }

    boolean isMax16Colors() {
        // HAM6 counts as a 16-colour mode, since its base palette holds 16 entries.
        return colors16Mode || ham6Mode;
    }

    boolean isMax32Colors() {
        // colors32Mode is split by ehbMode: without it the mode has 32 colours, with it
        // isEhb64Colors answers true instead.
        return colors32Mode && !ehbMode;
    }

    boolean isMax64Colors() {
        // HAM8 counts as a 64-colour mode, since its base palette holds 64 entries.
        return colors64Mode || ham8Mode;
    }

    boolean isEhb64Colors() {
        return colors32Mode && ehbMode;
    }

    boolean isMax128Colors() {
        return colors128Mode;
    }

    /** A message dialog in the window; a printed line in a command-line run. */
    void showMessage(String message) {
        // The message always reaches the log first; a batch run prints it to standard output
        // instead of opening a dialog.
        log(message);
        if (batchMode) {
            System.out.println(message);
        } else {
            JOptionPane.showMessageDialog(frame, message);
        }
    }

    void log(String message) {
        // Appends through invokeLater so the worker thread can log; messages keep their order
        // because the event queue runs them first in, first out.
        SwingUtilities.invokeLater(() -> logArea.append(message + "\n"));
    }

    /** Disables the buttons and creates a new worker that converts inputFiles; it enables them again when it ends. */
    void startConversion() {
        convertButton.setEnabled(false);
        clearButton.setEnabled(false);
        optionsButton.setEnabled(false);
        worker = new Thread(() -> {
            // Runs on the worker thread and returns the summary text that is printed or shown when
            // all files are done.
            String summary = new Converter(this).convertAll();
            // In batch mode the summary is printed and the JVM exits, so the code that re-enables
            // the buttons never runs.
            if (batchMode) {
                System.out.println(summary);
                System.exit(0);
            }
            // Swing controls are touched only on the event thread, so the end of the run is queued
            // there.
            EventQueue.invokeLater(() -> {
                converting = false;
                convertButton.setEnabled(true);
                clearButton.setEnabled(true);
                optionsButton.setEnabled(true);
                paintSwatches();
                // Previews only when there is a result, Preview result is checked and previewPanel
                // is a tab; a 320 by 256 result is shown at 640 by 512 with fast scaling.
                if (lastResult != null && interactiveOptionCheckBox.isSelected() && tabbedPane.indexOfComponent(previewPanel) >= 0) {
                    previewLabel.setIcon(new ImageIcon(lastResult.getScaledInstance(lastResult.getWidth() * 2,
                            lastResult.getHeight() * 2, Image.SCALE_FAST)));
                    tabbedPane.setSelectedComponent(previewPanel);
                }
                // Runs on the event thread, so the dialog opens over the frame.
                showMessage(summary);
            });
        }, "conversion");
    }

    /** Reads a batch list: one picture a line, relative to the list's folder; then converts them all. */
    void processBatchFile(String path) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path));
        } catch (IOException e) {
            // A missing file gets a short reason and any other error its message; either way the
            // JVM exits with status 0.
            System.out.println("Cannot read batch file " + path + (e instanceof java.nio.file.NoSuchFileException ? ": file not found" : ": " + e.getMessage()));
            System.exit(0);
            // Needed so the compiler sees lines as definitely assigned below, since it does not
            // know that System.exit does not return.
            return;
        }
        // Path.resolve keeps absolute entries as they are and resolves relative ones against the
        // list's own folder; blank lines are skipped and each line is trimmed first.
        Path folder = Paths.get(path).toAbsolutePath().getParent();
        for (String line : lines) {
            if (!line.isBlank()) {
                inputFiles.addElement(folder.resolve(line.trim()).toString());
            }
        }
        // startConversion only creates the worker, so it must be started here.
        startConversion();
        worker.start();
    }

    /** Reads an external palette (JASC PAL, GIMP GPL or the CMAP of an IFF picture); a failure is reported, null returned. */
    int[] loadCustomPalette(String path) {
        // The path is shown even when reading it fails.
        externalPaletteField.setText(path);
        try {
            return PaletteFiles.read(new File(path));
        } catch (IOException e) {
            showMessage("Cannot read palette " + path + ": " + (e instanceof java.nio.file.NoSuchFileException ? "file not found" : e.getMessage()));
            // Callers must handle null, which stands for a palette that could not be read.
            return null;
        }
    }

    private void savePalette() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
            try {
                //after an edit: the editor's entries that the mode shows (the opaque swatches)
                int shown = (int) java.util.Arrays.stream(paletteSwatches).filter(JComponent::isOpaque).count();
                // Arrays.copyOf keeps the first entries of editorPalette up to the opaque count,
                // so with 32 opaque swatches exactly entries 0 to 31 are written; a set
                // lastPalette is written whole.
                PaletteFiles.writeJasc(chooser.getSelectedFile(), lastPalette != null ? lastPalette : java.util.Arrays.copyOf(editorPalette, shown));
            } catch (IOException e) {
                showMessage("Cannot write palette: " + e.getMessage());
            }
        }
    }

    /** The palette shown now: the last conversion's, else the editor's. */
    int[] shownPalette() {
        return lastPalette != null ? lastPalette : editorPalette;
    }

    /** After an edit: shows the editor's palette and selects it as the next conversion's source. */
    void refresh() {
        // Clearing lastPalette makes shownPalette fall back to editorPalette. setSelectedIndex
        // needs at least four items in the source box, or it throws IllegalArgumentException, and
        // it notifies the box's listeners, so externalPaletteChoice disables the palette file
        // controls since 3 is not 2.
        lastPalette = null;
        paletteSourceComboBox.setSelectedIndex(3);
        paintSwatches();
    }

    void paintSwatches() {
        int[] palette = shownPalette();
        for (int i = 0; i < paletteSwatches.length; i++) {
            // Swatches past the palette's end are painted black; with a 16-entry palette, swatches
            // 16 to 255 turn black. Color(int) ignores bits above the 24 RGB bits and paints
            // opaque.
            paletteSwatches[i].setBackground(new Color(i < palette.length ? palette[i] : 0));
            paletteSwatches[i].repaint();
        }
    }
}
