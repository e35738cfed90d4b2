/*
 * Turns a choice in the conversion-mode combo box into a numeric mode on the shared converter,
 * then reshapes the whole settings panel to fit that mode. The first stage is a run of text
 * comparisons. Each match writes converter.mode and a few per-mode flags, and enables or disables
 * some palette controls. The second stage reads only converter.mode and ham5Mode. It derives group
 * flags, rebuilds combo box and spinner models, picks defaults, toggles visibility and rebuilds
 * the trailing tabs. All state lives on the converter, so the second stage must follow the first,
 * and any flag a branch leaves unassigned keeps the value the previous selection gave it.
 */
package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;

/**
 * Register this listener only on a JComboBox. actionPerformed casts the event source to one, so
 * any other source throws ClassCastException. Besides the converter, it holds two labels of its
 * own, which it enables only for modes 0 and 1.
 */
class ModeSelectionListener implements ActionListener
{
    /**
     * Enabled at the end of actionPerformed only when the resulting mode is 0 or 1; otherwise
     * greyed out.
     */
    private final JLabel hamOptimizersLabel;
    /**
     * Follows the same mode 0 or 1 enable rule as hamOptimizersLabel, applied on the line right
     * after it.
     */
    private final JLabel hamOptimizerLevelLabel;
    /**
     * Every flag and control this listener touches lives on this object and persists between
     * events. A field that the matching branch does not assign therefore keeps whatever the last
     * selected mode wrote.
     */
    final HAM_convert converter;

    /**
     * Only stores the references and reads nothing here. The converter's controls are first
     * dereferenced when an event arrives, so they need to exist by then.
     */
    ModeSelectionListener(HAM_convert converter, JLabel hamOptimizersLabel, JLabel hamOptimizerLevelLabel)
    {
        this.converter = converter;
        this.hamOptimizersLabel = hamOptimizersLabel;
        this.hamOptimizerLevelLabel = hamOptimizerLevelLabel;
    }

    /**
     * If the selected text matches none of the labels below, no branch runs and converter.mode
     * keeps its old value, so the second stage simply reapplies the previous mode's layout. The
     * branches are separate if statements rather than else-if, but each compares against a
     * different string, so at most one runs per event.
     */
    @Override
    public void actionPerformed(final ActionEvent event)
    {
        // The mode is decided by the item's toString() text, not its index. Reordering the combo
        // box entries therefore changes nothing here, but renaming an entry silently stops its
        // branch from ever running.
        JComboBox<?> modeComboBox = (JComboBox<?>) event.getSource();
        
        //HAM5 stays off unless it is the selected mode
        converter.ham5Mode=false;
        
        // The plain palette branches (modes 0–10, 32, 38) write fullPaletteMode,
        // paletteColorCount, colors32Mode, ehbMode and blockMode=false. They leave lineBlockMode,
        // doubleLineBlockMode, limitedTwoColorBlocks and multicolorBlocks as the last block mode
        // set them. blockMode=false is what separates these modes from the block ones.
        if(modeComboBox.getSelectedItem().toString().equals("Amiga OCS HAM6"))
        {
            //HAM6 color mode
            converter.mode=0;
            converter.fullPaletteMode = false;
            converter.ham6Mode = true;
            converter.ham10Mode = false;
            converter.paletteColorCount = 16; //16 palette colors
            // paletteOptionControl is enabled by most branches; the branches for modes 1, 2, 20,
            // 29, 31, 40 and 41 disable it. Nothing after the mode branches touches it again, so
            // the branch alone decides its state.
            converter.paletteOptionControl.setEnabled(true);
                        
            converter.colors32Mode = false; //32-color mode disabled
            converter.ehbMode = false; //EHB disabled
            converter.blockMode = false; //not a block-based mode
            
            // The enabled state of paletteSourceLabel and paletteSourceComboBox is not revisited
            // after the branches; the combo box only gets a new model and a selected index later.
            // These lines alone decide whether the palette source can be changed: yes for the
            // palette modes and for 22, 34, 35 and 37, no for the rest.
            converter.paletteSourceLabel.setEnabled(true);
            converter.paletteSourceComboBox.setEnabled(true);
            
            // The diversity enable states written in each branch are provisional. The block at the
            // later mode 7 check rewrites the label's state for every mode, and the combo box's
            // state for all modes except 11–13, whose branch values are the ones that remain.
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
        
        if(modeComboBox.getSelectedItem().toString().equals("Amiga AGA HAM8"))
        {
            //HAM8 color mode
            converter.mode=1;
            converter.fullPaletteMode = false;
            // Both HAM flags are false for mode 1. It is recognised later through ham8Mode, which
            // is derived from mode == 1 after the branches rather than set here.
            converter.ham6Mode = false;
            converter.ham10Mode = false;
            converter.paletteColorCount=64; //64 palette colors
            converter.paletteOptionControl.setEnabled(false);
            
            converter.colors32Mode = false;
            converter.ehbMode = false;
            converter.blockMode = false;
            
            converter.paletteSourceLabel.setEnabled(true);
            converter.paletteSourceComboBox.setEnabled(true);
            
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
        
        if(modeComboBox.getSelectedItem().toString().equals("Amiga AAA HAM10"))
        {
            //HAM10 with 256 palette colors
            converter.mode=2;
            converter.fullPaletteMode = false;
            converter.ham6Mode = false;
            // ham10Mode is set true only in this branch, and every other branch clears it, so it
            // never outlives a switch away from mode 2. ham6Mode follows the same pattern for the
            // mode 0 and HAM5 branches.
            converter.ham10Mode = true;
            converter.paletteColorCount=256; //256 palette colors
            converter.paletteOptionControl.setEnabled(false);
            
            converter.colors32Mode = false;
            converter.ehbMode = false;
            converter.blockMode = false;
            converter.paletteSourceLabel.setEnabled(true);
            converter.paletteSourceComboBox.setEnabled(true);
            
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
        
        if(modeComboBox.getSelectedItem().toString().equals("Amiga OCS 4-color indexed"))
        {
            //Amiga OCS 4-color indexed mode
            converter.mode=3;
            converter.fullPaletteMode = false;
            converter.ham6Mode = false;
            converter.ham10Mode = false;
            converter.paletteColorCount=4; // 4 palette colors
            converter.paletteOptionControl.setEnabled(true);
            
            converter.colors32Mode = false;
            converter.ehbMode = false;
            converter.blockMode = false;
            converter.paletteSourceLabel.setEnabled(true);
            converter.paletteSourceComboBox.setEnabled(true);
            
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);	
        }
        
        if(modeComboBox.getSelectedItem().toString().equals("Amiga OCS 8-color indexed"))
        {
            //Amiga OCS 8-color indexed mode
            converter.mode=4;
            converter.fullPaletteMode = false;
            converter.ham6Mode = false;
            converter.ham10Mode = false;
            converter.paletteColorCount=8; // 8 palette colors
            converter.paletteOptionControl.setEnabled(true);
            
            converter.colors32Mode = false;
            converter.ehbMode = false;
            converter.blockMode = false;
            converter.paletteSourceLabel.setEnabled(true);
            converter.paletteSourceComboBox.setEnabled(true);
            
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
        
        if(modeComboBox.getSelectedItem().toString().equals("Amiga OCS 16-color indexed"))
        {
            //Amiga OCS 16-color indexed mode
            converter.mode=5;
            converter.fullPaletteMode = false;
            converter.ham6Mode = false;
            converter.ham10Mode = false;
            converter.paletteColorCount=16; // 16 palette colors
            converter.paletteOptionControl.setEnabled(true);
            
            converter.colors32Mode = false;
            converter.ehbMode = false;
            converter.blockMode = false;
            converter.paletteSourceLabel.setEnabled(true);
            converter.paletteSourceComboBox.setEnabled(true);
            
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
        
        if(modeComboBox.getSelectedItem().toString().equals("Amiga OCS 32-color indexed"))
        {
            //Amiga OCS 32-color indexed mode
            converter.mode=6;
            converter.fullPaletteMode = false;
            converter.ham6Mode = false;
            converter.ham10Mode = false;
            converter.paletteColorCount=32; // 32 palette colors
            converter.paletteOptionControl.setEnabled(true);
            
            // Among the branches, only this one and mode 7's set colors32Mode true. Unlike
            // colors16Mode and the other count flags, it is not recomputed from mode in the flag
            // block further down. Its only later override comes for the per-line modes 22, 34, 35
            // and 37.
            converter.colors32Mode = true;
            converter.ehbMode = false;
            converter.blockMode = false;
            converter.paletteSourceLabel.setEnabled(true);
            converter.paletteSourceComboBox.setEnabled(true);
            
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
        
        if(modeComboBox.getSelectedItem().toString().equals("Amiga OCS 64-color EHB"))
        {
            //Amiga OCS 64-color EHB (extra-half brite) mode
            converter.mode=7;
            converter.fullPaletteMode = false;
            converter.ham6Mode = false;
            converter.ham10Mode = false;
            // Mode 7 keeps paletteColorCount at 32 and instead sets both colors32Mode and ehbMode.
            // This is the same pair the per-line modes use for their "64 total (EHB)" choice at
            // index 4.
            converter.paletteColorCount=32; // 32 palette colors
            converter.paletteOptionControl.setEnabled(true);
            
            converter.colors32Mode = true;
            converter.ehbMode = true;
            converter.blockMode = false;
            converter.paletteSourceLabel.setEnabled(true);
            converter.paletteSourceComboBox.setEnabled(true);
            
            // For mode 7 these values are replaced later. The mode 7 diversity block enables both
            // label and combo box and fills the box with seven strength levels.
            converter.diversityComboBox.setEnabled(true);
            converter.diversityLabel.setEnabled(false);
        }
        
        if(modeComboBox.getSelectedItem().toString().equals("Amiga AGA 64-color indexed"))
        {
            //Amiga AGA 64-color indexed mode
            converter.mode=8;
            converter.fullPaletteMode = false;
            converter.ham6Mode = false;
            converter.ham10Mode = false;
            converter.paletteColorCount=64; // 64 palette colors
            converter.paletteOptionControl.setEnabled(true);
            
            converter.colors32Mode = false;
            converter.ehbMode = false;
            converter.blockMode = false;
            converter.paletteSourceLabel.setEnabled(true);
            converter.paletteSourceComboBox.setEnabled(true);
            
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
        
        if(modeComboBox.getSelectedItem().toString().equals("Amiga AGA 128-color indexed"))
        {
            //Amiga AGA 128-color indexed mode
            converter.mode=9;
            converter.fullPaletteMode = false;
            converter.ham6Mode = false;
            converter.ham10Mode = false;
            converter.paletteColorCount=128; // 128 palette colors
            converter.paletteOptionControl.setEnabled(true);
            
            converter.colors32Mode = false;
            converter.ehbMode = false;
            converter.blockMode = false;
            converter.paletteSourceLabel.setEnabled(true);
            converter.paletteSourceComboBox.setEnabled(true);
            
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
        
        if(modeComboBox.getSelectedItem().toString().equals("Amiga AGA 256-color indexed"))
        {
            //Amiga AGA 256-color indexed mode
            converter.mode=10;
            // fullPaletteMode is true only here and in the mode 38 branch. The other palette
            // branches clear it, while the non-palette branches leave it unchanged.
            converter.fullPaletteMode = true;
            converter.ham6Mode = false;
            converter.ham10Mode = false;
            converter.paletteColorCount=256; // 256 palette colors
            converter.paletteOptionControl.setEnabled(true);
            
            converter.colors32Mode = false;
            converter.ehbMode = false;
            converter.blockMode = false;
            converter.paletteSourceLabel.setEnabled(true);
            converter.paletteSourceComboBox.setEnabled(true);
            
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);	
        }
        
        // The block branches (11–19, 24–28, 33, 36, 39) set blockMode, the two line-layout flags
        // and the two block-colour flags. They leave fullPaletteMode, paletteColorCount,
        // colors32Mode and ehbMode as the previous mode left them.
        if (modeComboBox.getSelectedItem().toString().equals("ZX Spectrum 8x8")) {
            //ZX Spectrum 8x8 mode settings
            converter.mode = 11;
            converter.ham6Mode = false; //ZX is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = false; //8x8 (NOT 8x1) mode
            converter.doubleLineBlockMode = false; //8x8 (NOT 8x2) mode  
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);
            converter.diversityComboBox.setEnabled(true); //bright0, bright1, both
            converter.diversityLabel.setEnabled(true);
            
            // Both block-colour flags are false for modes 11–13, 24–27, 33 and 36.
            // limitedTwoColorBlocks is set only for 14–16, 28 and 39, and multicolorBlocks only
            // for 17–19.
            converter.limitedTwoColorBlocks = false;
            converter.multicolorBlocks = false;
        }
        
        if (modeComboBox.getSelectedItem().toString().equals("ZX Spectrum 8x1")) {
            //ZX Spectrum 8x1 mode settings
            converter.mode = 12;
            converter.ham6Mode = false; //ZX is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = true; //8x1 mode
            converter.doubleLineBlockMode = false; //8x1 (NOT 8x2) mode  
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);
            converter.diversityComboBox.setEnabled(true); //bright0, bright1, both
            converter.diversityLabel.setEnabled(true);
            
            converter.limitedTwoColorBlocks = false;
            converter.multicolorBlocks = false;
        }
        
        if (modeComboBox.getSelectedItem().toString().equals("ZX Spectrum 8x2"))
        {
            //ZX Spectrum 8x2 mode settings
            converter.mode = 13;
            converter.ham6Mode = false; //ZX is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = false;
            converter.doubleLineBlockMode = true; //8x2 (NOT 8x1) mode  
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);
            converter.diversityComboBox.setEnabled(true); //bright0, bright1, both
            converter.diversityLabel.setEnabled(true);
            
            converter.limitedTwoColorBlocks = false;
            converter.multicolorBlocks = false;
        }
        
        if (modeComboBox.getSelectedItem().toString().equals("C64 - 2 colors per 8x8 block"))
        {
            //Commodore 64 mode settings
            converter.mode = 14;
            converter.ham6Mode = false; //is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = false; //8x8 (NOT 8x1) mode
            converter.doubleLineBlockMode = false; //8x8 (NOT 8x2) mode  
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);  
            converter.diversityComboBox.setEnabled(false); //not used
            converter.diversityLabel.setEnabled(false);
            
            converter.limitedTwoColorBlocks = true;
            converter.multicolorBlocks = false;
        }
        
        if (modeComboBox.getSelectedItem().toString().equals("C64 - 2 colors per 8x1 block"))
        {
            //Commodore 64 8x1 mode settings
            converter.mode = 15;
            converter.ham6Mode = false; //is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = true; //8x1
            converter.doubleLineBlockMode = false; //(NOT 8x2) mode  
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);  
            converter.diversityComboBox.setEnabled(false); //not used
            converter.diversityLabel.setEnabled(false);
            
            converter.limitedTwoColorBlocks = true;
            converter.multicolorBlocks = false;
        }
        
        if (modeComboBox.getSelectedItem().toString().equals("C64 - 2 colors per 8x2 block"))
        {
            //Commodore 64 8x2 mode
            converter.mode = 16;
            converter.ham6Mode = false; //is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = false;
            converter.doubleLineBlockMode = true; //8x2 (NOT 8x1) mode  
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);  
            converter.diversityComboBox.setEnabled(false); //not used
            converter.diversityLabel.setEnabled(false);
            
            converter.limitedTwoColorBlocks = true;
            converter.multicolorBlocks = false;
        }
        
        // Modes 17–19 use the same two line-layout flags as the two-colour modes. 4x8 sets neither
        // flag, 4x1 sets lineBlockMode and 4x2 sets doubleLineBlockMode, matching the 8x8/8x1/8x2
        // pattern of modes 14–16.
        if (modeComboBox.getSelectedItem().toString().equals("C64 - 4 colors per 4x8 block"))
        {
            //Commodore 64 4x8 mode
            converter.mode = 17;
            converter.ham6Mode = false; //is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = false;
            converter.doubleLineBlockMode = false;
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);  
            converter.diversityComboBox.setEnabled(false); //not used
            converter.diversityLabel.setEnabled(false);
            
            converter.limitedTwoColorBlocks = false;
            converter.multicolorBlocks = true;
        }
        
