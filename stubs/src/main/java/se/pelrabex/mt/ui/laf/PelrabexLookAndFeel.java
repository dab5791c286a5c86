// Stand-in for the maker's look and feel (se.pelrabex.mt), which is not rebuilt here: plain Metal.
package se.pelrabex.mt.ui.laf;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class PelrabexLookAndFeel extends MetalLookAndFeel {

    @Override
    public String getName() {
        return "Pelrabex";
    }
}
