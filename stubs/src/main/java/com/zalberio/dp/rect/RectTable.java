// The engine stand-in's own table description (no engine class of this name): the name and the
// coordinate system of a RectDataProvider table.
package com.zalberio.dp.rect;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableDescHelper;

public class RectTable implements TableDescHelper
{
    private String m_tableName;
    private CoordSys m_coordSys;

    public RectTable(String tableName, CoordSys coordSys)
    {
        m_tableName = tableName;
        m_coordSys = coordSys;
    }

    public String getTableName()
    {
        return m_tableName;
    }

    public CoordSys getCoordSys()
    {
        return m_coordSys;
    }
}
