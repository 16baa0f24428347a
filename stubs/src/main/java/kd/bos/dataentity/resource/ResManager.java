/*
 * Stand-in for the host platform's localized resources: the default text is the message; it is
 * run through MessageFormat only when parameters are given.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String module, Object... params) {
        return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
    }
}
