// Stand-in for the mapping engine's NamedResourceContext: a folder of the named-resource
// repository. Its sub-folders are NamedResourceContexts and its *.xml files NamedResources, named
// by the file name without ".xml"; other files (such as data files) are not resources. Only
// listBindings and lookup of '/'-separated names are supported.
package com.zalberio.jndi.namedres;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class NamedResourceContext extends InitialContext
{
    private static final String RESOURCE_SUFFIX = ".xml";

    private File m_folder;
    private String m_fullName;

    NamedResourceContext(File folder) throws NamingException
    {
        this(folder, "");
    }

    private NamedResourceContext(File folder, String fullName) throws NamingException
    {
        super(true);
        m_folder = folder;
        m_fullName = fullName;
    }

    public NamingEnumeration listBindings(String name) throws NamingException
    {
        Object context = lookup(name);
        if (!(context instanceof NamedResourceContext))
            throw new NameNotFoundException(name + " is not a folder in " + this);
        final Iterator bindings = ((NamedResourceContext) context).getBindings().iterator();
        return new NamingEnumeration()
        {
            public boolean hasMore()
            {
                return bindings.hasNext();
            }

            public Object next()
            {
                return bindings.next();
            }

            public boolean hasMoreElements()
            {
                return hasMore();
            }

            public Object nextElement()
            {
                return next();
            }

            public void close()
            {
            }
        };
    }

    /**
     * Finds the folder or resource with the given '/'-separated name below this folder; the
     * empty name is this folder.
     */
    public Object lookup(String name) throws NamingException
    {
        Object found = this;
        String[] parts = name.split("/");
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].length() == 0)
                continue;
            Object child = null;
            if (found instanceof NamedResourceContext)
            {
                for (Iterator it = ((NamedResourceContext) found).getBindings().iterator(); it.hasNext() && child == null;)
                {
                    Binding b = (Binding) it.next();
                    if (b.getName().equals(parts[i]))
                        child = b.getObject();
                }
            }
            if (child == null)
                throw new NameNotFoundException("No named resource " + name + " in " + this);
            found = child;
        }
        return found;
    }

    private List getBindings() throws NamingException
    {
        File[] files = m_folder.listFiles();
        if (files == null)
            throw new NameNotFoundException("Cannot read the folder " + m_folder);
        Arrays.sort(files);
        List bindings = new ArrayList();
        String prefix = m_fullName.length() == 0 ? "" : m_fullName + "/";
        for (int i = 0; i < files.length; i++)
        {
            String name = files[i].getName();
            if (files[i].isDirectory())
            {
                bindings.add(new Binding(name, new NamedResourceContext(files[i], prefix + name)));
            }
            else if (name.endsWith(RESOURCE_SUFFIX))
            {
                name = name.substring(0, name.length() - RESOURCE_SUFFIX.length());
                bindings.add(new Binding(name, new NamedResource(files[i], name, prefix + name)));
            }
        }
        return bindings;
    }

    public String toString()
    {
        return m_folder.getName();
    }
}
