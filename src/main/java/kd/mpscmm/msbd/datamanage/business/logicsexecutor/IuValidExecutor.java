/*
 * Runs one inspection unit's enabled validation rules against the records of the entity the unit
 * names, and returns one error entry for each record and rule that fails. executeUnitLogic first
 * keeps only the plan filters the entity can evaluate and counts the matching rows. It rejects the
 * run above 100000 rows or above the task's maximum, then records the count. It then picks a path:
 * a broadcast shard, batched loading, an AlgoX job, or a single load. Every path that checks
 * records ends in executeDmfUnit, and error lists are capped at 10000 entries. All limits and
 * counters come from the shared inherited inspectUnitContext.
 */
package kd.mpscmm.msbd.datamanage.business.logicsexecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datamanage.business.function.algoxcallback.InspectSuccessCallBack;
import kd.mpscmm.msbd.datamanage.business.function.algoxinput.InsValidInput;
import kd.mpscmm.msbd.datamanage.business.function.algoxreduce.IuValidCalculateFunction;
import kd.mpscmm.msbd.datamanage.business.helper.ConditionAnalysisHelper;
import kd.mpscmm.msbd.datamanage.business.helper.DmfSchemeExecuteHelper;
import kd.mpscmm.msbd.datamanage.common.util.InspectUnitContext;

/**
 * Holds no state beyond the logger; batch sizes, limits, broadcast settings and log entry ids are
 * all read from the inherited inspectUnitContext.
 */
public class IuValidExecutor extends AbstractInspectUnitExecutor {
    private static final Log logger = LogFactory.getLog(IuValidExecutor.class);

    public IuValidExecutor(InspectUnitContext inspectUnitContext) {
        super(inspectUnitContext);
    }

    /**
     * Appends the plan filters to the caller's inspectUnitQFilter list, so the caller's list is
     * changed. Limit breaches come back as a one-entry error list rather than as an exception.
     */
    @Override
    public List<OperateErrorInfo> executeUnitLogic(DynamicObject inspectUnit, List<QFilter> inspectUnitQFilter) {
        // 1.获取实体，工具处理数据集
        String inspectEntity = (String) inspectUnit.getDynamicObject("entity").getPkValue();
        // Plan filters whose property does not exist on this entity are dropped first, so the
        // count and the key queries below never filter on a missing field.
        List<QFilter> enablePlanQFilter = this.getEnablePlanQFilter(inspectEntity);
        if (enablePlanQFilter != null) {
            inspectUnitQFilter.addAll(enablePlanQFilter);
        }
        QFilter[] qFilter = inspectUnitQFilter.toArray(new QFilter[0]);
        //查询出根据此次过滤条件该实体下对应的数据
        int count = ORM.create().count(this.getClass().getName(), inspectEntity, qFilter);
        // This fixed ceiling is checked before the task maximum, so it applies even when the task
        // maximum is zero or higher.
        if (count > 100000) {
            String expMsg = ResManager.loadKDString("本次巡检数据量超过10万，建议写插件完成，或者调整过滤条件将巡检数据量降低。", "IuValidExecutor_3", "mpscmm-msbd-datamanage", new Object[0]);
            return getOperateErrorInfo(inspectEntity, expMsg);
        }
        long maxInspectNum = inspectUnitContext.getMaxInspectNum();
        // A task maximum of zero means no task limit; with count 500 and maximum 300 an error is
        // returned, and with maximum 0 the run goes on.
        if ((count > maxInspectNum) && (maxInspectNum != 0)) {
            String expMsg = String.format(ResManager.loadKDString("待巡检数量（%1$d）超过巡检任务上定义的最大巡检数量（%2$d）。", "IuValidExecutor_4", "mpscmm-msbd-datamanage", new Object[0]), count, maxInspectNum);
            return getOperateErrorInfo(inspectEntity, expMsg);
        }
        //记录数量
        inspectUnitContext.getInspectUnitCountNum().put((Long) inspectUnit.getPkValue(), (long) count);
        long batchMaxNum = inspectUnitContext.getBatchMaxNum();
        //广播事务Broadcast
        ShardingUtil.BroadcastVO broadcast = this.inspectUnitContext.getBroadcast();
        // 如果批量处理数量为0则默认给2000
        long factBatchMaxNum = batchMaxNum == 0 ? 2000 : batchMaxNum;
        if (broadcast != null) {
            // Index is this executor's position and total is the number of executors taking part
            // in the broadcast.
            int index = broadcast.getIndex();
            int total = broadcast.getTotal();
            // Keys are fetched in id order, the same for every executor, up to the counted total,
            // and then shared out between executors.
            List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(inspectEntity, qFilter, "id", count);
            List<Object> entityDataIdList = new ArrayList<>(16);
            for (int i = 0; i < objectList.size(); i++) {
                // Round-robin split by key position: with total 3 and index 1, this executor takes
                // the keys at positions 1, 4, 7 and so on, so the shards never overlap.
                if (i % total == index) {
                    entityDataIdList.add(objectList.get(i));
                }
            }
            logger.info("广播事务处理MyTaskBroadcast,分片参数: 总数：{} 当前执行器序号： {}。处理了{}条数据中的：{}", total, index, entityDataIdList.size(), StringUtils.join(entityDataIdList.toArray(), ","));
            //如果此次的分片后大于批处理数量就使用切割数据方式处理
            if (entityDataIdList.size() > factBatchMaxNum) {
                return batchExeData(inspectEntity, inspectUnit, entityDataIdList, factBatchMaxNum);
            }
            // A shard within the batch size is loaded in a single call through the entity's
            // metadata.
            DynamicObject[] bizDataArray = BusinessDataServiceHelper.load(entityDataIdList.toArray(), EntityMetadataCache.getDataEntityType(inspectEntity));
            return executeDmfUnit(inspectEntity, inspectUnit, bizDataArray);
        } else {
            // Compared with the raw configured size: with batchMaxNum 0 and count 5 the batched
            // path is taken, and it then uses 2000 per batch.
            if (count > batchMaxNum) {
                //切割每次读取的数量
                //判断单批处理数量大于十万使用flinkX
                List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(inspectEntity, qFilter, null, count);
                return batchExeData(inspectEntity, inspectUnit, objectList, factBatchMaxNum);
            } else {
                // Small result sets are loaded all at once through the inherited
                // analysisDmfDataRange and checked in one pass.
                DynamicObject[] bizDataArray = analysisDmfDataRange(inspectEntity, qFilter, count);
                //返回错误提示信息
                return executeDmfUnit(inspectEntity, inspectUnit, bizDataArray);
            }
        }
    }

