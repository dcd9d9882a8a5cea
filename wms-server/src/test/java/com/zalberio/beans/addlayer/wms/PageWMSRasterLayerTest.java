/*
 * Drives the Add Layer wizard's WMS page through Swing against an embedded WMS that is started
 * once for the class, then checks what the wizard hands back, the servers file and the messages
 * shown. CLOSER is registered for the whole class and sees each window as it is shown. A window
 * holding an option pane has its message recorded in s_messages. Any other window takes the next
 * Handler from s_handlers, which runs later on the event thread and then hides the window. So a
 * test queues one handler per non-message window, in the order its clicks open them, and then acts
 * inside onEdt.
 */
package com.zalberio.beans.addlayer.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.beans.addlayer.AddLayerWizard;
import com.zalberio.dp.wms.WMSRasterDataProviderHelper;
import com.zalberio.dp.wms.WMSRasterTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.wms.server.EmbeddedWMS;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Add Layer wizard's WMS page against the project's servlets in an embedded container, shown
 * by the stand-in wizard. Every dialog that opens is answered by the next scripted handler, or
 * closed; option pane messages are recorded.
 */
public class PageWMSRasterLayerTest
{
    /**
     * Buttons are found by these texts and messages are compared with them, so the tests follow
     * whatever language the bundle resolves to.
     */
    private static final ResourceBundle RB = ResourceBundle.getBundle("com.zalberio.beans.addlayer.WMSAddLayerWizardStrings");

    /**
     * A listed server that the tests expect to be unreachable: its layers are reported as missing,
     * and it is the row removed from the server list.
     */
    private static final String OTHER = "http://localhost:1/other";

    /**
     * Started in start and stopped in stop; the tests use both its full and its base URL.
     */
    private static EmbeddedWMS s_wms;
    /**
     * MIWMSServers.xml in the class-path folder; a test that rewrites it restores its bytes
     * afterwards.
     */
    private static File s_serversFile;
    /**
     * Handlers are taken from the front by CLOSER, one per shown window that has no option pane; a
     * window shown when the queue is empty gets no handler.
     */
    private static final LinkedList s_handlers = new LinkedList();
    /**
     * Holds option pane messages and exceptions thrown by handlers, in the order they happened.
     */
    private static final List s_messages = new ArrayList();

    /**
     * Scripts the answer to one window; an Exception it throws is recorded in s_messages instead
     * of being thrown.
     */
    private static abstract class Handler
    {
        abstract void run(Window w) throws Exception;
    }

