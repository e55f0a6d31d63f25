/*
 * Reads the last 30 calendar days of health records from Health Connect on a background coroutine
 * and turns them into per-day Analysis.Sample values, reporting the result through a Callback on
 * the main thread. Each metric is read only when its read permission is in the granted set. Steps,
 * energy, distance, heart rate, resting heart rate and weight come from daily aggregate buckets.
 * Respiratory rate and oxygen saturation are averaged per day from raw records. Sleep stages and
 * workouts are summed per metric, day and source app, keeping the largest source. Callers request
 * permissions() through permissionContract(), call load(), and call close() when done.
 */
package jp.soldeza.vital

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Health Connectから直近30日のデータを読み取る。記録のない日は0で補わない。 */
class HealthBridge(private val context: Context) {
    /**
     * SupervisorJob keeps one failed load from cancelling the scope for later loads; the IO
     * dispatcher runs the blocking Health Connect calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // 項目ごとに必要な読み取り権限
    private val permissions = linkedMapOf(
        Analysis.Metric.steps to HealthPermission.getReadPermission(StepsRecord::class),
        Analysis.Metric.activeEnergy to HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        Analysis.Metric.distanceWalkingRunning to HealthPermission.getReadPermission(DistanceRecord::class),
        Analysis.Metric.heartRate to HealthPermission.getReadPermission(HeartRateRecord::class),
        Analysis.Metric.restingHeartRate to HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        Analysis.Metric.respiratoryRate to HealthPermission.getReadPermission(RespiratoryRateRecord::class),
        Analysis.Metric.oxygenSaturation to HealthPermission.getReadPermission(OxygenSaturationRecord::class),
        Analysis.Metric.sleepDuration to HealthPermission.getReadPermission(SleepSessionRecord::class),
        Analysis.Metric.bodyMass to HealthPermission.getReadPermission(WeightRecord::class),
        Analysis.Metric.workoutMinutes to HealthPermission.getReadPermission(ExerciseSessionRecord::class),
    )

    fun status(): Int = HealthConnectClient.getSdkStatus(context)
    fun isAvailable(): Boolean = status() == HealthConnectClient.SDK_AVAILABLE
    /**
     * The contract takes the permission strings from requestedPermissions() and returns the subset
     * the user granted.
     */
    fun permissionContract(): ActivityResultContract<Set<String>, Set<String>> = PermissionController.createRequestPermissionResultContract()
    fun requestedPermissions(): Set<String> = permissions.values.toSet()
    fun settingsIntent(): Intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
    /**
     * Cancels any running load so its callback never fires; a load started after this is cancelled
     * before its body runs.
     */
    fun close() = scope.cancel()

    /**
     * Each load that is not cancelled calls exactly one of these, always on the main thread.
     */
    interface Callback {
        fun loaded(samples: List<Analysis.Sample>, grantedCount: Int, message: String)
        fun failed(message: String)
    }