    /**
     * 切割数据处理
     *
     * @param inspectEntity 当前实体
     * @param inspectUnit   当前巡检单元
     * @param objectList    查询的ID集合
     * @return 错误日志
     */
    private List<OperateErrorInfo> batchExeData(String inspectEntity, DynamicObject inspectUnit, List<Object> objectList, long factBatchMaxNum) {
        // Batch sizes above 100000 hand the work to an asynchronous AlgoX job. Results are written
        // straight to the detail table, and an empty list is returned at once.
        if (factBatchMaxNum > 100000) {
            //使用AlgoX,并且由这里调用callback
            JobSession jobSession = AlgoX.createSession(this.getClass().getName());
            // The name "groupid" must stay identical to the groupBy key below.
            Field fid = new Field("groupid", DataType.IntegerType);
            Field idlist = new Field("idlist", DataType.StringType);
            RowMeta rowMeta = new RowMeta(new Field[]{fid, idlist});
            // The input is built from the key list and the batch size, and its rows are shaped by
            // the two-column rowMeta above.
            InsValidInput inspectCustomizedInput = new InsValidInput(objectList, factBatchMaxNum);
            DataSetX inputDataSetX = jobSession.fromInput(inspectCustomizedInput.createBizDataInput(rowMeta));
            //注册算子
            Long inspectUnitId = (Long) inspectUnit.getPkValue();
            // The log entry id is looked up by the unit's key and given to both the reduce
            // function and the success callback, so rows and completion refer to the same log
            // entry.
            Long entryId = inspectUnitContext.getLogEntryIdInspectId().get(inspectUnitId);
            inputDataSetX = inputDataSetX.groupBy(new String[]{"groupid"}).reduceGroup(new IuValidCalculateFunction(inspectEntity, entryId, inspectUnit));
            // DbOutput takes the reduce output's row meta as its parameter layout, so those
            // columns must match these eight placeholders in order.
            String insertSql = "insert into t_msbd_inspectlogentry_e(fdetailid,fentryid,fseq,fobjid,fobjentryid,fobjtypeid,fobjdes,fbizuniquesympol) values(?,?,?,?,?,?,?,?)";
            DbOutput outPut = new DbOutput("scm", insertSql, inputDataSetX.getRowMeta());
            inputDataSetX.output(outPut);
            jobSession.asyncCommit(60, 59, TimeUnit.SECONDS, new InspectSuccessCallBack(entryId));
            return Collections.emptyList();
        }
        // Each chunk holds at most factBatchMaxNum keys; the long is cast to int for the helper.
        List<List<Object>> partitionList = DmfSchemeExecuteHelper.partition(objectList, (int) factBatchMaxNum);
        List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(16);
        for (List<Object> batchBillNo : partitionList) {
            // Termination is checked before every chunk, so a stop request takes effect between
            // chunks. It then throws, and the errors gathered so far are not returned.
            boolean mulTermination = DmfSchemeExecuteHelper.getMulTermination((Long)inspectUnit.getPkValue());
            if (mulTermination) {
                throw new KDBizException(ResManager.loadKDString("该巡检模型已经被终止，终止期间内，不允许再次被执行。", "IuValidExecutor_2", "mpscmm-msbd-datamanage", new Object[0]));
            }
            // Each chunk is loaded only when it is reached, so at most one chunk of records is
            // held at a time.
            DynamicObject[] batchObject = queryDynamicObject(batchBillNo,inspectEntity);
            List<OperateErrorInfo> singleErrorInfo = executeDmfUnit(inspectEntity, inspectUnit, batchObject);
            operateErrorInfoList.addAll(singleErrorInfo);
            //对错误提示信息进行判断，大于10000条日志中断处理
            if (operateErrorInfoList.size() > 10000) {
                operateErrorInfoList = operateErrorInfoList.subList(0, 10000);
                break;
            }
            // Pauses through the inherited waitTime before the next chunk; this also runs after
            // the last chunk unless the cap broke the loop.
            waitTime(1000L);
        }
        return operateErrorInfoList;
    }