    /**
     * Is called for every component event once it is registered in start, so it filters for
     * windows being shown.
     */
    private static final AWTEventListener CLOSER = new AWTEventListener()
    {
        public void eventDispatched(AWTEvent e)
        {
            // Other component events, and shown components that are not windows, pass through
            // untouched.
            if (e.getID() != ComponentEvent.COMPONENT_SHOWN || !(e.getSource() instanceof Window))
                return;
            final Window w = (Window)e.getSource();
            // A window that contains an option pane is treated as a message box: its first pane's
            // message is recorded, and it does not use up a queued handler.
            List panes = all(w, JOptionPane.class);
            // poll gives null on an empty queue, so an unscripted window is simply hidden.
            final Handler h = panes.isEmpty() ? (Handler)s_handlers.poll() : null;
            if (!panes.isEmpty())
                s_messages.add(((JOptionPane)panes.get(0)).getMessage());
            // The handler and the hiding run as a later event on the event thread, not inside the
            // listener call.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if (h != null)
                            h.run(w);
                    }
                    catch (Exception ex)
                    {
                        // Only Exceptions are recorded. An AssertionError from button is not
                        // caught here, although the window is still hidden.
                        s_messages.add(ex);
                    }
                    finally
                    {
                        // The window is hidden whether the handler ran, failed or was absent, so
                        // no scripted window stays open.
                        w.setVisible(false);
                    }
                }
            });
        }
    };

    @BeforeClass
    public static void start() throws Exception
    {
        // One server serves all the tests; aLayerWithoutProjectionsLeavesTheProjectionListEmpty
        // starts its own so that it can replace the capabilities.
        s_wms = EmbeddedWMS.start(null);
        // test-classes come first on the class path, and the page can write a plain file there
        File dir = new File(PageWMSRasterLayerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The same file that WMSServerInfoXML reads back in the tests that check what was saved.
        s_serversFile = new File(dir, "MIWMSServers.xml");
        // the base WMS is left out, for edit mode on a server that is not listed
        write(s_serversFile, "<WMSServers><Server><Description>Other</Description><HTTP>" + OTHER
            + "</HTTP></Server><Server><Description>Full</Description><HTTP>" + s_wms.getFullUrl()
            + "</HTTP><Default/></Server></WMSServers>");
        // Added after the file and the server are ready, so every page the tests open is already
        // covered by the listener.
        Toolkit.getDefaultToolkit().addAWTEventListener(CLOSER, AWTEvent.COMPONENT_EVENT_MASK);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Removed first, so that windows closing during shutdown are no longer scripted.
        Toolkit.getDefaultToolkit().removeAWTEventListener(CLOSER);
        // The file is written again by start on the next run.
        s_serversFile.delete();
        s_wms.stop();
    }

    @Before
    public void clear()
    {
        // Handlers that a test queued but never used, and its messages, must not leak into the
        // next test.
        s_handlers.clear();
        s_messages.clear();
    }

    @Test
    public void twoLayersWithAStyleAndTheDefaultGiveTheHelpers() throws Exception
    {
        // With no layer, open selects the full WMS in the server box.
        final AddLayerWizard wizard = open(null);
        final PageWMSRasterLayer page = page(wizard);
        final boolean[] accepted = new boolean[1];
        final String[] format = new String[1];
        onEdt(new Runnable()
        {
            public void run()
            {
                // Adding countries before cities puts countries in row 0 and cities below it.
                addLayer(page, "countries");
                addLayer(page, "cities");
                // Row 0 is countries, so countries gets the style and cities keeps <Default>.
                setStyle(page, 0, "base/styles/red");
                chooseProjection(page, "epsg:4326", true);
                // Combo box 1 is the format list; box 0 holds the servers and box 2 the
                // projections.
                format[0] = (String)((JComboBox)all(page, JComboBox.class).get(1)).getSelectedItem();
                // next checks the page and reports whether the wizard moved on.
                accepted[0] = wizard.next();
            }
        });
        assertTrue(accepted[0]);
        assertEquals(s_wms.getFullUrl(), ((WMSRasterDataProviderHelper)wizard.getDataProviderHelper()).getWmsServer());
        WMSRasterTableDescHelper table = (WMSRasterTableDescHelper)wizard.getTableDescHelper();
        // from the bottom row up
        assertEquals("cities,countries", table.getTableName());
        assertEquals(Arrays.asList(new String[] {"base/world/cities", "base/world/countries"}), table.getLayerNames());
        // cities left at <Default>
        assertEquals(Arrays.asList(new String[] {null, "base/styles/red"}), table.getStyles());
        // The projection box lists "epsg:4326" in lower case, so the case is ignored.
        assertTrue("EPSG:4326".equalsIgnoreCase(table.getCoordSys().getSrsName()));
        assertEquals(format[0], table.getFormat());
        assertTrue(format[0].startsWith("image/"));
    }

    @Test
    public void aNewPageRestoresTheLastServerAndFormat() throws Exception
    {
        final AddLayerWizard wizard = open(null);
        final PageWMSRasterLayer page = page(wizard);
        // another server becomes the default, so that only the restore gives the full WMS
        s_handlers.add(new Handler()
        {
            void run(Window w) throws Exception
            {
                // This window is the Servers dialog; Add... opens the add dialog, which takes the
                // second handler queued.
                button(w, "Add...").doClick();
                button(w, RB.getString("Set_Default")).doClick();
                // The full WMS row is selected before OK, while the added server stays the
                // default.
                select((JTable)all(w, JTable.class).get(0), s_wms.getFullUrl());
                button(w, RB.getString("OK")).doClick();
            }
        });
        s_handlers.add(fill("Elsewhere", "http://localhost:1/elsewhere"));
        final String[] format = new String[2];
        final PageWMSRasterLayer[] next = new PageWMSRasterLayer[1];
        onEdt(new Runnable()
        {
            public void run()
            {
                button(page, RB.getString("Servers...")).doClick();
                addLayer(page, "countries");
                JComboBox formats = (JComboBox)all(page, JComboBox.class).get(1);
                formats.setSelectedIndex(formats.getItemCount() - 1);
                format[0] = (String)formats.getSelectedItem();
                // Accepting the page is what stores the server and format for the next page.
                wizard.next();
                // A fresh page on a fresh wizard shows only what the previous page restored.
                next[0] = page(new AddLayerWizard(new PageWMSRasterLayer(), null));
                format[1] = (String)((JComboBox)all(next[0], JComboBox.class).get(1)).getSelectedItem();
            }
        });
        assertEquals(format[0], format[1]);
        assertFalse(format[0].equals(((JComboBox)all(page, JComboBox.class).get(1)).getItemAt(0)));
        assertEquals(s_wms.getFullUrl(), ((WMSServerInfo)((JComboBox)all(next[0], JComboBox.class).get(0)).getSelectedItem()).getUrl());
    }

    @Test
    public void detailsAndTheServerDialogShowTheServersUrlTitleAndVersion() throws Exception
    {
        final PageWMSRasterLayer page = page(open(null));
        final List shown = new ArrayList();
        // The handlers are queued in the order their windows open: Details, Servers, the add
        // dialog, then the Test URL result.
        s_handlers.add(fields(shown)); // Details...
        s_handlers.add(new Handler()
        {
            void run(Window w) throws Exception
            {
                button(w, "Add...").doClick();
                button(w, RB.getString("Cancel")).doClick();
            }
        });
        s_handlers.add(new Handler()
        {
            void run(Window w) throws Exception
            {
                // In the add dialog, field 0 is the URL and field 1 the description.
                List fields = all(w, JTextField.class);
                ((JTextField)fields.get(0)).setText(s_wms.getBaseUrl());
                // The result window takes the fourth handler, whose noted fields come before the
                // description added below.
                button(w, RB.getString("Test_URL...")).doClick();
                // Get_Description fills field 1 with the server's title.
                button(w, RB.getString("Get_Description")).doClick();
                shown.add(((JTextField)fields.get(1)).getText());
                button(w, RB.getString("Cancel")).doClick();
            }
        });
        s_handlers.add(fields(shown)); // Test URL...
        onEdt(new Runnable()
        {
            public void run()
            {
                button(page, RB.getString("Details...")).doClick();
                button(page, RB.getString("Servers...")).doClick();
            }
        });
        String title = "Contoso Contoso Mapping Ltd. Map Server";
        // Traced in order: Details gives the full URL, the title and 1.1.1; Test URL gives the
        // base URL, the title and 1.1.1; the description field gives the title.
        assertEquals(Arrays.asList(new String[] {s_wms.getFullUrl(), title, "1.1.1", s_wms.getBaseUrl(), title, "1.1.1", title}), shown);
        // Empty means that no message box was shown and no handler threw.
        assertTrue(s_messages.toString(), s_messages.isEmpty());
    }

    @Test
    public void noLayerIsRefused() throws Exception
    {
        final AddLayerWizard wizard = open(null);
        final boolean[] accepted = new boolean[1];
        onEdt(new Runnable()
        {
            public void run()
            {
                // Nothing has been added, so the table is empty.
                accepted[0] = wizard.next();
            }
        });
        assertFalse(accepted[0]);
        assertEquals(Arrays.asList(new Object[] {RB.getString("no_wms_layer_msg")}), s_messages);
        // A refused page leaves no table helper in the wizard.
        assertNull(wizard.getTableDescHelper());
    }

    @Test
    public void aLayerWithoutTheChosenProjectionIsRefused() throws Exception
    {
        final AddLayerWizard wizard = open(null);
        final PageWMSRasterLayer page = page(wizard);
        final boolean[] chosen = new boolean[1];
        onEdt(new Runnable()
        {
            public void run()
            {
                addLayer(page, "countries");
                // Picks the first projection that is not EPSG:4326, and so one that basemap does
                // not offer, according to the assertions.
                chosen[0] = chooseProjection(page, "epsg:4326", false);
                addLayer(page, "basemap");
            }
        });
        assertTrue("the feature layers offer a second projection", chosen[0]);
        assertEquals(Arrays.asList(new Object[] {RB.getString("CoordSys_Is_Not_Matched")}), s_messages);
        // Only countries stays; basemap was refused with the message checked above.
        assertEquals(1, table(page).getRowCount());
    }

    @Test
    public void editModeRestoresTheTable() throws Exception
    {
        // The layer comes from the raster/basemap definition in the served resources.
        DataLayer layer = (DataLayer)new MapJ().getLayers().addNamedLayer("file:" + s_wms.getResourceDir(), null, "raster/basemap");
        final AddLayerWizard wizard = open(layer);
        final PageWMSRasterLayer page = page(wizard);
        final boolean[] accepted = new boolean[1];
        final List rows = new ArrayList();
        onEdt(new Runnable()
        {
            public void run()
            {
                JTable table = table(page);
                for (int i = 0; i < table.getRowCount(); i++)
                    rows.add(table.getValueAt(i, 0) + "|" + table.getValueAt(i, 1));
                accepted[0] = wizard.next();
            }
        });
        // Each row is the layer name, then the style, which is empty here.
        assertEquals(Arrays.asList(new String[] {"cities|", "countries|"}), rows);
        assertTrue(accepted[0]);
        WMSRasterTableDescHelper before = (WMSRasterTableDescHelper)layer.getTableDescHelper();
        WMSRasterTableDescHelper after = (WMSRasterTableDescHelper)wizard.getTableDescHelper();
        assertEquals(before.getTableName(), after.getTableName());
        assertEquals(before.getLayerNames(), after.getLayerNames());
        assertEquals(before.getStyles(), after.getStyles());
        // The layer's own server, the base WMS, is kept, although it is not in the servers file.
        assertEquals(s_wms.getBaseUrl(), ((WMSRasterDataProviderHelper)wizard.getDataProviderHelper()).getWmsServer());
    }

    @Test
    public void editModeWithAProjectionTheLayersDoNotShareIsRefused() throws Exception
    {
        // The two layers get an empty style each (","); the test's name says that they do not
        // share EPSG:3857, so next must refuse it.
        DataLayer layer = editLayer(s_wms.getFullUrl(), "base/world/countries,raster/basemap", ",", "EPSG:3857");
        final AddLayerWizard wizard = open(layer);
        final boolean[] accepted = new boolean[1];
        onEdt(new Runnable()
        {
            public void run()
            {
                accepted[0] = wizard.next();
            }
        });
        assertFalse(accepted[0]);
        assertEquals(Arrays.asList(new Object[] {RB.getString("Select_Valid_Projection")}), s_messages);
    }

    @Test
    public void editModeOnAServerThatCannotBeReachedListsItsLayersAsMissing() throws Exception
    {
        final DataLayer layer = editLayer(OTHER, "base/world/countries", "", "EPSG:4326");
        onEdt(new Runnable()
        {
            public void run()
            {
                // Opening the wizard alone triggers the report; next is never called.
                new AddLayerWizard(new PageWMSRasterLayer(), layer);
            }
        });
        // Only the last message is checked, so any message shown earlier while the page tried the
        // server does not matter.
        assertEquals(RB.getString("Some_layers") + "base/world/countries " + RB.getString("can_not_be_retrieved"),
            s_messages.get(s_messages.size() - 1));
    }

    @Test
    public void aLayerWithoutProjectionsLeavesTheProjectionListEmpty() throws Exception
    {
        // A separate server, so that rewriting its capabilities does not change the one the other
        // tests use.
        EmbeddedWMS wms = EmbeddedWMS.start(null);
        try
        {
            // served as the full WMS's capabilities: one layer, with no SRS of its own or inherited
            write(new File(wms.getWebInf(), "capabilities.xml"), "<WMT_MS_Capabilities version=\"1.1.1\"><Service><Title>plain</Title></Service>"
                + "<Capability><Request><GetMap><Format>image/png</Format><DCPType><HTTP><Get><OnlineResource"
                + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" xlink:href=\"" + wms.getFullUrl() + "?\"/></Get></HTTP></DCPType></GetMap></Request>"
                + "<Exception><Format>application/vnd.ogc.se_xml</Format></Exception><Layer><Name>plain</Name><Title>plain</Title></Layer>"
                + "</Capability></WMT_MS_Capabilities>");
            // In edit mode the wizard reads the layer's own server, which is this one.
            PageWMSRasterLayer page = page(open(editLayer(wms.getFullUrl(), "plain", "", "EPSG:4326")));
            assertEquals(1, table(page).getRowCount());
            // Box 2 holds the projections, and the single layer gives none.
            assertEquals(0, ((JComboBox)all(page, JComboBox.class).get(2)).getItemCount());
        }
        finally
        {
            wms.stop();
        }
    }

    @Test
    public void anUnreadableServersFileGivesAnEmptyServerList() throws Exception
    {
        // Kept so that the finally block can put the file back byte for byte.
        byte[] original = Files.readAllBytes(s_serversFile.toPath());
        // the page reads the file once per program; forgetting the list stands for a new start
        Field shared = PageWMSRasterLayer.class.getDeclaredField("WMS_INFOS");
        shared.setAccessible(true);
        // An unclosed root element, so the file cannot be parsed.
        write(s_serversFile, "<WMSServers>");
        // Clearing the cached list forces the next page to read the broken file.
        shared.set(null, null);
        try
        {
            final PageWMSRasterLayer[] page = new PageWMSRasterLayer[1];
            onEdt(new Runnable()
            {
                public void run()
                {
                    page[0] = new PageWMSRasterLayer();
                }
            });
            // The read failure is reported once, as a message box.
            assertEquals(Arrays.asList(new Object[] {RB.getString("Can_not_load_MIWMSServers_XML")}), s_messages);
            assertEquals(0, ((JComboBox)all(page[0], JComboBox.class).get(0)).getItemCount());
        }
        finally
        {
            Files.write(s_serversFile.toPath(), original);
            // Cleared again, so that later pages reread the restored file instead of keeping the
            // empty list.
            shared.set(null, null);
        }
    }

    @Test
    public void serversListEditsOnlyOnOk() throws Exception
    {
        final PageWMSRasterLayer page = page(open(null));
        final JComboBox servers = (JComboBox)all(page, JComboBox.class).get(0);
        final int count = servers.getItemCount();
        final String added = "http://localhost:1/added";
        // Cancel: an added server is lost
        s_handlers.add(new Handler()
        {
            void run(Window w) throws Exception
            {
                // Add... opens the add dialog, and Cancel in the Servers dialog then throws away
                // what it added.
                button(w, "Add...").doClick();
                button(w, RB.getString("Cancel")).doClick();
            }
        });
        // Taken by the add dialog that Add... opens.
        s_handlers.add(fill("Lost", added));
        onEdt(new Runnable()
        {
            public void run()
            {
                button(page, RB.getString("Servers...")).doClick();
            }
        });
        // The page's server box keeps its old number of entries.
        assertEquals(count, servers.getItemCount());

        // OK: the full WMS renamed, a server added as the default, another removed
        s_handlers.add(new Handler()
        {
            void run(Window w) throws Exception
            {
                JTable table = (JTable)all(w, JTable.class).get(0);
                select(table, s_wms.getFullUrl());
                // Edit... and Add... each open a dialog; they take the two fill handlers, in that
                // order.
                button(w, RB.getString("Edit...")).doClick();
                button(w, RB.getString("Add...")).doClick();
                // Applies to the row selected after Add..., which the saved default at 1166 shows
                // to be the added server.
                button(w, RB.getString("Set_Default")).doClick();
                select(table, OTHER);
                button(w, RB.getString("Remove")).doClick();
                select(table, s_wms.getFullUrl());
                button(w, RB.getString("OK")).doClick();
            }
        });
        s_handlers.add(fill("Full renamed", s_wms.getFullUrl()));
        s_handlers.add(fill("Added", added));
        onEdt(new Runnable()
        {
            public void run()
            {
                button(page, RB.getString("Servers...")).doClick();
            }
        });
        assertEquals("Full renamed", ((WMSServerInfo)servers.getSelectedItem()).getName());
        assertTrue(s_messages.toString(), s_messages.isEmpty());

        // written back to MIWMSServers.xml
        WMSServerInfoXML saved = new WMSServerInfoXML();
        List names = new ArrayList();
        for (int i = 0; i < saved.getServerInfos().size(); i++)
        {
            WMSServerInfo si = (WMSServerInfo)saved.getServerInfos().get(i);
            names.add(si.getName() + "|" + si.getUrl());
        }
        assertTrue(names.toString(), names.contains("Full renamed|" + s_wms.getFullUrl()));
        assertFalse(names.toString(), names.contains("Other|" + OTHER));
        assertEquals("Added", saved.getDefaultServer().getName());
        assertEquals(added, saved.getDefaultServer().getUrl());
    }

    @Test
    public void factoryWritesTheListBack() throws Exception
    {
        byte[] original = Files.readAllBytes(s_serversFile.toPath());
        try
        {
            // The list is parsed straight from the file, without going through the page.
            IWMSServerInfos infos = new WMSServerInfosFactory().createWMSServerInfos(
                new SAXBuilder().build(new FileInputStream(s_serversFile)));
            int count = infos.getServerInfos().size();
            infos.getServerInfos().add(infos.createServerInfo("Third", "http://localhost:1/third"));
            // Index count is the entry that was just added.
            infos.setDefaultServer(count);
            // Written to the same file that WMSServerInfoXML reads below.
            WMSServerInfosFactory.saveWMSServerInfos(infos);

            WMSServerInfoXML saved = new WMSServerInfoXML();
            assertEquals(count + 1, saved.getServerInfos().size());
            assertEquals("Third", saved.getDefaultServer().getName());
            assertEquals("http://localhost:1/third", saved.getDefaultServer().getUrl());

            infos.getServerInfos().remove(count);
            // Removing the default entry from the list leaves no default server.
            assertNull(infos.getDefaultServer());
        }
        finally
        {
            // Restored even when an assertion fails, so that the other tests see the original
            // servers.
            Files.write(s_serversFile.toPath(), original);
        }
    }

    /** A handler that notes the text of each field of the window. */
    private static Handler fields(final List into)
    {
        return new Handler()
        {
            void run(Window w)
            {
                // In the depth-first order of all, which fixes the order of the recorded texts.
                List fields = all(w, JTextField.class);
                for (int i = 0; i < fields.size(); i++)
                    into.add(((JTextField)fields.get(i)).getText());
            }
        };
    }

    /** A handler for the add/edit dialog: types the description and URL, then OK. */
    private static Handler fill(final String description, final String url)
    {
        return new Handler()
        {
            void run(Window w)
            {
                // Field 0 is the URL and field 1 the description.
                List fields = all(w, JTextField.class);
                ((JTextField)fields.get(0)).setText(url);
                ((JTextField)fields.get(1)).setText(description);
                button(w, RB.getString("OK")).doClick();
            }
        };
    }

    /**
     * A WMS raster layer of one server, in a folder beside the served resources, which must not
     * cascade to their own server.
     */
    private static DataLayer editLayer(String url, String layers, String styles, String srs) throws Exception
    {
        // An "edit" folder next to the resource folder, created the first time it is needed.
        File dir = new File(s_wms.getResourceDir().getParentFile(), "edit");
        dir.mkdirs();
        // layers is a comma-separated list; styles should hold one entry per layer, as "," does
        // for two.
        write(new File(dir, "other.xml"), "<MapDefinitionLayer><Connection><Url>wms:" + url
            + "</Url></Connection><Query><ServerQuery><Table>Other</Table><PropertySet>"
            + "<Property name=\"Layers\" value=\"" + layers + "\"/><Property name=\"Styles\" value=\"" + styles + "\"/>"
            + "<Property name=\"CoordSys\" value=\"" + srs + "\"/><Property name=\"Format\" value=\"image/png\"/>"
            + "</PropertySet></ServerQuery></Query></MapDefinitionLayer>");
        // Loads other.xml from the folder through its "file:" base.
        return (DataLayer)new MapJ().getLayers().addNamedLayer("file:" + dir, null, "other");
    }

    /** Opens a new page in the stand-in wizard, on the full WMS unless a layer is edited. */
    private static AddLayerWizard open(final DataLayer layer) throws Exception
    {
        final AddLayerWizard[] wizard = new AddLayerWizard[1];
        onEdt(new Runnable()
        {
            public void run()
            {
                wizard[0] = new AddLayerWizard(new PageWMSRasterLayer(), layer);
                // In edit mode the wizard keeps the layer's own server.
                if (layer != null)
                    return;
                // Otherwise the full WMS is selected; should the URL appear twice, the last match
                // wins.
                JComboBox servers = (JComboBox)all(page(wizard[0]), JComboBox.class).get(0);
                for (int i = 0; i < servers.getItemCount(); i++)
                    if (((WMSServerInfo)servers.getItemAt(i)).getUrl().equals(s_wms.getFullUrl()))
                        servers.setSelectedIndex(i);
            }
        });
        // Messages shown while opening are dropped, so each test checks only the messages its own
        // steps cause.
        s_messages.clear();
        return wizard[0];
    }

    private static PageWMSRasterLayer page(AddLayerWizard wizard)
    {
        // The first page component found depth first in the wizard's window.
        return (PageWMSRasterLayer)all(wizard, PageWMSRasterLayer.class).get(0);
    }

    private static JTable table(PageWMSRasterLayer page)
    {
        // The page's first table, holding the chosen layers.
        return (JTable)all(page, JTable.class).get(0);
    }

    /** Selects the layer with this title in the tree and clicks the add button. */
    private static void addLayer(PageWMSRasterLayer page, String title)
    {
        JTree tree = (JTree)all(page, JTree.class).get(0);
        // Breadth first over the whole tree; when several nodes share the title, the last one is
        // selected.
        Enumeration e = ((DefaultMutableTreeNode)tree.getModel().getRoot()).breadthFirstEnumeration();
        while (e.hasMoreElements())
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
            if (title.equals(node.toString()))
                tree.setSelectionPath(new TreePath(node.getPath()));
        }
        // the first of the icon buttons add, remove, up and down
        List buttons = all(page, JButton.class);
        for (int i = 0; i < buttons.size(); i++)
        {
            // The text buttons have no icon, so the first button with an icon is add.
            if (((JButton)buttons.get(i)).getIcon() != null)
            {
                ((JButton)buttons.get(i)).doClick();
                return;
            }
        }
    }

    /** Picks a style in the row's style editor, as a user does. */
    private static void setStyle(PageWMSRasterLayer page, int row, String style)
    {
        JTable table = table(page);
        // Starts editing column 1, the style column, so that the editor combo box exists.
        table.editCellAt(row, 1);
        ((JComboBox)table.getEditorComponent()).setSelectedItem(style);
    }

    /** Chooses the first projection that is, or else is not, the given one. */
    private static boolean chooseProjection(PageWMSRasterLayer page, String srs, boolean same)
    {
        // Box 2 holds the projections.
        JComboBox box = (JComboBox)all(page, JComboBox.class).get(2);
        for (int i = 0; i < box.getItemCount(); i++)
        {
            // An exact, case-sensitive match of the item's text; same picks the match, !same the
            // first other item.
            if (srs.equals(box.getItemAt(i).toString()) == same)
            {
                box.setSelectedIndex(i);
                return true;
            }
        }
        // false when no item meets the test, which aLayerWithoutTheChosenProjectionIsRefused
        // asserts against.
        return false;
    }

    private static void select(JTable table, String url)
    {
        // Column 1 holds the URL; with several matches, the last one stays selected.
        for (int i = 0; i < table.getRowCount(); i++)
            if (url.equals(table.getValueAt(i, 1)))
                table.setRowSelectionInterval(i, i);
    }

    private static JButton button(Container c, String text)
    {
        List buttons = all(c, JButton.class);
        for (int i = 0; i < buttons.size(); i++)
            if (text.equals(((JButton)buttons.get(i)).getText()))
                return (JButton)buttons.get(i);
        // An Error, so CLOSER does not record it as a message.
        throw new AssertionError("no button " + text);
    }

    /** The components of a type inside a container, depth first */
    private static List all(Container c, Class type)
    {
        // Depth first, each component before its own children, across every nested container.
        List result = new ArrayList();
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++)
        {
            if (type.isInstance(children[i]))
                result.add(children[i]);
            if (children[i] instanceof Container)
                result.addAll(all((Container)children[i], type));
        }
        return result;
    }

    private static void onEdt(Runnable r) throws Exception
    {
        // The test thread waits for r to finish; an exception thrown by r comes back wrapped by
        // invokeAndWait.
        SwingUtilities.invokeAndWait(r);
    }

    private static void write(File f, String s) throws Exception
    {
        // Replaces the whole file, as UTF-8.
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
