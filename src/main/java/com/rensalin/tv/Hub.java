/*
 * Holds the app-wide hub connection state in static volatile fields and performs its HTTP calls.
 * normalize cleans a typed address and check probes it, which also reads the idle timeout. login
 * posts the PIN with a stored device id and keeps the returned session cookie value, and request,
 * sendLater and image then attach that cookie through open. lock clears the session plus WebView
 * cookies and storage, while touch and idle track input time against lockMinutes. Only the base
 * address and device id persist, in private SharedPreferences; the rest lives in memory.
 */
package com.rensalin.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跟 HUB 對話的地方。
 *
 * 位址填入後記在本機；登入的回應會帶一個 cookie，後續查詢都帶著它。
 */
final class Hub {
    static final String OFFLINE = "offline";

    /** 登入後的工作階段；{@link #lock} 會清掉。 */
    static volatile String session;

    /** 主機回報的閒置逾時（分鐘），由 {@link #check} 讀入。 */
    static volatile int lockMinutes = 10;

    /** 離線時不載影像，也不送背景請求。 */
    static volatile boolean offline;

    static volatile String related;

    /** 上次有輸入的時間（毫秒）。 */
    static volatile long lastInput = System.currentTimeMillis();

    /**
     * Called to mark user input; idle() measures from the time stored here.
     */
    static void touch() {
        lastInput = System.currentTimeMillis();
    }

    /** 是否已閒置超過 lockMinutes。 */
    static boolean idle() {
        // Multiplying by 60_000L keeps the math in long. With the default 10 minutes, idle turns
        // true once more than 600000 ms have passed since the last touch.
        return System.currentTimeMillis() - lastInput > lockMinutes * 60_000L;
    }

    /** 工作階段 cookie 的名稱。 */
    static final String COOKIE = "hub_session";

    /** 上鎖：清掉工作階段，連 WebView 的 cookie 與儲存也一併清除。 */
    static void lock() {
        session = null;
        // Also resets offline, so the next login starts online.
        offline = false;
        try {
            // Any runtime failure from the WebView classes is swallowed, so the in-memory session
            // is still cleared.
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
            android.webkit.WebStorage.getInstance().deleteAllData();
        } catch (RuntimeException ignored) {
        }
    }

    private static final String PREFS = "rensalin";

    private Hub() {
    }

    /** 這台裝置的型態（tv / tablet / phone），登入時判定，帶在 User-Agent 裡。 */
    static String form = "";

