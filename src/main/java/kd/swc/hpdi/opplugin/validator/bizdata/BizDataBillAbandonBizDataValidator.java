/*
 * Guards the abandon-business-data operation on submission bills. It reloads each bill's billno,
 * billstatus and transsalarystatus by id and sorts every bill into one of three outcomes. A push,
 * rollback or abandon in progress gives a fatal "try later" error. A bill that is not approved, or
 * whose push status is outside ALLOWED_TRANS_STATUS, gets a fatal error. Any other bill passes.
 * Passing bills are keyed by billno and sent together to BizDataCODCheckHelper, and its errors are
 * mapped back to each bill's entity.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hpdi.business.helper.BizDataCODCheckHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.common.constants.BizDataTransSalaryStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 薪资变动-提报单废弃业务数据时校验
 *
 * 校验逻辑说明：
 * 1. 第一阶段校验：提报单是否存在"中间状态"（推送算薪中/撤回中/废弃中）
 * - 中间状态期间不允许任何操作
 *
 * 2. 第二阶段校验：提报单审批状态 + 业务数据推送状态
 * - 审批状态必须为"审批通过"
 * - 推送状态必须在允许范围内（全部待推送算薪、全部推送算薪失败、全部撤回、部分待推送算薪、部分推送算薪失败、部分算薪驳回、部分撤回、部分已废弃、部分算薪废弃）
 *
 * 3. 第三阶段：COD状态校验
 * - COD状态校验委托给 BizDataCODCheckHelper
 */
public class BizDataBillAbandonBizDataValidator extends AbstractValidator {

    /** 允许废弃的业务数据推送状态集合 */
    private static final Set<String> ALLOWED_TRANS_STATUS =
        ImmutableSetUtil.of(BizDataTransSalaryStatusEnum.ALL_TO_BE_PUSH.getCode(),
            BizDataTransSalaryStatusEnum.ALL_PUSHED_FAIL.getCode(),
            BizDataTransSalaryStatusEnum.ALL_ROLLBACK.getCode(),
            BizDataTransSalaryStatusEnum.SUB_TO_BE_PUSH.getCode(),
            BizDataTransSalaryStatusEnum.SUB_PUSHED_FAIL.getCode(),
            BizDataTransSalaryStatusEnum.SUB_HSAS_REJECT.getCode(),
            BizDataTransSalaryStatusEnum.SUB_ROLLBACK.getCode(),
            BizDataTransSalaryStatusEnum.SUB_ABANDON.getCode(),
            BizDataTransSalaryStatusEnum.SUB_HSAS_ABANDON.getCode());

    /** 中间状态集合 - 这些状态下不允许任何操作 */
    private static final Set<String> INTERMEDIATE_TRANS_STATUS = ImmutableSetUtil
        .of(BizDataTransSalaryStatusEnum.PUSHING_SALARY.getCode(),
            BizDataTransSalaryStatusEnum.ROLLING_BACK.getCode(),
            BizDataTransSalaryStatusEnum.ABANDONING.getCode());

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 获取所有提报单ID
        List<Long> billIds = Arrays.stream(dataEntities)
            .map(entity -> entity.getDataEntity().getLong("id"))
            .collect(Collectors.toList());

        // 查询提报单信息
        SWCDataServiceHelper billHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        // The statuses come from the stored rows, not from the in-memory entities, so the check
        // uses what is saved when the operation runs.
        DynamicObject[] bizDataBills = billHelper.query("id, billno, billstatus, transsalarystatus",
            new QFilter[] {new QFilter("id", "in", billIds)});

        // 建立id到dataEntity的映射，用于后续通知错误信息
        Map<Long, ExtendedDataEntity> idToEntity = new HashMap<>(16);
        // Maps each stored row back to the batch entity that must receive its message. An entity
        // whose id matches no stored row gets no message at all.
        for (ExtendedDataEntity entity : dataEntities) {
            long id = entity.getDataEntity().getLong("id");
            idToEntity.put(id, entity);
        }

        String errMsg;
        // ==================== 第一、二阶段校验：中间状态、审批状态 + 业务数据状态校验（逐记录） ====================
        // 通过第二阶段校验的提报单（准备进入第三阶段）
        Map<String, ExtendedDataEntity> passedBillMap = new LinkedHashMap<>();
        // The LinkedHashMap keeps passed bills in query order for the COD call.
        for (DynamicObject bill : bizDataBills) {
            String billStatus = bill.getString("billstatus");
            String transSalaryStatus = bill.getString("transsalarystatus");
            long billId = bill.getLong("id");
            ExtendedDataEntity entity = idToEntity.get(billId);

            if (entity != null) {
                // The intermediate status is tested first. A bill that is both in progress and
                // unapproved therefore gets only the "try later" message, which names its current
                // status through getDesc.
                if (INTERMEDIATE_TRANS_STATUS.contains(transSalaryStatus)) {
                    String statusDesc = BizDataTransSalaryStatusEnum.getDesc(transSalaryStatus);
                    String billNo = bill.getString("billno");
                    errMsg = ResManager.loadKDString("提报单（{0}）当前推送状态为“{1}”，请稍后再试。", "BizDataBillAbandonBizDataValidator_2",
                        "swc-hpdi-opplugin", new Object[] {billNo, statusDesc});
                    addFatalErrorMessage(entity, errMsg);
                } else if (!"C".equals(billStatus) || !ALLOWED_TRANS_STATUS.contains(transSalaryStatus)) {
                    errMsg = ResManager.loadKDString("仅支持“审批状态”为“审批通过”，且“业务数据推送状态”在（全部待推送算薪、全部推送算薪失败、全部撤回、部分待推送算薪、部分推送算薪失败、部分算薪驳回、部分撤回、部分已废弃、部分算薪废弃）中的数据。", "BizDataBillAbandonBizDataValidator_0",
                        "swc-hpdi-opplugin", new Object[0]);
                    addFatalErrorMessage(entity, errMsg);
                } else {
                    // 第二阶段通过，准备进入第三阶段
                    String billNo = bill.getString("billno");
                    // Passed bills are keyed by billno because the COD helper takes and returns
                    // bill numbers.
                    passedBillMap.put(billNo, entity);
                }
            }
        }

        // ==================== 第三阶段：COD状态校验 ====================
        if (!passedBillMap.isEmpty()) {
            // The same codes 1, 4 and 7 used by the single-record abandon check are passed to the
            // helper as the COD statuses.
            Set<String> codStatuses = ImmutableSetUtil.of(BizDataStatusEnum.TO_BE_PUSH.getCode(),
                BizDataStatusEnum.PUSH_FAIL.getCode(), BizDataStatusEnum.ROLLBACK.getCode());
            Map<String, String> codErrors = BizDataCODCheckHelper.checkCODForBills(
                new ArrayList<>(passedBillMap.keySet()), codStatuses);

            // codErrors maps a billno to a reason text. For example, an entry "B001" → "x" becomes
            // 提报单（B001）：x。 on that bill's entity.
            for (Map.Entry<String, String> entry : codErrors.entrySet()) {
                ExtendedDataEntity entity = passedBillMap.get(entry.getKey());
                // A key returned by the helper that was never submitted finds no entity and is
                // ignored.
                if (entity != null) {
                    errMsg = ResManager.loadKDString("提报单（{0}）：{1}。", "BizDataBillAbandonBizDataValidator_1",
                        "swc-hpdi-opplugin", new Object[] {entry.getKey(), entry.getValue()});
                    addFatalErrorMessage(entity, errMsg);
                }
            }
        }
    }
}
