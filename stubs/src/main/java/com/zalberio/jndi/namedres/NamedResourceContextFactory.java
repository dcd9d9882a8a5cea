// Stand-in for the mapping engine's NamedResourceContextFactory: opens the named-resource
// repository, which in the stand-in is a folder named by a file: URL (relative URLs are taken
// from the working directory). See NamedResourceContext for the layout.
package com.zalberio.jndi.namedres;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class NamedResourceContextFactory
{
    public static Context createInitialContext(String providerURL) throws NamingException
    {
        return createInitialContext(providerURL, true);
    }

    /**
     * The folder is read anew at each listing, so the stand-in has nothing to cache.
     */
    public static Context createInitialContext(String providerURL, boolean cache) throws NamingException
    {
        URI uri;
        try
        {
            uri = new URI(providerURL);
        }
        catch (URISyntaxException e)
        {
            throw new InvalidNameException("Invalid provider URL: " + providerURL);
        }
        if (!"file".equalsIgnoreCase(uri.getScheme()))
            throw new InvalidNameException("Only file: provider URLs are supported: " + providerURL);
        File folder = new File(uri.getSchemeSpecificPart());
        if (!folder.isDirectory())
            throw new NameNotFoundException("No named resources at " + providerURL);
        return new NamedResourceContext(folder);
    }
}
