package com.zalberio.beans.addlayer.wms;

import com.zalberio.util.VMInfo;
import com.zalberio.xmlprot.XMLUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Factory to create IWMSServerInfos instance.
 */
public class WMSServerInfosFactory {

	/**
	 * The document is used as given; its server nodes are detached from its root.
	 */
	public IWMSServerInfos createWMSServerInfos(final Document doc) {
		return new ServerInfosXML(doc);
	}
	
	public static void saveWMSServerInfos(final IWMSServerInfos wmsServerInfos) {
		((ServerInfosXML)wmsServerInfos).writeToFile();
	}

	/**
	 * Keeps server entries as detached elements in a list that tracks the default server.
	 */
	private static class ServerInfosXML implements IWMSServerInfos {
		public static final String MI_WMS_SERVER = "Server" ;
		public static final String MI_WMS_URL = "HTTP" ;
		public static final String MI_WMS_DESC = "Description";
		public static final String MI_WMS_DEFAULT = "Default" ;
		private static final String WMS_SERVER_FILE_NAME = "MIWMSServers.xml";
		private static final ResourceBundle m_rb  = ResourceBundle.getBundle("com.zalberio.beans.addlayer.WMSAddLayerWizardStrings");
	
		private MyList m_list;
		private Document m_doc ;
		private Element m_root ;
		private IWMSServerInfo m_defaultServer ;
	
		/**
		 * Constructor of serverInfoXML.
		 */
		public ServerInfosXML(final Document doc)  {
			m_doc = doc;
			init(m_doc);
		}
	
		/**
		 * The list starts with the servers of the cloned document, and copies of the source
		 * entries are appended after them.
		 */
		private ServerInfosXML(final ServerInfosXML copyFrom) {
			init((Document)copyFrom.m_doc.clone()) ;
			final Iterator it = copyFrom.getServerInfos().iterator() ;
			while(it.hasNext()) {
				final ServerInfo si = new ServerInfo((ServerInfo)it.next()) ;
				m_list.add(si);
			}
		}
		
		/**
		 * Adding through MyList.add makes the first server marked as default the default.
		 */
		private void init(final Document doc) {
			m_doc = doc ;
			m_root = m_doc.getRootElement();
			final List children = m_root.getChildren(MI_WMS_SERVER) ;
			m_list = new MyList(children.size()) ;
			Iterator it ;
			Element elem ;
			IWMSServerInfo si ;
			for(it=children.iterator(); it.hasNext();) {
				elem = (Element)it.next() ;
				si = new ServerInfo(elem) ;
				m_list.add(si) ;
			}
			// Detaching leaves the root without Server children, so later re-attaching cannot add
			// them twice.
			detachFromRoot() ;
		}
		
		private void detachFromRoot() {
			final int size = m_list.size() ;
			ServerInfo si ;
			for(int i=0; i<size; i++) {
				si = (ServerInfo)m_list.get(i) ;
				si.getServerNode().detach() ;
			}
		}
		
		private void attachToRoot() {
			ServerInfo si ;
			Iterator it ;
			for(it=m_list.iterator(); it.hasNext();) {
				si = (ServerInfo)it.next() ;
				m_root.addContent(si.getServerNode()) ;
			}
		}

		/**
		 * Writes the list back to MIWMSServers.xml, as WMSServerInfoXML.writeToFile does.
		 */
		private void writeToFile() {
			if(VMInfo.isInsideApplet())
				return;
			attachToRoot();
			try {
				final FileOutputStream fw = new FileOutputStream(new URI(getClass().getResource("/" + WMS_SERVER_FILE_NAME).getFile()).getPath());
				try {
					XMLUtils.output(m_doc, fw, "UTF-8");
				} finally {
					fw.close();
				}
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(null, m_rb.getString("Can_not_write_MIWMSServers_XML"), null, JOptionPane.WARNING_MESSAGE);
			} catch (URISyntaxException ex) {
				JOptionPane.showMessageDialog(null, m_rb.getString("Can_not_write_MIWMSServers_XML"), null, JOptionPane.WARNING_MESSAGE);
			}
			detachFromRoot();
		}
		
		/* (non-Javadoc)
		 * @see com.zalberio.beans.addlayer.wms.IWMSServerInfos#getServerInfos()
		 */
		public List getServerInfos() {
			return m_list ;
		}
		
		public IWMSServerInfos getCopy()
		{
			return new ServerInfosXML(this);
		}
		
		/**
		 * get the default server.
		 * @return the default server.
		 */
		public IWMSServerInfo getDefaultServer() {
			return m_list.getDefaultServer();
		}

		/**
		 * set the default server.
		 * @param defaultServer the default server.
		 */
		public void setDefaultServer(final IWMSServerInfo defaultServer) {
			m_list.setDefaultServer(defaultServer) ;
		}

