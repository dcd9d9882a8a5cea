/*
 * Turns each action event into a stopped edit on the style column editor, but only while that
 * editor's m_enableFireEvent flag is true.
 */
package com.zalberio.beans.addlayer.wms;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener for the style column cell editor.
 */
class StyleColumnActionListener implements ActionListener {
	private final PageWMSRasterLayer.CellEditorForStyleColumn editor ;
	
	StyleColumnActionListener(final PageWMSRasterLayer.CellEditorForStyleColumn editor) {
		this.editor = editor ;
	}
	
	public void actionPerformed(ActionEvent e) {
		// With the flag false, the event is dropped and editing continues.
		if(editor.m_enableFireEvent) {
			editor.fireEditingStopped();
		}
	}
}
