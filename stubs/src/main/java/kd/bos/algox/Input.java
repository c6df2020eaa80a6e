/* Stand-in for the platform (stubs/): the rows a job starts from. */
package kd.bos.algox;

import java.util.List;

import kd.bos.algo.RowMeta;

public class Input {
    final RowMeta rowMeta;
    final List<Object[]> rows;

    public Input(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }
}
