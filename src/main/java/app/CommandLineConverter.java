/*
 * Configures and launches the converter window from an argument array. With no arguments it shows
 * the interactive window. Otherwise it takes arguments[0] as the input path, arguments[1] as a
 * mode name and any later arguments as options, then starts a batch or single-file conversion
 * without showing the window. Every setting is written directly into fields and Swing controls of
 * one HAM_convert instance, so a later step can overwrite an earlier one. The mode must be parsed
 * before the options because several options test the mode flags, and any invalid input prints a
 * message and ends the JVM with exit status 0.
 */
package app;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Runnable, so it can be handed to a thread or event queue; it keeps the raw argument array and
 * does all of its work inside run().
 */
class CommandLineConverter implements Runnable {
    /**
     * The array reference exactly as passed in; its length alone decides between interactive use
     * and command-line use.
     */
    private final String[] arguments;

    /**
     * Only stores the arguments; nothing is parsed or created until run() is called.
     */
    CommandLineConverter(String[] arguments) {
        this.arguments = arguments;
    }

    /**
     * Sets the look and feel, builds the window and applies defaults, then either parses the
     * arguments and starts work or centres and shows the frame. Any Exception thrown after the
     * look-and-feel step is caught at the very end and printed, so it does not leave this method.
     */
    public void run() {
        try {
            // Tries the platform's native look and feel before any component is created, so the
            // window built below uses it; each of the four failure types is only printed and the
            // current look and feel stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        } catch(InstantiationException e) {
            e.printStackTrace();
        } catch(IllegalAccessException e) {
            e.printStackTrace();
        } catch(UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
        // Asks the look and feel to treat the focused button as the default button, so the Enter
        // key follows focus.
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
        /* Create and display the form */
        try {
            // Creating the window builds its controls; the defaults below are written into them
            // before any argument is read, so the mode and the options can then override them.
            HAM_convert window = new HAM_convert();
            //imposta valori predefiniti
            if(HAM_convert.systemOptionFirst) {
                window.systemOptionComboBox.setSelectedIndex(0);
            } else {
                window.systemOptionComboBox.setSelectedIndex(1);
            }
            // Defaults shared by interactive and command-line runs: diversity index 5, dither
            // index 8 and the primary optimizer checked. The ehb and HAM6 speed modes change
            // diversity later, and several modes uncheck the primary optimizer.
            window.diversityComboBox.setSelectedIndex(5);
            window.ditherComboBox.setSelectedIndex(8);
            window.primaryOptimizerCheckBox.setSelected(true);
            // Any argument at all switches to command-line handling; with an empty array the code
            // skips straight to showing the window.
            if(arguments.length >= 1) {
                // The input is accepted by its lower-cased extension only, so "Photo.JPG" passes
                // because of toLowerCase, while "photo.jpeg" fails because only ".jpg" is listed.
                // A ".txt" path is handled later as a batch list rather than an image, and whether
                // the file exists is not checked at this point.
                if(!(arguments[0].toLowerCase().endsWith(".txt") || arguments[0].toLowerCase().endsWith(".jpg") || arguments[0].toLowerCase().endsWith(".png") || arguments[0].toLowerCase().endsWith(".gif") || arguments[0].toLowerCase().endsWith(".bmp") || arguments[0].toLowerCase().endsWith(".tiff") || arguments[0].toLowerCase().endsWith(".tif") || arguments[0].toLowerCase().endsWith(".jp2") || arguments[0].toLowerCase().endsWith(".pcx") || arguments[0].toLowerCase().endsWith(".pict") || arguments[0].toLowerCase().endsWith(".psd") || arguments[0].toLowerCase().endsWith(".tga")|| arguments[0].toLowerCase().endsWith(".webp"))) {
                    System.out.println("Incorrect input file. Supported types are: txt, jpg, png, gif, bmp, tiff, tif, jp2, pcx, pict, psd, tga, webp");
                    // Ends the JVM at once, so neither the mode nor the options are read.
                    System.exit(0);
                } else {
                    // Baseline for every mode: batchMode set so the window is never shown, HAM6
                    // with 16 palette colours and the count enabled, distance index 0, and
                    // normalize and interactive off. Each mode branch below changes only what
                    // differs from this baseline.
                    window.batchMode = true;
                    window.ham6Mode = true;
                    window.ham8Mode = false;
                    window.paletteColorCount = 16;
                    window.paletteCountEnabled = true;
                    window.colorDistanceComboBox.setSelectedIndex(0);
                    window.normalizeCheckBox.setSelected(false);
                    window.interactiveOptionCheckBox.setSelected(false);
                    // The mode name is compared lower-cased, so "HAM8" and "ham8" reach the same
                    // branch, and several names are aliases of one branch, such as "ham6_slow" and
                    // "ham6_q6".
                    if(arguments.length >= 2) {
                        // The indexed modes clear both HAM flags and set one colorsN flag plus a
                        // matching palette count. The enabled_colors option later reads these
                        // flags to pick its allowed range, for example 1 to 8 after ocs8.
                        if(arguments[1].toLowerCase().equals("ocs2")) {
                            System.out.println("Mode: Amiga OCS/ECS 2-color indexed");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.colors2Mode = true;
                            window.paletteColorCount = 2;
                            window.paletteCountEnabled = true;
                        } else if(arguments[1].toLowerCase().equals("ocs4")) {
                            System.out.println("Mode: Amiga OCS/ECS 4-color indexed");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.colors4Mode = true;
                            window.paletteColorCount = 4;
                            window.paletteCountEnabled = true;
                        } else if(arguments[1].toLowerCase().equals("ocs8")) {
                            System.out.println("Mode: Amiga OCS/ECS 8-color indexed");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.colors8Mode = true;
                            window.paletteColorCount = 8;
                            window.paletteCountEnabled = true;
                        } else if(arguments[1].toLowerCase().equals("ocs16")) {
                            System.out.println("Mode: Amiga OCS/ECS 16-color indexed");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.colors16Mode = true;
                            window.paletteColorCount = 16;
                            window.paletteCountEnabled = true;
                        } else if(arguments[1].toLowerCase().equals("ocs32")) {
                            System.out.println("Mode: Amiga OCS/ECS 32-color indexed");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.colors32Mode = true;
                            window.paletteColorCount = 32;
                            window.paletteCountEnabled = true;
                        } else if(arguments[1].toLowerCase().equals("ehb")) {
                            System.out.println("Mode: Amiga OCS/ECS 64-color EHB");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.colors32Mode = true;
                            window.ehbMode = true;
                            window.paletteColorCount = 32;
                            window.paletteCountEnabled = true;
                            window.diversityComboBox.setSelectedIndex(3);
                            window.halfbriteCheckBox.setSelected(true);
                        } else if(arguments[1].toLowerCase().equals("ehb_animation")) {
                            System.out.println("Mode: Amiga OCS/ECS 64-color EHB (animation profile)");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.colors32Mode = true;
                            window.ehbMode = true;
                            window.paletteColorCount = 32;
                            window.paletteCountEnabled = true;
                            window.diversityComboBox.setSelectedIndex(3);
                            window.animationProfile = true;
                            window.animationCheckBox.setSelected(true);
                            window.halfbriteCheckBox.setSelected(true);
                        } else if(arguments[1].toLowerCase().equals("aga64")) {
                            System.out.println("Mode: Amiga AGA 64-color indexed");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.colors64Mode = true;
                            window.paletteColorCount = 64;
                            window.paletteCountEnabled = true;
                        } else if(arguments[1].toLowerCase().equals("aga128")) {
                            System.out.println("Mode: Amiga AGA 128-color indexed");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.colors128Mode = true;
                            window.paletteColorCount = 128;
                            window.paletteCountEnabled = true;
                        } else if(arguments[1].toLowerCase().equals("aga256")) {
                            System.out.println("Mode: Amiga AGA 256-color indexed");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.colors256Mode = true;
                            window.fullPaletteMode = true;
                            window.paletteColorCount = 256;
                            window.paletteCountEnabled = true;
                        } else if(arguments[1].toLowerCase().equals("dhires")) {
                            System.out.println("Mode: Amiga OCS/ECS DynamicHires software mode (warning-slow)");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.dynamicMode = true;
                            window.atariMode = false;
                        } else if(arguments[1].toLowerCase().equals("atari8")) {
                            System.out.println("Mode: Atari 8-bit 5-color/line mode (experimental, warning-slow)");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.dynamicMode = true;
                            window.atariMode = true;
                        } else if(arguments[1].toLowerCase().equals("ham6_slow") || arguments[1].toLowerCase().equals("ham6_q6")) {
                            System.out.println("Mode: Amiga OCS/ECS HAM6\nNormal palette optimizer enabled");
                            window.paletteOptimizer = true;
                        } else if(arguments[1].toLowerCase().equals("ham6_slowest") || arguments[1].toLowerCase().equals("ham6_q7")) {
                            System.out.println("Mode: Amiga OCS/ECS HAM6\nExtensive palette optimizer enabled");
                            window.paletteOptimizer = true;
                            window.optimizerLevelComboBox.setSelectedIndex(5);
                        } else if(arguments[1].toLowerCase().equals("ham6_fast") || arguments[1].toLowerCase().equals("ham6_q3")) {
                            System.out.println("Mode: Amiga OCS/ECS HAM6");
                            window.paletteOptimizer = false;
                            window.secondaryOptimizerCheckBox.setSelected(true);
                            window.secondaryOptimizer = true;
                            window.primaryOptimizerCheckBox.setSelected(false);
                        } else if(arguments[1].toLowerCase().equals("ham6_faster") || arguments[1].toLowerCase().equals("ham6_q2")) {
                            System.out.println("Mode: Amiga OCS/ECS HAM6");
                            window.paletteOptimizer = false;
                            window.secondaryOptimizerCheckBox.setSelected(true);
                            window.secondaryOptimizer = true;
                            window.primaryOptimizerCheckBox.setSelected(false);
                            window.colorDistanceComboBox.setSelectedIndex(1);
                            window.quantizerComboBox.setSelectedIndex(1);
                            window.wuQuantizer = true;
                            window.diversityComboBox.setSelectedIndex(0);
                        } else if(arguments[1].toLowerCase().equals("ham6_fastest") || arguments[1].toLowerCase().equals("ham6_q1")) {
                            System.out.println("Mode: Amiga OCS/ECS HAM6");
                            window.paletteOptimizer = false;
                            window.secondaryOptimizerCheckBox.setSelected(true);
                            window.secondaryOptimizer = true;
                            window.primaryOptimizerCheckBox.setSelected(false);
                            window.colorDistanceComboBox.setSelectedIndex(1);
                            window.perceptualColorCheckBox.setSelected(false);
                            window.quantizerComboBox.setSelectedIndex(1);
                            window.wuQuantizer = true;
                            window.diversityComboBox.setSelectedIndex(0);
                        } else if(arguments[1].toLowerCase().equals("ham6_ludicrous") || arguments[1].toLowerCase().equals("ham6_q0")) {
                            System.out.println("Ludicrous speed?! Sir, we've never gone that fast before! I don't know if the ship can take it!");
                            window.paletteOptimizer = false;
                            window.secondaryOptimizerCheckBox.setSelected(false);
                            window.secondaryOptimizer = false;
                            window.primaryOptimizerCheckBox.setSelected(false);
                            window.colorDistanceComboBox.setSelectedIndex(1);
                            window.perceptualColorCheckBox.setSelected(false);
                            window.quantizerComboBox.setSelectedIndex(1);
                            window.wuQuantizer = true;
                            window.diversityComboBox.setSelectedIndex(0);
                        } else if(arguments[1].toLowerCase().equals("ham8") || arguments[1].toLowerCase().equals("ham8_normal") || arguments[1].toLowerCase().equals("ham8_q2")) {
                            System.out.println("Mode: Amiga AGA HAM8");
                            window.ham6Mode = false;
                            window.ham8Mode = true;
                            window.paletteColorCount = 64;
                            window.paletteCountEnabled = true;
                            window.secondaryOptimizerCheckBox.setSelected(true);
                            window.secondaryOptimizer = true;
                            window.primaryOptimizerCheckBox.setSelected(false);
                        } else if(arguments[1].toLowerCase().equals("ham8_fast") || arguments[1].toLowerCase().equals("ham8_q1")) {
                            System.out.println("Mode: Amiga AGA HAM8");
                            window.ham6Mode = false;
                            window.ham8Mode = true;
                            window.paletteColorCount = 64;
                            window.paletteCountEnabled = true;
                            window.secondaryOptimizerCheckBox.setSelected(false);
                            window.secondaryOptimizer = false;
                            window.primaryOptimizerCheckBox.setSelected(false);
                            window.colorDistanceComboBox.setSelectedIndex(1);
                        } else if(arguments[1].toLowerCase().equals("ham8_fastest") || arguments[1].toLowerCase().equals("ham8_q0")) {
                            System.out.println("Mode: Amiga AGA HAM8");
                            window.ham6Mode = false;
                            window.ham8Mode = true;
                            window.paletteColorCount = 64;
                            window.paletteCountEnabled = true;
                            window.secondaryOptimizerCheckBox.setSelected(false);
                            window.secondaryOptimizer = false;
                            window.primaryOptimizerCheckBox.setSelected(false);
                            window.colorDistanceComboBox.setSelectedIndex(1);
                            window.perceptualColorCheckBox.setSelected(false);
                        } else if(arguments[1].toLowerCase().equals("ham8_slow") || arguments[1].toLowerCase().equals("ham8_tt") || arguments[1].toLowerCase().equals("ham8_q3")) {
                            System.out.println("Mode: Amiga AGA HAM8");
                            window.ham6Mode = false;
                            window.ham8Mode = true;
                            window.paletteColorCount = 64;
                            window.paletteCountEnabled = true;
                            window.secondaryOptimizerCheckBox.setSelected(false);
                            window.primaryOptimizerCheckBox.setSelected(true);
                            window.secondaryOptimizer = false;
                            window.turboCheckBox.setSelected(true);
                        } else if(arguments[1].toLowerCase().equals("ham8_slowest") || arguments[1].toLowerCase().equals("ham8_q4")) {
                            System.out.println("Mode: Amiga AGA HAM8");
                            window.ham6Mode = false;
                            window.ham8Mode = true;
                            window.paletteColorCount = 64;
                            window.paletteCountEnabled = true;
                            window.secondaryOptimizerCheckBox.setSelected(false);
                            window.primaryOptimizerCheckBox.setSelected(true);
                            window.secondaryOptimizer = false;
                        } else if(arguments[1].toLowerCase().equals("ham6")) {
                            System.out.println("Mode: Amiga OCS/ECS HAM6");
                            window.secondaryOptimizerCheckBox.setSelected(false);
                            window.primaryOptimizerCheckBox.setSelected(true);
                            window.secondaryOptimizer = false;
                        } else if(arguments[1].toLowerCase().equals("ham6_normal") || arguments[1].toLowerCase().equals("ham6_q5")) {
                            System.out.println("Mode: Amiga OCS/ECS HAM6");
                            window.secondaryOptimizerCheckBox.setSelected(false);
                            window.primaryOptimizerCheckBox.setSelected(true);
                            window.secondaryOptimizer = false;
                        } else if(arguments[1].toLowerCase().equals("ham6_tt") || arguments[1].toLowerCase().equals("ham6_normal_turbo") || arguments[1].toLowerCase().equals("ham6_q4")) {
                            System.out.println("Mode: Amiga OCS/ECS HAM6");
                            window.secondaryOptimizerCheckBox.setSelected(false);
                            window.primaryOptimizerCheckBox.setSelected(true);
                            window.secondaryOptimizer = false;
                            window.turboCheckBox.setSelected(true);
                        } else if(arguments[1].toLowerCase().equals("ham6_sliced")) {
                            System.out.println("Mode: Amiga OCS/ECS sliced HAM6");
                            window.secondaryOptimizerCheckBox.setSelected(false);
                            window.primaryOptimizerCheckBox.setSelected(true);
                            window.secondaryOptimizer = false;
                            window.slicedCheckBox.setSelected(true);
                            window.slicedHam = true;
                        } else if(arguments[1].toLowerCase().equals("ham10")) {
                            System.out.println("Mode: Amiga AAA HAM10");
                            window.ham6Mode = false;
                            window.ham8Mode = false;
                            window.ham10Mode = true;
                            window.paletteColorCount = 256;
                            window.paletteCountEnabled = false;
                            window.secondaryOptimizerCheckBox.setSelected(false);
                            window.secondaryOptimizer = false;
                            window.primaryOptimizerCheckBox.setSelected(false);
                        } else {
                            System.out.println("Unrecognized mode: " + arguments[1]);
                            System.out.println("Supported modes:");
                            System.out.println("HAM: ham6, ham8, ham6_q0-ham6_q7, ham8_q0-ham8_q4, ham6_sliced, ham10");
                            System.out.println("Indexed: ocs2, ocs4, ocs8, ocs16, ocs32, ehb, ehb_animation, aga64, aga128, aga256, dhires");
                            System.out.println("Full list and description: http://converter-docs.example/blog/wordpress/?page_id=374/#cli");
                            System.exit(0);
                        }
                    } else {
                        // A path without a mode is rejected; the options below depend on the flags
                        // the mode sets.
                        System.out.println("Mode parameter missing");
                        System.exit(0);
                    }
                    // Options start at index 2 and are applied in order, so a later option
                    // overrides an earlier one that touches the same control; for example "dither
                    // dither_fs" ends with the dither combo at index 1 outside the dynamic modes.
                    // An unknown option, or a known one whose mode condition fails (such as
                    // diversity_0 in HAM8), falls to the final else and exits.
                    for(int i = 2; i < arguments.length; i++) {
                        // In HAM6, plain dither selects combo index 8; in HAM8 it changes no combo
                        // and prints nothing; outside the HAM modes it only prints a message. The
                        // dynamic modes then set the dynamic dither combo to 12 and the main combo
                        // to 6.
                        if(arguments[i].toLowerCase().equals("dither")) {
                            if(window.ham8Mode || window.ham6Mode) {
                                if(window.ham6Mode) {
                                    System.out.println("Checks lines-mixed dithering enabled");
                                    window.ditherComboBox.setSelectedIndex(8);
                                }
                            } else {
                                System.out.println("Bayer dithering enabled");
                            }
                            window.dithering = true;
                            // Every dither option, including dither_none, clears ditherDefault.
                            window.ditherDefault = false;
                            if(window.dynamicMode) {
                                window.dynamicDitherComboBox.setSelectedIndex(12);
                                window.ditherComboBox.setSelectedIndex(6);
                            }
                        } else if(arguments[i].toLowerCase().equals("dither_temporal")) {
                            // Temporal and masked dithering are accepted only when the mode is
                            // HAM6 and arguments[0] is a .txt batch list; any other case exits.
                            // Both also select dither index 8 and set their own flag.
                            if(window.ham6Mode && arguments[0].toLowerCase().endsWith(".txt")) {
                                System.out.println("Checks lines-mixed temporal dithering enabled");
                                window.ditherComboBox.setSelectedIndex(8);
                            } else {
                                System.out.println("Temporal dithering only available in HAM6 batch mode.");
                                System.exit(0);
                            }
                            window.dithering = true;
                            window.ditherDefault = false;
                            window.temporalDither = true;
                        } else if(arguments[i].toLowerCase().equals("dither_masked")) {
                            if(window.ham6Mode && arguments[0].toLowerCase().endsWith(".txt")) {
                                System.out.println("Checks lines-mixed (reduced visibility) dithering enabled");
                                window.ditherComboBox.setSelectedIndex(8);
                            } else {
                                System.out.println("Reduced visibility dithering only available in HAM6 batch mode.");
                                System.exit(0);
                            }
                            window.dithering = true;
                            window.ditherDefault = false;
                            window.maskedDither = true;
                        } else if(arguments[i].toLowerCase().equals("dither_fs")) {
                            System.out.println("Floyd-Steinberg dithering enabled");
                            window.dithering = true;
                            window.ditherDefault = false;
                            if(window.dynamicMode) {
                                window.dynamicDitherComboBox.setSelectedIndex(12);
                                window.ditherComboBox.setSelectedIndex(4);
                            } else {
                                window.ditherComboBox.setSelectedIndex(1);
                            }
                        } else if(arguments[i].toLowerCase().equals("dither_none")) {
                            // Only clears the two flags; the combo boxes keep whatever the
                            // defaults or earlier options selected.
                            window.dithering = false;
                            window.ditherDefault = false;
                        } else if(arguments[i].toLowerCase().equals("dither_bayer8x8") && window.ham6Mode) {
                            System.out.println("Bayer 8x8 dithering enabled");
                            window.dithering = true;
                            window.ditherDefault = false;
                            window.ditherComboBox.setSelectedIndex(9);
                            window.bayer8x8Dither = true;
                        } else if(arguments[i].toLowerCase().equals("dither_bayer8x8") && !window.ham6Mode) {
                            // Given the outer test, this reduces to "not HAM8", so in HAM8 no
                            // message is printed.
                            if(!window.ham8Mode && !window.ham6Mode) {
                                System.out.println("Bayer dithering enabled");
                            }
                            window.dithering = true;
                            window.ditherDefault = false;
                            if(window.dynamicMode) {
                                window.dynamicDitherComboBox.setSelectedIndex(12);
                                window.ditherComboBox.setSelectedIndex(9);
                            }
                        } else if(arguments[i].toLowerCase().equals("norle")) {
                            // This option and the next five each set a single flag or checkbox,
                            // and they are accepted in every mode.
                            System.out.println("IFF RLE compression disabled");
                            window.rleCompression = false;
                        } else if(arguments[i].toLowerCase().equals("nopng")) {
                            System.out.println("PNG saving disabled");
                            window.skipPng = true;
                        } else if(arguments[i].toLowerCase().equals("normalize")) {
                            System.out.println("Stretching contrast enabled");
                            window.normalizeCheckBox.setSelected(true);
                        } else if(arguments[i].toLowerCase().equals("black_bkd")) {
                            System.out.println("Force black background color");
                            window.blackBackgroundCheckBox.setSelected(true);
                            window.blackBackground = true;
                        } else if(arguments[i].toLowerCase().equals("write_pal")) {
                            System.out.println("Save the calculated palette to a JASC pal file");
                            window.writePaletteCheckBox.setSelected(true);
                        } else if(arguments[i].toLowerCase().equals("quant_wu")) {
                            System.out.println("Wu's color quantizer enabled");
                            window.quantizerComboBox.setSelectedIndex(1);
                            window.wuQuantizer = true;
                        } else if(arguments[i].toLowerCase().equals("diversity_0") && !window.ham8Mode && !window.dynamicMode) {
                            System.out.println("Palette diversity: 0");
                            window.diversityComboBox.setSelectedIndex(0);
                        } else if(arguments[i].toLowerCase().equals("diversity_1") && !window.ham8Mode && !window.dynamicMode) {
                            System.out.println("Palette diversity: 1");
                            window.diversityComboBox.setSelectedIndex(1);
                        } else if(arguments[i].toLowerCase().equals("diversity_2") && !window.ham8Mode && !window.dynamicMode) {
                            System.out.println("Palette diversity: 2");
                            window.diversityComboBox.setSelectedIndex(2);
                        } else if(arguments[i].toLowerCase().equals("diversity_3") && !window.ham8Mode && !window.dynamicMode) {
                            System.out.println("Palette diversity: 3");
                            window.diversityComboBox.setSelectedIndex(3);
                        } else if(arguments[i].toLowerCase().equals("diversity_4") && !window.ham8Mode && !window.dynamicMode) {
                            System.out.println("Palette diversity: 4");
                            window.diversityComboBox.setSelectedIndex(4);
                        } else if(arguments[i].toLowerCase().equals("diversity_5") && !window.ham8Mode && !window.dynamicMode) {
                            System.out.println("Palette diversity: 5");
                            window.diversityComboBox.setSelectedIndex(5);
                        } else if(arguments[i].toLowerCase().equals("diversity_6") && !window.ehbMode && !window.ham8Mode && !window.dynamicMode) {
                            System.out.println("Palette diversity: 6");
                            window.diversityComboBox.setSelectedIndex(6);
                        } else if(arguments[i].toLowerCase().equals("diversity_7") && !window.ehbMode && !window.ham8Mode && !window.dynamicMode) {
                            System.out.println("Palette diversity: 7");
                            window.diversityComboBox.setSelectedIndex(7);
                        } else if(arguments[i].toLowerCase().equals("diversity_8") && !window.ehbMode && !window.ham8Mode && !window.dynamicMode) {
                            System.out.println("Palette diversity: 8");
                            window.diversityComboBox.setSelectedIndex(8);
                        } else if(arguments[i].toLowerCase().equals("diversity_9") && !window.ehbMode && !window.ham8Mode && !window.dynamicMode) {
                            System.out.println("Palette diversity: 9 (max)");
                            window.diversityComboBox.setSelectedIndex(9);
                        } else if((arguments[i].toLowerCase().equals("diversity_6") || arguments[i].toLowerCase().equals("diversity_7") || arguments[i].toLowerCase().equals("diversity_8") || arguments[i].toLowerCase().equals("diversity_9")) && window.ehbMode) {
                            System.out.println("Palette diversity: 6 (max)");
                            window.diversityComboBox.setSelectedIndex(6);
                        } else if(arguments[i].toLowerCase().startsWith("propagation_")) {
                            // The number is taken after the last underscore, so "propagation_75"
                            // gives 75. "propagation_" splits into the single part "propagation",
                            // which fails to parse and exits; values outside 0 to 100 also exit.
                            String[] parts = arguments[i].split("_");
                            int percent = -1;
                            try {
                                percent = Integer.parseInt(parts[parts.length - 1]);
                                if(percent < 0 || percent > 100) {
                                    System.out.println("Supported propagation values: 0-100");
                                    System.exit(0);
                                } else {
                                    System.out.println("Error propagation: " + percent + "%");
                                    window.propagationSpinner.setValue(percent);
                                }
                            } catch (NumberFormatException nfe) {
                                System.out.println("Unrecognized parameter: " + arguments[i]);
                                System.out.println("Supported parameters: http://converter-docs.example/blog/wordpress/?page_id=374/#cli");
                                System.exit(0);
                            }
                        } else if(arguments[i].toLowerCase().startsWith("threads_")) {
                            // The thread count must lie between 1 and the processor count the JVM
                            // reports. The combo index is the count minus one, so "threads_4"
                            // selects index 3.
                            int availableProcessors = Runtime.getRuntime().availableProcessors();
                            String[] parts = arguments[i].split("_");
                            int threadCount = -1;
                            try {
                                threadCount = Integer.parseInt(parts[parts.length - 1]);
                                if(threadCount < 1 || threadCount > availableProcessors) {
                                    System.out.println("Supported CPU threads: 1-" + availableProcessors);
                                    System.exit(0);
                                } else {
                                    System.out.println("CPU threads: " + threadCount);
                                    window.threadCountComboBox.setSelectedIndex(threadCount - 1);
                                }
                            } catch (NumberFormatException nfe) {
                                System.out.println("Unrecognized parameter: " + arguments[i]);
                                System.out.println("Supported parameters: http://converter-docs.example/blog/wordpress/?page_id=374/#cli");
                                System.exit(0);
                            }
                        } else if(arguments[i].toLowerCase().startsWith("resize_")) {
                            // Exactly three parts are required, so "resize_320_240" gives width
                            // 320 and height 240, while "resize_320" or "resize_320_240_1" exits.
                            // Any integers are accepted and written as text into the width and
                            // height fields.
                            String[] parts = arguments[i].split("_");
                            int newWidth = -1;
                            int newHeight = -1;
                            if(parts.length == 3) {
                                try {
                                    newWidth = Integer.parseInt(parts[parts.length - 2]);
                                    newHeight = Integer.parseInt(parts[parts.length - 1]);
                                    System.out.println(newWidth + " " + newHeight);
                                    window.keepSizeButton.setSelected(false);
                                    window.customSizeButton.setSelected(true);
                                    window.widthField.setText(newWidth + "");
                                    window.heightField.setText(newHeight + "");
                                } catch(NumberFormatException nfe) {
                                    System.out.println("Valid format is resize_width_height, for example resize_320_240");
                                    System.out.println("Supported parameters: http://converter-docs.example/blog/wordpress/?page_id=374/#cli");
                                    System.exit(0);
                                }
                            } else {
                                System.out.println("Valid format is resize_width_height, for example resize_320_240");
                                System.out.println("Supported parameters: http://converter-docs.example/blog/wordpress/?page_id=374/#cli");
                                System.exit(0);
                            }
                        } else if(arguments[i].toLowerCase().startsWith("enabled_colors_")) {
                            // Installs a spinner model that matches the mode, then checks the
                            // requested count against that model's bounds. HAM6 and 16-colour
                            // allow 1 to 16, HAM8 and 64-colour 1 to 64, the other listed indexed
                            // modes 1 to their size, and any other mode, such as ocs2, dhires or
                            // ham10, gets 0 to 255.
                            String[] parts = arguments[i].split("_");
                            int colorCount = -1;
                            try {
                                colorCount = Integer.parseInt(parts[parts.length - 1]);
                                SpinnerNumberModel spinnerNumberModel;
                                if(window.ham6Mode) {
                                    window.enabledColorsSpinner.setValue(16);
                                    window.enabledColorsSpinner.setModel(new SpinnerNumberModel(16, 1, 16, 1));
                                } else if(window.ham8Mode) {
                                    window.enabledColorsSpinner.setValue(64);
                                    window.enabledColorsSpinner.setModel(new SpinnerNumberModel(64, 1, 64, 1));
                                } else if(window.colors4Mode) {
                                    window.enabledColorsSpinner.setValue(4);
                                    window.enabledColorsSpinner.setModel(new SpinnerNumberModel(4, 1, 4, 1));
                                } else if(window.colors8Mode) {
                                    window.enabledColorsSpinner.setValue(8);
                                    window.enabledColorsSpinner.setModel(new SpinnerNumberModel(8, 1, 8, 1));
                                } else if(window.colors16Mode) {
                                    window.enabledColorsSpinner.setValue(16);
                                    window.enabledColorsSpinner.setModel(new SpinnerNumberModel(16, 1, 16, 1));
                                } else if(window.colors32Mode) {
                                    window.enabledColorsSpinner.setValue(32);
                                    window.enabledColorsSpinner.setModel(new SpinnerNumberModel(32, 1, 32, 1));
                                } else if(window.colors64Mode) {
                                    window.enabledColorsSpinner.setValue(64);
                                    window.enabledColorsSpinner.setModel(new SpinnerNumberModel(64, 1, 64, 1));
                                } else if(window.colors128Mode) {
                                    window.enabledColorsSpinner.setValue(128);
                                    window.enabledColorsSpinner.setModel(new SpinnerNumberModel(128, 1, 128, 1));
                                } else if(window.colors256Mode) {
                                    window.enabledColorsSpinner.setValue(256);
                                    window.enabledColorsSpinner.setModel(new SpinnerNumberModel(256, 1, 256, 1));
                                } else {
                                    window.enabledColorsSpinner.setValue(0);
                                    window.enabledColorsSpinner.setModel(new SpinnerNumberModel(0, 0, 255, 1));
                                }
                                // The cast holds because every branch above installs a
                                // SpinnerNumberModel, and the Integer casts hold because those
                                // models were built from int values.
                                spinnerNumberModel = ((SpinnerNumberModel) (window.enabledColorsSpinner.getModel()));
                                // For example, "enabled_colors_20" in HAM6 exceeds 16 and exits,
                                // and "enabled_colors_0" there is below 1 and also exits.
                                if(colorCount < (Integer) spinnerNumberModel.getMinimum() || colorCount > (Integer) spinnerNumberModel.getMaximum()) {
                                    System.out.println("Supported enabled palette colors values for this screen mode: " + spinnerNumberModel.getMinimum() + "-" + spinnerNumberModel.getMaximum());
                                    System.exit(0);
                                } else {
                                    // The value is set on the new model only after it passes the
                                    // range check, and enabledColorsSet is set nowhere else in
                                    // this code.
                                    window.enabledColorsSpinner.setValue(colorCount);
                                    window.enabledColorsSet = true;
                                    System.out.println("Enabled palette colors: " + window.enabledColorsSpinner.getValue());
                                }
                            } catch (NumberFormatException nfe) {
                                System.out.println("Unrecognized parameter: " + arguments[i]);
                                System.out.println("Supported parameters: http://converter-docs.example/blog/wordpress/?page_id=374/#cli");
                                System.exit(0);
                            }
                        } else if(arguments[i].toLowerCase().equals("fixed_pal")) {
                            // Each palette source option selects a combo index and sets the three
                            // palette flags so that at most one is true: fixed_pal uses index 0
                            // with all three false.
                            System.out.println("Fixed palette mode");
                            window.paletteSourceComboBox.setSelectedIndex(0);
                            window.customPalette = false;
                            window.sharedPalette = false;
                            window.externalPalette = false;
                        } else if(arguments[i].toLowerCase().startsWith("custom_pal=")) {
                            System.out.println("Custom palette mode");
                            // The path comes from the argument as typed, not lower-cased, with
                            // every double quote removed, so custom_pal="my pal.pal" passes my
                            // pal.pal. The palette is loaded immediately, while the options are
                            // still being parsed.
                            window.paletteSourceComboBox.setSelectedIndex(2);
                            window.customPalette = true;
                            window.sharedPalette = false;
                            window.externalPalette = false;
                            window.loadCustomPalette(arguments[i].substring("custom_pal=".length()).replaceAll("\"", ""));
                        } else if(arguments[i].toLowerCase().equals("rgbg_pal") && window.ham6Mode) {
                            System.out.println("Fixed RGBG ham pattern");
                            window.paletteSourceComboBox.setSelectedIndex(4);
                            window.customPalette = false;
                            window.sharedPalette = false;
                            window.externalPalette = false;
                        } else if(arguments[i].toLowerCase().equals("color_rgb")) {
                            System.out.println("RGB colorspace");
                            window.perceptualColorCheckBox.setSelected(false);
                        } else if(arguments[i].toLowerCase().equals("color_lab_cie76")) {
                            System.out.println("LAB colorspace - CIE76 color distance");
                            window.perceptualColorCheckBox.setSelected(true);
                            window.colorDistanceComboBox.setSelectedIndex(1);
                        } else if(arguments[i].toLowerCase().equals("color_lab_cie94")) {
                            System.out.println("LAB colorspace - CIE94 color distance");
                            window.perceptualColorCheckBox.setSelected(true);
                            window.colorDistanceComboBox.setSelectedIndex(2);
                        } else if(arguments[i].toLowerCase().equals("color_ictcp")) {
                            System.out.println("ICtCp colorspace - ITP color distance");
                            window.perceptualColorCheckBox.setSelected(true);
                            window.colorDistanceComboBox.setSelectedIndex(0);
                        } else {
                            // Reached both by unknown names and by known names whose mode
                            // condition failed.
                            System.out.println("Unrecognized parameter: " + arguments[i]);
                            System.out.println("Supported parameters: http://converter-docs.example/blog/wordpress/?page_id=374/#cli");
                            System.exit(0);
                        }
                    }
                    // Once every option is applied, a .txt input is passed to processBatchFile as
                    // a list, and any other input is converted on its own.
                    if(arguments[0].toLowerCase().endsWith(".txt")) {
                        window.processBatchFile(arguments[0]);
                    } else {
                        // Existence is checked only for a single image; a batch list path is
                        // passed on without this check.
                        if(new File(arguments[0]).exists()) {
                            window.inputFiles.addElement(arguments[0]);
                            window.singleFileMode = true;
                            // The path is queued and singleFileMode is set before the conversion
                            // is started, and both calls sit on one line.
                            window.startConversion(); window.worker.start();
                        } else {
                            System.out.println("File " + arguments[0] + " not found.");
                            System.exit(0);
                        }
                    }
                }
            }
            // Reached with batchMode false only when there were no arguments, because every
            // command-line path above either sets batchMode or exits.
            if(!window.batchMode) {
                //solo in modalità interattiva: centra e mostra la finestra
                Dimension frameSizeReal = window.frame.getSize();
                Dimension screenRes = Toolkit.getDefaultToolkit().getScreenSize();
                // The clamp changes only the Dimension returned by getSize, not the frame, so an
                // oversized frame is centred from 0,0 instead of a negative position. For example,
                // a 700-high frame on a 600-high screen gets y = (600 - 600) / 2 = 0.
                if(frameSizeReal.height > screenRes.height) {
                    frameSizeReal.height = screenRes.height;
                }
                if(frameSizeReal.width > screenRes.width) {
                    frameSizeReal.width = screenRes.width;
                }
                window.frame.setLocation((screenRes.width - frameSizeReal.width) / 2, (screenRes.height - frameSizeReal.height) / 2);
                window.frame.setVisible(true);
                // Read after setVisible so the size of the content pane as laid out is used.
                // deltaX and deltaY are how far it falls short of 494 by 639; a positive value
                // means too small.
                Dimension contentSizeReal = window.frame.getContentPane().getSize();
                int deltaX = 494 - contentSizeReal.width;
                int deltaY = 639 - contentSizeReal.height;
                // If either dimension is short, the frame is hidden, grown by the shortfall from a
                // base of 500 by 674, and centred again, while a dimension that already fits keeps
                // its base. For example, content of 480 by 650 gives deltaX 14 and deltaY -11, so
                // the frame becomes 514 by 674.
                if(deltaX > 0 || deltaY > 0) {
                    window.frame.setVisible(false);
                    int frameWidth = 500 + deltaX;
                    if(deltaX <= 0) {
                        frameWidth = 500;
                    }
                    int frameHeight = 674 + deltaY;
                    if(deltaY <= 0) {
                        frameHeight = 674;
                    }
                    // The position 100,100 holds only briefly; the clamped centring below moves
                    // the frame before it is shown again.
                    window.frame.setBounds(100, 100, frameWidth, frameHeight);
                    frameSizeReal = window.frame.getSize();
                    // The screen size is read again and the same clamp is applied, this time to
                    // the resized frame.
                    screenRes = Toolkit.getDefaultToolkit().getScreenSize();
                    if(frameSizeReal.height > screenRes.height) {
                        frameSizeReal.height = screenRes.height;
                    }
                    if(frameSizeReal.width > screenRes.width) {
                        frameSizeReal.width = screenRes.width;
                    }
                    window.frame.setLocation((screenRes.width - frameSizeReal.width) / 2, (screenRes.height - frameSizeReal.height) / 2);
                    window.frame.setVisible(true);
                }
            }
        } catch(Exception e) {
            // Any exception from building or configuring the window ends up here and is only
            // printed; if it happens before setVisible, no window is shown and no conversion is
            // started.
            e.printStackTrace();
        }
    }
}
