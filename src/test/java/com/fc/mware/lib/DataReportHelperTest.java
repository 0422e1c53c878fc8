/*
 * Tests the report helper under Robolectric by calling its static report methods on the test
 * application and reading the broadcast intents that the shadow application records. Each test
 * makes a report call and then takes the newest recorded intent through one shared check of
 * action, flag and data type before it asserts the extras. The live-watching test moves the shadow
 * clock, runs the helper's background looper and reads the saved preferences between steps, so
 * those steps depend on running in order inside one test.
 */
package com.fc.mware.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataReportHelperTest {
    /**
     * Robolectric's application for the running test; its shadow records every broadcast sent
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Builds the expected live-time strings from millisecond values; the assertions compare text,
     * so this pattern must match the one the helper writes.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private List<Intent> sent() {
        // Returns every intent broadcast in this test, oldest first, so the size counts the
        // reports sent so far.
        return shadowOf(app).getBroadcastIntents();
    }

    // the library reuses one Intent, so each report is read right after it is sent
    private Intent last(String dataType) {
        // Takes the newest broadcast; if nothing was sent, get(-1) throws and the test fails
        // there.
        Intent intent = sent().get(sent().size() - 1);
        assertEquals(Constants.ACTION_DR_REPORT, intent.getAction());
        // The stopped-packages flag lets receivers in apps that were never launched still get the
        // report.
        assertTrue((intent.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
        assertEquals(dataType, intent.getStringExtra(Constants.EXTRA_TYPE));
        return intent;
    }

    @Test
    public void bootReportIsRealtimeAndTypedByPlatform() {
        DataReportHelper.reportBootCompleted(app, "2026-12-16 08:00:00");
        Intent intent = last("001002");
        // The report type is sent as the enum ordinal in an int extra; the -1 default tells a
        // missing extra apart from any ordinal.
        assertEquals(ReportData.ReportType.REALTIME_REPORT.ordinal(), intent.getIntExtra(Constants.EXTRA_REPORT_TYPE, -1));
        assertEquals("2026-12-16 08:00:00", intent.getStringExtra(Constants.EXTRA_BOOT_TIME));

        // Once the platform property reads dvb, the same call is expected to carry a different
        // data type, and a null boot time leaves the extra out entirely.
        ShadowSystemProperties.override("fc.platform.type", "dvb");
        DataReportHelper.reportBootCompleted(app, null);
        assertFalse(last("001001").hasExtra(Constants.EXTRA_BOOT_TIME));
    }

    @Test
    public void adReportCarriesIdAndOperation() {
        DataReportHelper.reportAD(app, "ad42", DataReportHelper.AD_OPERATION.AD_SEE);
        Intent intent = last("002001");
        assertEquals("ad42", intent.getStringExtra(Constants.EXTRA_AD_ID));
        // The operation is sent as a numeric string: see gives "0" and click gives "1".
        assertEquals("0", intent.getStringExtra(Constants.EXTRA_AD_OP));
        DataReportHelper.reportAD(app, "ad42", DataReportHelper.AD_OPERATION.AD_CLICK);
        assertEquals("1", last("002001").getStringExtra(Constants.EXTRA_AD_OP));
    }

    /**
     * Moves the shadow clock forward, then runs every task now due on the looper whose thread is
     * named LiveHandler; other loopers are left idle so only the live timers fire.
     */
    private void runLiveHandler(Duration time) {
        ShadowSystemClock.advanceBy(time);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("LiveHandler"))
                shadowOf(looper).idle();
        }
    }

    /**
     * Checks the newest live report: its channel, and both times formatted with this test's
     * pattern.
     */
    private void assertLive(String channel, long start, long end) {
        Intent intent = last("003001");
        assertEquals(channel, intent.getStringExtra(Constants.EXTRA_LIVE_CHANNEL));
        assertEquals(format.format(start), intent.getStringExtra(Constants.EXTRA_LIVE_TIME));
        assertEquals(format.format(end), intent.getStringExtra(Constants.EXTRA_LIVE_END_TIME));
    }

    // the helper keeps static state (first run, handler thread, preferences), so the steps share one test;
    // under Robolectric its System.currentTimeMillis() follows the looper clock, set here to a real date
    @Test
    public void liveWatchingIsRecordedAndReported() throws Exception {
        // Fixes the wall clock so that the saved timestamps pass the helper's date check; the
        // pre-cutoff record near the end depends on this contrast.
        SystemClock.setCurrentTimeMillis(format.parse("2026-12-16 20:00:00").getTime());
        SharedPreferences prefs = app.getSharedPreferences("live_report", Context.MODE_PRIVATE);
        long now = ShadowSystem.currentTimeMillis();
        // Leftover record: started two hours ago and ended one hour ago; commit writes
        // synchronously, so the helper sees it on entry.
        prefs.edit().putString("name", "CCTV-1").putLong("start_time", now - 7200000)
                .putLong("end_time", now - 3600000).commit();

        // the first entry reports the record left from the last run and clears it
        DataReportHelper.reportLiving(app, "CCTV-2", false);
        assertEquals(1, sent().size());
        assertLive("CCTV-1", now - 7200000, now - 3600000);
        // A cleared record has an empty name and a start time of -1.
        assertEquals("", prefs.getString("name", null));
        assertEquals(-1, prefs.getLong("start_time", 0));

        // saved 30 s after entering, its end refreshed every 30 min
        long entered = ShadowSystem.currentTimeMillis();
        // After 30 s the delayed save runs and stores the channel with the entry time as its
        // start.
        runLiveHandler(Duration.ofSeconds(30));
        assertEquals("CCTV-2", prefs.getString("name", null));
        assertEquals(entered, prefs.getLong("start_time", 0));
        // One refresh period later the start is unchanged and the end moves to the current clock.
        runLiveHandler(Duration.ofMinutes(30));
        assertEquals(entered, prefs.getLong("start_time", 0));
        assertEquals(ShadowSystem.currentTimeMillis(), prefs.getLong("end_time", 0));

        // switching reports the previous channel up to now
        DataReportHelper.reportLiving(app, "CCTV-3", false);
        // Two broadcasts: the leftover record plus the channel that was just left.
        assertEquals(2, sent().size());
        assertLive("CCTV-2", entered, ShadowSystem.currentTimeMillis());

        // exiting after more than 30 s reports the channel and stops its refresh
        entered = ShadowSystem.currentTimeMillis();
        runLiveHandler(Duration.ofSeconds(30));
        // The extra second makes the stay strictly longer than 30 s when the exit happens.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        DataReportHelper.reportLiving(app, "CCTV-3", true);
        assertEquals(3, sent().size());
        assertLive("CCTV-3", entered, ShadowSystem.currentTimeMillis());
        // A further refresh period after the exit leaves the record empty, which shows its refresh
        // was cancelled.
        runLiveHandler(Duration.ofMinutes(30));
        assertEquals("", prefs.getString("name", null));

        // exiting within 30 s reports nothing, later too
        DataReportHelper.reportLiving(app, "CCTV-4", false);
        runLiveHandler(Duration.ofSeconds(10));
        DataReportHelper.reportLiving(app, "CCTV-4", true);
        // Still three: a 10 s stay is under the threshold, and running 30 s more shows its pending
        // save was dropped as well.
        assertEquals(3, sent().size());
        runLiveHandler(Duration.ofSeconds(30));
        assertEquals("", prefs.getString("name", null));

        // a record dated before 2015 is dropped
        long old = format.parse("2014-06-01 20:00:00").getTime();
        prefs.edit().putString("name", "CCTV-5").putLong("start_time", old)
                .putLong("end_time", old + 3600000).commit();
        // Entering a channel drops the old record without a broadcast, yet still clears it.
        DataReportHelper.reportLiving(app, "CCTV-6", false);
        assertEquals(3, sent().size());
        assertEquals("", prefs.getString("name", null));
    }

    @Test
    public void liveCollectionJoinsNamesAndSkipsEmptyLists() {
        // Both a null list and an empty list send nothing.
        DataReportHelper.reportLiveCollection(app, null);
        DataReportHelper.reportLiveCollection(app, Collections.<String>emptyList());
        assertTrue(sent().isEmpty());

        DataReportHelper.reportLiveCollection(app, Arrays.asList("CCTV-1", "CCTV-2", "HBO"));
        // Names are joined with "|" in list order, with no separator at either end.
        assertEquals("CCTV-1|CCTV-2|HBO", last("003002").getStringExtra(Constants.EXTRA_LIVE_COLLECTION));
    }

    @Test
    public void appUsageCarriesPackageAndTimes() {
        DataReportHelper.reportAppUsage(app, "com.fc.player", "2026-12-16 08:00:00", "2026-12-16 09:00:00");
        Intent intent = last("004001");
        assertEquals("com.fc.player", intent.getStringExtra(Constants.EXTRA_APP));
        assertEquals("2026-12-16 08:00:00", intent.getStringExtra(Constants.EXTRA_APP_TIME));
        assertEquals("2026-12-16 09:00:00", intent.getStringExtra(Constants.EXTRA_APP_END_TIME));
    }

    @Test
    public void exceptionCarriesCodeAndDescription() {
        DataReportHelper.reportException(app, DataReportHelper.EXCEPTION_TYPE.EX_AD_DELIVERY, "timeout");
        Intent intent = last("999001");
        // The code is sent as a string extra, not as the enum or an int.
        assertEquals("99900103", intent.getStringExtra(Constants.EXTRA_EXCEPTION_CODE));
        assertEquals("timeout", intent.getStringExtra(Constants.EXTRA_EXCEPTION_DES));

        DataReportHelper.reportException(app, DataReportHelper.EXCEPTION_TYPE.OTHER, null);
        // A null description is sent as an empty string, not as a missing extra.
        assertEquals("", last("999001").getStringExtra(Constants.EXTRA_EXCEPTION_DES));
    }

    @Test
    public void genericReportCarriesItsData() {
        DataReportHelper.report(app, new ReportData(ReportData.ReportType.REALTIME_REPORT, "001013", "ok"));
        Intent intent = last("001013");
        // REALTIME_REPORT's ordinal is 1, which matches the type check in the boot report.
        assertEquals(1, intent.getIntExtra(Constants.EXTRA_REPORT_TYPE, -1));
        assertEquals("ok", intent.getStringExtra(Constants.EXTRA_DATA_CONTENT));

        // The one-argument constructor gives report type 0 and empty content.
        DataReportHelper.report(app, new ReportData("001011"));
        intent = last("001011");
        assertEquals(0, intent.getIntExtra(Constants.EXTRA_REPORT_TYPE, -1));
        assertEquals("", intent.getStringExtra(Constants.EXTRA_DATA_CONTENT));
    }
}
