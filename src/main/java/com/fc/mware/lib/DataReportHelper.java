/*
 * Sends usage reports (boot, ads, live viewing, channel collection, app usage, exceptions and
 * caller-built data) as broadcasts of one shared intent, which each method empties, fills with
 * extras and sends. Live viewing is tracked across calls: once a channel has stayed current for 30
 * seconds, a background handler saves its name and start and end times to shared preferences and
 * then refreshes the end time every 30 minutes. The next reportLiving call turns that saved
 * session into a report and clears it. reportLiving and the handler lock the same class monitor.
 */
package com.fc.mware.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DataReportHelper {
    /**
     * Sent as the ordinal's string, so AD_SEE goes out as "0" and AD_CLICK as "1"; reordering the
     * constants changes what receivers get.
     */
    public enum AD_OPERATION {
        AD_SEE, AD_CLICK
    }

    /**
     * value is the code placed in EXTRA_EXCEPTION_CODE; OTHER sends an empty code.
     */
    public enum EXCEPTION_TYPE {
        EX_ACTIVED_INITIAL_SN("99900101"),
        EX_ACTIVED_EMPTY_SN("99900102"),
        EX_AD_DELIVERY("99900103"),
        EX_NOTIFICATION_DELIVERY("99900104"),
        OTHER("");
        public String value;

        private EXCEPTION_TYPE(String v) {
            value = v;
        }
    }

    /**
     * One intent is reused by every report, so each send method calls clear() first to keep the
     * previous report's extras from going out again.
     */
    private static final Intent intent = new Intent(Constants.ACTION_DR_REPORT);
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Cached by getSharedPreferences from the first Context passed in.
     */
    private static SharedPreferences sPreferences;
    /**
     * 30 minutes: how often the handler moves the saved end time of the current channel forward.
     */
    private static final long LIVING_PERIOD_TIME = 1800000;
    /**
     * 30 seconds a channel must stay current before its session is saved and can be reported.
     */
    private static final long LIVING_ENTRANCE_TIME = 30000;
    private static final int MSG_LIVING_ENTRANCE = 3001;
    private static final int MSG_LIVING_PERIOD = 3002;
    /**
     * Channel now being watched, or null after an exit; timer messages for any other channel are
     * ignored.
     */
    private static String sCurLiveChannel;
    private static Handler sLiveHandler;
    /**
     * True until the first non-exit reportLiving call in this process.
     */
    private static boolean isFirstRun = true;

    public static void reportBootCompleted(Context context, String bootTime) {
        clear();
        // Of the fixed-field reports, only the boot report sets a report type.
        intent.putExtra(Constants.EXTRA_REPORT_TYPE, ReportData.ReportType.REALTIME_REPORT.ordinal());
        if (PlatformUtil.isDVB())
            intent.putExtra(Constants.EXTRA_TYPE, DataType.T_DVB_BOOT.value);
        else
            intent.putExtra(Constants.EXTRA_TYPE, DataType.T_OTT_BOOT.value);
        if (bootTime != null)
            intent.putExtra(Constants.EXTRA_BOOT_TIME, bootTime);
        // Lets the broadcast reach receivers in packages that are in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        LogUtil.debug("DataReportHelper.reportBootCompleted()...");
    }

    public static void reportAD(Context context, String adId, AD_OPERATION operation) {
        clear();
        intent.putExtra(Constants.EXTRA_TYPE, DataType.T_AD.value);
        intent.putExtra(Constants.EXTRA_AD_ID, adId);
        intent.putExtra(Constants.EXTRA_AD_OP, String.valueOf(operation.ordinal()));
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        LogUtil.debug("DataReportHelper.reportAD()...");
    }

    /**
     * Call with isExiting false each time a channel starts and with true and the same name when it
     * is left; the exit path calls channelName.equals, so the name must not be null there.
     */
    public static synchronized void reportLiving(Context context, String channelName, boolean isExiting) {
        LogUtil.debug("reportLiving");
        sCurLiveChannel = channelName;
        LogUtil.debug("reportLiving isExiting : " + isExiting);
        if (isExiting) {
            sCurLiveChannel = null;
            if (sLiveHandler != null) {
                sLiveHandler.removeMessages(MSG_LIVING_PERIOD);
                sLiveHandler.removeMessages(MSG_LIVING_ENTRANCE);
            }
            long start = getLastLiveStartTime(context);
            // Example: channel entered at 10:00:00, the entrance timer saves start 10:00:00 at
            // 10:00:30, exit at 10:05:00 gives 300000 > 30000, so 10:00:00 to 10:05:00 is
            // reported; an exit in the first 30 seconds finds start -1 and reports nothing.
            if (start > 0 && (System.currentTimeMillis() - start) > LIVING_ENTRANCE_TIME
                    && channelName.equals(getLastLiveName(context))) {
                priLiving(context, channelName, getLastLiveStartTime(context), System.currentTimeMillis());
            }
            // Cleared in every case so the same session cannot be reported twice.
            clearLastLive(context);
        } else {

            // On the first call in this process the saved session predates it, so its last saved
            // end time is used; on later calls the previous channel ends now, when the new one
            // starts.
            if (isFirstRun) {
                LogUtil.debug("reportLiving break ");
                isFirstRun = false;
                // With nothing saved the name is "" and priLiving drops the report.
                priLiving(context, getLastLiveName(context), getLastLiveStartTime(context), getLastLiveEndTime(context));
            } else {
                LogUtil.debug("reportLiving normal ");
                priLiving(context, getLastLiveName(context), getLastLiveStartTime(context), System.currentTimeMillis());
            }

            clearLastLive(context);

            // Created once on first entry and reused for every later channel.
            if (sLiveHandler == null) {
                HandlerThread handlerThread = new HandlerThread("LiveHandler");
                handlerThread.start();
                sLiveHandler = new LiveHandler(context.getApplicationContext(), handlerThread.getLooper());
            }

            // Timers of the previous channel are dropped before the new entrance timer is posted,
            // so only one channel is timed at a time.
            sLiveHandler.removeMessages(MSG_LIVING_PERIOD);
            sLiveHandler.removeMessages(MSG_LIVING_ENTRANCE);

            sLiveHandler.sendMessageDelayed(sLiveHandler.obtainMessage(MSG_LIVING_ENTRANCE, channelName),
                    LIVING_ENTRANCE_TIME);
        }

    }

    /**
     * Drops the report when the name is empty, either time is negative (the -1 left by
     * clearLastLive) or the start lies before 2015.
     */
    private static void priLiving(Context context, String channelName, long start, long end) {
        if (!TextUtils.isEmpty(channelName) && start >= 0 && end >= 0) {
            Date date = new Date(start);

            LogUtil.debug("year : " + date.getYear());

            // Date.getYear counts from 1900, so a start of 0 (1970) gives 70 and is dropped.
            if (date.getYear() < 115 /* 2015 */) {
                LogUtil.debug("DataReportHelper.priLiving() date error");
                return;
            }

            clear();
            intent.putExtra(Constants.EXTRA_TYPE, DataType.T_LIVE_WATCH.value);

            intent.putExtra(Constants.EXTRA_LIVE_CHANNEL, channelName);
            intent.putExtra(Constants.EXTRA_LIVE_TIME, sTimeFormat.format(start));
            intent.putExtra(Constants.EXTRA_LIVE_END_TIME, sTimeFormat.format(end));
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            LogUtil.debug("DataReportHelper.priLiving()...");
            LogUtil.debug("DataReportHelper.priLiving()..." + channelName);
            LogUtil.debug("DataReportHelper.priLiving()..." + sTimeFormat.format(start));
            LogUtil.debug("DataReportHelper.priLiving()..." + sTimeFormat.format(end));
        } else {
            LogUtil.debug("DataReportHelper.priLiving() data error");
        }
    }

    public static void reportLivingInternal(Context context, String channelName) {
    }

    public static void reportLiveCollection(Context context, List<String> channelNames) {
        if (channelNames == null || channelNames.isEmpty()) return;
        StringBuilder sBuilder = new StringBuilder();

        for (String c : channelNames) {
            sBuilder.append(c).append(Constants.DATA_SPLITER);
        }

        // Removes the separator after the last name, e.g. ["A","B"] gives "A|B"; the early return
        // on an empty list keeps this from getting index -1.
        sBuilder.deleteCharAt(sBuilder.length() - 1);

        clear();
        intent.putExtra(Constants.EXTRA_TYPE, DataType.T_LIVE_COLLECT.value);
        intent.putExtra(Constants.EXTRA_LIVE_COLLECTION, sBuilder.toString());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        LogUtil.debug("DataReportHelper.reportLiveCollection()...");
    }

    public static void reportAppUsage(Context context, String packName, String startTime, String endTime) {
        clear();
        intent.putExtra(Constants.EXTRA_TYPE, DataType.T_APP.value);
        intent.putExtra(Constants.EXTRA_APP, packName);
        intent.putExtra(Constants.EXTRA_APP_TIME, startTime);
        intent.putExtra(Constants.EXTRA_APP_END_TIME, endTime);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        LogUtil.debug("DataReportHelper.reportAppUsage()...");
    }

    public static void reportException(Context context, EXCEPTION_TYPE exType, String exDesc) {
        clear();
        intent.putExtra(Constants.EXTRA_TYPE, DataType.T_EXCEPTION.value);
        intent.putExtra(Constants.EXTRA_EXCEPTION_CODE, exType.value);
        intent.putExtra(Constants.EXTRA_EXCEPTION_DES, exDesc == null ? "" : exDesc);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        LogUtil.debug("DataReportHelper.reportException()...");
    }

    /**
     * The report type goes out as its ordinal (ASYNC_REPORT 0, REALTIME_REPORT 1) and the data
     * type as given, with no check against DataType.
     */
    public static void report(Context context, ReportData data) {
        clear();
        intent.putExtra(Constants.EXTRA_REPORT_TYPE, data.mReportType.ordinal());
        intent.putExtra(Constants.EXTRA_TYPE, data.mDataType);
        intent.putExtra(Constants.EXTRA_DATA_CONTENT, data.mData);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        LogUtil.debug("DataReportHelper.report()...");
    }

    private static String getCurrtime() {
        return sTimeFormat.format(System.currentTimeMillis());
    }

    // getExtras() returns a copy, so the extras are replaced to really drop them
    private static void clear() {
        if (intent.getExtras() != null)
            intent.replaceExtras(new Bundle());
    }

    /**
     * Runs the live timers on its own thread; each message carries its channel name in msg.obj.
     */
    private static class LiveHandler extends Handler {

        private Context mContext;

        public LiveHandler(Context context, Looper looper) {
            super(looper);
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Same monitor as the static synchronized reportLiving, so a timer never runs partway
            // through a channel change.
            synchronized (DataReportHelper.class) {
                switch (msg.what) {
                    case MSG_LIVING_ENTRANCE:
                        handleLiveEntrance(msg);
                        break;
                    case MSG_LIVING_PERIOD:
                        handleLivePeriod(msg);
                        break;
                    default:
                        break;
                }
            }
        }

        private void handleLiveEntrance(Message msg) {
            String channel = (String) msg.obj;

            // Saves the session only if the channel is still current after 30 seconds; the start
            // is set back by LIVING_ENTRANCE_TIME to when watching began.
            if (sCurLiveChannel != null && sCurLiveChannel.equals(channel)) {
                saveLastLive(mContext, channel, System.currentTimeMillis() - LIVING_ENTRANCE_TIME,
                        System.currentTimeMillis());

                // Starts the 30-minute chain that handleLivePeriod keeps renewing.
                Message message = obtainMessage(MSG_LIVING_PERIOD, channel);
                sLiveHandler.sendMessageDelayed(message, LIVING_PERIOD_TIME);
            }
        }

        private void handleLivePeriod(Message msg) {
            String channel = (String) msg.obj;

            // Keeps the saved start and moves the end to now, so the saved end lags real viewing
            // by at most 30 minutes; the chain stops once the channel changes or exits.
            if (sCurLiveChannel != null && sCurLiveChannel.equals(channel)) {
                saveLastLive(mContext, channel, getLastLiveStartTime(mContext), System.currentTimeMillis());

                Message message = obtainMessage(MSG_LIVING_PERIOD, channel);
                sLiveHandler.sendMessageDelayed(message, LIVING_PERIOD_TIME);
            }
        }

    }

    /**
     * Backs the saved session under the keys name, start_time and end_time in the file
     * live_report.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        if (sPreferences == null)
            sPreferences = context.getSharedPreferences("live_report", Context.MODE_PRIVATE);
        return sPreferences;
    }

    private static String getLastLiveName(Context context) {
        return getSharedPreferences(context).getString("name", "");
    }

    private static long getLastLiveStartTime(Context context) {
        // -1 means no session is saved.
        return getSharedPreferences(context).getLong("start_time", -1);
    }

    private static long getLastLiveEndTime(Context context) {
        return getSharedPreferences(context).getLong("end_time", -1);
    }

    private static void saveLastLive(Context context, String name, long start, long end) {
        getSharedPreferences(context).edit().putString("name", name).commit();
        getSharedPreferences(context).edit().putLong("start_time", start).commit();
        getSharedPreferences(context).edit().putLong("end_time", end).commit();
    }

    /**
     * Writes the same values the getters return when nothing was ever saved, so priLiving and the
     * exit check treat both cases alike.
     */
    private static void clearLastLive(Context context) {
        getSharedPreferences(context).edit().putString("name", "").commit();
        getSharedPreferences(context).edit().putLong("start_time", -1).commit();
        getSharedPreferences(context).edit().putLong("end_time", -1).commit();
    }

}