    /**
     * Checks run in order: television UI mode, then the leanback feature, then the smallest screen
     * width.
     */
    static String formOf(Context c) {
        android.app.UiModeManager m = (android.app.UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
        if (m != null && m.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            return "tv";
        }
        if (c.getPackageManager().hasSystemFeature("android.software.leanback")) {
            return "tv";
        }
        // 最短邊 600dp 以上當平板。
        return c.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    /** @return 裝置名稱；沒有就用廠牌加型號。 */
    static String deviceName(Context c) {
        String n = null;
        try {
            n = android.provider.Settings.Global.getString(c.getContentResolver(), "device_name");
        } catch (RuntimeException ignored) {
        }
        // Falls back when the global setting is absent or blank, and the comparison ignores case.
        // For example, manufacturer "Maker" with model "X1" gives "Maker X1", while model "Maker
        // X1" stays as it is.
        if (n == null || n.trim().isEmpty()) {
            String manufacturer = android.os.Build.MANUFACTURER;
            n = android.os.Build.MODEL;
            if (!n.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
                n = manufacturer + " " + n;
            }
        }
        return n.trim();
    }

    static String base(Context c) {
        return prefs(c).getString("base", "");
    }

    static void setBase(Context c, String b) {
        prefs(c).edit().putString("base", b).apply();
    }

    /** 這台裝置的識別碼，首次產生後存起來。 */
    static String deviceId(Context c) {
        SharedPreferences p = prefs(c);
        String d = p.getString("device", "");
        if (d.isEmpty()) {
            // Generated once and kept in prefs, so later logins send the same id until app data is
            // cleared. The "tv-" prefix is used whatever form the device has.
            d = "tv-" + UUID.randomUUID();
            p.edit().putString("device", d).apply();
        }
        return d;
    }

    static String agent() {
        // Before login form is empty and the suffix is left out, e.g. "RENSALIN/1.13 (Android 12)";
        // after it, "RENSALIN/1.13 (Android 12; tv)".
        String f = form.isEmpty() ? "" : "; " + form;
        return "RENSALIN/" + BuildConfig.VERSION_NAME + " (Android " + android.os.Build.VERSION.RELEASE + f + ")";
    }

    private static SharedPreferences prefs(Context c) {
        // Uses the application context, so any Context reaches the same private preferences.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 把填入的位址整理成 http[s]://IP:port，只接受區網位址。 */
    static String normalize(String input) throws IOException {
        String s = input.trim();
        if (s.isEmpty()) {
            throw new IOException("請輸入 HUB 的位址");
        }
        if (!s.contains("://")) {
            s = "http://" + s;
        }
        URL u = new URL(s);
        if (!"http".equals(u.getProtocol()) && !"https".equals(u.getProtocol())) {
            throw new IOException("位址要以 http:// 開頭");
        }
        String host = u.getHost();
        if (!privateHost(host)) {
            throw new IOException("只能連家中區網的位址，例如 192.168.1.2:8760");
        }
        int port = u.getPort() > 0 ? u.getPort() : 8760;
        return u.getProtocol() + "://" + host + ":" + port;
    }

    /** 只放行 IPv4 區網段：10.x / 172.16-31.x / 192.168.x，與 link-local。 */
    static boolean privateHost(String host) {
        // 只收數字位址，不經 DNS 解析。
        if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        try {
            // The regex accepts octets up to 999, and getByName fails on out-of-range ones such as
            // 300, so the catch returns false. Site-local covers 10/8, 172.16/12 and 192.168/16,
            // and link-local adds 169.254/16.
            InetAddress a = InetAddress.getByName(host);
            return a.isSiteLocalAddress() || a.isLinkLocalAddress();
        } catch (IOException e) {
            return false;
        }
    }

    /** 試著接上 {@code base}，確認後端真的是 EverAver HUB，並讀入閒置逾時。 */
    static void check(String base) throws IOException {
        JSONObject info;
        try {
            // A non-JSON body counts as not a hub, while a 4xx or 5xx from request surfaces as its
            // own IOException.
            info = new JSONObject(request("GET", base + "/api/app", null, false));
        } catch (JSONException e) {
            throw new IOException("這個位址不是 EverAver HUB");
        }
        if (!"EverAver HUB".equals(info.optString("hub"))) {
            throw new IOException("這個位址不是 EverAver HUB");
        }
        // A missing lock value keeps 10 minutes, and zero or a negative value is raised to 1.
        lockMinutes = Math.max(1, info.optInt("lock", 10));
    }

    /**
     * 用 PIN 登入，成功後從 Set-Cookie 取出工作階段。
     *
     * @throws IOException PIN 錯、或連不上
     */
    static void login(Context c, String base, String pin) throws IOException {
        // Set here so that agent() adds the form to this request's User-Agent and to every later
        // one.
        form = formOf(c);
        // auth is false, so no existing session is sent with the login.
        HttpURLConnection conn = open("POST", base + "/api/login", false);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            JSONObject device = new JSONObject()
                    .put("id", deviceId(c))
                    .put("name", deviceName(c));
            out.write(new JSONObject().put("pin", pin).put("device", device)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }

        int code = conn.getResponseCode();
        if (code != 200) {
            String err = readAll(conn.getErrorStream());
            // The server's error body becomes the message when it is non-blank; otherwise the
            // message is "login failed" with the code.
            throw new IOException(err.trim().isEmpty() ? "登入失敗（" + code + "）" : err.trim());
        }
        // The body is read and discarded before the headers are scanned.
        readAll(conn.getInputStream());
        String token = null;
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            // HttpURLConnection reports the status line under a null key, so that entry is
            // skipped.
            if (e.getKey() == null || !e.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String v : e.getValue()) {
                if (v.startsWith(COOKIE + "=")) {
                    // "hub_session=abc; Path=/" gives "abc", and if several headers match, the
                    // last one wins.
                    token = v.substring(COOKIE.length() + 1).split(";", 2)[0];
                }
            }
        }
        // A 200 without the cookie counts as a failure and leaves session unchanged.
        if (token == null || token.isEmpty()) {
            throw new IOException("HUB 沒有回傳登入資訊");
        }
        session = token;
    }

    /**
     * 送一次請求並取得內文。回應碼 400 以上拋出。auth 為 true 時帶上工作階段 cookie。
     *
     * @param method "GET" / "POST"
     * @param url    完整位址，不是相對路徑
     * @param body   application/json 內文；null 則不送
     */
    static String request(String method, String url, String body, boolean auth) throws IOException {
        HttpURLConnection conn = open(method, url, auth);
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        // Codes of 400 and up throw with the trimmed error body plus the code, for example "bad
        // pin (401)".
        if (code >= 400) {
            throw new IOException(readAll(conn.getErrorStream()).trim() + " (" + code + ")");
        }
        // A 204 has no body, so an empty string is returned without reading.
        return code == 204 ? "" : readAll(conn.getInputStream());
    }

    /** 不在乎成敗的 POST，丟到背景去。沒工作階段、或離線，什麼都不做。 */
    static void postLater(String url, String body) {
        sendLater("POST", url, body);
    }

    /** 在背景送出不在乎結果的請求。沒有工作階段或離線時不送。 */
    static void sendLater(String method, String url, String body) {
        // Checked on the caller's thread; each call then starts its own thread, and errors are
        // dropped.
        if (session == null || offline) {
            return;
        }
        new Thread(() -> {
            try {
                request(method, url, body, true);
            } catch (IOException ignored) {
            }
        }).start();
    }

    /** 取回一張圖（帶 cookie）。離線或失敗回 null。 */
    static android.graphics.Bitmap image(String url) {
        if (offline) {
            return null;
        }
        try {
            HttpURLConnection conn = open("GET", url, true);
            // 圖片的讀取逾時放長一點。
            conn.setReadTimeout(25000);
            if (conn.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                // decodeStream may itself return null for data it cannot decode.
                return android.graphics.BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static HttpURLConnection open(String method, String url, boolean auth) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(15000);
        // 不跟隨轉址。
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", agent());
        // The cookie is sent only when the caller asks for auth, a session exists and offline is
        // off; otherwise the request goes out without it.
        if (auth && session != null && !offline) {
            conn.setRequestProperty("Cookie", COOKIE + "=" + session);
        }
        return conn;
    }

    private static String readAll(InputStream in) throws IOException {
        // A null stream, which getErrorStream can return, reads as empty.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in; ByteArrayOutputStream b = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; the buffer is never
            // empty, so 0 does not occur.
            while ((n = stream.read(buf)) > 0) {
                b.write(buf, 0, n);
            }
            // Decoded only after the whole body is buffered, so multi-byte characters split across
            // reads stay intact.
            return b.toString("UTF-8");
        }
    }
}
