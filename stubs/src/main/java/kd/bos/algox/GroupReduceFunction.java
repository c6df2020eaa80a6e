/* Stand-in for the platform (stubs/): turns the rows of one group into output rows. */
package kd.bos.algox;

import java.util.List;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction {
    public abstract void reduce(List<Object[]> group, List<Object[]> out);

    public abstract RowMeta getResultRowMeta();
}