    /**
     * 执行规则解决方案
     *
     * @param inspectEntity 当前实体
     * @param dmfUnit       当前巡检单元
     * @param bills         需要批量处理的数据集合
     * @return 错误日志
     */
    public List<OperateErrorInfo> executeDmfUnit(String inspectEntity, DynamicObject dmfUnit, DynamicObject[] bills) {
        // Each row is one rule, carrying an enable flag and a serialized condition in
        // validjson_tag.
        DynamicObjectCollection validEntityRows = dmfUnit.getDynamicObjectCollection("validentity");
        List<OperateErrorInfo> operateErrorInfoList = new ArrayList<>(16);
        //验证当前实体是否存在单据编号
        String fieldKey = "billno";
        // Checked once per call, because the metadata is the same for every record.
        boolean isFieldKeyFlag = judgeExistsField(inspectEntity, fieldKey);
        // Stays empty for entities without a bill number field, so their error titles are blank.
        String billNo = "";
        for (DynamicObject bill : bills) {
            if (isFieldKeyFlag) {
                //如果单据不是单据实体类型，此处赋予编号为空
                billNo = bill.getString(fieldKey);
            }
            for (DynamicObject conditionRow : validEntityRows) {
                //获取是否启用
                boolean validEnable = conditionRow.getBoolean("validenable");
                if (!validEnable) {
                    continue;
                }
                String expressionEntity = (String) conditionRow.get("validjson_tag");
                // The rule is parsed again for each record and rule pair; nothing is cached here.
                ConditionValidation conditionValidation = DmfSchemeExecuteHelper.getConditionValidation(expressionEntity);
                //定义返回参数
                String expression = conditionValidation.getExpression();
                String entityKey = conditionValidation.getEntityKey();
                //定义条件
                CRCondition condition = new CRCondition();
                //公式
                condition.setExpression(expression);
                // The full formula is built against the inspected entity's metadata so that the
                // field names in the expression resolve.
                condition.buildFullFormula(MetadataServiceHelper.getDataEntityType(inspectEntity));
                boolean exeResultFlag = ConditionAnalysisHelper.doExeCondition(inspectEntity, bill, condition,
                        entityKey);
                boolean trueThrow = conditionValidation.isTrueThrow();
                // An error is raised when the result equals the rule's flag. With trueThrow true,
                // a condition that holds is an error; with false, a condition that fails is an
                // error.
                if (exeResultFlag == trueThrow) {
                    // The record's primary key fills both id slots, tying the error to that
                    // record.
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("DmfUnitService.excuteDmfUnitValidExpression", ErrorLevel.Error, bill.getPkValue(), bill.getPkValue());
                    operateErrorInfo.setTitle(billNo);
                    operateErrorInfo.setEntityKey(inspectEntity);
                    String msg;
                    if (isFieldKeyFlag) {
                        msg = String.format(ResManager.loadKDString("单据（编号：%1$s）存在如下问题：%2$s", "IuValidExecutor_0", "mpscmm-msbd-datamanage", new Object[0]), billNo, conditionValidation.getMessage().getLocaleValue());
                    } else {
                        msg = String.format(ResManager.loadKDString("存在如下问题：%s", "IuValidExecutor_1", "mpscmm-msbd-datamanage", new Object[0]),  conditionValidation.getMessage().getLocaleValue());
                    }
                    operateErrorInfo.setMessage(msg);
                    operateErrorInfoList.add(operateErrorInfo);
                }
            }
            //对错误提示信息进行判断，大于10000条日志中断处理
            if (operateErrorInfoList.size() > 10000) {
                operateErrorInfoList = operateErrorInfoList.subList(0, 10000);
                break;
            }
        }
        return operateErrorInfoList;
    }

