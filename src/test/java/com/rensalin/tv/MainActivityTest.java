/*
 * Drives the signed-in library screen under Robolectric. It reads the activity's private WebView
 * by reflection, calls the page bridge registered as RENSALIN directly, and passes hand-built
 * requests to the WebViewClient. That shows which loads go to the network, which are served from
 * the offline store and which are refused. The tests cover request filtering, bridge calls and
 * OK/Enter handling, the player round trip, the timed idle lock and sync, and the offline library
 * until its time ends.
 */
package com.rensalin.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The library screen, its idle lock and sync timer, and the offline library. */
public class MainActivityTest extends HubTest {

    /**
     * The activity's private field named web is read by reflection and cast to WebView.
     */
    static WebView web(Activity m) { return (WebView) get(m, "web"); }

    /**
     * Only the most recent evaluateJavascript call is returned, so each assertion below checks the
     * script that the previous step produced.
     */
    static String js(Activity m) { return shadowOf(web(m)).getLastEvaluatedJavascript(); }

    /**
     * Invokes the first declared method on the bridge object whose name matches; overloads are not
     * told apart, and a name that matches nothing fails the test instead of returning null.
     */
    static Object bridge(Activity m, String method, Object... args) throws Exception {
        Object b = shadowOf(web(m)).getJavascriptInterface("RENSALIN");
        for (Method x : b.getClass().getDeclaredMethods()) {
            if (x.getName().equals(method)) {
                x.setAccessible(true);
                return x.invoke(b, args);
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    /**
     * A main-frame GET with no headers, so shouldInterceptRequest and shouldOverrideUrlLoading
     * judge the URL alone.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceResponse load(Activity m, String url) {
        // A null response means the WebView loads the URL itself; a non-null one is what the app
        // serves or refuses in its place.
        return shadowOf(web(m)).getWebViewClient().shouldInterceptRequest(web(m), request(url));
    }

    /**
     * This drains the response stream, which is why each check below calls load again instead of
     * reusing a response.
     */
    static byte[] body(WebResourceResponse r) throws Exception { return r.getData().readAllBytes(); }

    @Test
    public void libraryLoadsTheHubPageAndBlocksEverythingElse() throws Exception {
        MainActivity m = signIn();
        // The page is the hub base with the /#/tv route, and the session cookie is already set for
        // that origin.
        assertEquals(base + "/#/tv", shadowOf(web(m)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(base).contains("hub_session=" + Hub.session));
        assertNull("the hub goes to the network", load(m, base + "/api/offline/library"));
        assertNull(load(m, "data:text/plain,hi"));
        assertNull(load(m, "blob:" + base + "/1"));
        // Another port on the same host counts as another origin: it and any outside host get a
        // 403 with an empty body, while hub, data: and blob: URLs pass through.
        int other = hub.port() + 1;
        assertEquals(403, load(m, "http://127.0.0.1:" + other + "/").getStatusCode());
        assertEquals(403, load(m, "https://example.com/x.js").getStatusCode());
        assertEquals(0, body(load(m, "https://example.com/x.js")).length);
        // Returning true keeps a top-level navigation to an outside site from leaving the page.
        assertTrue(shadowOf(web(m)).getWebViewClient().shouldOverrideUrlLoading(web(m), request("https://example.com/")));
    }

    @Test
    public void bridgeAndKeys() throws Exception {
        MainActivity m = signIn();
        // Online, the bridge reports that it is not offline and that no progress is queued.
        assertEquals(false, bridge(m, "offline"));
        assertEquals("{}", bridge(m, "offlineProgress"));
        bridge(m, "keyboard");
        assertTrue(shadowOf((InputMethodManager) m.getSystemService(Activity.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        bridge(m, "openExternal", "http://192.168.1.2/a.mp4", "片名");
        Intent chooser = started(m);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", view.getType());
        assertEquals("片名", view.getStringExtra(Intent.EXTRA_TITLE));
        // With checkActivities on, a start that nothing can handle fails, so the second
        // openExternal shows the no-player toast instead of a chooser; the check is turned off
        // again for the starts that follow.
        shadowOf(m.getApplication()).checkActivities(true);
        bridge(m, "openExternal", "http://192.168.1.2/a.mp4", "片名");
        assertEquals("找不到其他可以播放影片的 App", ShadowToast.getTextOfLatestToast());
        shadowOf(m.getApplication()).checkActivities(false);

        // OK: the page hears the hold, and Enter goes in on release unless it took a long press.
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("window.rensalinHold && window.rensalinHold(1)", js(m));
        // The last argument is a repeat count of 1, an auto-repeat, which sends the page no new
        // hold.
        m.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1));
        assertEquals("window.rensalinHold && window.rensalinHold(1)", js(m));   // a repeat is no new hold
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("window.rensalinHold && window.rensalinHold(0)", js(m));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Holding Enter for 450 ms of looper time makes the screen ask the page whether it takes a
        // long press; answering "1" sets okLong.
        idleFor(450);
        assertEquals("(window.rensalinLong && window.rensalinLong()) ? 1 : 0", js(m));
        shadowOf(web(m)).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals(true, get(m, "okLong"));   // the page took it: no Enter on release
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Releasing the key clears okLong, so the next press starts fresh.
        assertEquals(false, get(m, "okLong"));

        // Back is handed to the page as a synthetic Escape keydown.
        m.onBackPressed();
        assertTrue(js(m).contains("new KeyboardEvent('keydown',{key:'Escape',keyCode:27"));
        // The signin bridge call drops the session and opens the PIN screen; after a second
        // sign-in, exit finishes the new library screen.
        bridge(m, "signin");
        assertNull(Hub.session);
        assertTrue(next(m) instanceof PinActivity);
        MainActivity n = signIn();
        bridge(n, "exit");
        assertTrue(n.isFinishing());
    }

    @Test
    public void playOpensThePlayerAndItsWayBackReachesThePage() throws Exception {
        // The screen is built by hand instead of with start, so that its own controller can pause
        // and resume it around the player.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                started(signInPad())).setup();
        MainActivity m = main.get();
        String film = film("1");
        bridge(m, "play", film);
        Intent i = started(m);
        assertEquals(film, i.getStringExtra("film"));
        // A pause followed by a resume, as on return from the player, calls the page's back hook.
        main.pause().resume();
        assertEquals("window.rensalinBack && window.rensalinBack()", js(m));

        bridge(m, "play", film);
        main.pause();
        PlayerActivity p = start(PlayerActivity.class, started(m));
        assertFalse(p.isFinishing());
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);                  // the menu
        find(p, "☰ 選單").performClick();                   // the side menu
        // Six downs reach the related entry; this depends on the order of the side menu for film
        // 1.
        for (int k = 0; k < 6; k++) key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);                // 同一片海 (rel:sea)
        assertTrue(p.isFinishing());
        close(p);
        main.resume();
        // On resume the chosen related item reaches the page, and Hub.related is then cleared so
        // it is delivered once.
        assertEquals("window.rensalinRelated && window.rensalinRelated(1, 'sea')", js(m));
        assertNull(Hub.related);
        main.pause().stop().destroy();
    }

    @Test
    public void idleLockAndSyncTimer() {
        MainActivity m = signInAndSync();
        hub.log.clear();
        // The first 15 s tick syncs, which leaves two lines in the hub log.
        idleFor(15000);   // the first check syncs
        waitFor("a sync", () -> hub.log.size() == 2);
        // A second tick within five minutes of that sync sends nothing.
        idleFor(15000);   // not again within 5 minutes
        assertFalse(m.isFinishing());
        // With the last input 11 minutes back, the next tick locks: the screen finishes, the
        // session is dropped, the PIN screen opens and no hub request is logged.
        Hub.lastInput = System.currentTimeMillis() - 11 * 60_000L;   // past the hub's 10 minutes
        idleFor(15000);
        assertTrue(m.isFinishing());
        assertNull(Hub.session);
        assertTrue(next(m) instanceof PinActivity);
        assertEquals(2, hub.log.size());
    }

    @Test
    public void offlineLibraryComesFromTheStoreUntilItsTimeIsOver() throws Exception {
        ((Map<String, Object>) hub.library.get("offline")).put("validFor", 6L);
        // The small validFor set on the hub's offline entry before the sync makes the copy run out
        // within the wait below.
        MainActivity m = offlineSignIn();
        // The saved base now points at a dead port, yet the page still loads from it, because
        // every request to that origin is answered from the store.
        String gone = Hub.base(app);
        assertEquals(gone + "/#/tv", shadowOf(web(m)).getLastLoadedUrl());
        assertEquals(true, bridge(m, "offline"));
        // The library JSON, covers, thumbnails, assets and the index (at both / and /index.html)
        // come back byte for byte from the store, with matching MIME types.
        JSONObject lib = new JSONObject(new String(body(load(m, gone + "/offline/library.json")), "UTF-8"));
        assertEquals("RS-002", lib.getJSONObject("works").getJSONObject("2").getString("num"));
        File data = DATA.toFile();
        assertArrayEquals(Files.readAllBytes(new File(data, "covers/1.jpg").toPath()), body(load(m, gone + "/cover/1")));
        assertEquals("image/jpeg", load(m, gone + "/thumb/2.jpg").getMimeType());
        assertArrayEquals(Files.readAllBytes(new File(data, "page/assets/app.js").toPath()), body(load(m, gone + "/assets/app.js")));
        assertEquals("text/javascript", load(m, gone + "/assets/app.js").getMimeType());
        byte[] index = Files.readAllBytes(new File(data, "page/index.html").toPath());
        assertArrayEquals(index, body(load(m, gone + "/")));
        assertArrayEquals(index, body(load(m, gone + "/index.html")));
        assertNull("inline data passes through", load(m, "data:text/css,p{}"));
        assertNull(load(m, "blob:" + gone + "/1"));
        // Anything not in the store gets a 404, including API paths and a cover id that is not a
        // plain number.
        assertEquals(404, load(m, gone + "/api/app").getStatusCode());
        assertEquals(404, load(m, gone + "/cover/x1").getStatusCode());
        // The still-running hub at base is a different origin now and is refused.
        assertEquals(403, load(m, base + "/").getStatusCode());

        // Once the time is over, the next tick finishes the screen, deletes the copy and returns
        // to the PIN screen.
        waitFor("the end of the offline time", () -> Offline.minutesLeft(app) == 0 && !Offline.valid(app));
        idleFor(15000);
        assertTrue(m.isFinishing());
        assertFalse(Offline.has(app));
        assertTrue(next(m) instanceof PinActivity);
    }
}
