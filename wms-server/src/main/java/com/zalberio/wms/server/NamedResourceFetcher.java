package com.zalberio.wms.server;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceContext;
import com.zalberio.jndi.namedres.NamedResourceContextFactory;

import java.util.ArrayList;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class NamedResourceFetcher {

	private static final String RESOURCE_TYPE_LAYER = "MapDefinitionLayer";
	private static final String RESOURCE_TYPE_STYLE = "Style";
	private static final String RESOURCE_TYPE_MAP = "MapDefinition";
	
	private final List m_layerList = new ArrayList();
	private final List m_styleList = new ArrayList();
	private final List m_mapList = new ArrayList();

	/**
	 * Build the layer name list. This list holds the names of the MapXtreme
	 * Session layers. They are used in determining which layers to render for
	 * the given layer names in the GetMap request.
	 */
	public NamedResourceFetcher(String url) throws NamingException {
		this(url, true);
	}

	public NamedResourceFetcher(String url, boolean cache)
			throws NamingException {
		Context ctx = NamedResourceContextFactory.createInitialContext(url,
				cache);
		buildList(ctx);
	}

	public List getNamedLayers() {
		return m_layerList;
	}

	public List getNamedStyles() {
		return m_styleList;
	}

	public List getNamedMaps() {
		return m_mapList;
	}

	/**
	 * Builds the layer list by walking the MapXtreme named session tree.
	 **/
	private void buildList(Context context) throws NamingException {
		NamingEnumeration namingEnum = context.listBindings("");

		while (namingEnum.hasMore()) {
			Object o = ((Binding) namingEnum.next()).getObject();

			if (o instanceof NamedResourceContext) {
				// This is a folder, recursively process its children
				Context subFolder = (Context) o;
				buildList(subFolder);
			} else if (o instanceof NamedResource) {
				// This is a leaf, add its full name to the
				// list matching its type
				NamedResource namedResource = (NamedResource) o;
				String type = namedResource.getType();
				if (type.equals(RESOURCE_TYPE_LAYER))
					m_layerList.add(namedResource.getFullName());
				else if (type.equals(RESOURCE_TYPE_STYLE))
					m_styleList.add(namedResource.getFullName());
				else if (type.equals(RESOURCE_TYPE_MAP))
					m_mapList.add(namedResource.getFullName());
			} else {
				throw new IllegalStateException("Illegal binding ("
						+ o.getClass().getName() + ") in " + context);
			}
		}
	}

}
