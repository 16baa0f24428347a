/*
 * Checks imported biz-data bill entries one parent bill at a time. Entities are grouped by bill
 * id, and the helper also fills billIds during grouping. All those bills are loaded in one batch
 * and turned into a query map each. For bill type "1", a filter chain writes results into a
 * response map keyed by bizdatacode, and each entry takes the error message found under its own
 * code. Bills of any other type, or with no billtype, pass without checks.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.bizdata.filter.BizDataCalPeriodFilter;
import kd.swc.hpdi.business.bizdata.filter.BizDataFilterChain;
import kd.swc.hpdi.business.bizdata.filter.BizItemFilter;
import kd.swc.hpdi.business.bizdata.filter.BizItemRepeatFilter;
import kd.swc.hpdi.business.bizdata.filter.EffectiveDateFilter;
import kd.swc.hpdi.business.bizdata.filter.PayRollGrpFilter;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections4.MapUtils;

public class BizDataEntrySaveImportValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(BizDataEntrySaveImportValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Collects the ids of the bills the entries belong to
        List<Long> billIds = new ArrayList<>();

        // Groups the data entities by bill id
        Map<Long, List<ExtendedDataEntity>> dataEntitiesMap = BizDataBillEntryHelper.convertExtendedDataEntityToMap(dataEntities, billIds);

        // Loads all required BizDataBill information in one batch
        Map<Long, DynamicObject> bizDataBillMap = BizDataBillEntryHelper.getBizDataBillInfoByBillIds(billIds);

        // 按单据头分组校验
        Iterator<Map.Entry<Long, List<ExtendedDataEntity>>> dataEntitiesIterator = dataEntitiesMap.entrySet().iterator();
        // Each bill gets its own validateImport call, so every bill has its own filter chain and
        // response map and equal codes in different bills cannot mix.
        while (dataEntitiesIterator.hasNext()) {
            Map.Entry<Long, List<ExtendedDataEntity>> nextDataEntities = dataEntitiesIterator.next();
            Long bizDataBillId = nextDataEntities.getKey();
            List<ExtendedDataEntity> entities = nextDataEntities.getValue();

            // The lookup gives null for a bill id missing from the loaded map; validateImport then
            // returns early if the resulting query map is empty or has no billtype.
            DynamicObject bizDataBillDo = bizDataBillMap.get(bizDataBillId);
            Map<String, Object> queryMap = BizDataBillEntryHelper.getQueryMap(bizDataBillDo);

            validateImport(queryMap, entities);
        }
    }

    /**
     * @param queryMap     单据信息
     * @param dataEntities 校验数据
     */
    private void validateImport(Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {
        // Entries of a bill with no billtype are not validated at all.
        if (MapUtils.isEmpty(queryMap) || queryMap.get("billtype") == null) {
            return;
        }
        // A new chain and an empty response map are made per call; the filters fill the map and
        // setFatalErrorMessage reads it afterwards.
        BizDataFilterChain filterChain = new BizDataFilterChain();
        Map<String, Map<String, Object>> responses = new HashMap<>(16);
        String billType = (String) queryMap.get("billtype");
        // 批量新增成员校验
        switch (billType) {
            // Only "1" has checks; every other value reaches default and passes.
            case "1":
                validateEntryImportOfAdd(queryMap, filterChain, responses, dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * 批量新增成员
     */
    private void validateEntryImportOfAdd(Map<String, Object> queryMap, BizDataFilterChain filterChain, Map<String, Map<String, Object>> responses, List<ExtendedDataEntity> dataEntities) {
        // The filters take plain DynamicObject rows, so the wrappers are unwrapped here, keeping
        // their order.
        List<DynamicObject> bizDataBillEntries = new ArrayList<>(dataEntities.size());
        dataEntities.stream().forEach(data -> bizDataBillEntries.add(data.getDataEntity()));

        // Filters are added in this order: item, payroll group, effective date, calculation
        // period, item repeat; the chain itself is also passed to doFilter.
        filterChain.addFilter(new BizItemFilter());
        filterChain.addFilter(new PayRollGrpFilter());
        filterChain.addFilter(new EffectiveDateFilter());
        filterChain.addFilter(new BizDataCalPeriodFilter());
        filterChain.addFilter(new BizItemRepeatFilter());
        filterChain.doFilter(queryMap, bizDataBillEntries, filterChain, responses);

        // Errors are attached only after the whole chain has run, using whatever the filters left
        // in responses.
        setFatalErrorMessage(dataEntities, responses);
    }

    /**
     * 设置致命错误信息
     */
    private void setFatalErrorMessage(List<ExtendedDataEntity> dataEntities, Map<String, Map<String, Object>> responses) {
        // An empty map means no filter reported anything, so no entry fails.
        if (MapUtils.isEmpty(responses)) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Responses are looked up by bizdatacode, so entries sharing a code get the same
            // message and entries whose code has no response pass.
            String bizDataCode = dataEntity.getString("bizdatacode");
            Map<String, Object> responseMap = responses.get(bizDataCode);
            if (MapUtils.isEmpty(responseMap)) {
                continue;
            }
            Object errorMsgObj = responseMap.get("key_result_error_msg");
            // Only a non-empty message fails the entry; the cast assumes the value under
            // key_result_error_msg is a String.
            if (SWCObjectUtils.isEmpty(errorMsgObj) || ((String) errorMsgObj).length() < 1) {
                continue;
            }
            addFatalErrorMessage(extendedDataEntity, errorMsgObj.toString());
        }
    }
}
