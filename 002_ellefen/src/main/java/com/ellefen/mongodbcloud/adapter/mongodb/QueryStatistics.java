package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.CommandRowSet;
import com.ellefen.mongodbcloud.sql.DriverException;

/**
 * Counts of the last query, kept while statistics are enabled: documents fetched from the server
 * and rows handed to the engine.
 */
public class QueryStatistics {
    public int nativeRowsFetched;
    public long rowsReturnedToHsql;

    /** Called before each request. */
    public void reset() {
        nativeRowsFetched = 0;
        rowsReturnedToHsql = 0;
    }

    /** One row: whether statistics are on, then the two counts. */
    public CommandRowSet toStatsTable(boolean enabled) throws DriverException {
        MongoDBRowSet rowSet = new MongoDBRowSet(new String[] { "STATS_ENABLED", "NATIVE_ROWS_FETCHED", "ROWS_RETURNED" });
        rowSet.addRow(new String[] { Boolean.toString(enabled), Integer.toString(nativeRowsFetched), Long.toString(rowsReturnedToHsql) });
        rowSet.computeWidths();
        return rowSet;
    }
}
