// Stand-in for the Unity game that embeds the SDK: run under Robolectric, it starts the app as Android would, plays
// the device's part, and makes the game's calls on MainActivity, one a line from the file named by -Dcalls.
package com.unity3d.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Lines of the calls file: {@code METHOD ARGS...} calls that public method of the launcher activity (a String[] argument
 * is written p1,p2; an argument with spaces in "quotes"; the last argument takes the rest of the line);
 * {@code click TEXT} presses the view showing TEXT (or the drawable named TEXT) in the top window; {@code product SKU TYPE PRICE CURRENCY} lists a
 * product in the Play Store; {@code #} starts a comment. After each line the host waits until the app is quiet.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    /** Screens of other apps, answered as their user would: OK, with the answer the stand-in put in the Intent. */
    private static final List<String> STAND_IN_SCREENS = Arrays.asList(
            "com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
            "com.facebook.FacebookActivity",
            "com.android.vending.billing.PurchaseActivity");

    private static final long QUIET_MS = 1500;
    private static final long MAX_SETTLE_MS = Long.getLong("settle", 10) * 1000;

    /** An activity the host started, with who started it and how. */
    private static class Running {
        final ActivityController<? extends Activity> controller;
        final Running caller;
        final Intent request;
        final int requestCode;

        Running(ActivityController<? extends Activity> controller, Running caller, Intent request, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
            this.requestCode = requestCode;
        }
    }

    private final List<Running> stack = new ArrayList<Running>();
    private Application app;
    private Handler unityThread;
    private boolean exited;
    /** The threads that are not the app's. */
    private final List<Thread> hostThreads = new ArrayList<Thread>();

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("name a calls file: -Dcalls=stubs/calls/login.txt");
        }
        app = RuntimeEnvironment.getApplication();
        playDevice();
        HandlerThread thread = new HandlerThread("UnityMain");
        thread.start();
        unityThread = new Handler(thread.getLooper());
        hostThreads.addAll(Thread.getAllStackTraces().keySet());
        System.setSecurityManager(new ExitWatch());
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) {
                throw new IllegalStateException("the manifest names no launcher activity");
            }
            start(launch, null, -1);
            settle();
            for (String line : Files.readAllLines(Paths.get(calls))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || exited) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    perform(line);
                } catch (Exception e) {
                    onFailure(e);
                }
                settle();
            }
        } finally {
            System.setSecurityManager(null);
            thread.quit();
        }
    }

    /** The device: Play Store installed, with its billing service. */
    private void playDevice() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        InAppBillingService billing = Robolectric.setupService(InAppBillingService.class);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(store.packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(store.packageName, InAppBillingService.class.getName()), billing.onBind(bind));
    }

    private void perform(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("click")) {
            click(rest);
        } else if (words[0].equals("product")) {
            String[] p = rest.split("\\s+");
            InAppBillingService.addProduct(p[0], p[1], p[2], p[3]);
        } else if (words[0].equals("google")) {
            com.google.android.gms.auth.api.signin.a.addAccount(app, rest);
        } else {
            call(words[0], rest);
        }
    }

    /** Calls the launcher activity's public method on Unity's own thread, as Unity's AndroidJavaObject.Call does. */
    private void call(String name, String rest) throws Exception {
        final Activity target = stack.get(0).controller.get();
        Method method = null;
        List<String> args = null;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                List<String> a = split(rest, m.getParameterCount());
                if (a != null) {
                    method = m;
                    args = a;
                }
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(name + " with these arguments");
        }
        final Method chosen = method;
        final Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(args.get(i), chosen.getParameterTypes()[i]);
        }
        FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return chosen.invoke(target, values);
            }
        });
        unityThread.post(task);
        while (!task.isDone()) {
            // the call may wait for the main thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Object result = task.get();
        if (chosen.getReturnType() != void.class) {
            System.out.println("< " + result);
        }
    }

    /** The words of rest for count parameters, or null when they don't fit; the last one takes the rest. */
    private static List<String> split(String rest, int count) {
        List<String> words = new ArrayList<String>();
        String s = rest.trim();
        while (!s.isEmpty() && words.size() < count - 1) {
            int end;
            if (s.startsWith("\"")) {
                end = s.indexOf('"', 1);
                if (end < 0) {
                    return null;
                }
                words.add(s.substring(1, end));
                end++;
            } else {
                end = s.indexOf(' ');
                end = end < 0 ? s.length() : end;
                words.add(s.substring(0, end));
            }
            s = s.substring(end).trim();
        }
        if (count > 0 && !s.isEmpty()) {
            words.add(s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s);
        }
        return words.size() == count ? words : null;
    }

    private static Object convert(String word, Class<?> type) {
        if (type == String.class) {
            return word.equals("null") ? null : word;
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(word);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(word);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(word);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(word);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(word);
        } else if (type == String[].class) {
            return word.isEmpty() ? new String[0] : word.split(",");
        }
        throw new IllegalArgumentException("no argument of type " + type.getName());
    }

    /** Presses the view showing text in the top window that has one, as a user would. */
    private void click(String text) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            if (view != null) {
                while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                return;
            }
        }
        List<String> shown = new ArrayList<String>();
        texts(windows.get(windows.size() - 1), shown);
        throw new IllegalStateException("no view shows \"" + text + "\"; the top window shows " + shown);
    }

    private static void texts(View view, List<String> shown) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            shown.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    /** The name of the drawable a view shows as its background, so that a button with no word can be pressed by it. */
    private static String art(View view) {
        if (view.getBackground() == null) {
            return null;
        }
        int id = shadowOf(view.getBackground()).getCreatedFromResId();
        return id <= 0 ? null : view.getResources().getResourceEntryName(id);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            return view;
        }
        if (text.equalsIgnoreCase(String.valueOf(view.getContentDescription())) || text.equalsIgnoreCase(art(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Lets the app run until it is quiet: device time passes as real time, the main thread runs what is due, the
     * activities the app starts are started and the stand-in screens answered; quiet means nothing of this, no
     * running thread of the app's and no message to the game for QUIET_MS (at most MAX_SETTLE_MS in all).
     */
    private void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long last = start;
        long quietSince = start;
        int sent = UnityPlayer.messages.size();
        while (!exited) {
            long now = System.currentTimeMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
            last = now;
            boolean busy = false;
            try {
                if (!main.isIdle()) {
                    main.idle();
                    busy = true;
                }
                busy |= manageActivities();
            } catch (Exception e) {
                onFailure(e);
                busy = true;
            }
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // the app's background work (an HTTP request waiting for its answer is RUNNABLE too)
                busy |= t.getState() == Thread.State.RUNNABLE && !hostThreads.contains(t);
            }
            if (UnityPlayer.messages.size() != sent) {
                sent = UnityPlayer.messages.size();
                busy = true;
            }
            if (busy) {
                quietSince = now;
            } else if (now - quietSince >= QUIET_MS || now - start >= MAX_SETTLE_MS) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Starts what the app asked to start, answers the stand-in screens, returns finished activities' results. */
    private boolean manageActivities() throws Exception {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            busy = true;
            Running caller = top();
            int requestCode = -1;
            ShadowActivity shadow = shadowOf(caller.controller.get());
            ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent == intent) {
                requestCode = shadow.getNextStartedActivityForResult().requestCode;
            }
            ComponentName component = intent.getComponent();
            if (component != null && STAND_IN_SCREENS.contains(component.getClassName())) {
                answer(caller, intent, requestCode);
            } else {
                start(intent, caller, requestCode);
            }
        }
        for (int i = stack.size() - 1; i > 0; i--) {
            Running running = stack.get(i);
            if (running.controller.get().isFinishing()) {
                busy = true;
                stack.remove(i);
                ShadowActivity finished = shadowOf(running.controller.get());
                running.controller.pause().stop().destroy();
                if (running.requestCode >= 0 && running.caller != null) {
                    shadowOf(running.caller.controller.get()).receiveResult(running.request,
                            finished.getResultCode(), finished.getResultIntent());
                }
                if (running.caller != null && running.caller == top()) {
                    running.caller.controller.resume();
                }
            }
        }
        return busy;
    }

    private Running top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void start(Intent intent, Running caller, int requestCode) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(app.getPackageManager());
        }
        Class<?> type = null;
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            type = Class.forName(component.getClassName());
        }
        if (type == null || !Activity.class.isAssignableFrom(type)) {
            System.out.println("(started, not an activity of this app: " + intent + ")");
            return;
        }
        if (caller != null) {
            caller.controller.pause();
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type.asSubclass(Activity.class), intent);
        stack.add(new Running(controller, caller, intent, requestCode));
        controller.setup();
    }

    /** The stand-in screen's user answers OK; what the screen returns is in the Intent it was opened with. */
    private void answer(Running caller, Intent screen, int requestCode) throws Exception {
        Activity activity = caller.controller.get();
        caller.controller.pause();
        if (requestCode >= 0) {
            shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent(screen));
        } else {
            // opened through startIntentSenderForResult: the request code is the sender's
            ShadowActivity.IntentSenderRequest sender = shadowOf(activity).getLastIntentSenderRequest();
            if (sender != null) {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, sender.requestCode, Activity.RESULT_OK, new Intent(screen));
            }
        }
        caller.controller.resume();
    }

    private void onFailure(Exception e) {
        Throwable cause = e;
        while ((cause instanceof InvocationTargetException || cause instanceof java.util.concurrent.ExecutionException
                || cause instanceof RuntimeException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof ExitRequest) {
            exited = true;
            System.out.println("(" + cause.getMessage() + ": the app's process ends)");
        } else {
            System.out.println("! " + cause);
        }
    }

    private static class ExitRequest extends SecurityException {
        ExitRequest(int status) {
            super("System.exit(" + status + ")");
        }
    }

    /** Turns the app's System.exit into an ExitRequest, so the host outlives the app's process. */
    private static class ExitWatch extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new ExitRequest(status);
        }
    }
}
