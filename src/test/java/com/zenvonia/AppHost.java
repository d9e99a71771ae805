package com.zenvonia;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone's system does for the app under Robolectric: launches the manifest's launcher
 * activity, runs the services and activities the app starts, lets time pass, and draws the screen.
 */
public class AppHost {
    public final List<Activity> activities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();

    /** Clears the app's singletons, which outlive a test inside one Robolectric sandbox. */
    public AppHost() {
        for (String name : new String[]{"com.zenvonia.p2pComm.CamManager", "com.zenvonia.p2pComm.tools.DBCamStore",
                "com.zenvonia.BaseESNApp.AppCustomize", "com.zenvonia.p2pComm.P2PCommSev"}) {
            try {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts the activity the intent names, as the system would. */
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
            activities.add(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the app asked the system to start, then lets the given time pass on the main looper. */
    public void run(Duration time) {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 10; round++) {
            boolean started = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
                started = true;
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                if (intent.getComponent() != null)
                    start(intent);
                started = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!started)
                break;
        }
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity in front: the last one started that is not finishing. */
    public Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--)
            if (!activities.get(i).isFinishing())
                return activities.get(i);
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
