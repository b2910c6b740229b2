package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;

import com.solrodex.game.android.cndef.GCMIntentService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.PlatformServer;
import standin.StoreService;

/**
 * Android's part of a device, for the start and the tests: storage, the storage permission and a
 * store service as a device has them; starts each activity that the app starts, hands results
 * back to the activity that asked, and runs the main looper with the app's delays.
 */
public class Host {
    private static PlatformServer server;

    public final Application app;
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public Host(boolean grantStorage) {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (grantStorage) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        StoreService.reset();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = StoreService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StoreService.class.getName()),
                Robolectric.setupService(StoreService.class).onBind(bind));
    }

    /** The platform server stand-in on the port that the GS_URL setting names, one for the whole run. */
    public static synchronized PlatformServer server() throws Exception {
        if (server == null) {
            Application app = RuntimeEnvironment.getApplication();
            String gsUrl = app.getString(app.getResources().getIdentifier("GS_URL", "string", app.getPackageName()));
            server = new PlatformServer(new java.net.URL(gsUrl).getPort());
            server.start();
        }
        return server;
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty() && !top().isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper for the given time in steps of 50 ms, with real pauses for the app's
     * background threads, starting each activity the app starts and ending each that finishes.
     */
    public Activity run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
            step();
        }
        return top();
    }

    /** Runs until the condition holds, at most ten seconds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            run(50);
            sleep(15);
        }
        return condition.getAsBoolean();
    }

    private void step() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                Activity started = start(next.intent);
                if (next.requestCode >= 0) {
                    results.add(new Object[] {started, a, next.requestCode});
                }
                return;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                Activity done = c.get();
                for (Object[] r : results) {
                    if (r[0] == done) {
                        ShadowActivity s = shadowOf(done);
                        deliverResult((Activity) r[1], (Integer) r[2], s.getResultCode(), s.getResultIntent());
                    }
                }
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) {
                    c.pause().stop();
                }
                c.destroy();
                if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                return;
            }
        }
    }

    private final List<Object[]> results = new ArrayList<>();

    /** Hands an activity result to the activity that asked for it. */
    public static void deliverResult(Activity caller, int requestCode, int resultCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(Activity.class, caller, "onActivityResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, data));
    }

    /** Hands an intent to the app's push service as the push service delivers it. */
    public static void push(Intent intent) {
        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, intent).create().get();
        ReflectionHelpers.callInstanceMethod(com.solrodex.sgp.gcm.GCMIntentService.class, service, "onHandleIntent",
                ClassParameter.from(Intent.class, intent));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
