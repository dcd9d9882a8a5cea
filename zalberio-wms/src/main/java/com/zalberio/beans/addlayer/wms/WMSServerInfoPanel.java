package com.zalberio.beans.addlayer.wms;

import com.zalberio.beans.util.SameHeightRowPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * WMS server information panel.
 */
public final class WMSServerInfoPanel extends JPanel {
	/**
	 * The same bundle supplies the button text and the label texts.
	 */
	private static final ResourceBundle m_rb  = ResourceBundle.getBundle("com.zalberio.beans.addlayer.WMSAddLayerWizardStrings");
	/**
	 * This localized text is both the button label and the action command that listeners receive.
	 */
	public static final String CLOSE_ACTION = m_rb.getString("Close");				// close the panel
	
	private ActionListener m_listener ;
	private JTextField m_desc ;
	private JTextField m_url ;
	private JTextField m_version ;
	private JTextArea m_abstract ;
	private JButton m_closeButton ;
	
	public WMSServerInfoPanel() {
		super() ;
		m_desc = new JTextField(30) ;
		m_url = new JTextField(30) ;
		m_version = new JTextField(30) ;
		m_abstract = new JTextArea() ;
		m_closeButton = new JButton(CLOSE_ACTION) ;
		
		this.setLayout(new BorderLayout(10, 10)) ;
		final Color txtForegroundColor = Color.black ;
		
		// The fields are disabled so they cannot be edited, and the disabled text color keeps them
		// readable in black.
		m_url.setEnabled(false) ;
		m_url.setDisabledTextColor(txtForegroundColor) ;
		m_desc.setEnabled(false) ;
		m_desc.setDisabledTextColor(txtForegroundColor) ;
		m_version.setEnabled(false) ;
		m_version.setDisabledTextColor(txtForegroundColor) ;
		m_abstract.setEnabled(false) ;
		m_abstract.setLineWrap(true) ;
		m_abstract.setDisabledTextColor(txtForegroundColor) ;

		final SameHeightRowPanel serverPanel = new SameHeightRowPanel(2, 3, 10, 10) ;
		serverPanel.addRow(new JComponent[] {new JLabel(m_rb.getString("Server_URL_Label")), m_url}) ;
		serverPanel.addRow(new JComponent[] {new JLabel(m_rb.getString("Description_Label")), m_desc}) ;
		serverPanel.addRow(new JComponent[] {new JLabel(m_rb.getString("Version_Label")), m_version}) ;
		this.add(serverPanel, BorderLayout.NORTH) ;
		
		final JPanel abstractPanel = new JPanel() ;
		abstractPanel.setBorder(BorderFactory.createTitledBorder(m_rb.getString("Abstract_Description"))) ;
		final JScrollPane abstractSP = new JScrollPane(m_abstract) ;
		// Sized from the server rows so the abstract lines up with them, 20 pixels narrower.
		abstractSP.setPreferredSize(new Dimension(serverPanel.getPreferredSize().width - 20, 100)) ;
		abstractPanel.add(abstractSP) ;
		this.add(abstractPanel, BorderLayout.CENTER) ;
		
		final JPanel centerP = new JPanel() ;
		centerP.setLayout(new FlowLayout(FlowLayout.CENTER, 50, 5)) ;
		centerP.add(m_closeButton) ;
		m_closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				fireEvent(CLOSE_ACTION) ;
			}
		}) ;
		this.add(centerP, BorderLayout.SOUTH) ;
	}
	
	/**
	 * Does nothing when no listener is set.
	 */
	private void fireEvent(final String command) {
		if(m_listener != null) {
			final ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command) ;
			m_listener.actionPerformed(evt) ;
		}
	}
	
	/**
	 * Add an ActionListener to listen to event occur when the Close is clicked.
	 * @param listener the ActionListener to listen to the event occur when the Close button is clicked.
	 */
	public void addActionListener(final ActionListener listener) {
		// Only one listener is kept; adding another replaces the previous one.
		m_listener = listener ;
	}

	/**
	 * Remove an ActionListener.
	 * @param listener listener to remove.
	 */
	public void removeActionListener(final ActionListener listener) {
		// Clears the listener only if it is the one passed in.
		if(m_listener == listener) {
			m_listener = null ;
		}
	}

	/**
	 * Set the url of the server.
	 * @param url the url of the server.
	 */
	public void setUrl(final String url) {
		m_url.setText(url) ;
	}

	/**
	 * Set the name of the server.
	 * @param name the name of the server.
	 */
	public void setServerName(final String name) {
		m_desc.setText(name) ;
	}

	/**
	 * Set the version of the server.
	 * @param version the version of the server.
	 */
	public void setServerVersion(final String version) {
		m_version.setText(version) ;
	}

	/**
	 * Set the abstract description of the server.
	 * @param description the abstract description of the server.
	 */
	public void setAbstractDescription(final String description) {
		m_abstract.setText(description) ;
	}
}
