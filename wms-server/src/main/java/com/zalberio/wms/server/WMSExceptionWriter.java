/*
 * Turns a failure during a WMS request into a reply in the form that the request's EXCEPTIONS
 * parameter asked for: an OGC service-exception XML report, an image with the message drawn across
 * it, or a blank image. The constructor reads the request parameters once and fixes the exception
 * type, plus the size, MIME type and background for the image types. Both sendError methods then
 * branch on that state. Any failure while reading those parameters, or while producing an image,
 * falls back to the XML report, so a reply is still sent when the request itself was malformed.
 */
package com.zalberio.wms.server;

import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.wms.util.WMSException;
import com.zalberio.wms.util.WMSMapRequestBean;
import com.zalberio.xmlprot.MIXMLOutput;
import com.zalberio.xmlprot.transform.MIXMLTransformException;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles a WMSException. The renderer can respond with an image with
 * text superimposed on it or XML with the error code(s).
 * 
 */
class WMSExceptionWriter {
	private static final byte EXCEPTION_TYPE_XML = 0;
	private static final byte EXCEPTION_TYPE_IMAGE_WITH_TEXT = 1;
	private static final byte EXCEPTION_TYPE_BLANK_IMAGE = 2;

	private static final List SUPPORTED_MIME_TYPES = Arrays
			.asList(MapRenderer.getSupportedMIMETypes());

	private final HttpServletResponse m_res;

	/**
	 * Set once in the constructor and never changed; it picks the branch in both sendError
	 * methods.
	 */
	private byte m_exceptionType;

	/**
	 * Set only for the image exception types; they stay 0 for XML, which never reads them.
	 */
	private int m_width = 0, m_height = 0;

	private String m_mimeType = null;

	private Color m_backgroundColor = null;

	private boolean m_transparency = false;

	protected WMSExceptionWriter(final HttpServletRequest req,
			final HttpServletResponse res) {
		if ((req == null) || (res == null))
			throw new IllegalArgumentException(
					"Request and response may not be null.");

		m_res = res;

		final Map params = WMSServletRequestFactory.getIgnoreCaseParams(req);
		// determine exception type, or catch invalid WIDTH/HEIGHT/FORMAT and
		// assume the "XML" exception type.
		final String pExceptions = (String) params.get("EXCEPTIONS");
		// Throwable covers a missing or non-numeric WIDTH/HEIGHT from parseInt, a non-positive
		// size, an unsupported FORMAT and a malformed BGCOLOR. The image type is assigned only
		// after getImageInfo returns, so a half-read request always ends up as XML.
		try {
			if ((pExceptions == null) || (pExceptions.length() == 0)) {
				m_exceptionType = EXCEPTION_TYPE_XML;
			} else if (pExceptions
					.equals("application/vnd.ogc.se_inimage")) {
				getImageInfo(params);
				m_exceptionType = EXCEPTION_TYPE_IMAGE_WITH_TEXT;
			} else if (pExceptions
					.equals("application/vnd.ogc.se_blank")) {
				getImageInfo(params);
				m_exceptionType = EXCEPTION_TYPE_BLANK_IMAGE;
			} else {
				m_exceptionType = EXCEPTION_TYPE_XML;
			}
		} catch (final Throwable e) {
			m_exceptionType = EXCEPTION_TYPE_XML;
		}
	}

	/**
	 * Reads the upper-cased parameter map and throws on any value that the image path could not
	 * use.
	 */
	private void getImageInfo(final Map params) throws WMSException {
		m_width = Integer.parseInt((String) params.get("WIDTH"));
		m_height = Integer.parseInt((String) params.get("HEIGHT"));
		if ((m_width <= 0) || (m_height <= 0))
			throw new IllegalArgumentException(
					"Width and height must be greater than 0.");

		m_mimeType = (String) params.get("FORMAT");
		if (!SUPPORTED_MIME_TYPES.contains(m_mimeType))
			throw new WMSException("Unsupported MIME type: " + m_mimeType,
					"InvalidFormat");
		// Any TRANSPARENT value other than "true", in any case, means opaque.
		m_transparency = "TRUE".equalsIgnoreCase((String) params
				.get("TRANSPARENT"));
		if (m_transparency) {
			// Index 0 of getSupportedMIMETypes is the GIF type. GIF gets opaque white because
			// sendImage hands this colour to toStreamAsGif as the transparent colour. The other
			// formats get white with alpha 0.
			if (m_mimeType.equals(MapRenderer.getSupportedMIMETypes()[0])) // GIF is
																	// hardwired
				m_backgroundColor = new Color(255, 255, 255); // so this needs
																// to be
																// transparent
																// white
			else
				m_backgroundColor = new Color(255, 255, 255, 0); // all others
																	// transparent
																	// invisible
		} else {
			// A BGCOLOR that Color.decode rejects throws NumberFormatException, which the
			// constructor turns into the XML type.
			final String bgcolor = (String) params.get("BGCOLOR");
			if (bgcolor != null)
				m_backgroundColor = Color.decode(bgcolor);
			else
				m_backgroundColor = WMSMapRequestBean.DEFAULT_BGCOLOR;
		}
	}

