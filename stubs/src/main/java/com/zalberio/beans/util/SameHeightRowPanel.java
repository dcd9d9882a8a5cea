// Stand-in for the mapping engine's SameHeightRowPanel: a panel of rows of components in aligned
// columns, every row as high as the highest component.
package com.zalberio.beans.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SameHeightRowPanel extends JPanel
{
    private GridBagLayout m_layout = new GridBagLayout();
    private int m_hgap;
    private int m_vgap;
    private int m_rowCount = 0;
    private int m_rowHeight = 0;

    public SameHeightRowPanel(int columns, int rows)
    {
        this(columns, rows, 5, 5);
    }

    /**
     * @param columns the number of components in each row
     * @param rows the number of rows
     */
    public SameHeightRowPanel(int columns, int rows, int hgap, int vgap)
    {
        setLayout(m_layout);
        m_hgap = hgap;
        m_vgap = vgap;
    }

    /**
     * Adds a row; the second column takes the width that is left over.
     */
    public void addRow(JComponent[] components)
    {
        for (int i = 0; i < components.length; i++)
        {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = i;
            c.gridy = m_rowCount;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = (i == 1) ? 1.0 : 0.0;
            c.insets = new Insets(m_rowCount == 0 ? 0 : m_vgap, i == 0 ? 0 : m_hgap, 0, 0);
            add(components[i], c);
            m_rowHeight = Math.max(m_rowHeight, components[i].getPreferredSize().height);
        }
        m_rowCount++;
        m_layout.rowHeights = new int[m_rowCount];
        Arrays.fill(m_layout.rowHeights, m_rowHeight);
    }
}
