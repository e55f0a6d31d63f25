/*
 * Tests LocalStore's per-source JSON files. Samples must round-trip, while other schema versions,
 * unknown sources and too many samples are refused. A corrupt file must be reported at launch and
 * left on disk. health is the file read for the "health" source, so tests can write raw content
 * into it.
 */
package jp.soldeza.vital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private final LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
    private final File health = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(),
            "vital-health-v1.json");

    @Test
    public void samplesRoundTripPerSource() throws Exception {
        LocalDate day = LocalDate.of(2026, 12, 1);
        // The order and the values, including the fraction 1.25, come back as written.
        store.write("health", Arrays.asList(new Analysis.Sample(Analysis.Metric.sleepREM, day, 1.25),
                new Analysis.Sample(Analysis.Metric.steps, day.minusDays(1), 8000)));
        List<Analysis.Sample> read = store.read("health");
        assertEquals(2, read.size());
        assertEquals(Analysis.Metric.sleepREM, read.get(0).metric);
        assertEquals(day, read.get(0).day);
        assertEquals(1.25, read.get(0).value, 0);
        assertEquals(day.minusDays(1), read.get(1).day);
        // A source that was never written reads as empty, and an unknown source name throws.
        assertTrue(store.read("import").isEmpty());
        assertThrows(IllegalArgumentException.class, () -> store.read("sample"));
    }

    @Test
    public void otherSchemasAndOversizedStoresAreRefused() throws Exception {
        Files.write(health.toPath(), "{\"schemaVersion\":2,\"samples\":[]}".getBytes(StandardCharsets.UTF_8));
        assertEquals("未対応の保存形式です", assertThrows(IOException.class, () -> store.read("health")).getMessage());

        // 150,001 samples is one over the accepted count, and the failed write leaves the import
        // store empty; exactly 150,000 is written and read back.
        List<Analysis.Sample> many = new ArrayList<>(Collections.nCopies(150_001,
                new Analysis.Sample(Analysis.Metric.steps, LocalDate.of(2026, 12, 1), 1)));
        assertThrows(IOException.class, () -> store.write("import", many));
        assertTrue(store.read("import").isEmpty());
        store.write("import", many.subList(0, 150_000));
        assertEquals(150_000, store.read("import").size());
    }

    @Test
    public void aCorruptStoreIsReportedAndKept() throws Exception {
        // Truncated JSON that still carries the supported version.
        Files.write(health.toPath(), "{\"schemaVersion\":1,\"samples\":[{\"metric\":\"steps\"".getBytes(StandardCharsets.UTF_8));
        Activity activity = Start.launch().get();
        // The app still starts and shows the error and the empty state, and it leaves the file
        // unchanged byte for byte.
        assertTrue(Ui.shows(activity, "保存済みの集計を読み込めませんでした。元の保存ファイルは保持しています。"));
        assertTrue(Ui.shows(activity, "まだ記録がありません。"));
        assertEquals("{\"schemaVersion\":1,\"samples\":[{\"metric\":\"steps\"",
                new String(Files.readAllBytes(health.toPath()), StandardCharsets.UTF_8));
    }
}
