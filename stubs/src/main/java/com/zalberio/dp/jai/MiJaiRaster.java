// Stand-in for the mapping engine's MiJaiRaster: an image placed on a rectangle.
package com.zalberio.dp.jai;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;

public class MiJaiRaster
{
    private BufferedImage m_image;
    private DoubleRect m_bounds;
    private DoubleRect m_pixelBounds;

    /**
     * Places the part pixelBounds of image on bounds, in the query's coordinates. The coordinate
     * system is taken but not used by the stand-in.
     */
    public MiJaiRaster(BufferedImage image, DoubleRect bounds, DoubleRect pixelBounds, CoordSys coordSys)
    {
        m_image = image;
        m_bounds = bounds;
        m_pixelBounds = pixelBounds;
    }

    public BufferedImage getImage()
    {
        return m_image;
    }

    /**
     * Returns the rectangle the image is placed on.
     */
    public DoubleRect getBounds()
    {
        return m_bounds;
    }

    /**
     * Returns the part of the image, in pixels, that is placed on getBounds().
     */
    public DoubleRect getPixelBounds()
    {
        return m_pixelBounds;
    }
}
