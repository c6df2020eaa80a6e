/* Stand-in for the platform (stubs/): the columns of a row. */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public int getFieldIndex(String name) {
        return Arrays.stream(fields).map(Field::getName).toList().indexOf(name);
    }
}
