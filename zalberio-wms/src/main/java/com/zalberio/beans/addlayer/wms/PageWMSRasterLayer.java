/*
 * Builds a wizard page where the user picks a WMS server, browses its layer hierarchy, and chooses
 * layers with one style each. The user also picks an image format and one projection that all
 * chosen layers share, and the page hands the result to the wizard as table-description and
 * data-provider helpers. The server list is a static WMSServerInfoXML shared by every instance.
 * Picking a server in the combo box connects to it, fills the formats from its GetMap request and
 * rebuilds the layer tree. The add, remove and move buttons edit a two-column table model; after
 * each add or remove, the projection combo is recomputed as the intersection of the selected
 * layers' SRS lists. finishInitializing must run before the Servers or Details buttons are pressed
 * because it creates their dialogs; validatePage turns the table into helpers, and
 * setControlsFromLayer refills the page in edit mode from an existing layer.
 */
package com.zalberio.beans.addlayer.wms;

import com.zalberio.beans.addlayer.AddLayerPage;
import com.zalberio.beans.addlayer.AddLayerWizard;
import com.zalberio.beans.tools.IconHelper;
import com.zalberio.beans.util.SameHeightRowPanel;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.wms.UnknownCoordSys;
import com.zalberio.dp.wms.WMSRasterDataProviderHelper;
import com.zalberio.dp.wms.WMSRasterTableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.util.ControlsUtil;
import com.zalberio.util.MIPrjFileFactory;
import com.zalberio.wms.util.WMSLayer;
import com.zalberio.wms.util.WMSLayerStyle;
import com.zalberio.wms.util.WMSRequestType;
import com.zalberio.wms.util.WMSServer;
import com.zalberio.wms.util.WMSServerConnection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public final class PageWMSRasterLayer  extends AddLayerPage {
   /**
    * Title of the page's warning dialogs; only the no-layer warning in validatePage uses
    * NO_LAYER_TITLE instead.
    */
   private static final String MAPINFO_BRAND_NAME = "Contoso Mapping";

   /**
    * Mirrors whether the selected-layers table has rows. It is refreshed only as a side effect of
    * TableModelForSelectedLayers.getRowCount, and retrieveInfoFromCurrentServerInfo reads it to
    * decide whether to warn that switching servers drops the chosen layers.
    */
   private boolean isLayerSelected = false;

   private static final ResourceBundle m_rb =
        ResourceBundle.getBundle( "com.zalberio.beans.addlayer.WMSAddLayerWizardStrings" );
   /**
    * Label of the style entry that means no explicit style. validatePage and the style cell editor
    * test for it by reference (==), so the default must be stored as this exact String object, as
    * addRow and the cell editor do.
    */
   private static final String DEFAULT_STYLE_NAME = m_rb.getString( "DEFAULT_STYLE_NAME" );

   //for the dialog that alarms the user that no layers have been selected
   private static final String NO_LAYER_TITLE = m_rb.getString( "no_wms_layer_title" );
   private static final String NO_LAYER_MSG   = m_rb.getString( "no_wms_layer_msg" );

   // constants for gui layout
   private static final Font LABEL_FONT = ControlsUtil.getFont( Font.PLAIN );
   /**
    * One case-insensitive name ordering, used both to sort the server list and to binary-search it
    * in setControlsFromLayer; the search only finds the right insertion point because both uses
    * share this comparator.
    */
   private static final DescriptionComparator DESC_COMPARATOR = new DescriptionComparator(); 

// ================================================================================================
// start of gui variables
// ================================================================================================
   // all WMS servers' (name, url) information is stored in a file called
   // MIWMSServers.xml. 
   private static WMSServerInfoXML WMS_INFOS;

   // opens the Select Server dialog
   private JButton m_serversButton    = new JButton( m_rb.getString( "Servers..." ) );

   // opens the Server Details dialog for the server selected in the 
   // combo box (m_serverComboBox)
   private JButton m_detailsButton   = new JButton( m_rb.getString ( "Details...") );

   /**
    * Arrow buttons between the tree and the table, created in initCenterPanel. Add is enabled by
    * the tree selection listener; remove and both moves are enabled by the table listener while
    * rows exist.
    */
   private JButton m_addButton, m_removeButton, 
         m_moveUpButton, m_moveDownButton;
   
   /**
    * Created on the first finishInitializing call because its owner is the wizard window; the
    * Servers button dereferences it, so that call must come first.
    */
   private JDialog m_serversDialog;

   /**
    * Content pane of m_serversDialog; it receives WMS_INFOS each time the dialog opens and reports
    * OK or Cancel through an action listener added in finishInitializing.
    */
   private WMSServersBrowserPanel m_serversPanel;
   
   // dialog showing the details of the current server
   private JDialog m_detailsDialog;


   // lists WMS_INFOS.getServerInfos()
   private JComboBox m_serverComboBox;

   // the currently selected WMSServerInfo
   private WMSServerInfo m_currentServerInfo;
   
   // a read-only text field that is used to display the URL used for all data fetching
   private JTextField m_serverUrl;
   
   /**
    * Holds WMSLayerTreeNode objects built by retrieveInfoFromCurrentServerInfo; its root is null
    * while no server's layers are loaded.
    */
   private JTree m_tree;
   private JTable m_table;
   /**
    * Its row count drives the remove and move buttons and, through getRowCount, the
    * isLayerSelected flag.
    */
   private TableModelForSelectedLayers m_tableModel;
   
   // the available formats, taken from the GetMap request type
   // of the current server
   private JComboBox m_formatsComboBox;
   /**
    * Invisible field named "SelectedFormat" so that the super class's MRU handling can save and
    * restore the format. setMRUValuesFromControls copies the combo selection into it, and
    * setControlsFromProperties reads it back.
    */
   private JTextField m_hiddenSelectedFormat;
      
   // controls whether we have to display the projection or the description
   // for the projection
   private JRadioButton m_useDescForProjection;

   //   the list of projections shared by all selected layers
   private List m_coordsysDisplays;
   
   //   the list of projections to choose from
   private JComboBox m_coordsysComboBox;
   
   //   at the bottom, the projection is shown in full
   private JLabel m_coordsysLabelDisplay;
// ================================================================================================
// end of gui variables
// ================================================================================================
   
   private boolean m_bInitialized=false;
   /**
    * This is used to indicate that we are currently in edit mode. 
    */
   private boolean m_editMode=false;
   /**
    * The coordsys for running in edit mode.
    */
   private CoordSys m_coordSysForEditMode;   
   /**
    * Old table name kept for running in edit mode. 
    */ 
   private String m_tableNameForEditMode;   
   
   /**
    * Returns the parsed server description, or null when url is null or opening fails with
    * IOException; callers treat null as an unreachable server and call showServerWarning. Each
    * call opens a new connection, so the Details button, a server switch and edit mode each
    * contact the server again.
    */
   private static WMSServer getWMSServer( String url ) {
      if ( url == null )
         return null;

      try {
         WMSServerConnection connection = WMSServerConnection.open( url );
         return connection.getServer();
      }
      catch ( IOException ex ) {
         return null;
      }
   }

   /**
    * Order matters: the server list is loaded, then the current server is chosen, then the panels
    * are built (the north panel fills the combo from both), and only then are listeners attached
    * to the existing components. Loading layers and creating dialogs wait for finishInitializing.
    */
   public PageWMSRasterLayer() {
      setLayout( new BorderLayout() );
      
      initWMSServerInfoXML();

      initCurrentServerInfo();
      
      initNorthPanel();
      initCenterPanel();
      initSouthPanel();

      hookupEventsHandling();
      setComponentNamesForMRU();
   }

   /**
    * WMS_INFOS is static, so only the first page created reads the file; later pages reuse the
    * same object, including servers added by setControlsFromLayer or the servers dialog. On
    * IOException or JDOMException a warning is shown, and the page goes on with the fallback
    * below.
    */
   private void initWMSServerInfoXML() {
      try {
         if ( WMS_INFOS == null ) {
            WMS_INFOS = new WMSServerInfoXML();
         }
      }
      catch ( IOException ex ) {
         JOptionPane.showMessageDialog( null,
                                        m_rb.getString( "Can_not_find_MIWMSServers_XML" ),
                                        MAPINFO_BRAND_NAME,
                                        JOptionPane.WARNING_MESSAGE );
      }
      catch ( JDOMException ex ) {
         JOptionPane.showMessageDialog( null,
                                        m_rb.getString( "Can_not_load_MIWMSServers_XML" ),
                                        MAPINFO_BRAND_NAME,
                                        JOptionPane.WARNING_MESSAGE );
      }
      // Without a readable server file the page starts with an empty server list.
      if ( WMS_INFOS == null ) {
         WMS_INFOS = new WMSServerInfoXML( new Document( new Element( "WMSServers" ) ) );
      }
   }
   
   /**
    * Takes the file's default server, or the first listed server when no default is set; with an
    * empty list the current server stays null, and the later loading steps skip all server work.
    */
   private void initCurrentServerInfo() {
      m_currentServerInfo = WMS_INFOS.getDefaultServer();
      if ( m_currentServerInfo == null 
            && WMS_INFOS.getServerInfos().size() > 0 ) {
         m_currentServerInfo = (WMSServerInfo) WMS_INFOS.getServerInfos().get( 0 );
      }
   }
   
   private void initNorthPanel() {
// ================================================================================================
// Start of WMS servers panel
// ================================================================================================
      m_serverComboBox = new JComboBox( new MyComboBoxModel( this ) );
      

      // The URL is shown but cannot be typed into: disabling blocks editing, and the black
      // disabled colour keeps the text legible. setComponentNamesForMRU names it so that the last
      // URL is stored.
      m_serverUrl = new JTextField( 30 );
      m_serverUrl.setDisabledTextColor( Color.black );
      m_serverUrl.setEnabled( false );
      
      // Fills the combo from WMS_INFOS and shows the current server's URL. No server is contacted
      // here; layers are loaded later, in finishInitializing or when the combo selection changes.
      setServerComboBox();
      setServerUrlTextField();

      SameHeightRowPanel northPanel = new SameHeightRowPanel( 3, 2 );
      northPanel.addRow( new JComponent [] { createLabel( m_rb.getString( "WMS_Server_Label" ) ), 
                                                  m_serverComboBox,
                                                  m_serversButton } );
      northPanel.addRow( new JComponent [] { createLabel( m_rb.getString( "Server_URL_Label" ) ), 
            m_serverUrl,
            m_detailsButton} );
      add( northPanel, BorderLayout.NORTH );
// ================================================================================================
// End of WMS servers panel
// ================================================================================================
   }
   
   private void initCenterPanel() {
// ================================================================================================
// start of building
// ================================================================================================
      m_tree = new JTree();
      // Clearing the open, closed and leaf icons leaves each node as just its layer title, taken
      // from WMSLayerTreeNode.toString.
      DefaultTreeCellRenderer cellRenderer = (DefaultTreeCellRenderer) m_tree.getCellRenderer();
      cellRenderer.setOpenIcon( null );
      cellRenderer.setClosedIcon( null );
      cellRenderer.setLeafIcon( null );
      // Single selection, because the Add button acts on exactly one node, taken from
      // getSelectionPath.
      m_tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
      JScrollPane treeScroll = new JScrollPane( m_tree  );
      treeScroll.setPreferredSize( new Dimension( 250, 200 ) );
      
      m_addButton = new JButton( IconHelper.create( "/images/dir_e.gif", getClass() ) );
      m_removeButton = new JButton( IconHelper.create( "/images/dir_w.gif", getClass() ) );
      m_moveUpButton = new JButton( IconHelper.create( "/images/dir_n.gif", getClass() ) );
      m_moveDownButton = new JButton( IconHelper.create( "/images/dir_s.gif", getClass() ) );

      // All four buttons start disabled until the tree and table listeners in hookupEventsHandling
      // enable them.
      m_addButton.setEnabled( false );
      m_removeButton.setEnabled( false );
      m_moveUpButton.setEnabled( false );
      m_moveDownButton.setEnabled( false );

      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout( new GridLayout( 4, 1, 10, 10 ) );
      buttonPanel.add( m_addButton);
      buttonPanel.add( m_removeButton );
      buttonPanel.add( m_moveUpButton );
      buttonPanel.add( m_moveDownButton );
      
      m_table = new JTable();
      m_tableModel = new TableModelForSelectedLayers( this );
      m_table.setModel( m_tableModel );
      m_table.getTableHeader().setReorderingAllowed( false );
      m_table.setPreferredScrollableViewportSize( new Dimension( 400,200 ) );
      m_table.setColumnSelectionAllowed( false );
      m_table.setCellSelectionEnabled( false );
      m_table.setRowSelectionAllowed( true );
      m_table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
      // Single selection, because the remove and move handlers act on getSelectedRow.
      m_table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
      m_table.setRowHeight( 20 );

      TableColumn layerColumn = m_table.getColumnModel().getColumn( TableModelForSelectedLayers.LAYER_COLUMN );
      TableColumn styleColumn = m_table.getColumnModel().getColumn( TableModelForSelectedLayers.STYLE_COLUMN );
      layerColumn.setPreferredWidth( 150 );
      styleColumn.setPreferredWidth( 100 );
      // Only the style column gets an editor; the model reports the layer column as not editable.
      styleColumn.setCellEditor( new CellEditorForStyleColumn (this) );
      JScrollPane tableScroll = new JScrollPane( m_table );
      tableScroll.setPreferredSize( new Dimension( 250, 200 ) );
      
      JPanel layersPanel = new JPanel();
      layersPanel.setBorder( BorderFactory.createTitledBorder( m_rb.getString( "WMS_Layers" ) ) );
      layersPanel.setLayout( new GridBagLayout() );
      layersPanel.add( treeScroll );
      GridBagConstraints constraintsForLayerTree = new GridBagConstraints();
      constraintsForLayerTree.insets = new Insets( 0, 5, 0, 5 );
      layersPanel.add( buttonPanel, constraintsForLayerTree );
      layersPanel.add( tableScroll );
      add( layersPanel, BorderLayout.CENTER );
// ================================================================================================
// end of building
// ================================================================================================
   }
   
   /**
    * Builds the bottom row: the image format choice on the left, and on the right the description
    * toggle, the projection combo and a label with the other form of the projection.
    */
   private void initSouthPanel() {
      // the hidden text field has the value of the selected format
      m_hiddenSelectedFormat = new JTextField();
      m_hiddenSelectedFormat.setVisible( false );

      JPanel formatPanel = new JPanel(new FlowLayout( FlowLayout.LEFT ) );

      m_formatsComboBox = new JComboBox();
      m_formatsComboBox.setPreferredSize( new Dimension( 200, 20 ) );
      
      formatPanel.add( createLabel( m_rb.getString( "Image_Format_Label" ) ) );
      formatPanel.add( m_hiddenSelectedFormat );
      formatPanel.add( m_formatsComboBox );      


      m_coordsysComboBox = new JComboBox();
      m_coordsysComboBox.setPreferredSize( new Dimension( 220, 20 ) );

      m_coordsysLabelDisplay = new JLabel();
      m_coordsysLabelDisplay.setFont( LABEL_FONT );

      // Starts unselected. Its state swaps which form of a projection the combo items show and
      // which form the label below shows; see CoordSysDisplay.toString and
      // getProjectionLabelString.
      m_useDescForProjection = new JRadioButton( m_rb.getString( "Use_projection_description" ), false );
      // component name for loading the latest used value from MRU.
      m_useDescForProjection.setName( "UseDescForProjection" );

      JPanel projectionPanel = new JPanel( new GridLayout( 3, 1, 0, 0 ) );

      JPanel row = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
      row.add( createLabel( m_rb.getString( "Projection_Label" ) ) );      
      row.add( m_coordsysComboBox );      

      projectionPanel.add( m_useDescForProjection );
      projectionPanel.add( row );
      projectionPanel.add( m_coordsysLabelDisplay );

      
      JPanel southPanel = new JPanel( new GridLayout( 1, 2, 5, 5 ) );

      southPanel.add( formatPanel );
      southPanel.add( projectionPanel );
      
      add( southPanel, BorderLayout.SOUTH );
   }

   
   /**
    * Wires every listener. The Servers and Details handlers use dialogs that only exist after
    * finishInitializing has run once.
    */
   private void hookupEventsHandling() {
      m_serversButton.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e ) {
            ControlsUtil.centerComponentOnOwner( PageWMSRasterLayer.this, m_serversDialog );
            m_serversPanel.setWMSServerInfoXML( WMS_INFOS );
            m_serversPanel.scrollToSelectedRow( m_serverComboBox.getSelectedIndex() );
            m_serversDialog.show();
         }
      } );

      m_detailsButton.addActionListener( new ActionListener () {
         public void actionPerformed( ActionEvent e ) {
            // Without a current server there is nothing to describe.
            if ( m_currentServerInfo == null )
               return;
            
            String url = m_currentServerInfo.getUrl();
            // Contacts the server again to read its version, title and abstract; if that fails,
            // only the warning is shown and the dialog stays closed.
            WMSServer server = getWMSServer( url );

            if ( server == null ) {
               showServerWarning( url );
            }
            else {
               WMSServerInfoPanel panel = (WMSServerInfoPanel) m_detailsDialog.getContentPane();
               panel.setUrl( url );
               panel.setServerVersion( server.getVersion() );
               panel.setServerName( server.getTitle() );
               panel.setAbstractDescription( server.getAbstract() );
               
               ControlsUtil.centerComponentOnOwner( PageWMSRasterLayer.this, m_detailsDialog );
               m_detailsDialog.show();
               
            }
         }
      } );
      
      // when a new server is selected by the user
      // this is called when the combo box event is changed on the panel
      m_serverComboBox.addActionListener( new ActionListener () {
         public void actionPerformed( ActionEvent e ) {
            // Null when the combo's list has been cleared; the current server is then left as it
            // was and nothing is reloaded.
            Object selectedItem = ((JComboBox) e.getSource()).getSelectedItem();
            if ( selectedItem != null ) {
               m_currentServerInfo = (WMSServerInfo) selectedItem;
               
               setServerUrlTextField();
               // The reload clears the tree, table, formats and projections before fetching the
               // new server's capabilities.
               retrieveInfoFromCurrentServerInfo();
            }
         }
      } );
      
      m_coordsysComboBox.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e ) {
            // Keeps the full-form label under the combo in step with the chosen projection.
            setCoordsysLabelDisplay();
         }
      } );
      
      m_useDescForProjection.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e ) {
            // A repaint is needed because each CoordSysDisplay.toString depends on the toggle, so
            // the combo items' text changes without any model event.
            m_coordsysComboBox.repaint();
            setCoordsysLabelDisplay();
         }
      } );

      m_addButton.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e ) {
            // Nothing happens when the tree has no selection.
            TreePath path = m_tree.getSelectionPath();
            if ( path == null )
               return;

            Object lastComponent = path.getLastPathComponent();

            if ( lastComponent == null )
               return;
         
            WMSLayerTreeNode selectedNode = (WMSLayerTreeNode)lastComponent;

            // The first row is always accepted. A later layer is accepted only if its SRS list
            // contains the projection currently chosen, so that choice stays shared. Example:
            // chosen epsg:4326 and a new layer listing EPSG:4326 and EPSG:3857 gives a lowercased
            // list containing epsg:4326, so the layer is added. If nothing is chosen,
            // contains(null) is false and the layer is refused.
            boolean isAddable = false;
            if ( m_table.getRowCount() == 0 ) {
               isAddable = true;
            }
            else {
               List list = getCoordsysDisplayList( selectedNode.getLayer().getSrs() );
               isAddable = list.contains( m_coordsysComboBox.getSelectedItem() );
            }
            
            if ( isAddable == true ) {
               m_tableModel.addRow( selectedNode );
               int row = m_tableModel.getRowCount() - 1;
               m_table.getSelectionModel().setSelectionInterval( row, row );
               // The new row is selected, and the shared projection list is recomputed; the
               // current choice is kept when it survives.
               constructCoordsysDisplay();
            }
            else {
               JOptionPane.showMessageDialog( PageWMSRasterLayer.this, 
                     m_rb.getString( "CoordSys_Is_Not_Matched" ),
                     MAPINFO_BRAND_NAME,
                     JOptionPane.WARNING_MESSAGE );
            }
         }
      } );

      m_removeButton.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e ) {
            // Keeps a row selected after deletion. Example: with 3 rows, removing row 2 leaves 2
            // rows; 2 is not below 2 but is above 0, so row 1 is selected. Removing the only row
            // leaves nothing selected.
            int row = m_table.getSelectedRow();
            if ( row != -1 ) {
               m_tableModel.remove( row );
               
               if ( row < m_tableModel.getRowCount() ) {
                  m_table.getSelectionModel().setSelectionInterval( row, row );
               }
               else if ( row > 0 ) {
                  m_table.getSelectionModel().setSelectionInterval( row - 1, row - 1 );
               }
               
               constructCoordsysDisplay();
            }
         }
      });
      
      m_moveUpButton.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e ) {
            int row = m_table.getSelectedRow();
            if ( row != -1 ) {
               // moveUp returns where the layer landed (the same row when it is already at the
               // top), so the selection follows it. Moving does not change the set of rows, so the
               // projections are not recomputed.
               int newRow = m_tableModel.moveUp( row );
               m_table.getSelectionModel().setSelectionInterval( newRow, newRow );
            }
         }
      });

      m_moveDownButton.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent e ) {
            int row = m_table.getSelectedRow();
            if ( row != -1 ) {
               int newRow = m_tableModel.moveDown( row );
               m_table.getSelectionModel().setSelectionInterval( newRow, newRow );
            }
         }
      });

      // Add is enabled only for nodes whose layer has a name; in WMS capabilities a layer without
      // a Name is a grouping that cannot be requested in GetMap.
      m_tree.getSelectionModel().addTreeSelectionListener( new TreeSelectionListener() {
         public void valueChanged( TreeSelectionEvent e ) {
            TreePath path = e.getNewLeadSelectionPath();
            if ( path == null ) 
               return;
               
            WMSLayerTreeNode selectedNode = (WMSLayerTreeNode) path.getLastPathComponent();
            if ( selectedNode.getLayer().getName() == null ) {
               m_addButton.setEnabled( false );
            }
            else {
               m_addButton.setEnabled( true );
            }
         }
      } );
      
      // Any change, whether insert, delete, update or clear, re-evaluates the buttons from the row
      // count. Move buttons stay enabled at the ends because moveUp and moveDown then return the
      // same row.
      m_tableModel.addTableModelListener( new TableModelListener() {
         public void tableChanged( TableModelEvent e ) {
            if ( m_tableModel.getRowCount() == 0 ) {
               m_removeButton.setEnabled( false );
               m_moveUpButton.setEnabled( false );
               m_moveDownButton.setEnabled( false );
            }
            else {
               m_removeButton.setEnabled( true );
               m_moveUpButton.setEnabled( true );
               m_moveDownButton.setEnabled( true );
            }
         }
      });
      
   }

   /**
    * These names are the keys under which the super class's MRU handling stores the server URL and
    * the format.
    */
   private void setComponentNamesForMRU() {
      //names for loading/saving the latest used values from the property/MRU file
      m_serverUrl.setName( "SelectedServerUrl" );
      m_hiddenSelectedFormat.setName( "SelectedFormat" );
   }

   /**
    * Sorts the shared Vector in place, so WMS_INFOS itself ends up in name order. It then copies
    * the entries into the combo model and reselects the current server. Example: names "beta" and
    * "Alpha" end up as Alpha, beta.
    */
   private void setServerComboBox() {
      Vector servers = WMS_INFOS.getServerInfos();
      Collections.sort( servers, DESC_COMPARATOR );
      
      MyComboBoxModel model = (MyComboBoxModel) m_serverComboBox.getModel();
      // clear fires a removal and drops the selection; addAll copies the entries and selects the
      // first when none is selected, and setSelectedItem then moves to the current server.
      model.clear();
      model.addAll( servers );
      m_serverComboBox.setSelectedItem( m_currentServerInfo );
   }
   
   /**
    * Wraps each SRS string as a CoordSysDisplay, skipping null or blank entries; duplicates are
    * kept. Example: ["EPSG:4326", " ", null] gives one item with SRS epsg:4326.
    */
   private List getCoordsysDisplayList( List srses ) {
      List result = new ArrayList( srses.size() );
      
      Iterator it = srses.iterator();
      while (  it.hasNext() ) {
         String srsName = ((String)it.next());
         if ( srsName == null || srsName.trim().length() == 0 ) {
            continue;
         }
         result.add( new CoordSysDisplay( srsName ) );
      }

      return result;
   }
   
   /**
    * Used both when the table runs out of rows and, through clearContents, when servers change.
    */
   private void clearCoordsysDisplay() {
      m_coordsysComboBox.removeAllItems();
      m_coordsysLabelDisplay.setText( "" );
   }

   /**
    * The shared list is the first row's SRS list intersected with every other row's, where
    * equality is CoordSysDisplay.equals on lowercased names, and the order follows the first row.
    * Example: row 0 [EPSG:4326, EPSG:3857] and row 1 [epsg:4326, CRS:84] leave [epsg:4326].
    */
   private void constructCoordsysDisplay() {
      int rowCount = m_table.getRowCount();
      if ( rowCount == 0 ) {
         // A fresh empty list, so that later indexOf calls in setControlsFromLayer see no
         // projections.
         m_coordsysDisplays = new ArrayList();
         clearCoordsysDisplay();
         return;
      }

      WMSLayerTreeNode node0 = (WMSLayerTreeNode)m_tableModel.getValueAt( 0, TableModelForSelectedLayers.LAYER_COLUMN );
      m_coordsysDisplays = getCoordsysDisplayList(  node0.getLayer().getSrs() );
      
      for ( int i = 1; i < rowCount; i++ ) {
         WMSLayerTreeNode node = (WMSLayerTreeNode)m_tableModel.getValueAt( i, TableModelForSelectedLayers.LAYER_COLUMN );
         List proj = getCoordsysDisplayList( node.getLayer().getSrs() );
         
         m_coordsysDisplays.retainAll( proj );
      } 
      
      // Keeps the user's previous choice when it survived the intersection; indexOf returns -1
      // when it was dropped, which falls back to the first entry. Example: with epsg:3857 chosen
      // and a new list [epsg:4326, epsg:3857], index 1 is kept.
      int index = 0;
      
      Object selectedItem = m_coordsysComboBox.getSelectedItem();
      if ( selectedItem != null ) {
         index = m_coordsysDisplays.indexOf( selectedItem );
      }

      // The new model adopts m_coordsysDisplays itself, not a copy, so indices in that list equal
      // combo indices; setControlsFromLayer relies on this.
      m_coordsysComboBox.setModel( new MyComboBoxModel( this, m_coordsysDisplays ) );
      // When the rows share no projection the model is empty and nothing is selected.
      if ( !m_coordsysDisplays.isEmpty() ) {
         m_coordsysComboBox.setSelectedIndex( index == -1 ? 0: index );
      }
   }

   /**
    * The label is blank with no rows, and unchanged when the combo has no selection.
    */
   private void setCoordsysLabelDisplay() {
      if ( m_table.getRowCount() == 0 ) {
         m_coordsysLabelDisplay.setText( "" );
      }
      else {
         CoordSysDisplay sysDisplay = (CoordSysDisplay) m_coordsysComboBox.getSelectedItem();
         if ( sysDisplay != null )
           m_coordsysLabelDisplay.setText( sysDisplay.getProjectionLabelString() );
      }
   }
   
   private void setServerUrlTextField() {
      // A null current server empties the field.
      m_serverUrl.setText( m_currentServerInfo == null ? null: m_currentServerInfo.getUrl() );
   }

   /**
    * The unreachable URL is appended to the localized message.
    */
   private void showServerWarning( String url ) {
      JOptionPane.showMessageDialog( this, 
                                     m_rb.getString( "Unable_Connect_To_Server" ) + url, 
                                     MAPINFO_BRAND_NAME, 
                                     JOptionPane.WARNING_MESSAGE );
   }
   
   /**
    * Fully reloads the page for m_currentServerInfo: it warns if rows exist, clears everything,
    * connects, fills the formats and builds the layer tree. The warning cannot cancel the switch,
    * and on a failed connection the page stays empty.
    */
   private void retrieveInfoFromCurrentServerInfo() {
      // isLayerSelected holds the result of the most recent getRowCount call on the table model,
      // such as the calls from the add button or constructCoordsysDisplay.
      if ( m_currentServerInfo != null && isLayerSelected ) {
         JOptionPane.showMessageDialog( null, 
                 m_rb.getString( "Currently_selected_layers_will_be_lost" ), 
                 MAPINFO_BRAND_NAME, 
                 JOptionPane.WARNING_MESSAGE );
      }
      
      clearContents();

      if ( m_currentServerInfo == null ) {
         return;
      }
      
      String serverUrl = m_currentServerInfo.getUrl();      
      WMSServer server = getWMSServer( serverUrl );

      if ( server == null ) {
         showServerWarning(serverUrl );
         return;
      }


      // Only the first GetMap entry's formats are used; if none is found, the combo stays as
      // clearContents left it, empty.
      List requestsList = server.getRequestTypes();
      Iterator it = requestsList.iterator();
      while (  it.hasNext() ) {
         WMSRequestType requestType = (WMSRequestType)it.next();
         if ( "GetMap".equals( requestType.getType() ) ){
            DefaultComboBoxModel dcbm = (DefaultComboBoxModel) m_formatsComboBox.getModel();
            dcbm.removeAllElements();
            List formats = requestType.getFormats();
            Iterator itFormats = formats.iterator();
            while ( itFormats.hasNext() ) {
               dcbm.addElement( itFormats.next() );
            }
            break;
         }
      }
      
      List rawLayers = server.getLayers();
      int layersSize = rawLayers.size();
      // With no layers, the tree keeps the null root that clearContents set.
      if ( rawLayers.isEmpty() || layersSize == 0  ) {
         return;
      }

      // One node per server layer, in server order.
      List wmsLayers = new ArrayList( layersSize );
      for ( int i = 0; i < layersSize; i++ ) {
         wmsLayers.add( new WMSLayerTreeNode( this, (WMSLayer) rawLayers.get( i ) ) );
      }

      // Links nodes by object identity of parent layers. The outer loop rereads the size, so
      // parent nodes appended below are also processed and attached to their own parents. Example:
      // A has no parent, B's parent is A, and C's parent D is absent. A becomes root, B goes under
      // A, a node for D is created holding C and appended, and D is later placed under its parent
      // when that is in the list.
      WMSLayerTreeNode root = null;
      for ( int i = 0; i < wmsLayers.size(); i++ ) {
         WMSLayerTreeNode node = (WMSLayerTreeNode) wmsLayers.get(i);
          WMSLayer wmsLayer = node.getLayer();
         // attach the node to the first node holding its parent layer
         boolean isNodeFound = false;
         for ( Iterator itWMSLayers = wmsLayers.iterator(); itWMSLayers.hasNext(); ) {
            WMSLayerTreeNode parentNode = (WMSLayerTreeNode) itWMSLayers.next();
            if ( parentNode.getLayer() == wmsLayer.getParentLayer() ) {
               parentNode.add( node );
               isNodeFound = true;
               break;
            }
         }

         if ( isNodeFound == false  ) {
            // A layer without a parent becomes the root; when several layers have none, the last
            // one processed is the root.
            if ( wmsLayer.getParentLayer() == null ) {
               root = node;
            }
            else {
               // The parent layer has no node yet, so one is made and appended so that the outer
               // loop later attaches it in turn.
               WMSLayerTreeNode parentNode = new WMSLayerTreeNode( this, wmsLayer.getParentLayer() );
               parentNode.add( node );
               wmsLayers.add( parentNode );
            }
         }
      }

      ((DefaultTreeModel) m_tree.getModel()).setRoot( root );        
   }



   /**
    * Clearing the table also resets isLayerSelected on its next row count; the server combo and
    * URL field are left unchanged.
    */
   private void clearContents() {
      ((DefaultTreeModel) m_tree.getModel()).setRoot( null );
      m_tableModel.clear();
      ((DefaultComboBoxModel) m_formatsComboBox.getModel()).removeAllElements();
      clearCoordsysDisplay();
   }
   
   
