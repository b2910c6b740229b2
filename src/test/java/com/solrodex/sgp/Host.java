/*
 * Simulates the Android side of a device for Robolectric tests. The constructor prepares mounted
 * storage, an optional write permission, a bindable store billing service and long media. After
 * that, run and runUntil drive the app. run advances the main looper in 50 ms slices and calls
 * step after each slice. step starts queued services, pushes one activity the app started, notes a
 * new buy-screen request, or pops one finishing activity and hands its result to the caller
 * recorded in results. The stack list is the only record of live screens, and its last entry is
 * the top one. Browser feeds page events back through the main looper.
 */
package com.solrodex.sgp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrodex.game.android.cndef.GCMIntentService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.PlatformServer;
import standin.StoreService;

/**
 * Android's part of a device, for the start and the tests: storage, the storage permission, media
 * and a store service as a device has them; starts each activity and each of the app's own
 * services that the app starts, hands results back to the activity that asked, shows the store's
 * buy screen, loads the app's web pages (Browser), runs the main looper with the app's delays,
 * and ends the app when its process is killed.
 */
public class Host {
    /**
     * Shared by every Host and every test class in the run; server() creates it lazily under the
     * class lock.
     */
    private static PlatformServer server;
    /** Each script that the app has run on a page, in order. */
    static final List<String> scripts = new ArrayList<>();

    /**
     * The current test's application; each test gets a new one, which Browser.alive compares
     * against.
     */
    public final Application app;
    /**
     * Controllers of the live activities, oldest first, so the last entry is the resumed top
     * screen; start pushes entries, and step and end remove them.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Running service controllers keyed by class name, so a repeat start of a service reuses its
     * created instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The store's buy screen that the app opened and that has not answered yet, or null. */
    public ShadowActivity.IntentSenderRequest buyScreen;
    /**
     * The activity that issued buyScreen; answerBuyScreen sends the result to it.
     */
    private Activity buyer;
    /**
     * Requests already taken as buy screens: the shadow keeps returning its last request on later
     * steps, and without this set an answered screen would open again.
     */
    private final Set<ShadowActivity.IntentSenderRequest> seenSenders = new HashSet<>();

