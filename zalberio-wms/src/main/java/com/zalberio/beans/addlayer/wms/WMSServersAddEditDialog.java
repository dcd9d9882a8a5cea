/*
 * A modal dialog lets the user enter or edit a WMS server's URL and description, test the URL by
 * connecting to it, and fill in the description from the server's title. All controls and the
 * edited WMSServerInfo live in the nested panel, which reports OK or Cancel through one
 * ActionListener that the dialog uses to hide itself. Callers call setWMSServerInfo (null to add a
 * new server), show the dialog, then read getWMSServerInfo: after OK it returns an edited copy or
 * a new object, and after Cancel the object originally passed in.
 */
package com.zalberio.beans.addlayer.wms;

import com.zalberio.beans.util.SameHeightRowPanel;
import com.zalberio.util.ControlsUtil;
import com.zalberio.wms.util.WMSServer;
import com.zalberio.wms.util.WMSServerConnection;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog displays a UI for adding/editing a WMSServerInfo.
 */
public final class WMSServersAddEditDialog extends JDialog
{
  /**
   * Shared by the dialog and the nested panel; the panel's action command strings are also read
   * from it, so they are localized texts.
   */
  private static final ResourceBundle m_rb = ResourceBundle.getBundle("com.zalberio.beans.addlayer.WMSAddLayerWizardStrings");
  /**
   * The panel receives this dialog as owner so that the server info dialog it opens is parented to
   * it.
   */
  private WMSServersAddEditPanel m_editPanel = new WMSServersAddEditPanel(this);