        if (modeComboBox.getSelectedItem().toString().equals("C64 - 4 colors per 4x1 block"))
        {
            //Commodore 64 4x1 mode
            converter.mode = 18;
            converter.ham6Mode = false; //is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = true; //4x1
            converter.doubleLineBlockMode = false;
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);  
            converter.diversityComboBox.setEnabled(false); //not used
            converter.diversityLabel.setEnabled(false);
            
            converter.limitedTwoColorBlocks = false;
            converter.multicolorBlocks = true;
        }
        
        if (modeComboBox.getSelectedItem().toString().equals("C64 - 4 colors per 4x2 block"))
        {
            //Commodore 64 4x2 mode
            converter.mode = 19;
            converter.ham6Mode = false; //is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = false;
            converter.doubleLineBlockMode = true; //4x2
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);  
            converter.diversityComboBox.setEnabled(false); //not used
            converter.diversityLabel.setEnabled(false);
            
            converter.limitedTwoColorBlocks = false;
            converter.multicolorBlocks = true;
        }
        
        // Like the branches for 21, 22, 23, 29, 31, 34, 35, 37, 40 and 41, this one assigns only
        // mode, the two HAM flags and control states. blockMode, lineBlockMode,
        // doubleLineBlockMode, fullPaletteMode, paletteColorCount, colors32Mode and ehbMode keep
        // whatever the previously selected mode wrote.
        if (modeComboBox.getSelectedItem().toString().equals("VGA fakemode (fake 18-bit mode)")) {
            //VGA fakemode settings
            converter.mode = 20;
            converter.ham6Mode = false; //not HAM mode
            converter.ham10Mode = false;
            converter.paletteOptionControl.setEnabled(false);
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
        
        // Mode 21 is, with mode 23, one of the only two modes for which the bits-per-channel,
        // Bayer size and dither depth controls are shown further down. It also gets its own
        // six-entry dither list.
        if (modeComboBox.getSelectedItem().toString().equals("Color bit depth reducer")) {
            //color bit depth reducer settings
            converter.mode = 21;
            converter.ham6Mode = false;
            converter.ham10Mode = false;
            converter.paletteOptionControl.setEnabled(true);
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
        }
        
        // Modes 22, 34, 35 and 37 form the per-line group that most later conditions test as one
        // set. Their branches only pick the number and a few enable states. Their colour-count
        // flags are set at the end from totalColorsComboBox.
        if (modeComboBox.getSelectedItem().toString().equals("Amiga OCS Dynamic HiRes/PCHG software mode")) {
            //Amiga OCS Dynamic HiRes settings
            converter.mode = 22;
            converter.ham6Mode = false; //not HAM mode
            converter.ham10Mode = false;
            converter.paletteOptionControl.setEnabled(true);
            converter.paletteSourceLabel.setEnabled(true);
            converter.paletteSourceComboBox.setEnabled(true);
            converter.diversityComboBox.setEnabled(false); 
            converter.diversityLabel.setEnabled(true);
        }
        
        if (modeComboBox.getSelectedItem().toString().equals("Custom mode")) {
            //custom mode
            converter.mode = 23;
            converter.ham6Mode = false; //not HAM mode
            converter.ham10Mode = false;
            converter.paletteOptionControl.setEnabled(true);
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(true);			
        }
        
        // Modes 24–27 write identical flags in their branches. They are told apart only by
        // plus4TwoColorMode, plus4FourColorMode and plus4DoubleLineMode, which are derived from
        // the mode number after the branches.
        if (modeComboBox.getSelectedItem().toString().equals("Commodore Plus/4 - 2 colors per 8x8 block"))
        {
            //Plus/4 2 colors per 8x8 block mode settings
            converter.mode = 24;
            converter.ham6Mode = false; //is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = false;
            converter.doubleLineBlockMode = false;
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);  
            converter.diversityComboBox.setEnabled(false); //not used
            converter.diversityLabel.setEnabled(false);
            
            converter.limitedTwoColorBlocks = false;
            converter.multicolorBlocks = false;
        }
        
        if (modeComboBox.getSelectedItem().toString().equals("Commodore Plus/4 - 2 colors per 8x2 block"))
        {
            //Plus/4 2 colors per 8x2 block mode settings
            converter.mode = 25;
            converter.ham6Mode = false; //is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = false;
            converter.doubleLineBlockMode = false;
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);  
            converter.diversityComboBox.setEnabled(false); //not used
            converter.diversityLabel.setEnabled(false);
            
            converter.limitedTwoColorBlocks = false;
            converter.multicolorBlocks = false;
        }
        
        if (modeComboBox.getSelectedItem().toString().equals("Commodore Plus/4 - 4 colors per 4x8 block"))
        {
            //Plus/4 4 colors per 4x8 block mode settings
            converter.mode = 26;
            converter.ham6Mode = false; //is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = false;
            converter.doubleLineBlockMode = false;
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);  
            converter.diversityComboBox.setEnabled(false); //not used
            converter.diversityLabel.setEnabled(false);
            
            converter.limitedTwoColorBlocks = false;
            converter.multicolorBlocks = false;
        }
        
        if (modeComboBox.getSelectedItem().toString().equals("Commodore Plus/4 - 4 colors per 4x2 block"))
        {
            //Plus/4 4 colors per 4x2 block mode settings
            converter.mode = 27;
            converter.ham6Mode = false; //is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = false;
            converter.doubleLineBlockMode = false;
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);  
            converter.diversityComboBox.setEnabled(false); //not used
            converter.diversityLabel.setEnabled(false);
            
            converter.limitedTwoColorBlocks = false;
            converter.multicolorBlocks = false;
        }
        
        if (modeComboBox.getSelectedItem().toString().equals("MSX screen 2 - 2 colors per 8x1 block"))
        {
            //MSX screen 2 mode settings
            converter.mode = 28; 
            converter.ham6Mode = false; //is not HAM mode
            converter.ham10Mode = false;
            converter.blockMode = true;
            converter.lineBlockMode = true; //8x1
            converter.doubleLineBlockMode = false;
            converter.paletteOptionControl.setEnabled(true);
            
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);  
            converter.diversityComboBox.setEnabled(false); //not used
            converter.diversityLabel.setEnabled(false);
            
            converter.limitedTwoColorBlocks = true;
            converter.multicolorBlocks = false;
        }
