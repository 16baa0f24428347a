/*
 * Starts the release of pushed bizdata on the selected submission bills without doing the release
 * itself. It checks and takes the "rollbackbizdata" bill mutex. When no bill has a row in status
 * 3, it releases the lock and returns early. Otherwise it marks the bills as rolling back in a
 * separately committed transaction, moves their status-3 rows to status 9 bill by bill (when that
 * fails, the bills' status is worked out again and the lock released), and triggers a background
 * rollback task.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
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
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillRollbackValidator;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * 提报单-释放数据操作插件
 */
public final class BizDataBillRollbackOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new BizDataBillRollbackValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billno");
        fieldKeys.add("transsalarystatus");
        // modeltype is read later to decide whether each bill's rows are handled as horizontal.
        fieldKeys.add("bizitemgroup");
        fieldKeys.add("bizitemgroup.modeltype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] billArr = args.getDataEntities();
        if (SWCArrayUtils.isEmpty(billArr)) {
            return;
        }

        // The ids drive the mutex and the header update, and the bill numbers drive the bizdata
        // query and the sharding hint.
        List<Long> billIds = Arrays.stream(billArr)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        List<String> billNos = Arrays.stream(billArr)
                .map(dy -> dy.getString("billno"))
                .collect(Collectors.toList());
        // 1. 启动前再次进行单据互斥检查
        List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
        if (!conflictMsgs.isEmpty()) {
            throw new KDBizException(new ErrorCode("", String.join("\n", conflictMsgs)));
        }
        // 2. 尝试加锁
        if (!BizDataBillMutexHelper.requireBillMutex(billIds, "rollbackbizdata")) {
            // 3. 加锁失败时重新获取冲突信息
            List<String> msgs = BizDataBillMutexHelper.checkBillMutex(billIds);
            // If the lock was lost to a race and the recheck finds no conflict, the fallback
            // message stands in for an empty error.
            String errMsg = msgs.isEmpty()
                    ? HPDIResMgrOpPlugin.getMsgOfBillMutexFallback()
                    : String.join("\n", msgs);
            throw new KDBizException(new ErrorCode("", errMsg));
        }
        // 4. 查找是否存在状态为 3 的业务数据，不存在时释放锁并返回
        // 按申请单号指定分片
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(
                "t_hpdi_bizdata",
                new HintCondition[]{
                        new HintCondition("fapplyno", FilterType.in_range, billNos)
                })) {
            // A single loadOne across all bill numbers decides for every bill at once: one
            // status-3 row in any bill sends all of them down the release path.
            DynamicObject existOne = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.loadOne(
                    "id",
                    new QFilter[]{
                            new QFilter("applyno", "in", billNos),
                            new QFilter("bizdatastatus", "=", BizDataStatusEnum.PUSHED.getCode())
                    });
            // The operation ends without error and leaves the bill headers unchanged.
            if (existOne == null) {
                BizDataBillMutexHelper.releaseBillMutex(billIds, "rollbackbizdata");
                return;
            }
        }
        // 5. 需要启动分布式释放任务
        // 5-1. 批量把提报单的【推送算薪状态】都修改成：回退中
        TXHandle txHandle = TX.requiresNew();
        try {
            DynamicObject[] billsToUpdate = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id, transsalarystatus, ischange", new QFilter[]{
                    new QFilter("id", "in", billIds)
            });

            for (DynamicObject bill : billsToUpdate) {
                bill.set("transsalarystatus", BizDataTransSalaryStatusEnum.ROLLING_BACK.getCode());
                // 同时将【是否变更】参数设置为：是
                bill.set("ischange", "1");
            }

            HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.update(billsToUpdate);
            txHandle.commit();
        } catch (Exception e) {
            // On failure the new transaction is rolled back and the lock released before the error
            // is rethrown with the cause's message. On success this method never releases the
            // lock, so it stays held after the method returns.
            txHandle.markRollback();
            // 发生异常时释放锁
            BizDataBillMutexHelper.releaseBillMutex(billIds, "rollbackbizdata");
            throw new KDBizException(new ErrorCode("", e.getMessage()), e);
        } finally {
            txHandle.close();
        }
        // 5-2. 逐单把状态为 3 的业务数据批量改为中间状态 9，每批 1w 条
        try {
            for (DynamicObject bill : billArr) {
                String billNo = bill.getString("billno");
                DynamicObject bizItemGroup = bill.getDynamicObject("bizitemgroup");
                // A missing bizitemgroup yields a null modeltype, which, like any value other than
                // "2", is treated as not horizontal.
                String modelType = bizItemGroup != null ? bizItemGroup.getString("modeltype") : null;
                boolean isHorizontal = "2".equals(modelType);

                BizDataBillMutexHelper.batchUpdateBizDataIntermediateStatus(billNo,
                        Collections.singleton(BizDataStatusEnum.PUSHED.getCode()),
                        BizDataStatusEnum.ROLLING_BACK.getCode(),
                        10000,
                        isHorizontal);
            }
        } catch (Exception e) {
            // ROLLING_BACK was committed on its own and stays when this transaction rolls back, so
            // the bills' status is worked out again from their data, committed on its own too, and
            // the lock is released before the error is rethrown.
            TXHandle resetTxHandle = TX.requiresNew();
            try {
                BizDataTransSalaryStatusHelper.refreshBizDataBillTransStatus(billIds);
                resetTxHandle.commit();
            } finally {
                resetTxHandle.close();
            }
            BizDataBillMutexHelper.releaseBillMutex(billIds, "rollbackbizdata");
            throw new KDBizException(new ErrorCode("", e.getMessage()), e);
        }
        // 5-3. 触发提报单回退任务执行实际的批量逻辑
        BizDataHelper.triggerBizDataBillRollbackTask();

        // 6. 状态修改完成后，立即返回
    }
}
