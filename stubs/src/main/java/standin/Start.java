// Stand-in for the Android system's part in starting an app, here under Robolectric: it starts a
// launcher activity (or a named one) as the manifest declares it, with the given extras, then
// plays the user's commands, one a line from standard input, until the input ends (see README.md).
// Run it with a module's test class path: stubs/start.sh.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.health.connect.HealthConnectManager;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35)
public class Start {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /** start [ACTIVITY] [--extra KEY=VALUE]... [--health FILE] */
    public static void main(String[] args) {
        System.setProperty("standin.start", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Frames come every 16 ms of the app's time, as the display's vsync gives them.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("standin.start").split("\n")));
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg.equals("--extra")) {
                String[] kv = args.get(++i).split("=", 2);
                // Each extra goes in as a boolean when its value is true or false and as a string
                // otherwise, so a number given here reaches the activity as text.
                if (kv[1].equals("true") || kv[1].equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                else intent.putExtra(kv[0], kv[1]);
            } else if (arg.equals("--health")) {
                fillHealth(app, new JSONObject(new String(Files.readAllBytes(Paths.get(args.get(++i))))));
            } else if (!arg.isEmpty()) {
                intent = new Intent(intent).setClassName(app, arg.startsWith(".") ? app.getPackageName() + arg : arg);
            }
        }
        if (intent.getComponent() == null) {
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
            intent.setClassName(app, launcher.activityInfo.name);
        }
        open(intent);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !screens.isEmpty(); ) {
            String[] cmd = line.trim().split(" ", 3);
            Activity top = screens.peek().get();
            switch (cmd[0]) {
                // tap runs the view's click with no touch event before it, and type sets the whole
                // text at once with no key events, where a user on a device goes through both.
                case "tap": find(top, cmd[1]).performClick(); break;
                case "type": ((TextView) find(top, cmd[1])).setText(cmd.length > 2 ? cmd[2] : ""); break;
                case "touch": touch(top, cmd[1].equals("down") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP); break;
                case "wait": pass(Long.parseLong(cmd[1])); break;
                case "show": show(top.getWindow().getDecorView(), top); break;
                case "png": png(top, cmd[1]); break;
                case "back": back(); break;
                case "grant": grant(top, named(line)); break;
                case "": break;
                default: System.out.println("unknown command: " + line);
            }
            pass(0);
        }
    }

    private void open(Intent intent) throws ClassNotFoundException {
        // The screen below is paused and stopped on every start, even when the new activity would
        // leave it visible, as a translucent one would on a device.
        if (!screens.isEmpty()) screens.peek().pause().stop();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, intent).setup());
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    private void back() {
        screens.peek().get().onBackPressed();
        if (!screens.peek().get().isFinishing()) return;
        screens.pop().pause().stop().destroy();
        if (!screens.isEmpty()) screens.peek().restart().resume();
    }

    /** Runs the app for this much of its time, beside the real time that its own threads take. */
    private void pass(long ms) throws Exception {
        for (long t = 0; t <= ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
            if (ms > 0) Thread.sleep(10);
            // The activities that the app starts: its own become the screen, the rest are printed.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // Only an intent that names its component is resolved here; one with no component
                // is printed even when this app declares a matching activity, where the system
                // would resolve it and start that activity.
                ResolveInfo own = next.getComponent() == null ? null : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
                if (own != null) open(next);
                else System.out.println("started, and nothing here handles it: " + next.toUri(0) + " " + next.getExtras());
            }
        }
    }

    /** The permission screen's answer: grants those named, or all that were asked. */
    private void grant(Activity top, List<String> named) {
        PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
        if (asked == null) {
            System.out.println("nothing asks for permissions");
            return;
        }
        List<String> granted = named.isEmpty() ? Arrays.asList(asked.requestedPermissions) : named;
        HealthConnectStandIn.grant(top, granted);
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = granted.contains(asked.requestedPermissions[i]) ? 0 : -1;
        // As the permission screen answers: a result to the request's "who", which ends the request.
        shadowOf(top).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private static List<String> named(String line) {
        List<String> words = Arrays.asList(line.trim().split(" +"));
        return words.subList(1, words.size());
    }

    private static View find(Activity top, String id) {
        View v = top.findViewById(top.getResources().getIdentifier(id, "id", top.getPackageName()));
        if (v == null) throw new IllegalArgumentException("no view " + id);
        return v;
    }

    private static void touch(Activity top, int action) {
        View root = top.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, root.getWidth() / 2f, root.getHeight() / 2f, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void show(View v, Activity top) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof WebView ? shadowOf((WebView) v).getLastLoadedUrl()
                : v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (v.getId() != View.NO_ID || text != null) {
            String name = v.getId() == View.NO_ID ? v.getClass().getSimpleName() : top.getResources().getResourceEntryName(v.getId());
            System.out.println(name + (text == null ? "" : ": " + text));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i), top);
        }
    }

    private static void png(Activity top, String file) throws Exception {
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /**
     * Health Connect with the file's records, put in as an app puts them: {"sleep": [{"start",
     * "end", "stages": [{"stage", "start", "end"}]}], "steps": [{"start", "end", "count"}],
     * "heart": [{"start", "end", "bpm": [{"time", "bpm"}]}]}, each time in minutes from today's
     * local midnight.
     */
    private static void fillHealth(Context app, JSONObject file) throws Exception {
        HealthConnectStandIn.install(app);
        Instant midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant();
        List<Record> records = new ArrayList<>();
        JSONArray sleep = file.optJSONArray("sleep");
        for (int i = 0; sleep != null && i < sleep.length(); i++) {
            JSONObject s = sleep.getJSONObject(i);
            List<SleepSessionRecord.Stage> stages = new ArrayList<>();
            JSONArray parts = s.optJSONArray("stages");
            for (int j = 0; parts != null && j < parts.length(); j++) {
                JSONObject p = parts.getJSONObject(j);
                stages.add(new SleepSessionRecord.Stage(at(midnight, p, "start"), at(midnight, p, "end"), STAGES.get(p.getString("stage"))));
            }
            records.add(new SleepSessionRecord.Builder(new Metadata.Builder().build(), at(midnight, s, "start"), at(midnight, s, "end"))
                    .setStages(stages).build());
        }
        JSONArray steps = file.optJSONArray("steps");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            JSONObject s = steps.getJSONObject(i);
            records.add(new StepsRecord.Builder(new Metadata.Builder().build(), at(midnight, s, "start"), at(midnight, s, "end"), s.getLong("count")).build());
        }
        JSONArray heart = file.optJSONArray("heart");
        for (int i = 0; heart != null && i < heart.length(); i++) {
            JSONObject h = heart.getJSONObject(i);
            List<HeartRateRecord.HeartRateSample> samples = new ArrayList<>();
            JSONArray bpm = h.getJSONArray("bpm");
            for (int j = 0; j < bpm.length(); j++) {
                samples.add(new HeartRateRecord.HeartRateSample(bpm.getJSONObject(j).getLong("bpm"), at(midnight, bpm.getJSONObject(j), "time")));
            }
            records.add(new HeartRateRecord.Builder(new Metadata.Builder().build(), at(midnight, h, "start"), at(midnight, h, "end"), samples).build());
        }
        app.getSystemService(HealthConnectManager.class).insertRecords(records, Runnable::run, result -> { });
    }

    private static Instant at(Instant midnight, JSONObject o, String key) throws Exception {
        return midnight.plus(Duration.ofMinutes(o.getLong(key)));
    }

    private static final Map<String, Integer> STAGES = Map.of(
            "awake", SleepSessionRecord.StageType.STAGE_TYPE_AWAKE,
            "sleeping", SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING,
            "light", SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_LIGHT,
            "deep", SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_DEEP,
            "rem", SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_REM);
}
