/*
 * Tests how HealthImport reads Apple Health exports: converting or refusing units, dating records
 * in a zone and combining them per metric, checking ZIP archives and XML documents, and limiting a
 * stream to a byte count. Documents are built in memory with MainActivityTest's export and record
 * builders. Results are compared as compact strings or as error messages.
 */
package jp.soldeza.vital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthImportTest {
    private static final ZoneId UTC = ZoneId.of("UTC");

    private static InputStream text(String value) {
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every entry holds the same export text, so only the entry names decide the outcome.
     */
    private static InputStream zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream archive = new ZipOutputStream(bytes)) {
            for (String name : names) {
                archive.putNextEntry(new ZipEntry(name));
                archive.write(MainActivityTest.EXPORT.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private static String failure(InputStream input) {
        // Returns the message of the IOException that read must throw.
        return assertThrows(IOException.class, () -> HealthImport.read(input, UTC)).getMessage();
    }

    /** A document of the given records, dated and summed as the import does. */
    private static String summary(ZoneId zone, String... records) throws Exception {
        StringBuilder result = new StringBuilder();
        for (Analysis.Sample sample : HealthImport.read(
                text("<HealthData>" + String.join("", records) + "</HealthData>"), zone).samples) {
            // Each sample becomes "metric day value;" in the order read returns them.
            result.append(sample.metric).append(' ').append(sample.day).append(' ').append(sample.value).append(';');
        }
        return result.toString();
    }

    @Test
    public void unitsAreConvertedOrRefused() throws Exception {
        // 418.4 kJ / 4.184 = 100 kcal; 2 mi × 1.609344 = 3.218688 km; 10 lb × 0.45359237 =
        // 4.5359237 kg, with the upper-case "LB" accepted; the fraction 0.97 in "%" becomes 97.
        assertEquals(100, HealthImport.converted(Analysis.Metric.activeEnergy, 418.4, "kJ"), 1e-9);
        assertEquals(3.218688, HealthImport.converted(Analysis.Metric.distanceWalkingRunning, 2, "mi"), 1e-9);
        assertEquals(4.5359237, HealthImport.converted(Analysis.Metric.bodyMass, 10, "LB"), 1e-9);
        assertEquals(97, HealthImport.converted(Analysis.Metric.oxygenSaturation, 0.97, "%"), 1e-9);
        // Durations come out in minutes: 1.5 h gives 90 and 30 s gives 0.5.
        assertEquals(90, HealthImport.durationMinutes(1.5, "hr"), 0);
        assertEquals(0.5, HealthImport.durationMinutes(30, "sec"), 0);
        // The message names the metric and the unit.
        assertEquals("歩数の未対応の単位（km）です。元のファイルは変更していません。", assertThrows(
                HealthImport.UnsupportedUnitException.class,
                () -> HealthImport.converted(Analysis.Metric.steps, 1, "km")).getMessage());
        // A 17-character unit is shown cut to its first 16 characters.
        assertEquals("ワークアウトの未対応の単位（abcdefghijklmnop）です。元のファイルは変更していません。",
                assertThrows(HealthImport.UnsupportedUnitException.class,
                        () -> HealthImport.durationMinutes(1, "abcdefghijklmnopq")).getMessage());
    }

    @Test
    public void recordsAreDatedAndCombinedPerMetric() throws Exception {
        // 14:00–16:00 UTC is 23:00–01:00 in Tokyo, so the same night moves from 1 December to 2
        // December in that zone; it counts as both total sleep and core sleep.
        String night = MainActivityTest.sleep("AsleepCore", "2026-12-01 14:00:00 +0000", "2026-12-01 16:00:00 +0000");
        assertEquals("sleepDuration 2026-12-01 2.0;sleepCore 2026-12-01 2.0;", summary(UTC, night));
        assertEquals("sleepDuration 2026-12-02 2.0;sleepCore 2026-12-02 2.0;", summary(ZoneId.of("Asia/Tokyo"), night));
        String early = "2026-12-01 23:30:00 +0000";
        String late = "2026-12-02 00:30:00 +0000";
        // The step records cross midnight and are dated by their start. For steps, source A sums
        // 100 + 200 = 300, more than B's 250, and only that total is kept. For heart rate, the two
        // 500s are dropped, one starting after its end and one with an unparsable date, and so is
        // the empty value; that leaves (50 + 60 + 70) / 3 = 60, averaged across sources.
        assertEquals("steps 2026-12-01 300.0;heartRate 2026-12-01 60.0;", summary(UTC,
                MainActivityTest.record("StepCount", "A", "count", early, late, "100"),
                MainActivityTest.record("StepCount", "A", "count", early, late, "200"),
                MainActivityTest.record("StepCount", "B", "count", early, late, "250"),
                MainActivityTest.record("HeartRate", "A", "count/min", early, early, "50"),
                MainActivityTest.record("HeartRate", "A", "count/min", early, early, "60"),
                MainActivityTest.record("HeartRate", "B", "count/min", early, early, "70"),
                MainActivityTest.record("HeartRate", "B", "count/min", late, early, "500"),
                MainActivityTest.record("HeartRate", "B", "count/min", "yesterday", early, "500"),
                MainActivityTest.record("HeartRate", "B", "count/min", early, early, "")));
        // A duration of 5400 gives 90 minutes on the start day. With no duration, the 60 minutes
        // between start and end are used, dated 2 December.
        assertEquals("workoutMinutes 2026-12-01 90.0;workoutMinutes 2026-12-02 60.0;", summary(UTC,
                "<Workout duration=\"5400\" startDate=\"" + early + "\" endDate=\"" + late + "\"/>",
                "<Workout startDate=\"" + late + "\" endDate=\"2026-12-02 01:30:00 +0000\"/>"));
    }

    @Test
    public void zipArchivesAreCheckedBeforeTheirExportIsRead() throws Exception {
        // export_cda.xml is passed over and a/export.xml is read.
        assertEquals(9, HealthImport.read(zip("a/export_cda.xml", "a/export.xml"), UTC).supported);
        // Parent references in either slash style and absolute paths are refused.
        assertEquals("不正なZIP内のパスです", failure(zip("../export.xml")));
        assertEquals("不正なZIP内のパスです", failure(zip("a\\..\\..\\export.xml")));
        assertEquals("不正なZIP内のパスです", failure(zip("/export.xml")));
        // Two export.xml entries in different folders are refused.
        assertEquals("export.xmlが複数あります", failure(zip("export.xml", "b/export.xml")));
        assertEquals("ZIPにAppleヘルスケアのexport.xmlがありません", failure(zip("export_cda.xml")));
    }

    @Test
    public void documentsThatAreNotPlainAppleHealthXmlAreRefused() {
        // A DOCTYPE that declares an entity or an external reference is refused rather than
        // expanded.
        assertEquals("外部参照や追加エンティティを含むXMLには対応していません", failure(text(
                "<!DOCTYPE HealthData [<!ENTITY lol \"lol\">]><HealthData>&lol;</HealthData>")));
        assertEquals("外部参照や追加エンティティを含むXMLには対応していません", failure(text(
                "<!DOCTYPE HealthData SYSTEM \"file:///etc/passwd\"><HealthData/>")));
        // A root other than HealthData is refused.
        assertEquals("AppleヘルスケアのXMLではありません", failure(text("<Health><Record/></Health>")));
        // A document holding only unsupported record types is refused.
        assertEquals("対応する健康記録がありません", failure(text(
                "<HealthData>" + MainActivityTest.record("DietaryWater", "A", "mL", "2026-12-01 08:00:00 +0000",
                        "2026-12-01 08:00:00 +0000", "1") + "</HealthData>")));
    }

    @Test
    public void limitedStreamsStopPastTheirLimit() throws Exception {
        // With a limit of 1 the first byte reads, and the next read throws because the source
        // still has data.
        InputStream single = new HealthImport.LimitedInputStream(text("ab"), 1);
        assertEquals('a', single.read());
        assertThrows(IOException.class, single::read);
        // Reaching the limit exactly is fine: four bytes, then end of stream.
        InputStream exact = new HealthImport.LimitedInputStream(text("abcd"), 4);
        assertEquals(4, exact.read(new byte[8]));
        assertEquals(-1, exact.read(new byte[8]));
        // One byte over the limit fails even within a single buffered read.
        assertThrows(IOException.class, () -> new HealthImport.LimitedInputStream(text("abcde"), 4).read(new byte[8]));
    }
}
