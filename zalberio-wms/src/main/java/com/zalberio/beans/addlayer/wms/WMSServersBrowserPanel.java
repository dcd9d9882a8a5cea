package com.zalberio.beans.addlayer.wms;

import com.zalberio.util.ControlsUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The list of WMS servers, where the user adds, edits and removes servers and picks the default
 * one. It works on a copy of the list, so Cancel loses the edits.
 */
public final class WMSServersBrowserPanel extends JPanel {
	private static final ResourceBundle m_rb  = ResourceBundle.getBundle("com.zalberio.beans.addlayer.WMSAddLayerWizardStrings");
	/**
	 * These localized texts are both the button labels and the action commands that listeners
	 * receive.
	 */
	public static final String OK_ACTION = m_rb.getString("OK") ;
	public static final String CANCEL_ACTION = m_rb.getString("Cancel") ;

	private static final int DESC_COLUMN = 0 ;
	private static final int URL_COLUMN = 1 ;
	private static final int DEFAULT_COLUMN = 2 ;

	private ActionListener m_listener ;
	private JDialog m_owner ;
	private WMSServersAddEditDialog m_editDialog ;
	private WMSServerInfoXML m_infos ;
	private ServersTableModel m_model ;
	private JTable m_table ;
	private JButton m_editButton ;
	private JButton m_removeButton ;
	private JButton m_defaultButton ;

	/**
	 * @param owner the dialog whose content pane this panel becomes; it owns the add/edit dialog.
	 */
	public WMSServersBrowserPanel(final JDialog owner) {
		super() ;
		m_owner = owner ;
		m_model = new ServersTableModel() ;
		m_table = new JTable(m_model) ;
		m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION) ;
		m_table.getTableHeader().setReorderingAllowed(false) ;
		m_table.getColumnModel().getColumn(DESC_COLUMN).setPreferredWidth(150) ;
		m_table.getColumnModel().getColumn(URL_COLUMN).setPreferredWidth(250) ;
		m_table.getColumnModel().getColumn(DEFAULT_COLUMN).setPreferredWidth(50) ;

		final JButton addButton = new JButton(m_rb.getString("Add...")) ;
		m_editButton = new JButton(m_rb.getString("Edit...")) ;
		m_removeButton = new JButton(m_rb.getString("Remove")) ;
		m_defaultButton = new JButton(m_rb.getString("Set_Default")) ;
		final JButton okButton = new JButton(OK_ACTION) ;
		final JButton cancelButton = new JButton(CANCEL_ACTION) ;

