// Stand-in for the mapping engine's IconHelper: icons from classpath resources.
package com.zalberio.beans.tools;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconHelper
{
    /**
     * The icon at resourcePath, found as relativeTo finds its resources, or null when there is
     * none.
     */
    public static Icon create(String resourcePath, Class relativeTo)
    {
        URL url = relativeTo.getResource(resourcePath);
        return url == null ? null : new ImageIcon(url);
    }
}
