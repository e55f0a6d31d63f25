/*
 * Stand-in for the device's Health Connect service, which these machines lack. It is not Health
 * Connect: it publishes the framework's HealthConnectManager under "healthconnect" and keeps the
 * records that apps insert in memory, so that the real connect-client, and through it Vital's
 * HealthBridge, runs unchanged under Robolectric. Named in src/test/resources/robolectric.properties.
 */
package healthconnect;

import android.app.Application;
import android.app.SystemServiceRegistry;
import android.content.Context;
import android.health.connect.AggregateRecordsGroupedByPeriodResponse;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.HealthServicesInitializer;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.LocalTimeRangeFilter;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.InstantRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.RestingHeartRateRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.WeightRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Length;
import android.health.connect.datatypes.units.Mass;
import android.os.OutcomeReceiver;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = HealthConnectManager.class, isInAndroidSdk = false)
public class ShadowHealthConnectManager {
    private static final List<Record> RECORDS = new ArrayList<>();
    private static Application owner;

    @RealObject
    private HealthConnectManager real;

    /** Publishes the manager as the framework does, without a binder to a service process. */
    @Implements(value = HealthServicesInitializer.class, isInAndroidSdk = false)
    public static class Registration {
        @Implementation
        protected static void registerServiceWrappers() {
            SystemServiceRegistry.registerContextAwareService("healthconnect",
                    HealthConnectManager.class,
                    (SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder<HealthConnectManager>)
                            context -> ReflectionHelpers.callConstructor(HealthConnectManager.class,
                                    ClassParameter.from(Context.class, context),
                                    ClassParameter.from(IHealthConnectService.class, null)));
        }
    }

