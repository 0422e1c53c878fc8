/*
 * Holds one caller-built report for DataReportHelper.report; the shorter constructors chain to the
 * full one, defaulting to ASYNC_REPORT and then to empty data.
 */
package com.fc.mware.lib;

public final class ReportData {

    public enum ReportType {
        ASYNC_REPORT, REALTIME_REPORT
    }

    public ReportType mReportType;
    public String mDataType = null;
    public String mData;

    public ReportData(ReportType reportType, String dataType, String data) {
        this.mReportType = reportType;
        this.mDataType = dataType;
        this.mData = data;
    }

    public ReportData(String dataType, String data) {
        this(ReportType.ASYNC_REPORT, dataType, data);
    }

    public ReportData(String dataType) {
        this(dataType, "");
    }
}
