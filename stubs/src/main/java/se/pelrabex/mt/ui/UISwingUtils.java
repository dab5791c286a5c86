// Stand-in for the maker's look and feel setup (se.pelrabex.mt), which is not rebuilt here.
package se.pelrabex.mt.ui;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class UISwingUtils {

    /**
     * Whether frames and dialogs get their decorations from the look and feel.
     */
    public static void initLAF(boolean decorated) {
        JFrame.setDefaultLookAndFeelDecorated(decorated);
        JDialog.setDefaultLookAndFeelDecorated(decorated);
    }
}
