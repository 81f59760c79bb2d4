package com.rensalin.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import hub.HubStub;
import keystore.AndroidKeyStoreStub;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app under Robolectric against the hub stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class HubTest {
    static final String PIN = "1234";
    static final Path DATA = Path.of("stubs/hub/data");
    HubStub hub;
    String base;
    Context app;

    @Before
    public void startHub() throws Exception {
        AndroidKeyStoreStub.install();
        app = RuntimeEnvironment.getApplication();
        // The app's statics outlive a test in the same sandbox.
        Hub.session = null;
        Hub.offline = false;
        Hub.related = null;
        Hub.touch();
        set(PinActivity.class, "offlineFails", 0);
        set(PinActivity.class, "offlineWait", 0L);
        set(Offline.class, "pendingPin", null);
        set(Offline.class, "syncing", false);
        hub = hub(DATA, null);
    }

    /** Starts the hub stand-in and saves its address, as the address form would. */
    HubStub hub(Path data, Path apk) throws Exception {
        if (hub != null) hub.stop();
        hub = new HubStub(0, PIN, data, apk);
        base = "http://127.0.0.1:" + hub.port();
        Hub.setBase(app, base);
        return hub;
    }

    @After
    public void stopHub() {
        hub.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void set(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Pauses and stops a screen, as Android does when another one covers it. */
    void cover(Activity a) {
        for (ActivityController<?> ctl : screens) if (ctl.get() == a) ctl.pause().stop();
    }

    /** Runs the main looper until ok holds; background threads go on in real time. */
    static void waitFor(String what, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("waited in vain for " + what);
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    <T extends Activity> T start(Class<T> c, Intent i) {
        ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
        screens.add(ctl);
        return ctl.get();
    }

    /** Pauses, stops and destroys a screen, as Android does once it is left or finished. */
    void close(Activity a) {
        for (ActivityController<?> ctl : screens) if (ctl.get() == a) ctl.pause().stop().destroy();
    }

    /** The next intent that a screen started, once it has. */
    static Intent started(Activity from) {
        Intent[] i = new Intent[1];
        waitFor("a started activity", () -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        return i[0];
    }

    /** The activity that a screen started, started the same way; a finishing screen is then closed. */
    Activity next(Activity from) {
        Intent i = started(from);
        try {
            Activity a = start(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
            if (from.isFinishing()) close(from);
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The first view on screen showing text that starts with s. */
    static TextView find(Activity a, String s) {
        TextView t = find(a.getWindow().getDecorView(), s);
        if (t == null) throw new AssertionError("no \"" + s + "\" on " + a.getClass().getSimpleName());
        return t;
    }

    static TextView find(View v, String s) {
        return view(v, TextView.class, t -> t.getText().toString().startsWith(s));
    }

    /** The first view of that class on screen that ok accepts. */
    static <T extends View> T view(View v, Class<T> c, Predicate<T> ok) {
        if (c.isInstance(v) && v.isShown() && ok.test(c.cast(v))) return c.cast(v);
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = view(((ViewGroup) v).getChildAt(i), c, ok);
            if (t != null) return t;
        }
        return null;
    }

    /** A port on this machine that nobody listens on. */
    static int deadPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Points the saved hub address at nobody: the hub is out of reach. */
    void hubGone() throws IOException {
        Hub.setBase(app, "http://127.0.0.1:" + deadPort());
    }

    static boolean shows(Activity a, String s) {
        return find(a.getWindow().getDecorView(), s) != null;
    }

    /** A work's film JSON as the library page hands it to RENSALIN.play. */
    String film(String id) throws Exception {
        return new JSONObject(Hub.request("GET", base + "/api/offline/library", null, true))
                .getJSONObject("works").getJSONObject(id).toString();
    }

    /** Signs in on the PIN pad against the hub and returns the library screen it opens. */
    MainActivity signIn() {
        return (MainActivity) next(signInPad());
    }

    PinActivity signInPad() {
        PinActivity pin = start(PinActivity.class, null);
        for (char c : PIN.toCharArray()) find(pin, String.valueOf(c)).performClick();
        find(pin, "確定").performClick();
        waitFor("sign-in", pin::isFinishing);
        return pin;
    }

    /** Signs in online and waits for the offline copy that the sign-in starts. */
    MainActivity signInAndSync() {
        int before = hub.log.size();
        MainActivity m = signIn();
        waitFor("offline sync", () -> statusPosts(before) == 2);
        waitFor("the end of the sync", () -> !syncing());
        return m;
    }

    /** The offline status posts that the hub has logged after its first before lines. */
    long statusPosts(int before) {
        return hub.log.stream().skip(before).filter(l -> l.startsWith("POST /api/offline/status")).count();
    }

    static boolean syncing() {
        try {
            Field f = Offline.class.getDeclaredField("syncing");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Types a PIN on the remote and presses Enter. */
    static void type(PinActivity a, String pin) {
        for (char c : pin.toCharArray()) key(a, KeyEvent.KEYCODE_0 + (c - '0'));
        key(a, KeyEvent.KEYCODE_NUMPAD_ENTER);
    }

    /** Offline sign-in, as the PIN screen does it with the hub out of reach. */
    MainActivity offlineSignIn() throws IOException {
        syncAndLoseTheHub();
        PinActivity pin = start(PinActivity.class, null);
        type(pin, PIN);
        waitFor("offline sign-in", pin::isFinishing);
        return (MainActivity) next(pin);
    }

    /** An offline copy, then the hub out of reach and the library screen left, as at the next start. */
    void syncAndLoseTheHub() throws IOException {
        close(signInAndSync());
        Hub.lock();
        hubGone();
    }
}
