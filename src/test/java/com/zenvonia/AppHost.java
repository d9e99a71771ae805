/*
 * Stands in for the Android system around the app under Robolectric, keeping every activity and
 * service it starts together with the controller that drives its lifecycle. A test builds one
 * host, which first ends the previous test's host and resets static state, then calls launch or
 * start and calls run to let time pass. run calls settle, which drains the intents the app queued
 * with the shadow application, starts them through start and startService, destroys finished
 * activities and hands their results back to the caller. The activities list keeps start order, so
 * its end is the top of the stack; front, running and end all read it backwards.
 */
package com.zenvonia;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.tools.DBCamStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone's system does for the app under Robolectric: launches the manifest's launcher
 * activity, runs the services and activities the app starts, lets time pass, and draws the screen.
 */
public class AppHost {
    /**
     * Every activity started, in start order, finished and destroyed ones included; nothing is
     * ever removed, so readers skip dead entries instead.
     */
    public final List<Activity> activities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /**
     * Only activities added by start have an entry here, and start and destroyFinished look their
     * controllers up in this map.
     */
    private final Map<Activity, ActivityController<?>> activityControllers = new HashMap<>();
    private final Map<Service, ServiceController<?>> serviceControllers = new HashMap<>();
    /**
     * Longest single idle in run: a 250 ms run idles 100, 100 and then 50 ms, settling after each
     * step.
     */
    private static final long STEP_MS = 100;
    /**
     * Start ids passed to startCommand, starting at 1 and rising across all services of this host.
     */
    private int startId = 1;
    /**
     * Intents the app started with a request code of 0 or more, noted by noteForResult and taken
     * out again when settle starts the same intent.
     */
    private final List<Intent> forResult = new ArrayList<>();
    private final Map<Activity, Activity> callers = new HashMap<>();     // started for a result: who asked
    private static AppHost last;        // the host of the test before, whose app ends when a new test starts

    /**
     * Ends the app of the test before (its activities, then its services), and clears the app's
     * singletons and the libraries' static state (FileProvider's roots, ButterKnife's click debounce),
     * which outlive a test inside one Robolectric sandbox.
     */
    public AppHost() {
        // The previous host's activities and services are ended while the singletons they use are
        // still set; the resets below only come afterwards.
        if (last != null)
            last.end();
        // Set before the resets, so the next host still ends this one even if a reset below
        // throws.
        last = this;
        // Each class named here must declare a static field called instance; a missing class or
        // field makes setStatic throw IllegalStateException and fails the test's setup.
        for (String name : new String[]{"com.zenvonia.p2pComm.CamManager", "com.zenvonia.p2pComm.tools.DBCamStore",
                "com.zenvonia.BaseESNApp.AppCustomize", "com.zenvonia.p2pComm.P2PCommSev",
                "com.zenvonia.p2pComm.AlarmManager"})
            setStatic(name, "instance", null);
        try {
            // Reads FileProvider's static sCache map by reflection and empties it, so the next
            // lookup builds its roots again for this test's application.
            Field cache = Class.forName("android.support.v4.content.FileProvider").getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A click in the previous test leaves this flag false until a posted reset runs; forcing
        // it to true lets this test's first click through.
        setStatic("butterknife.internal.DebouncingOnClickListener", "enabled", true);
    }

    /**
     * Pauses, stops and destroys the activities (the newest first) this host started that are still
     * alive, then destroys its services. Robolectric has reset the loopers since, so their windows
     * are left alone.
     */
    private void end() {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Newest first, so each activity is stopped before the one beneath it, in stack order.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            // Activities already destroyed by start or destroyFinished are skipped, so none gets
            // its callbacks twice; finishing but live ones are still ended.
            if (!activity.isDestroyed()) {
                instrumentation.callActivityOnPause(activity);
                instrumentation.callActivityOnStop(activity);
                instrumentation.callActivityOnDestroy(activity);
            }
        }
        // Every service is destroyed, including one that stopped itself, because none is ever
        // removed from the list.
        for (Service service : services)
            service.onDestroy();
    }

