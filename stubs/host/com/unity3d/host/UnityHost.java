// Stand-in for the Unity game that embeds the SDK: run under Robolectric, it starts the app as Android would, plays
// the device's part, and makes the game's calls on MainActivity, one a line from the file named by -Dcalls.
package com.unity3d.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Lines of the calls file: {@code METHOD ARGS...} calls that public method of the launcher activity (a String[] argument
 * is written p1,p2; an argument with spaces in "quotes"; the last argument takes the rest of the line);
 * {@code click TEXT} presses the view showing TEXT (or the drawable named TEXT, or the view with id N for {@code #N}, or a wordless view
 * by its kind and place, {@code picture 2}) in the top window; {@code swipe left|right|up|down [TEXT]} drags a finger across it;
 * {@code type FIELD WORDS} types WORDS into the field with the hint FIELD, or else the one nearest the text FIELD; {@code camera TEXT}
 * makes the scanner read TEXT; {@code open CLASS} starts that activity of the app; {@code product SKU TYPE PRICE CURRENCY} lists a
 * product in the Play Store; {@code #} starts a comment. Lines are read as they are reached (the file may be a pipe); after each
 * line the host waits until the app is quiet.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    /** Screens of other apps, answered as their user would: OK, with the answer the stand-in put in the Intent. */
    private static final List<String> STAND_IN_SCREENS = Arrays.asList(
            "com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
            "com.facebook.FacebookActivity",
            "com.android.vending.billing.PurchaseActivity");

    private static final String SCAN = "com.google.zxing.client.android.SCAN";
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
    /** What the device's camera sees (null: nothing), and the picture its gallery holds. */
    private String camera;
    private Uri picture;
    /** When the device's clock was last brought up to real time: it runs on while the host waits for a line. */
    private long clock = System.currentTimeMillis();
    /** The threads that are not the app's. */
    private final List<Thread> hostThreads = new ArrayList<Thread>();

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("name a calls file: -Dcalls=stubs/calls/login.txt");
        }
        app = RuntimeEnvironment.getApplication();
        // a view's animation moves as the screen is drawn (see draw), and ends with the view told, as on a device
        ShadowView.setUseRealViewAnimations(true);
        // the device's clock reads the real date and time, for Android's own views as for the app
        ShadowSystemClock.advanceBy(Duration.ofMillis(clock - ShadowSystem.currentTimeMillis()));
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
            BufferedReader in = Files.newBufferedReader(Paths.get(calls));
            for (String line; (line = in.readLine()) != null; ) {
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

    /** The device: Play Store installed, with its billing service; camera and pictures allowed; a picture in the gallery. */
    private void playDevice() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        InAppBillingService billing = Robolectric.setupService(InAppBillingService.class);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(store.packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(store.packageName, InAppBillingService.class.getName()), billing.onBind(bind));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picture.png");
        picture = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor row = app.getContentResolver().query(picture, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(70, 130, 180));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void perform(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("click")) {
            click(rest);
        } else if (words[0].equals("swipe")) {
            String[] way = rest.split("\\s+", 2);
            swipe(way[0], way.length > 1 ? way[1] : "");
        } else if (words[0].equals("type")) {
            List<String> field = split(rest, 2);
            type(field.get(0), field.get(1));
        } else if (words[0].equals("camera")) {
            camera = rest;
        } else if (words[0].equals("open")) {
            stack.get(0).controller.get().startActivity(new Intent().setClassName(app, rest));
        } else if (words[0].equals("product")) {
            String[] p = rest.split("\\s+");
            InAppBillingService.addProduct(p[0], p[1], p[2], p[3]);
        } else if (words[0].equals("google")) {
            GoogleSignIn.addAccount(app, rest);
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

    /** Presses the view showing text in the top window that has one, as a user would: a click, or a touch where no click is taken. */
    private void click(String text) {
        View view = target(text);
        View pressed = view;
        while (!pressed.hasOnClickListeners() && pressed.getParent() instanceof View) {
            pressed = (View) pressed.getParent();
        }
        if (pressed.hasOnClickListeners()) {
            pressed.performClick();
        } else {
            // a finger on the view's middle: the window gives the touch to whichever view there takes it
            drag(view, 0, 0);
        }
    }

    /** A finger dragged across the middle of view (the top window's content if none is named), toward direction. */
    private void swipe(String direction, String name) {
        View view = target(name);
        if (name.isEmpty()) {
            View content = view.findViewById(android.R.id.content);
            view = content != null ? content : view;
        }
        List<String> directions = Arrays.asList("left", "right", "up", "down");
        int way = directions.indexOf(direction);
        if (way < 0) {
            throw new IllegalArgumentException("swipe " + directions + ", not " + direction);
        }
        drag(view, new float[] {-0.5f, 0.5f, 0, 0}[way], new float[] {0, 0, -0.5f, 0.5f}[way]);
    }

    /** A finger's touch down on the middle of view less half the move, moved by dx, dy of its size in steps, then lifted. */
    private static void drag(View view, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * (1 - dx) / 2f;
        float y = at[1] + view.getHeight() * (1 - dy) / 2f;
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = dx == 0 && dy == 0 ? 0 : 10;
        for (int i = 1; i <= steps; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE,
                    x + dx * view.getWidth() * i / steps, y + dy * view.getHeight() * i / steps, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + steps * 20 + 100, MotionEvent.ACTION_UP,
                x + dx * view.getWidth(), y + dy * view.getHeight(), 0));
    }

    /**
     * The view showing text in the top window that has one, or else the top window's wordless view of that name (the top window
     * itself for no text); if there is none, what the top window shows: its words, its wordless views' names and its web pages.
     */
    private static View target(String text) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View top = windows.get(windows.size() - 1);
        if (text.isEmpty()) {
            return top;
        }
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            if (view != null) {
                return view;
            }
        }
        Map<String, View> wordless = wordless(top);
        if (wordless.containsKey(text)) {
            return wordless.get(text);
        }
        List<String> shown = new ArrayList<String>();
        texts(top, shown);
        for (View view : views(top, new ArrayList<View>())) {
            if (view instanceof WebView) {
                shown.add("web " + shadowOf((WebView) view).getLastLoadedUrl());
            }
        }
        throw new IllegalStateException("no view shows \"" + text + "\"; the top window shows " + shown + " and, with no word, "
                + wordless.keySet());
    }

    /**
     * The pressable views of window that show no word, by their names: their id (#N), their drawable's name, or else, for
     * those on the screen, their kind and place among them (picture 1, picture 2, ...).
     */
    private static Map<String, View> wordless(View window) {
        Map<String, View> named = new LinkedHashMap<String, View>();
        Map<String, Integer> kinds = new HashMap<String, Integer>();
        for (View view : views(window, new ArrayList<View>())) {
            List<String> words = new ArrayList<String>();
            texts(view, words);
            if (!view.isClickable() || !words.isEmpty()) {
                continue;
            }
            String name = view.getId() != View.NO_ID ? "#" + view.getId() : art(view);
            if (name == null && view.hasOnClickListeners() && view.getGlobalVisibleRect(new Rect())) {
                String kind = view instanceof ImageView ? "picture" : view.getClass().getSimpleName().toLowerCase();
                kinds.put(kind, kinds.containsKey(kind) ? kinds.get(kind) + 1 : 1);
                name = kind + " " + kinds.get(kind);
            }
            if (name != null && !named.containsKey(name)) {
                named.put(name, view);
            }
        }
        return named;
    }

    /** Types words into the field of the top window that has the hint name, or else the field nearest to the text name. */
    private void type(String name, String words) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            List<View> views = views(windows.get(i), new ArrayList<View>());
            View label = null;
            for (View view : views) {
                if (view instanceof EditText && name.equalsIgnoreCase(String.valueOf(((EditText) view).getHint()))) {
                    ((EditText) view).setText(words);
                    return;
                } else if (label == null && !(view instanceof EditText) && find(view, name) == view) {
                    label = view;
                }
            }
            EditText field = null;
            for (View view : views) {
                if (label != null && view instanceof EditText && (field == null || distance(label, view) < distance(label, field))) {
                    field = (EditText) view;
                }
            }
            if (field != null) {
                field.setText(words);
                return;
            }
        }
        throw new IllegalStateException("no field has the hint \"" + name + "\" or a text \"" + name + "\" beside it");
    }

    /** How far apart the middles of two views are on the screen. */
    private static int distance(View a, View b) {
        int[] p = new int[2];
        int[] q = new int[2];
        a.getLocationOnScreen(p);
        b.getLocationOnScreen(q);
        return Math.abs(p[0] + a.getWidth() / 2 - q[0] - b.getWidth() / 2) + Math.abs(p[1] + a.getHeight() / 2 - q[1] - b.getHeight() / 2);
    }

    /** The shown views under view, in the order they are drawn. */
    private static List<View> views(View view, List<View> all) {
        if (view.getVisibility() == View.VISIBLE) {
            all.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), all);
            }
        }
        return all;
    }

    private static void texts(View view, List<String> shown) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            // an empty field shows its hint
            CharSequence text = ((TextView) view).length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                shown.add(text.toString());
            }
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
        if (text.equalsIgnoreCase(String.valueOf(view.getContentDescription())) || text.equalsIgnoreCase(art(view))
                || text.equals("#" + view.getId())) {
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
        long quietSince = start;
        int sent = UnityPlayer.messages.size();
        while (!exited) {
            long now = System.currentTimeMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis(now - clock));
            clock = now;
            boolean busy = false;
            try {
                if (!main.isIdle()) {
                    // a timer's tick is the app waiting, as a sleeping thread is
                    Message next = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
                    busy = next.getTarget() == null || !next.getTarget().getClass().getName().startsWith(CountDownTimer.class.getName());
                    main.idle();
                }
                busy |= manageActivities();
                draw();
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
            }
            if (now - quietSince >= QUIET_MS || now - start >= MAX_SETTLE_MS) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** The screen redraws what the app changed, as a device's display does, which moves on what scrolls (a pager turning a page). */
    private static void draw() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
                // the frame's time, by which animations move
                ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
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
                answer(caller, intent, requestCode, Activity.RESULT_OK, new Intent(intent));
            } else if (SCAN.equals(intent.getAction())) {
                // zxing's scanner returns what the camera read, with its format
                answer(caller, intent, requestCode, camera == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        new Intent(SCAN).putExtra("SCAN_RESULT", camera).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
            } else if (Intent.ACTION_PICK.equals(intent.getAction()) && String.valueOf(intent.getType()).startsWith("image/")) {
                // The pick always returns the single picture that playDevice placed in the
                // gallery, with no choice. The device's picker lets the user choose among the
                // images.
                answer(caller, intent, requestCode, Activity.RESULT_OK, new Intent().setData(picture));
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

    /** The screen of another app answers at once, as its user would. */
    private void answer(Running caller, Intent screen, int requestCode, int resultCode, Intent result) throws Exception {
        Activity activity = caller.controller.get();
        caller.controller.pause();
        if (requestCode >= 0) {
            shadowOf(activity).receiveResult(screen, resultCode, result);
        } else {
            // opened through startIntentSenderForResult: the request code is the sender's
            ShadowActivity.IntentSenderRequest sender = shadowOf(activity).getLastIntentSenderRequest();
            if (sender != null) {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, sender.requestCode, resultCode, result);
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
