// Stand-in for the host program's add layer wizard: a modal window holding one page, with Next,
// Finish and Cancel. It calls the page as the wizard does and keeps what the page hands over;
// the host's further pages (layer name, adding the layer to a map) are not part of it, so an
// accepted Next closes the window.
package com.zalberio.beans.addlayer;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.mapj.DataLayer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class AddLayerWizard extends JDialog
{
    private final AddLayerPage m_page;
    private final JButton m_nextButton = new JButton("Next >");
    private final JButton m_finishButton = new JButton("Finish");
    private DataProviderHelper m_dataProviderHelper;
    private TableDescHelper m_tableDescHelper;
    private boolean m_rasterReference;
    private boolean m_layerNameRequired;

    /**
     * Shows the page as the wizard does: in edit mode it first fills the page from the layer;
     * for a new layer it restores the most recently used values once the page is initialized.
     * @param layer the layer to edit, or null to add a new one
     */
    public AddLayerWizard(AddLayerPage page, DataLayer layer)
    {
        super((Frame)null, "Add Layer", true);
        m_page = page;
        JButton cancelButton = new JButton("Cancel");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(m_nextButton);
        buttons.add(m_finishButton);
        buttons.add(cancelButton);
        getContentPane().add(page, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        ActionListener next = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                next();
            }
        };
        m_nextButton.addActionListener(next);
        m_finishButton.addActionListener(next);
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        if (layer != null)
            page.setControlsFromLayer(layer);
        page.finishInitializing(this);
        if (layer == null)
            page.setControlsFromProperties(this);
        pack();
    }

    /**
     * What Next does: the page checks itself and hands over its results; when it accepts, its
     * values are kept as the most recently used ones and the wizard closes.
     * @return whether the page accepted
     */
    public boolean next()
    {
        if (!m_page.validatePage(this))
            return false;
        m_page.setMRUValuesFromControls(this);
        dispose();
        return true;
    }

    public void enableNextButton(boolean enable)
    {
        m_nextButton.setEnabled(enable);
    }

    public void enableFinishButton(boolean enable)
    {
        m_finishButton.setEnabled(enable);
    }

    public void setDataProviderHelper(DataProviderHelper helper)
    {
        m_dataProviderHelper = helper;
    }

    public DataProviderHelper getDataProviderHelper()
    {
        return m_dataProviderHelper;
    }

    public void setTableDescHelper(TableDescHelper helper)
    {
        m_tableDescHelper = helper;
    }

    public TableDescHelper getTableDescHelper()
    {
        return m_tableDescHelper;
    }

    public void setRasterReference(boolean rasterReference)
    {
        m_rasterReference = rasterReference;
    }

    public void setLayerNameRequired(boolean required)
    {
        m_layerNameRequired = required;
    }
}
