// Stand-in for the mapping engine's DataProvider: the interface a table source implements, with
// the methods exactly as the project's WMSRasterDataProvider implements them.
package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;

public interface DataProvider
{
    void dispose() throws Exception;

    TableInfo getTableInfo(TableDescHelper tdHelper) throws Exception;

    FeatureSet queryAll(TableDescHelper tdHelper, String[] columns, CoordSys filterCoordSys,
            QueryParams params) throws Exception;

    FeatureSet queryAtPoint(TableDescHelper tdHelper, String[] columns, CoordSys filterCoordSys,
            DoublePoint point, CoordSys pointCoordSys, QueryParams params) throws Exception;

    FeatureSet queryByAttribute(TableDescHelper tdHelper, String[] columns, CoordSys filterCoordSys,
            Attribute sourceAttr, String literal, QueryParams params) throws Exception;

    FeatureSet queryByAttributes(TableDescHelper tdHelper, CoordSys filterCoordSys, List sourceAttrs,
            List literals, List couplers, List fetchColumns, QueryParams params) throws Exception;

    FeatureSet queryByPrimaryKey(TableDescHelper tdHelper, String[] columns, CoordSys filterCoordSys,
            PrimaryKey[] keys, QueryParams params) throws Exception;

    ColumnStatistics queryForColumnStatistics(TableDescHelper tdHelper, String fieldName,
            QueryParams params) throws Exception;

    FeatureSet queryInRadius(TableDescHelper tdHelper, String[] columns, CoordSys filterCoordSys,
            DoublePoint center, double radius, Unit unit, QueryParams params) throws Exception;

    FeatureSet queryInRegion(TableDescHelper tdHelper, String[] columns, CoordSys filterCoordSys,
            Geometry geometry, QueryParams params) throws Exception;

    FeatureSet queryInRect(TableDescHelper tdHelper, String[] columns, CoordSys filterCoordSys,
            DoubleRect rect, QueryParams params) throws Exception;
}
