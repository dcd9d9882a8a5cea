// Stand-in for the mapping engine's AnalysisLayer: a data layer marked analysis="true" in its
// named resource. The stand-in draws it like a feature layer, but it is not searched or restyled.
package com.zalberio.mapj;

import com.zalberio.graphics.Rendition;

import org.jdom.Element;

public class AnalysisLayer extends DataLayer
{
    AnalysisLayer(MapJ map, String name, Element connection, Element query, Rendition rendition) throws Exception
    {
        super(map, name, connection, query, rendition);
    }
}
