package com.zalberio.wms.server;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.graphics.svg.SvgRenderer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.Angle;
import com.zalberio.unit.AngularUnit;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.ImageRequestComposer;
import com.zalberio.xmlprot.mxtj.MapCommonElements;
import com.zalberio.xmlprot.mxtj.Rendering;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Element;

/**
 * This class handles rendering of images and vector files when responding to
 * GetMap requests from the WMS servlet.
 */
public class MapRenderer {

	private MapRenderer() {
	}

	private static final String MIME_TYPE_GIF = "image/gif";

	private static final String MIME_TYPE_JPEG = "image/jpeg";

	private static final String MIME_TYPE_JPG = "image/jpg";

	private static final String MIME_TYPE_PNG = "image/png";

	private static final String MIME_TYPE_SVG = "image/svg+xml";

	/**
	 * @return the image formats supported by this renderer.
	 */
	public static String[] getSupportedMIMETypes() {
		return new String[] { MIME_TYPE_GIF, MIME_TYPE_JPEG, MIME_TYPE_JPG,
				MIME_TYPE_PNG };
	}

	/**
	 * Renders a map and writes it to the given stream in one of several image
	 * formats. The MIME type must be one of those returned by
	 * {@link #getSupportedMIMETypes()}.
	 */
	public static byte[] render(MapJ map, Color backgroundColour,
			String mimeType, boolean transparent, Angle rotation,
			Rendering rendering) throws Exception, IOException {
		return render(null, null, map, backgroundColour, mimeType, transparent,
				rotation, false, null, rendering);
	}

	/**
	 * Renders a map and writes it to the given stream in one of several image
	 * formats. The MIME type must be one of those returned by
	 * {@link #getSupportedMIMETypes()}.
	 * 
	 * Element to:
	 * 
	 * <pre>
	 * &lt;MapImageRequest ...&gt;
	 *     &lt;MapDefinition&gt;
	 *         &lt;NamedResourceArray&gt;
	 *             &lt;NamedResource name=&quot;&quot; type=&quot;&quot; /&gt;
	 *         &lt;/NamedResourceArray&gt;
	 *     &lt;/MapDefinition&gt;
	 *     &lt;StyleOverride&gt;
	 *         &lt;NamedResource name=&quot;&quot; type=&quot;&quot; /&gt;
	 *     &lt;/StyleOverride&gt;
	 * &lt;\MapImageRequest&gt;
	 * </pre>
	 * 
	 * 
	 * @param mapDefinitionName
	 *            Optional full named (hierarchical) name of map definition in
	 *            MapXtreme session. If present, function will first search for
	 *            map definition with this name and use it in rendering.
	 * @param styleName
	 *            Optional full named (hierarchical) name of style defined in
	 *            MapXtreme session. If present, style will be applied to all
	 *            vector features in map definition. The named map definition
	 *            must be also passed as a parameter.
	 * @param backgroundColour
	 *            the background colour of the image.
	 * @param handleAsWMSRequest -
	 *            whether to mark the request for WMS handling and replace its
	 *            map bounds with the given bounds
	 */
	public static byte[] render(String mapDefinitionName, String styleName,
			MapJ map, Color backgroundColour, String mimeType,
			boolean transparent, Angle rotation, boolean handleAsWMSRequest,
			DoubleRect bounds, Rendering rendering) throws Exception,
			IOException {
		BufferedImage bufferedImage = null;
		final ByteArrayOutputStream bops = new ByteArrayOutputStream(10000);

		try {
			// apply user-supplied 'angle'. Need to reverse it.
			if (rotation != null) {
				double angle = -1.0 * rotation.getScalarValue(AngularUnit.radian);
				double sinA = Math.sin(angle);
				double cosA = Math.cos(angle);
				AffineTransform transform = new AffineTransform(cosA, -sinA,
						0.0, sinA, cosA, 0.0);
				map.setDisplayCoordSys(new CoordSys(map.getDisplayCoordSys(),
						transform));
			}

			DoubleRect deviceBounds = map.getDeviceBounds();
			bufferedImage = new BufferedImage((int) deviceBounds.width(),
					(int) deviceBounds.height(), BufferedImage.TYPE_INT_ARGB);

			ImageRequestComposer composer;
			if ((mapDefinitionName != null) && (styleName != null))
				composer = ImageRequestComposer.create(mapDefinitionName,
						styleName, map, map.getLayers().size(),
						257,
						backgroundColour, mimeType);
			else
				composer = ImageRequestComposer.create(map,
						257,
						backgroundColour, mimeType);
			composer.setTransparency(transparent ? 0 : 1);
			composer.setRendering(rendering);
			Element imageRequest = composer.build();

			if (handleAsWMSRequest) {
				Element mapImageRequest = imageRequest
						.getChild("MapImageRequest");
				mapImageRequest.setAttribute("Handling", "wms");

				if (bounds != null) {
					// replace the first child with the given map bounds
					Element mapBounds = MapCommonElements.createMapBounds(
							bounds, map.getDisplayCoordSys());
					mapImageRequest.getChildren().remove(0);
					mapImageRequest.getChildren().add(0, mapBounds);
				}
			}

			if (mimeType.equals(MIME_TYPE_SVG)) { // svg image
				SvgRenderer svgRenderer = new SvgRenderer();
				svgRenderer.render(imageRequest);
				svgRenderer.toStream(bops, false, false);
			} else {
				// raster image
				LocalRenderer lRenderer = new LocalRenderer(bufferedImage
						.createGraphics());
				lRenderer.render(imageRequest);
				imageToStream(bops, bufferedImage, mimeType, transparent,
						backgroundColour);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Clean up resources
			if (bops != null)
				try {
					bops.close();
				} catch (IOException ioe) {
				}
			if (bufferedImage != null)
				bufferedImage.flush();
		}

		return bops.toByteArray();
	}

	/**
	 * utility to convert a buffered image to a stream.
	 * 
	 * @param bops
	 *            the stream to write the image
	 * @param bufferedImage
	 *            the image
	 * @param mimeType
	 *            MIME type to use
	 * @param transparency
	 *            the transparency flag (only used when writing a GIF file)
	 * @param backgroundColour
	 *            the background colour to use if you need to set the
	 *            transparent colour
	 * @throws IOException
	 *             could not construct image due to IO problems
	 * @throws Exception
	 *             other exception
	 */
	private static final void imageToStream(final OutputStream bops,
			final BufferedImage bufferedImage, final String mimeType,
			final boolean transparency, final Color backgroundColour)
			throws IOException, Exception {
		if (mimeType.equals(MIME_TYPE_GIF))
			ImageUtil.toStreamAsGif(bops, bufferedImage,
					transparency ? backgroundColour : null);
		else if (mimeType.equals(MIME_TYPE_JPEG)
				|| mimeType.equals(MIME_TYPE_JPG))
			ImageUtil.toStreamAsJpg(bops, bufferedImage, 80);
		else // use default exporter for other formats
			ImageUtil.toStreamAsMime(bops, bufferedImage, mimeType);
	}

}