    /** The store starts empty for each application, that is for each test. */
    private static List<Record> records() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            RECORDS.clear();
        }
        return RECORDS;
    }

    /** Keeps the records with an id, the writing app as data origin and a modification time. */
    @Implementation
    protected void insertRecords(List<Record> records, Executor executor,
            OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
        // Unlike the device service, which refuses records of types the app has no write
        // permission for, this stub stores every record without any permission check.
        String origin = ((Context) ReflectionHelpers.getField(real, "mContext")).getPackageName();
        List<Record> stored = new ArrayList<>();
        for (Record record : records) {
            stored.add(record.toRecordInternal().setUuid(UUID.randomUUID()).setPackageName(origin)
                    .setLastModifiedTime(System.currentTimeMillis()).toExternalRecord());
        }
        synchronized (RECORDS) {
            records().addAll(stored);
        }
        executor.execute(() -> callback.onResult(new InsertRecordsResponse(stored)));
    }

    /** The records of one type in the time range, oldest first, a page at a time. */
    @Implementation
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> callback) {
        // Only the time range, page size and page token are read. The request's data origin filter
        // and ascending flag are ignored, so results always come oldest first and from every app,
        // whereas Health Connect filters by origin and can return newest first.
        ReadRecordsRequestUsingFilters<T> filters = (ReadRecordsRequestUsingFilters<T>) request;
        Instant[] range = range(filters.getTimeRangeFilter());
        List<T> matching = new ArrayList<>();
        synchronized (RECORDS) {
            for (Record record : records()) {
                if (request.getRecordType().isInstance(record)
                        && overlap(record, range[0], range[1]) >= 0) {
                    matching.add(request.getRecordType().cast(record));
                }
            }
        }
        matching.sort(Comparator.comparing(record -> span(record)[0]));
        int from = (int) Math.max(0, filters.getPageToken());
        int to = Math.min(matching.size(), from + filters.getPageSize());
        long next = to < matching.size() ? to : -1;
        List<T> page = new ArrayList<>(matching.subList(from, to));
        executor.execute(() -> callback.onResult(new ReadRecordsResponse<>(page, next)));
    }

    /** One bucket per period; a metric without records in a bucket has no entry there. */
    @Implementation
    protected <T> void aggregateGroupByPeriod(AggregateRecordsRequest<T> request, Period period,
            Executor executor,
            OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException> callback) {
        LocalTimeRangeFilter range = (LocalTimeRangeFilter) request.getTimeRangeFilter();
        ZoneId zone = ZoneId.systemDefault();
        List<AggregateRecordsGroupedByPeriodResponse<T>> buckets = new ArrayList<>();
        for (LocalDateTime start = range.getStartTime(); start.isBefore(range.getEndTime());
                start = start.plus(period)) {
            LocalDateTime end = start.plus(period).isBefore(range.getEndTime())
                    ? start.plus(period) : range.getEndTime();
            Map<Integer, AggregateResult<?>> results = new HashMap<>();
            // Data origin filters on the aggregate request are ignored as well, so every app's
            // records count, unlike Health Connect.
            for (AggregationType<T> type : request.getAggregationTypes()) {
                AggregateResult<?> result = aggregate(type,
                        start.atZone(zone).toInstant(), end.atZone(zone).toInstant());
                if (result != null) results.put(type.getAggregationTypeIdentifier(), result);
            }
            buckets.add(new AggregateRecordsGroupedByPeriodResponse<>(start, end, results));
        }
        executor.execute(() -> callback.onResult(buckets));
    }

    /**
     * Totals share each interval record out by its overlap with [from, to); averages take every
     * measurement in it.
     */
    private static AggregateResult<?> aggregate(AggregationType<?> type, Instant from, Instant to) {
        boolean sum = type.getAggregateOperationType() == AggregationType.SUM;
        double total = 0;
        int count = 0;
        TreeSet<String> origins = new TreeSet<>();
        synchronized (RECORDS) {
            for (Record record : records()) {
                if (!type.getApplicableRecordTypeIds().contains(record.getRecordType())) continue;
                int before = count;
                if (record instanceof HeartRateRecord) {
                    for (HeartRateRecord.HeartRateSample sample : ((HeartRateRecord) record).getSamples()) {
                        if (!sample.getTime().isBefore(from) && sample.getTime().isBefore(to)) {
                            total += sample.getBeatsPerMinute();
                            count++;
                        }
                    }
                } else {
                    double share = overlap(record, from, to);
                    if (share < 0) continue;
                    total += value(record) * (sum ? share : 1);
                    count++;
                }
                if (count > before) origins.add(record.getMetadata().getDataOrigin().getPackageName());
            }
        }
        if (count == 0) return null;
        double value = sum ? total : total / count;
        Class<?> kind = type.getAggregateResultClass();
        Object result = kind == Energy.class ? Energy.fromCalories(value)
                : kind == Length.class ? Length.fromMeters(value)
                : kind == Mass.class ? Mass.fromGrams(value)
                : (Object) Math.round(value);
        return new AggregateResult<>(result).setDataOrigins(new ArrayList<>(origins));
    }

    private static double value(Record record) {
        if (record instanceof StepsRecord) return ((StepsRecord) record).getCount();
        if (record instanceof ActiveCaloriesBurnedRecord) {
            return ((ActiveCaloriesBurnedRecord) record).getEnergy().getInCalories();
        }
        if (record instanceof DistanceRecord) return ((DistanceRecord) record).getDistance().getInMeters();
        if (record instanceof RestingHeartRateRecord) {
            return ((RestingHeartRateRecord) record).getBeatsPerMinute();
        }
        if (record instanceof WeightRecord) return ((WeightRecord) record).getWeight().getInGrams();
        throw new UnsupportedOperationException("no aggregate for " + record.getClass());
    }

    private static Instant[] span(Record record) {
        if (record instanceof IntervalRecord) {
            return new Instant[] {((IntervalRecord) record).getStartTime(),
                    ((IntervalRecord) record).getEndTime()};
        }
        Instant time = ((InstantRecord) record).getTime();
        return new Instant[] {time, time};
    }

    /**
     * The share of the record inside [from, to), or -1 outside it. A measurement at one instant
     * is wholly inside or outside.
     */
    private static double overlap(Record record, Instant from, Instant to) {
        Instant[] span = span(record);
        if (span[0].equals(span[1])) {
            return !span[0].isBefore(from) && span[0].isBefore(to) ? 1 : -1;
        }
        Instant start = span[0].isAfter(from) ? span[0] : from;
        Instant end = span[1].isBefore(to) ? span[1] : to;
        if (!start.isBefore(end)) return -1;
        return (double) Duration.between(start, end).toMillis()
                / Duration.between(span[0], span[1]).toMillis();
    }

    private static Instant[] range(Object filter) {
        if (filter instanceof TimeInstantRangeFilter) {
            TimeInstantRangeFilter instants = (TimeInstantRangeFilter) filter;
            return new Instant[] {instants.getStartTime(), instants.getEndTime()};
        }
        LocalTimeRangeFilter local = (LocalTimeRangeFilter) filter;
        ZoneId zone = ZoneId.systemDefault();
        return new Instant[] {local.getStartTime().atZone(zone).toInstant(),
                local.getEndTime().atZone(zone).toInstant()};
    }
}
