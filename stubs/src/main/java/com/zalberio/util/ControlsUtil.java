// Stand-in for the mapping engine's ControlsUtil: Swing helpers, with only the members the WMS
// code uses.
package com.zalberio.util;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.UIManager;

public class ControlsUtil
{
    /**
     * The look and feel's label font in the given style.
     */
    public static Font getFont(int style)
    {
        Font font = UIManager.getFont("Label.font");
        if (font == null)
            return new Font("Dialog", style, 12);
        return font.deriveFont(style);
    }

    public static void centerComponentOnOwner(Component owner, JDialog dialog)
    {
        dialog.setLocationRelativeTo(owner);
    }
}
