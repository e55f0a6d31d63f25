/*
 * An activity that builds its whole interface in code and rebuilds it from scratch on each
 * render() call, using a few fields: mode (data source), screen, selected metric, period, busy,
 * message and the current Analysis.Data. Sample mode generates data directly. The other two modes
 * read stored samples through LocalStore on a single worker thread. A Health Connect refresh and
 * an Apple Health file import both end in save(), which writes to the store on the worker and then
 * posts back to the main Handler to swap in the data and re-render. Every posted result checks
 * destroyed first. While busy is set, the buttons built by render are disabled and switchMode and
 * refreshHealth return early.
 */
package jp.soldeza.vital;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends ComponentActivity {
    private static final int GREEN = 0xFF0D8C6E;
    private static final int INK = 0xFF172C25;
    private static final int PAGE = 0xFFF4F8F5;
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell the import
     * picker's result from the CSV export target's.
     */
    private static final int IMPORT = 11;
    private static final int EXPORT = 12;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs store reads, writes, clears, import parsing and CSV export, so these tasks
     * run one after another and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private HealthBridge health;
    private LocalStore store;
    private ActivityResultLauncher<Set<String>> healthPermissions;
    private LinearLayout body;
    /**
     * Set in onDestroy; each task posted back to the main thread checks it before touching fields
     * or views.
     */
    private boolean destroyed;
    /**
     * True while a load, save, import, export or clear is pending; render then shows a processing
     * line instead of the message and builds every button disabled.
     */
    private boolean busy;
    /**
     * One of "health", "import" or "sample". It is persisted in preferences under "source" and
     * also passed to the store as the key of the saved set.
     */
    private String mode = "health";
    /**
     * One of "overview", "trends" or "data"; it survives recreation through the saved instance
     * state.
     */
    private String screen = "overview";
    private String message = "";
    /**
     * When non-null, the detail view for this metric replaces whatever screen would show.
     */
    private Analysis.Metric selected;
    private Analysis.Data data = new Analysis.Data(Collections.emptyList());
    /**
     * Window in days for the detail chart and list; the detail buttons set it to 7, 30 or 90.
     */
    private int period = 30;
    private OnBackInvokedCallback backCallback;
    private boolean backRegistered;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        health = new HealthBridge(getApplicationContext());
        store = new LocalStore(this);
        // The launcher is registered here, during creation, as AndroidX requires. Its callback
        // ignores which permissions were granted and always refreshes, so items the user denied
        // simply come back without data.
        healthPermissions = registerForActivityResult(
                health.permissionContract(), set -> refreshHealth());
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        mode = preferences.getString("source", "health");
        // An unrecognised stored value falls back to Health Connect rather than leaving render
        // with a mode it can't title.
        if (!Arrays.asList("health", "import", "sample").contains(mode)) mode = "health";
        if (saved != null) {
            screen = saved.getString("screen", "overview");
            period = saved.getInt("period", 30);
            try {
                // An empty or unknown name makes valueOf throw IllegalArgumentException, which
                // leaves selected null and opens the screen view instead.
                selected = Analysis.Metric.valueOf(saved.getString("metric", ""));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The dispatcher callback exists only on API 33+. render registers and unregisters it
            // depending on whether there is somewhere to go back to.
            backCallback = this::navigateBack;
        }
        // loadLocal renders at least once, so the activity gets its first content view here.
        loadLocal();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putString("screen", screen);
        out.putInt("period", period);
        // An empty string is stored for "no metric"; on restore, valueOf rejects it and selected
        // stays null.
        out.putString("metric", selected == null ? "" : selected.name());
        super.onSaveInstanceState(out);
    }

    @Override
    public void onBackPressed() {
        // Back path for devices where no dispatcher callback is registered; on API 33+ the
        // registered callback calls the same method.
        navigateBack();
    }

    /**
     * Back steps out one level at a time. For example, on the trends screen with a metric open,
     * the first back closes the metric and shows trends, the second shows the overview, and the
     * third finishes the activity.
     */
    private void navigateBack() {
        if (selected != null) {
            selected = null;
        } else if (screen.equals("overview")) {
            finish();
            return;
        } else {
            screen = "overview";
        }
        render();
    }

    @Override
    protected void onDestroy() {
        // Raised first so that worker tasks still running after shutdownNow see it when their
        // posted callbacks run. removeCallbacksAndMessages drops callbacks that are already
        // queued.
        destroyed = true;
        health.close();
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void loadLocal() {
        // Sample data is generated in memory and never read from or written to the store, so no
        // background task is needed.
        if (mode.equals("sample")) {
            data = new Analysis.Data(Analysis.sampleData(LocalDate.now()));
            message = "架空の90日分です。実際の健康記録には保存・混合しません。";
            render();
            return;
        }
        // Rendering before the task starts shows the processing line and disables the buttons
        // while the read runs.
        busy = true;
        render();
        // Captures the source at submission so the task reads the set that was chosen when it
        // started.
        String source = mode;
        worker.execute(() -> {
            try {
                List<Analysis.Sample> stored = store.read(source);
                main.post(() -> {
                    if (destroyed) return;
                    data = new Analysis.Data(stored);
                    message = "この端末に保存した集計です。更新は操作したときだけ行います。";
                    busy = false;
                    render();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (destroyed) return;
                    data = new Analysis.Data(Collections.emptyList());
                    message = "保存済みの集計を読み込めませんでした。元の保存ファイルは保持しています。";
                    busy = false;
                    render();
                });
            }
        });
    }

    /**
     * Builds a new view tree and installs it with setContentView on each call, so view state not
     * held in fields, such as scroll position, is reset. The body field is replaced here, and
     * heading and paragraph append to it, so those helpers are only meaningful during a render.
     */
    private void render() {
        LinearLayout page = column();
        page.setBackgroundColor(PAGE);
        // On API 30+ the system bars and display cutout pad all four sides; on older versions only
        // the top and bottom system window insets are applied.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets value = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(value.left, value.top, value.right, value.bottom);
            } else {
                view.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        LinearLayout header = row();
        header.setPadding(dp(16), dp(8), dp(16), dp(4));
        // The header back button appears only in the metric detail view; tabs handle moving
        // between screens.
        if (selected != null) {
            header.addView(button("戻る", this::navigateBack));
        }
        TextView wordmark = text("Vital", 32, true);
        header.addView(wordmark, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button("データ", () -> {
            selected = null;
            screen = "data";
            render();
        }));
        page.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = column();
        body.setPadding(dp(20), dp(12), dp(20), dp(24));
        scroll.addView(body);
        page.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView source = text(sourceTitle(), 14, true);
        source.setTextColor(mode.equals("sample") ? 0xFF8D5100 : GREEN);
        body.addView(source);
        // While busy, the processing line replaces the message; an empty message adds nothing.
        if (busy) paragraph("処理中…");
        else if (!message.isEmpty()) paragraph(message);

        // The selected metric takes priority over screen; both "overview" and "trends" go to
        // overview(), which varies its content by screen.
        if (selected != null) metricDetail();
        else if (screen.equals("data")) dataScreen();
        else overview();

        LinearLayout tabs = row();
        String[] names = {"概要", "傾向", "データ"};
        String[] keys = {"overview", "trends", "data"};
        for (int index = 0; index < names.length; index++) {
            String key = keys[index];
            // Each tab captures its own key. Tapping a tab also closes any open metric, because
            // selected would otherwise hide the screen.
            Button tab = button(names[index], () -> {
                selected = null;
                screen = key;
                render();
            });
            tab.setTextColor(screen.equals(key) ? GREEN : INK);
            tab.setSelected(screen.equals(key));
            tabs.addView(tab, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        page.addView(tabs);
        setContentView(page);
        // The new tree needs insets dispatched again, or the listener above would not pad it.
        page.requestApplyInsets();
        // The callback is registered only when back has somewhere to go inside the activity, so on
        // a plain overview the system handles back itself. backRegistered keeps the callback from
        // being registered or unregistered twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean needed = selected != null || !screen.equals("overview");
            if (needed && !backRegistered) {
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
                backRegistered = true;
            } else if (!needed && backRegistered) {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
                backRegistered = false;
            }
        }
    }

    private void overview() {
        heading(screen.equals("trends") ? "記録の傾向" : "自分の記録を、見渡す。");
        // With no samples at all, a shortcut button to the data screen is offered above the
        // placeholder cards.
        if (data.values.isEmpty()) {
            paragraph("まだ記録がありません。Health Connectの読み取り、Appleヘルスケアの"
                    + "XML/ZIP、または架空のサンプルから始められます。");
            body.addView(button(
                    "データの接続・取り込み",
                    () -> {
                        screen = "data";
                        render();
                    }));
        }
        for (Analysis.Metric metric : Analysis.Metric.values()) {
            Analysis.Sample latest = data.latest(metric);
            // Decides which cards to show. With any data loaded, metrics without a latest sample
            // are skipped. With no data, only steps, sleep duration and resting heart rate appear,
            // as "記録なし" placeholders. For example, an empty store shows exactly three cards, while
            // a store holding only steps shows one card.
            if (latest == null && (!data.values.isEmpty() || (
                    metric != Analysis.Metric.steps
                            && metric != Analysis.Metric.sleepDuration
                            && metric != Analysis.Metric.restingHeartRate))) {
                continue;
            }
            LinearLayout card = panel();
            TextView title = text(metric.title, 17, true);
            title.setTextColor(color(metric));
            card.addView(title);
            card.addView(text(latest == null
                            ? "記録なし" : metric.format(latest.value), 28, true));
            if (latest != null) {
                // A cumulative metric whose latest day is today is labelled as a partial running
                // total, because the day is not over yet.
                card.addView(text(latest.day + (latest.day.equals(LocalDate.now())
                                && metric.cumulative
                                ? " · 当日途中の累計" : " · 最新の記録日"),
                        13, false));
                // The card chart uses a 14-day window ending at the metric's own latest day, not
                // at today.
                card.addView(new Sparkline(metric, data.series(metric, latest.day, 14)),
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
                // The trend is computed for every card, but its text is added only on the trends
                // screen.
                Analysis.Trend trend = Analysis.trend(data, metric);
                if (screen.equals("trends")) {
                    card.addView(text(trend == null
                                    ? "比較できる記録が不足しています"
                                    : String.format(Locale.JAPAN,
                                    "直近7日 %s / 前28日 %s",
                                    metric.format(trend.recentMean),
                                    metric.format(trend.previousMean)), 15, false));
                }
            }
            Button more = button("日別の記録と個人基準を見る",
                    () -> {
                        selected = metric;
                        render();
                    });
            more.setContentDescription(metric.title + "の日別の記録と個人基準を見る");
            card.addView(more);
            body.addView(card, spaced());
        }
        paragraph("記録がない日や未許可の項目を0とは扱いません。数値は個人の過去との"
                + "比較です。健康状態の判定や診断を行うものではありません。");
    }

    private void metricDetail() {
        // render calls this only when selected is non-null, so metric is never null here.
        Analysis.Metric metric = selected;
        heading(metric.title);
        Analysis.Sample latest = data.latest(metric);
        if (latest == null) {
            paragraph("この項目の記録がありません。データ画面で読み取り許可と"
                    + "記録元を確認できます。");
            return;
        }
        paragraph(latest.day + " · " + metric.format(latest.value));
        LinearLayout range = row();
        // Each button captures its own candidate value; tapping one stores it in period and
        // re-renders, which rebuilds the chart and list.
        for (int candidate : new int[]{7, 30, 90}) {
            range.addView(button(candidate + "日", () -> {
                period = candidate;
                render();
            }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        body.addView(range);
        // The same series drives the chart, the day count in the caption and the day-by-day list
        // below.
        List<Analysis.Sample> series = data.series(metric, latest.day, period);
        body.addView(new Sparkline(metric, series),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(140)));
        paragraph(period + "日内に記録のある" + series.size()
                + "日を表示。空白の日は線をつなぎません。");

        // The current time is passed so a cumulative metric's partial day can be compared against
        // a baseline adjusted for the time of day.
        Analysis.Signal signal = Analysis.signal(data, metric, latest.day,
                LocalDateTime.now());
        if (signal != null) {
            heading("直前28日の比較");
            paragraph("過去の中央値 " + metric.format(signal.fullDayBaseline));
            // A progress below 0.999 marks an incomplete day; only then is the time-adjusted
            // baseline shown next to the full-day median.
            if (signal.progress < 0.999) {
                paragraph("今日の累計は時間帯を調整した基準 "
                        + metric.format(signal.baseline)
                        + " と比較します。1日分の合計との直接比較ではありません。");
            }
            paragraph(String.format(Locale.JAPAN,
                    "基準との差 %+.1f%% / 標準化差 %.2f",
                    signal.percentChange, signal.z));
        } else {
            paragraph("直前28日内に5日以上の記録がそろうと、過去の中央値との比較を表示します。");
        }

        // The personal baseline always covers 90 days from the latest day, independent of the
        // period chosen above.
        Analysis.Baseline baseline = Analysis.baseline(data, metric, latest.day, 90);
        heading("90日内の個人基準");
        if (baseline == null) {
            paragraph("この項目は少なくとも" + metric.minimumSamples + "日分の記録が必要です。");
        } else {
            paragraph("外れ値候補を除いた平均 " + metric.format(baseline.mean)
                    + "\n普段の範囲 " + metric.format(baseline.lower)
                    + " 〜 " + metric.format(baseline.upper));
            paragraph("記録 " + baseline.rawCount + "日 / 使用 "
                    + baseline.includedCount + "日 / 外れ値候補 "
                    + baseline.excludedCount + "日。候補の元記録は削除しません。"
                    + "範囲は10〜90パーセンタイルで、医学的な正常範囲ではありません。");
        }
        Analysis.Trend trend = Analysis.trend(data, metric);
        heading("直近7日と、それ以前の28日");
        if (trend == null) {
            paragraph("直近に3日、比較期間に7日以上の記録が必要です。");
        } else {
            paragraph(String.format(Locale.JAPAN,
                    "直近 %s (%d日)\n比較 %s (%d日)\n差 %+.1f%%",
                    metric.format(trend.recentMean), trend.recentCount,
                    metric.format(trend.previousMean), trend.previousCount,
                    trend.percentChange));
        }
        heading("日別の記録");
        // The series is walked backwards so the newest day comes first. This relies on the
        // ascending order that Sparkline also assumes.
        for (int index = series.size() - 1; index >= 0; index--) {
            Analysis.Sample sample = series.get(index);
            paragraph(sample.day + "    " + metric.format(sample.value));
        }
        body.addView(button("分析方法とデータの扱い",
                () -> startActivity(new Intent(this, PrivacyActivity.class))));
    }

    private void dataScreen() {
        heading("データを選ぶ");
        paragraph("Health Connect、取り込んだ記録、サンプルは別々の保管先です。"
                + "切り替えても混ざりません。");
        // These three buttons only switch which stored set is shown; none of them fetches new
        // data.
        body.addView(button("Health Connectの保存済み集計を表示",
                () -> switchMode("health")));
        body.addView(button("ファイルから取り込んだ集計を表示",
                () -> switchMode("import")));
        body.addView(button("架空のサンプルを表示", () -> switchMode("sample")));

        heading("Health Connect");
        paragraph(health.isAvailable()
                ? "読み取りたい項目だけ許可できます。取得はボタンを押したときだけ行います。"
                + "初期対応は直近30日です。"
                : "この端末では利用できないか、Health Connectの導入・更新が必要です。"
                + "Android 14以降は端末の設定、Android 13以前はHealth Connectアプリを確認してください。");
        // Fetching happens only through refreshHealth, either after the permission result or from
        // the update button below.
        body.addView(button("読み取り許可へ進む", this::connect));
        body.addView(button("許可済みの項目を更新", this::refreshHealth));
        body.addView(button("Health Connectの設定", () -> launch(health.settingsIntent())));

        heading("Appleヘルスケアの取り込み");
        paragraph("Appleヘルスケアの「すべてのヘルスケアデータを書き出す」で作成した"
                + "XML/ZIPを選びます。対応する13指標だけを集計し、元ファイルは変更しません。"
                + "前回取り込んだ集計は、成功した場合だけ置き換わります。");
        body.addView(button("XML / ZIPを選ぶ", () -> {
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                            "application/zip", "application/xml", "text/xml",
                            "application/octet-stream"});
            startActivityForResult(picker, IMPORT);
        }));

        heading("端末内の管理");
        body.addView(button("表示中の集計をCSVに書き出す", () -> new AlertDialog.Builder(this)
                .setTitle("集計を書き出す")
                .setMessage("選択した保存先へ日次集計を書き出します。"
                        + "保存先がクラウドの場合は、そのサービスに保存されます。")
                .setNegativeButton("キャンセル", null)
                .setPositiveButton("保存先を選ぶ", (dialog, choice) -> {
                    // The suggested file name includes the current mode, so exports from different
                    // sources don't share a default name. The chosen location comes back under the
                    // EXPORT code.
                    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("text/csv")
                            .putExtra(Intent.EXTRA_TITLE, "vital-" + mode + ".csv");
                    startActivityForResult(create, EXPORT);
                }).show()));
        body.addView(button("この端末の集計を削除", () -> new AlertDialog.Builder(this)
                .setTitle("端末内の集計を削除しますか？")
                .setMessage("Health Connectと取り込みファイルの集計を削除します。"
                        + "Health Connect内の記録と元のXML/ZIPは変更しません。")
                .setNegativeButton("キャンセル", null)
                .setPositiveButton("集計を削除", (dialog, choice) -> {
                    // After a successful clear the shown data is emptied, whatever the mode,
                    // including sample mode.
                    busy = true;
                    render();
                    worker.execute(() -> {
                        try {
                            store.clear();
                            main.post(() -> {
                                if (destroyed) return;
                                data = new Analysis.Data(Collections.emptyList());
                                message = "端末内の集計を削除しました。";
                                busy = false;
                                render();
                            });
                        } catch (Exception ignored) {
                            // failure posts to the main thread itself, so it is called directly
                            // from the worker.
                            failure("集計を削除できませんでした。端末の保存領域を確認してください。");
                        }
                    });
                }).show()));
        body.addView(button("データと権限の説明", () -> startActivity(
                new Intent(this, PrivacyActivity.class))));
    }

    private void switchMode(String value) {
        // Ignored while work is pending, so a load in flight isn't replaced halfway by another
        // source.
        if (busy) return;
        mode = value;
        // The choice is persisted before loading, so a restart reopens the same source even if
        // this load fails.
        getPreferences(MODE_PRIVATE).edit().putString("source", mode).apply();
        selected = null;
        loadLocal();
    }

    private void connect() {
        if (!health.isAvailable()) {
            message = "Health Connectの導入・更新状態を端末設定で確認してください。"
                    + "ファイル取り込みとサンプルも利用できます。";
            render();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Vitalの読み取りについて")
                .setMessage("許可した健康記録を端末内で集計します。書き込みや送信は"
                        + "行いません。許可しない項目も選べます。")
                .setNegativeButton("戻る", null)
                .setNeutralButton("データの扱い",
                        (dialog, choice) -> startActivity(
                                new Intent(this, PrivacyActivity.class)))
                .setPositiveButton("続ける", (dialog, choice) -> {
                    try {
                        // The result of this launch comes back through the callback registered in
                        // onCreate, which calls refreshHealth.
                        healthPermissions.launch(health.requestedPermissions());
                    } catch (ActivityNotFoundException ignored) {
                        message = "読み取り許可の画面を開けませんでした。"
                                + "Health Connectを更新してください。";
                        render();
                    }
                }).show();
    }

    private void refreshHealth() {
        // Prevents a second Health Connect read from starting while one is already running or a
        // save is pending.
        if (busy) return;
        busy = true;
        message = "Health Connectを読み取っています…";
        render();
        health.load(new HealthBridge.Callback() {
            @Override
            public void loaded(List<Analysis.Sample> samples, int count, String text) {
                // A non-zero count hands off to save, which keeps busy set until the write
                // finishes. A zero count leaves the stored data untouched and only reports the
                // bridge's text.
                if (count != 0) {
                    save("health", samples, text);
                    return;
                }
                if (destroyed) return;
                busy = false;
                message = text + " 保存済みの集計は保持しています。";
                render();
            }

            @Override
            public void failed(String text) {
                if (destroyed) return;
                busy = false;
                message = text;
                render();
            }
        });
    }

    /**
     * On success the mode switches to the saved source and is persisted, so a refresh or import
     * done while viewing samples lands on that source. On failure, mode and data stay as they
     * were.
     */
    private void save(String source, List<Analysis.Sample> values, String done) {
        worker.execute(() -> {
            try {
                store.write(source, values);
                main.post(() -> {
                    if (destroyed) return;
                    mode = source;
                    getPreferences(MODE_PRIVATE).edit().putString("source", mode).apply();
                    data = new Analysis.Data(values);
                    message = done;
                    busy = false;
                    render();
                });
            } catch (Exception ignored) {
                failure("端末への保存に失敗しました。前回の集計を保持しています。");
            }
        });
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled or empty result returns before busy is touched, so nothing needs to be
        // reset.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        busy = true;
        render();
        if (code == IMPORT) {
            worker.execute(() -> {
                // try-with-resources closes the stream. A null stream is turned into an
                // IOException so it reaches the generic failure message.
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException();
                    // Parsing runs on the worker; the posted callback then calls save, which
                    // queues the write as a further worker task after this one finishes.
                    HealthImport.Result imported = HealthImport.read(input, ZoneId.systemDefault());
                    main.post(() -> {
                        if (!destroyed) save("import", imported.samples, "ファイルの"
                                + imported.total + "記録中、対応する"
                                + imported.supported + "記録を集計しました。"
                                + "未対応の記録は元ファイルに残っています。");
                    });
                } catch (Exception exception) {
                    // An unsupported-unit error shows its own message; every other failure,
                    // including a null stream, gets the generic import message.
                    failure(exception instanceof HealthImport.UnsupportedUnitException
                            ? exception.getMessage()
                            : "取り込めませんでした。AppleヘルスケアのXML/ZIPと容量を確認してください。"
                            + "前回の集計は保持しています。");
                }
            });
        } else if (code == EXPORT) {
            // The samples and mode are captured on the main thread, so a later change to data or
            // mode can't alter what gets written.
            List<Analysis.Sample> values = this.data.samples();
            String source = mode;
            worker.execute(() -> {
                // Mode "wt" truncates the target, so overwriting an existing file leaves no
                // leftover rows from longer content.
                try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IOException();
                    output.write("source,metric,date,value,unit\n".getBytes(StandardCharsets.UTF_8));
                    for (Analysis.Sample value : values) {
                        // Each row is built by plain concatenation with no quoting. The day prints
                        // in LocalDate's yyyy-MM-dd form, and the unit comes from the metric.
                        output.write((source + "," + value.metric.name() + "," + value.day
                                        + "," + value.value + "," + value.metric.unit + "\n")
                                .getBytes(StandardCharsets.UTF_8));
                    }
                    main.post(() -> {
                        if (!destroyed) {
                            message = "CSVを書き出しました。";
                            busy = false;
                            render();
                        }
                    });
                } catch (Exception ignored) {
                    failure("書き出しに失敗しました。保存先の空き容量と権限を確認してください。");
                }
            });
        } else {
            // An unknown request code still clears busy, because busy was set above before the
            // code was checked.
            busy = false;
            render();
        }
    }

    /**
     * Callable from any thread, since all state changes happen inside the posted runnable and are
     * skipped once the activity is destroyed.
     */
    private void failure(String text) {
        main.post(() -> {
            if (!destroyed) {
                busy = false;
                message = text;
                render();
            }
        });
    }

    /**
     * Settings intents may have no handler on some devices; this catches that case and shows a
     * message instead of crashing.
     */
    private void launch(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            message = "この端末では設定画面を開けませんでした。"
                    + "端末の設定からHealth Connectを確認してください。";
            render();
        }
    }

    private String sourceTitle() {
        if (mode.equals("sample")) return "SAMPLE · 架空の記録";
        if (mode.equals("import")) return "Apple Health · 取り込み済み集計";
        return "Health Connect · 端末内の集計";
    }

    private void heading(String value) {
        TextView view = text(value, 23, true);
        view.setPadding(0, dp(20), 0, dp(8));
        body.addView(view);
    }

    private void paragraph(String value) {
        TextView view = text(value, 15, false);
        view.setPadding(0, dp(6), 0, dp(10));
        // Selectable text lets users copy figures such as baselines and daily values.
        view.setTextIsSelectable(true);
        // Adds the converted dp(4) on top of normal spacing, with a multiplier of 1.
        view.setLineSpacing(dp(4), 1);
        body.addView(view);
    }

    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(INK);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(INK);
        button.setMinHeight(dp(48));
        // The enabled state is fixed when the button is created; because render rebuilds
        // everything, buttons become enabled again on the first render after busy clears.
        button.setEnabled(!busy);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private LinearLayout panel() {
        LinearLayout layout = column();
        layout.setPadding(dp(16), dp(16), dp(16), dp(12));
        GradientDrawable decoration = new GradientDrawable();
        decoration.setColor(Color.WHITE);
        decoration.setCornerRadius(dp(16));
        layout.setBackground(decoration);
        return layout;
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(14), 0, 0);
        return params;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. For example, at density 2.75, dp(16) is 16 × 2.75 =
        // 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static int color(Analysis.Metric metric) {
        // Every metric whose enum name starts with "sleep" shares the blue line colour.
        if (metric.name().startsWith("sleep")) return 0xFF306EC7;
        if (metric == Analysis.Metric.bodyMass) return 0xFF9D660C;
        if (metric == Analysis.Metric.heartRate
                || metric == Analysis.Metric.restingHeartRate) return 0xFFC23E39;
        return GREEN;
    }

    /**
     * A small line chart drawn directly on a Canvas. Days are placed on the x axis by date and
     * values are scaled between the series minimum and maximum.
     */
    private final class Sparkline extends View {
        final List<Analysis.Sample> values;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Sparkline(Analysis.Metric metric, List<Analysis.Sample> values) {
            super(MainActivity.this);
            this.values = values;
            paint.setColor(color(metric));
            paint.setStrokeWidth(dp(2));
            setContentDescription(metric.title + "の推移。"
                    + values.size() + "日分。数値は日別の記録から確認できます。");
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // An empty series draws nothing; the detail view's caption still reports zero days.
            if (values.isEmpty()) return;
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (Analysis.Sample value : values) {
                min = Math.min(min, value.value);
                max = Math.max(max, value.value);
            }
            // At least 1, so a series with a single day (or one date) doesn't divide by zero when
            // computing x positions.
            long span = Math.max(1, ChronoUnit.DAYS.between(
                    values.get(0).day, values.get(values.size() - 1).day));
            float previousX = 0;
            float previousY = 0;
            LocalDate previousDay = null;
            for (Analysis.Sample value : values) {
                // x scales by days since the first sample, inside a dp(4) margin. For example, at
                // density 1 with a 400 px width and a span of 10 days, day 5 lands at 4 + 392 × 5
                // / 10 = 200.
                float x = dp(4) + ((float) (getWidth() - dp(8))
                        * ChronoUnit.DAYS.between(values.get(0).day, value.day)) / span;
                // When all values are equal the points sit mid-height. Otherwise the maximum maps
                // to dp(8) from the top and the minimum to dp(8) from the bottom, because screen y
                // grows downward.
                float y = max == min ? getHeight() / 2f
                        : (float) (dp(8) + (getHeight() - dp(16))
                        * (1 - ((value.value - min) / (max - min))));
                // Only consecutive days are joined by a line.
                if (previousDay == null || !previousDay.plusDays(1).equals(value.day)) {
                    // A gap or the first point starts a new segment without drawing a line from
                    // the previous point.
                    previousX = x;
                } else {
                    canvas.drawLine(previousX, previousY, x, y, paint);
                    previousX = x;
                }
                previousY = y;
                // Every point gets a dot, so isolated days stay visible even when no line reaches
                // them.
                canvas.drawCircle(previousX, previousY, dp(2), paint);
                previousDay = value.day;
            }
        }
    }
}
