// Stand-in for the mapping engine's SvgRenderer. The stand-in draws raster images only (see
// LocalRenderer); MapRenderer never offers image/svg+xml, so the WMS code does not reach this.
package com.zalberio.graphics.svg;

import java.io.OutputStream;

import org.jdom.Element;

public class SvgRenderer
{
    public void render(Element imageRequest)
    {
        throw new UnsupportedOperationException("The engine stand-in does not render SVG");
    }

    public void toStream(OutputStream out, boolean a, boolean b)
    {
        throw new UnsupportedOperationException("The engine stand-in does not render SVG");
    }
}
