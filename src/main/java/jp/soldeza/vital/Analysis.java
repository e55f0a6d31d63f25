/*
 * Computes daily health statistics per metric from a list of samples. Data groups the samples into
 * date-sorted maps, and the static functions read day windows from it. baseline summarises a
 * window after dropping outliers by a modified z-score (0.6745 times the distance from the median,
 * divided by the MAD). trend compares the latest 7 days with the 28 days before them. signal
 * scores one day against its 28 prior days, scaling today's cumulative metrics by how much of the
 * day has passed. sampleData builds 90 days of synthetic data for three metrics.
 */
package jp.soldeza.vital;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class Analysis {
    /**
     * Each constant holds a display title and unit, whether the value accumulates during the day
     * (signal uses this), the modified-z outlier cutoff, a relative-difference floor for the MAD,
     * and the number of recorded days baseline needs.
     */
    enum Metric {
        steps("歩数", "歩", true, 4.5, 0.50, 10),
        activeEnergy("アクティブエネルギー", "kcal", true, 4.5, 0.50, 10),
        distanceWalkingRunning("歩行・ランニング距離", "km", true, 4.5, 0.50, 10),
        workoutMinutes("ワークアウト", "分", true, 4.5, 0.50, 10),
        heartRate("平均心拍数", "拍/分", false, 3.5, 0.15, 10),
        restingHeartRate("安静時心拍数", "拍/分", false, 3.2, 0.08, 10),
        respiratoryRate("呼吸数", "回/分", false, 3.2, 0.08, 10),
        oxygenSaturation("血中酸素", "%", false, 3.0, 0.02, 10),
        sleepDuration("睡眠時間", "時間", false, 3.5, 0.25, 10),
        sleepCore("浅い睡眠・段階不明の睡眠", "時間", false, 4.2, 0.45, 10),
        sleepDeep("深い睡眠", "時間", false, 4.2, 0.45, 10),
        sleepREM("REM睡眠", "時間", false, 4.2, 0.45, 10),
        bodyMass("体重", "kg", false, 3.0, 0.05, 8);

        final String title;
        final String unit;
        final boolean cumulative;
        final double outlierZ;
        final double minimumRelativeDifference;
        final int minimumSamples;

        Metric(String title, String unit, boolean cumulative, double outlierZ, double minimumRelativeDifference, int minimumSamples) {
            this.title = title;
            this.unit = unit;
            this.cumulative = cumulative;
            this.outlierZ = outlierZ;
            this.minimumRelativeDifference = minimumRelativeDifference;
            this.minimumSamples = minimumSamples;
        }

        /**
         * Only steps are shown without decimals; every other metric gets one decimal, with
         * grouping separators, so 1234.56 becomes 1,234.6 followed by the unit.
         */
        String format(double value) {
            String pattern = this == steps ? "%,.0f %s" : "%,.1f %s";
            return String.format(Locale.JAPAN, pattern, value, unit);
        }
    }

    public static final class Sample {
        final Metric metric;
        final LocalDate day;
        final double value;

        Sample(Metric metric, LocalDate day, double value) {
            // Rejects null fields and values that are negative, NaN or infinite, so every stored
            // value is finite and non-negative.
            if (metric == null || day == null || !Double.isFinite(value) || value < 0) {
                throw new IllegalArgumentException("不正な集計値");
            }
            this.metric = metric;
            this.day = day;
            this.value = value;
        }
    }

    static final class Baseline {
        final int rawCount;
        final int includedCount;
        final int excludedCount;
        final double mean;
        final double median;
        final double lower;
        final double upper;
        final double latest;

        Baseline(int rawCount, int includedCount, double mean, double median,
                 double lower, double upper, double latest) {
            this.rawCount = rawCount;
            this.includedCount = includedCount;
            // Counts the values that baseline dropped as outliers.
            this.excludedCount = rawCount - includedCount;
            this.mean = mean;
            this.median = median;
            this.lower = lower;
            this.upper = upper;
            this.latest = latest;
        }
    }

    static final class Trend {
        final int recentCount;
        final int previousCount;
        final double recentMean;
        final double previousMean;
        final double percentChange;

        Trend(List<Sample> recent, List<Sample> previous) {
            recentCount = recent.size();
            previousCount = previous.size();
            recentMean = mean(numbers(recent));
            previousMean = mean(numbers(previous));
            // The change is measured against the previous mean and is 0 when that mean is 0, which
            // avoids dividing by zero; previous 8000 and recent 9000 give 12.5.
            percentChange = previousMean == 0 ? 0 : (recentMean - previousMean)
                / Math.abs(previousMean) * 100;
        }
    }

    static final class Signal {
        final double baseline;
        final double fullDayBaseline;
        final double progress;
        final double percentChange;
        final double z;

        Signal(double baseline, double fullDayBaseline, double progress,
               double percentChange, double z) {
            this.baseline = baseline;
            this.fullDayBaseline = fullDayBaseline;
            this.progress = progress;
            this.percentChange = percentChange;
            this.z = z;
        }
    }

    static final class Data {
        final Map<Metric, TreeMap<LocalDate, Double>> values =
                new EnumMap<>(Metric.class);

        /**
         * A later sample for the same metric and day replaces the earlier one, so each metric
         * keeps at most one value per date.
         */
        Data(List<Sample> samples) {
            for (Sample sample : samples) {
                values.computeIfAbsent(sample.metric, key -> new TreeMap<>())
                        .put(sample.day, sample.value);
            }
        }

        List<Sample> series(Metric metric, LocalDate endInclusive, int days) {
            TreeMap<LocalDate, Double> series = values.get(metric);
            if (series == null) return Collections.emptyList();
            List<Sample> result = new ArrayList<>();
            // The window covers `days` calendar days ending at endInclusive, and at least one day:
            // days=7 ending on the 10th starts on the 4th. Missing dates are simply absent, so the
            // result can hold fewer than `days` samples, in date order.
            LocalDate start = endInclusive.minusDays(Math.max(1, days) - 1L);
            for (Map.Entry<LocalDate, Double> entry :
                    series.subMap(start, true, endInclusive, true).entrySet()) {
                result.add(new Sample(metric, entry.getKey(), entry.getValue()));
            }
            return result;
        }

        Sample latest(Metric metric) {
            TreeMap<LocalDate, Double> series = values.get(metric);
            if (series == null || series.isEmpty()) return null;
            // Returns the most recent recorded day, which may be any distance back from today.
            return new Sample(metric, series.lastKey(), series.lastEntry().getValue());
        }

        List<Sample> samples() {
            List<Sample> result = new ArrayList<>();
            values.forEach((metric, series) -> series.forEach((day, value) ->
                    result.add(new Sample(metric, day, value))));
            // Sorts by day, then by the metric's declaration order.
            result.sort(Comparator.comparing((Sample sample) -> sample.day)
                    .thenComparing(sample -> sample.metric));
            return result;
        }
    }

    static Baseline baseline(Data data, Metric metric, LocalDate endInclusive, int days) {
        List<Sample> samples = data.series(metric, endInclusive, days);
        // Returns null when the window has fewer recorded days than the metric requires.
        if (samples.size() < metric.minimumSamples) return null;
        List<Double> values = numbers(samples);
        values.sort((first, second) -> Double.compare(first, second));
        double median = percentile(values, 0.50);
        List<Double> absoluteDeviations = new ArrayList<>();
        for (double value : values) absoluteDeviations.add(Math.abs(value - median));
        absoluteDeviations.sort((first, second) -> Double.compare(first, second));
        // The median absolute deviation; the list was sorted first because percentile only
        // interpolates correctly on sorted input.
        double globalMad = percentile(absoluteDeviations, 0.50);
        // Floor the MAD so that small relative differences are never treated as outliers
        double madScale = Math.max(globalMad, Math.abs(median) * 0.6745
                * metric.minimumRelativeDifference / metric.outlierZ);
        List<Double> included = new ArrayList<>();
        for (double value : values) {
            // With resting heart rate and median 60, the floor is 60*0.6745*0.08/3.2 ≈ 1.01. A
            // value is then dropped only beyond 3.2*1.01/0.6745 ≈ 4.8, which is 8% of the median.
            // A near-zero scale keeps every value.
            boolean inlier = madScale <= 0.000001
                    || Math.abs(0.6745 * (value - median) / madScale) <= metric.outlierZ;
            if (inlier) included.add(value);
        }
        // If nothing survives, it falls back to all values, so mean and percentile never get an
        // empty list.
        if (included.isEmpty()) included = values;
        // lower and upper are the 10th and 90th percentiles of the kept values. latest is the last
        // recorded day's value, which may fall before endInclusive.
        return new Baseline(values.size(), included.size(), mean(included), median,
                percentile(included, 0.10), percentile(included, 0.90),
                samples.get(samples.size() - 1).value);
    }

    static Trend trend(Data data, Metric metric) {
        Sample latest = data.latest(metric);
        if (latest == null) return null;
        // recent ends at the latest day and starts 6 days earlier. previous ends the day before
        // recent starts, so the two windows do not overlap.
        List<Sample> recent = data.series(metric, latest.day, 7);
        List<Sample> previous = data.series(metric, latest.day.minusDays(7), 28);
        // Returns null unless there are at least 3 recent and 7 previous recorded days, so both
        // means are over non-empty lists.
        if (recent.size() < 3 || previous.size() < 7) return null;
        return new Trend(recent, previous);
    }

    static Signal signal(Data data, Metric metric, LocalDate day, LocalDateTime capturedAt) {
        TreeMap<LocalDate, Double> series = data.values.get(metric);
        if (series == null || !series.containsKey(day)) return null;
        // The history stops the day before the scored day, so that day's own value does not shift
        // its reference.
        List<Double> history = numbers(data.series(metric, day.minusDays(1), 28));
        if (history.size() < 5) return null;
        history.sort((first, second) -> Double.compare(first, second));
        double median = percentile(history, 0.50);
        List<Double> deviations = new ArrayList<>();
        for (double value : history) deviations.add(Math.abs(value - median));
        deviations.sort((first, second) -> Double.compare(first, second));
        double mad = percentile(deviations, 0.50);
        // 1.4826 times the MAD estimates a normal standard deviation. When the MAD is near zero,
        // it uses the sample standard deviation, but never less than 8% of |median| or 0.0001.
        double spread = mad > 0.0001 ? 1.4826 * mad
                : Math.max(standardDeviation(history), Math.max(Math.abs(median) * 0.08, 0.0001));
        // For today's cumulative metrics, scale by the share of the 05:00-23:00 window elapsed
        double progress = metric.cumulative && day.equals(capturedAt.toLocalDate())
                ? Math.min(1.0, Math.max(0.08,
                (capturedAt.getHour() * 60 + capturedAt.getMinute() - 300.0) / 1080.0))
                : 1.0;
        // Capturing at 14:00 gives (840-300)/1080 = 0.5, so the baseline is half the median. Times
        // before 05:00 clamp to 0.08 and times after 23:00 clamp to 1.
        double baseline = median * progress;
        // The spread shrinks with the square root of progress but not below 0.45 of it, so
        // early-day partial totals are not scored too harshly.
        double scale = spread * Math.max(Math.sqrt(progress), 0.45);
        // z stays 0 until progress reaches 0.20, which is 08:36 for today's cumulative metrics,
        // since earlier totals say little.
        double z = progress < 0.20 ? 0 : (series.get(day) - baseline) / Math.max(scale, 0.0001);
        double percentChange = baseline == 0 ? 0
                : (series.get(day) - baseline) / Math.abs(baseline) * 100;
        // fullDayBaseline is the unscaled median, and baseline is the median scaled by progress.
        return new Signal(baseline, median, progress, percentChange, z);
    }

    /**
     * Interpolates linearly at index (n-1)*p, with p clamped to [0,1]. With 4 sorted values and
     * p=0.5, the index is 1.5, giving the average of the 2nd and 3rd values. An empty list throws.
     */
    static double percentile(List<Double> values, double requestedPercentile) {
        if (values.isEmpty()) throw new IllegalArgumentException("記録がありません");
        double clamped = Math.min(1.0, Math.max(0.0, requestedPercentile));
        double index = (values.size() - 1) * clamped;
        int lower = (int) Math.floor(index);
        int upper = (int) Math.ceil(index);
        double fraction = index - lower;
        return values.get(lower) * (1 - fraction) + values.get(upper) * fraction;
    }

    static double mean(List<Double> values) {
        double total = 0;
        for (double value : values) total += value;
        // An empty list returns NaN (0/0), so callers check sizes first.
        return total / values.size();
    }

    private static double standardDeviation(List<Double> values) {
        // Uses the sample standard deviation, dividing by n-1, which needs at least two values;
        // fewer return 0.
        if (values.size() < 2) return 0;
        double average = mean(values);
        double total = 0;
        for (double value : values) total += Math.pow(value - average, 2);
        return Math.sqrt(total / (values.size() - 1));
    }

    private static List<Double> numbers(List<Sample> samples) {
        List<Double> result = new ArrayList<>();
        for (Sample sample : samples) result.add(sample.value);
        return result;
    }

    /**
     * Builds 90 days ending at latestDay, oldest first, using sine waves: steps between about 5200
     * and 8800, sleep between 6.5 and 7.9 hours, and resting heart rate between 59 and 65. All
     * values stay positive, so the Sample checks pass.
     */
    static List<Sample> sampleData(LocalDate latestDay) {
        List<Sample> values = new ArrayList<>();
        for (int offset = 89; offset >= 0; offset--) {
            LocalDate day = latestDay.minusDays(offset);
            int index = 89 - offset;
            values.add(new Sample(Metric.steps, day,
                    7_000 + 1_800 * Math.sin(index * 0.60)));
            values.add(new Sample(Metric.sleepDuration, day,
                    7.2 + 0.7 * Math.sin(index * 0.45)));
            values.add(new Sample(Metric.restingHeartRate, day,
                    62 + 3 * Math.sin(index * 0.35)));
        }
        return values;
    }
}
