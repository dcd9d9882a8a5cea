// Stand-in for the mapping engine's FileUtilities, with only the member the WMS code uses.
package com.zalberio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtilities
{
    /**
     * Opens the named file from the working directory, else from the classpath.
     *
     * @return the stream, or null when neither holds the file
     */
    public static InputStream getFileAsStream(String name) throws IOException
    {
        File file = new File(name);
        if (file.isFile())
            return new FileInputStream(file);

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
            loader = FileUtilities.class.getClassLoader();
        return loader.getResourceAsStream(name);
    }
}