// ================================================================================================
// following methods are defined in the super class AddLayerPage
// which is a component used in the add layer wizard.
// ================================================================================================
   public void finishInitializing( final AddLayerWizard wizard ) {
      // Runs on each visit: Next is enabled, Finish is disabled and the tree selection is dropped.
      wizard.enableNextButton( true );
      wizard.enableFinishButton( false );
      m_tree.setSelectionPath( null );

      // One-time setup on the first visit, because both dialogs need the wizard as their owner,
      // which first becomes available here.
      if ( m_bInitialized == false ) {
         m_serversDialog = new JDialog( wizard, m_rb.getString( "WMS_Servers_List" ), true );
         m_serversPanel = new WMSServersBrowserPanel( m_serversDialog );
         m_serversDialog.setContentPane( m_serversPanel );        
         m_serversDialog.pack();

         m_serversPanel.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
               String actionCommand = e.getActionCommand();
               if ( WMSServersBrowserPanel.OK_ACTION.equals( actionCommand ) ) {
                  WMSServerInfoXML infos = m_serversPanel.getWMSServerInfos();
                  
                  // The browser panel may return a different object. Its entries are moved into
                  // the shared WMS_INFOS so that every page sees them, the other list is emptied,
                  // and the file is rewritten. When the same object comes back, nothing is copied
                  // or written here.
                  if ( WMS_INFOS != infos ) {
                     Vector oldServerInfos = WMS_INFOS.getServerInfos();
                     Vector newServerInfos = infos.getServerInfos();

                     oldServerInfos.clear();
                     oldServerInfos.addAll( newServerInfos );
                     WMS_INFOS.setDefaultServer( infos.getDefaultServer() );
                     
                     newServerInfos.clear();
                     WMS_INFOS.writeToFile();
                  }
                  
                  // The panel's row index is read against the copied list, whose order addAll
                  // keeps; -1, meaning no row chosen, falls back to 0. Example: row 2 of 5 picks
                  // the third entry. An empty list leaves no current server.
                  int selectedRow = m_serversPanel.getSelectedRowId();
                  int selectedIndex = (selectedRow != -1 ) ? selectedRow : 0;
                  if ( WMS_INFOS.getServerInfos().size() != 0 ) {
                     m_currentServerInfo = (WMSServerInfo) WMS_INFOS.getServerInfos().get( selectedIndex );
                  }
                  else {
                     m_currentServerInfo = null;
                  }
                  
                  setServerComboBox();
                  setServerUrlTextField();                  
                  
                  m_serversDialog.setVisible( false );
               }
               else if ( WMSServersBrowserPanel.CANCEL_ACTION.equals( actionCommand ) ) {
                  m_serversDialog.setVisible( false );
               }
            }
         });

         WMSServerInfoPanel panel = new WMSServerInfoPanel();
         m_detailsDialog = new JDialog( wizard, m_rb.getString( "WMS_Server_Info" ), true );
         m_detailsDialog.setContentPane( panel  );
         
         panel.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
               if ( WMSServerInfoPanel.CLOSE_ACTION.equals( e.getActionCommand() ) ) {
                  m_detailsDialog.setVisible( false );
               }
            }
         });
         
         m_detailsDialog.pack();

         // Normal mode loads the current server's layers now. Edit mode, set by
         // setControlsFromLayer, skips this load and locks the server choice so the edited layer
         // keeps its server.
         if ( m_editMode == false ){
            retrieveInfoFromCurrentServerInfo();
         }
         else{
            m_serversButton.setEnabled( false );
            m_serverComboBox.setEnabled( false );
         }

         m_bInitialized = true;
      }
   }

   public void setMRUValuesFromControls( AddLayerWizard wizard ) {
      // The format text must be in the hidden field before the super class saves the named
      // components.
      m_hiddenSelectedFormat.setText( m_formatsComboBox.getSelectedItem().toString() );      
      super.setMRUValuesFromControls( wizard );
   }
   
   public boolean setControlsFromProperties( AddLayerWizard wizard ) {
      // The super class restores the named fields first; its failure is passed straight back.
      if ( super.setControlsFromProperties( wizard ) == false )
         return false;
      
      String selectedFormat = m_hiddenSelectedFormat.getText();
      // Without a saved format nothing more is applied, and the server and format stay as they
      // are.
      if ( selectedFormat == null || selectedFormat.trim().length() == 0 ) {
         return true;
      }
      
      //this is the url which was saved in the property/MRU just now
      String selectedUrl = m_serverUrl.getText().trim();
      
      //find the index of the saved MRU url in the WMS_INFOS.getServerInfos()
      Iterator it = WMS_INFOS.getServerInfos().iterator();
      // The restored URL is matched by exact string; the first match becomes current and is
      // selected in the combo. With no match, the current server stays.
      while ( it.hasNext() ){
         WMSServerInfo info = (WMSServerInfo)it.next();
         if ( info.getUrl().equals( selectedUrl ) ) {
            m_currentServerInfo = info;
            m_serverComboBox.setSelectedItem( info  );
            break;
         }         
      }
      
      // The combo is not editable, so a saved format that the current list lacks leaves the
      // selection as it was.
      m_formatsComboBox.setSelectedItem( selectedFormat.trim() );
      
      return true;
   }
      
   public boolean validatePage( AddLayerWizard wizard ) {      
      int numSelected = m_tableModel.getRowCount();
      if ( numSelected == 0 ) {
         JOptionPane.showMessageDialog( this, NO_LAYER_MSG, NO_LAYER_TITLE, JOptionPane.WARNING_MESSAGE );
         return false;
      }

      // Builds the coordinate system from the chosen SRS. A name the factory cannot build becomes
      // an UnknownCoordSys that keeps the name. Any exception, including one from having no
      // projection chosen, shows the warning and keeps the user on the page.
      CoordSys coordsys = null;
      try {
         CoordSysDisplay sysDisplay = (CoordSysDisplay) m_coordsysComboBox.getSelectedItem();
         coordsys = CoordSysFactory.createCoordSys( sysDisplay.getSrsName() );
         if ( coordsys == null ) {
            coordsys = UnknownCoordSys.getInstance( sysDisplay.getSrsName()  );
         }
      }
      catch ( Exception ex ) {
         JOptionPane.showMessageDialog( this, 
               m_rb.getString( "Select_Valid_Projection" ), 
               MAPINFO_BRAND_NAME,
               JOptionPane.WARNING_MESSAGE );
         return false;

      }
     
      
      StringBuffer layerNames = new StringBuffer();
      List selectedLayerNames = new ArrayList( numSelected );
      List selectedStyleNames = new ArrayList( numSelected );
      // Rows are read from last to first, so list index 0 is the bottom table row. Example: top
      // "Roads" and bottom "Rivers" give names [rivers-name, roads-name] and titles
      // "Rivers,Roads,".
      for ( int i = numSelected -1; i> -1; --i ){         
         WMSLayer wmsLayer = ((WMSLayerTreeNode)m_tableModel.getValueAt( i, TableModelForSelectedLayers.LAYER_COLUMN )).getLayer();
         String styleName = (String) m_tableModel.getValueAt( i, TableModelForSelectedLayers.STYLE_COLUMN );            

         // the default style is passed on as null
         selectedStyleNames.add( (styleName == DEFAULT_STYLE_NAME ? null: styleName) );
         
         selectedLayerNames.add( wmsLayer.getName() );
         layerNames.append( wmsLayer.getTitle() );
         layerNames.append( "," );
      }

      // Edit mode keeps the old table name; otherwise the joined titles are used, and the
      // substring drops the final comma. With at least one row there is always a comma to drop.
      String tableName = null;
      if ( m_editMode ){
         tableName = m_tableNameForEditMode;
      }else{
         tableName = layerNames.substring( 0, layerNames.length() -1 );
      }
      String selectedFormat = (String) m_formatsComboBox.getSelectedItem();
      WMSRasterTableDescHelper tableDescHelper = 
            new WMSRasterTableDescHelper( tableName, 
                                           selectedLayerNames, 
                                           selectedStyleNames, 
                                           coordsys, 
                                           selectedFormat );

      // The data provider is built from the current server's URL.
      WMSRasterDataProviderHelper dataProviderHelper = new WMSRasterDataProviderHelper( m_currentServerInfo.getUrl() ); 
      
      // Registers both helpers with the wizard and marks the result as a raster reference that
      // requires a layer name.
      wizard.setDataProviderHelper( dataProviderHelper );
      wizard.setTableDescHelper( tableDescHelper );
      wizard.setRasterReference(true);      
      wizard.setLayerNameRequired(true);

      return true;
   }


   /**
    * This method sets the controls when edit the layer properties of the WMS Raster dialog. 
    */
   public void setControlsFromLayer(DataLayer layer) {
      // Edit mode stays on for the rest of the page's life: validatePage then reuses the old table
      // name, and finishInitializing locks the server choice.
      m_editMode=true;
      
      /**
       * When edit the layer properties, the m_currentServerInfo must be reset if it is not
       * in the WMS_INFOS.
       */ 
      WMSRasterDataProviderHelper dataProviderHelper=(WMSRasterDataProviderHelper)(layer.getDataProviderRef().getDataProviderHelper());
      // Looks up the layer's server by exact URL. An unknown URL gets a new entry named by the
      // server's title, or by an empty string if the server is unreachable; it is inserted in
      // sorted position and the file is saved.
      boolean hasSeverInfoExist=false;
      String wmsServer=dataProviderHelper.getWmsServer();
      Vector infos = WMS_INFOS.getServerInfos();
      for (int i=0;i<infos.size();i++){
         WMSServerInfo serverInfo=(WMSServerInfo)infos.elementAt(i);
         if(wmsServer.equals(serverInfo.getUrl())){
            hasSeverInfoExist=true;
            m_currentServerInfo = serverInfo;
            break;
         }
      }
      if(hasSeverInfoExist==false){
         WMSServer server = null;
         String serverTitle="";
         server = getWMSServer(wmsServer);
         if(server==null){
            showServerWarning(wmsServer);
         }else{
            serverTitle=server.getTitle();
         }
         m_currentServerInfo=new WMSServerInfo(serverTitle, wmsServer);
         
         //keep the server list sorted when adding the server
         int pos = Collections.binarySearch( infos, m_currentServerInfo, DESC_COMPARATOR  );
         // A negative binarySearch result encodes the insertion point. Example: names [Alpha,
         // Delta] and new "Beta" give -2, so pos becomes 1.
         pos = pos < 0 ? -pos - 1 : pos;
         infos.add( pos, m_currentServerInfo );
         WMS_INFOS.writeToFile();
      }
      // the combo box holds its own copy of the list, so it is refilled to show an added server
      setServerComboBox();

      
      WMSRasterTableDescHelper tableDescHelper=(WMSRasterTableDescHelper)layer.getTableDescHelper();
      m_tableNameForEditMode=tableDescHelper.getTableName();
      
      // The saved format is reselected only if the current format list contains it.
      String selectedFormat=tableDescHelper.getFormat();
      
      DefaultComboBoxModel model = (DefaultComboBoxModel) m_formatsComboBox.getModel();
      int index=model.getIndexOf(selectedFormat);
      if(index!=-1){
         m_formatsComboBox.setSelectedIndex(index);
      }
      
      StringBuffer missingLayerNames = null;

      List layerNames=tableDescHelper.getLayerNames();
      List styleNames=tableDescHelper.getStyles();

      // Nodes are looked up by name in the tree currently shown, so this server's layers must
      // already be loaded for any to be found.
      WMSLayerTreeNode rootNode = (WMSLayerTreeNode) ((DefaultTreeModel)m_tree.getModel()).getRoot();
      // layerNames and styleNames started with first selected layer
      // while the in server layers list, it is last selected on top
      for ( int i = layerNames.size() - 1; i > -1; --i ) {
         String layerName = (String) layerNames.get( i );
         // The tree has no root when the server could not be reached; every layer is then missing.
         WMSLayerTreeNode nodeToBeAdded = rootNode == null ? null: findWMSLayerTreeNode( rootNode, layerName );
         
         if ( nodeToBeAdded != null ) {
            String styleName = (String) styleNames.get( i );
            // A null saved style is restored as the DEFAULT_STYLE_NAME object, which matches the
            // reference test in validatePage. Because the loop runs backwards over lists that
            // validatePage wrote in reverse, saved [B, A] re-adds A then B, restoring the table as
            // A, B.
            styleName = ( styleName == null ) ? DEFAULT_STYLE_NAME: styleName;
            m_tableModel.addRow( nodeToBeAdded, styleName );
         }
         else {
            if ( missingLayerNames == null ) {
               missingLayerNames = new StringBuffer();
            }
            missingLayerNames.append( layerName ).append( " " );
         }
      }
      // rebuild m_coordsysDisplays, the list of coordsys in sync with the table
      constructCoordsysDisplay();
      
      // Reselects the saved projection among the shared ones. When the restored rows no longer
      // share it, indexOf gives -1 and setSelectedIndex(-1) clears the selection.
      CoordSys cs=tableDescHelper.getCoordSys();
      String srsName=getSrsName(cs);
      
      if ( srsName != null ){
        CoordSysDisplay tmpdisplay=new CoordSysDisplay(srsName);
        int pos=m_coordsysDisplays.indexOf(tmpdisplay);
        m_coordsysComboBox.setSelectedIndex(pos);
      }

      // All missing layers go into one warning, separated by spaces.
      if ( missingLayerNames != null ) {
         StringBuffer msg = new StringBuffer();
         msg.append( m_rb.getString( "Some_layers" ) )
            .append( missingLayerNames.toString() )
            .append( m_rb.getString( "can_not_be_retrieved" ) );
         JOptionPane.showMessageDialog( this, msg.toString(), MAPINFO_BRAND_NAME, JOptionPane.WARNING_MESSAGE);
      }      
   }
   
   /**
    * An UnknownCoordSys stands for a name the factory could not build, so its actual SRS name is
    * used; other systems report their own. A null result makes setControlsFromLayer skip
    * reselection.
    */
   private String getSrsName(CoordSys coordSys){
      
      String srsName=null;
      if(coordSys instanceof UnknownCoordSys){
         UnknownCoordSys uknown=(UnknownCoordSys) coordSys;
         srsName=uknown.getActualSrsName();
      }
      else{
         srsName=coordSys.getSrsName();
      }
      
      return srsName;
   }
   
   /**
    * Depth-first, parent before children, with case-insensitive names; the first match is
    * returned. Nameless grouping layers never match because equalsIgnoreCase(null) is false.
    */
   private WMSLayerTreeNode findWMSLayerTreeNode( WMSLayerTreeNode parent, String layerName ) {
      int children = parent.getChildCount();

      if ( layerName.equalsIgnoreCase( parent.getLayer().getName() ) )
         return parent;
      
      for ( int i = 0; i < children; i++ ) {
         WMSLayerTreeNode node = (WMSLayerTreeNode)parent.getChildAt( i );
         WMSLayerTreeNode foundNode = findWMSLayerTreeNode( node,  layerName );
         if ( foundNode != null )
            return foundNode;
      }
      
      return null;
   }

   
   /**
    * Create a label with the default label font.
    */
   private JLabel createLabel( String label ) {
      JLabel result = new JLabel( label );
      result.setFont( LABEL_FONT );
      return result;
   }

