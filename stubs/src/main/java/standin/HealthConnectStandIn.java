// Stand-in for the phone's Health Connect service, a Robolectric shadow of HealthConnectManager: the
// platform's manager has no binder here, so Initializer registers it without one, and this answers
// its calls from the records inserted into it. Each application is its own phone: Health Connect is
// there only after install(context), and grant(context, ...) is the permission screen's answer, kept
// where the client library reads it.
package standin;

import android.app.SystemServiceRegistry;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.HealthServicesInitializer;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.ReadRecordsRequest;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.IntervalRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = HealthConnectManager.class, minSdk = 34)
public class HealthConnectStandIn {
    private static final Map<Context, List<Record>> PHONES = Collections.synchronizedMap(new WeakHashMap<>());

    private Context context;

    /** Puts Health Connect, with no records yet, on the phone of this context's application. */
    public static void install(Context context) {
        PHONES.putIfAbsent(context.getApplicationContext(), Collections.synchronizedList(new ArrayList<>()));
    }

    /** Grants these permissions to the app, beside those granted before. */
    public static void grant(Context context, Collection<String> permissions) {
        PackageInfo info = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        Map<String, Integer> requested = new LinkedHashMap<>();
        for (int i = 0; info.requestedPermissions != null && i < info.requestedPermissions.length; i++) {
            requested.put(info.requestedPermissions[i], info.requestedPermissionsFlags[i]);
        }
        for (String permission : permissions) {
            requested.merge(permission, PackageInfo.REQUESTED_PERMISSION_GRANTED, (was, grant) -> was | grant);
        }
        info.requestedPermissions = requested.keySet().toArray(new String[0]);
        info.requestedPermissionsFlags = requested.values().stream().mapToInt(Integer::intValue).toArray();
    }

    private static List<Record> records(Context context) {
        return PHONES.get(context.getApplicationContext());
    }

    @Implementation
    protected void __constructor__(Context context, IHealthConnectService service) {
        this.context = context;
    }

    /**
     * Unlike the platform's service, which refuses records the app may not write, this stores them
     * with no permission check.
     */
    @Implementation
    protected void insertRecords(List<Record> records, Executor executor,
            OutcomeReceiver<InsertRecordsResponse, HealthConnectException> receiver) {
        for (Record record : records) {
            record.getMetadata().setId(UUID.randomUUID().toString());
            ReflectionHelpers.setField(record.getMetadata(), "mDataOrigin",
                    new DataOrigin.Builder().setPackageName(context.getPackageName()).build());
            ReflectionHelpers.setField(record.getMetadata(), "mLastModifiedTime", Instant.now());
        }
        records(context).addAll(records);
        executor.execute(() -> receiver.onResult(new InsertRecordsResponse(records)));
    }

    /** The records of the asked type that start within the range. */
    @Implementation
    protected <T extends Record> void readRecords(ReadRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException> receiver) {
        // Only a time-instant filter and interval records fit the casts here; data-origin filters
        // and the page size are ignored, and every match comes back in one page, where the
        // platform pages its results.
        TimeInstantRangeFilter range =
                (TimeInstantRangeFilter) ((ReadRecordsRequestUsingFilters<T>) request).getTimeRangeFilter();
        List<T> found = new ArrayList<>();
        for (Record record : new ArrayList<>(records(context))) {
            if (request.getRecordType().isInstance(record) && within(((IntervalRecord) record).getStartTime(), range)) {
                found.add(request.getRecordType().cast(record));
            }
        }
        executor.execute(() -> receiver.onResult(new ReadRecordsResponse<>(found, -1)));
    }

    /** The steps total of the steps records that start within the range, the average of the heart
     *  rate samples taken within it; a type with nothing to tell is left out. */
    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> receiver) {
        // Of all aggregation types only the steps total and the heart-rate average are counted,
        // and the rest are left out; the platform answers the others too and checks read
        // permissions, which are not checked here.
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        for (AggregationType<T> type : request.getAggregationTypes()) {
            int id = type.getAggregationTypeIdentifier();
            boolean steps = id == StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier();
            boolean heart = id == HeartRateRecord.BPM_AVG.getAggregationTypeIdentifier();
            long sum = 0;
            long count = 0;
            Set<String> origins = new LinkedHashSet<>();
            for (Record record : new ArrayList<>(records(context))) {
                if (steps && record instanceof StepsRecord && within(((StepsRecord) record).getStartTime(), range)) {
                    sum += ((StepsRecord) record).getCount();
                    count++;
                    origins.add(record.getMetadata().getDataOrigin().getPackageName());
                }
                if (heart && record instanceof HeartRateRecord) {
                    for (HeartRateRecord.HeartRateSample sample : ((HeartRateRecord) record).getSamples()) {
                        if (!within(sample.getTime(), range)) continue;
                        sum += sample.getBeatsPerMinute();
                        count++;
                        origins.add(record.getMetadata().getDataOrigin().getPackageName());
                    }
                }
            }
            if (count > 0) {
                long value = heart ? Math.round((double) sum / count) : sum;
                results.put(id, new AggregateResult<>(value).setDataOrigins(new ArrayList<>(origins)));
            }
        }
        executor.execute(() -> receiver.onResult(new AggregateRecordsResponse<>(results)));
    }

    private static boolean within(Instant time, TimeInstantRangeFilter range) {
        return !time.isBefore(range.getStartTime()) && time.isBefore(range.getEndTime());
    }

    /** Registers the manager, without a binder, for the phones that have Health Connect. */
    @Implements(value = HealthServicesInitializer.class, isInAndroidSdk = false, minSdk = 34)
    public static class Initializer {
        @Implementation
        protected static void registerServiceWrappers() {
            // The manager gets a null binder, so its calls land on this shadow; a context whose
            // application has had no install gets null instead of a manager.
            SystemServiceRegistry.registerContextAwareService(Context.HEALTHCONNECT_SERVICE, HealthConnectManager.class,
                    (SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder<HealthConnectManager>) context ->
                            records(context) == null ? null : ReflectionHelpers.callConstructor(HealthConnectManager.class,
                                    ClassParameter.from(Context.class, context),
                                    ClassParameter.from(IHealthConnectService.class, null)));
        }
    }
}
