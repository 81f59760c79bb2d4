/*
 * Exercises the PIN screen: the hub address form, the PIN pad and remote keys, online sign-in, the
 * notice shown when the hub is unreachable, offline sign-in with a growing wait, and the wipe once
 * offline time ends. Typed LAN addresses reach local servers because the JVM's HTTP proxy
 * properties are set, and HubTest clears them after each test. connect fills in the address field
 * and submits it, then waits until the form is gone or the error line has left its connecting
 * text.
 */
package com.rensalin.tv;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

/** The hub address, online and offline sign-in, the unreachable notice, offline time over. */
public class PinActivityTest extends HubTest {

    private void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private String connect(PinActivity a, String typed, boolean imeDone) {
        // The first shown EditText on the screen is the address field.
        EditText addr = view(a.getWindow().getDecorView(), EditText.class, e -> true);
        addr.setText(typed);
        if (imeDone) addr.onEditorAction(EditorInfo.IME_ACTION_DONE);
        else find(a, "連線").performClick();
        TextView error = (TextView) get(a, "error");
        // Done either when the address form leaves the screen on success, or when the error text
        // changes from the connecting message.
        waitFor("an answer to " + typed, () -> !shows(a, "設定") || !error.getText().toString().equals("連線中…"));
        return error.getText().toString();
    }

    @Test
    public void addressFormSavesTheHubAndOpensThePad() {
        // Clearing the saved preferences removes the base, so the screen opens on the address
        // form.
        app.getSharedPreferences("rensalin", 0).edit().clear().commit();
        proxy(hub.port());   // a typed LAN address reaches the stand-in through the proxy
        PinActivity a = start(PinActivity.class, null);
        assertTrue(shows(a, "設定 EverAver HUB 的位址"));
        connect(a, "10.0.0.7:" + hub.port(), false);
        assertTrue(shows(a, "輸入 PIN 碼"));
        assertEquals("http://10.0.0.7:" + hub.port(), Hub.base(app));

        find(a, "變更 HUB 位址").performClick();
        assertTrue(shows(a, "設定 EverAver HUB 的位址"));
        // Returning to the form fills the field with the saved address without its scheme.
        assertEquals("10.0.0.7:" + hub.port(), view(a.getWindow().getDecorView(), EditText.class, e -> true).getText().toString());
    }

