/*
 * Marker for the submission bill plug-ins that implement it. No constant of it is read.
 */
package kd.swc.hpdi.common.constants;

/**
 * 业务数据提报单常量
 */
public interface BizDataBillConstants {
}
