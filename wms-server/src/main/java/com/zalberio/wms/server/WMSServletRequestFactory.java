package com.zalberio.wms.server;

import com.zalberio.wms.util.WMSException;
import com.zalberio.wms.util.WMSRequestBean;
import com.zalberio.wms.util.WMSRequestFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class creates request beans.
 */
public class WMSServletRequestFactory {

	private WMSServletRequestFactory() {
	}

	/**
	 * build a request bean
	 * 
	 * @param req -
	 *            the servlet request
	 * @return the bean
	 */
	public static WMSRequestBean build(final HttpServletRequest req)
			throws WMSException {
		return WMSRequestFactory.build(getIgnoreCaseParams(req));
	}

	/**
	 * get request parameters from the servlet request. The keys are converted
	 * to upper case and the values are unchanged.
	 */
	public static Map getIgnoreCaseParams(final HttpServletRequest req) {

		if (req == null)
			throw new IllegalArgumentException("Invalid request object: " + req);

		Map rv = new HashMap(20);
		Enumeration names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			rv.put(name.toUpperCase(), req.getParameter(name));
		}

		return rv;
	}
}
