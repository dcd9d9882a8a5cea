/*
 * Declares a single method that returns a JDOM Document; each implementation decides where the
 * document comes from.
 */
package com.zalberio.beans.addlayer.wms;

import org.jdom.Document;

public interface IWMSServerUInfosLoader {
	Document getServerDocument();
}
