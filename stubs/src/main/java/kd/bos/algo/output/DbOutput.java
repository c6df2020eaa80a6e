/* Stand-in for the platform (stubs/): a job's output to a table; here the rows are kept in memory. */
package kd.bos.algo.output;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;

public class DbOutput {
    private final String dbRoute;
    private final String sql;
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DbOutput(String dbRoute, String sql, RowMeta rowMeta) {
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.rowMeta = rowMeta;
    }

    public void write(List<Object[]> values) {
        rows.addAll(values);
    }
}