// ================================================================================================
// helper Classes
// ================================================================================================

   private static final class MyComboBoxModel extends AbstractListModel implements MutableComboBoxModel {
      /**
       * Backing list. The second constructor adopts the caller's list directly, so changes made
       * through this model also change that list.
       */
      private List m_objects;
      /**
       * Kept apart from the list; changes fire contentsChanged with indices -1 and -1, the
       * convention a JComboBox reads as a selection change.
       */
      private Object m_selectedObject;
      private final PageWMSRasterLayer page;
      
      public MyComboBoxModel(final PageWMSRasterLayer page) {
         super();
         this.page = page;
         m_objects = new ArrayList();
      }
   
      /**
       * Selects the first item, as DefaultComboBoxModel does; an empty list leaves nothing
       * selected.
       */
      public MyComboBoxModel( final PageWMSRasterLayer page, List objects ) {
         super();
         this.page = page;
         m_objects = objects;
         if ( getSize() > 0 ) {
            m_selectedObject = m_objects.get( 0 );
         }
      }
   
      public Object getElementAt( int index ) {
         if ( index >= 0 && index < getSize() )
            return m_objects.get( index );
         return null;
      }
   
      public int getSize() {
         return m_objects.size();
      }
   
      public void addAll( Collection list ) {
         int oldSize = getSize();
         m_objects.addAll( list );
         int newSize = getSize();
         
         // The interval holds the new indices only. Example: old size 3 and new size 5 fire
         // interval 3 to 4. When nothing is added, no event is fired.
         int start = oldSize;
         int end = newSize -1;
         
         if ( end >= start ) {
            // Selects the first item only if nothing was selected, without firing a separate
            // contents event.
            if ( m_selectedObject == null )
               m_selectedObject = m_objects.get( 0 );
            fireIntervalAdded( this, start, end );
         }
      }
      
      /**
       * Fires the insert, and then the first item added to an empty, unselected model becomes
       * selected. Example: after clear, the style editor's DEFAULT_STYLE_NAME entry becomes
       * selected here.
       */
      public void addElement( Object obj ) {
         m_objects.add( obj );
         fireIntervalAdded( this, getSize() - 1, getSize() - 1 );
         
         if ( getSize() == 1 && m_selectedObject == null && obj != null )
            setSelectedItem( obj );               
      }
   
      /**
       * Inserting never changes the selection.
       */
      public void insertElementAt( Object anObject, int index ) {
         m_objects.add( index, anObject );
         fireIntervalAdded( this, index, index );
      }
   
      public void removeElement( Object anObject ) {
         int index = m_objects.indexOf( anObject );
         if ( index != -1 )
            removeElementAt( index );
      }
   
      /**
       * Before removal, the selection moves to the next item when the first is removed, to the
       * previous item otherwise, and to null when the only item goes. Example: with [a, b, c] and
       * a selected, removing index 0 selects b.
       */
      public void removeElementAt( int index ) {
         if ( m_objects.get( index ) == m_selectedObject ) {
            if ( index == 0 ) {
               setSelectedItem( getSize() == 1 ? null: m_objects.get( index + 1 ) );
            }
            else {
               setSelectedItem( m_objects.get( index - 1 ) );
            }
         }
         m_objects.remove( index );
         fireIntervalRemoved( this, index, index );
      }
   
      /**
       * One removal event covers indices 0 to the old last index; an empty model fires nothing but
       * still drops the selection.
       */
      public void clear() {
         if ( m_objects.size() > 0 ) {
            int oldSize = m_objects.size() - 1;
            m_objects.clear();
            m_selectedObject = null;            
            fireIntervalRemoved( this, 0, oldSize );
         }
         else {
            m_selectedObject = null;
         }
      }
   
      public Object getSelectedItem() {
         return m_selectedObject;
      }
   
      /**
       * Fires only when the selection changes by equals. Example: a to a does nothing, a to b
       * fires, and null to null does nothing.
       */
      public void setSelectedItem( Object anObject ) {
         if ( ( m_selectedObject != null && !m_selectedObject.equals( anObject ) ) ||
               m_selectedObject == null && anObject != null) {
            m_selectedObject = anObject;
            fireContentsChanged( this, -1, -1 );
         }
      }
   }

   /**
    * Not static, because its texts depend on the enclosing page's m_useDescForProjection toggle;
    * instances live in m_coordsysDisplays and the projection combo.
    */
   private final class CoordSysDisplay {
      
      private String m_srsName;   
      private String m_projectionDesc;

      public CoordSysDisplay(  String srsName ) {
         // Lowercased once, so equals and retainAll treat EPSG:4326 and epsg:4326 alike;
         // validatePage passes this lowercased name to CoordSysFactory.
         m_srsName = srsName.toLowerCase();
      }
      
      public String getSrsName() {
         return m_srsName;
      }

      /**
       * Always the opposite form of toString, so the label under the combo shows what the combo
       * items do not.
       */
      public String getProjectionLabelString() {
         if ( m_useDescForProjection.isSelected()) {
            return m_srsName;
         }
         else {
            return getProjectionDesc();
         }
      }

      /**
       * Text shown for each item in the projection combo.
       */
      public String toString() {
         if ( m_useDescForProjection.isSelected() ) {
            return getProjectionDesc();
         }
         else {
            return m_srsName;
         }
      }
      
      /**
       * Equality uses only the lowercased SRS; the cached description plays no part.
       */
      public boolean equals( Object obj ) {
         if ( obj == null || obj instanceof CoordSysDisplay == false )
            return false;
         
         CoordSysDisplay sysDisplay = (CoordSysDisplay) obj;
         return m_srsName.equals( sysDisplay.m_srsName );
      }
      
      /**
       * Computed on first use and then cached. When the factory returns null, the text is built
       * from an UnknownCoordSys and prefixed with the localized "Unsupported_Projection" and " -
       * ". If an exception is thrown, the description stays null and is computed again on the next
       * call.
       */
      private String getProjectionDesc() {
         if ( m_projectionDesc != null ) {
            return m_projectionDesc;
         }

         boolean isSupported = true;
         try {
            CoordSys coordsys = CoordSysFactory.createCoordSys(m_srsName);
            if ( coordsys == null  ) {
               coordsys = UnknownCoordSys.getInstance( m_srsName );
               isSupported = false;
            }

            m_projectionDesc = MIPrjFileFactory.createMIPrjFile( true ).getCoordSysName( coordsys );

         }
         catch (Exception ex) {
            // should not go here.
            // if go here, this CoordSysDisplay is meaningless, 
            // it should be removed so that we avoid all boundrary cases here.  
         }

         if ( isSupported == false )
            m_projectionDesc = m_rb.getString( "Unsupported_Projection" ) + " - " + m_projectionDesc;
         
         return m_projectionDesc;
      }
   }

   /**
    * A single combo is reused for every row and rebuilt from the row's layer styles each time
    * editing starts.
    */
   static final class CellEditorForStyleColumn extends AbstractCellEditor 
      implements TableCellEditor {

      private JComboBox m_box;
      /**
       * Package-visible flag, held false while the box is refilled and reselected and true
       * otherwise; the attached listeners receive this editor.
       */
      boolean m_enableFireEvent;
      private final PageWMSRasterLayer page;
      
      public CellEditorForStyleColumn(PageWMSRasterLayer page) {
         this.page = page;
         
         m_enableFireEvent = true;
         m_box = new JComboBox( new MyComboBoxModel( page ) );
         m_box.addActionListener( new StyleColumnActionListener( this ) );
         
         m_box.addPopupMenuListener( new StyleColumnPopupMenuListener( this ) );
      }
      
      /**
       * The chosen style string, which the table stores through setValueAt when editing stops.
       */
      public Object getCellEditorValue() {
         return m_box.getSelectedItem();
      }

      // re-declared so that the package's listener classes can call it
      protected void fireEditingStopped() {
         super.fireEditingStopped();
      }

      /**
       * Selects the default when value is the DEFAULT_STYLE_NAME object, otherwise the first
       * case-insensitive style match shifted by one, otherwise the default. Example: styles [a, b]
       * and value "B" select index 2.
       */
      public Component getTableCellEditorComponent( JTable table, Object value,
            boolean isSelected, 
            int row, int column ) {
         
         // This editor is only attached to STYLE_COLUMN.
         if ( column != TableModelForSelectedLayers.STYLE_COLUMN )
            return null;
         
         m_enableFireEvent = false;
         
         MyComboBoxModel model = (MyComboBoxModel) m_box.getModel();
         model.clear();
         
         boolean isFound = false;
         int selectedIndex = -1;
         
         // make default always the head of the combo box
         model.addElement( DEFAULT_STYLE_NAME );
         if ( value == DEFAULT_STYLE_NAME ) {
            isFound = true;
            selectedIndex = 0;
         }
         
         WMSLayerTreeNode node = (WMSLayerTreeNode) table.getModel().getValueAt( row, TableModelForSelectedLayers.LAYER_COLUMN );
         WMSLayer layer = node.getLayer();
         List layerStyles = layer.getStyles();
         
         List styleNames = new ArrayList( layerStyles.size() );
         for ( int i = 0; i < layerStyles.size(); i++ ) {
            WMSLayerStyle wmsLayerStyle = (WMSLayerStyle) layerStyles.get( i );
            String styleName = wmsLayerStyle.getName();
            styleNames.add( styleName );
            if ( isFound == false && styleName.equalsIgnoreCase( (String) value ) ) {
               isFound = true;
               // shifted by one for the default entry at the head
               selectedIndex = i + 1;
            }
         }
         model.addAll( styleNames );
         
         int index = 0;
         if ( isFound == true )
         {
            index = selectedIndex;
         }

         m_box.setSelectedIndex( index );
         m_enableFireEvent = true;
               
         return m_box;
      }
      
   }

   /**
    * Rows are two parallel lists, with the layer node and style of row i at index i; every
    * mutation changes both lists so that their lengths stay equal.
    */
   private static final class TableModelForSelectedLayers extends AbstractTableModel {
      public static final int LAYER_COLUMN = 0;
      public static final int STYLE_COLUMN = 1; 

      private List m_layers;
      private List m_styles;
      
      private String m_layerColumnName;
      private String m_styleColumnName;
      private final PageWMSRasterLayer page;
      
      public TableModelForSelectedLayers(final PageWMSRasterLayer page) {
         super();
         this.page = page;
         m_layers = new ArrayList();
         m_styles = new ArrayList();
         
         m_layerColumnName = m_rb.getString( "Layer_Column_Name" );
         m_styleColumnName = m_rb.getString( "Style_Column_Name" );
      }

      public int getColumnCount() {
         return 2;
      }
      
      public int getRowCount() {
         // keeps the page's layer-selected flag in sync with the table contents
         page.isLayerSelected = m_layers.size() > 0;
         return m_layers.size();
      }
      
      public String getColumnName( int column ) {
         switch ( column ) {
            case LAYER_COLUMN:
               return m_layerColumnName;
            case STYLE_COLUMN:
               return m_styleColumnName;
         }
         throw new UnsupportedOperationException();
      }

      public Object getValueAt( int rowIndex, int columnIndex ) {
         switch ( columnIndex ) {
            case LAYER_COLUMN:
               return m_layers.get( rowIndex );
            case STYLE_COLUMN:
               return m_styles.get( rowIndex );
         }
         throw new UnsupportedOperationException();
      }
      
      public boolean isCellEditable( int rowIndex, int columnIndex ) {
         switch ( columnIndex ) {
            case LAYER_COLUMN:
               return false;
            case STYLE_COLUMN:
               return true;
         }
         throw new UnsupportedOperationException();
      }
      
      /**
       * Only the style column is writable, which matches isCellEditable.
       */
      public void setValueAt( Object aValue, int rowIndex, int columnIndex ) {
         switch ( columnIndex ) {
            case LAYER_COLUMN:
               throw new UnsupportedOperationException();
            case STYLE_COLUMN:
               m_styles.set( rowIndex, aValue );
               fireTableCellUpdated( rowIndex, columnIndex );
               return;
         }
         throw new UnsupportedOperationException();
      }
      
      public void addRow( WMSLayerTreeNode layer ) {
         addRow( layer, DEFAULT_STYLE_NAME );
      }
      
      /**
       * Appends at the end and fires an insert for that row; the getRowCount call here also
       * refreshes isLayerSelected.
       */
      public void addRow( WMSLayerTreeNode layer, String style ) {
         m_layers.add( layer );
         m_styles.add( style );
         int row = getRowCount() - 1;
         super.fireTableRowsInserted( row, row );
      }
      
      public void remove( int row ) {
         assertRange( row );
         m_layers.remove( row );
         m_styles.remove( row );
         super.fireTableRowsDeleted( row, row );
      }
      
      /**
       * Swaps the row with the one above it in both lists and fires an update over the two rows.
       * Example: row 3 moves to 2 and rows 2 to 3 are updated; row 0 is returned unchanged.
       */
      public int moveUp( int row ) {
         assertRange( row );
         
         if ( row == 0 )
            return row;
         
         int newRow = row - 1;
         
         Object element = m_layers.remove( row );
         m_layers.add( newRow, element );
         
         element = m_styles.remove( row );
         m_styles.add( newRow, element );
         
         super.fireTableRowsUpdated( newRow, row );
         
         return newRow;
      }

      /**
       * The mirror of moveUp: the last row is returned unchanged, otherwise the row moves to row +
       * 1.
       */
      public int moveDown( int row ) {
         assertRange( row );
         
         if ( row == getRowCount() - 1 ) {
            return row;
         }
         
         int newRow = row + 1;
         
         Object element = m_layers.remove( row );
         m_layers.add( newRow, element );
         
         element = m_styles.remove( row );
         m_styles.add( newRow, element );
         
         super.fireTableRowsUpdated( row, newRow );

         return newRow;
      }
      
      /**
       * Rejects indices outside 0 to rowCount - 1, using the same message form as java.util lists.
       */
      private void assertRange( int index ) {         
         if ( index >= getRowCount() || index < 0 ) {
            throw new IndexOutOfBoundsException( "Index: " + index + ", Size: " + getRowCount() );
         }
      }
      
      /**
       * One delete event covers every old row; an empty table fires nothing.
       */
      public void clear() {
         if ( getRowCount() != 0 ) {
            int lastRow = getRowCount() - 1;
            m_layers.clear();
            m_styles.clear();
            super.fireTableRowsDeleted( 0, lastRow );            
         }
      }
   }
   

   /**
    * The node's user object is the WMS layer, and toString gives the title that the tree displays.
    */
   private static final class WMSLayerTreeNode extends DefaultMutableTreeNode {
      private WMSLayer m_lyr;
      private final PageWMSRasterLayer page;
      
      public WMSLayerTreeNode( PageWMSRasterLayer page, WMSLayer layer ) {
         super( layer );
         this.page = page;
         m_lyr = layer;
      }
   
      public String toString() {
         return m_lyr.getTitle();
      }
      
      public WMSLayer getLayer() {
         return m_lyr;
      }
   }

   private static final class DescriptionComparator implements Comparator {

      /**
       * Orders servers by name, ignoring case; the same object compares as 0, and a null argument
       * otherwise throws.
       */
      public int compare( Object o1, Object o2 ) {
         if ( o1 == o2 )
            return 0;
         
         if ( o1 == null || o2 == null ) {
            throw new UnsupportedOperationException( "can not be null." );
         }

         WMSServerInfo wmsServerInfo1 = (WMSServerInfo) o1;
         WMSServerInfo wmsServerInfo2 = (WMSServerInfo) o2;
         
         return String.CASE_INSENSITIVE_ORDER.compare( wmsServerInfo1.getName(),  
                                                       wmsServerInfo2.getName() );
      }
   }
}
