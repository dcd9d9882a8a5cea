// Stand-in for the mapping engine's MIXMLTransformException: a failure to finish an XML output.
package com.zalberio.xmlprot.transform;

public class MIXMLTransformException extends Exception
{
    public MIXMLTransformException(String message)
    {
        super(message);
    }
}