//Interlaced even/odd fields
	if (modeComboBox.getSelectedItem().toString().equals("Interlaced - split to odd and even lines")) 
        {
            // Interlacing
            converter.mode = 29;
            
            // Mode 29 is the only mode that later gets interlacedMode set. Its branch leaves the
            // block and palette-count flags as they were and disables every palette and diversity
            // control.
            converter.ham6Mode = false; //is not HAM mode
            converter.ham10Mode = false;
            converter.paletteOptionControl.setEnabled(false);
            converter.paletteSourceLabel.setEnabled(false);
            converter.paletteSourceComboBox.setEnabled(false);
            converter.diversityComboBox.setEnabled(false);
            converter.diversityLabel.setEnabled(false);
	}
        
    // This branch reuses mode 0, so every later mode test treats it exactly like the mode 0
    // branch. ham5Mode, cleared at the top of each event and set last here, is the only
    // distinction. It is checked for the dual tooltip, prediction, the triple and HAM8 option
    // enables, the diversity default and the ham5/halfbrite checkboxes.
    if(modeComboBox.getSelectedItem().toString().equals("Amiga OCS HAM5 (experimental)"))
    {
        //HAM5 shares the HAM6 settings
        converter.mode=0;
        converter.fullPaletteMode = false;
        converter.ham6Mode = true;
        converter.ham10Mode = false;
        converter.paletteColorCount=16;
        converter.paletteOptionControl.setEnabled(true);
        
        converter.colors32Mode = false;
        converter.ehbMode = false;
        converter.blockMode = false;
        converter.paletteSourceLabel.setEnabled(true);
        converter.paletteSourceComboBox.setEnabled(true);
        converter.diversityComboBox.setEnabled(false);
        converter.diversityLabel.setEnabled(false);
        converter.ham5Mode = true;
    }
        
    if(modeComboBox.getSelectedItem().toString().equals("MSX2+ screen 12 - 19268-color YJK"))
    {
        //MSX2+ screen 12 mode settings
        converter.mode=31;
        converter.ham6Mode = false; //not HAM mode
        converter.ham10Mode = false;
        converter.paletteOptionControl.setEnabled(false);
        converter.paletteSourceLabel.setEnabled(false);
        converter.paletteSourceComboBox.setEnabled(false);
        converter.diversityComboBox.setEnabled(false);
        converter.diversityLabel.setEnabled(false);
    }
        
    // Mode 32 is numbered above the other palette modes, so range tests such as mode <= 10 miss
    // it. That is why most later conditions list 32 separately alongside 38.
    if(modeComboBox.getSelectedItem().toString().equals("Amiga OCS 2-color indexed"))
    {
        //Amiga OCS 2-color indexed mode
        converter.mode=32;
        converter.fullPaletteMode = false;
        converter.ham6Mode = false;
        converter.ham10Mode = false;
        converter.paletteColorCount=2; // 2 palette colors
        converter.paletteOptionControl.setEnabled(true);
        
        converter.colors32Mode = false;
        converter.ehbMode = false;
        converter.blockMode = false;
        converter.paletteSourceLabel.setEnabled(true);
        converter.paletteSourceComboBox.setEnabled(true);			
        converter.diversityComboBox.setEnabled(false);
        converter.diversityLabel.setEnabled(false);
    }
        
    // The matched text has two spaces before the dash. The combo box entry must match it character
    // for character, or this branch never runs and mode 33 is never chosen.
    if(modeComboBox.getSelectedItem().toString().equals("Robotron KC85/4  - 2 colors per 8x1 block"))
    {
        //Robotron KC85/4 - 2 colors per 8x1 block mode settings
        converter.mode=33;
        converter.ham6Mode = false; //is not HAM mode
        converter.ham10Mode = false;
        converter.blockMode = true;
        converter.lineBlockMode = true; //8x1 mode
        converter.doubleLineBlockMode = false;
        converter.paletteOptionControl.setEnabled(true);
        
        converter.paletteSourceLabel.setEnabled(false);
        converter.paletteSourceComboBox.setEnabled(false);  
        converter.diversityComboBox.setEnabled(true);
        converter.diversityLabel.setEnabled(true);
        
        converter.limitedTwoColorBlocks = false;
        converter.multicolorBlocks = false;
    }
        
    // Modes 34 and 35 both set atariMode later. Their total-colour box is shown but never enabled,
    // so its fixed default decides their colour count: index 5 ("5 total") for 34 and index 0 for
    // 35.
    if(modeComboBox.getSelectedItem().toString().equals("Atari 8-bit 5 colors per line"))
    {
        //Atari 8-bit 5 colors per line mode
        converter.mode=34;
        converter.ham6Mode = false;
        converter.ham10Mode = false;
        converter.paletteOptionControl.setEnabled(true);
        converter.paletteSourceLabel.setEnabled(true);
        converter.paletteSourceComboBox.setEnabled(true);
        converter.diversityComboBox.setEnabled(false);
        converter.diversityLabel.setEnabled(true);
    }
        
    if(modeComboBox.getSelectedItem().toString().equals("Atari 8-bit 4 colors per line"))
    {
            //Atari 8-bit 4 colors per line mode
        converter.mode=35;
        converter.ham6Mode = false;
        converter.ham10Mode = false;
        converter.paletteOptionControl.setEnabled(true);    
        converter.paletteSourceLabel.setEnabled(true);  
        converter.paletteSourceComboBox.setEnabled(true);  
        converter.diversityComboBox.setEnabled(false);
        converter.diversityLabel.setEnabled(true);
    }
        
    if (modeComboBox.getSelectedItem().toString().equals("Oric - 2 colors per 6x1 block"))
    {
        //Oric 2 colors per 6x1 block mode settings
        converter.mode = 36;
        converter.ham6Mode = false; //is not HAM mode
        converter.ham10Mode = false;
        converter.blockMode = true;
        converter.lineBlockMode = true;
        converter.doubleLineBlockMode = false;
        converter.paletteOptionControl.setEnabled(true);
        
        converter.paletteSourceLabel.setEnabled(false);
        converter.paletteSourceComboBox.setEnabled(false);  
        converter.diversityComboBox.setEnabled(true);
        converter.diversityLabel.setEnabled(true);
        
        converter.limitedTwoColorBlocks = false;
        converter.multicolorBlocks = false;
    }
        
    if (modeComboBox.getSelectedItem().toString().equals("Amiga AGA Dynamic HiRes/PCHG software mode")) {
        //Amiga AGA Dynamic HiRes mode settings
        converter.mode = 37;
        converter.ham6Mode = false; //not HAM mode
        converter.ham10Mode = false;
        converter.paletteOptionControl.setEnabled(true);
        converter.paletteSourceLabel.setEnabled(true);
        converter.paletteSourceComboBox.setEnabled(true);
        converter.diversityComboBox.setEnabled(false);
        converter.diversityLabel.setEnabled(true);
    }
        
    // Mode 38 copies the mode 10 settings: fullPaletteMode, 256 colours and the same enables.
    // Later palette-mode conditions therefore usually pair "mode == 38" with "mode <= 10";
    // amigaExportControl is an exception that leaves 38 out.
    if (modeComboBox.getSelectedItem().toString().equals("Acorn Archimedes VIDC1 256-color indexed")) {
        //Acorn Archimedes VIDC1 256-color indexed mode
        converter.mode = 38;
        converter.fullPaletteMode = true;
        converter.ham6Mode = false;
        converter.ham10Mode = false;
        converter.paletteColorCount = 256; // 256 palette colors	
        converter.paletteOptionControl.setEnabled(true);
        
        converter.colors32Mode = false;
        converter.ehbMode = false;
        converter.blockMode = false;
        converter.paletteSourceLabel.setEnabled(true);
        converter.paletteSourceComboBox.setEnabled(true);
        
        converter.diversityComboBox.setEnabled(false);
        converter.diversityLabel.setEnabled(false);
    }
    
    if (modeComboBox.getSelectedItem().toString().equals("Custom - 2 colors per 8x8 block"))
    {
        //Custom 2 colors per 8x8 block mode settings
        converter.mode = 39; 
        converter.ham6Mode = false; //is not HAM mode
        converter.ham10Mode = false;
        converter.blockMode = true;
        converter.lineBlockMode = false; //8x8 (NOT 8x1) mode
        converter.doubleLineBlockMode = false; //8x8 (NOT 8x2) mode  
        converter.paletteOptionControl.setEnabled(true);
        
        converter.paletteSourceLabel.setEnabled(false);
        converter.paletteSourceComboBox.setEnabled(false);  
        converter.diversityComboBox.setEnabled(false); //not used
        converter.diversityLabel.setEnabled(false);
        
        converter.limitedTwoColorBlocks = true;
        converter.multicolorBlocks = false;
    }
    
    // Modes 31, 40 and 41 set yjkMode in the flag block. At the very end they share the visible
    // yjkLabel and yaeControl, but only 40 and 41 enable yaeControl.
    if(modeComboBox.getSelectedItem().toString().equals("MSX2+ screen 10 - 12499-color YJK+YAE"))
    {
        //MSX2+ screen 10 mode settings
        converter.mode=40;
        converter.ham6Mode = false; //not HAM mode
        converter.ham10Mode = false;
        converter.paletteOptionControl.setEnabled(false);
        converter.paletteSourceLabel.setEnabled(false);
        converter.paletteSourceComboBox.setEnabled(false);
        converter.diversityComboBox.setEnabled(false);
        converter.diversityLabel.setEnabled(false);
    }
    
    if (modeComboBox.getSelectedItem().toString().equals("MSX2+ screen 10 - 12499+16-color YJK+YAE (YJK+palette)")) 
    {
        // MSX2+ screen 10 YJK+palette mode settings
        converter.mode=41;
        converter.ham6Mode = false; //not HAM mode
        converter.ham10Mode = false;
        converter.paletteOptionControl.setEnabled(false);
        converter.paletteSourceLabel.setEnabled(false);
        converter.paletteSourceComboBox.setEnabled(false);
        converter.diversityComboBox.setEnabled(false);
        converter.diversityLabel.setEnabled(false);
    }
    
    //***ALL MODES ABOVE
    if (converter.frame.isVisible())
    {
        // Writes the chosen mode number to standard output, and only while converter.frame is
        // visible.
        System.out.println(converter.mode);
    }
    
    //mode group flags
    converter.interlacedMode = converter.mode == 29;
    // These group flags are recomputed from mode on every event. Unlike the per-branch flags, they
    // never carry a value over from the previous selection.
    converter.atariMode = converter.mode == 34 || converter.mode == 35;
    converter.yjkMode = converter.mode == 31 || converter.mode == 40 || converter.mode == 41;
    converter.msxScreen2Mode = converter.mode == 28;
    // The condition reduces to mode <= 10 or mode in {22, 32, 34, 35, 37, 38}. For every other
    // mode the dual checkbox is disabled.
    converter.dualCheckBox.setEnabled(converter.mode <= 2 || converter.mode >= 3 && converter.mode <= 10 || converter.mode == 38 || converter.mode == 22 || converter.mode == 37
            || converter.mode == 32 || converter.mode == 34 || converter.mode == 35);
    // The same checkbox serves two meanings: labelled "Dual" for the HAM modes 0–2 and "CIEDE" for
    // every other mode.
    converter.dualCheckBox.setText(converter.mode <= 2 ? "Dual" : "CIEDE");
    // ham5Mode is tested first because HAM5 also has mode 0, and would otherwise get the mode 0
    // dual-pixel tooltip. Modes 1 and 2 share the HAM5 prediction text through the final else.
    if (converter.ham5Mode)
    {
        converter.dualCheckBox.setToolTipText("<html>Calculate HAM operation that minimises the sum of the error of the current pixel and the next one by using 1 pixel forward prediction.<br>Almost always results in a better picture quality.</html>");
    }
    else if (converter.mode == 0)
    {
        converter.dualCheckBox.setToolTipText("<html>Dual-pixel error calculation. Faster than triple mode but much less efficient. Use only on slow CPUs.</html>");
    }
    else if (converter.mode != 1 && converter.mode != 2)
    {
        // Among non-HAM modes, the per-line group gets the experimental-distance tooltip and all
        // others get the standard CIEDE 2000 text.
        if (converter.mode != 22 && converter.mode != 37 && converter.mode != 34 && converter.mode != 35)
        {
            converter.dualCheckBox.setToolTipText("Use more complex CIEDE 2000 color distance function which calculates subjectively closest color.");
        }
        else
        {
            converter.dualCheckBox.setToolTipText("Alternative experimental CIEDE-based color distance function (very slow).");
        }
    }
    else
    {
        converter.dualCheckBox.setToolTipText("<html>Calculate HAM operation that minimises the sum of the error of the current pixel and the next one by using 1 pixel forward prediction.<br>Almost always results in a better picture quality.</html>");
    }
    // Worked mapping: mode 24 sets only the two-colour flag, 25 sets two-colour and double-line,
    // 26 sets only four-colour, and 27 sets four-colour and double-line.
    converter.plus4TwoColorMode = converter.mode == 24 || converter.mode == 25;
    converter.plus4FourColorMode = converter.mode == 26 || converter.mode == 27;
    converter.plus4DoubleLineMode = converter.mode == 25 || converter.mode == 27;
    // Each count flag is tied to one mode number: 2→32, 4→3, 8→4, 16→5, 64→8, 128→9, 256→10 or 38.
    // colors32Mode and ehbMode are absent because the branches set them, and the per-line block
    // overrides them later.
    converter.colors16Mode = converter.mode == 5;
    converter.colors2Mode = converter.mode == 32;
    converter.colors4Mode = converter.mode == 3;
    converter.colors8Mode = converter.mode == 4;
    converter.colors64Mode = converter.mode == 8;
    converter.colors128Mode = converter.mode == 9;
    converter.colors256Mode = converter.mode == 10 || converter.mode == 38;
    converter.vgaFakeMode = converter.mode == 20;
    converter.bitDepthReducerMode = converter.mode == 21;
    converter.customMode = converter.mode == 23;
    converter.dynamicMode = converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35;
    // Enabled for mode 0, which includes the HAM5 selection. The checkbox is also disabled and
    // cleared further down for any other mode.
    converter.ham6OptionCheckBox.setEnabled(converter.mode == 0);
    // Prediction can be enabled only for mode 0 without ham5Mode. It is hidden entirely for the
    // per-line group, which shows perLineControl in its place.
    converter.hamPredictionControl.setEnabled(converter.mode == 0 && !converter.ham5Mode);
    converter.hamPredictionControl.setVisible(converter.mode != 22 && converter.mode != 37 && converter.mode != 34 && converter.mode != 35);
    converter.perLineControl.setEnabled(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);
    converter.perLineControl.setVisible(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);
    
    //dithering methods offered per mode
    int selectedIndex = converter.ditherComboBox.getSelectedIndex();
    // selectedIndex was read just above, before any setModel call, because installing a new
    // DefaultComboBoxModel makes its first entry the selection. The lists differ in length and
    // order, so the old choice carries over by position, not by name. This condition covers modes
    // 1–10, 32 and 38.
    if (converter.mode != 0 && converter.mode <= 10 || converter.mode == 38 || converter.mode == 32)
    {
        converter.ditherComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Atkinson", "Floyd\u2013Steinberg",
                "Jarvis, Judice, and Ninke", "Sierra Lite", "2-row Sierra", "3-row Sierra", "Checks (ordered)",
                "Bayer 2x2 (ordered)", "Bayer 8x8 (ordered)", "Checks (lines)", "Ostromoukhov"}));
    }
    else if (converter.mode == 23)
    {
        converter.ditherComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Atkinson", "Floyd\u2013Steinberg",
                "Jarvis, Judice, and Ninke", "Checks (ordered)", "Bayer 8x8 (ordered)"}));
    }
    else if (converter.mode == 0)
    {
        converter.ditherComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Atkinson", "Floyd\u2013Steinberg",
                "Jarvis, Judice, and Ninke", "Sierra Lite", "2-row Sierra", "3-row Sierra",
                "Checks (dots, discouraged)", "Checks (lines)", "Checks (lines-mixed, optimal)", "Bayer 8x8",
                "Ostromoukhov"}));
    }
    else if (converter.mode == 21)
    {
        converter.ditherComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Bayer (ordered)", "Floyd\u2013Steinberg",
                "Jarvis, Judice, and Ninke", "Checks (dots)", "Checks (lines)", "Checks (lines-mixed)"}));
    }
    else if (converter.mode != 22 && converter.mode != 37 && converter.mode != 34 && converter.mode != 35)
    {
        // This branch covers every remaining mode outside the per-line group. Mode 20 gets a list
        // of pixel layouts; all others, such as the block modes, 29, 31, 39, 40 and 41, get the
        // three-entry ordered/error-diffusion list.
        if (converter.mode == 20)
        {
            converter.ditherComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"1x1 (more details, color fringing)", "1x3",
                    "1x3 triple height", "3x1", "3x1 triple width"}));
        }
        else
        {
            converter.ditherComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Bayer (ordered)", "Bayer 4x4 (ordered)",
                    "Floyd\u2013Steinberg"}));
        }
    }
    else
    {
        converter.ditherComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Bayer (ordered)", "Floyd\u2013Steinberg",
                "Jarvis, Judice, and Ninke", "Sierra Lite", "Constrained Sierra Lite", "Bayer+Floyd\u2013Steinberg",
                "Checks", "Bayer 2x2", "Bayer 4x4", "Bayer 8x8", "Checks (lines)", "Ostromoukhov"}));
    }
    if (converter.mode == 0)
    {
        converter.ditherComboBox.setToolTipText("Checks (lines-mixed) is very mild form of dithering designed specially for HAM6 that does not add additional noise like other methods resulting in less artefacting than, for example Floyd-Steinberg.");
    }
    else
    {
        // Passing null removes the mode 0 explanation, so it does not linger after switching to
        // any other mode.
        converter.ditherComboBox.setToolTipText(null);
    }
    if (converter.mode == 0)
    {
        // Mode 0 always lands on index 8, the "Checks (lines-mixed, optimal)" entry of its list,
        // regardless of the earlier selection.
        converter.ditherComboBox.setSelectedIndex(8);
    }
    else if (selectedIndex >= converter.ditherComboBox.getModel().getSize())
    {
        //previous selection does not exist in the new list
        if (!converter.orderedDitherDefault && converter.mode != 26 && converter.mode != 27)
        {
            if (converter.mode == 0)
            {
                converter.ditherComboBox.setSelectedIndex(8);
            }
            else if (converter.mode != 22 && converter.mode != 37 && converter.mode != 34 && converter.mode != 35)
            {
                // Example: switching from mode 5 with index 9 to mode 11, whose list has 3
                // entries, gives 9 >= 3, so the old index is dropped. With orderedDitherDefault
                // false and mode 11 outside the per-line group, index 1 is chosen. The per-line
                // modes get index 6 instead, the plain "Checks" entry of their list.
                converter.ditherComboBox.setSelectedIndex(1);
            }
            else
            {
                converter.ditherComboBox.setSelectedIndex(6);
            }
        }
        else
        {
            // Modes 26 and 27, or any mode when orderedDitherDefault is set, fall back to index 0.
            // In the three-entry block list, index 0 is the ordered entry.
            converter.ditherComboBox.setSelectedIndex(0);
        }
    }
    else
    {
        // The old position still exists in the new list, so it is reapplied even if it now names a
        // different method.
        converter.ditherComboBox.setSelectedIndex(selectedIndex);
    }
    // Only modes 21 and 23 show the bits-per-channel, Bayer size and dither depth controls; every
    // other mode hides all six components.
    if (converter.mode != 21 && converter.mode != 23)
    {
        converter.bitsPerChannelLabel.setVisible(false);
        converter.bitsPerChannelControl.setVisible(false);
        converter.bayerSizeLabel.setVisible(false);
        converter.bayerSizeControl.setVisible(false);
        converter.ditherDepthLabel.setVisible(false);
        converter.ditherDepthControl.setVisible(false);
    }
    else
    {
        converter.bitsPerChannelLabel.setVisible(true);
        converter.bitsPerChannelControl.setVisible(true);
        converter.bayerSizeLabel.setVisible(true);
        converter.bayerSizeControl.setVisible(true);
        converter.ditherDepthLabel.setVisible(true);
        converter.ditherDepthControl.setVisible(true);
    }
    // Dithering controls can be active for every mode except 1, 2, 29, 31, 39, 40 and 41. For
    // those seven, the combo box, propagation spinner and label are always disabled, whatever the
    // dithering setting.
    if (converter.mode >= 3 && converter.mode <= 20 || converter.mode == 32 || converter.mode == 0 || converter.mode == 21 || converter.mode == 22 || converter.mode == 37
            || converter.mode == 33 || converter.mode == 34 || converter.mode == 35 || converter.mode == 23 || converter.mode == 24 || converter.mode == 25 || converter.mode == 26
            || converter.mode == 27 || converter.mode == 28 || converter.mode == 36 || converter.mode == 38)
    {
        // Mode 20 keeps its combo box usable even with dithering off, since its list holds pixel
        // layouts rather than dither methods. Its propagation controls are disabled in all cases.
        converter.ditherComboBox.setEnabled(converter.dithering || converter.mode == 20);
        converter.propagationSpinner.setEnabled(converter.dithering && converter.mode != 20);
        converter.propagationLabel.setEnabled(converter.dithering && converter.mode != 20);
    }
    else
    {
        converter.ditherComboBox.setEnabled(false);
        converter.propagationSpinner.setEnabled(false);
        converter.propagationLabel.setEnabled(false);
    }
    if (converter.mode != 22 && converter.mode != 37 && converter.mode != 34 && converter.mode != 35)
    {
        // The model and value are replaced on every mode switch, so any propagation the user set
        // is lost. Non-per-line modes get a 5–100 range starting at 100; the per-line group gets
        // 0–100 starting at 0.
        converter.propagationSpinner.setModel(new SpinnerNumberModel(100, 5, 100, 5));
        converter.propagationSpinner.setToolTipText("<html>Propagation factor (no effect on Bayer dithering due to lack of error propagation)<br>\r\nTypical values: 100%, 85%, 75%</html>");
        converter.propagationSpinner.setValue(100);
    }
    else
    {
        converter.propagationSpinner.setModel(new SpinnerNumberModel(100, 0, 100, 5));
        converter.propagationSpinner.setToolTipText("<html>Propagation factor (no effect on Bayer dithering due to lack of error propagation)<br>\r\n0 = recommended value</html>");
        converter.propagationSpinner.setValue(0);
    }
    
    //palette sources offered per mode
    if (converter.mode == 0)
    {
        // The three lists share their first four positions. Index 1 is always the built-in
        // optimizer, 2 the external file and 3 the editor. Mode 0 adds three fixed-pattern entries
        // and mode 1 adds one, so index-based checks below mean the same thing in every mode.
        converter.paletteSourceComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Fixed: 4-bit grayscale (OCS)",
                "Optimized: build-in palette generator", "External: JASC PAL/GIMP GPL/IFF image",
                "Internal palette editor", "Blank+fixed RGBG HAM pattern", "Blank+fixed RGBG/BGRG HAM pattern",
                "Blank+fixed fakemode pattern"}));
    }
    else if (converter.mode == 1)
    {
        converter.paletteSourceComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Fixed: RGB 453-level (AGA)",
                "Optimized: build-in palette generator", "External: JASC PAL/GIMP GPL/IFF image",
                "Internal palette editor", "Video DAC 18 - fixed 6-bit grayscale"}));
    }
    else
    {
        converter.paletteSourceComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Fixed: 4-bit grayscale (OCS)/RGB 453-level (AGA)",
                "Optimized: build-in palette generator", "External: JASC PAL/GIMP GPL/IFF image",
                "Internal palette editor"}));
    }
    // Each mode switch resets the palette source to index 1, the optimizer, whichever list was
    // just installed.
    converter.paletteSourceComboBox.setSelectedIndex(1);
    if ((converter.mode <= 10 || converter.mode == 38) && converter.ham6OptionSelected)
    {
        converter.paletteSourceComboBox.setSelectedIndex(1);
    }
    // Reads back the selection just set to index 1. The external-palette label, button and field
    // are enabled only if the index reads 2 here and the mode is a palette mode (≤10, 32 or 38).
    boolean externalPalette = (converter.mode <= 10 || converter.mode == 38 || converter.mode == 32) && converter.paletteSourceComboBox.getSelectedIndex() == 2;
    converter.externalPaletteLabel.setEnabled(externalPalette);
    converter.externalPaletteButton.setEnabled(externalPalette);
    converter.externalPaletteField.setEnabled(externalPalette);
    // hamMode covers modes 0–2. hamSettingsControl is visible for every palette mode but usable
    // only for these three.
    boolean hamMode = converter.mode <= 2;
    converter.hamSettingsControl.setVisible(converter.mode <= 10 || converter.mode == 38 || converter.mode == 32);
    converter.hamSettingsControl.setEnabled(hamMode);
    converter.ham8Mode = converter.mode == 1;
    // The three IFF checkboxes share one pattern: visible for palette and per-line modes, enabled
    // for the same set minus mode 2.
    converter.iffExportCheckBox.setVisible(converter.mode <= 10 || converter.mode == 38 || converter.mode == 32 || converter.mode == 22 || converter.mode == 37 || converter.mode == 34
            || converter.mode == 35);
    converter.iffExportCheckBox.setEnabled(converter.mode <= 10 && converter.mode != 2 || converter.mode == 38 || converter.mode == 32 || converter.mode == 22 || converter.mode == 37
            || converter.mode == 34 || converter.mode == 35);
    converter.iffLowColorCheckBox.setVisible(converter.mode <= 10 || converter.mode == 38 || converter.mode == 32 || converter.mode == 22 || converter.mode == 37 || converter.mode == 34
            || converter.mode == 35);
    converter.iffLowColorCheckBox.setEnabled(converter.mode <= 10 && converter.mode != 2 || converter.mode == 38 || converter.mode == 32 || converter.mode == 22 || converter.mode == 37
            || converter.mode == 34 || converter.mode == 35);
    converter.iffPerLineCheckBox.setVisible(converter.mode <= 10 || converter.mode == 38 || converter.mode == 32 || converter.mode == 22 || converter.mode == 37 || converter.mode == 34
            || converter.mode == 35);
    converter.iffPerLineCheckBox.setEnabled(converter.mode <= 10 && converter.mode != 2 || converter.mode == 38 || converter.mode == 32 || converter.mode == 22 || converter.mode == 37
            || converter.mode == 34 || converter.mode == 35);
    // For any mode except 0, the option is forced off. For mode 0, which includes HAM5, the next
    // line re-syncs the flag from the checkbox's current state.
    if (converter.mode != 0)
    {
        converter.ham6OptionCheckBox.setEnabled(false);
        converter.ham6OptionCheckBox.setSelected(false);
        converter.ham6OptionSelected = false;
    }
    converter.ham6OptionSelected = converter.ham6OptionCheckBox.isSelected();
    
    //palette diversity / per-mode option list
    if (converter.mode == 7)
    {
        converter.diversityLabel.setText("Pal. diversity");
        converter.diversityComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"0 (safest)", "1", "2", "3", "4", "5",
                "6 (most aggressive)"}));
        // The capped level is written back to the field, so the cap outlasts this mode. Example:
        // level 8 becomes 3 here, and switching on to mode 5 afterwards still shows 3.
        converter.diversityLevel = converter.diversityLevel <= 3 ? converter.diversityLevel : 3;
        converter.diversityComboBox.setSelectedIndex(converter.diversityLevel);
        converter.diversityLabel.setEnabled(true);
        converter.diversityComboBox.setEnabled(true);
        converter.diversityComboBox.setToolTipText("Similar color removal strength");
        // Each path sets the combo box bounds (x, y, width, height) explicitly. The per-line group
        // uses a narrow box at x 241, and the others restore the wide 347-pixel layout.
        converter.diversityComboBox.setBounds(112, 124, 347, 22);
    }
    else if (converter.mode > 10 && converter.mode != 38 && converter.mode != 32)
    {
        converter.diversityLabel.setEnabled(true);
        converter.diversityComboBox.setToolTipText(null);
        if (converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35)
        {
            converter.diversityComboBox.setToolTipText("Color change limit. High values may not be supported on real hardware. Max. number of colors modified per line (the rest will be copied from the previous line)");
            converter.diversityLabel.setText("Colors per line");
            int maxModifications;
            // Reads totalColorsComboBox before its model is rebuilt further down, so the selection
            // from before this event decides the limit. Mapping: index 0→4, 1→8, 2→16, 5→5, and 3
            // or 4→32.
            if (converter.totalColorsComboBox.getSelectedIndex() == 0)
            {
                maxModifications = 4;
            }
            else if (converter.totalColorsComboBox.getSelectedIndex() == 1)
            {
                maxModifications = 8;
            }
            else if (converter.totalColorsComboBox.getSelectedIndex() == 2)
            {
                maxModifications = 16;
            }
            else if (converter.totalColorsComboBox.getSelectedIndex() == 5)
            {
                maxModifications = 5;
            }
            else
            {
                maxModifications = 32;
            }
            // Low-colour IFF output is pre-selected when at most 16 changes per line are allowed,
            // and per-line IFF output is always pre-selected for this group.
            converter.iffLowColorCheckBox.setSelected(maxModifications <= 16);
            converter.iffPerLineCheckBox.setSelected(true);
            String[] limits = new String[maxModifications];
            for (int index = 0; index < maxModifications; index++)
            {
                limits[index] = (index + 1) + " modif.";
            }
            converter.diversityComboBox.setModel(new DefaultComboBoxModel<>(limits));
            // The list holds 1 to maxModifications entries. Example: a limit of 16 or 32 selects
            // index 6 ("7 modif."), while a limit of 5 selects index 4 ("5 modif."), the last
            // entry.
            converter.diversityComboBox.setSelectedIndex(maxModifications >= 16 ? 6 : maxModifications - 1);
            converter.diversityComboBox.setVisible(true);
            converter.diversityComboBox.setEnabled(true);
            converter.diversityComboBox.setBounds(241, 124, 109, 22);
        }
        else
        {
            // Every non-per-line mode above 10 gets the three-entry palette list, but only modes
            // 11–13 keep it usable. For them the combo box's enabled state comes from their
            // branches.
            if (converter.mode != 11 && converter.mode != 12 && converter.mode != 13)
            {
                converter.diversityLabel.setEnabled(false);
                converter.diversityComboBox.setEnabled(false);
            }
            converter.diversityLabel.setText("ZX palette");
            converter.diversityComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"bright0+bright1", "bright0 only",
                    "bright1 only"}));
            converter.diversityComboBox.setBounds(112, 124, 347, 22);
        }
    }
    else
    {
        converter.diversityLabel.setText("Pal. diversity");
        converter.diversityComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"0 (fastest)", "1 (safest)", "2", "3", "4", "5",
                "6", "7", "8", "9 (most aggressive)"}));
        // A stored level above 9 is reset to 5 and written back. Levels 0–9 pass through unchanged
        // and map directly onto the ten-entry list.
        converter.diversityLevel = converter.diversityLevel <= 9 ? converter.diversityLevel : 5;
        if (!converter.ham5Mode)
        {
            converter.diversityComboBox.setSelectedIndex(converter.diversityLevel);
        }
        else
        {
            // HAM5 always shows level 2 without writing it to diversityLevel, so the stored level
            // survives a later switch to another mode.
            converter.diversityComboBox.setSelectedIndex(2);
        }
        // Only modes 0, 3, 4, 5, 6 and 32 leave this list usable. The block at the palette-source
        // check further down narrows this to when the source is the optimizer.
        boolean enabled = converter.mode == 0 || converter.mode == 3 || converter.mode == 4 || converter.mode == 5 || converter.mode == 6 || converter.mode == 32;
        converter.diversityLabel.setEnabled(enabled);
        converter.diversityComboBox.setEnabled(enabled);
        converter.diversityComboBox.setToolTipText("<html>Similar color removal strength.<br>\r\n0: 1 iteration, duplicates produced during the colorspace conversion are eliminated by decreasing their brightness by half.<br>\r\n1: Multiple iterations, remove duplicates, repeat with decreasing source palette size until there are no more colors than allowed.<br>\r\n2 and higher: Multiple iterations, remove duplicates and similar colors. Higher mode number-less similar color removing.</html>");
        converter.diversityComboBox.setBounds(112, 124, 347, 22);
    }
    // Mode 23 replaces the diversity combo box with the colour-limit spinner under a relabelled
    // "Color limit". The else branch reverses this for every other mode.
    if (converter.mode == 23)
    {
        converter.diversityLabel.setEnabled(true);
        converter.diversityLabel.setText("Color limit");
        converter.diversityComboBox.setVisible(false);
        converter.diversityComboBox.setEnabled(false);
        converter.colorLimitSpinner.setEnabled(true);
        converter.colorLimitSpinner.setVisible(true);
        converter.colorLimitControl.setEnabled(true);
        converter.colorLimitControl.setVisible(true);
    }
    else
    {
        converter.diversityComboBox.setVisible(true);
        converter.colorLimitSpinner.setEnabled(false);
        converter.colorLimitSpinner.setVisible(false);
        converter.colorLimitControl.setVisible(false);
    }
    // The per-line options are shown and enabled only for modes 22, 34, 35 and 37;
    // dynamicHiresControl is limited further to 22 and 37.
    converter.perLineOptionControl.setVisible(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);
    converter.perLineOptionControl.setEnabled(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);
    converter.dynamicHiresControl.setEnabled(converter.mode == 22 || converter.mode == 37);
    
    //total color count for the per-line modes
    if (converter.mode == 34)
    {
        // Only modes 34 and 35 get the sixth "5 total" entry. Their selection is fixed here
        // because the box is never enabled for them.
        converter.totalColorsComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"4 total", "8 total", "16 total", "32 total",
                "64 total (EHB)", "5 total"}));
        converter.totalColorsComboBox.setSelectedIndex(5);
    }
    else if (converter.mode == 35)
    {
        converter.totalColorsComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"4 total", "8 total", "16 total", "32 total",
                "64 total (EHB)", "5 total"}));
        converter.totalColorsComboBox.setSelectedIndex(0);
    }
    else if (converter.mode != 22 && converter.mode != 37)
    {
        // No explicit selection here: a freshly built DefaultComboBoxModel selects its first
        // entry, so these modes see "4 total".
        converter.totalColorsComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"4 total", "8 total", "16 total", "32 total",
                "64 total (EHB)"}));
    }
    else
    {
        converter.totalColorsComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"4 total", "8 total", "16 total", "32 total",
                "64 total (EHB)"}));
        // Modes 22 and 37 default to "16 total" on every switch, discarding a previous choice.
        converter.totalColorsComboBox.setSelectedIndex(2);
    }
    // This overrides the color-count flags derived from mode earlier, so it has to stay after
    // them. Indices 0–3 select 4, 8, 16 or 32 colors, index 4 sets the 32-color and EHB flags
    // together, and index 5 ("5 total") takes the 8-color limit, the smallest that holds 5.
    if (converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35)
    {
        // With the defaults just chosen, mode 34 lands on index 5 (colors8Mode), mode 35 on index
        // 0 (colors4Mode), and modes 22 and 37 on index 2 (colors16Mode).
        if (converter.totalColorsComboBox.getSelectedIndex() == 0)
        {
            converter.colors4Mode = true;
            converter.colors8Mode = false;
            converter.colors16Mode = false;
            converter.colors32Mode = false;
            converter.ehbMode = false;
        }
        else if (converter.totalColorsComboBox.getSelectedIndex() == 1 || converter.totalColorsComboBox.getSelectedIndex() == 5)
        {
            converter.colors4Mode = false;
            converter.colors8Mode = true;
            converter.colors16Mode = false;
            converter.colors32Mode = false;
            converter.ehbMode = false;
        }
        else if (converter.totalColorsComboBox.getSelectedIndex() == 2)
        {
            converter.colors4Mode = false;
            converter.colors8Mode = false;
            converter.colors16Mode = true;
            converter.colors32Mode = false;
            converter.ehbMode = false;
        }
        else if (converter.totalColorsComboBox.getSelectedIndex() == 3)
        {
            converter.colors4Mode = false;
            converter.colors8Mode = false;
            converter.colors16Mode = false;
            converter.colors32Mode = true;
            converter.ehbMode = false;
        }
        else
        {
            converter.colors4Mode = false;
            converter.colors8Mode = false;
            converter.colors16Mode = false;
            converter.colors32Mode = true;
            converter.ehbMode = true;
        }
    }
    
    //palette swatches beyond the mode's color count are drawn transparent
    boolean paletteVisible = converter.mode <= 10 || converter.mode == 38 || converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35
            || converter.mode == 32;
    // Every swatch is shown or hidden together. Swatches beyond the active limit stay visible but
    // are painted non-opaque, and repaint() applies the change right away.
    for (int i = 0; i < converter.paletteSwatches.length; i++)
    {
        converter.paletteSwatches[i].setVisible(paletteVisible);
        // && binds tighter than ||, so each isMax test pairs with its own cutoff; parentheses only
        // join the 64 and EHB tests. Example: if isMax8Colors() holds, swatches 0–7 stay opaque
        // and 8 onward do not.
        if (converter.isMax2Colors() && i >= 2 || converter.isMax4Colors() && i >= 4 || converter.isMax8Colors() && i >= 8 || converter.isMax16Colors() && i >= 16 || converter.isMax32Colors() && i >= 32
                || (converter.isMax64Colors() || converter.isEhb64Colors()) && i >= 64 || converter.isMax128Colors() && i >= 128)
        {
            converter.paletteSwatches[i].setOpaque(false);
        }
        else
        {
            converter.paletteSwatches[i].setOpaque(true);
        }
        converter.paletteSwatches[i].repaint();
    }
    converter.paletteEditorControl.setEnabled(converter.mode <= 10 || converter.mode == 38 || converter.mode == 32);
    // Colour reduction follows the palette and per-line modes but excludes mode 2, matching the
    // IFF checkbox rule above.
    converter.colorReductionControl.setEnabled(converter.mode <= 10 && converter.mode != 2 || converter.mode == 38 || converter.mode == 22 || converter.mode == 37 || converter.mode == 34
            || converter.mode == 35 || converter.mode == 32);
    converter.ham6PatternControl.setEnabled(converter.mode == 0);
    converter.ham6PatternLabel.setEnabled(converter.mode == 0);
    converter.ham6PatternOption.setEnabled(converter.mode == 0);
    // The palette panel is visible for exactly the modes that later keep the Preview tab and the
    // palette menu item and button.
    converter.palettePanel.setVisible(converter.mode <= 10 || converter.mode == 38 || converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35
            || converter.mode == 32);
    if (converter.mode == 0 || converter.mode == 3 || converter.mode == 4 || converter.mode == 5 || converter.mode == 6 || converter.mode == 32)
    {
        // Narrows the earlier diversity enable for 0, 3–6 and 32 to the case where the palette
        // source reads index 1, the optimizer, as just selected above.
        converter.diversityLabel.setEnabled(converter.paletteSourceComboBox.getSelectedIndex() == 1);
        converter.diversityComboBox.setEnabled(converter.paletteSourceComboBox.getSelectedIndex() == 1);
    }
    converter.indexedOptionControl.setEnabled(converter.mode <= 10 || converter.mode == 38 || converter.mode == 32);
    if (converter.mode != 22 && converter.mode != 37 && converter.mode != 34 && converter.mode != 35)
    {
        converter.iffExportCheckBox.setToolTipText("ILBM IFF saving switch");
    }
    else
    {
        converter.iffExportCheckBox.setToolTipText("PCHG IFF export (experimental)");
    }
    converter.perLineLabel.setEnabled(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);
    converter.perLineLabel.setVisible(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);
    // The total-colour box is visible for all four per-line modes but editable only for 22 and 37.
    // Modes 34 and 35 keep the fixed defaults set above.
    converter.totalColorsComboBox.setEnabled(converter.mode == 22 || converter.mode == 37);
    converter.totalColorsComboBox.setVisible(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);
    // Triple mode can be enabled only for modes 0 and 1 without HAM5, and the checkbox is shown
    // only for palette modes.
    converter.tripleCheckBox.setEnabled(converter.mode <= 1 && !converter.ham5Mode);
    converter.tripleCheckBox.setVisible(converter.mode <= 10 || converter.mode == 38 || converter.mode == 32);
    converter.perLineSpinner.setEnabled(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);
    converter.perLineSpinner.setVisible(converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35);
    converter.hamOptionLabel.setEnabled(converter.mode <= 1);
    converter.hamOptionControl.setEnabled(converter.mode <= 1);
    converter.ham8OptionCheckBox.setEnabled(converter.mode <= 1 && !converter.ham5Mode);
    converter.ham8OptionCheckBox.setVisible(converter.mode != 22 && converter.mode != 37 && converter.mode != 34 && converter.mode != 35);
    // The HAM8 option is forced on for mode 1 and off for every other mode, so any manual setting
    // is cleared on each switch.
    if (converter.mode == 1)
    {
        converter.ham8OptionCheckBox.setSelected(true);
    }
    else
    {
        converter.ham8OptionCheckBox.setSelected(false);
    }
    
    //number of enabled palette colors
    converter.enabledColorsSpinner.setEnabled(converter.mode == 0 || converter.mode == 1 || converter.mode == 7 || converter.mode >= 3 && converter.mode <= 6 || converter.mode >= 8 && converter.mode <= 10);
    // setValue runs on the old model, and the new model's initial value then replaces it. Example:
    // mode 6 ends with value 32 in a 1–32 range.
    if (converter.mode == 0)
    {
        converter.enabledColorsSpinner.setValue(16);
        converter.enabledColorsSpinner.setModel(new SpinnerNumberModel(16, 1, 16, 1));
    }
    else if (converter.mode == 1)
    {
        converter.enabledColorsSpinner.setValue(64);
        converter.enabledColorsSpinner.setModel(new SpinnerNumberModel(64, 1, 64, 1));
    }
    else if (converter.mode == 3)
    {
        converter.enabledColorsSpinner.setValue(4);
        converter.enabledColorsSpinner.setModel(new SpinnerNumberModel(4, 1, 4, 1));
    }
    else if (converter.mode == 4)
    {
        converter.enabledColorsSpinner.setValue(8);
        converter.enabledColorsSpinner.setModel(new SpinnerNumberModel(8, 1, 8, 1));
    }
    else if (converter.mode == 5)
    {
        converter.enabledColorsSpinner.setValue(16);
        converter.enabledColorsSpinner.setModel(new SpinnerNumberModel(16, 1, 16, 1));
    }
    else if (converter.mode == 6)
    {
        converter.enabledColorsSpinner.setValue(32);
        converter.enabledColorsSpinner.setModel(new SpinnerNumberModel(32, 1, 32, 1));
    }
    else if (converter.mode == 8)
    {
        converter.enabledColorsSpinner.setValue(64);
        converter.enabledColorsSpinner.setModel(new SpinnerNumberModel(64, 1, 64, 1));
    }
    else if (converter.mode == 9)
    {
        converter.enabledColorsSpinner.setValue(128);
        converter.enabledColorsSpinner.setModel(new SpinnerNumberModel(128, 1, 128, 1));
    }
    else if (converter.mode == 10)
    {
        converter.enabledColorsSpinner.setValue(256);
        converter.enabledColorsSpinner.setModel(new SpinnerNumberModel(256, 1, 256, 1));
    }
    else
    {
        // Every mode without its own case falls here, including 2, 7, 32 and all non-palette
        // modes, and gets value 0 in a 0–255 range.
        converter.enabledColorsSpinner.setValue(0);
        converter.enabledColorsSpinner.setModel(new SpinnerNumberModel(0, 0, 255, 1));
    }
    converter.enabledColorsLabel.setEnabled(converter.mode == 0 || converter.mode == 1 || converter.mode == 7 || converter.mode >= 3 && converter.mode <= 6 || converter.mode >= 8 && converter.mode <= 10);
    // Modes 0, 1, 3–6, 8–10 and 32 get "Enabled palette colors"; every other mode, including 2 and
    // 7, gets "Minimum enabled palette index".
    if (converter.mode != 0 && converter.mode != 1 && converter.mode != 32 && (converter.mode < 3 || converter.mode > 6) && (converter.mode < 8 || converter.mode > 10))
    {
        converter.enabledColorsLabel.setText("Minimum enabled palette index");
    }
    else
    {
        converter.enabledColorsLabel.setText("Enabled palette colors");
    }
    
    //rebuild tabs so that the preview tab only appears for palette modes
    converter.tabbedPane.remove(converter.previewPanel);
    // All three trailing tabs are removed and re-added in a fixed order, so Preview (when
    // present), Log (when showLog) and Credits always end up last, in that order.
    if (HAM_convert.showLog)
    {
        converter.tabbedPane.remove(converter.logPanel);
    }
    converter.tabbedPane.remove(converter.creditsPanel);
    // Preview is added only for palette and per-line modes, matching palettePanel's visibility
    // rule.
    if (converter.mode <= 10 || converter.mode == 38 || converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35 || converter.mode == 32)
    {
        converter.tabbedPane.addTab("Preview", null, converter.previewPanel, null);
    }
    if (HAM_convert.showLog)
    {
        converter.tabbedPane.addTab("Log", null, converter.logPanel, null);
    }
    converter.tabbedPane.addTab("Credits", null, converter.creditsPanel, null);
    converter.paletteMenuItem.setEnabled(converter.mode <= 10 || converter.mode == 38 || converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35
            || converter.mode == 32);
    converter.paletteButton.setEnabled(converter.mode <= 10 || converter.mode == 38 || converter.mode == 22 || converter.mode == 37 || converter.mode == 34 || converter.mode == 35
            || converter.mode == 32);
    // The bitplane menu item and button are enabled for modes 0–7, 32 and 38. Modes 8–10 are left
    // out, unlike the palette controls.
    converter.bitplaneMenuItem.setEnabled(converter.mode <= 2 || converter.mode >= 3 && converter.mode <= 7 || converter.mode == 32 || converter.mode == 38);
    converter.bitplaneButton.setEnabled(converter.mode <= 2 || converter.mode >= 3 && converter.mode <= 7 || converter.mode == 32 || converter.mode == 38);
    // The two checkboxes are never visible together: the ham5 box appears only in HAM5, and the
    // halfbrite box in every other case.
    converter.ham5CheckBox.setVisible(converter.ham5Mode);
    converter.ham5CheckBox.setEnabled(converter.ham5Mode);
    converter.halfbriteCheckBox.setVisible(!converter.ham5Mode);
    converter.halfbriteCheckBox.setEnabled(converter.mode >= 3 && converter.mode <= 7 || converter.mode == 32);
    // Mode 7 always ticks halfbrite. Otherwise the box mirrors halfbriteSelected, even for modes
    // where it is disabled.
    converter.halfbriteCheckBox.setSelected(converter.mode == 7 || converter.halfbriteSelected);
    converter.ehbOptionControl.setEnabled(converter.mode == 7);
    converter.ehbOptionControl.setVisible(converter.mode != 0);
    converter.ham6OnlyControl.setEnabled(converter.mode == 0);
    converter.ham6OnlyControl.setVisible(converter.mode == 0);
    
    //dual and triple error calculation are mutually exclusive
    if (converter.mode != 0 && converter.mode != 1 || converter.tripleCheckBox.isSelected())
    {
        // Truth table: for mode 0 or 1 with triple unticked, the else branch forces triple on and
        // dual off. For mode 2 with triple ticked, this branch switches to dual. Every other
        // combination leaves both checkboxes and dualMode untouched.
        if (converter.mode == 2 && converter.tripleCheckBox.isSelected())
        {
            converter.tripleCheckBox.setSelected(false);
            converter.dualCheckBox.setSelected(true);
            converter.dualMode = true;
        }
    }
    else
    {
        converter.dualCheckBox.setSelected(false);
        converter.tripleCheckBox.setSelected(true);
        converter.dualMode = false;
    }
    // Amiga export covers modes 0–10 and 32 but not 38. Indexed export is enabled for 3–10, 32 and
    // 38 and hidden only for the HAM modes 0 and 1.
    converter.amigaExportControl.setEnabled(converter.mode <= 10 || converter.mode == 32);
    converter.indexedExportControl.setEnabled(converter.mode >= 3 && converter.mode <= 10 || converter.mode == 38 || converter.mode == 32);
    converter.indexedExportControl.setVisible(converter.mode != 0 && converter.mode != 1);
    converter.hamExportControl.setVisible(converter.mode <= 1);
    converter.hamExportControl.setEnabled(converter.mode <= 1);
    // Derived from mode alone, so agaDynamicMode is true only for mode 37 and never carries over.
    converter.agaDynamicMode = converter.mode == 37;
    hamOptimizersLabel.setEnabled(converter.mode == 0 || converter.mode == 1);
    hamOptimizerLevelLabel.setEnabled(converter.mode == 0 || converter.mode == 1);
    // All HAM tuning controls follow the same mode 0 or 1 rule as the two optimizer labels just
    // above.
    converter.hamTuningLabel.setEnabled(converter.mode == 0 || converter.mode == 1);
    converter.hamTuningSpinner.setEnabled(converter.mode == 0 || converter.mode == 1);
    converter.hamTuningMenuItem.setEnabled(converter.mode == 0 || converter.mode == 1);
    converter.hamTuningButton.setEnabled(converter.mode == 0 || converter.mode == 1);
    converter.hamTuningField.setEnabled(converter.mode == 0 || converter.mode == 1);
    converter.yjkLabel.setVisible(converter.mode == 31 || converter.mode == 40 || converter.mode == 41);
    converter.yjkLabel.setEnabled(converter.mode == 31 || converter.mode == 40 || converter.mode == 41);
    converter.yaeControl.setVisible(converter.mode == 31 || converter.mode == 40 || converter.mode == 41);
    // All three YJK modes show the control, but only 40 and 41 enable it; mode 31 shows it greyed
    // out.
    converter.yaeControl.setEnabled(converter.mode == 40 || converter.mode == 41);
	}

}
