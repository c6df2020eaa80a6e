/*
 * Checks and repairs sales order entries whose stored confirmation amount disagrees with the
 * audited revenue confirmation bills (billstatus "C") that point back to them.
 * exeInspectUnitExtPlugin sums the confirmation amounts for each order entry and reports every
 * entry whose stored amount differs. fixedBizData reloads the confirmation entries for the given
 * orders, recomputes quantity, base quantity and amount for each entry, writes them onto the order
 * entries and saves the orders. Both paths link confirmation entries to orders through
 * e_corebillid and e_corebillentryid, with e_corebilltype "sm_salorder".
 */
package kd.mpscmm.msbd.datamanage.inspect.sm;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.datamanage.business.AbstractDmfPlugin;
import kd.mpscmm.msbd.datamanage.common.pojo.FixedDataInfo;

/**
 * 校验销售订单确认金额是否一致
 */
public class SalOrderConfirmAmountPlugin extends AbstractDmfPlugin {
    //日志
    public static final Log logger = LogFactory.getLog(SalOrderConfirmAmountPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Units and quantities are loaded along with the amount because fixedBizData also rewrites
        // confirmqty and confirmbaseqty.
        Collections.addAll(e.getFieldKeys(), "id", "billno", "billentry.id", "billentry.seq", "billentry.material",
                "billentry.unit","billentry.baseunit", "billentry.confirmqty","billentry.confirmbaseqty", "billentry.confirmamount");
        getInspectOptionInfo().setBizDataType(1);
    }

