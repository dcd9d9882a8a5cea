/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.zalberio.wms.server;

class WMSServlet$1 {
}