    /**
     * Health Connectが利用できなければ失敗を通知する。
     * 許可された項目だけを読み取り、結果はメインスレッドで返す。
     */
    fun load(callback: Callback) { scope.launch {
        try {
            // Availability is rechecked inside the coroutine because the provider can change
            // between the caller's check and this run.
            if (status() != HealthConnectClient.SDK_AVAILABLE) {
                withContext(Dispatchers.Main) { callback.failed("この端末ではHealth Connectを利用できません。XML/ZIPの取り込みか、サンプル表示を利用できます。") }
                return@launch
            }
            val client = HealthConnectClient.getOrCreate(context)
            // This snapshot of granted permissions is used by every allowed() check below, so a
            // change made during the load is not seen until the next call.
            val granted = client.permissionController.getGrantedPermissions()
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            // 直近30暦日の開始時刻
            val start = today.minusDays(29L).atStartOfDay()
            // The same local midnight as an Instant, for the record reads below; if today is day
            // 30 of a month, the range starts at day 1, 00:00.
            val startInstant = start.atZone(zone).toInstant()
            val samples = mutableListOf<Analysis.Sample>()
            // Only granted metrics go into the request, so it asks for nothing the user refused;
            // the set keeps insertion order and drops duplicates.
            val aggregates = linkedSetOf<AggregateMetric<*>>()
            // 許可された項目だけを日ごとに集計する
            if (allowed(granted, Analysis.Metric.steps)) aggregates += StepsRecord.COUNT_TOTAL
            if (allowed(granted, Analysis.Metric.activeEnergy)) aggregates += ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL
            if (allowed(granted, Analysis.Metric.distanceWalkingRunning)) aggregates += DistanceRecord.DISTANCE_TOTAL
            if (allowed(granted, Analysis.Metric.heartRate)) aggregates += HeartRateRecord.BPM_AVG
            if (allowed(granted, Analysis.Metric.restingHeartRate)) aggregates += RestingHeartRateRecord.BPM_AVG
            if (allowed(granted, Analysis.Metric.bodyMass)) aggregates += WeightRecord.WEIGHT_AVG
            // With no aggregate metric granted, the aggregate request is skipped entirely.
            if (aggregates.isNotEmpty()) {
                // Local date-times with a one-day Period give one bucket per local calendar day,
                // the last bucket covering today only up to now.
                val request = AggregateGroupByPeriodRequest(aggregates, TimeRangeFilter.between(start, LocalDateTime.now(zone)), Period.ofDays(1))
                // A metric with no data in a bucket has no entry in day.result, so the lookup
                // yields null and add() drops it instead of storing zero.
                client.aggregateGroupByPeriod(request).forEach { day ->
                    val date = day.startTime.toLocalDate()
                    if (allowed(granted, Analysis.Metric.steps)) add(samples, date, Analysis.Metric.steps, day.result[StepsRecord.COUNT_TOTAL]?.toDouble())
                    // Values are stored in kilocalories, kilometres and, below, kilograms; steps
                    // and both heart rates are converted to Double.
                    if (allowed(granted, Analysis.Metric.activeEnergy)) add(samples, date, Analysis.Metric.activeEnergy, day.result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories)
                    if (allowed(granted, Analysis.Metric.distanceWalkingRunning)) add(samples, date, Analysis.Metric.distanceWalkingRunning, day.result[DistanceRecord.DISTANCE_TOTAL]?.inKilometers)
                    if (allowed(granted, Analysis.Metric.heartRate)) add(samples, date, Analysis.Metric.heartRate, day.result[HeartRateRecord.BPM_AVG]?.toDouble())
                    if (allowed(granted, Analysis.Metric.restingHeartRate)) add(samples, date, Analysis.Metric.restingHeartRate, day.result[RestingHeartRateRecord.BPM_AVG]?.toDouble())
                    if (allowed(granted, Analysis.Metric.bodyMass)) add(samples, date, Analysis.Metric.bodyMass, day.result[WeightRecord.WEIGHT_AVG]?.inKilograms)
                }
            }
            // An instant-based range is used for reading raw records, running from local midnight
            // 29 days ago to now.
            val instantRange = TimeRangeFilter.between(startInstant, Instant.now())
            // 個別測定は暦日ごとに平均化する
            if (allowed(granted, Analysis.Metric.respiratoryRate)) readAll(client, RespiratoryRateRecord::class, instantRange).groupBy { it.time.atZone(zone).toLocalDate() }
                .forEach { (date, values) -> samples += Analysis.Sample(Analysis.Metric.respiratoryRate, date, values.map { it.rate }.average()) }
            // Readings are grouped by their local date, and each group has at least one value, so
            // the average is always defined; 96 and 98 percent on one day give 97.
            if (allowed(granted, Analysis.Metric.oxygenSaturation)) readAll(client, OxygenSaturationRecord::class, instantRange).groupBy { it.time.atZone(zone).toLocalDate() }
                .forEach { (date, values) -> samples += Analysis.Sample(Analysis.Metric.oxygenSaturation, date, values.map { it.percentage.value }.average()) }
            // 睡眠とワークアウトは項目・暦日・取得元ごとに合計する
            var missingSleepStages = 0
            // Keyed by metric, local date and source package; values are hours for sleep and
            // minutes for workouts. Sources are later reduced to their maximum, so 7.0 and 6.5
            // hours from two apps on one day give 7.0.
            val originSums = HashMap<Triple<Analysis.Metric, LocalDate, String>, Double>()
            fun originAdd(metric: Analysis.Metric, date: LocalDate, origin: String, hours: Double) {
                val key = Triple(metric, date, origin)
                originSums[key] = (originSums[key] ?: 0.0) + hours
            }
            if (allowed(granted, Analysis.Metric.sleepDuration)) readAll(client, SleepSessionRecord::class, instantRange).forEach { night ->
                if (night.stages.isEmpty()) {
                    // Sessions without stages are only counted for the note, so time in bed is
                    // never reported as sleep.
                    missingSleepStages += 1
                } else night.stages.forEach { stage ->
                    val metric = when (stage.stage) {
                        SleepSessionRecord.STAGE_TYPE_DEEP -> Analysis.Metric.sleepDeep
                        SleepSessionRecord.STAGE_TYPE_REM -> Analysis.Metric.sleepREM
                        // Light and generic sleeping stages both count as core; other stage types
                        // are skipped by returning from this stage's lambda only.
                        SleepSessionRecord.STAGE_TYPE_LIGHT, SleepSessionRecord.STAGE_TYPE_SLEEPING -> Analysis.Metric.sleepCore
                        else -> return@forEach
                    }
                    // Milliseconds divided by 3,600,000 give hours: a 90-minute stage of 5,400,000
                    // ms becomes 1.5.
                    val hours = Duration.between(stage.startTime, stage.endTime).toMillis() / 3_600_000.0
                    // A stage counts toward the date its session ends on, so a night that crosses
                    // midnight lands on the morning's date.
                    val date = night.endTime.atZone(zone).toLocalDate()
                    val origin = night.metadata.dataOrigin.packageName
                    originAdd(metric, date, origin, hours)
                    // Total sleep is the sum of the counted stages, not the session length, so
                    // awake or unknown stages add nothing.
                    originAdd(Analysis.Metric.sleepDuration, date, origin, hours)
                }
            }
            // Unlike sleep, a workout counts toward its start date; a 45-minute session is
            // 2,700,000 ms, which gives 45.0 minutes.
            if (allowed(granted, Analysis.Metric.workoutMinutes)) readAll(client, ExerciseSessionRecord::class, instantRange).forEach { workout ->
                originAdd(Analysis.Metric.workoutMinutes, workout.startTime.atZone(zone).toLocalDate(), workout.metadata.dataOrigin.packageName, Duration.between(workout.startTime, workout.endTime).toMillis() / 60_000.0)
            }
            // 複数アプリの記録を足し込まず、同じ暦日で最も大きい取得元の値を選ぶ
            originSums.entries.groupBy { it.key.first to it.key.second }.forEach { (key, entries) ->
                samples += Analysis.Sample(key.first, key.second, entries.maxOf { it.value })
            }
            // Counts granted permissions among the ten in the map, which is also the grantedCount
            // given to the callback.
            val count = permissions.values.count { it in granted }
            val note = if (count == 0) "読み取りの許可がありません。取り込み済みデータとサンプルには影響しません。" else {
                "許可された${count}項目から直近30日を取得。記録のない日を0で補いません。" + if (missingSleepStages > 0) " 睡眠段階がない${missingSleepStages}件は、在床時間を睡眠時間と混同しないため除外しました。" else ""
            }
            // Samples are in read order: aggregate days first, then respiratory rate, oxygen
            // saturation, and finally the per-source maxima.
            withContext(Dispatchers.Main) { callback.loaded(samples, count, note) }
        } catch (error: CancellationException) { throw error } catch (error: SecurityException) {
            // Cancellation is rethrown before this handler so that close() is not reported as a
            // failure; a SecurityException means a permission was revoked during the load.
            withContext(Dispatchers.Main) { callback.failed("読み取りの許可が変更されました。Health Connectの設定を確認してください。") }
        } catch (error: Exception) {
            // Any other error lands here, including the record cap from readAll.
            withContext(Dispatchers.Main) { callback.failed("Health Connectから取得できませんでした。端末の設定とデータの提供元を確認し、もう一度お試しください。") }
        }
    } }

