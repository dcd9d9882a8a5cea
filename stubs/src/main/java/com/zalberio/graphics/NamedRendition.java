// Stand-in for the mapping engine's NamedRendition: the rendition of a Style named resource,
// read when a value is first asked for.
package com.zalberio.graphics;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceContextFactory;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class NamedRendition extends Rendition
{
    private static final String RESOURCE_TYPE_STYLE = "Style";

    private String m_providerURL;
    private String m_styleName;
    private boolean m_bLoaded = false;

    public NamedRendition(String providerURL, String styleName)
    {
        m_providerURL = providerURL;
        m_styleName = styleName;
    }

    /**
     * @throws NamingException if no style of that name is defined
     */
    public synchronized Object getValue(Object key) throws NamingException
    {
        if (!m_bLoaded)
        {
            Object style = NamedResourceContextFactory.createInitialContext(m_providerURL).lookup(m_styleName);
            if (!(style instanceof NamedResource) || !RESOURCE_TYPE_STYLE.equals(((NamedResource) style).getType()))
                throw new NameNotFoundException("No style " + m_styleName);
            read(((NamedResource) style).getDefinition());
            m_bLoaded = true;
        }
        return super.getValue(key);
    }
}
