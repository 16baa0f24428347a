/*
 * Starts salary calculation for change-data bills and publishes the work as queue messages. Before
 * the operation transaction it checks for and takes a per-bill mutex under the "calsalary" tag. In
 * a separate committed transaction it marks each bill PUSHING_SALARY, then moves each bill's
 * bizdata rows from status "1", "4" or "7" to "2". After the transaction it pages through the
 * status-"2" rows of each bill, directly for the vertical model and through their parent records
 * for the horizontal model, and publishes them in batches. When publishing throws or finds
 * nothing, rollbackBillTransSalaryStatus releases the mutex and resets the bill status; a throw
 * does so for the bills not yet published too, and a failed move to "2" for every bill.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.swc.hpdi.business.helper.BizDataBillMutexHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.BizDataTransSalaryStatusHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.common.constants.BizDataTransSalaryStatusEnum;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillCalSalaryValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 异动数据按月算薪操作插件
 *
 */
public final class BizDataBillCalSalaryOp extends AbstractOperationServicePlugIn {

    /**
     * Log
     */
    private static final Log LOGGER = LogFactory.getLog(BizDataBillCalSalaryOp.class);

    /**
     * 批量边界
     */
    private static final int BASE_BATCH_SIZE = 10000;

    /**
     * Loads every bill property that the later callbacks read. id and billno are the keys for the
     * mutex, the queries and the cache key, mulbizitem sizes the horizontal batches, and
     * bizitemgroup.modeltype chooses between the horizontal and vertical paths.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("transsalarystatus");
        //横向业务项
        fieldKeys.add("mulbizitem");
        //业务项分组
        fieldKeys.add("bizitemgroup");
        // isHorizontalModel reads the nested modeltype through bizitemgroup, so the dotted key is
        // needed as well as the reference itself.
        fieldKeys.add("bizitemgroup.modeltype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BizDataBillCalSalaryValidator());
    }

    /**
     * 事务加锁 事务开启前校验是否存在互斥 互斥则提醒用户 不存在互斥则加锁
     *
     * @param args argument
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        long beginTotal = System.currentTimeMillis();
        DynamicObject[] dataEntities = args.getDataEntities();
        // With no bills there is nothing to lock or update, so the method returns before any mutex
        // is touched.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        //获取单据id集合
        List<Long> billIds = Arrays.stream(dataEntities)
                .map(entity -> entity.getLong("id"))
                .collect(Collectors.toList());
        //获取单据编码集合
        List<String> billNos = Arrays.stream(dataEntities)
                .map(entity -> entity.getString("billno"))
                .collect(Collectors.toList());
        LOGGER.info("[CalSalary][beginTx] START. billCount={}, billIds={}", billIds.size(), billIds);

        long t1 = System.currentTimeMillis();
        // The first check lets the user see every conflicting message together, before any lock is
        // attempted.
        List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
        LOGGER.info("[CalSalary][beginTx] Step1 checkBillMutex cost={}ms, conflictCount={}",
                System.currentTimeMillis() - t1, conflictMsgs.size());
        if (!conflictMsgs.isEmpty()) {
            throw new KDBizException(new ErrorCode("", String.join("\n", conflictMsgs)), new Object[0]);
        }

        long t2 = System.currentTimeMillis();
        // The lock can still fail if another operation takes it between the check and this call.
        // In that case the check is run again so the user sees the new conflict, and the generic
        // fallback message is used only when that check finds nothing.
        boolean locked = BizDataBillMutexHelper.requireBillMutex(billIds, "calsalary");
        if (!locked) {
            LOGGER.info("[CalSalary][beginTx] Step2 requireBillMutex FAILED, cost={}ms", System.currentTimeMillis() - t2);
            List<String> msgs = BizDataBillMutexHelper.checkBillMutex(billIds);
            String errMsg = msgs.isEmpty() ? HPDIResMgrOpPlugin.getMsgOfBillMutexFallback() : String.join("\n", msgs);
            throw new KDBizException(new ErrorCode("", errMsg), new Object[0]);
        }
        LOGGER.info("[CalSalary][beginTx] Step2 requireBillMutex SUCCESS, cost={}ms", System.currentTimeMillis() - t2);

        long t3 = System.currentTimeMillis();
        // A new, separately committed transaction makes PUSHING_SALARY stored and visible at once,
        // independent of the outcome of the surrounding operation transaction.
        TXHandle txHandle = TX.requiresNew();
        try {
            // The bills are queried again with only id and transsalarystatus, so the update writes
            // just the status field.
            DynamicObject[] billsToUpdate = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
                    "id, transsalarystatus",
                    new QFilter[]{new QFilter("id", "in", billIds)});
            LOGGER.info("[CalSalary][beginTx] Step3 query billsToUpdate count={}, queryElapsed={}ms",
                    billsToUpdate == null ? 0 : billsToUpdate.length, System.currentTimeMillis() - t3);
            // Even when none of the bills are found, the new transaction is committed so that
            // close() in the finally block ends a completed handle. The method then returns
            // without running step 4.
            if (billsToUpdate == null || billsToUpdate.length == 0) {
                txHandle.commit();
                LOGGER.info("[CalSalary][beginTx] Step3 no bills to update, commit and skip. cost={}ms", System.currentTimeMillis() - t3);
                return;
            }
            for (DynamicObject bill : billsToUpdate) {
                bill.set("transsalarystatus", BizDataTransSalaryStatusEnum.PUSHING_SALARY.getCode());
            }
            HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.update(billsToUpdate);
            txHandle.commit();
            LOGGER.info("[CalSalary][beginTx] Step3 updateBillStatus+commit cost={}ms", System.currentTimeMillis() - t3);
        } catch (Exception e) {
            txHandle.markRollback();
            BizDataBillMutexHelper.releaseBillMutex(billIds, "calsalary");
            throw new KDBizException(new ErrorCode("", e.getMessage()), new Object[]{e});
        } finally {
            txHandle.close();
        }

        // Only bizdata rows in one of these source codes are moved to "2". Both publish methods
        // later select on that same "2", so rows in any other state are never published.
        Set<String> sourceStatus = new HashSet<>(Arrays.asList(BizDataStatusEnum.TO_BE_PUSH.getCode(),
                BizDataStatusEnum.PUSH_FAIL.getCode(), BizDataStatusEnum.ROLLBACK.getCode()));
        try {
            for (DynamicObject entity : dataEntities) {
                String billNo = entity.getString("billno");
                boolean isHorizontal = isHorizontalModel(entity);
                long t4 = System.currentTimeMillis();
                // This runs once per bill and after the commit above, so the intermediate status
                // change is not part of the requiresNew transaction. The same constant sets the
                // batch size used for publishing.
                int updated = BizDataBillMutexHelper.batchUpdateBizDataIntermediateStatus(
                        billNo,
                        sourceStatus,
                        BizDataStatusEnum.PUSHING.getCode(),
                        BASE_BATCH_SIZE, isHorizontal);
                LOGGER.info("[CalSalary][beginTx] Step4 batchUpdateBizDataIntermediateStatus billNo={}, isHorizontal={}, updatedCount={}, cost={}ms",
                        billNo, isHorizontal, updated, System.currentTimeMillis() - t4);
            }
        } catch (Exception e) {
            // PUSHING_SALARY was committed on its own and stays when this transaction rolls back,
            // so the bills get the same rollback as a failed publish, committed on its own too.
            TXHandle resetTxHandle = TX.requiresNew();
            try {
                billIds.forEach(this::rollbackBillTransSalaryStatus);
                resetTxHandle.commit();
            } finally {
                resetTxHandle.close();
            }
            throw new KDBizException(new ErrorCode("", e.getMessage()), new Object[]{e});
        }
        LOGGER.info("[CalSalary][beginTx] ALL DONE. totalCost={}ms", System.currentTimeMillis() - beginTotal);
    }

    /**
     * 事务结束后 根据横向还是纵向模式 缓存业务项及数据并发mq消息
     *
     * @param args AfterOperationArgs
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        long afterTotal = System.currentTimeMillis();
        DynamicObject[] dataEntities = args.getDataEntities();
        // Each bill is handled on its own. A failure stops the loop and rethrows, so bills after
        // the failing one are not published; they are rolled back with it.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        LOGGER.info("[CalSalary][afterTx] START. entityCount={}", dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject entity = dataEntities[i];
            String billNo = entity.getString("billno");
            long entityStart = System.currentTimeMillis();
            LOGGER.info("[CalSalary][afterTx] Processing billNo={}", billNo);
            // The path is chosen again from the same entity data, so this callback and
            // beginOperationTransaction always agree on the model.
            boolean isHorizontal = isHorizontalModel(entity);
            LOGGER.info("[CalSalary][afterTx] billNo={}, isHorizontal={}", billNo, isHorizontal);
            int bizdataTotalCount = 0;
            try {
                if (isHorizontal) {
                    bizdataTotalCount = publishHorizontalBizData(entity);
                } else {
                    bizdataTotalCount = publishVerticalBizData(entity);
                }
            } catch (Exception e) {
                LOGGER.info("[CalSalary][afterTx] billNo={} EXCEPTION, bizdataTotalCount={}, error={}",
                        billNo, bizdataTotalCount, e.getMessage());
                Arrays.stream(dataEntities, i, dataEntities.length)
                        .forEach(bill -> rollbackBillTransSalaryStatus(bill.getLong("id")));
                throw new KDBizException(new ErrorCode("", e.getMessage()), new Object[]{e});
            }
            // A bill with no status-"2" rows gets the same rollback as a failure, so it does not
            // stay locked with nothing pushed.
            if (bizdataTotalCount == 0) {
                LOGGER.info("[CalSalary][afterTx] billNo={} bizdataTotalCount=0, rollback status", billNo);
                rollbackBillTransSalaryStatus(entity.getLong("id"));
            }
            LOGGER.info("[CalSalary][afterTx] billNo={} DONE. totalBizData={}, cost={}ms",
                    billNo, bizdataTotalCount, System.currentTimeMillis() - entityStart);
        }
        LOGGER.info("[CalSalary][afterTx] ALL DONE. totalCost={}ms", System.currentTimeMillis() - afterTotal);
    }

    /**
     * 是否是横向模式
     *
     * @param entity 异动数据单据实体对象
     * @return true: 是横向模式 false: 是纵向模式
     */
    private boolean isHorizontalModel(DynamicObject entity) {
        // A missing group gives a null model type, which counts as vertical. Only the exact code
        // "2" selects the horizontal path.
        DynamicObject bizItemGroup = entity.getDynamicObject("bizitemgroup");
        String modelType = bizItemGroup != null ? bizItemGroup.getString("modeltype") : null;
        return "2".equals(modelType);
    }

