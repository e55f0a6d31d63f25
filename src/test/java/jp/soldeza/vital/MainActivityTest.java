/*
 * Drives MainActivity through Robolectric the way a user does. Each test launches it with
 * Start.launch, presses labelled buttons with Ui.tap and Ui.answer, and reads the visible text
 * back as a list of lines from Start.screen. Samples are seeded or checked through a LocalStore on
 * the same application, under the keys "health" and "import". Files that the app should open or
 * write are placed in the cache directory and handed back through the system picker by pick.
 * Start.settle then lets the import or export finish before any assertion runs.
 */
package jp.soldeza.vital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The jobs that start from MainActivity, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * An Apple Health export with eleven elements, ten Record lines and one Workout, which is why
     * the import message counts eleven. It carries an internal DOCTYPE and one timestamp with
     * milliseconds, and the import is expected to succeed with both. The expected overview numbers
     * come from it: heart rate (70 + 82) / 2 = 76.0, 150 lb ≈ 68.0 kg, and sleep 2 + 1.5 + 0.5 =
     * 4.0 hours of Core, Deep and REM, without the nine-hour InBed span.
     */
    static final String EXPORT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE HealthData [\n<!ELEMENT HealthData (Record|Workout)*>\n]>\n"
            + "<HealthData locale=\"ja_JP\">\n"
            + record("StepCount", "iPhone", "count", "2026-12-01 08:00:00 +0000", "2026-12-01 09:00:00 +0000", "8000")
            + record("StepCount", "Watch", "count", "2026-12-01 08:00:00 +0000", "2026-12-01 08:30:00 +0000", "9500")
            + record("HeartRate", "iPhone", "count/min", "2026-12-01 08:00:00 +0000", "2026-12-01 08:00:00 +0000", "70")
            + record("HeartRate", "Watch", "count/min", "2026-12-01 09:00:00 +0000", "2026-12-01 09:00:00 +0000", "82")
            + record("BodyMass", "Scale", "lb", "2026-12-02 07:00:00.500 +0000", "2026-12-02 07:00:00.500 +0000", "150")
            + record("DietaryWater", "iPhone", "mL", "2026-12-02 07:00:00 +0000", "2026-12-02 07:00:00 +0000", "200")
            + sleep("InBed", "2026-12-01 22:00:00 +0000", "2026-12-02 07:00:00 +0000")
            + sleep("AsleepCore", "2026-12-01 23:00:00 +0000", "2026-12-02 01:00:00 +0000")
            + sleep("AsleepDeep", "2026-12-02 01:00:00 +0000", "2026-12-02 02:30:00 +0000")
            + sleep("AsleepREM", "2026-12-02 02:30:00 +0000", "2026-12-02 03:00:00 +0000")
            + " <Workout workoutActivityType=\"HKWorkoutActivityTypeWalking\" duration=\"0.75\""
            + " durationUnit=\"hr\" sourceName=\"Watch\" startDate=\"2026-12-02 18:00:00 +0000\""
            + " endDate=\"2026-12-02 18:45:00 +0000\"/>\n"
            + "</HealthData>\n";

    /**
     * Builds one self-closing quantity Record and prefixes the type with the HealthKit identifier.
     * Nothing is escaped, so the arguments must not contain quotes or angle brackets.
     */
    static String record(String type, String source, String unit, String start, String end, String value) {
        return " <Record type=\"HKQuantityTypeIdentifier" + type + "\" sourceName=\"" + source
                + "\" unit=\"" + unit + "\" startDate=\"" + start + "\" endDate=\"" + end
                + "\" value=\"" + value + "\"/>\n";
    }

    /**
     * Sleep stages always come from the source Watch, and the stage name is appended to the sleep
     * analysis value prefix.
     */
    static String sleep(String stage, String start, String end) {
        return " <Record type=\"HKCategoryTypeIdentifierSleepAnalysis\" sourceName=\"Watch\" startDate=\""
                + start + "\" endDate=\"" + end + "\" value=\"HKCategoryValueSleepAnalysis" + stage + "\"/>\n";
    }

    /**
     * The store sits on the same application that the activity runs in. Samples written here
     * before Start.launch are what the screen shows, and reads made after a tap see what the app
     * saved.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalStore store = new LocalStore(app);

    /**
     * Counts views whose content description contains the text. This is how chart descriptions are
     * checked, since they have no visible text.
     */
    private static long described(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.size();
    }

    /** The daily list of the detail screen, as the lines that it shows. */
    private static List<String> daily(Activity activity) {
        List<String> lines = new ArrayList<>(Start.screen(activity));
        // Daily rows are recognised by an ISO date followed by exactly four spaces, and every
        // other screen line is dropped. A change to the row layout therefore shows up here as a
        // wrong count.
        lines.removeIf(line -> !line.matches("\\d{4}-\\d{2}-\\d{2}    .*"));
        return lines;
    }

    /** Answers the system picker that the last tap opened with the given file. */
    private static Intent pick(Activity activity, File file) throws InterruptedException {
        // Takes the request that the last tap started, so this must follow the tap that opened the
        // picker; if none was started, the request is null and this fails. The file's Uri comes
        // back with RESULT_OK, and the picker intent is returned so tests can check its action and
        // extras.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        Start.settle(activity);
        return request.intent;
    }

    private File file(String name, byte[] content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void startShowsTheEmptyOverview() throws Exception {
        List<String> screen = Start.screen(Start.launch().get());
        // Positions 7 to 15 are the three metric cards, each given as label, value and detail
        // button. Any line added above them shifts this check.
        assertTrue(screen.contains("Health Connect · 端末内の集計"));
        assertTrue(screen.stream().anyMatch(line -> line.startsWith("まだ記録がありません。")));
        assertEquals(Arrays.asList("歩数", "記録なし", "日別の記録と個人基準を見る",
                        "安静時心拍数", "記録なし", "日別の記録と個人基準を見る",
                        "睡眠時間", "記録なし", "日別の記録と個人基準を見る"),
                screen.subList(7, 16));
        assertTrue(screen.contains("データの接続・取り込み"));
        assertEquals("データ", screen.get(screen.size() - 1));
    }

    @Test
    public void sampleDataIsShownAndKeptAcrossARestart() throws Exception {
        Activity activity = Start.launch().get();
        // The sample is switched on from the data screen and the overview tab is reopened. The
        // same checks then run on this activity and on a second launch, which shows that the
        // sample choice outlives the activity.
        Ui.tap(activity, "データの接続・取り込み");
        Ui.tap(activity, "架空のサンプルを表示");
        Ui.tap(activity, "概要");
        List<Analysis.Sample> sample = Analysis.sampleData(LocalDate.now());
        for (Activity shown : new Activity[] {activity, Start.launch().get()}) {
            assertTrue(Ui.shows(shown, "SAMPLE · 架空の記録"));
            assertTrue(Ui.shows(shown, Analysis.Metric.steps.format(sample.get(sample.size() - 3).value)));
            // Exactly one view must carry the description of the 14-day steps chart.
            assertEquals(1, described(shown, "歩数の推移。14日分。"));
        }
    }

    @Test
    public void trendsCompareTheLastSevenDaysWithTheTwentyEightBefore() throws Exception {
        LocalDate today = LocalDate.now();
        List<Analysis.Sample> stored = new ArrayList<>();
        // Days 0 to 6 hold 9000 steps and days 7 to 34 hold 6000, so the last seven days average
        // 9,000 and the 28 before them average 6,000. The single body mass sample today leaves
        // nothing to compare, which gives the shortage message.
        for (int day = 0; day < 35; day++) {
            stored.add(new Analysis.Sample(Analysis.Metric.steps, today.minusDays(day), day < 7 ? 9000 : 6000));
        }
        stored.add(new Analysis.Sample(Analysis.Metric.bodyMass, today, 60));
        store.write("health", stored);
        Activity activity = Start.launch().get();
        Ui.tap(activity, "傾向");
        assertTrue(Ui.shows(activity, "記録の傾向"));
        assertTrue(Start.screen(activity).contains("直近7日 9,000 歩 / 前28日 6,000 歩"));
        assertTrue(Start.screen(activity).contains("比較できる記録が不足しています"));
    }

    @Test
    public void detailShowsRangesBaselineAndDailyListAndBackUnwinds() throws Exception {
        ActivityController<? extends Activity> controller = Start.launch();
        Ui.tap(controller.get(), "データ");
        Ui.tap(controller.get(), "架空のサンプルを表示");
        Ui.tap(controller.get(), "傾向");
        // Index 0 opens the detail of the first card, steps.
        Ui.tap(controller.get(), "日別の記録と個人基準を見る", 0);
        Activity activity = controller.get();
        for (String line : new String[] {"歩数", "7日", "30日", "90日", "直前28日の比較", "90日内の個人基準",
                "直近7日と、それ以前の28日"}) {
            assertTrue(line, Start.screen(activity).contains(line));
        }
        // The detail screen starts on the 30-day range, newest first: row 0 is today and row 29 is
        // 29 days ago. Choosing 7日 cuts the list to seven rows.
        List<String> days = daily(activity);
        assertEquals(30, days.size());
        assertTrue(days.get(0).startsWith(LocalDate.now().toString()));
        assertTrue(days.get(29).startsWith(LocalDate.now().minusDays(29).toString()));
        Ui.tap(activity, "7日");
        assertEquals(7, daily(activity).size());
        Ui.tap(activity, "分析方法とデータの扱い");
        assertEquals(PrivacyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Recreating the activity must keep the detail screen and the chosen 7-day range.
        activity = controller.recreate().get();
        Start.settle(activity);
        assertEquals(7, daily(activity).size());
        assertTrue(Start.screen(activity).contains("歩数"));

        Ui.tap(activity, "戻る");
        assertTrue(Ui.shows(activity, "記録の傾向"));
        Ui.tap(activity, "日別の記録と個人基準を見る", 1);
        // After the second card is opened, three back presses must walk from detail to trends,
        // then to the overview, then finish the activity. "finish" never appears on screen, so the
        // last round passes only through isFinishing.
        for (String expected : new String[] {"記録の傾向", "自分の記録を、見渡す。", "finish"}) {
            assertFalse(activity.isFinishing());
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            Start.settle(activity);
            assertTrue(expected, Ui.shows(activity, expected) || activity.isFinishing());
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appleHealthExportIsImportedPlainAndZipped() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream archive = new ZipOutputStream(zip)) {
            // The archive holds a directory entry and a clinical document before export.xml. The
            // importer must find export.xml among the other entries rather than read the first
            // one.
            archive.putNextEntry(new ZipEntry("apple_health_export/"));
            archive.putNextEntry(new ZipEntry("apple_health_export/export_cda.xml"));
            archive.write("<ClinicalDocument/>".getBytes(StandardCharsets.UTF_8));
            archive.putNextEntry(new ZipEntry("apple_health_export/export.xml"));
            archive.write(EXPORT.getBytes(StandardCharsets.UTF_8));
        }
        // The same flow runs on the plain XML and on the ZIP. The store keeps its content between
        // rounds, and each round must leave eight samples under "import".
        for (File export : new File[] {file("export.xml", EXPORT.getBytes(StandardCharsets.UTF_8)),
                file("export.zip", zip.toByteArray())}) {
            Activity activity = Start.launch().get();
            Ui.tap(activity, "データ");
            Ui.tap(activity, "XML / ZIPを選ぶ");
            Intent picker = pick(activity, export);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            assertTrue(Ui.shows(activity, "ファイルの11記録中、対応する9記録を集計しました。"));
            assertTrue(Ui.shows(activity, "Apple Health · 取り込み済み集計"));
            Ui.tap(activity, "概要");
            // 9,500 is the Watch step count alone, not the 17,500 that both sources would sum to.
            // 45.0 minutes matches the 0.75 hour walk.
            for (String value : new String[] {"9,500 歩", "76.0 拍/分", "68.0 kg", "4.0 時間", "45.0 分"}) {
                assertTrue(value, Start.screen(activity).contains(value));
            }
            assertEquals(8, store.read("import").size());
        }
    }

    @Test
    public void importFailuresKeepThePreviousImport() throws Exception {
        // A previous import of 1234 steps is stored so that the two failing picks can be shown to
        // leave it untouched.
        List<Analysis.Sample> previous = Arrays.asList(
                new Analysis.Sample(Analysis.Metric.steps, LocalDate.now(), 1234));
        store.write("import", previous);
        Activity activity = Start.launch().get();
        Ui.tap(activity, "データ");
        Ui.tap(activity, "XML / ZIPを選ぶ");
        // Swapping "lb" for "stone" makes the body mass unit unknown, and the import must fail
        // with a message that names the unit. The next file has no HealthData root and gets the
        // general failure message.
        pick(activity, file("stone.xml", EXPORT.replace("\"lb\"", "\"stone\"").getBytes(StandardCharsets.UTF_8)));
        assertTrue(Ui.shows(activity, "体重の未対応の単位（stone）です。元のファイルは変更していません。"));
        Ui.tap(activity, "XML / ZIPを選ぶ");
        pick(activity, file("notes.xml", "<notes><Record/></notes>".getBytes(StandardCharsets.UTF_8)));
        assertTrue(Ui.shows(activity, "取り込めませんでした。AppleヘルスケアのXML/ZIPと容量を確認してください。"));
        assertEquals(1234, store.read("import").get(0).value, 0);
        assertTrue(Ui.shows(activity, "Health Connect · 端末内の集計"));
    }

    @Test
    public void csvExportWritesTheShownSamples() throws Exception {
        Activity activity = Start.launch().get();
        Ui.tap(activity, "データ");
        Ui.tap(activity, "架空のサンプルを表示");
        Ui.tap(activity, "表示中の集計をCSVに書き出す");
        // Confirms the dialog that comes before the file picker.
        Ui.answer(activity, AlertDialog.BUTTON_POSITIVE);
        // The target already holds 200 longer lines. If the export did not truncate it, old lines
        // would remain and the count of 271 would fail.
        File target = file("vital.csv", "an older, longer file that the export replaces\n".repeat(200)
                .getBytes(StandardCharsets.UTF_8));
        Intent picker = pick(activity, target);
        // In sample mode the suggested file name is vital-sample.csv.
        assertEquals("vital-sample.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(Ui.shows(activity, "CSVを書き出しました。"));
        List<String> lines = Files.readAllLines(target.toPath());
        assertEquals("source,metric,date,value,unit", lines.get(0));
        assertEquals(1 + 90 * 3, lines.size());
        LocalDate first = LocalDate.now().minusDays(89);
        assertEquals("sample,steps," + first + ",7000.0,歩", lines.get(1));
        assertEquals("sample,sleepDuration," + first + ",7.2,時間", lines.get(3));
    }

    @Test
    public void clearDeletesBothStores() throws Exception {
        // Both keys are seeded with 5000 steps so the overview shows 5,000 before the delete.
        // Afterwards both must read back empty.
        List<Analysis.Sample> stored = Arrays.asList(
                new Analysis.Sample(Analysis.Metric.steps, LocalDate.now(), 5000));
        store.write("health", stored);
        store.write("import", stored);
        Activity activity = Start.launch().get();
        assertTrue(Start.screen(activity).contains("5,000 歩"));
        Ui.tap(activity, "データ");
        Ui.tap(activity, "この端末の集計を削除");
        Ui.answer(activity, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Ui.shows(activity, "端末内の集計を削除しました。"));
        assertTrue(store.read("health").isEmpty());
        assertTrue(store.read("import").isEmpty());
    }

    @Test
    public void privacyExplanationOpensFromEachEntry() throws Exception {
        Activity activity = Start.launch().get();
        Ui.tap(activity, "データ");
        Ui.tap(activity, "データと権限の説明");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), started.getComponent().getClassName());
        // Two manifest entry points must resolve in this package to PrivacyActivity: the Health
        // Connect rationale action, and the permission usage view with the health permissions
        // category. An activity alias reports its target in targetActivity, so either name is
        // accepted.
        for (Intent entry : new Intent[] {
                new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
                new Intent("android.intent.action.VIEW_PERMISSION_USAGE")
                        .addCategory("android.intent.category.HEALTH_PERMISSIONS")}) {
            ActivityInfo info = app.getPackageManager()
                    .resolveActivity(entry.setPackage(app.getPackageName()), 0).activityInfo;
            assertEquals(PrivacyActivity.class.getName(),
                    info.targetActivity != null ? info.targetActivity : info.name);
        }
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class, started).setup().get();
        assertTrue(Start.screen(privacy).contains(PrivacyActivity.POLICY));
        Ui.tap(privacy, "プライバシーポリシーを開く");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // From here Robolectric fails a start that has no activity to resolve it. The second tap
        // therefore reaches the app's error path and its toast.
        shadowOf(app).checkActivities(true);
        Ui.tap(privacy, "プライバシーポリシーを開く");
        assertEquals("ブラウザーを開けませんでした。", ShadowToast.getTextOfLatestToast());
    }
}
