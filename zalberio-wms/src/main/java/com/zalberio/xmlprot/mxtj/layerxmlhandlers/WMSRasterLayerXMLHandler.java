/*
 * Converts WMS raster layer settings to and from XML elements: a connection element whose URL is
 * built from the server name prefixed with "wms:", and a ServerQuery element holding the table
 * name plus a property set of comma-joined layers and styles, an SRS name and a format. Reading
 * goes the other way: the prefix is cut off the Url text by length, and the Layers and Styles
 * strings are split back into lists, keeping empty style entries as "" but rejecting empty layer
 * names.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.wms.WMSRasterDataProvider;
import com.zalberio.dp.wms.WMSRasterDataProviderHelper;
import com.zalberio.dp.wms.WMSRasterTableDescHelper;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.mxtj.MapCommonElements;
import com.zalberio.xmlprot.mxtj.f;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.jdom.Element;

public class WMSRasterLayerXMLHandler extends LayerXMLHandlerImpl {

    private static final String PREFIX = "wms:";
    /**
     * Used only to strip the prefix by position; the readers never check that the Url text
     * actually starts with it.
     */
    private static final int PREFIX_LENGTH = PREFIX.length();

    public Element createConnectionElement(DataProviderRef dpr, DataProviderHelper dph) throws Exception {
        WMSRasterDataProviderHelper wmsRasterDataProviderHelper = (WMSRasterDataProviderHelper) dph;
        return MapCommonElements.createConnection(
                addRemoteUrl(PREFIX + wmsRasterDataProviderHelper.getWmsServer(), dpr),
                null, null, null);
    }

    public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception {
        WMSRasterTableDescHelper wmsRasterTableDescHelper = (WMSRasterTableDescHelper) tableDescHelper;
        Element serverQueryElement = new Element("ServerQuery");
        serverQueryElement.addContent(MapCommonElements.createTable(tableDescHelper.getTableName(), null, false));

        Properties props = new Properties();
        StringBuffer sb = new StringBuffer();
        List names = wmsRasterTableDescHelper.getLayerNames();
        // Each name is followed by a comma and a null name adds nothing, so ["a", null, "b"] gives
        // "a,,b,"; the last comma is cut below, and an empty list makes that substring(0, -1)
        // throw.
        for (Object name : names) {
            if (name != null) sb.append(name);
            sb.append(',');
        }
        props.setProperty("Layers", sb.substring(0, sb.length() - 1));

        sb = new StringBuffer();
        names = wmsRasterTableDescHelper.getStyles();
        for (Object name : names) {
            if (name != null) sb.append(name);
            sb.append(',');
        }
        // A length of 1 means a single style that was null or empty, which wrote just ","; it is
        // stored as "" so that splitting it back gives [""].
        if (sb.length() == 1) {
            props.setProperty("Styles", "");
        }
        else {
            props.setProperty("Styles", sb.substring(0, sb.length() - 1));
        }

        props.setProperty("CoordSys", CoordSysXMLCreator.getSrsName(wmsRasterTableDescHelper.getCoordSys()));
        props.setProperty("Format", wmsRasterTableDescHelper.getFormat());
        serverQueryElement.addContent(MapCommonElements.createPropertySet(props));
        return serverQueryElement;
    }

    public DataProvider createDataProvider(Element connectionElement) throws Exception {
        // A Url text shorter than the prefix makes substring throw.
        String wmsserver = connectionElement.getChildText("Url").substring(PREFIX_LENGTH);
        return new WMSRasterDataProvider(wmsserver);
    }

    public DataProviderHelper createDataProviderHelper(Element connectionElement) throws Exception {
        String wmsserver = connectionElement.getChildText("Url").substring(PREFIX_LENGTH);
        return new WMSRasterDataProviderHelper(wmsserver);
    }

    public TableDescHelper createTableDescHelper(Element queryElement) throws Exception {
        Element serverQueryElement = queryElement.getChild("ServerQuery");
        String tableName = serverQueryElement.getChildText("Table");
        Properties props = f.getProperties(serverQueryElement.getChild("PropertySet"));
        List layerNames;
        String s;
        s = props.getProperty("Layers");
        // Layer names may not be empty, so "a,,b" throws here, while the same text for Styles
        // gives ["a", "", "b"].
        layerNames = splitList(s, ',', false);
        s = props.getProperty("Styles");
        List styles = splitList(s, ',', true);
        CoordSys coordsys = CoordSysXMLCreator.createCoordSys(props.getProperty("CoordSys"));
        s = props.getProperty("Format");
        return new WMSRasterTableDescHelper(tableName, layerNames, styles, coordsys, s);
    }

    // Splits str on sep; empty entries become "" when allowed, otherwise they are rejected.
    private static List splitList(String str, char sep, boolean emptysAllowed) {
        List rc = new ArrayList();
        String sepstr = String.valueOf(sep);
        // Separators are returned as tokens, so two separators in a row can be told apart from
        // one.
        StringTokenizer stk = new StringTokenizer(str, sepstr, true);
        String lastToken = null;
        String curToken = null;
        while(stk.hasMoreTokens()) {
            curToken = stk.nextToken();
            if (sepstr.equals(curToken)) {
                // A separator at the very start, or right after another separator, closes an empty
                // entry.
                if (lastToken == null || (sepstr.equals(lastToken))) {
                    if (emptysAllowed) {
                        rc.add("");
                    } else {
                        throw new IllegalArgumentException("Null tokens not allowed");
                    }
                }
            } else {
                rc.add(curToken);
            }
            lastToken = curToken;
        }

        // A trailing separator, or an input with no tokens at all, leaves one more empty entry;
        // for example ",a," with empties allowed yields ["", "a", ""], and "" yields [""].
        if (lastToken == null || sepstr.equals(curToken)) {
            if (emptysAllowed) {
                rc.add("");
            } else {
                throw new IllegalArgumentException("Null tokens not allowed");
            }
        }
        return rc;

    }
}
