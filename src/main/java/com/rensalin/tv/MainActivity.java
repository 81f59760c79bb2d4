/*
 * Runs the library's TV web app in a locked-down WebView that loads base + "/#/tv" and lets
 * through only the configured host plus data and blob URLs. While Hub.offline is set, requests to
 * that host are answered from Offline storage. A check repeated on the main-thread handler sends
 * the user to the PIN screen when the session goes idle or offline data stops being valid, and
 * asks for a background sync at most every five minutes while online. OK presses are split into
 * short presses, which are replayed to the page as Enter, and long holds, which the page may
 * claim. The page calls back through the RENSALIN bridge to play, exit, show the keyboard, open an
 * external player or sign in again.
 */
package com.rensalin.tv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the library from Hub.base() in a WebView that may only navigate that
 * host (plus local data/blob URLs) and blocks every other request.
 */
public class MainActivity extends SecureActivity {
  /**
   * How long, in ms, OK must stay down before the page is asked whether the press is a long hold.
   */
  private static final long HOLD_MS = 450;
  private String base, host;
  private WebView web;
  private final Handler idle = new Handler(Looper.getMainLooper());
  private boolean okDown;
  private boolean okLong;
  /**
   * Wall-clock time of the last sync request; it starts at 0, so the first online check always
   * syncs.
   */
  private long synced;
  /**
   * Runs every 15 s while resumed; the early returns skip the reschedule, so the loop ends once
   * toPin is called, and offline data is wiped before that when it is no longer valid.
   */
  private final Runnable idleCheck = new Runnable() { public void run() {
    if (Hub.session != null && Hub.idle()) { toPin(); return; }
    if (Hub.offline && !Offline.valid(MainActivity.this)) { Offline.wipe(MainActivity.this); toPin(); return; }
    // With synced at 0 the difference is far above 300000 ms, so a sync starts at once; after that
    // it repeats at most once per 5 minutes.
    if (!Hub.offline && System.currentTimeMillis() - synced > 300000) {
      synced = System.currentTimeMillis();
      Offline.syncLater(MainActivity.this, base);
    }
    idle.postDelayed(this, 15000);
  }};
  /**
   * Fires HOLD_MS after the first OK down and only asks the page if the key is still down; a
   * truthy rensalinLong yields "1", which makes the release skip the Enter replay.
   */
  private final Runnable okHeld = () -> {
    if (okDown && web != null) {
      web.evaluateJavascript("(window.rensalinLong && window.rensalinLong()) ? 1 : 0",
        r -> okLong = "1".equals(r));
    }
  };

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Returning here leaves web null, which the key, back and resume handlers all check.
    if (Hub.session == null) { toPin(); return; }
    base = Hub.base(this);
    // The authority includes any port, so ours() matches host and port together.
    host = Uri.parse(base).getAuthority();
    if (Hub.offline && !Offline.ready(this)) { toPin(); return; }

