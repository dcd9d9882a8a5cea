// Stand-in for the mapping engine's FeatureLayer: a data layer whose features can be searched
// and whose colours an OverrideTheme in its theme list replaces.
package com.zalberio.mapj;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.graphics.Rendition;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.util.DoublePoint;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class FeatureLayer extends DataLayer
{
    private List m_themeList = new ArrayList();

    FeatureLayer(MapJ map, String name, Element connection, Element query, Rendition rendition) throws Exception
    {
        super(map, name, connection, query, rendition);
    }

    public List getThemeList()
    {
        return m_themeList;
    }

    /**
     * The features at the point, which is in the map's numeric coordinate system.
     */
    public FeatureSet searchAtPoint(List columnNames, DoublePoint point, QueryParams params) throws Exception
    {
        CoordSys coordSys = getMap().getNumericCoordSys();
        return getDataProvider().queryAtPoint(getTableDescHelper(), (String[]) columnNames.toArray(new String[columnNames.size()]),
            coordSys, point, coordSys, params);
    }

    /**
     * The colours of the last OverrideTheme, else the layer's own.
     */
    public Rendition getRendition()
    {
        for (int i = m_themeList.size() - 1; i >= 0; i--)
        {
            if (m_themeList.get(i) instanceof OverrideTheme)
                return ((OverrideTheme) m_themeList.get(i)).getRendition();
        }
        return super.getRendition();
    }
}
