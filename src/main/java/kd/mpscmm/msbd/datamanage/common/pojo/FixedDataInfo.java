package kd.mpscmm.msbd.datamanage.common.pojo;

import java.util.List;

/**
 * What a repair did: the run (user and time) holding one line per repaired entry (bill id, bill
 * number and detail). It is returned as JSON.
 */
public class FixedDataInfo {
    private Long userId;
    private String time;
    private Long billId;
    private String billNo;
    private String detail;
    private List<FixedDataInfo> fixedDataInfoList;

    public FixedDataInfo(long userId, String time) {
        this.userId = userId;
        this.time = time;
    }

    public FixedDataInfo(Long billId, String billNo, String detail) {
        this.billId = billId;
        this.billNo = billNo;
        this.detail = detail;
    }

    public void setFixedDataInfoList(List<FixedDataInfo> fixedDataInfoList) {
        this.fixedDataInfoList = fixedDataInfoList;
    }

    @Override
    public String toString() {
        return "FixedDataInfo{userId=" + userId + ", time=" + time + ", billId=" + billId + ", billNo=" + billNo
                + ", detail=" + detail + ", fixedDataInfoList=" + fixedDataInfoList + "}";
    }
}