    // Remote WebView debugging stays off.
    WebView.setWebContentsDebuggingEnabled(false);
    web = new WebView(this);
    web.setBackgroundColor(Color.BLACK);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setSupportMultipleWindows(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setGeolocationEnabled(false);
    s.setSaveFormData(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setUserAgentString(s.getUserAgentString() + " RENSALIN/" + BuildConfig.VERSION_NAME);

    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient() {
      // Everything stays in the shell. Only the library host and its data/blob
      // URLs may load in this WebView.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Returning true cancels the navigation, so foreign links simply do not open.
        return !ours(r.getUrl());
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView v,
          WebResourceRequest r) {
        // Offline, every request to the library host is answered from local storage. Online,
        // and for data and blob URLs, returning null lets it go to the network.
        if (ours(r.getUrl()) && Hub.offline && r.getUrl().getAuthority() != null)
          return offlineAnswer(r.getUrl());
        // Data and blob URLs have no authority, so even offline they reach this line and go
        // through untouched.
        if (ours(r.getUrl())) return null;
        // Any other request gets an empty 403 answer.
        return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
            null, new ByteArrayInputStream(new byte[0]));
      }
    });
    web.addJavascriptInterface(new Bridge(), "RENSALIN");

    // The session is handed to the WebView as a cookie when online.
    CookieManager c = CookieManager.getInstance();
    c.setAcceptCookie(true);
    // Offline no cookie is set; offlineAnswer answers without it.
    if (!Hub.offline)
      c.setCookie(base, Hub.COOKIE + "=" + Hub.session + "; path=/");

    setContentView(web);
    // Loaded only after the client, bridge and cookie are in place, so the first request is
    // already filtered and carries the session.
    web.loadUrl(base + "/#/tv");
    web.requestFocus();
  }

  /**
   * An http or https URL with no authority never matches, because host.equalsIgnoreCase(null) is
   * false.
   */
  private boolean ours(Uri u) {
    String s = u.getScheme();
    // Local data and blob URLs are always allowed.
    if ("data".equals(s) || "blob".equals(s)) return true;
    return ("http".equals(s) || "https".equals(s))
        && host != null && host.equalsIgnoreCase(u.getAuthority());
  }

  /**
   * The cover pattern is anchored only at the start, so "/thumb/42/x" matches and Offline.cover
   * gets "42", served as JPEG.
   */
  private WebResourceResponse offlineAnswer(Uri u) {
    String p = u.getPath() == null ? "/" : u.getPath();
    byte[] body = null; String type = "application/octet-stream";
    Matcher c = Pattern
        .compile("^/(?:cover|thumb)/(\\d+)").matcher(p);
    if (p.equals("/offline/library.json")) { body = Offline.library(this); type = "application/json"; }
    else if (c.find()) { body = Offline.cover(this, c.group(1)); type = "image/jpeg"; }
    else if (p.startsWith("/assets/")) {
      body = Offline.page(this, p);
      // Assets with any other extension are served as octet-stream.
      type = p.endsWith(".js") ? "text/javascript" : p.endsWith(".css") ? "text/css"
        : p.endsWith(".svg") ? "image/svg+xml" : p.endsWith(".png") ? "image/png"
        : p.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
    } else if (p.equals("/") || p.equals("/index.html")) {
      body = Offline.page(this, "index.html"); type = "text/html";
    }
    // Unknown paths and missing files get an empty 404 and never reach the network.
    if (body == null)
      return new WebResourceResponse("text/plain", "utf-8", 404,
          "Not Found", null, new ByteArrayInputStream(new byte[0]));
    return new WebResourceResponse(type, "utf-8", 200, "OK",
        null, new ByteArrayInputStream(body));
  }

  // The OK press may arrive as D-pad Center, Enter or numpad Enter.
  @Override public boolean dispatchKeyEvent(KeyEvent e) {
    int k = e.getKeyCode();
    if ((k == KeyEvent.KEYCODE_DPAD_CENTER
        || k == KeyEvent.KEYCODE_ENTER
        || k == KeyEvent.KEYCODE_NUMPAD_ENTER)
        && web != null) {
      // Every OK event, including repeats and the release, calls Hub.touch().
      Hub.touch();
      if (e.getAction() == KeyEvent.ACTION_DOWN) {
        if (e.getRepeatCount() == 0) {
          // Do not inject Enter on every Down event: Android repeats it,
          // turning a held press into rapid clicks. Notify the SPA on the
          // initial press and mask the repeats.
          okDown = true; okLong = false;
          web.evaluateJavascript("window.rensalinHold && window.rensalinHold(1)", null);
          idle.postDelayed(okHeld, HOLD_MS);
        }
        // Repeats are swallowed, so a held OK sends nothing to the page until it is released.
        return true;
      }
      if (e.getAction() == KeyEvent.ACTION_UP) {
        idle.removeCallbacks(okHeld);
        boolean was = okDown; okDown = false;
        web.evaluateJavascript("window.rensalinHold && window.rensalinHold(0)", null);
        // A 200 ms press cancels okHeld before it fires, so Enter is replayed; a 600 ms hold that
        // rensalinLong claims sets okLong and suppresses it. The was flag ignores a release whose
        // first down never came through here.
        if (was && !okLong) {
          long t = e.getEventTime();
          web.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN,
              KeyEvent.KEYCODE_ENTER, 0));
          web.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP,
              KeyEvent.KEYCODE_ENTER, 0));
        }
        okLong = false;
        return true;
      }
    }
    return super.dispatchKeyEvent(e);
  }

  @Override protected void onResume() {
    super.onResume();
    if (Hub.session == null) return;
    // Removing first keeps repeated resumes from stacking two check loops.
    idle.removeCallbacks(idleCheck); idle.postDelayed(idleCheck, 15000);
    // playing is set by Bridge.play just before the player opens, so this runs once, on the return
    // from it.
    if (playing && web != null) {
      playing = false;
      web.evaluateJavascript("window.rensalinBack && window.rensalinBack()", null);
      String rt = Hub.related; Hub.related = null;
      // Hub.related is read as "number:word", so "12:film" becomes rensalinRelated(12, 'film');
      // the word is cut down to lowercase letters before it is quoted.
      if (rt != null) { String[] p = rt.split(":", 2);
        web.evaluateJavascript("window.rensalinRelated && window.rensalinRelated("
          + Integer.parseInt(p[0]) + ", '" + p[1].replaceAll("[^a-z]", "") + "')", null); }
    }
  }
  @Override protected void onPause() {
    super.onPause();
    // The check loop stops while the activity is hidden, and onResume starts it again.
    idle.removeCallbacks(idleCheck);
  }
  private boolean playing;

  // The SPA handles Escape by leaving any drawer/overlay; the remote's BACK
  // should mean the same thing instead of exiting the app.
  @Override public void onBackPressed() {
    // super is never called, so Back does not finish the activity; only Bridge.exit closes it.
    if (web != null) web.evaluateJavascript(
        "dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',keyCode:27,bubbles:true}))", null);
  }

  @Override protected void onDestroy() {
    idle.removeCallbacks(idleCheck);
    // The cache and history are cleared before destroy, while the view is still usable.
    if (web != null) { web.clearCache(true); web.clearHistory(); web.destroy(); }
    super.onDestroy();
  }

  /**
   * JavascriptInterface methods run on a WebView background thread, so everything that touches
   * views or activities is posted with runOnUiThread.
   */
  private class Bridge {
    @JavascriptInterface public boolean offline() { return Hub.offline; }
    @JavascriptInterface public String offlineProgress() {
      // Online the page always gets an empty JSON object.
      return Hub.offline ? Offline.progressJson(MainActivity.this) : "{}"; }
    @JavascriptInterface public void play(String id) {
      runOnUiThread(() -> { playing = true;
        startActivity(new Intent(MainActivity.this, PlayerActivity.class)
          .putExtra("film", id)); });
    }
    @JavascriptInterface public void exit() {
      runOnUiThread(() -> finishAndRemoveTask());
    }
    @JavascriptInterface public void keyboard() {
      runOnUiThread(() -> {
        InputMethodManager m = (InputMethodManager) getSystemService(
            INPUT_METHOD_SERVICE);
        if (m != null && web != null) m.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
      });
    }
    @JavascriptInterface public void openExternal(String url, String title) {
      // Hand the file to another player.
      runOnUiThread(() -> {
        // The URL is passed on as given with a generic video type; the chooser lists the apps that
        // accept it, and a toast appears if there are none.
        Intent i = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(Uri.parse(url), "video/*");
        // The title goes under both a plain "title" key and EXTRA_TITLE, for players that read
        // either one.
        i.putExtra("title", title); i.putExtra(Intent.EXTRA_TITLE, title);
        try { startActivity(Intent.createChooser(i, "用其他播放器開啟")); }
        catch (ActivityNotFoundException e) {
          Toast.makeText(MainActivity.this, "找不到其他可以播放影片的 App", Toast.LENGTH_LONG).show(); }
      });
    }
    @JavascriptInterface public void signin() {
      runOnUiThread(() -> toPin());
    }
  }
}
