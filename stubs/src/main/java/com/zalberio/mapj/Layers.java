// Stand-in for the mapping engine's Layers: the layers of a MapJ, the top one first. A layer is
// added from a MapDefinitionLayer named resource; see DataLayer.
package com.zalberio.mapj;

import com.zalberio.graphics.Rendition;
import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceContextFactory;

import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;

import org.jdom.Element;

public class Layers
{
    private static final String RESOURCE_TYPE_LAYER = "MapDefinitionLayer";

    private MapJ m_map;
    private List m_layers = new ArrayList();

    Layers(MapJ map)
    {
        m_map = map;
    }

    /**
     * Reads the named layer and adds it below the layers already added.
     *
     * @param context the context to look the name up in, or null for the one of providerURL
     * @return an AnalysisLayer when the resource has analysis="true", else a FeatureLayer
     * @throws NameNotFoundException if no layer of that name is defined
     */
    public AbstractLayer addNamedLayer(String providerURL, Context context, String namedLayerPath) throws Exception
    {
        if (context == null)
            context = NamedResourceContextFactory.createInitialContext(providerURL);
        Object found = context.lookup(namedLayerPath);
        if (!(found instanceof NamedResource) || !RESOURCE_TYPE_LAYER.equals(((NamedResource) found).getType()))
            throw new NameNotFoundException("No named layer " + namedLayerPath);
        NamedResource resource = (NamedResource) found;
        Element definition = resource.getDefinition();
        Element connection = (Element) definition.getChild("Connection").clone();
        // handlers that read files take relative names from the resource's folder
        connection.setAttribute("base", resource.getFile().getParentFile().toURI().toString());
        Element query = definition.getChild("Query");
        Rendition rendition = new Rendition(definition);
        DataLayer layer;
        if ("true".equals(definition.getAttributeValue("analysis")))
            layer = new AnalysisLayer(m_map, namedLayerPath, connection, query, rendition);
        else
            layer = new FeatureLayer(m_map, namedLayerPath, connection, query, rendition);
        m_layers.add(layer);
        return layer;
    }

    public int size()
    {
        return m_layers.size();
    }

    /**
     * The layer at the index, 0 being the top one.
     */
    public AbstractLayer get(int index)
    {
        return (AbstractLayer) m_layers.get(index);
    }
}
