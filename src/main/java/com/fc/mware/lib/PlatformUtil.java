/*
 * Reads platform flags from system properties, each taken as an empty string when the property is
 * unset.
 */
package com.fc.mware.lib;

import android.os.SystemProperties;

public class PlatformUtil {

    public static boolean isYunOS() {

        return "1".equals(SystemProperties.get("persist.sys.yunosflag", ""));
    }

    public static boolean isDVB() {
        return SystemProperties.get("fc.platform.type", "").equals("dvb");
    }

}
