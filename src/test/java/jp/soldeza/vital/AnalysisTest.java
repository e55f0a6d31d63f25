/*
 * Checks the statistics in Analysis against hand-built daily series whose results can be worked
 * out by hand: the outlier-trimmed baseline, the trend of seven days against the twenty-eight
 * before them, today's time-scaled signal and the interpolated percentile. Every series is
 * anchored on the fixed DAY.
 */
package jp.soldeza.vital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AnalysisTest {
    private static final LocalDate DAY = LocalDate.of(2026, 12, 1);

    /** One value a day, the first on DAY and each next one a day earlier; null leaves a day out. */
    private static Analysis.Data data(Analysis.Metric metric, Double... newestFirst) {
        List<Analysis.Sample> samples = new ArrayList<>();
        // day counts the days before DAY, so newestFirst[0] lands on DAY itself.
        for (int day = 0; day < newestFirst.length; day++) {
            if (newestFirst[day] != null) {
                samples.add(new Analysis.Sample(metric, DAY.minusDays(day), newestFirst[day]));
            }
        }
        return new Analysis.Data(samples);
    }

    private static Double[] days(int count, double value) {
        Double[] values = new Double[count];
        Arrays.fill(values, value);
        return values;
    }

    @Test
    public void baselineDropsOutliersBeyondTheFlooredSpread() {
        Analysis.Metric pulse = Analysis.Metric.restingHeartRate;
        Analysis.Baseline baseline = Analysis.baseline(
                data(pulse, 66.0, 64.0, 60.0, 60.0, 60.0, 60.0, 60.0, 60.0, 60.0, 60.0), pulse, DAY, 90);
        assertEquals(10, baseline.rawCount);
        assertEquals(1, baseline.excludedCount);
        assertEquals((60 * 8 + 64) / 9.0, baseline.mean, 1e-9);
        assertEquals(60, baseline.lower, 1e-9);
        assertEquals(60.8, baseline.upper, 1e-9);
        // Nine days are one too few, so no baseline is returned.
        assertNull(Analysis.baseline(data(pulse, days(9, 60)), pulse, DAY, 90));

        Double[] idle = days(10, 0);
        idle[0] = 5000.0;
        // With nine zero days and one 5000, all ten are included and the mean is 5000 / 10 = 500.
        Analysis.Baseline zero = Analysis.baseline(data(Analysis.Metric.steps, idle), Analysis.Metric.steps, DAY, 90);
        assertEquals(10, zero.includedCount);
        assertEquals(500, zero.mean, 1e-9);
    }

    @Test
    public void trendComparesSevenDaysWithTheTwentyEightBeforeThem() {
        Double[] values = days(36, 50);
        Arrays.fill(values, 0, 7, 100.0);
        values[35] = 1000.0;
        // values[35] is 35 days before DAY, just past the 7 + 28 days compared, so the 1000 never
        // reaches previousMean and the change is (100 − 50) / 50 = 100 percent.
        Analysis.Trend trend = Analysis.trend(data(Analysis.Metric.steps, values), Analysis.Metric.steps);
        assertEquals(7, trend.recentCount);
        assertEquals(28, trend.previousCount);
        assertEquals(100, trend.recentMean, 0);
        assertEquals(50, trend.previousMean, 0);
        assertEquals(100, trend.percentChange, 1e-9);

        // The recent week, indexes 0 to 6, holds two values and the earlier stretch holds seven.
        // The next lines show that two recent days give no trend and three do, and that cutting
        // the earlier days to six gives none again.
        Double[] sparse = {1.0, null, 1.0, null, null, null, null, 2.0, 2.0, 2.0, 2.0, 2.0, 2.0, 2.0};
        assertNull(Analysis.trend(data(Analysis.Metric.steps, sparse), Analysis.Metric.steps));
        sparse[1] = 1.0;
        assertNotNull(Analysis.trend(data(Analysis.Metric.steps, sparse), Analysis.Metric.steps));
        sparse[13] = null;
        assertNull(Analysis.trend(data(Analysis.Metric.steps, sparse), Analysis.Metric.steps));
        assertNull(Analysis.trend(new Analysis.Data(Collections.emptyList()), Analysis.Metric.steps));
    }

    @Test
    public void signalScalesTodaysTotalByTheTimeOfDay() {
        // Newest first, today is 600. The six earlier days 1000, 1100, 900, 1200, 800 and 1000
        // have a median and mean of 1000 and a median absolute deviation of 100, the two numbers
        // the expected z uses.
        Double[] values = {600.0, 1000.0, 1100.0, 900.0, 1200.0, 800.0, 1000.0};
        Analysis.Data data = data(Analysis.Metric.steps, values);
        Analysis.Signal noon = Analysis.signal(data, Analysis.Metric.steps, DAY, DAY.atTime(12, 0));
        assertEquals(420 / 1080.0, noon.progress, 1e-9);
        assertEquals(1000, noon.fullDayBaseline, 1e-9);
        assertEquals(1000 * noon.progress, noon.baseline, 1e-9);
        assertEquals((600 - noon.baseline) / (1.4826 * 100 * Math.sqrt(noon.progress)), noon.z, 1e-9);
        // At 08:35 the expected z is exactly 0. A clock on the next day gives full progress, and
        // heart rate is not scaled at 9:00.
        assertEquals(0, Analysis.signal(data, Analysis.Metric.steps, DAY, DAY.atTime(8, 35)).z, 0);
        assertEquals(1, Analysis.signal(data, Analysis.Metric.steps, DAY, DAY.plusDays(1).atTime(9, 0)).progress, 0);
        assertEquals(1, Analysis.signal(data(Analysis.Metric.heartRate, values), Analysis.Metric.heartRate,
                DAY, DAY.atTime(9, 0)).progress, 0);
        // A day two before the clock and a day after it both give no signal.
        assertNull(Analysis.signal(data, Analysis.Metric.steps, DAY.minusDays(2), DAY.atTime(12, 0)));
        assertNull(Analysis.signal(data, Analysis.Metric.steps, DAY.plusDays(1), DAY.atTime(12, 0)));

        // The five earlier days are all 60, so their deviation is 0. The expected z of 1 for 64.8
        // means a spread of 4.8, which is 8 percent of 60, the same as percentChange.
        Analysis.Signal flat = Analysis.signal(data(Analysis.Metric.heartRate, 64.8, 60.0, 60.0, 60.0, 60.0, 60.0),
                Analysis.Metric.heartRate, DAY, DAY.atTime(12, 0));
        assertEquals(1.0, flat.z, 1e-9);
        assertEquals(8.0, flat.percentChange, 1e-9);
    }

    @Test
    public void percentileInterpolatesBetweenNeighbours() {
        List<Double> values = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0);
        // Position 0.9 × (10 − 1) = 8.1, so the result is 9 + 0.1 × (10 − 9) = 9.1. Fractions
        // outside 0 to 1 clamp to the ends, and an empty list throws.
        assertEquals(9.1, Analysis.percentile(values, 0.9), 1e-9);
        assertEquals(10, Analysis.percentile(values, 1.5), 0);
        assertEquals(1, Analysis.percentile(values, -1), 0);
        assertThrows(IllegalArgumentException.class, () -> Analysis.percentile(Collections.emptyList(), 0.5));
    }
}