    @Test
    public void addressMistakesAreNamedAndNothingIsSaved() throws Exception {
        app.getSharedPreferences("rensalin", 0).edit().clear().commit();
        PinActivity a = start(PinActivity.class, null);
        // Blank input, loopback, a host name and a non-http scheme are each rejected by the form
        // with its own message.
        assertEquals("請輸入 HUB 的位址", connect(a, "  ", true));
        assertTrue(connect(a, "127.0.0.1:" + hub.port(), false).startsWith("只能連家中區網的位址"));
        assertTrue(connect(a, "hub.local", false).startsWith("只能連家中區網的位址"));
        assertEquals("位址要以 http:// 開頭", connect(a, "ftp://10.0.0.7", false));

        // A server that answers 200 with an ordinary HTML page is reachable but is named as not
        // being a hub; with the proxy on a dead port, the address is named unreachable instead.
        HttpServer router = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        router.createContext("/", x -> {
            byte[] page = "<html>router</html>".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        router.start();
        try {
            proxy(router.getAddress().getPort());
            assertEquals("這個位址不是 EverAver HUB", connect(a, "192.168.1.2", false));
        } finally {
            router.stop(0);
        }
        proxy(deadPort());
        assertEquals("連不上這個位址，請確認電腦上的 HUB 已開啟區網連線", connect(a, "192.168.1.2", false));
        // None of the failed attempts saved a base.
        assertEquals("", Hub.base(app));
    }

    @Test
    public void pinPadSignsInOnline() {
        MainActivity m = signInAndSync();
        assertNotNull(Hub.session);
        assertFalse(Hub.offline);
        // The login body carries a device id starting with "tv-".
        assertTrue(hub.log.get(0).startsWith("POST /api/login {\"id\":\"tv-"));
        assertNotNull(get(m, "web"));
        assertTrue(Offline.checkPin(app, PIN));
    }

    @Test
    public void pinRulesAndRemoteKeys() {
        PinActivity a = start(PinActivity.class, null);
        TextView dots = (TextView) get(a, "dots"), error = (TextView) get(a, "error");
        // Digits come from both the number row and the numpad; three of them break the 4 to 12
        // digit rule.
        key(a, KeyEvent.KEYCODE_1);
        key(a, KeyEvent.KEYCODE_NUMPAD_2);
        key(a, KeyEvent.KEYCODE_3);
        find(a, "確定").performClick();
        assertEquals("PIN 碼是 4 到 12 位數字", error.getText().toString());
        // Any digit after the twelfth is dropped.
        for (int i = 0; i < 12; i++) key(a, KeyEvent.KEYCODE_NUMPAD_9);
        assertEquals("●●●●●●●●●●●●", dots.getText().toString());   // at most 12
        key(a, KeyEvent.KEYCODE_DEL);
        assertEquals(11, dots.length());
        find(a, "清除").performClick();
        assertEquals("", dots.getText().toString());

        // A wrong PIN online clears the dots and leaves no session.
        type(a, "9999");
        waitFor("the hub's answer", () -> error.getText().toString().equals("PIN 碼錯誤"));
        assertEquals("", dots.getText().toString());
        assertNull(Hub.session);

        type(a, PIN);
        waitFor("sign-in", a::isFinishing);
        assertTrue(next(a) instanceof MainActivity);
    }

    @Test
    public void unreachableHubNoticeFollowsTheOfflineData() throws Exception {
        hubGone();
        String gone = Hub.base(app).replace("http://", "");
        PinActivity a = start(PinActivity.class, null);
        // With no offline copy, the notice names the unreachable address; after a sync it offers
        // offline viewing with the minutes left; once a stored web file is deleted, the copy
        // counts as not ready.
        waitFor("no offline data", () -> shows(a, "連不上 HUB（" + gone + "），請確認電腦上的 HUB 正在執行"));

        Hub.setBase(app, base);
        syncAndLoseTheHub();
        PinActivity b = start(PinActivity.class, null);
        waitFor("minutes left", () -> shows(b, "連不上 HUB，輸入 PIN 碼可以離線觀看雲端硬碟的影片（還可以使用 1439 分鐘）"));

        assertTrue(new File(app.getNoBackupFilesDir(), "offline/web/index.html").delete());
        PinActivity c = start(PinActivity.class, null);
        waitFor("not ready", () -> shows(c, "連不上 HUB。這台裝置的離線資料還沒準備好"));
    }

    @Test
    public void offlineSignInWithTheLastPinAndAGrowingWait() throws Exception {
        syncAndLoseTheHub();
        PinActivity a = start(PinActivity.class, null);
        TextView error = (TextView) get(a, "error");
        for (int i = 1; i <= 5; i++) {
            type(a, "9999");
            waitFor("wrong PIN " + i, () -> error.getText().toString().equals("PIN 碼不正確"));
            // Clearing the text makes each wait below see a fresh message and not the previous
            // one.
            error.setText("");
        }
        // From the fifth wrong PIN on, even the right one waits: 30 s, then doubling, at most an hour.
        type(a, PIN);
        // The wait is 30 s after five fails and doubles with each further fail, so six fails give
        // 60 s. After 54 fails, 30 times 2 to the 49th is far beyond an hour, so the wait is
        // capped at 3600 s. Setting offlineWait to 0 ends a wait without sleeping.
        waitFor("the wait", () -> error.getText().toString().equals("嘗試次數過多，請 30 秒後再試"));
        set(PinActivity.class, "offlineWait", 0L);
        type(a, "9999");
        waitFor("sixth wrong PIN", () -> error.getText().toString().equals("PIN 碼不正確"));
        type(a, PIN);
        waitFor("a doubled wait", () -> error.getText().toString().equals("嘗試次數過多，請 60 秒後再試"));
        set(PinActivity.class, "offlineWait", 0L);
        set(PinActivity.class, "offlineFails", 53);
        type(a, "9999");
        waitFor("54th wrong PIN", () -> error.getText().toString().equals("PIN 碼不正確"));
        type(a, PIN);
        waitFor("an hour's wait", () -> error.getText().toString().equals("嘗試次數過多，請 3600 秒後再試"));

        set(PinActivity.class, "offlineWait", 0L);
        type(a, PIN);
        // With the wait cleared, the right PIN signs in offline and the library screen opens.
        waitFor("offline sign-in", a::isFinishing);
        assertTrue(Hub.offline);
        assertTrue(next(a) instanceof MainActivity);
    }

    @Test
    public void offlineTimeOverWipesTheCopy() throws Exception {
        ((Map<String, Object>) hub.library.get("offline")).put("validFor", 1L);
        // A validFor of 1 and a sleep of 1.1 s put the copy past its time.
        syncAndLoseTheHub();
        Thread.sleep(1100);
        // The hub's port takes the checks and answers none, then is gone: a PIN is sent before
        // the background check has found the time over, and its answer comes after that screen.
        ServerSocket silent = new ServerSocket(0);
        // Before it is closed, the port takes the screen's background check and never answers it.
        Hub.setBase(app, "http://127.0.0.1:" + silent.getLocalPort());
        PinActivity a = start(PinActivity.class, null);
        silent.close();
        // Polls for up to 15 s until the background check has wiped the copy, so the PIN typed
        // next is answered after the wipe.
        for (int i = 0; Offline.has(app) && i < 1500; i++) Thread.sleep(10);
        Thread.sleep(100);
        type(a, PIN);
        // busy going false means the PIN attempt has finished.
        waitFor("time over", () -> shows(a, "離線使用時間已到") && !(Boolean) get(a, "busy"));
        assertFalse(Offline.has(app));
        // Reconnecting returns to the pad and, with the hub still gone, shows the unreachable
        // notice again; changing the address reopens the form.
        find(a, "重新連線").performClick();
        assertTrue(shows(a, "輸入 PIN 碼"));
        waitFor("time over again", () -> shows(a, "連不上 HUB（"));
        find(a, "變更 HUB 位址").performClick();
        assertTrue(shows(a, "設定 EverAver HUB 的位址"));
    }
}
