/*
 * Round-trips connection descriptors through MIConnectionsProperties. A list model is stored as
 * miconnections.properties in a temporary folder, loaded back, turned into a list model again and
 * compared entry by entry. The values include spaces, "=", ":", "#", "!", a backslash, a non-ASCII
 * character, a newline and a tab, so properties escaping has to hold for keys and values. Removing
 * an entry and updating then shows how the numbered keys are rewritten.
 */
package com.zalberio.dp.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.DefaultListModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MIConnectionsPropertiesTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void storeLoadAndListModelKeepEscapedKeysAndValues() throws Exception
    {
        // The name contains a space, and the password has a leading space and characters that need
        // escaping in a properties file.
        MIConnectionDescriptor first = new MIConnectionDescriptor("gis db", "org.h2.Driver", "jdbc:h2:mem:a;MODE=x", "sa",
            " p\\w=d:#!\u00e9\n\t", true);
        first.setPrestartCount(1);
        // A key containing separators and a value with a trailing space must come back unchanged.
        first.setProperty("custom key=1:#", "trailing space ");
        MIConnectionDescriptor second = new MIConnectionDescriptor("second", "d", "u", "", "", false);
        DefaultListModel model = new DefaultListModel();
        model.addElement(first);
        model.addElement(second);

        File dir = m_folder.getRoot();
        new MIConnectionsProperties().store(dir.getPath(), model);
        MIConnectionsProperties loaded = new MIConnectionsProperties();
        InputStream in = new FileInputStream(new File(dir, "miconnections.properties"));
        try
        {
            loaded.load(in);
        }
        finally
        {
            in.close();
        }

        DefaultListModel back = new DefaultListModel();
        // This placeholder is replaced by initListModel, which is why the size comes out as 2.
        back.addElement(new MIConnectionDescriptor());
        loaded.initListModel(back);
        assertEquals(2, back.size());
        assertEquals(first, back.get(0));
        assertEquals(second, back.get(1));
        assertEquals("trailing space ", ((MIConnectionDescriptor)back.get(0)).getConnectionProperties().getProperty("custom key=1:#"));

        // Removing the first entry renumbers the rest from 1.
        back.remove(0);
        loaded.updateFromListModel(back);
        assertEquals("second", loaded.getProperty("Connection1_name"));
        // After the update no key is left over for the removed second slot.
        assertNull(loaded.getProperty("Connection2_name"));
        assertEquals(1, loaded.getMIConnectionsDescriptors().size());
    }
}