    /**
     * 发布纵向模式异动数据算薪队列消息。
     *
     * @param entity DataEntity
     */
    private int publishVerticalBizData(DynamicObject entity) throws Exception {
        String billNo = entity.getString("billno");
        int batchSize = BASE_BATCH_SIZE;

        // The running total is written under "<billno>_bizdata_total_count" after each batch, so
        // the cached value grows as batches are published.
        ISWCAppCache appCache = SWCAppCache.get("hpdi");
        String cacheKey = billNo + "_bizdata_total_count";
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;

        QFilter applyNoFilter = new QFilter("applyno", "=", billNo);
        QFilter calingFilter = new QFilter("bizdatastatus", "=", BizDataStatusEnum.PUSHING.getCode());

        // Keyset paging: each load asks for ids greater than the largest id seen so far. With "id
        // ASC", no row is repeated or skipped between batches.
        long maxId = 0L;
        int totalCount = 0;
        int batchIndex = 0;
        DynamicObject[] bizDataArr;

        // Every query in the loop filters on applyno, so the sharding hint limits t_hpdi_bizdata
        // to the bill's fapplyno. try-with-resources removes the hint once the loop ends.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hpdi_bizdata",
                new HintCondition[]{new HintCondition("fapplyno", FilterType.eq, billNo)})) {
            // The loop repeats while a batch comes back full. For example, 25000 rows give batches
            // of 10000, 10000 and 5000, and the short third batch ends the loop. Exactly 20000
            // rows need a third load, which returns nothing and hits the break.
            do {
                batchIndex++;
                QFilter idFilter = new QFilter("id", ">", maxId);
                long tLoad = System.currentTimeMillis();
                bizDataArr = bizDataHelper.load(
                        "id, applyno",
                        new QFilter[]{applyNoFilter, calingFilter, idFilter},
                        "id ASC",
                        batchSize);
                LOGGER.info("[CalSalary][vertical] billNo={}, batch#{} load count={}, cost={}ms",
                        billNo, batchIndex, bizDataArr == null ? 0 : bizDataArr.length,
                        System.currentTimeMillis() - tLoad);
                if (bizDataArr == null || bizDataArr.length == 0) {
                    break;
                }

                // maxId takes the largest id in the batch, not just the last one, so the next page
                // starts correctly even if the order were ever different.
                for (DynamicObject bizData : bizDataArr) {
                    long currentId = bizData.getLong("id");
                    if (currentId > maxId) {
                        maxId = currentId;
                    }
                }
                // The count and cache are updated before the publish call. If publishing throws,
                // the cache already includes this batch.
                List<DynamicObject> bizDataList = Arrays.asList(bizDataArr);
                totalCount += bizDataList.size();
                appCache.put(cacheKey, totalCount);
                long tMQ = System.currentTimeMillis();
                BizDataHelper.publishCalSalaryMsg(bizDataList);
                LOGGER.info("[CalSalary][vertical] billNo={}, batch#{} publishCalSalaryMsg count={}, cost={}ms, accTotal={}",
                        billNo, batchIndex, bizDataList.size(), System.currentTimeMillis() - tMQ, totalCount);
            } while (bizDataArr.length >= batchSize);
        }
        LOGGER.info("[CalSalary][vertical] billNo={} DONE. total={}, batches={}", billNo, totalCount, batchIndex);
        return totalCount;
    }

    /**
     * 发布横向模式异动数据算薪队列消息。
     *
     * @param entity DataEntity
     */
    private int publishHorizontalBizData(DynamicObject entity) throws Exception {
        String billNo = entity.getString("billno");
        ISWCAppCache appCache = SWCAppCache.get("hpdi");
        String cacheKey = billNo + "_bizdata_total_count";

        // 一条 bizdatarecord 对应 N 条 bizdata，分批按 bizdatarecord 拉取，bizdata 固定 10000
        DynamicObjectCollection mulBizItemColl = entity.getDynamicObjectCollection("mulbizitem");
        // The batch size is the number of records, not bizdata rows. An empty or missing
        // mulbizitem counts as one item, which also prevents division by zero.
        int bizItemCount = (mulBizItemColl != null && mulBizItemColl.size() > 0) ? mulBizItemColl.size() : 1;
        // For example, 3 horizontal items give 10000 / 3 = 3333 records per batch, so one batch
        // loads about 10000 bizdata rows. Math.max keeps the size at 1 or more when there are more
        // than 10000 items.
        int batchSize = Math.max(1, BASE_BATCH_SIZE / bizItemCount);
        LOGGER.info("[CalSalary][horizontal] billNo={}, bizItemCount={}, batchSize={}", billNo, bizItemCount, batchSize);

        SWCDataServiceHelper recordHelper = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;

        QFilter applyNoFilter = new QFilter("applyno", "=", billNo);
        QFilter calingFilter = new QFilter("bizdatastatus", "=", BizDataStatusEnum.PUSHING.getCode());

        long maxRecordId = 0L;
        int totalCount = 0;
        int batchIndex = 0;
        DynamicObject[] recordArr;
        // Records are paged with the same greater-than-max-id method as the vertical path. The
        // loop ends on a short or empty record page, and the bizdata row count has no effect on
        // that check.
        do {
            batchIndex++;
            // 分批按 bizdatarecord 拉取
            QFilter idFilter = new QFilter("id", ">", maxRecordId);
            long tRecordLoad = System.currentTimeMillis();
            // Only the record ids are loaded. They feed the hint and the bizdata query below.
            recordArr = recordHelper.load("id", new QFilter[]{applyNoFilter,
                    calingFilter, idFilter}, "id ASC", batchSize);
            LOGGER.info("[CalSalary][horizontal] billNo={}, batch#{} recordLoad count={}, cost={}ms",
                    billNo, batchIndex, recordArr == null ? 0 : recordArr.length, System.currentTimeMillis() - tRecordLoad);
            if (recordArr == null || recordArr.length == 0) {
                break;
            }

            // 收集本批 recordIds，同时跟踪 maxRecordId
            Set<Long> recordIds = new LinkedHashSet<>(16);
            // LinkedHashSet keeps the records in the order they were loaded and drops duplicates
            // before the ids are used in the range hint and the in filter.
            for (DynamicObject record : recordArr) {
                long recordId = record.getLong("id");
                recordIds.add(recordId);
                if (recordId > maxRecordId) {
                    maxRecordId = recordId;
                }
            }

            // 置于 try-with-resources 中，close() 自动撤销分片提示
            long tBizLoad = System.currentTimeMillis();
            DynamicObject[] bizDataArr;
            // The hint applies to this single bizdata query. It routes by the batch's
            // fbizdatarecordid values, because the query selects by record and not by applyno.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hpdi_bizdata",
                    new HintCondition[]{new HintCondition("fbizdatarecordid", FilterType.in_range, recordIds)})) {
                // This query has no order and is capped at the fixed 10000, the same figure
                // batchSize was worked out from above.
                bizDataArr = bizDataHelper.load(
                        "id, applyno, bizdatarecord.id",
                        new QFilter[]{new QFilter("bizdatarecord.id", "in", recordIds)},
                        null, BASE_BATCH_SIZE);
            }

            int bizCount = bizDataArr == null ? 0 : bizDataArr.length;
            LOGGER.info("[CalSalary][horizontal] billNo={}, batch#{} bizDataLoad count={}, cost={}ms",
                    billNo, batchIndex, bizCount, System.currentTimeMillis() - tBizLoad);
            // A record page with no matching bizdata adds nothing to the count and publishes
            // nothing. Paging still continues on the record page size.
            if (bizDataArr != null && bizDataArr.length > 0) {
                List<DynamicObject> bizDataList = Arrays.asList(bizDataArr);
                totalCount += bizDataList.size();
                appCache.put(cacheKey, totalCount);
                long tMQ = System.currentTimeMillis();
                BizDataHelper.publishCalSalaryMsg(bizDataList);
                LOGGER.info("[CalSalary][horizontal] billNo={}, batch#{} publishCalSalaryMsg count={}, cost={}ms, accTotal={}",
                        billNo, batchIndex, bizDataList.size(), System.currentTimeMillis() - tMQ, totalCount);
            }
        } while (recordArr.length >= batchSize);
        LOGGER.info("[CalSalary][horizontal] billNo={} DONE. total={}, batches={}", billNo, totalCount, batchIndex);
        return totalCount;
    }

    /**
     * 按月算薪事务失败/操作反写数据库失败的 快速回滚异动数据记录中的算薪状态
     *
     * @param billId 异动数据单据id
     */
    private void rollbackBillTransSalaryStatus(Long billId) {
        long rollbackStart = System.currentTimeMillis();
        LOGGER.info("[CalSalary][rollback] START. billId={}", billId);

        long t1 = System.currentTimeMillis();
        // The bill is read fresh by id rather than taken from the operation entity, so the update
        // works on the stored row.
        DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
                "id, billno, transsalarystatus, ischange",
                new QFilter[]{new QFilter("id", "=", billId)});
        // An unknown id is only logged. In that case the mutex is not released and the status is
        // not refreshed.
        if (bills == null || bills.length == 0) {
            LOGGER.info("[CalSalary][rollback] billId={} not found, skip.", billId);
            return;
        }
        // ischange is set to "1" before the mutex is released and the status refreshed. Step 4
        // clears it to "0" only when it resets the status itself.
        bills[0].set("ischange", "1");
        HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.update(bills);
        LOGGER.info("[CalSalary][rollback] Step1 markIsChange done, cost={}ms", System.currentTimeMillis() - t1);

        long t2 = System.currentTimeMillis();
        BizDataBillMutexHelper.releaseBillMutex(billId, "calsalary");
        LOGGER.info("[CalSalary][rollback] Step2 releaseBillMutex done, cost={}ms", System.currentTimeMillis() - t2);

        long t3 = System.currentTimeMillis();
        // The helper recomputes the bill's transfer-salary status. The bill is then queried again,
        // because the earlier copy in bills no longer matches the database.
        BizDataTransSalaryStatusHelper.refreshBizDataBillTransStatus(Collections.singletonList(billId));
        LOGGER.info("[CalSalary][rollback] Step3 refreshBizDataBillTransStatus done, cost={}ms", System.currentTimeMillis() - t3);

        long t4 = System.currentTimeMillis();
        bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
                "id, transsalarystatus, ischange",
                new QFilter[]{new QFilter("id", "=", billId)});
        if (bills != null && bills.length > 0) {
            String currentStatus = bills[0].getString("transsalarystatus");
            LOGGER.info("[CalSalary][rollback] Step4 currentStatus={}", currentStatus);
            // The fallback applies only when the refresh left the bill in PUSHING_SALARY. Any
            // other status that the helper set is kept as it is.
            if (BizDataTransSalaryStatusEnum.PUSHING_SALARY.getCode().equals(currentStatus)) {
                bills[0].set("transsalarystatus", BizDataTransSalaryStatusEnum.ALL_TO_BE_PUSH.getCode());
                bills[0].set("ischange", "0");
                HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.update(bills);
                LOGGER.info("[CalSalary][rollback] Step4 fallback to ALL_TO_BE_PUSH, cost={}ms", System.currentTimeMillis() - t4);
            }
        }
        LOGGER.info("[CalSalary][rollback] ALL DONE. billId={}, totalCost={}ms", billId, System.currentTimeMillis() - rollbackStart);
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        boolean isSucc = args.getOperationResult().isSuccess();
        // The process message replaces the default message only when the operation succeeds. A
        // failure keeps the errors raised above.
        if (isSucc) {
            // 操作结果设置对应提示
            getOperationResult().setMessage(HPDIResMgrOpPlugin.getMsgOfTransSalaryProcess());
        }
    }
}
