// Stand-in for the mapping engine's NamedResource: one resource file of the repository. The root
// element of the XML file gives its type: MapDefinitionLayer, Style or MapDefinition.
package com.zalberio.jndi.namedres;

import com.zalberio.xmlprot.XMLUtils;

import java.io.File;

import javax.naming.NamingException;

import org.jdom.Element;

public class NamedResource
{
    private File m_file;
    private String m_name;
    private String m_fullName;
    private Element m_definition;

    NamedResource(File file, String name, String fullName)
    {
        m_file = file;
        m_name = name;
        m_fullName = fullName;
    }

    public String getType() throws NamingException
    {
        return getDefinition().getName();
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * The '/'-separated path below the repository's root.
     */
    public String getFullName()
    {
        return m_fullName;
    }

    /**
     * The resource file, whose folder relative data-file names are taken from.
     */
    public File getFile()
    {
        return m_file;
    }

    /**
     * The parsed root element of the resource file.
     */
    public synchronized Element getDefinition() throws NamingException
    {
        if (m_definition == null)
        {
            try
            {
                m_definition = XMLUtils.createSAXBuilder(false).build(m_file).getRootElement();
            }
            catch (Exception e)
            {
                NamingException ne = new NamingException("Cannot read the named resource " + m_fullName);
                ne.setRootCause(e);
                throw ne;
            }
        }
        return m_definition;
    }
}