		this.setLayout(new BorderLayout(10, 10)) ;
		this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10)) ;
		final JScrollPane tableSP = new JScrollPane(m_table) ;
		tableSP.setPreferredSize(new Dimension(450, 200)) ;
		this.add(tableSP, BorderLayout.CENTER) ;

		final JPanel buttonP = new JPanel(new GridLayout(4, 1, 5, 5)) ;
		buttonP.add(addButton) ;
		buttonP.add(m_editButton) ;
		buttonP.add(m_removeButton) ;
		buttonP.add(m_defaultButton) ;
		final JPanel eastP = new JPanel(new BorderLayout()) ;
		eastP.add(buttonP, BorderLayout.NORTH) ;
		this.add(eastP, BorderLayout.EAST) ;

		final JPanel southP = new JPanel(new FlowLayout(FlowLayout.CENTER, 50, 5)) ;
		okButton.setPreferredSize(cancelButton.getPreferredSize()) ;
		southP.add(okButton) ;
		southP.add(cancelButton) ;
		this.add(southP, BorderLayout.SOUTH) ;

		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final WMSServerInfo si = showAddEditDialog(null) ;
				// null when the user cancelled
				if(si != null) {
					final int row = m_infos.getServerInfos().size() ;
					m_infos.getServerInfos().add(si) ;
					m_model.fireTableRowsInserted(row, row) ;
					scrollToSelectedRow(row) ;
				}
			}
		}) ;
		m_editButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final int row = m_table.getSelectedRow() ;
				final WMSServerInfo oldInfo = (WMSServerInfo)m_infos.getServerInfos().get(row) ;
				// The dialog edits a copy; Cancel hands back the original.
				final WMSServerInfo si = showAddEditDialog(oldInfo) ;
				if(si != oldInfo) {
					m_infos.getServerInfos().set(row, si) ;
					if(oldInfo == m_infos.getDefaultServer()) {
						m_infos.setDefaultServer(si) ;
					}
					m_model.fireTableRowsUpdated(row, row) ;
				}
			}
		}) ;
		m_removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final int row = m_table.getSelectedRow() ;
				final Object removed = m_infos.getServerInfos().remove(row) ;
				// Without its default the list has none until the user picks another.
				if(removed == m_infos.getDefaultServer()) {
					m_infos.setDefaultServer((WMSServerInfo)null) ;
				}
				m_model.fireTableRowsDeleted(row, row) ;
				scrollToSelectedRow(Math.min(row, m_model.getRowCount() - 1)) ;
			}
		}) ;
		m_defaultButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				m_infos.setDefaultServer(m_table.getSelectedRow()) ;
				// The old and the new default row both change.
				m_model.fireTableRowsUpdated(0, m_model.getRowCount() - 1) ;
			}
		}) ;
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				fireEvent(OK_ACTION) ;
			}
		}) ;
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				fireEvent(CANCEL_ACTION) ;
			}
		}) ;
		m_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent e) {
				enableButtons() ;
			}
		}) ;
		enableButtons() ;
	}

	private void enableButtons() {
		final boolean selected = m_table.getSelectedRow() != -1 ;
		m_editButton.setEnabled(selected) ;
		m_removeButton.setEnabled(selected) ;
		m_defaultButton.setEnabled(selected) ;
	}

	/**
	 * Shows the modal add/edit dialog.
	 * @param serverInfo the server to edit, or null to add one.
	 * @return the edited copy, the given server after Cancel, or the new server (null after Cancel).
	 */
	private WMSServerInfo showAddEditDialog(final WMSServerInfo serverInfo) {
		if(m_editDialog == null) {
			m_editDialog = new WMSServersAddEditDialog(m_owner) ;
			m_editDialog.pack() ;
		}
		m_editDialog.setWMSServerInfo(serverInfo) ;
		ControlsUtil.centerComponentOnOwner(this, m_editDialog) ;
		m_editDialog.show() ;
		return m_editDialog.getWMSServerInfo() ;
	}

	/**
	 * Does nothing when no listener is set.
	 */
	private void fireEvent(final String command) {
		if(m_listener != null) {
			m_listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command)) ;
		}
	}

	/**
	 * Add an ActionListener to listen to the OK and Cancel buttons.
	 * @param listener the listener; it replaces the previous one.
	 */
	public void addActionListener(final ActionListener listener) {
		m_listener = listener ;
	}

	/**
	 * Show a copy of the servers; the edits go to that copy.
	 * @param infos the servers to show.
	 */
	public void setWMSServerInfoXML(final WMSServerInfoXML infos) {
		m_infos = new WMSServerInfoXML(infos) ;
		m_model.fireTableDataChanged() ;
	}

	/**
	 * Get the edited servers, in the order of the rows.
	 * @return the edited copy of the servers.
	 */
	public WMSServerInfoXML getWMSServerInfos() {
		return m_infos ;
	}

	/**
	 * Select a row and scroll it into view; an index out of range clears the selection.
	 * @param row index of the row.
	 */
	public void scrollToSelectedRow(final int row) {
		if(row < 0 || row >= m_model.getRowCount()) {
			m_table.clearSelection() ;
			return ;
		}
		m_table.getSelectionModel().setSelectionInterval(row, row) ;
		m_table.scrollRectToVisible(m_table.getCellRect(row, 0, true)) ;
	}

	/**
	 * Get the index of the selected row.
	 * @return the index, or -1 when no row is selected.
	 */
	public int getSelectedRowId() {
		return m_table.getSelectedRow() ;
	}

	private final class ServersTableModel extends AbstractTableModel {
		public int getRowCount() {
			return (m_infos == null) ? 0 : m_infos.getServerInfos().size() ;
		}

		public int getColumnCount() {
			return 3 ;
		}

		public String getColumnName(final int column) {
			switch(column) {
				case DESC_COLUMN:
					return m_rb.getString("Description_Column_Name") ;
				case URL_COLUMN:
					return m_rb.getString("URL_Column_Name") ;
			}
			return m_rb.getString("Default_Column_Name") ;
		}

		public Class getColumnClass(final int column) {
			return (column == DEFAULT_COLUMN) ? Boolean.class : String.class ;
		}

		public Object getValueAt(final int row, final int column) {
			final WMSServerInfo si = (WMSServerInfo)m_infos.getServerInfos().get(row) ;
			switch(column) {
				case DESC_COLUMN:
					return si.getName() ;
				case URL_COLUMN:
					return si.getUrl() ;
			}
			return Boolean.valueOf(si == m_infos.getDefaultServer()) ;
		}
	}
}
