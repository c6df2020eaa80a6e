/* Stand-in for the platform (stubs/): a job; committing it runs it here and now. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class JobSession {
    final List<Runnable> outputs = new ArrayList<>();

    public DataSetX fromInput(Input input) {
        return new DataSetX(this, input.rowMeta, () -> input.rows);
    }

    public void asyncCommit(long timeout, long checkInterval, TimeUnit unit, JobCallback callback) {
        try {
            outputs.forEach(Runnable::run);
        } catch (RuntimeException e) {
            callback.onFailed(e);
            return;
        }
        callback.onSuccess();
    }
}
