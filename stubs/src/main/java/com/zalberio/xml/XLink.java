// Stand-in for the mapping engine's XLink: the XLink namespace.
package com.zalberio.xml;

import org.jdom.Namespace;

public class XLink
{
    public static final Namespace NAMESPACE = Namespace.getNamespace("xlink", "http://www.w3.org/1999/xlink");
}
