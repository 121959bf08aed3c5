/*
 * Drives the app from end to end inside Robolectric from one JUnit method. run starts a local
 * StubServer, points the app's host properties at it, registers content providers and launches the
 * launcher activity. It then repeats three steps: send passes one input step to the screen in
 * front, settle lets time pass while reacting to what the app starts or finishes, and report
 * prints and captures the top screen. stack holds the activity controllers with the visible one on
 * top: start pushes, and settle pops finished ones and resumes the one beneath. The finally block
 * always stops the remaining activities, lists the TV home rows and stops the server, even after a
 * failure.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Canvas;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import com.squareup.picasso.PicassoProvider;
import com.wellelia.wakanimapp.test.globalsearch.LocalShowsProvider;

import stubhost.TvProvider;
import stubserver.StubServer;

/**
 * The README's start, not a test: runs the app under Robolectric as Android would. The Application from the manifest,
 * then its launcher activity; each activity the app starts is started in turn. For every screen it prints the visible
 * text and saves a PNG in target/screens/. The steps of -Dstart.input (comma separated: UP, DOWN, LEFT, RIGHT, CENTER,
 * BACK, MENU, SEARCH, LAUNCH, text=..., wait=ms, uri=[ACTION ]URI, broadcast=ACTION, suggest=...) are sent to the screen in order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.BackShadowActivity.class)
public class AppStart {
    /** Robolectric's Activity.onBackPressed only finishes; Android first pops the activity's fragment back stack. */
    @Implements(Activity.class)
    public static class BackShadowActivity extends ShadowActivity {
        @Implementation
        @Override
        protected void onBackPressed() {
            // Pops only the framework fragment manager's back stack.
            FragmentManager fragments = realActivity.getFragmentManager();
            // Popping after the state is saved would throw, so an activity whose state is saved
            // goes straight to the default behaviour.
            if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
                return;
            }
            // With nothing to pop, e.g. on the first screen, the default finishes the activity,
            // which settle then notices and pops.
            super.onBackPressed();
        }
    }

    /**
     * The head is the activity in front; start pushes and settle pops, keeping it in step with
     * what the app starts and finishes.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Compared by identity, not equals: a JobInfo object already seen is not run again, while any
     * other object, even an equal one, is.
     */
    private final Set<JobInfo> jobsRun = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Incremented before each startCommand, so service starts get the ids 1, 2, 3 and so on.
     */
    private int startId;
    /**
     * Kept so that LAUNCH can send the same launcher intent again.
     */
    private Intent launch;
    /**
     * Numbers the screenshot files 00, 01 and so on.
     */
    private int shot;
    /** Where settle draws each frame of the top screen. */
    private Canvas frame;

    @Test
    public void run() throws Exception {
        // start.port picks the port, 0 when it is not set; the port in use is read back with
        // getPort for the host properties.
        StubServer server = StubServer.start(Integer.getInteger("start.port", 0));
        // Set before the first activity starts, so whatever reads these properties during start
        // already sees the local server.
        System.setProperty("wellelia.account.host", "127.0.0.1:" + server.getPort());
        System.setProperty("wellelia.api.host", "127.0.0.1:" + server.getPort());
        System.setProperty("wellelia.image.host", "127.0.0.1:" + server.getPort());
        System.out.println("stand-in API server: https://127.0.0.1:" + server.getPort());
        // Providers Android creates at start and Robolectric does not: Picasso's and the search suggestions' (from the
        // manifest) and the TV provider.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.wellelia.androidtv.com.squareup.picasso");
        Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
        Robolectric.setupContentProvider(LocalShowsProvider.class, LocalShowsProvider.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // A TV is driven with keys, not touch: as on a TV, views take the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // setPackage limits the match to this app's own launcher activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) {
            System.out.println("START STOPPED: the manifest declares no launcher activity");
            return;
        }
        // With several launchers, the first one the package manager returns is used.
        launch.setComponent(new ComponentName(app, launchers.get(0).activityInfo.name));
        this.launch = launch;
        try {
            start(launch);
            // The first wait is longer than the later ones, 3 s against 2.5 s, to let the first
            // screen load.
            settle(3000);
            report();
            String input = System.getProperty("start.input", "");
            // An empty start.input splits into one empty step, which the blank check skips, so
            // only the first screen is reported.
            for (String step : input.split(",")) {
                if (step.isBlank()) {
                    continue;
                }
                send(step.trim());
                settle(2500);
                report();
            }
        } catch (Throwable e) {
            // Any failure, including an Error, ends the input loop but still reaches the finally
            // block.
            System.out.println("START STOPPED: " + e);
            e.printStackTrace(System.out);
        } finally {
            while (!stack.isEmpty()) {
                // Paused and stopped without being destroyed, so work the app does in onPause and
                // onStop runs before the last settle and reportTvHome.
                stack.pop().pause().stop();
            }
            // Gives services and jobs started by those callbacks 2 s to run; with the stack empty
            // no frames are drawn.
            settle(2000);
            reportTvHome();
            server.stop();
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("== start " + cls.getSimpleName());
        // setup runs create, start, postCreate, resume and visible; windowFocusChanged(true) then
        // gives the window the focus that key-driven focus needs.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
        // Started from another of the app's screens, it is not the first of its task.
        shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty() || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        stack.push(controller);
    }

    /** Runs the looper as real time goes; starts each activity the app starts and drops finished ones. */
    private void settle(long ms) throws Exception {
        // end can move later inside the loop when an activity starts, so the wait lasts at least
        // ms.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the main looper's clock on by 25 ms and sleeps 25 ms of real time,
            // keeping posted delays and background threads roughly in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            // A frame, as Android draws one: drawables that start animating when drawn (Glide's cross-fade) run on.
            if (!stack.isEmpty()) {
                View decor = stack.peek().get().getWindow().getDecorView();
                // The canvas is rebuilt only when the decor size changes; a side of 0 pixels
                // becomes 1 because createBitmap rejects zero.
                if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                    frame = new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888));
                }
                decor.draw(frame);
            }
            Thread.sleep(25);
            // Activities started through the application are taken first, then those started by
            // the top activity; at most one starts per pass.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && !stack.isEmpty()) {
                next = shadowOf(stack.peek().get()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                if (!stack.isEmpty()) {
                    // The screen going behind is paused and stopped but kept on the stack, so it
                    // can come back when the new one finishes.
                    stack.peek().pause().stop();
                }
                start(next);
                // Each start leaves at least 2 s more: a screen started 2900 ms into a 3000 ms
                // settle moves the end to about 4900 ms.
                end = Math.max(end, System.currentTimeMillis() + 2000);
            }
            runServicesAndJobs();
            // A loop, since the activity uncovered by a pop may itself be finishing, e.g. when
            // both called finish.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                System.out.println("== finish " + stack.peek().get().getClass().getSimpleName());
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    // restart then resume brings the uncovered activity back as Android would, and
                    // it gets the window focus again.
                    stack.peek().restart().resume().windowFocusChanged(true);
                }
            }
        }
    }

    /** Starts each service the app starts and runs each job it schedules, once a schedule, as Android would. */
    @SuppressWarnings("unchecked")
    private void runServicesAndJobs() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        // Drains every service started since the last pass; an intent without a component is taken
        // off the queue but not run.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() != null) {
                System.out.println("== service " + service.getComponent().getShortClassName());
                // startCommand with flags 0 runs onStartCommand; the service is never destroyed
                // here.
                Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service)
                        .create().startCommand(0, ++startId);
            }
        }
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Each job runs in the pass where it is first seen, whatever its constraints or delay.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (jobsRun.add(job)) {
                System.out.println("== job " + job.getService().getShortClassName());
                ((JobService) Robolectric.buildService((Class<? extends Service>) Class.forName(job.getService().getClassName()))
                        .create().get()).onStartJob(null);
            }
        }
    }

    /** What the TV home screen would show: the app's channels with their programs, and the Watch Next row. */
    private static void reportTvHome() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        System.out.println("== TV home screen");
        try (Cursor channels = resolver.query(TvContract.Channels.CONTENT_URI, null, null, null, null)) {
            // A null cursor counts as no rows.
            while (channels != null && channels.moveToNext()) {
                long id = channels.getLong(channels.getColumnIndexOrThrow(TvContract.Channels._ID));
                // Counts each channel's preview programs, found by the channel's _ID.
                try (Cursor programs = resolver.query(TvContract.buildPreviewProgramsUriForChannel(id), null, null, null, null)) {
                    System.out.println("== TV channel " + channels.getString(channels.getColumnIndexOrThrow(TvContract.Channels.COLUMN_DISPLAY_NAME))
                            + ": " + (programs == null ? 0 : programs.getCount()) + " programs");
                }
            }
        }
        try (Cursor watchNext = resolver.query(TvContract.WatchNextPrograms.CONTENT_URI, null, null, null, null)) {
            while (watchNext != null && watchNext.moveToNext()) {
                System.out.println("== TV Watch Next: " + watchNext.getString(watchNext.getColumnIndexOrThrow(TvContract.WatchNextPrograms.COLUMN_TITLE)));
            }
        }
    }

    private void send(String step) {
        System.out.println("-> " + step);
        // With no activity left, steps are only printed.
        if (stack.isEmpty()) {
            return;
        }
        Activity activity = stack.peek().get();
        // getLatestDialog is the last dialog created; input goes to its window only while it is
        // still showing, otherwise to the activity's.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        if (step.startsWith("text=")) {
            View focus = root.findFocus();
            if (focus instanceof EditText) {
                // As typed on a keyboard: the text goes in at the cursor, which stays behind it.
                EditText field = (EditText) focus;
                // Inserted at selectionStart: with "ab" and the cursor after "a", text=x gives
                // "axb" with the cursor after the x.
                field.getText().insert(field.getSelectionStart(), step.substring(5));
            } else {
                System.out.println("   (no text field has the focus)");
            }
            return;
        }
        if (step.startsWith("uri=")) {
            // A link opened from outside the app (another app, the system search): as Android does, the activity
            // whose intent filter takes it starts. "uri=[ACTION ]URI", the action VIEW unless given.
            String[] link = step.substring(4).split(" ", 2);
            // The limit of 2 keeps any later spaces inside the URI: "uri=A U" gives action A on
            // URI U, while a single part is opened with ACTION_VIEW.
            Intent intent = link.length == 2 ? new Intent(link[0], Uri.parse(link[1])) : new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]));
            List<ResolveInfo> found = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                System.out.println("   (no activity takes this link)");
            } else {
                // The first matching activity is named in the intent, so settle, which needs a
                // component, starts it; NEW_TASK because it starts from the application.
                activity.getApplication().startActivity(intent.setClassName(activity, found.get(0).activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }
        if (step.equals("LAUNCH")) {
            // The user opens the app again from the TV's home screen: its launcher activity starts anew.
            activity.getApplication().startActivity(new Intent(launch).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        if (step.startsWith("broadcast=")) {
            // A system broadcast such as android.intent.action.SCREEN_ON, to the receivers the app registered.
            activity.getApplication().sendBroadcast(new Intent(step.substring(10)));
            return;
        }
        if (step.startsWith("suggest=")) {
            // What the system search asks the app's searchable (res/xml/searchable.xml) for the typed text.
            Uri uri = Uri.parse("content://" + LocalShowsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
            // The typed text is the single selection argument of the query.
            try (Cursor rows = activity.getContentResolver().query(uri, null, " ?", new String[] {step.substring(8)}, null)) {
                while (rows.moveToNext()) {
                    // Prints each suggestion's first text line and the data id its intent would
                    // carry.
                    System.out.println("   (suggestion: " + rows.getString(rows.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1))
                            + ", intent data id " + rows.getString(rows.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)) + ")");
                }
            }
            return;
        }
        if (step.startsWith("wait=")) {
            // Only moves the looper's clock on, with no real sleep and no started activities or
            // services; the settle after the step handles those.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(step.substring(5))));
            return;
        }
        // CENTER maps to DPAD_CENTER and the four arrows to DPAD_ keys; others such as BACK, MENU
        // or SEARCH are used as written, and an unknown name gives KEYCODE_UNKNOWN.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + (step.equals("CENTER") ? "DPAD_CENTER"
                : step.matches("UP|DOWN|LEFT|RIGHT") ? "DPAD_" + step : step));
        // As Android does with a key from the remote: to the view root of the window in front (the dialog's, else the
        // activity's), whose input stages give it to the focused view, or move the focus with a D-pad key no view used.
        if (!root.hasWindowFocus()) {
            // The window in front has the focus, as a dialog's has once it shows.
            ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(true);
        }
        // A press is a down then an up with the same times, and the looper is idled after each, so
        // work posted by the down runs before the up.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            root.getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, action, code, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void report() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("== no activity left");
            return;
        }
        Activity activity = stack.peek().get();
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        // Text is gathered depth-first in view order, the activity first, then a showing dialog
        // after a [dialog] marker.
        collect(decor, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        // The focus is looked up in the dialog's window while it shows, the same window send would
        // use.
        View focus = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView().findFocus() : decor.findFocus();
        System.out.println("== screen " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts)
                + "  (focus: " + describe(focus) + ")");
        File dir = new File("target/screens");
        dir.mkdirs();
        // A side below 1 pixel, e.g. before the first layout, becomes 1, since createBitmap
        // rejects zero.
        int w = Math.max(decor.getWidth(), 1);
        int h = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // %02d numbers the files in order, 00, 01 and so on; after 99 the number grows to three
        // digits.
        File file = new File(dir, String.format("%02d-%s.png", shot++, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static String describe(View view) {
        if (view == null) {
            return "none";
        }
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        // Views without an id (NO_ID is -1) print no # part.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        return view.getClass().getSimpleName() + id + (texts.isEmpty() ? "" : " " + String.join(" ", texts));
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone cuts off its whole subtree, so none of its descendants'
        // text is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses such as Button and EditText count as well; empty text is skipped.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