  public WMSServersAddEditDialog(JDialog owner)
  {
    // Modal, so setVisible(true) blocks the caller until the OK or Cancel listener below hides the
    // dialog.
    super(owner, m_rb.getString("WMS_Server_Information"), true);
    setContentPane(m_editPanel);

    m_editPanel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Both sides use the same localized constants, so the match works in any locale.
        if (WMSServersAddEditPanel.OK_ACTION.equals(e.getActionCommand()) ||
            WMSServersAddEditPanel.CANCEL_ACTION.equals(e.getActionCommand()))
        {
          setVisible(false);
        }
      }
    });
  }

  /**
   * Null switches the panel to add mode with empty fields and disabled buttons.
   */
  public void setWMSServerInfo(WMSServerInfo serverInfo)
  {
    m_editPanel.setServerInfo(serverInfo);
  }

  /**
   * Read after the dialog closes: OK yields the edited copy or a newly built info; Cancel yields
   * the object last passed to setWMSServerInfo, possibly null.
   */
  public WMSServerInfo getWMSServerInfo()
  {
    return m_editPanel.getServerInfo();
  }

  // The dialog content panel that provides a pure UI (no data) for adding/editing
  // a WMSServerInfo.
  private static class WMSServersAddEditPanel extends JPanel
  {
    /**
     * These strings serve as both button captions and action commands, so fireEvent and the
     * dialog's listener compare against them.
     */
    public static final String OK_ACTION = m_rb.getString("OK"); // OK button
    public static final String CANCEL_ACTION = m_rb.getString("Cancel"); // Cancel button
    public static final String TEST_URL_ACTION = m_rb.getString("Test_URL...");
    public static final String GET_DESCRIPTION_ACTION = m_rb.getString("Get_Description");

    /**
     * Only one listener is held; addActionListener replaces any earlier one.
     */
    private ActionListener m_listener;

    private JTextField m_desc = new JTextField(30);
    private JTextField m_url = new JTextField(30);
    private JButton m_okButton = new JButton(OK_ACTION);
    private JButton m_cancelButton = new JButton(CANCEL_ACTION);
    private JButton m_testButton = new JButton(TEST_URL_ACTION);
    private JButton m_descButton = new JButton(GET_DESCRIPTION_ACTION);

    private JDialog m_wmsInfoDialog; // display server information
    private JDialog m_owner;

    /**
     * The caller's object, kept untouched so Cancel can hand it back.
     */
    private WMSServerInfo m_serverInfoBackup;
    /**
     * A working copy of the backup, or null in add mode until OK builds a new one.
     */
    private WMSServerInfo m_serverInfo;

    public WMSServersAddEditPanel(JDialog owner)
    {
      setLayout(new BorderLayout(10, 10));
      m_owner = owner;

      // top
      SameHeightRowPanel rowPanel = new SameHeightRowPanel(3, 2, 10, 10);
      rowPanel.addRow(new JComponent[]
                      { new JLabel(m_rb.getString("Server_URL_Label")), m_url,
                      m_testButton });

      rowPanel.addRow(new JComponent[]
                      { new JLabel(m_rb.getString("Description_Label")), m_desc,
                      m_descButton });
      add(rowPanel, BorderLayout.NORTH);

      // bottom
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 50, 5));
      // Gives OK the same preferred size as Cancel so the two buttons match.
      m_okButton.setPreferredSize(m_cancelButton.getPreferredSize());
      buttonPanel.add(m_okButton);
      buttonPanel.add(m_cancelButton);

      m_okButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          // Null means add mode; otherwise the copy made in setServerInfo is updated, so the
          // caller's original object is never changed.
          if (m_serverInfo == null)
          {
            m_serverInfo = new WMSServerInfo(m_desc.getText(), m_url.getText());
          }
          else
          {
            m_serverInfo.setName(m_desc.getText());
            m_serverInfo.setUrl(m_url.getText());
          }

          fireEvent(OK_ACTION);
        }
      });

      m_cancelButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          // Drops any edits and restores the original reference (null in add mode).
          m_serverInfo = m_serverInfoBackup;
          fireEvent(CANCEL_ACTION);
        }
      });

      add(buttonPanel, BorderLayout.SOUTH);

      // OK, Test and Get Description are enabled only while the URL field holds non-blank text;
      // for example "  " trims to length 0 and disables them.
      m_url.getDocument().addDocumentListener(new DocumentListener()
      {

        public void changedUpdate(DocumentEvent e)
        {
          actionPerformed();
        }

        public void insertUpdate(DocumentEvent e)
        {
          actionPerformed();
        }

        public void removeUpdate(DocumentEvent e)
        {
          actionPerformed();
        }

        private void actionPerformed()
        {
          if (m_url.getText() != null && m_url.getText().trim().length() != 0)
          {
            enableButtons();
          }
          else
          {
            disableButtons();
          }
        }
      });

      m_testButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Test URL
          displayWMSInfo(m_url.getText().trim());
        }
      });

      m_descButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Both network actions use the trimmed URL.
          displayServerDescription(m_url.getText().trim());
        }
      });

    }

    private void enableButtons()
    {
      m_okButton.setEnabled(true);
      m_testButton.setEnabled(true);
      m_descButton.setEnabled(true);
    }

    private void disableButtons()
    {
      m_okButton.setEnabled(false);
      m_testButton.setEnabled(false);
      m_descButton.setEnabled(false);
    }

    // The url may be inaccessible so let's handle caught exceptions.
    private WMSServer getWMSServer(String url)
    {
      // An unreachable server also yields null, since IOException is swallowed; callers treat both
      // cases the same way and show a warning.
      if (url == null)
      {
        return null;
      }
      try
      {
        return WMSServerConnection.open(url).getServer();
      }
      catch (IOException ex)
      {
        // do nothing
      }

      return null;
    }

    private void displayServerDescription(String url)
    {
      WMSServer server = getWMSServer(url);
      if (server == null)
      {
        showWarningMessageDialog(url);
      }
      else
      {
        // Overwrites whatever description the user typed with the server's title.
        m_desc.setText(server.getTitle());
      }
    }

    private void displayWMSInfo(String url)
    {
      WMSServer server = getWMSServer(url);

      if (server == null)
      {
        showWarningMessageDialog(url);
      }
      else
      {
        // The info dialog is built and packed once, then reused; later calls only refresh its
        // fields.
        if (m_wmsInfoDialog == null)
        {
          WMSServerInfoPanel wmsServerInfoPanel = new WMSServerInfoPanel();
          m_wmsInfoDialog = new JDialog(m_owner, m_rb.getString("WMS_Server_Info"), true);
          m_wmsInfoDialog.setContentPane(wmsServerInfoPanel);

          wmsServerInfoPanel.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              if (WMSServerInfoPanel.CLOSE_ACTION.equals(e.getActionCommand()))
              {
                m_wmsInfoDialog.setVisible(false);
              }
            }
          });

          m_wmsInfoDialog.pack();
        }

        // The cast holds because the content pane was set to a WMSServerInfoPanel when the dialog
        // was created.
        WMSServerInfoPanel wmsServerInfoPanel = (WMSServerInfoPanel) m_wmsInfoDialog.getContentPane();

        // Shows the raw field text, while the connection above used the trimmed URL.
        wmsServerInfoPanel.setUrl(m_url.getText());
        wmsServerInfoPanel.setServerVersion(server.getVersion());
        wmsServerInfoPanel.setServerName(server.getTitle());
        wmsServerInfoPanel.setAbstractDescription(server.getAbstract());

        ControlsUtil.centerComponentOnOwner(this, m_wmsInfoDialog);

        // Blocks until the info panel fires CLOSE_ACTION, because the dialog is modal.
        m_wmsInfoDialog.show();
      }
    }

    private void showWarningMessageDialog(String url)
    {
      // The message is the localized prefix followed directly by the URL.
      JOptionPane.showMessageDialog(this,
                                    m_rb.getString("Unable_Connect_To_Server") + url,
                                    "Example Cartography Suite", JOptionPane.WARNING_MESSAGE);
    }

    private void fireEvent(String actionCommand)
    {
      if (m_listener != null)
      {
        // The panel is the event source; receivers tell OK from Cancel only by the command string.
        m_listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                                                   actionCommand));
      }
    }

    public void addActionListener(ActionListener l)
    {
      m_listener = l;
    }

    public void removeActionListener(ActionListener l)
    {
      // Only the currently registered listener can be removed; any other argument is ignored.
      if (m_listener == l)
      {
        m_listener = null;
      }
    }

    public WMSServerInfo getServerInfo()
    {
      return m_serverInfo;
    }

    public void setServerInfo(WMSServerInfo serverInfo)
    {
      // The caller's object is stored unchanged, so edits go to the copy made below.
      m_serverInfoBackup = serverInfo;

      if (m_serverInfoBackup != null)
      {
        m_serverInfo = new WMSServerInfo(m_serverInfoBackup);
        m_desc.setText(m_serverInfo.getName());
        m_url.setText(m_serverInfo.getUrl());
      }
      else // add a new server info
      {
        m_serverInfo = null;
        m_desc.setText(null);
        m_url.setText(null);
        // Explicit because setText(null) on an already empty field fires no document event, so the
        // listener would leave the buttons enabled, as they start out.
        disableButtons();
      }
    }
  }
}