    /**
     * Sets a static field whatever its access modifier; any failed lookup or set becomes an
     * IllegalStateException.
     */
    private static void setStatic(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a camera in the app's database, as the add form does, and returns its row. */
    public BeanCam storeCamera(String name, String uid, String pwd) {
        BeanCam cam = new BeanCam();
        cam.setName(name);
        cam.setUID(uid);
        cam.setPwd(pwd);
        // saveCamera returns the new row's id, which is narrowed to int and written back so the
        // bean matches its stored row.
        cam.setID((int) DBCamStore.getInstance(RuntimeEnvironment.getApplication()).saveCamera(cam));
        return cam;
    }

    /**
     * Asks the package manager for the launcher intent of the app's own package and starts it like
     * any other intent; the manifest must declare a launcher activity, or the intent is null.
     */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /**
     * Starts the activity the intent names, as the system would: a running singleTask/singleInstance
     * activity (or a singleTop one in front) gets the intent as a new intent, and those above it finish.
     */
    public <T extends Activity> T start(Intent intent) {
        try {
            // The intent must name a component; its class is loaded by name and must extend
            // Activity, otherwise asSubclass throws ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            T running = (T) running(type, intent);
            if (running != null) {
                // Walks down from the newest activity to the reused one, finishing and destroying
                // each live activity above it; the loop ends at running, which running() only
                // returns from this list.
                for (int i = activities.size() - 1; activities.get(i) != running; i--) {
                    Activity above = activities.get(i);
                    if (!above.isFinishing() && !above.isDestroyed()) {
                        above.finish();
                        activityControllers.get(above).pause().stop().destroy();
                    }
                }
                // The reused activity is paused, given the intent through onNewIntent and resumed,
                // as the system does for a reused instance.
                activityControllers.get(running).pause().newIntent(intent).resume();
                return running;
            }
            // setup runs create, start, postCreate, resume and visible, so the new activity is
            // resumed and attached to a window before it is returned.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            @SuppressWarnings("unchecked")
            T activity = (T) controller.get();
            activities.add(activity);
            activityControllers.put(activity, controller);
            return activity;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running activity of this type that takes the intent as a new intent, or null. */
    private Activity running(Class<? extends Activity> type, Intent intent) throws PackageManager.NameNotFoundException {
        // launchMode is read from the manifest through the package manager; a component it does
        // not know throws NameNotFoundException.
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            // Activities of another class, or finishing or destroyed ones, never take an intent.
            if (activity.getClass() != type || activity.isFinishing() || activity.isDestroyed())
                continue;
            // singleTask and singleInstance reuse the newest live instance, wherever it sits in
            // the list.
            if (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)
                return activity;
            // singleTop, or the SINGLE_TOP flag, reuses an instance only while it is in front;
            // otherwise the search goes on and, finding none, start builds a new instance.
            if ((mode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
                    && activity == front())
                return activity;
        }
        return null;
    }

    /**
     * Runs what the app asked the system to start, and lets the given time pass on the main looper in
     * steps of STEP_MS, running what the app asks for after each.
     */
    public void run(Duration time) {
        // The first settle starts what the app queued before run was called, for example while
        // launch's activity was being set up.
        settle();
        for (long left = time.toMillis(); left > 0; left -= STEP_MS) {
            // The last step is shortened so the total idled equals the duration; a zero or
            // negative duration settles only once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP_MS, left)));
            settle();
        }
    }

    /** Starts what the app asked the system to start and ends the activities that finished, until none is left. */
    private void settle() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // At most ten rounds, because starting one component can queue another; a longer chain
        // stays queued for the next settle.
        for (int round = 0; round < 10; round++) {
            boolean started = false;
            Intent intent;
            // Services are started before the activities queued in the same round.
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
                started = true;
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                // An intent without a component, such as an implicit one, is taken off the queue
                // but not started.
                if (intent.getComponent() != null) {
                    // For-result intents are noted and the front activity is taken before start,
                    // because start puts the new activity in front.
                    noteForResult();
                    Activity caller = front();
                    Activity activity = start(intent);
                    // Only an intent started for a result, with an activity in front, gets a
                    // callers entry, which destroyFinished later uses to deliver the result.
                    if (forResult.remove(intent) && caller != null)
                        callers.put(activity, caller);
                }
                started = true;
            }
            started |= destroyFinished();
            // Idling the main looper runs what the started components posted, which may queue
            // further starts that the check below sees.
            shadowOf(Looper.getMainLooper()).idle();
            // Stops early once a round started and destroyed nothing and nothing more is queued.
            if (!started && shadowApp.peekNextStartedService() == null && shadowApp.peekNextStartedActivity() == null)
                break;
        }
    }

    /** Notes the intents started for a result (request code 0 and up). */
    private void noteForResult() {
        // The queue is read through the first activity's shadow; request codes below 0 are plain
        // starts and are dropped.
        if (activities.isEmpty())
            return;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activities.get(0)).getNextStartedActivityForResult()) != null)
            if (started.requestCode >= 0)
                forResult.add(started.intent);
    }

    /** Destroys the activities that finished; one started for a result hands it to the activity that asked. */
    private boolean destroyFinished() {
        boolean any = false;
        for (Activity activity : new ArrayList<>(activities)) {
            // Only activities that called finish and are not yet destroyed are handled, so each is
            // destroyed once.
            if (!activity.isFinishing() || activity.isDestroyed())
                continue;
            // The entry is removed whether or not a result is delivered; a destroyed caller gets
            // nothing, and the result is handed over before the finished activity is destroyed.
            Activity caller = callers.remove(activity);
            if (caller != null && !caller.isDestroyed())
                shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            activityControllers.get(activity).pause().stop().destroy();
            any = true;
        }
        return any;
    }

    /** A service already running only gets the start command again. */
    private void startService(Intent intent) {
        try {
            // The component's class must extend Service, otherwise asSubclass throws
            // ClassCastException.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            for (Service service : services) {
                // A service of the same class that has not called stopSelf is reused and gets the
                // new intent with the next start id; stopped ones stay in the list but are passed
                // over, so a new instance is built.
                if (service.getClass() == type && !shadowOf(service).isStoppedBySelf()) {
                    serviceControllers.get(service).withIntent(intent).startCommand(0, startId++);
                    return;
                }
            }
            // A new service is created and given its first start command with flags 0.
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, startId++);
            services.add(controller.get());
            serviceControllers.put(controller.get(), controller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity in front: the last one started that is not finishing. */
    public Activity front() {
        // Activities destroyed by this host were finished first, so checking isFinishing alone
        // also skips them; null when every activity is finishing or none was started.
        for (int i = activities.size() - 1; i >= 0; i--)
            if (!activities.get(i).isFinishing())
                return activities.get(i);
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        // The decor view must have been laid out, since a width or height of 0 makes createBitmap
        // throw.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