		/**
		 * Set the default server.
		 * @param index the index of the default server.
		 */
		public void setDefaultServer(final int index) {
			m_list.setDefaultServer(index) ;
		}
		
		/**
		 * Wraps an ArrayList and keeps track of which entry is the default. Only add, clear and
		 * remove change that tracking.
		 */
		private final class MyList implements List {
			private List m_servers;
			private IWMSServerInfo m_defaultServer = null;
			
			public MyList() {
				super() ;
				m_servers = new ArrayList() ;
			}
			
			public MyList(final int capacity) {
				super() ;
				m_servers = new ArrayList(capacity) ;
			}
			
			/**
			 * Sets the default server.
			 * @param defaultServer the default server.
			 * @pre the default server should be in the list.
			 */
			public void setDefaultServer(final IWMSServerInfo defaultServer) {
				// Setting the same server again does nothing.
				if(m_defaultServer == defaultServer) {
				} else {
					if(defaultServer != null) {
						// A server that is not in the list throws, and the current default is left
						// unchanged.
						if(m_servers.indexOf(defaultServer) == -1) {
							throw new UnsupportedOperationException("defaultServer is not in the server list.");
						}
					}
					// The old default's marker is removed before the new one is marked, so the
					// markers stay in step with the tracked default.
					if(m_defaultServer != null) {
						m_defaultServer.setDefaultServer(false) ;
					}
					m_defaultServer = defaultServer ;
					if(m_defaultServer != null) {
						m_defaultServer.setDefaultServer(true) ;
					}
				}
			}
			
			/**
			 * Sets the default server by its position.
			 * @param defaultServerIndex default server index.
			 * @pre, defaultServerIndex should be valid.
			 */
			public void setDefaultServer(final int defaultServerIndex) {
				// A bad index throws IndexOutOfBoundsException from the ArrayList.
				setDefaultServer((IWMSServerInfo)m_servers.get(defaultServerIndex)) ;
			}
			