    @Override
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet saleOrderBill) {
        List<OperateErrorInfo> errorInfo = new ArrayList<>(16);
        try {
            QFilter statusFilter = new QFilter("billstatus", "=", "C");
            QFilter corebilltypeFilter = new QFilter("entry.e_corebilltype", "=", "sm_salorder");
            DataSet revcfmbill = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ar_revcfmbill", "entry.e_corebillid as corebillid "
                    + ",entry.e_corebillentryid as corebillentryid "
                    + ",entry.e_confirmqty as confirmqty"
                    + ",entry.e_confirmamt as confirmamt ", new QFilter[]{statusFilter, corebilltypeFilter}, null);

            // Several confirmation entries can point at one order entry, so their amounts are
            // summed first, and grouping by both ids gives one row per order entry. Quantities are
            // dropped here because only the amount is compared.
            revcfmbill = revcfmbill.groupBy(new String[]{"corebillid", "corebillentryid"}).sum("confirmamt").finish();

            // The inner join keeps only order entries that have at least one matching
            // confirmation, so an entry with no confirmation bill is never reported. Example:
            // confirmamount 100 with confirmations of 60 and 30 gives confirmamt 90, the where
            // clause keeps the row, and one error is added for that entry.
            saleOrderBill = saleOrderBill.join(revcfmbill, JoinType.INNER).on("id", "corebillid")
                    .on("billentry.id", "corebillentryid").select(new String[]
                                    {"id", "billno", "billentry.id as entryid", "billentry.seq as seq", "billentry.confirmamount as confirmamount", "confirmamt"})
                    .finish().where("confirmamount!=confirmamt");
            for (Row row : saleOrderBill) {
                String msg = String.format(ResManager.loadKDString("单据“%1$s”的行号“%2$s”累计确认金额和收入确认单累计确认金额不一致。",
                        "salOrderConfirmAmountPlugin_1", "mpscmm-msbd-datamanage"), row.get("billno"), row.get("seq"));
                errorInfo.add(getExpMsg(this.getClass().getSimpleName(), msg,
                        row.get("id"), row.get("entryid"), (String) row.get("billno")));
            }
        } finally {
            // This closes whatever DataSet saleOrderBill holds at this point: the joined, filtered
            // result if the join ran, otherwise the set that was passed in.
            saleOrderBill.close();
        }
        return errorInfo;
    }

    @Override
    public String fixedBizData(DynamicObject[] bizData) {
        // No input returns null before any query or save runs.
        if (bizData == null || bizData.length == 0) {
            return null;
        }
        // Records the current user and time; the before/after line for each entry is attached
        // later, and the whole object is serialized as the result.
        FixedDataInfo fixedDataInfo = new FixedDataInfo(RequestContext.get().getCurrUserId(), FORMATTER.format(LocalDateTime.now()));
        List<FixedDataInfo> fixedDataInfoList = new ArrayList<>(16);
        // Keyed by entry primary key so each confirmation entry can be matched back to the order
        // entry object that is updated in place.
        Map<Object,DynamicObject> salOrderEntrymap = new HashMap<>(16);
        //获取销售订单
        for (DynamicObject bill : bizData){
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry:entrys){
                salOrderEntrymap.put(entry.getPkValue(),entry);
            }
        }
        //获取收入确认单
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter corebilltypeFilter = new QFilter("entry.e_corebilltype", "=", "sm_salorder");
        // Limits the load to confirmation entries that point at the given order entries; the
        // containsKey check below still skips other entries of the same confirmation bill.
        QFilter idFilter = new QFilter("entry.e_corebillentryid", "in", salOrderEntrymap.keySet());
        String resultStr;
        try {
            DynamicObject[] revcfmbills = BusinessDataServiceHelper.load("ar_revcfmbill",
                    "entry.e_corebillid, " +
                            "entry.e_corebillno," +
                            "entry.e_corebillentryid," +
                            "entry.e_material," +
                            "entry.e_measureunit " +
                            ",entry.e_confirmqty" +
                            ",entry.e_confirmamt ",
                    new QFilter[]{statusFilter, corebilltypeFilter, idFilter}, null);
             Map<Long,List<Map<String,Object>>> revcfmMap = new HashMap<>(16);
            for(DynamicObject revcfmbill:revcfmbills){
                DynamicObjectCollection entrys = revcfmbill.getDynamicObjectCollection("entry");
                for (DynamicObject entry:entrys){
                    Long entryId = entry.getLong("e_corebillentryid");
                    if (!salOrderEntrymap.containsKey(entryId)){
                        continue;
                    }
                    Map<String,Object> revcfm = new HashMap<>(16);
                    revcfm.put("corebillid",entry.getLong("e_corebillid"));
                    revcfm.put("corebillno",entry.getString("e_corebillno"));
                    revcfm.put("measureunit",entry.getDynamicObject("e_measureunit"));
                    revcfm.put("confirmqty",entry.getBigDecimal("e_confirmqty"));
                    revcfm.put("confirmamt",entry.getBigDecimal("e_confirmamt"));
                    revcfm.put("material",entry.getDynamicObject("e_material"));
                    // Groups confirmation entries by the order entry they reference, keeping each
                    // one's quantity, amount and unit for the conversions below.
                    if (revcfmMap.get(entryId)!= null){
                        List<Map<String,Object>> revcfmList = revcfmMap.get(entry.getLong("e_corebillentryid"));
                        revcfmList.add(revcfm);
                    }else{
                        List<Map<String,Object>> revcfmList = new ArrayList<>(8);
                        revcfmList.add(revcfm);
                        revcfmMap.put(entryId,revcfmList);
                    }
                }
            }
            Iterator<Map.Entry<Long,List<Map<String,Object>>>> iterator =
                     revcfmMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Long,List<Map<String,Object>>> row = iterator.next();
                DynamicObject entry = salOrderEntrymap.get(row.getKey());
                if (entry == null){
                    continue;
                }
                // unit starts at 0L as a "not yet set" marker; the first confirmation's unit
                // replaces it, and any later different unit clears isUnitSame.
                boolean isUnitSame = true;//true 表示相等
                // The bill id and number for the fix record come from the first confirmation in
                // the group.
                Long corebillid = (Long) row.getValue().get(0).get("corebillid");
                String corebillno = (String) row.getValue().get(0).get("corebillno");
                BigDecimal qty = BigDecimal.ZERO;
                BigDecimal baseQty = BigDecimal.ZERO;
                BigDecimal amount = BigDecimal.ZERO;
                Long materialId = (Long) entry.getDynamicObject("material").getDynamicObject("masterid").getPkValue();
                Long unit = 0L;
                for (Map<String,Object> map : row.getValue()) {
                   DynamicObject revcfmUnit = (DynamicObject) map.get("measureunit");
                    if (unit.equals(0L)){
                        unit = (Long) revcfmUnit.getPkValue();
                    } else if(!unit.equals(revcfmUnit.getPkValue())){
                        isUnitSame = false;
                    }
                    // The amount is always the plain sum of the confirmation amounts, whatever
                    // their units; units only matter for quantities.
                    amount = amount.add((BigDecimal) map.get("confirmamt"));
                }
                if (isUnitSame){
                    BigDecimal muConv = null;
                    // When the confirmations use the order entry's own unit, quantities add
                    // directly and are converted to the base unit once. Example: if
                    // getMUConv(material, box, piece) gives 12 and the confirmations hold 2 and 3
                    // boxes, qty is 5 and baseQty is 60.
                    if (unit.equals(entry.getDynamicObject("unit").getPkValue())){
                        muConv = MaterialHelper.getMUConv(materialId,
                                entry.getDynamicObject("unit"),
                                entry.getDynamicObject("baseunit"),
                                true);
                        for (Map<String, Object> map : row.getValue()) {
                            qty = qty.add((BigDecimal) map.get("confirmqty"));
                        }
                        baseQty = qty.multiply(muConv);
                    }else{
                        // All confirmations share one unit that differs from the order unit, so a
                        // single factor is fetched once and reused. The base total is then
                        // converted back into the order unit.
                        for (Map<String, Object> map : row.getValue()) {
                            if (muConv == null){//只有第一次需要获取
                                muConv = MaterialHelper.getMUConv(materialId,
                                        (DynamicObject) map.get("measureunit"),
                                        entry.getDynamicObject("baseunit"),
                                        true);
                            }
                            baseQty = baseQty.add(((BigDecimal) map.get("confirmqty")).multiply(muConv));
                        }
                        BigDecimal salMuConv = MaterialHelper.getMUConv(materialId,
                                entry.getDynamicObject("baseunit"),
                                entry.getDynamicObject("unit"),
                                true);
                        qty = baseQty.multiply(salMuConv);
                    }
                }else{
                    // With mixed units, each confirmation gets its own factor to the base unit
                    // before summing. Example: 2 boxes at 12 and 6 pieces at 1 give baseQty 30;
                    // with a base-to-box factor of 1/12, qty becomes 2.5.
                    for (Map<String, Object> map : row.getValue()) {
                        BigDecimal muConv = MaterialHelper.getMUConv(materialId,
                                (DynamicObject) map.get("measureunit"),
                                entry.getDynamicObject("baseunit"),
                                true);
                        baseQty = baseQty.add(((BigDecimal) map.get("confirmqty")).multiply(muConv));
                    }
                    BigDecimal salMuConv = MaterialHelper.getMUConv(materialId,
                            entry.getDynamicObject("baseunit"),
                            entry.getDynamicObject("unit"),
                            true);
                    qty = baseQty.multiply(salMuConv);
                }
                // Built before the set calls so that it holds the stored values next to the
                // recomputed ones.
                String entryStr = "seq:" + entry.get("seq") + " | entryId: " + entry.getPkValue() + " | before_qty:"+ entry.get("confirmqty") + " |after_qty:" + qty
                        + " |before_amount:"+ entry.get("confirmamount") + " |after_amount:" + amount;
                // Only entries with at least one matching confirmation reach here; other entries
                // keep their values, although their bills are still saved below.
                entry.set("confirmbaseqty",baseQty);
                entry.set("confirmqty",qty);
                entry.set("confirmamount",amount);
                fixedDataInfoList.add(new FixedDataInfo(corebillid,corebillno,entryStr));
            }
            // 更新
            fixedDataInfo.setFixedDataInfoList(fixedDataInfoList);
            List<DynamicObject> datas = new ArrayList<>(200);
            // Saves every order passed in, changed or not, in batches of 200 with a one-second
            // pause after each full batch, then saves any partial batch after the loop. Example:
            // 450 orders give saves of 200, 200 and 50, with two pauses.
            for (int i = 0; i < bizData.length; i++) {
                // 装载数据
                datas.add(bizData[i]);
                // 每满200条保存一次
                if (datas.size() == 200) {
                    SaveServiceHelper.save(datas.toArray(new DynamicObject[]{}));
                    datas.clear();
                    Thread.sleep(1000);
                }
            }
            if (datas.size() > 0) {
                SaveServiceHelper.save(datas.toArray(new DynamicObject[]{}));
            }
            resultStr = SerializationUtils.toJsonString(fixedDataInfo);
        } catch (Throwable e) {
            resultStr = e.toString() + ":" + Arrays.toString(e.getStackTrace());
            logger.error(fixedDataInfo.toString());
        }
        return resultStr;
    }
}