	/** Sends the exception in the requested exception format. */
	protected void sendError(final WMSException e) throws IOException {
		try {
			switch (m_exceptionType) {
			case EXCEPTION_TYPE_XML:
				sendXML(e.getMessages(), e.getCodes());
				break;
			case EXCEPTION_TYPE_IMAGE_WITH_TEXT:
				sendImage(e.getMessage()); // message is always length 1 for
											// inimage exceptions
				break;
			case EXCEPTION_TYPE_BLANK_IMAGE:
				sendImage(null);
			}
		} catch (final Throwable t) {
			// If the image route fails, the reply falls back to XML with the new failure's
			// message, not the original one.
			sendXML(t.getMessage());
		}
	}

	/** Sends the exception in the requested exception format. */
	protected void sendError(final Throwable e) throws IOException {
		try {
			switch (m_exceptionType) {
			case EXCEPTION_TYPE_XML:
				sendXML(e.toString());
				break;
			case EXCEPTION_TYPE_IMAGE_WITH_TEXT:
				sendImage(e.toString());
				break;
			case EXCEPTION_TYPE_BLANK_IMAGE:
				sendImage(null);
			}
		} catch (final Throwable t) {
			sendXML(t.toString());
		}
	}

	private void sendXML(final String message) throws IOException {
		// A null code makes sendXML write the element without a code attribute.
		sendXML(new String[] { message }, new String[] { null });
	}

	private void sendXML(final String[] messages, final String[] codes)
			throws IOException {
		m_res.setContentType("application/vnd.ogc.se_xml");
		final MIXMLOutput out = MIXMLOutput.getInstance(m_res.getOutputStream());

		// write out doctype and doc element
		final Map reportAttributes = new HashMap();
		reportAttributes.put("version", "1.1.1");
		out
				.writeDocType(
						"ServiceExceptionReport",
						"http://schemas.opengis.net/wms/1.1.1/WMS_exception_1_1_1.dtd");
		out.openElement("ServiceExceptionReport", reportAttributes);

		// write out individual exceptions
		final Map exceptionAttributes = new HashMap(1);
		// Messages and codes are paired by index, so codes must be at least as long as messages.
		// Null or empty messages are skipped.
		for (int i = 0; i < messages.length; i++) {
			if ((messages[i] == null) || (messages[i].length() == 0))
				continue;
			if (codes[i] != null) {
				// The attribute map is reused across entries. Each coded entry overwrites "code",
				// and uncoded entries don't use the map at all.
				exceptionAttributes.put("code", codes[i]);
				out.element("ServiceException", exceptionAttributes, messages[i]);
			} else
				out.element("ServiceException", messages[i]);
		}

		// close docElement
		out.closeElement("ServiceExceptionReport");
		try {
			out.close();
		} catch (final MIXMLTransformException e) {
			// The transform exception is wrapped so that callers only have to handle IOException.
			final IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		}
	}

	private void sendImage(final String message) throws IOException, Exception {
		final BufferedImage bufferedImage = createBufferedImage(message);

		// send to client
		m_res.setContentType(m_mimeType);

		OutputStream out = null;
		try {
			out = m_res.getOutputStream();
			// Uses the same encoder choice as MapRenderer.imageToStream: GIF takes the background
			// as its transparent colour only when TRANSPARENT was set, JPEG/JPG use quality 80,
			// and other types go by MIME type.
			if (m_mimeType.equals("image/gif"))
				ImageUtil.toStreamAsGif(out, bufferedImage,
						m_transparency ? m_backgroundColor : null);
			else if (m_mimeType.equals("image/jpeg")
					|| m_mimeType.equals("image/jpg"))
				ImageUtil.toStreamAsJpg(out, bufferedImage, 80);
			else
				// use default exporter for other formats
				ImageUtil.toStreamAsMime(out, bufferedImage, m_mimeType);
		} finally {
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}

	private BufferedImage createBufferedImage(final String message) {
		final BufferedImage rv = new BufferedImage(m_width, m_height,
				BufferedImage.TYPE_BYTE_INDEXED);

		final Graphics2D g2d = rv.createGraphics();
		g2d.setBackground(m_backgroundColor);
		g2d.clearRect(0, 0, m_width, m_height);
		if (message != null) {
			// scale the font so that the message fills the image width
			Font font = new Font("SansSerif", Font.PLAIN, 100);
			FontMetrics metrics = g2d.getFontMetrics(font);
			// Scales the font up from size 100 by the width ratio. For example, a 400-pixel-wide
			// image and a message 800 pixels wide at size 100 give frac 0.5 and a size of 50.
			double frac = m_width / (double) metrics.stringWidth(message);
			font = new Font("SansSerif", Font.PLAIN, (int) (font.getSize() * frac));
			metrics = g2d.getFontMetrics(font);
			g2d.setFont(font);
			// In XOR mode, drawing black with white as the XOR colour inverts each destination
			// pixel, so the text stands out against any background colour.
			g2d.setXORMode(Color.white);
			g2d.setColor(Color.black);
			// Centres the text horizontally by its width. The baseline sits at half the height
			// plus half the ascent.
			g2d.drawString(message, (m_width - metrics.stringWidth(message)) / 2,
					(m_height / 2) + (metrics.getAscent() / 2));
		}
		g2d.dispose();
		return rv;
	}
}
