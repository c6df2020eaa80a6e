package kd.mpscmm.msbd.datamanage.common.pojo;

/**
 * How a plug-in wants its data: the key of the entry whose rows it inspects and the kind of
 * business data.
 */
public class InspectOptionInfo {
    private String billEntrySympol;
    private int bizDataType;

    public void setBillEntrySympol(String billEntrySympol) {
        this.billEntrySympol = billEntrySympol;
    }

    public void setBizDataType(int bizDataType) {
        this.bizDataType = bizDataType;
    }
}
