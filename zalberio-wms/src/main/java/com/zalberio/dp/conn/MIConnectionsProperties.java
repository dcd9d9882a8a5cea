/*
 * Reads and writes the numbered connection entries of the miconnections.properties file, and moves
 * them to and from a Swing list model. Entries use keys of the form Connection<n>_<name>, numbered
 * from 1 with no gaps, and reading stops at the first number that has no name key. A typical flow
 * is load, then initListModel to fill a list, then updateFromListModel or store to save edits.
 * store escapes keys and values itself in properties-file syntax.
 */
package com.zalberio.dp.conn;

import com.zalberio.util.FileUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;

public class MIConnectionsProperties extends Properties
{

    private static final String PROPERTIES_FILE_NAME = "miconnections.properties";
    private static final String TITLE = "MapXtreme Java Database Connections";
    private static final String CONNECTION_PREFIX = "Connection";
    /**
     * Characters that saveConvert puts a backslash before. Space, tab and line breaks are handled
     * by earlier cases, so in effect this escapes '=', ':', '#' and '!'.
     */
    private static final String SPECIAL_CHARS = "=: \t\r\n\f#!";
    private static final char HEX_DIGITS[] = 
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F'
    };

    public void load()
        throws IOException
    {
        // Clears first so that keys from an earlier load never survive; when no stream is
        // returned, the object is left empty rather than failing.
        clear();
        InputStream propFile = FileUtilities.getFileAsStream(PROPERTIES_FILE_NAME);
        if(propFile != null)
            try
            {
                load(propFile);
            }
            finally
            {
                try
                {
                    propFile.close();
                }
                catch(IOException e) { }
            }
    }

    public List getMIConnectionsDescriptors()
        throws Exception
    {
        ArrayList list = new ArrayList();
        int curConnection = 1;
        String prefix = CONNECTION_PREFIX + curConnection + "_";
        // Stops at the first index whose name key is absent, so with Connection1_name,
        // Connection2_name and Connection4_name present, only two descriptors are returned.
        for(String name = getProperty(prefix + MIConnectionDescriptor.NAME_KEY); name != null; name = getProperty(prefix + MIConnectionDescriptor.NAME_KEY))
        {
            // Each descriptor is built from this object and its own prefix, such as Connection2_.
            MIConnectionDescriptor cd = new MIConnectionDescriptor(this, prefix);
            list.add(cd);
            prefix = CONNECTION_PREFIX + ++curConnection + "_";
        }

        return list;
    }

    public void initListModel(DefaultListModel model)
        throws Exception
    {
        // Replaces the model's whole contents with one element per descriptor, in index order.
        model.removeAllElements();
        List list = getMIConnectionsDescriptors();
        for(Iterator iter = list.iterator(); iter.hasNext();)
            model.addElement(iter.next());

    }

    public void updateFromListModel(DefaultListModel model)
    {
        // Rebuilds all keys from the model and renumbers from 1 in list order, so removed or
        // reordered entries leave no stale or gapped keys behind.
        clear();
        for(int i = 0; i < model.size(); i++)
        {
            Properties cd = (MIConnectionDescriptor)model.elementAt(i);
            String prefix = CONNECTION_PREFIX + (i + 1) + "_";
            for(Enumeration props = cd.propertyNames(); props.hasMoreElements();)
            {
                String name = (String)props.nextElement();
                String value = cd.getProperty(name);
                // Each element's own property name gets the prefix, e.g. name in the third element
                // becomes Connection3_name.
                setProperty(prefix + name, value);
            }

        }

    }

    /**
     * Writes the model, not this object's current properties, to miconnections.properties in
     * dirname, overwriting that file. It writes two comment header lines, then for each element a
     * blank line, its primary keys and then its custom keys.
     */
    public void store(String dirname, DefaultListModel model)
        throws IOException
    {
        BufferedWriter writer = null;
        FileOutputStream fos = null;
        File f = new File(dirname, PROPERTIES_FILE_NAME);
        try
        {
            fos = new FileOutputStream(f);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            writeLine(writer, "# " + TITLE);
            writeLine(writer, "# " + Calendar.getInstance().getTime());
            for(int i = 0; i < model.size(); i++)
            {
                // A null line writes only a line break, which gives a blank separator before each
                // connection.
                writeLine(writer, null);
                MIConnectionDescriptor cd = (MIConnectionDescriptor)model.elementAt(i);
                String prefix = CONNECTION_PREFIX + (i + 1) + "_";
                Vector keys = cd.getPrimaryKeys();
                for(int j = 0; j < keys.size(); j++)
                {
                    String name = (String)keys.elementAt(j);
                    String value = cd.getProperty(name);
                    writeProperty(writer, prefix + name, value);
                }

                keys = cd.getCustomKeys();
                for(int j = 0; j < keys.size(); j++)
                {
                    String name = (String)keys.elementAt(j);
                    String value = cd.getProperty(name);
                    writeProperty(writer, prefix + name, value);
                }

            }

            writer.flush();
        }
        finally
        {
            if(writer != null)
                writer.close();
            if(fos != null)
                fos.close();
        }
    }

    private void writeProperty(BufferedWriter out, String key, String value)
        throws IOException
    {
        // Keys whose value is null are left out of the file.
        if(value != null)
        {
            // Keys escape every space, but values escape only a leading one, because
            // Properties.load keeps the inner spaces of a value and drops its leading whitespace.
            key = saveConvert(key, true);
            value = saveConvert(value, false);
            writeLine(out, key + "=" + value);
        }
    }

    private void writeLine(BufferedWriter writer, String line)
        throws IOException
    {
        try
        {
            if(line != null)
                writer.write(line);
            writer.newLine();
        }
        catch(IOException e)
        {
            // Write errors are printed and rethrown, so store does not return normally after
            // writing only part of the file.
            e.printStackTrace();
            throw e;
        }
    }

    private String saveConvert(String theString, boolean escapeSpace)
    {
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len * 2);
        for(int x = 0; x < len; x++)
        {
            char aChar = theString.charAt(x);
            switch(aChar)
            {
            case ' ':
                // A leading space is always escaped, e.g. the value " a" is written as "\ a".
                if(x == 0 || escapeSpace)
                    outBuffer.append('\\');
                outBuffer.append(' ');
                break;

            case '\\':
                outBuffer.append('\\');
                outBuffer.append('\\');
                break;

            case '\t':
                outBuffer.append('\\');
                outBuffer.append('t');
                break;

            case '\n':
                outBuffer.append('\\');
                outBuffer.append('n');
                break;

            case '\r':
                outBuffer.append('\\');
                outBuffer.append('r');
                break;

            case '\f':
                outBuffer.append('\\');
                outBuffer.append('f');
                break;

            default:
                if(aChar < ' ' || aChar > '~')
                {
                    outBuffer.append('\\');
                    outBuffer.append('u');
                    outBuffer.append(toHex(aChar >> 12 & 0xf));
                    outBuffer.append(toHex(aChar >> 8 & 0xf));
                    outBuffer.append(toHex(aChar >> 4 & 0xf));
                    outBuffer.append(toHex(aChar & 0xf));
                } else
                {
                    if(SPECIAL_CHARS.indexOf(aChar) != -1)
                        outBuffer.append('\\');
                    outBuffer.append(aChar);
                }
                break;
            }
        }

        return outBuffer.toString();
    }

    private static char toHex(int nibble)
    {
        // Masks to the low four bits so that any int maps to one uppercase hex digit, e.g. 11
        // gives B.
        return HEX_DIGITS[nibble & 0xf];
    }
}
