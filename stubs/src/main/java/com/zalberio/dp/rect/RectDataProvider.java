// The engine stand-in's own data provider (no engine class of this name): a table of rectangle
// features with attributes, read from a small text file (UTF-8). Blank lines and lines starting
// with '#' are skipped. The first other line names the columns, "xmin,ymin,xmax,ymax,NAME,...";
// each further line is a rectangle in the table's coordinate system followed by its attribute
// values, all separated by commas (values hold no comma). It is also the helper its layer handler
// writes the connection from.
package com.zalberio.dp.rect;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RectDataProvider implements DataProvider, DataProviderHelper
{
    private static final int GEOMETRY_COLUMNS = 4;

    private URL m_url;
    private TableInfo m_tableInfo;
    private List m_rects;
    private List m_rows;

    public RectDataProvider(URL url)
    {
        m_url = url;
    }

    public URL getURL()
    {
        return m_url;
    }

    public void dispose()
    {
    }

    public TableInfo getTableInfo(TableDescHelper tdHelper) throws Exception
    {
        return load(tdHelper);
    }

    /**
     * The features that meet rect, which is in filterCoordSys, with their geometry in it.
     */
    public FeatureSet queryInRect(TableDescHelper tdHelper, String[] columns, CoordSys filterCoordSys,
            DoubleRect rect, QueryParams params) throws Exception
    {
        DoubleRect tableRect = new DoubleRect();
        new CoordTransform(filterCoordSys, tdHelper.getCoordSys()).forward(rect, tableRect);
        return query(tdHelper, columns, filterCoordSys, tableRect, params);
    }

    /**
     * The features that hold the point, with their geometry in filterCoordSys.
     */
    public FeatureSet queryAtPoint(TableDescHelper tdHelper, String[] columns, CoordSys filterCoordSys,
            DoublePoint point, CoordSys pointCoordSys, QueryParams params) throws Exception
    {
        DoublePoint p = new DoublePoint(point.x, point.y);
        new CoordTransform(pointCoordSys, tdHelper.getCoordSys()).forward(p);
        return query(tdHelper, columns, filterCoordSys, new DoubleRect(p.x, p.y, p.x, p.y), params);
    }

    private FeatureSet query(TableDescHelper tdHelper, String[] columns, CoordSys filterCoordSys,
            DoubleRect tableRect, QueryParams params) throws Exception
    {
        TableInfo tableInfo = load(tdHelper);
        int[] indexes = new int[columns == null ? tableInfo.getColumnCount() : columns.length];
        for (int i = 0; i < indexes.length; i++)
        {
            indexes[i] = columns == null ? i : tableInfo.getColumnIndex(columns[i]);
            if (indexes[i] < 0)
                throw new IllegalArgumentException("No column " + columns[i] + " in " + tableInfo.getName());
        }
        CoordTransform toFilter = new CoordTransform(tdHelper.getCoordSys(), filterCoordSys);
        final List features = new ArrayList();
        for (int i = 0; i < m_rects.size(); i++)
        {
            DoubleRect r = (DoubleRect) m_rects.get(i);
            if (r.xmin > tableRect.xmax || r.xmax < tableRect.xmin || r.ymin > tableRect.ymax || r.ymax < tableRect.ymin)
                continue;
            Geometry geometry = null;
            if (params == null || params.getGeometry())
            {
                geometry = new Geometry(new DoubleRect());
                toFilter.forward(r, geometry.getBounds());
            }
            List attributes = new ArrayList();
            for (int j = 0; j < indexes.length; j++)
            {
                attributes.add(new Attribute(((String[]) m_rows.get(i))[GEOMETRY_COLUMNS + indexes[j]]));
            }
            features.add(new FeatureImpl(geometry, attributes, null, null, null, null));
        }
        return new FeatureSet()
        {
            private Iterator m_features = features.iterator();

            public Feature getNextFeature()
            {
                return m_features.hasNext() ? (Feature) m_features.next() : null;
            }

            public void dispose()
            {
            }
        };
    }

    private synchronized TableInfo load(TableDescHelper tdHelper) throws Exception
    {
        if (m_tableInfo == null)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(m_url.openStream(), "UTF-8"));
            String[] columns = null;
            List rects = new ArrayList();
            List rows = new ArrayList();
            DoubleRect bounds = null;
            try
            {
                for (String line; (line = in.readLine()) != null;)
                {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#"))
                        continue;
                    String[] values = line.split(",", -1);
                    for (int i = 0; i < values.length; i++)
                    {
                        values[i] = values[i].trim();
                    }
                    if (columns == null)
                    {
                        columns = (String[]) Arrays.copyOfRange(values, GEOMETRY_COLUMNS, values.length);
                        continue;
                    }
                    if (values.length != GEOMETRY_COLUMNS + columns.length)
                        throw new IllegalArgumentException("Expected " + (GEOMETRY_COLUMNS + columns.length) + " values in " + m_url + ": " + line);
                    DoubleRect r = new DoubleRect(Double.parseDouble(values[0]), Double.parseDouble(values[1]),
                        Double.parseDouble(values[2]), Double.parseDouble(values[3]));
                    if (bounds == null)
                        bounds = new DoubleRect(r);
                    else
                        bounds.union(r);
                    rects.add(r);
                    rows.add(values);
                }
            }
            finally
            {
                in.close();
            }
            if (columns == null)
                throw new IllegalArgumentException("No column line in " + m_url);
            int[] types = new int[columns.length];
            Arrays.fill(types, Types.VARCHAR);
            m_rects = rects;
            m_rows = rows;
            m_tableInfo = new TableInfoImpl(tdHelper.getTableName(), tdHelper.getCoordSys(), columns, types, false, bounds);
        }
        return m_tableInfo;
    }
}
