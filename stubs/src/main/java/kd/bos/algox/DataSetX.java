/* Stand-in for the platform (stubs/): a job's data set, computed when the job is committed. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DbOutput;

public class DataSetX {
    private final JobSession session;
    private final RowMeta rowMeta;
    private final Supplier<List<Object[]>> rows;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<Object[]>> rows) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Grouped groupBy(String[] keys) {
        return new Grouped(keys);
    }

    public void output(DbOutput output) {
        session.outputs.add(() -> output.write(rows.get()));
    }

    /** The rows grouped by the key columns. */
    public class Grouped {
        private final String[] keys;

        Grouped(String[] keys) {
            this.keys = keys;
        }

        public DataSetX reduceGroup(GroupReduceFunction function) {
            return new DataSetX(session, function.getResultRowMeta(), () -> {
                Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
                for (Object[] row : rows.get()) {
                    List<Object> key = Stream.of(keys).map(name -> row[rowMeta.getFieldIndex(name)]).collect(Collectors.toList());
                    groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
                }
                List<Object[]> out = new ArrayList<>();
                groups.values().forEach(group -> function.reduce(group, out));
                return out;
            });
        }
    }
}
