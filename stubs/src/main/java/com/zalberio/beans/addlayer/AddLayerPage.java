// Stand-in for the host program's AddLayerPage: the base of a page of the add layer wizard. It
// keeps the most recently used values of the page's named components for the rest of the run.
package com.zalberio.beans.addlayer;

import com.zalberio.mapj.DataLayer;

import java.awt.Component;
import java.awt.Container;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public abstract class AddLayerPage extends JPanel
{
    /** The most recently used values, keyed by page class and component name */
    private static final Properties MRU = new Properties();

    /** Called each time the wizard shows the page. */
    public abstract void finishInitializing(AddLayerWizard wizard);

    /** Checks the page and hands its results to the wizard; false keeps the page open. */
    public abstract boolean validatePage(AddLayerWizard wizard);

    /** Edit mode: fills the page from an existing layer. */
    public abstract void setControlsFromLayer(DataLayer layer);

    /**
     * Saves the text of each named text component and the state of each named button.
     */
    public void setMRUValuesFromControls(AddLayerWizard wizard)
    {
        copyValues(this, true);
    }

    /**
     * Restores the values saved by setMRUValuesFromControls into the named components.
     */
    public boolean setControlsFromProperties(AddLayerWizard wizard)
    {
        copyValues(this, false);
        return true;
    }

    private void copyValues(Container parent, boolean save)
    {
        Component[] children = parent.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            Component c = children[i];
            String key = getClass().getName() + "." + c.getName();
            if (c.getName() != null && c instanceof JTextComponent)
            {
                if (save)
                    MRU.setProperty(key, ((JTextComponent)c).getText());
                else if (MRU.containsKey(key))
                    ((JTextComponent)c).setText(MRU.getProperty(key));
            }
            else if (c.getName() != null && c instanceof AbstractButton)
            {
                if (save)
                    MRU.setProperty(key, String.valueOf(((AbstractButton)c).isSelected()));
                else if (MRU.containsKey(key))
                    ((AbstractButton)c).setSelected(Boolean.valueOf(MRU.getProperty(key)).booleanValue());
            }
            if (c instanceof Container)
                copyValues((Container)c, save);
        }
    }
}
