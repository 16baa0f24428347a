/*
 * Stand-in for a permission helper of the maker's shared payroll library (not served by any
 * registry). The only member used gives the app id a permission check runs under; with no host
 * app context here, that is the app id the caller passes.
 */
package kd.swc.hsbp.business.servicehelper;

/**
 * 权限服务帮助类。
 */
public final class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    /**
     * The app id for permission checks of the given plug-in or validator: the app id passed in.
     */
    public static String getCheckRightAppId(Object plugin, String appId) {
        return appId;
    }
}
