// Stand-in for the mapping engine's ImageUtil: image decoding and encoding, handed on to
// javax.imageio, with only the members the WMS code uses.
package com.zalberio.graphics.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class ImageUtil
{
    /**
     * Decodes an image of the given MIME type; parameters after ';', as in a Content-Type, are
     * ignored. A type no reader claims is decoded by the format found in the data.
     *
     * @throws IOException when the data is no image that can be read
     */
    public static BufferedImage getImageByMimeType(InputStream in, String mimeType) throws IOException
    {
        ImageInputStream iis = ImageIO.createImageInputStream(in);
        try
        {
            Iterator readers = ImageIO.getImageReadersByMIMEType(mimeType == null ? "" : mimeType.split(";")[0].trim());
            if (!readers.hasNext())
                readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext())
                throw new IOException("No image reader for " + mimeType);
            ImageReader reader = (ImageReader)readers.next();
            try
            {
                reader.setInput(iis);
                return reader.read(0);
            }
            finally
            {
                reader.dispose();
            }
        }
        finally
        {
            iis.close();
        }
    }

    /**
     * Writes a GIF; pixels of transparentColour, when it is not null, become transparent.
     */
    public static void toStreamAsGif(OutputStream out, BufferedImage image, Color transparentColour) throws IOException
    {
        BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                int rgb = image.getRGB(x, y);
                boolean clear = (rgb >>> 24) == 0
                    || (transparentColour != null && (rgb & 0xFFFFFF) == (transparentColour.getRGB() & 0xFFFFFF));
                argb.setRGB(x, y, clear ? 0 : rgb | 0xFF000000);
            }
        }
        write(out, argb, "image/gif", null);
    }

    /**
     * Writes a JPEG of the given quality, from 0 to 100.
     */
    public static void toStreamAsJpg(OutputStream out, BufferedImage image, int quality) throws IOException
    {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, Color.WHITE, null);
        g.dispose();
        write(out, rgb, "image/jpeg", Float.valueOf(quality / 100f));
    }

    public static void toStreamAsMime(OutputStream out, BufferedImage image, String mimeType) throws IOException
    {
        write(out, image, mimeType, null);
    }

    private static void write(OutputStream out, BufferedImage image, String mimeType, Float quality) throws IOException
    {
        Iterator writers = ImageIO.getImageWritersByMIMEType(mimeType);
        if (!writers.hasNext())
            throw new IOException("No image writer for " + mimeType);
        ImageWriter writer = (ImageWriter)writers.next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try
        {
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (quality != null)
            {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(quality.floatValue());
            }
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        finally
        {
            writer.dispose();
            ios.close();
        }
    }
}
