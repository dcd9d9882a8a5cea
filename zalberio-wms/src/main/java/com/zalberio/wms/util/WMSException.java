package com.zalberio.wms.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * A WMS service exception. It holds one or more messages, each with its WMS exception code or
 * null, as a ServiceExceptionReport lists them.
 */
public class WMSException extends Exception
{
  private static final String TAG_SERVICE_EXCEPTION = "ServiceException";

  private static final String ATT_CODE = "code";

  private final String[] m_messages;

  private final String[] m_codes;

  public WMSException(String message, String code)
  {
    super(message);
    m_messages = new String[] { message };
    m_codes = new String[] { code };
  }

  /**
   * Takes the messages and codes out of the ServiceException elements of a report that a server
   * returned.
   */
  public WMSException(String message, Document report)
  {
    super(message);
    List messages = new ArrayList();
    List codes = new ArrayList();
    for (Iterator it = report.getRootElement().getChildren().iterator(); it.hasNext();)
    {
      Element serviceException = (Element) it.next();
      if (TAG_SERVICE_EXCEPTION.equals(serviceException.getName()))
      {
        messages.add(serviceException.getTextTrim());
        codes.add(serviceException.getAttributeValue(ATT_CODE));
      }
    }
    m_messages = (String[]) messages.toArray(new String[messages.size()]);
    m_codes = (String[]) codes.toArray(new String[codes.size()]);
  }

  public String[] getMessages()
  {
    return m_messages;
  }

  /**
   * The codes, parallel to getMessages(); an entry is null where the exception has no code.
   */
  public String[] getCodes()
  {
    return m_codes;
  }
}
