/*
 * Turns a health export, given either as a bare XML stream or as a ZIP archive holding an
 * export.xml entry, into one sample per metric and day. read checks the first two bytes to choose
 * the path, caps byte counts with LimitedInputStream, and hands the chosen XML to xml. xml walks
 * the document with a pull parser, maps Record and Workout elements to metrics, converts their
 * units, and sums values into Buckets keyed by metric, day and source name. Those buckets are then
 * merged per metric and day, and the samples go through Analysis.Data before being returned with
 * the element counts.
 */
package jp.soldeza.vital;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class HealthImport {
    /**
     * total counts every Record and Workout element seen, including unsupported types; supported
     * counts only those added to a bucket.
     */
    static final class Result {
        final List<Analysis.Sample> samples;
        final int total, supported;

        Result(List<Analysis.Sample> samples, int total, int supported) {
            this.samples = samples;
            this.total = total;
            this.supported = supported;
        }
    }
    /**
     * Accepts second-resolution timestamps with optional milliseconds and a numeric zone offset
     * such as +0900.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSS] Z");
    /**
     * Caps compressed bytes read from a ZIP at 256 MiB, while XML_LIMIT caps uncompressed XML
     * bytes at 512 MiB.
     */
    private static final long ARCHIVE_LIMIT = 256L * 1024L * 1024L;
    static final long XML_LIMIT = 512L * 1024L * 1024L;
    static Result read(InputStream source, ZoneId zone) throws Exception {
        BufferedInputStream input = new BufferedInputStream(source);
        // mark(4) and reset let the two sniffed bytes be read again by whichever reader follows.
        input.mark(4);
        int first = input.read(), second = input.read();
        input.reset();
        // A stream shorter than two bytes yields -1 here, so it takes the XML path.
        if (first != 'P' || second != 'K') {
            return xml(new LimitedInputStream(input, XML_LIMIT), zone);
        }
        ZipInputStream archive = new ZipInputStream(new LimitedInputStream(input, ARCHIVE_LIMIT));
        // This counter wraps the archive for all entries and is never reset, so the 512 MiB cap
        // applies to the sum of every entry, not to each one.
        LimitedInputStream xml = new LimitedInputStream(archive, XML_LIMIT);
        Result selected = null;
        byte[] discard = new byte[8192];
        ZipEntry entry;
        int entries = 0;
        while ((entry = archive.getNextEntry()) != null) {
            // getSize returns -1 when the header gives no size, so this catches only declared
            // sizes; LimitedInputStream covers the rest.
            if (++entries > 200 || entry.getSize() > XML_LIMIT) {
                throw new IOException("ZIPの上限を超えました");
            }
            String name = entry.getName().replace('\\', '/');
            // Backslashes are normalized first, so Windows-style paths are checked too; absolute
            // paths and any ".." segment are rejected.
            if (name.startsWith("/") || Arrays.asList(name.split("/")).contains("..")) {
                throw new IOException("不正なZIP内のパスです");
            }
            // Matches export.xml at the root or in any folder; a second match throws even though
            // the first one has already been parsed.
            if (!entry.isDirectory() && (name.equals("export.xml") || name.endsWith("/export.xml"))) {
                if (selected != null) {
                    throw new IOException("export.xmlが複数あります");
                }
                selected = xml(xml, zone);
            }
            // Drained bytes pass through the same counter, so skipped entries also count toward
            // XML_LIMIT.
            while (xml.read(discard) != -1) {
                // Drain the rest of the entry.
            }
            archive.closeEntry();
        }
        if (selected == null) {
            throw new IOException("ZIPにAppleヘルスケアのexport.xmlがありません");
        }
        return selected;
    }

    static Result xml(InputStream source, ZoneId zone) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // If the parser would expand a DTD, the import stops; otherwise DOCDECL arrives as a raw
        // token and is checked below.
        if (parser.getFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL)) {
            throw new IOException("XMLエンティティ処理を無効にできませんでした");
        }
        parser.setInput(source, null);
        Map<String, Bucket> buckets = new HashMap<>();
        int total = 0, supported = 0, event, events = 0;
        boolean declared = false;
        // nextToken rather than next makes DOCDECL and ENTITY_REF appear as events of their own.
        for (event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
            // Caps the work at twelve million tokens and lets an interrupt on the importing thread
            // abort the parse.
            if (++events > 12_000_000 || Thread.currentThread().isInterrupted()) {
                throw new IOException("取り込みを中断しました");
            }
            if (event == XmlPullParser.DOCDECL) {
                String declaration = parser.getText();
                if (declaration != null && (declaration.contains("<!ENTITY") || declaration.contains("SYSTEM") || declaration.contains("PUBLIC"))) {
                    throw new IOException("外部参照や追加エンティティを含むXMLには対応していません");
                }
            }
            // Null text on an entity reference means the parser could not resolve it.
            if (event == XmlPullParser.ENTITY_REF && parser.getText() == null) {
                throw new IOException("未定義のXMLエンティティです");
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            // Depth 1 is the root element, which must be HealthData.
            if (parser.getDepth() == 1) {
                declared = "HealthData".equals(parser.getName());
                if (!declared) {
                    throw new IOException("AppleヘルスケアのXMLではありません");
                }
            }
            boolean workout = "Workout".equals(parser.getName());
            if (!workout && !"Record".equals(parser.getName())) {
                continue;
            }
            // Unknown record types are still counted here before being skipped.
            if (++total > 2_000_000) {
                throw new IOException("取り込み件数の上限を超えました");
            }
            // Every Workout becomes workoutMinutes; a Record whose type has no mapping yields null
            // and is skipped.
            Analysis.Metric metric = workout ? Analysis.Metric.workoutMinutes : metric(attribute(parser, "type"));
            if (metric == null) {
                continue;
            }
            try {
                OffsetDateTime start = OffsetDateTime.parse(attribute(parser, "startDate"), DATE);
                OffsetDateTime end = OffsetDateTime.parse(attribute(parser, "endDate"), DATE);
                // Samples are dated by their start in the given zone; sleep below uses the end, so
                // a night from 23:00 to 06:30 belongs to the morning.
                LocalDate day = start.atZoneSameInstant(zone).toLocalDate();
                double value;
                // Sleep values are hours: 23:00 to 06:30 is 27,000,000 ms / 3,600,000 = 7.5.
                // Stages with no mapping are skipped and not counted as supported.
                if (metric == Analysis.Metric.sleepDuration) {
                    Analysis.Metric stage = sleepMetric(attribute(parser, "value"));
                    if (stage == null) {
                        continue;
                    }
                    value = Duration.between(start, end).toMillis() / 3_600_000.0;
                    day = end.atZoneSameInstant(zone).toLocalDate();
                    // The stage is recorded here; the total sleep duration is added below.
                    add(buckets, stage, day, attribute(parser, "sourceName"), value);
                } else if (workout) {
                    String duration = attribute(parser, "duration"), durationUnit = attribute(parser, "durationUnit");
                    // Without a duration attribute, minutes come from the timestamps; otherwise
                    // the value is converted with its unit, taken as seconds when the unit is
                    // missing, so 1.5 "hr" gives 90.
                    value = duration.isEmpty() ? Duration.between(start, end).toMillis() / 60_000.0 : Double.parseDouble(duration);
                    if (!duration.isEmpty()) {
                        value = durationMinutes(value, durationUnit.isEmpty() ? "s" : durationUnit);
                    }
                } else {
                    // An unknown unit throws UnsupportedUnitException, an IOException the catch
                    // below does not handle, so the whole import fails.
                    value = converted(metric, Double.parseDouble(attribute(parser, "value")), attribute(parser, "unit"));
                }
                // Reversed intervals, non-finite values and negative values are dropped without
                // counting as supported.
                if (end.isBefore(start) || !Double.isFinite(value) || value < 0) {
                    continue;
                }
                // The source name stays in the key, so readings from different devices are summed
                // apart until the merge.
                add(buckets, metric, day, attribute(parser, "sourceName"), value);
                ++supported;
                // 150,000 buckets is also the sample count LocalStore accepts.
                if (buckets.size() > 150_000) {
                    throw new IOException("日次集計の上限を超えました");
                }
            } catch (DateTimeException | NumberFormatException ignored) {
                // Skip records with malformed dates or numbers.
            }
        }
        // declared stays false when no start tag was reached, for example in an empty document.
        if (!declared || supported == 0) {
            throw new IOException("対応する健康記録がありません");
        }
        Map<String, List<Bucket>> grouped = new HashMap<>();
        // Cutting the key at its second '|' groups all sources of one metric and day, so
        // "steps|day|Watch" falls under "steps|day".
        buckets.forEach((key, bucket) -> grouped.computeIfAbsent(key.substring(0, key.indexOf('|', key.indexOf('|') + 1)), ignored -> new ArrayList<>()).add(bucket));
        List<Analysis.Sample> samples = new ArrayList<>();
        for (Map.Entry<String, List<Bucket>> entry : grouped.entrySet()) {
            String[] parts = entry.getKey().split("\\|");
            Analysis.Metric metric = Analysis.Metric.valueOf(parts[0]);
            LocalDate day = LocalDate.parse(parts[1]);
            double value;
            // Cumulative and sleep metrics take the largest per-source sum (phone 8000 steps,
            // watch 9500 → 9500); other metrics use the count-weighted mean (readings summing 210
            // over 3 plus 80 over 1 → 290 / 4 = 72.5).
            if (metric.cumulative || metric.name().startsWith("sleep")) {
                value = entry.getValue().stream().mapToDouble(bucket -> bucket.sum).max().getAsDouble();
            } else {
                double sum = 0;
                int count = 0;
                for (Bucket bucket : entry.getValue()) {
                    sum += bucket.sum;
                    count += bucket.count;
                }
                // count is at least 1, because every bucket is created by an add.
                value = sum / count;
            }
            samples.add(new Analysis.Sample(metric, day, value));
        }
        return new Result(new Analysis.Data(samples).samples(), total, supported);
    }

    /**
     * Repeats the range check because the sleep-stage call reaches this method before the check in
     * xml.
     */
    private static void add(Map<String, Bucket> buckets, Analysis.Metric metric, LocalDate day, String source, double value) {
        if (!Double.isFinite(value) || value < 0) {
            return;
        }
        buckets.computeIfAbsent(metric.name() + "|" + day + "|" + source, ignored -> new Bucket()).add(value);
    }

    /**
     * Missing attributes become "", which then fails number or date parsing and skips the record.
     */
    private static String attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    /**
     * Units are matched ignoring case; 418.4 kJ becomes 100 kcal, and an oxygen fraction up to 1.5
     * is scaled to percent (0.97 → 97). Any metric or unit not listed falls through to the throw.
     */
    static double converted(Analysis.Metric metric, double value, String unit) throws UnsupportedUnitException {
        String normalized = unit.toLowerCase(Locale.ROOT);
        switch (metric) {
            case steps:
                if (normalized.equals("count")) return value;
                break;
            case activeEnergy:
                if (normalized.equals("kcal")) return value;
                if (normalized.equals("kj")) return value / 4.184;
                break;
            case sleepCore:
            case sleepREM:
            case sleepDeep:
                break;
            case distanceWalkingRunning:
                if (normalized.equals("km")) return value;
                if (normalized.equals("m")) return value / 1_000;
                if (normalized.equals("mi")) return value * 1.609344;
                break;
            case oxygenSaturation:
                if (normalized.equals("%")) return value <= 1.5 ? value * 100 : value;
                break;
            case bodyMass:
                if (normalized.equals("kg")) return value;
                if (normalized.equals("lb")) return value * 0.45359237;
                break;
            case workoutMinutes:
                break;
            case heartRate:
            case restingHeartRate:
            case respiratoryRate:
                if (normalized.equals("count/min") || normalized.equals("bpm")) return value;
                break;
        }
        throw new UnsupportedUnitException(metric.title, unit);
    }


    static final class UnsupportedUnitException extends IOException {
        UnsupportedUnitException(String metric, String unit) {
            // The unit is cut to 16 characters, and an empty unit is shown with a placeholder.
            super(metric + "の未対応の単位（" + (unit.isEmpty() ? "未指定" : unit.substring(0, Math.min(unit.length(), 16))) + "）です。元のファイルは変更していません。");
        }
    }

    /**
     * Units are matched ignoring case, so "Min" and "HR" are accepted.
     */
    static double durationMinutes(double value, String unit) throws UnsupportedUnitException {
        switch (unit.toLowerCase(Locale.ROOT)) {
            case "min":
            case "minute":
            case "minutes":
                return value;
            case "h":
            case "hr":
            case "hour":
            case "hours":
                return value * 60;
            case "s":
            case "sec":
            case "second":
            case "seconds":
                return value / 60;
            default:
                throw new UnsupportedUnitException("ワークアウト", unit);
        }
    }

    /**
     * Plain, core and unspecified sleep all count as core; any other value returns null so the
     * record is skipped.
     */
    private static Analysis.Metric sleepMetric(String value) {
        switch (value) {
            case "HKCategoryValueSleepAnalysisAsleep":
            case "HKCategoryValueSleepAnalysisAsleepCore":
            case "HKCategoryValueSleepAnalysisAsleepUnspecified":
                return Analysis.Metric.sleepCore;
            case "HKCategoryValueSleepAnalysisAsleepREM":
                return Analysis.Metric.sleepREM;
            case "HKCategoryValueSleepAnalysisAsleepDeep":
                return Analysis.Metric.sleepDeep;
            default:
                return null;
        }
    }

    private static Analysis.Metric metric(String type) {
        switch (type) {
            case "HKQuantityTypeIdentifierStepCount":
                return Analysis.Metric.steps;
            case "HKQuantityTypeIdentifierActiveEnergyBurned":
                return Analysis.Metric.activeEnergy;
            case "HKCategoryTypeIdentifierSleepAnalysis":
                return Analysis.Metric.sleepDuration;
            case "HKQuantityTypeIdentifierDistanceWalkingRunning":
                return Analysis.Metric.distanceWalkingRunning;
            case "HKQuantityTypeIdentifierHeartRate":
                return Analysis.Metric.heartRate;
            case "HKQuantityTypeIdentifierRestingHeartRate":
                return Analysis.Metric.restingHeartRate;
            case "HKQuantityTypeIdentifierOxygenSaturation":
                return Analysis.Metric.oxygenSaturation;
            case "HKQuantityTypeIdentifierRespiratoryRate":
                return Analysis.Metric.respiratoryRate;
            case "HKQuantityTypeIdentifierBodyMass":
                return Analysis.Metric.bodyMass;
            default:
                return null;
        }
    }

    /**
     * Holds a running sum and count for one metric, day and source.
     */
    private static final class Bucket {
        double sum;
        int count;
        void add(double value) {
            sum += value;
            ++count;
        }
    }
    /**
     * Counts bytes actually returned and throws on the read that passes the limit, after that read
     * has already filled the buffer.
     */
    static final class LimitedInputStream extends FilterInputStream {
        private final long limit;
        private long count;
        LimitedInputStream(InputStream in, long limit) { super(in); this.limit = limit; }
        @Override public int read() throws IOException { int value = in.read(); if (value != -1 && ++count > limit) throw new IOException("ファイル容量の上限を超えました"); return value; }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException { int value = in.read(buffer, offset, length); if (value > 0 && (count += value) > limit) throw new IOException("ファイル容量の上限を超えました"); return value; }
    }
}
