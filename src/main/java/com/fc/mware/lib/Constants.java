/*
 * Holds the broadcast action and the extra keys that DataReportHelper writes into its report
 * intent, so any receiver must read the same keys. DATA_SPLITER is the separator placed between
 * channel names in a live collection report.
 */
package com.fc.mware.lib;

public interface Constants {
    public final static String ACTION_DR_REPORT = "com.fc.action.DATA_REPORT";

    public final static String EXTRA_REPORT_TYPE = "bc_dr_type";
    public final static String EXTRA_TYPE = "bc_data_type";

    public final static String EXTRA_AD_ID = "bc_ad_id";
    public final static String EXTRA_AD_OP = "bc_ad_operation";

    public final static String EXTRA_LIVE_CHANNEL = "bc_live_channel";
    public final static String EXTRA_LIVE_TIME = "bc_live_time";
    public final static String EXTRA_LIVE_END_TIME = "bc_live_end_time";

    public final static String EXTRA_BOOT_TIME = "bc_boot_time";

    public final static String EXTRA_LIVE_COLLECTION = "bc_live_collection";

    public final static String EXTRA_APP = "bc_app_pack";
    public final static String EXTRA_APP_TIME = "bc_app_time";
    public final static String EXTRA_APP_END_TIME = "bc_app_end_time";

    public final static String EXTRA_EXCEPTION_CODE = "bc_exception_code";
    public final static String EXTRA_EXCEPTION_DES = "bc_exception_des";

    public final static String EXTRA_DATA_CONTENT = "bc_extend_content";

    /**
     * Must stay one character long: reportLiveCollection removes the trailing separator with a
     * single deleteCharAt.
     */
    public final static String DATA_SPLITER = "|";
}
