package kd.mpscmm.msbd.datamanage.business.function.algoxinput;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Input;
import kd.bos.dataentity.utils.StringUtils;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;

/**
 * The input of the AlgoX inspection job: one row per batch of record ids, holding the batch
 * number (groupid) and the batch's ids joined by commas (idlist).
 */
public class InsValidInput {
    private final List<Object> ids;
    private final long batchSize;

    public InsValidInput(List<Object> ids, long batchSize) {
        this.ids = ids;
        this.batchSize = batchSize;
    }

    public Input createBizDataInput(RowMeta rowMeta) {
        List<List<Object>> batches = DmfSchemeExecuteHelper.partition(ids, (int) batchSize);
        List<Object[]> rows = new ArrayList<>(batches.size());
        for (int i = 0; i < batches.size(); i++) {
            rows.add(new Object[]{i, StringUtils.join(batches.get(i).toArray(), ",")});
        }
        return new Input(rowMeta, rows);
    }
}
