/*
 * Guards the start-salary-calculation operation on submission bills, with the same three-stage
 * flow as the abandon check but a separate message for each reason. Each bill's stored billno,
 * billstatus and transsalarystatus are reloaded by id. A push, rollback or abandon already in
 * progress is rejected. Next the approval status must be "C", and then the push status must be in
 * ALLOWED_TRANS_STATUS. Bills that clear both stages go together to BizDataCODCheckHelper by
 * billno, and each returned reason becomes a fatal error on that bill.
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
 * 薪资变动-提报单发起算薪时校验插件
 *
 * 校验逻辑说明：
 * 1. 第一阶段校验：提报单是否存在“中间状态”（推送算薪中/撤回中/废弃中）
 *    - 中间状态期间不允许任何操作
 *
 * 2. 第二阶段校验：提报单审批状态 + 业务数据推送状态
 *    - 审批状态必须为“审批通过”
 *    - 推送状态必须在允许范围内（全部待推送算薪、全部推送算薪失败、全部撤回、部分待推送算薪、部分推送算薪失败、部分算薪驳回、部分撤回、部分已废弃、部分算薪废弃）
 *
 * 3. 第三阶段：COD状态校验
 *    - COD状态校验委托给 BizDataCODCheckHelper
 */
public class BizDataBillCalSalaryValidator extends AbstractValidator {

    /** 允许算薪的业务数据推送状态集合 */
    private static final Set<String> ALLOWED_TRANS_STATUS = ImmutableSetUtil.of(
        BizDataTransSalaryStatusEnum.ALL_TO_BE_PUSH.getCode(),
        BizDataTransSalaryStatusEnum.ALL_PUSHED_FAIL.getCode(),
        BizDataTransSalaryStatusEnum.ALL_ROLLBACK.getCode(),
        BizDataTransSalaryStatusEnum.SUB_TO_BE_PUSH.getCode(),
        BizDataTransSalaryStatusEnum.SUB_PUSHED_FAIL.getCode(),
        BizDataTransSalaryStatusEnum.SUB_HSAS_REJECT.getCode(),
        BizDataTransSalaryStatusEnum.SUB_ROLLBACK.getCode(),
        BizDataTransSalaryStatusEnum.SUB_ABANDON.getCode(),
        BizDataTransSalaryStatusEnum.SUB_HSAS_ABANDON.getCode()
    );

    /** 中间状态集合 - 这些状态下不允许任何操作 */
    private static final Set<String> INTERMEDIATE_TRANS_STATUS = ImmutableSetUtil.of(
        BizDataTransSalaryStatusEnum.PUSHING_SALARY.getCode(),
        BizDataTransSalaryStatusEnum.ROLLING_BACK.getCode(),
        BizDataTransSalaryStatusEnum.ABANDONING.getCode()
    );

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // A null or empty batch returns with no query.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 获取所有提报单ID
        List<Long> billIds = Arrays.stream(dataEntities)
            .map(entity -> entity.getDataEntity().getLong("id"))
            .collect(Collectors.toList());

        // 查询提报单信息
        SWCDataServiceHelper billHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        // The checks read stored state rather than the entities being submitted.
        DynamicObject[] bizDataBills = billHelper.query("id, billno, billstatus, transsalarystatus",
                new QFilter[]{new QFilter("id", "in", billIds)});
        // 建立id到dataEntity的映射，用于后续通知错误信息
        Map<Long, ExtendedDataEntity> idToEntity = new HashMap<>(16);
        // Links each stored row back to its batch entity. A submitted id with no stored row gets
        // no message.
        for (ExtendedDataEntity entity : dataEntities) {
            long id = entity.getDataEntity().getLong("id");
            idToEntity.put(id, entity);
        }

        String error;
        // ==================== 第一、二阶段：中间状态、审批状态 + 业务数据状态校验（逐记录） ====================
        // 通过第二阶段校验的提报单（准备进入第三阶段）
        Map<String, ExtendedDataEntity> passedBillMap = new LinkedHashMap<>();
        // Each bill lands in exactly one branch, so it gets at most one stage-one or stage-two
        // message. Only bills with no such message can reach the COD stage.
        for (DynamicObject bill : bizDataBills) {
            String billStatus = bill.getString("billstatus");
            String transSalaryStatus = bill.getString("transsalarystatus");
            String billNo = bill.getString("billno");
            long billId = bill.getLong("id");
            ExtendedDataEntity entity = idToEntity.get(billId);

            if (entity != null) {
                // The in-progress test comes first, so a bill being rolled back gets the "try
                // later" text even if it is also unapproved.
                if (INTERMEDIATE_TRANS_STATUS.contains(transSalaryStatus)) {
                    String statusDesc = BizDataTransSalaryStatusEnum.getDesc(transSalaryStatus);
                    error = ResManager.loadKDString("提报单（{0}）当前推送状态为“{1}”，请稍后再试。",
                            "BizDataBillCalSalaryValidator_3", "swc-hpdi-opplugin",
                            new Object[]{billNo, statusDesc});
                    addFatalErrorMessage(entity, error);
                } else if (!"C".equals(billStatus)) {
                    error = ResManager.loadKDString("提报单（{0}）仅支持“审批状态”为“审批通过”的数据进行处理。",
                            "BizDataBillCalSalaryValidator_0", "swc-hpdi-opplugin",
                            new Object[]{billNo});
                    addFatalErrorMessage(entity, error);
                } else if (!ALLOWED_TRANS_STATUS.contains(transSalaryStatus)) {
                    error = ResManager.loadKDString("提报单（{0}）业务数据推送状态不在允许推送的范围内（全部待推送算薪、全部推送算薪失败、全部撤回、部分待推送算薪、部分推送算薪失败、部分算薪驳回、部分撤回、部分已废弃、部分算薪废弃）。",
                            "BizDataBillCalSalaryValidator_1", "swc-hpdi-opplugin",
                            new Object[]{billNo});
                    addFatalErrorMessage(entity, error);
                } else {
                    // 第二阶段通过，准备进入第三阶段
                    passedBillMap.put(billNo, entity);
                }
            }
        }

        // ==================== 第三阶段：COD状态校验 ====================
        if (!passedBillMap.isEmpty()) {
            // These are the same COD status codes the abandon checks use.
            Set<String> codStatuses = ImmutableSetUtil.of(BizDataStatusEnum.TO_BE_PUSH.getCode(),
                BizDataStatusEnum.PUSH_FAIL.getCode(), BizDataStatusEnum.ROLLBACK.getCode());
            // The keys are copied into a new list in query order; the helper returns its errors
            // keyed by billno.
            Map<String, String> codErrors = BizDataCODCheckHelper.checkCODForBills(
                new ArrayList<>(passedBillMap.keySet()), codStatuses);

            // For example, a reason "x" for bill "B001" is shown as 提报单（B001）：x。.
            for (Map.Entry<String, String> entry : codErrors.entrySet()) {
                ExtendedDataEntity entity = passedBillMap.get(entry.getKey());
                // A billno that the helper returns but that never passed stage two has no entity
                // here and is skipped.
                if (entity != null) {
                    error = ResManager.loadKDString("提报单（{0}）：{1}。",
                            "BizDataBillCalSalaryValidator_2", "swc-hpdi-opplugin",
                            new Object[]{entry.getKey(), entry.getValue()});
                    addFatalErrorMessage(entity, error);
                }
            }
        }
    }

}
