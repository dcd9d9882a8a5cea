// Stand-in for the mapping engine's MIXMLOutput: the streaming XML writer in the form the WMS
// exception report uses.
package com.zalberio.xmlprot;

import java.io.IOException;
import java.io.OutputStream;

public class MIXMLOutput extends MIXMLWriter
{
    private MIXMLOutput(OutputStream out) throws IOException
    {
        super(out);
    }

    public static MIXMLOutput getInstance(OutputStream out) throws IOException
    {
        return new MIXMLOutput(out);
    }

    public void writeDocType(String rootName, String systemId) throws IOException
    {
        writeDocType(rootName, systemId, null);
    }
}