    /**
     * 获取建的过滤条件
     *
     * @param inspectEntity 当前实体
     * @return 组装后的条件
     */
    private List<QFilter> getEnablePlanQFilter(String inspectEntity) {
        // Copied into a new list, so removing items below leaves the context's shared plan filters
        // untouched.
        List<QFilter> inspectPlanQFilter = inspectUnitContext.getInspectPlanQFilter();
        List<QFilter> qFilterList = inspectPlanQFilter.stream().collect(Collectors.toList());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(inspectEntity);
        Set<Map.Entry<String, EntityType>> entries = dataEntityType.getAllEntities().entrySet();
        Iterator<QFilter> qFilterIterator = qFilterList.iterator();
        while (qFilterIterator.hasNext()) {
            boolean flag = false;
            QFilter qFilter = qFilterIterator.next();
            String property = qFilter.getProperty();
            for (Map.Entry<String, EntityType> entry : entries) {
                EntityType value = entry.getValue();
                // Entities whose key contains "_lk" are ignored when looking for the property.
                if (entry.getKey().contains("_lk")) {
                    continue;
                }
                IDataEntityProperty entityProperty = value.findProperty(property);
                if (entityProperty != null) {
                    flag = true;
                    break;
                }
            }
            // A filter is kept if any remaining entity of this type declares its property;
            // otherwise it is removed.
            if (!flag) {
                qFilterIterator.remove();
            }
        }
        return qFilterList;
    }


    /**
     * True only if a non-"_lk" entity that is a BillEntityType declares the field, so a matching
     * field on another entity type is not counted.
     */
    private boolean judgeExistsField(String inspectEntity, String fieldKey) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(inspectEntity);
        Set<Map.Entry<String, EntityType>> entries = dataEntityType.getAllEntities().entrySet();
        boolean flag = false;
        for (Map.Entry<String, EntityType> entry : entries) {
            if (entry.getKey().contains("_lk")) {
                continue;
            }
            EntityType value = entry.getValue();
            if (!(value instanceof BillEntityType)) {
                continue;
            }
            IDataEntityProperty entityProperty = value.findProperty(fieldKey);
            if (entityProperty != null) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Builds a one-entry list for run-level failures. Both ids are 0 because the error belongs to
     * no record, and the title is the literal "error".
     */
    private List<OperateErrorInfo> getOperateErrorInfo(String inspectEntity, String expMsg) {
        List<OperateErrorInfo> collectData = new ArrayList<>(16);
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo(this.getClass().getName(), ErrorLevel.Error, 0L, 0L);
        operateErrorInfo.setMessage(expMsg);
        operateErrorInfo.setTitle("error");
        operateErrorInfo.setEntityKey(inspectEntity);
        Collections.addAll(collectData, operateErrorInfo);
        return collectData;
    }
}