    /**
     * With grantStorage false, the write permission stays ungranted, so a test can follow the
     * app's path for a missing permission.
     */
    public Host(boolean grantStorage) {
        app = RuntimeEnvironment.getApplication();
        // Storage reports mounted whether or not the permission is granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (grantStorage) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Clears store state left by an earlier test before a new StoreService is bound.
        StoreService.reset();
        // The app binds billing with this action and package. The ResolveInfo makes the package
        // manager list the service as present.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = StoreService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // A bindService call with an equal intent gets this component and the binder of a freshly
        // set-up StoreService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StoreService.class.getName()),
                Robolectric.setupService(StoreService.class).onBind(bind));
        // the device's media, each ten minutes long: Robolectric's player doubles its pending
        // events at each turn of a looping track, so a short BGM would soon stall the main looper
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(600_000, 0));
        // scripts is static, so each new Host empties what the previous test's pages recorded.
        scripts.clear();
    }

    /** The test is over: the app's screens end, and the app's timers with them. */
    public void end() {
        // Destroys from the top down, and only the top, which is the resumed screen, is paused and
        // stopped first. The loop stops once the process was killed, because a killed app takes no
        // more callbacks.
        for (int i = stack.size() - 1; i >= 0 && !ended(); i--) {
            if (i == stack.size() - 1) {
                stack.get(i).pause().stop();
            }
            stack.get(i).destroy();
        }
        // Cleared even when the loop stopped early, so no controller is carried into the next
        // test.
        stack.clear();
    }

    /** Whether the app's process was killed: it then gets no more callbacks. */
    public static boolean ended() {
        return ShadowProcess.wasKilled(Process.myPid());
    }

    /** The platform server stand-in on the port that the GS_URL setting names, one for the whole run. */
    public static synchronized PlatformServer server() throws Exception {
        // Built once; later tests reuse the running server and its port.
        if (server == null) {
            Application app = RuntimeEnvironment.getApplication();
            // GS_URL is looked up by name at run time, and it must name an explicit port, since
            // URL.getPort gives -1 without one. For example, a GS_URL with port 8080 starts the
            // server on 8080.
            String gsUrl = app.getString(app.getResources().getIdentifier("GS_URL", "string", app.getPackageName()));
            server = new PlatformServer(new java.net.URL(gsUrl).getPort());
            server.start();
        }
        return server;
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() {
        // Returns the activity after setup, as start does.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The current top is paused and stopped before the new screen starts. A finishing top
            // is left for step to remove.
            if (!stack.isEmpty() && !top().isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            // setup runs the lifecycle through resume, so the returned activity is already
            // resumed.
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        // null when no activity is live, for example after a killed process made run clear the
        // stack.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper for the given time in steps of 50 ms, with real pauses for the app's
     * background threads, starting each activity the app starts and ending each that finishes.
     */
    public Activity run(long millis) {
        // Each slice moves the looper clock 50 ms, then sleeps 10 ms of real time so background
        // threads can post back, then lets step react. For millis 120, slices run at t=0, 50 and
        // 100, which gives 150 ms of looper time.
        for (long t = 0; t < millis && !ended(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
            step();
        }
        // A killed process gets no more lifecycle calls, so the controllers are dropped without
        // being destroyed.
        if (ended()) {
            stack.clear();
        }
        return top();
    }

    /** Runs until the condition holds, at most ten seconds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition) {
        // 400 rounds of 50 ms of looper time make the ten seconds. Each round also sleeps at least
        // 25 ms of real time: 10 ms in run and 15 ms here.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            run(50);
            sleep(15);
        }
        // Checked once more, so the answer reflects the last round.
        return condition.getAsBoolean();
    }

    /**
     * Makes at most one screen change per call, either one push or one pop, then returns; further
     * changes wait for later slices.
     */
    private void step() {
        if (ended()) {
            return;
        }
        // Services come first, so a service started in this slice is running before any screen
        // change.
        startServices();
        // The top is read before any start, so a result goes back to the activity that asked for
        // it, not to the new one.
        Activity caller = top();
        // Takes the next queued activity start from the instrumentation's shadow, read by
        // reflection.
        ShadowActivity.IntentForResult next = ReflectionHelpers.callInstanceMethod(
                Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), "getNextStartedActivityForResult");
        // Starts without a component are dropped here and never become screens.
        if (next != null && next.intent.getComponent() != null) {
            Activity started = start(next.intent);
            // A request code below zero is a plain startActivity, which owes no result. Otherwise
            // the started activity, the caller and the code are recorded for the moment the
            // started activity finishes.
            if (next.requestCode >= 0 && caller != null) {
                results.add(new Object[] {started, caller, next.requestCode});
            }
            return;
        }
        ShadowActivity.IntentSenderRequest sender = caller == null ? null : shadowOf(caller).getLastIntentSenderRequest();
        // Set.add is false for a request already seen, so each buy screen opens once.
        if (sender != null && seenSenders.add(sender)) {
            buyScreen = sender;
            buyer = caller;
        }
        // Scans from the top down and handles only the first finishing activity it meets.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                Activity done = c.get();
                // Every recorded request that this activity answers gets the code and intent it
                // passed to setResult.
                for (Object[] r : results) {
                    if (r[0] == done) {
                        ShadowActivity s = shadowOf(done);
                        deliverResult((Activity) r[1], (Integer) r[2], s.getResultCode(), s.getResultIntent());
                    }
                }
                // Only the top was resumed, so only it needs pause and stop before destroy.
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) {
                    c.pause().stop();
                }
                c.destroy();
                // The screen below comes back only when the top was popped and it is not itself
                // finishing; a finishing one is popped on a later step.
                if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                return;
            }
        }
    }

    /**
     * Each entry is {started activity, caller, request code}.
     */
    private final List<Object[]> results = new ArrayList<>();

    /** Starts each of the app's own services that the app starts, and ends each that it stops. */
    @SuppressWarnings("unchecked")
    private void startServices() {
        // Drains every service start queued since the last step.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName name = intent.getComponent();
            if (name == null || !name.getPackageName().equals(app.getPackageName())) {
                continue; // another app's service: not on this device
            }
            // One controller per class, as Android keeps one instance per service.
            ServiceController<? extends Service> service = services.get(name.getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name.getClassName(), service);
            }
            // flags are 0, and the start id is the number of running services, so the first
            // service's first start gets id 1.
            service.withIntent(intent).startCommand(0, services.size());
        }
        // Stops are matched by class name; a stop for a service not started here finds nothing and
        // is ignored.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /** The store's buy screen answers the app that opened it. */
    public void answerBuyScreen(int resultCode, Intent data) {
        // Needs an open buy screen, with buyScreen and buyer taken from step. Clearing buyScreen
        // lets back reach dialogs and screens again.
        deliverResult(buyer, buyScreen.requestCode, resultCode, data);
        buyScreen = null;
    }

    /**
     * The back key: on the store's buy screen the user backs out of it (the store's code 1, user
     * canceled); a dialog that shows gets it before its screen.
     */
    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A pending buy screen takes the key before any showing dialog.
        if (buyScreen != null) {
            answerBuyScreen(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        } else if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            // A down event then an up event, as a real back press sends both.
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Hands an activity result to the activity that asked for it. */
    public static void deliverResult(Activity caller, int requestCode, int resultCode, Intent data) {
        // Calls the protected onActivityResult directly by reflection, so it runs at once on the
        // calling thread and not through the looper.
        ReflectionHelpers.callInstanceMethod(Activity.class, caller, "onActivityResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, data));
    }

    /** Hands an intent to the app's push service as the push service delivers it. */
    public static void push(Intent intent) {
        // Each push builds and creates a new service, then calls onHandleIntent directly, so the
        // work runs synchronously on the test thread.
        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, intent).create().get();
        ReflectionHelpers.callInstanceMethod(com.solrodex.sgp.gcm.GCMIntentService.class, service, "onHandleIntent",
                ClassParameter.from(Intent.class, intent));
    }

    /**
     * The device's web engine: each page that the app's web view loads or reloads gets
     * onPageStarted, is fetched with the app's headers, then gets onPageFinished, or onReceivedError
     * for the main frame when it cannot be fetched. Each script sent to a page is kept in scripts.
     */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        @Override
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // The superclass records the URL and headers first, which reload reads back later.
            super.loadUrl(url, headers);
            if (url.startsWith("javascript:")) {
                // A javascript: URL is a script, not a page, and never reaches the network;
                // "javascript:f()" is kept as "f()".
                scripts.add(url.substring("javascript:".length()));
            } else {
                open(url, headers);
            }
        }

        @Override
        @Implementation
        protected void reload() {
            super.reload();
            // With nothing loaded yet, there is no page to fetch again.
            if (getLastLoadedUrl() != null) {
                open(getLastLoadedUrl(), getLastAdditionalHttpHeaders());
            }
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // Only the script is kept; the callback is left to the superclass.
            scripts.add(script);
        }

        /** Whether the page's events still have an app to go to (each test runs a new application). */
        private boolean alive() {
            // A view from an earlier test can still get a late fetch result; comparing its
            // application with the current one drops such events.
            return getWebViewClient() != null && !wasDestroyCalled() && !ended()
                    && realView.getContext().getApplicationContext() == RuntimeEnvironment.getApplication();
        }

        /**
         * onPageStarted, then the page is fetched; a page that comes within a second ends in the
         * same step (so no test leaves one half loaded), a slower one when it comes or fails.
         */
        private void open(String url, Map<String, String> headers) {
            WebView view = (WebView) realView;
            Handler main = new Handler(Looper.getMainLooper());
            // Posted, so onPageStarted arrives on a later looper turn and never inside the app's
            // own loadUrl call.
            main.post(() -> {
                if (!alive()) {
                    return;
                }
                getWebViewClient().onPageStarted(view, url, null);
                CompletableFuture<String> page = new CompletableFuture<>();
                // A daemon thread, so a hung connection cannot keep the JVM running; the main
                // thread waits at most one second.
                Thread fetch = new Thread(() -> page.complete(fetch(url, headers)));
                fetch.setDaemon(true);
                fetch.start();
                try {
                    // A page fetched within the second finishes in the same posted task, so one
                    // looper slice sees both start and finish.
                    finish(view, url, page.get(1, TimeUnit.SECONDS));
                } catch (TimeoutException e) {
                    // On timeout, the finish is posted back to the main looper when the fetch
                    // ends, so it arrives in a later slice. A null value means success.
                    page.thenAccept(failure -> main.post(() -> finish(view, url, failure)));
                } catch (InterruptedException | ExecutionException e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        /** Fetches a page with the app's headers: null when it came, else what went wrong. */
        private static String fetch(String url, Map<String, String> headers) {
            // URLs that do not begin with http, such as file: pages, count as loaded without a
            // fetch.
            if (!url.startsWith("http")) {
                return null;
            }
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // An unreachable server fails within ten seconds, and a stalled read within
                // thirty.
                c.setConnectTimeout(10000);
                c.setReadTimeout(30000);
                if (headers != null) {
                    headers.forEach(c::setRequestProperty);
                }
                // Only reaching the server matters: any status, 404 or 500 included, counts as
                // loaded, and the body is never read.
                c.getResponseCode();
                c.disconnect();
                return null;
            } catch (IOException e) {
                // The exception's class and message become the error description.
                return String.valueOf(e);
            }
        }

        private void finish(WebView view, String url, String failure) {
            // Runs on the main looper and drops the event once the page's app is gone.
            if (!alive()) {
                return;
            } else if (failure == null) {
                getWebViewClient().onPageFinished(view, url);
            } else {
                // Every failure is reported as a main-frame connect error.
                getWebViewClient().onReceivedError(view, request(url), error(failure));
            }
        }

        private static WebResourceRequest request(String url) {
            // The fewest fields the error callback needs: the URL, main frame, GET, and no
            // headers.
            return new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return null; }
            };
        }

        private static WebResourceError error(String description) {
            return new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                public CharSequence getDescription() { return description; }
            };
        }
    }

    /**
     * A real-time pause for background threads; an interrupt is restored, not thrown, so callers
     * carry on.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
