/*
 * Inserts records through the real Health Connect client, grants read permissions on the package
 * manager, and then runs the refresh. The refresh is run either through the UI with Start and Ui,
 * or by calling HealthBridge.load directly. Each test then checks the per-day aggregates, the copy
 * kept in LocalStore and the messages shown. The helpers place records at wall-clock times counted
 * back from today in the system zone, so each record lands on a known day.
 */
package jp.soldeza.vital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.ExerciseRoute;
import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.units.Mass;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

/** Jobs 5 to 7 and HealthBridge's rules, through the real client and the service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HealthConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The system default zone, in which records are placed and days are counted.
     */
    private final ZoneId zone = ZoneId.systemDefault();
    /**
     * Fixed once per test instance, so every helper counts days from the same date.
     */
    private final LocalDate today = LocalDate.now(zone);
    /**
     * Set by load's callback; null means no callback has come yet, which is what load's wait loop
     * checks.
     */
    private String message;

    private Instant at(int daysAgo, int hour, int minute) {
        // Local wall-clock time daysAgo days before today, as an instant; at(2, 23, 30) is 23:30
        // on the day before yesterday.
        return today.minusDays(daysAgo).atTime(hour, minute).atZone(zone).toInstant();
    }

    private ZoneOffset offset(Instant instant) {
        // Health Connect records carry their own offsets; taking them from the zone's rules keeps
        // them right across daylight-saving changes.
        return zone.getRules().getOffset(instant);
    }

    private StepsRecord steps(Instant start, int minutes, long count) {
        // The start and end offsets are taken separately because a span can cross an offset
        // change.
        Instant end = start.plusSeconds(60L * minutes);
        return new StepsRecord(start, offset(start), end, offset(end), count, Metadata.manualEntry());
    }

    private WeightRecord weight(Instant time, double kilograms) {
        return new WeightRecord(time, offset(time), Mass.kilograms(kilograms), Metadata.manualEntry());
    }

    private SleepSessionRecord sleep(Instant start, Instant end, SleepSessionRecord.Stage... stages) {
        // An empty stage list gives a session without stages.
        return new SleepSessionRecord(start, offset(start), end, offset(end), Metadata.manualEntry(),
                null, null, Arrays.asList(stages));
    }

    private SleepSessionRecord.Stage stage(Instant start, int minutes, int type) {
        return new SleepSessionRecord.Stage(start, start.plusSeconds(60L * minutes), type);
    }

    private ExerciseSessionRecord workout(Instant start, int minutes) {
        Instant end = start.plusSeconds(60L * minutes);
        // A walking session with no laps, segments or route.
        return new ExerciseSessionRecord(start, offset(start), end, offset(end), Metadata.manualEntry(),
                ExerciseSessionRecord.EXERCISE_TYPE_WALKING, null, null, Collections.emptyList(),
                Collections.emptyList(), (ExerciseRoute) null, null);
    }

    /** Writes records as the app behind the context would, through its own client. */
    private void insert(Context context, Record... records) throws InterruptedException {
        HealthConnectClient client = HealthConnectClient.getOrCreate(context);
        // insertRecords is a suspend function; runBlocking with the continuation next lets Java
        // call it and wait until it finishes.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, next) -> client.insertRecords(Arrays.asList(records), next));
    }

    /**
     * Installs a second package and returns its context, so records inserted through it come from
     * a source other than the app.
     */
    private Context otherApp() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.watch";
        shadowOf(app.getPackageManager()).installPackage(info);
        return app.createPackageContext(info.packageName, 0);
    }

    /** Grants as Health Connect's permission screen does. */
    private void grant(Iterable<String> permissions) {
        for (String permission : permissions) {
            // Permissions go to the app's own package only.
            app.getPackageManager().grantRuntimePermission(app.getPackageName(), permission,
                    Process.myUserHandle());
        }
    }

    /** Runs HealthBridge.load as the refresh does; its samples by metric and day, its text in message. */
    private Map<Analysis.Metric, TreeMap<LocalDate, Double>> load() throws InterruptedException {
        List<Analysis.Sample> loaded = new ArrayList<>();
        // Reset so the loop below waits for this call's callback and not an earlier one.
        message = null;
        new HealthBridge(app).load(new HealthBridge.Callback() {
            @Override
            public void loaded(List<Analysis.Sample> samples, int count, String text) {
                loaded.addAll(samples);
                message = text;
            }

            @Override
            public void failed(String text) {
                message = text;
            }
        });
        // Drains the main looper up to 500 times, 10 ms apart, until loaded or failed sets
        // message. On timeout message stays null and whatever samples arrived are returned.
        for (int round = 0; message == null && round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Data groups the samples into a map from metric to its days in date order.
        return new Analysis.Data(loaded).values;
    }

    private void withoutHealthConnect() {
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        // Without this system service the app's checks find no Health Connect on the device.
        context.removeSystemService("healthconnect");
    }

    @Test
    public void permissionRequestRunsTheRefresh() throws Exception {
        insert(app, steps(at(1, 10, 0), 30, 4000));
        Activity activity = Start.launch().get();
        Ui.tap(activity, "データ");
        Ui.tap(activity, "読み取り許可へ進む");
        // The neutral button of the confirmation dialog opens the privacy screen instead of the
        // request.
        Ui.answer(activity, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(PrivacyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Ui.tap(activity, "読み取り許可へ進む");
        Ui.answer(activity, AlertDialog.BUTTON_POSITIVE);
        // The positive button starts the permission request for result, and its extra names
        // exactly the permissions HealthBridge asks for.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new HealthBridge(app).requestedPermissions(), new HashSet<>(Arrays.asList(
                request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))));
        // Grant first and then deliver RESULT_OK, as the permission screen would; delivering the
        // result is what starts the refresh that settle waits for.
        grant(new HealthBridge(app).requestedPermissions());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        Start.settle(activity);
        assertTrue(Ui.shows(activity, "許可された10項目から直近30日を取得。"));
        Ui.tap(activity, "概要");
        assertTrue(Start.screen(activity).contains("4,000 歩"));
    }

    @Test
    public void refreshReadsThePermittedMetricsAndKeepsThem() throws Exception {
        // Steps: 3000 three days ago, and 2000 from 23:30 two days ago for an hour, split 1000 on
        // each side of midnight; with yesterday's 500 that makes 1000 + 500 = 1500 for yesterday.
        // The weights 60 and 61 average to 60.5. In the staged sleep, light 30 + 90, deep 90 and
        // REM 30 make 240 minutes = 4.0 hours, and the awake half hour is not counted. The second
        // sleep has no stages and is left out, as the message says.
        insert(app, steps(at(3, 10, 0), 30, 3000), steps(at(2, 23, 30), 60, 2000),
                steps(at(1, 8, 0), 10, 500),
                new HeartRateRecord(at(2, 9, 0), offset(at(2, 9, 0)), at(2, 9, 10), offset(at(2, 9, 10)),
                        Arrays.asList(new HeartRateRecord.Sample(at(2, 9, 0), 60),
                                new HeartRateRecord.Sample(at(2, 9, 10), 71)), Metadata.manualEntry()),
                weight(at(1, 7, 0), 60), weight(at(1, 21, 0), 61),
                sleep(at(2, 23, 0), at(1, 3, 30),
                        stage(at(2, 23, 0), 30, SleepSessionRecord.STAGE_TYPE_LIGHT),
                        stage(at(2, 23, 30), 90, SleepSessionRecord.STAGE_TYPE_LIGHT),
                        stage(at(1, 1, 0), 90, SleepSessionRecord.STAGE_TYPE_DEEP),
                        stage(at(1, 2, 30), 30, SleepSessionRecord.STAGE_TYPE_REM),
                        stage(at(1, 3, 0), 30, SleepSessionRecord.STAGE_TYPE_AWAKE)),
                sleep(at(3, 23, 0), at(2, 6, 0)),
                workout(at(1, 18, 0), 45));
        grant(new HealthBridge(app).requestedPermissions());
        Activity activity = Start.launch().get();
        Ui.tap(activity, "データ");
        Ui.tap(activity, "許可済みの項目を更新");
        assertTrue(Ui.shows(activity, "許可された10項目から直近30日を取得。記録のない日を0で補いません。"
                + " 睡眠段階がない1件は、在床時間を睡眠時間と混同しないため除外しました。"));
        // Reads the file the refresh wrote rather than the screen, so the values are shown to
        // persist.
        Map<Analysis.Metric, TreeMap<LocalDate, Double>> saved = new Analysis.Data(new LocalStore(app).read("health")).values;
        assertEquals(3000, saved.get(Analysis.Metric.steps).get(today.minusDays(3)), 0);
        assertEquals(1000, saved.get(Analysis.Metric.steps).get(today.minusDays(2)), 0);
        assertEquals(1500, saved.get(Analysis.Metric.steps).get(today.minusDays(1)), 0);
        assertEquals(4.0, saved.get(Analysis.Metric.sleepDuration).get(today.minusDays(1)), 1e-9);
        // A second launch must show the same values, read back from storage.
        for (Activity shown : new Activity[] {activity, Start.launch().get()}) {
            Ui.tap(shown, "概要");
            for (String value : new String[] {"1,500 歩", "66.0 拍/分", "60.5 kg", "4.0 時間", "45.0 分"}) {
                assertTrue(value, Start.screen(shown).contains(value));
            }
        }
    }

    @Test
    public void refreshWithoutPermissionKeepsTheStoredAggregates() throws Exception {
        new LocalStore(app).write("health", Arrays.asList(
                new Analysis.Sample(Analysis.Metric.steps, today.minusDays(1), 7777)));
        // The 4000 is inserted but not permitted, so it must not replace the stored 7777.
        insert(app, steps(at(1, 10, 0), 30, 4000));
        Activity activity = Start.launch().get();
        Ui.tap(activity, "データ");
        Ui.tap(activity, "許可済みの項目を更新");
        assertTrue(Ui.shows(activity, "読み取りの許可がありません。取り込み済みデータとサンプルには影響しません。"
                + " 保存済みの集計は保持しています。"));
        Ui.tap(activity, "概要");
        assertTrue(Start.screen(activity).contains("7,777 歩"));
        // The stored file itself is left unchanged.
        assertEquals(7777, new LocalStore(app).read("health").get(0).value, 0);
    }

    @Test
    public void unavailableHealthConnectGivesItsMessages() throws Exception {
        Activity activity = Start.launch().get();
        Ui.tap(activity, "データ");
        // Removed after launch, so the opening load runs normally and only the buttons meet the
        // missing service.
        withoutHealthConnect();
        Ui.tap(activity, "読み取り許可へ進む");
        assertTrue(Ui.shows(activity, "Health Connectの導入・更新状態を端末設定で確認してください。"));
        // No permission request is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Ui.tap(activity, "許可済みの項目を更新");
        assertTrue(Ui.shows(activity, "この端末ではHealth Connectを利用できません。"));
    }

    @Test
    public void settingsOpenHealthConnectOrSayWhyNot() throws Exception {
        Activity activity = Start.launch().get();
        Ui.tap(activity, "データ");
        Ui.tap(activity, "Health Connectの設定");
        assertEquals(HealthConnectClient.Companion.getHealthConnectSettingsAction(),
                shadowOf(app).getNextStartedActivity().getAction());
        // checkActivities(true) makes starting an activity that nothing resolves throw, which the
        // second tap must catch and report.
        shadowOf(app).checkActivities(true);
        Ui.tap(activity, "Health Connectの設定");
        assertTrue(Ui.shows(activity, "この端末では設定画面を開けませんでした。"));
    }

    @Test
    public void bridgeKeepsTheLargestSourceAndLeavesEmptyDaysOut() throws Exception {
        // From this app: 3000 steps five days ago; a staged sleep of 420 minutes (7 h) ending
        // yesterday plus two unstaged sleeps; and workouts of 30 and 20 minutes yesterday, 50 in
        // all.
        insert(app, steps(at(5, 10, 0), 30, 3000),
                sleep(at(2, 23, 0), at(1, 6, 0), stage(at(2, 23, 0), 420, SleepSessionRecord.STAGE_TYPE_SLEEPING)),
                sleep(at(3, 23, 0), at(2, 6, 0)), sleep(at(4, 23, 0), at(3, 6, 0)),
                workout(at(1, 7, 0), 30), workout(at(1, 18, 0), 20));
        // From the other source: a deep sleep of 390 minutes (6.5 h) and a 45-minute workout on
        // the same days.
        insert(otherApp(), sleep(at(2, 22, 0), at(1, 5, 0),
                        stage(at(2, 22, 0), 390, SleepSessionRecord.STAGE_TYPE_DEEP)),
                workout(at(1, 12, 0), 45));
        grant(new HealthBridge(app).requestedPermissions());
        Map<Analysis.Metric, TreeMap<LocalDate, Double>> values = load();
        // Only the day with steps has an entry; days without records are absent rather than 0.
        assertEquals(Collections.singletonMap(today.minusDays(5), 3000.0), values.get(Analysis.Metric.steps));
        // For each metric and day the larger source wins: 7.0 hours beats 6.5, and 50 workout
        // minutes beat 45. sleepDeep is recorded only by the other source, so its 6.5 comes from
        // there.
        assertEquals(Collections.singletonMap(today.minusDays(1), 7.0), values.get(Analysis.Metric.sleepDuration));
        assertEquals(6.5, values.get(Analysis.Metric.sleepDeep).get(today.minusDays(1)), 1e-9);
        assertEquals(Collections.singletonMap(today.minusDays(1), 50.0), values.get(Analysis.Metric.workoutMinutes));
        // Both unstaged sessions are counted in the message.
        assertTrue(message, message.contains("睡眠段階がない2件"));
    }

    @Test
    public void bridgeReadsOnlyPermittedMetricsOfTheLastThirtyDays() throws Exception {
        // Noon 30 days ago falls outside the window and 00:30 on the 29th day back falls inside;
        // the weight is not read because only steps are granted.
        insert(app, steps(at(30, 12, 0), 30, 100), steps(at(29, 0, 30), 30, 200), weight(at(1, 7, 0), 60));
        grant(Collections.singleton("android.permission.health.READ_STEPS"));
        Map<Analysis.Metric, TreeMap<LocalDate, Double>> values = load();
        assertEquals(Collections.singletonMap(Analysis.Metric.steps,
                Collections.singletonMap(today.minusDays(29), 200.0)), values);
        assertTrue(message, message.startsWith("許可された1項目から直近30日を取得。"));
    }
}