			/**
			 * get the default server.
			 * @return the default server.
			 */
			public IWMSServerInfo getDefaultServer() {
				return m_defaultServer ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#add(int, java.lang.Object)
			 */
			public void add(int index, Object element) {
				// Only non-null IWMSServerInfo entries are accepted.
				if(element == null) {
					throw new NullPointerException() ;
				} else if(!(element instanceof IWMSServerInfo)) {
					throw new RuntimeException("wrong type.") ;
				}
				m_servers.add(index, element) ;
				// An existing default is kept. A later entry that is also marked as default does
				// not replace it.
				if(m_defaultServer == null) {
					if(((IWMSServerInfo)element).isDefaultServer()) {
						m_defaultServer = (IWMSServerInfo)element ;
					}
				}
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#add(java.lang.Object)
			 */
			public boolean add(Object o) {
				add(size(), o) ;
				// List.add must report a change, and this one always adds or throws.
				return true; // because it must be true unless an exception occurs.
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#addAll(java.util.Collection)
			 */
			public boolean addAll(Collection c) {
				// Goes straight to the backing list, so these entries are not type-checked and are
				// never picked as the default.
				return m_servers.addAll(size(), c) ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#addAll(int, java.util.Collection)
			 */
			public boolean addAll(int index, Collection c) {
				return m_servers.addAll(index, c) ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#clear()
			 */
			public void clear() {
				m_servers.clear() ;
				// After clearing, no default remains.
				m_defaultServer = null; 
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#contains(java.lang.Object)
			 */
			public boolean contains(Object o) {
				return m_servers.contains(o) ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#containsAll(java.util.Collection)
			 */
			public boolean containsAll(Collection c) {
				return m_servers.containsAll(c);
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#get(int)
			 */
			public Object get(int index) {
				return m_servers.get(index) ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#indexOf(java.lang.Object)
			 */
			public int indexOf(Object o) {
				return m_servers.indexOf(o) ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#isEmpty()
			 */
			public boolean isEmpty() {
				return m_servers.isEmpty() ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#iterator()
			 */
			public Iterator iterator() {
				return m_servers.iterator() ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#lastIndexOf(java.lang.Object)
			 */
			public int lastIndexOf(Object o) {
				return m_servers.lastIndexOf(o);
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#listIterator()
			 */
			public ListIterator listIterator() {
				return m_servers.listIterator() ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#listIterator(int)
			 */
			public ListIterator listIterator(int index) {
				return m_servers.listIterator(index) ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#remove(int)
			 */
			public Object remove(int index) {
				// Removing the default entry leaves no default.
				final Object removed = m_servers.remove(index) ;
				if(removed == m_defaultServer) {
					m_defaultServer = null ;
				}
				return removed ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#remove(java.lang.Object)
			 */
			public boolean remove(Object o) {
				if(o == m_defaultServer) {
					m_defaultServer = null ;
				}
				return m_servers.remove(o) ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#removeAll(java.util.Collection)
			 */
			public boolean removeAll(Collection c) {
				return m_servers.removeAll(c) ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#retainAll(java.util.Collection)
			 */
			public boolean retainAll(Collection c) {
				return m_servers.retainAll(c) ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#set(int, java.lang.Object)
			 */
			public Object set(int index, Object element) {
				// Replacement skips the type checks and default tracking done in add.
				return m_servers.set(index, element) ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#size()
			 */
			public int size() {
				return m_servers.size() ;
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#subList(int, int)
			 */
			public List subList(int fromIndex, int toIndex) {
				// The sublist is a view of the backing list, so changes to it bypass MyList.
				return m_servers.subList(fromIndex, toIndex);
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#toArray()
			 */
			public Object[] toArray() {
				return m_servers.toArray();
			}
	
			/* (non-Javadoc)
			 * @see java.util.List#toArray(java.lang.Object[])
			 */
			public Object[] toArray(Object[] a) {
				return m_servers.toArray(a) ;
			}
		}
	
		/**
		 * Same element layout and rules as WMSServerInfo, reached through the interface.
		 */
		private final class ServerInfo implements IWMSServerInfo {
			private Element m_serverNode ;
	
			private ServerInfo(final Element serverNode) {
				// Holds the given element itself; it is not cloned.
				m_serverNode = serverNode ;
			}
	
			/**
			 * Constructor of serverInfo.
			 * @param name name of the server.
			 * @param url url of the server.
			 */
			private ServerInfo(final String name, final String url) {
				// Null becomes empty text so that setName and setUrl always find their child
				// element.
				final String sName = (name == null) ? "" : name ;
				final String sUrl = (url == null) ? "" : url ;
				final Element serverElem = new Element(ServerInfosXML.MI_WMS_SERVER);
				final Element nameElem = new Element(ServerInfosXML.MI_WMS_DESC) ;
				nameElem.setText(sName) ;
				final Element urlElem = new Element(ServerInfosXML.MI_WMS_URL) ;
				urlElem.setText(sUrl) ;
				serverElem.addContent(nameElem) ;
				serverElem.addContent(urlElem) ;
				m_serverNode = serverElem ;
			}
	
			private ServerInfo(final ServerInfo copyFrom) {
				// Deep clone, so the copy and the source can be edited separately.
				m_serverNode = (Element)copyFrom.getServerNode().clone() ;
			}
	
			/* (non-Javadoc)
			 * @see com.zalberio.beans.addlayer.wms.IWMSServerInfo#getName()
			 */
			public String getName() {
				return m_serverNode.getChildText(MI_WMS_DESC) ;
			}
			
			/* (non-Javadoc)
			 * @see com.zalberio.beans.addlayer.wms.IWMSServerInfo#setName(java.lang.String)
			 */
			public void setName(final String name) {
				m_serverNode.getChild(MI_WMS_DESC).setText(name) ;
			}
			
			/* (non-Javadoc)
			 * @see com.zalberio.beans.addlayer.wms.IWMSServerInfo#getUrl()
			 */
			public String getUrl() {
				return m_serverNode.getChildText(MI_WMS_URL) ;
			}
			
			/* (non-Javadoc)
			 * @see com.zalberio.beans.addlayer.wms.IWMSServerInfo#setUrl(java.lang.String)
			 */
			public void setUrl(final String url) {
				m_serverNode.getChild(MI_WMS_URL).setText(url) ;
			}
			
			/* (non-Javadoc)
			 * @see com.zalberio.beans.addlayer.wms.IWMSServerInfo#isDefaultServer()
			 */
			public boolean isDefaultServer() {
				// The Default child element is the only marker of the default server.
				return m_serverNode.getChild(MI_WMS_DEFAULT) != null ;
			}
			
			/* (non-Javadoc)
			 * @see com.zalberio.beans.addlayer.wms.IWMSServerInfo#setDefaultServer(boolean)
			 */
			public void setDefaultServer(final boolean isDefaultServer) {
				if(isDefaultServer) {
					if(!isDefaultServer()) {
						m_serverNode.addContent(new Element(MI_WMS_DEFAULT)) ;
					}
				} else {
					if(isDefaultServer()) {
						m_serverNode.removeChild(MI_WMS_DEFAULT) ;
					}
				}
			}
			
			/**
			 * Get the JDOM element contains the information for this server.
			 * @return JDOM element contains the information for this server.
			 */
			public Element getServerNode() {
				return m_serverNode ;
			}
			
			public String toString() {
				return getName() ;
			}
			
			public IWMSServerInfo getCopy(){
				return new ServerInfo(this);
			}
		}
	
	
	
		/* (non-Javadoc)
		 * @see com.zalberio.beans.addlayer.wms.IWMSServerInfos#createServerInfo(java.lang.String, java.lang.String)
		 */
		public IWMSServerInfo createServerInfo(String description, String url) {
			// The new entry belongs to no list; the caller has to add it.
			return new ServerInfo(description, url) ;
		}
	}
}
