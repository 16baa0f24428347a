/*
 * Holds one data service per entity of the business data module: the submission bill, its entry
 * rows, the business data, the business data records (horizontal model), the operate log and the
 * business items. The plug-ins and helpers read and write those entities through these constants.
 */
package kd.swc.hpdi.business.helper;

import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据各实体的数据服务
 */
public final class HPDIDataServiceHelper {

    /** 业务数据提报单 */
    public static final SWCDataServiceHelper HPDI_BIZDATABILL_HELPER = new SWCDataServiceHelper("hpdi_bizdatabill");

    /** 业务数据 */
    public static final SWCDataServiceHelper HPDI_BIZDATA_HELPER = new SWCDataServiceHelper("hpdi_bizdata");

    /** 业务数据记录（横向模板，一个分录一条） */
    public static final SWCDataServiceHelper HPDI_BIZDATARECORD_HELPER = new SWCDataServiceHelper("hpdi_bizdatarecord");

    /** 提报单分录（业务数据实体列表） */
    public static final SWCDataServiceHelper HPDI_BIZDATABILLENT_HELPER = new SWCDataServiceHelper("hpdi_bizdatabillent");

    /** 业务数据操作日志 */
    public static final SWCDataServiceHelper HPDI_BIZDATAOPERATELOG_HELPER = new SWCDataServiceHelper("hpdi_bizdataoperatelog");

    /** 业务项目 */
    public static final SWCDataServiceHelper HSBS_BIZITEM_HELPER = new SWCDataServiceHelper("hsbs_bizitem");

    private HPDIDataServiceHelper() {
    }
}