    // 全ページを1000件ずつ読み、100000件を超えたら打ち切る
    private suspend fun <T : Record> readAll(client: HealthConnectClient, type: KClass<T>, range: TimeRangeFilter): List<T> {
        val output = mutableListOf<T>()
        var token: String? = null
        do {
            // Pages of 1,000 records; a null token reads the first page, and each response's token
            // fetches the next.
            val response = client.readRecords(ReadRecordsRequest(type, range, pageSize = 1_000, pageToken = token))
            output += response.records
            // Checked after each page, so up to 100,000 records pass, and the page that pushes the
            // total past that aborts the whole load.
            if (output.size > 100_000) throw IllegalStateException("取得件数の上限を超えました")
            // A null token means no more pages and ends the loop.
            token = response.pageToken
        } while (token != null)
        return output
    }

    /**
     * A metric missing from the permission map, such as the sleep stage metrics, is never allowed.
     */
    private fun allowed(granted: Set<String>, metric: Analysis.Metric) = permissions[metric]?.let { it in granted } == true
    private fun add(samples: MutableList<Analysis.Sample>, date: LocalDate, metric: Analysis.Metric, value: Double?) {
        // Null, NaN, infinite and negative values are dropped, while zero is kept.
        if (value != null && value.isFinite() && value >= 0) samples += Analysis.Sample(metric, date, value)
    }
}
