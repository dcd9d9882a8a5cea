// Stand-in for the mapping engine's MapJ: a map's coordinate systems, bounds, device size and
// layers, with only the members the WMS code and the stand-in use.
package com.zalberio.mapj;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;

public class MapJ
{
    private CoordSys m_displayCoordSys = CoordSys.longLatWGS84;
    private CoordSys m_numericCoordSys = CoordSys.longLatWGS84;
    private DoubleRect m_deviceBounds;
    private DoubleRect m_bounds;
    private Layers m_layers = new Layers(this);

    public void setDisplayCoordSys(CoordSys coordSys)
    {
        m_displayCoordSys = coordSys;
    }

    public CoordSys getDisplayCoordSys()
    {
        return m_displayCoordSys;
    }

    /**
     * The system of the coordinates that are passed to and returned by the map's layers.
     */
    public void setNumericCoordSys(CoordSys coordSys)
    {
        m_numericCoordSys = coordSys;
    }

    public CoordSys getNumericCoordSys()
    {
        return m_numericCoordSys;
    }

    public void setDeviceBounds(DoubleRect deviceBounds)
    {
        m_deviceBounds = deviceBounds;
    }

    public DoubleRect getDeviceBounds()
    {
        return m_deviceBounds;
    }

    public void setBounds(DoubleRect bounds)
    {
        m_bounds = bounds;
    }

    public DoubleRect getBounds()
    {
        return m_bounds;
    }

    public Layers getLayers()
    {
        return m_layers;
    }
}
