/*
 * Ends the style column editor's edit whenever its popup menu closes, whether it was cancelled or
 * simply hidden, by calling fireEditingStopped; showing the menu does nothing.
 */
package com.zalberio.beans.addlayer.wms;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * PopupMenuListener for the style column cell editor.
 */
class StyleColumnPopupMenuListener implements PopupMenuListener
{
   private final PageWMSRasterLayer.CellEditorForStyleColumn editor;

   StyleColumnPopupMenuListener(final PageWMSRasterLayer.CellEditorForStyleColumn editor)
   {
      this.editor = editor ;
   }

   /**
    * Unlike StyleColumnActionListener, this listener never checks m_enableFireEvent, so a
    * cancelled popup always stops editing.
    */
   public void popupMenuCanceled(final PopupMenuEvent e)
   {
      editor.fireEditingStopped();
   }

   public void popupMenuWillBecomeInvisible(final PopupMenuEvent e)
   {
      editor.fireEditingStopped();
   }

   // place holder.
   public void popupMenuWillBecomeVisible(final PopupMenuEvent e)
   {
   }
}
