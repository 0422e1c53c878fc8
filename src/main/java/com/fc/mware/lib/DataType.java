/*
 * Lists the report data types with the codes that are sent in EXTRA_TYPE. parseType maps a code
 * back to its constant by comparing it against each value in turn and returns UNKNOWN for null or
 * an unmatched code.
 */
package com.fc.mware.lib;

public enum DataType {
    T_DVB_BOOT("001001"), // DVB（STB）开机
    T_OTT_BOOT("001002"), // ott（STB）开机

    T_LOCAL_UPGRADE("001011"), // 本地升级
    T_UPGRADE_PACK_DL("001012"), // 升级包下载
    T_UPGRADE_RESULT("001013"), // 升级结果

    T_AD("002001"), // 广告

    T_LIVE_WATCH("003001"), // 直播包实时上报
    T_LIVE_COLLECT("003002"), // 直播收藏上报

    T_APP("004001"),

    T_EXCEPTION("999001"), // 异常

    UNKNOWN(""),
    ;

    public String value;

    private DataType(String v) {
        value = v;
    }

    public static DataType parseType(String v) {
        if (v == null)
            return UNKNOWN;

        for (DataType t : DataType.values()) {
            if (t.value.equals(v))
                return t;
        }
        return UNKNOWN;
    }

}
