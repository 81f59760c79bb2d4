/*
 * The login screen: it asks for the HUB address when none is stored, and otherwise shows a numeric
 * PIN pad that works with on-screen buttons or remote digit keys. Each screen is rebuilt inside
 * the single root layout through header(), so views from the previous screen become detached, and
 * background callbacks check for that before touching the UI. Network work runs on plain threads
 * and reports back through runOnUiThread, with busy blocking new input while a thread is in
 * flight. Submitting a PIN first probes the HUB and logs in online, or falls back to offlineSignIn
 * when the HUB is unreachable; either success opens MainActivity and finishes this activity. The
 * offline failure count and lockout deadline are static, so they outlive a recreated activity
 * within the same process.
 */
package com.rensalin.tv;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

// 登入畫面
public class PinActivity extends SecureActivity {
    /**
     * Digits typed so far; press caps it at 12, and it is emptied on every new PIN screen and
     * after each failed attempt.
     */
    private final StringBuilder pin = new StringBuilder();
    /**
     * Consecutive wrong offline PINs; only a successful offline sign-in resets it to zero.
     */
    private static int offlineFails;
    /**
     * Wall-clock millis before which offline PIN checks are skipped; it starts at 0, which means
     * no wait.
     */
    private static long offlineWait;
    private LinearLayout root;
    private TextView title, dots, error;
    /**
     * True while a network thread is running; press and onKeyDown ignore input until the UI thread
     * clears it.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Hub.lock();
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(BG);
        setContentView(root);
        // An empty stored base means no HUB address has been set, so the address screen comes
        // first.
        if (Hub.base(this).isEmpty()) showAddress(null);
        else                          showPin();
        // 稍後建立一個 WebView 並立刻銷毀
        root.postDelayed(() -> {
            // Any RuntimeException from creating the WebView is swallowed, so a failure here never
            // affects the login screen.
            try { new WebView(getApplicationContext()).destroy(); } catch (RuntimeException ignore) {}
        }, 400);
    }

    /**
     * Every screen starts here; clearing root detaches the previous screen's dots, error and
     * version views, which is what the later getParent() checks detect.
     */
    private void header(String s) {
        // 換畫面前先收起螢幕鍵盤
        View cur = getCurrentFocus();
        if (cur != null) ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(cur.getWindowToken(), 0);
        root.removeAllViews();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        logo.setAdjustViewBounds(true);
        root.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        title = text(s, 22, Color.WHITE);
        title.setPadding(0, dp(16), 0, dp(8));
        root.addView(title);
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    /**
     * old is an error message shown under the button; null leaves the error line empty.
     */
    private void showAddress(String old) {
        header("設定 EverAver HUB 的位址");
        TextView hint = text("在電腦上的 HUB 開啟「設定 → 區網連線」，輸入那裡顯示的位址"
                + "，例如 192.168.1.2:8760", 15, 0xFFA89C90);
        root.addView(hint, new LinearLayout.LayoutParams(dp(560), ViewGroup.LayoutParams.WRAP_CONTENT));

        EditText addr = new EditText(this);
        addr.setSingleLine(true);
        addr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        addr.setImeOptions(EditorInfo.IME_ACTION_DONE);
        addr.setText(Hub.base(this).replace("http://", ""));
        addr.setTextColor(Color.WHITE);
        addr.setHintTextColor(0xFF6E655E);
        addr.setHint("192.168.1.2:8760");
        addr.setTextSize(22);
        addr.setBackground(round(0xFF2A2522));
        addr.setPadding(dp(16), dp(10), dp(16), dp(10));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(420), ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.topMargin = dp(16);
        root.addView(addr, ap);

        Button go = button("連線");
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(200), ViewGroup.LayoutParams.WRAP_CONTENT);
        gp.topMargin = dp(16);
        root.addView(go, gp);

        error = text(old == null ? "" : old, 16, 0xFFE7795F);
        error.setPadding(0, dp(12), 0, 0);
        root.addView(error, new LinearLayout.LayoutParams(dp(560), ViewGroup.LayoutParams.WRAP_CONTENT));

        // Shared by the button and the keyboard Done action; the busy check stops a double press
        // from starting a second connection thread.
        Runnable login = () -> {
            if (busy) return;
            busy = true;
            error.setText("連線中…");
            // The text is read on the UI thread before the worker starts, because the EditText
            // belongs to that thread.
            String typed = addr.getText().toString();
            new Thread(() -> {
                try {
                    // The address is saved only after check succeeds, so an unreachable address is
                    // never stored.
                    String base = Hub.normalize(typed);
                    Hub.check(base);
                    runOnUiThread(() -> { busy = false; Hub.setBase(this, base); showPin(); });
                } catch (IOException e) {
                    // A null exception message falls back to a generic "cannot connect" text.
                    String m = e.getMessage() == null ? "連不上這個位址" : e.getMessage();
                    runOnUiThread(() -> { busy = false;
                        // A refused connection, or a message containing one of these two
                        // substrings, gets a friendlier hint; any other message is shown unchanged.
                        error.setText(e instanceof java.net.ConnectException
                                || m.contains("failed to connect") || m.contains("timeout")
                                ? "連不上這個位址，請確認電腦上的 HUB 已開啟區網連線" : m); });
                }
            }).start();
        };
        go.setOnClickListener(v -> login.run());
        // Returning true consumes the editor action, so Done does nothing beyond starting the
        // login.
        addr.setOnEditorActionListener((tv, a, e) -> { login.run(); return true; });
        addr.requestFocus();
    }

    /**
     * Resets the PIN, builds the keypad, then starts two background tasks: an update check and a
     * HUB reachability probe.
     */
    private void showPin() {
        pin.setLength(0);
        header("輸入 PIN 碼");
        dots = text("", 34, YELLOW);
        dots.setMinHeight(dp(44));
        root.addView(dots);

        GridLayout pad = new GridLayout(this);
        pad.setColumnCount(3);
        // Twelve labels in three columns make four rows, with clear and confirm on either side of
        // 0.
        String[] keys = {"1","2","3","4","5","6","7","8","9","清除","0","確定"};
        Button first = null;
        for (String k : keys) {
            Button b = button(k);
            // Each button passes its own label, so press tells the clear and confirm keys apart by
            // their text.
            b.setOnClickListener(v -> press(k));
            GridLayout.LayoutParams p = new GridLayout.LayoutParams();
            p.width = dp(96);
            p.height = dp(52);
            p.setMargins(dp(6), dp(5), dp(6), dp(5));
            pad.addView(b, p);
            // The "1" key is the first button and gets focus at the end, giving D-pad navigation a
            // starting point.
            if (first == null) first = b;
        }
        root.addView(pad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        error = text("", 16, 0xFFE7795F);
        error.setPadding(0, dp(10), 0, 0);
        root.addView(error);

        // 換 HUB 位址
        Button changeHub = button("變更 HUB 位址");
        changeHub.setTextSize(14);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = dp(8);
        root.addView(changeHub, cp);
        changeHub.setOnClickListener(v -> showAddress(null));

        // 版本號放在按鈕下方一行小字；HUB 有新版時再加一個下載按鈕
        TextView ver = text("RENSALIN " + BuildConfig.VERSION_NAME, 13, 0xFF8A7F75);
        ver.setPadding(0, dp(14), 0, 0);
        root.addView(ver);
        Updater.check(this, Hub.base(this), latest -> {
            if (ver.getParent() == null) return;       // 已離開 PIN 畫面就不動
            ver.setText("RENSALIN " + BuildConfig.VERSION_NAME + "　·　有新版本"
                    + (latest.isEmpty() ? "" : " " + latest));
            Button up = button("下載並安裝新版" + (latest.isEmpty() ? "" : " " + latest));
            up.setTextSize(15);
            // Black text when focused and yellow otherwise; the order matters because the first
            // matching state wins and the empty set matches everything.
            int[][] states = {{android.R.attr.state_focused}, {}};
            int[] colors = {0xFF000000, YELLOW};
            up.setTextColor(new ColorStateList(states, colors));
            LinearLayout.LayoutParams up2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            up2.topMargin = dp(8);
            root.addView(up, up2);
            up.setOnClickListener(v -> Updater.update(this, Hub.base(this)));
        });
        first.requestFocus();

        // 背景確認 HUB 連得上
        String base = Hub.base(this);
        // A successful probe does nothing; only a failure changes the message line.
        new Thread(() -> {
            try { Hub.check(base); }
            catch (IOException e) {
                // 連不上 HUB：依這臺裝置的離線資料狀態顯示提示
                boolean had = Offline.has(this);
                boolean ok = had && Offline.valid(this);
                // 有離線資料但已過期：本機資料一併清掉
                if (had && !ok) Offline.wipe(this);
                // left is only computed while the data is valid; it is 0 and unused otherwise.
                long left = ok ? Offline.minutesLeft(this) : 0;
                boolean ready = ok && Offline.ready(this);
                runOnUiThread(() -> {
                    // dots is null after showExpired and detached after any other screen replaced
                    // this one.
                    if (dots == null || dots.getParent() == null) return;   // 已離開 PIN 畫面就不動
                    if (had && !ok) { showExpired(); return; }
                    // Cases are checked in order: expired data, valid but not ready, valid and
                    // ready with minutes left, and finally no offline data at all.
                    if (ok && !ready && error != null)   // 離線資料還沒準備好
                        error.setText("連不上 HUB。這台裝置的離線資料還沒準備好，請先連回 HUB，"
                                + "讓 App 開著幾分鐘準備完成");
                    else if (ok && error != null)
                        error.setText("連不上 HUB，輸入 PIN 碼可以離線觀看雲端硬碟的影片（還可以使用 "
                                + left + " 分鐘）");
                    else if (error != null)
                        error.setText("連不上 HUB（" + base.replace("http://","")
                                + "），請確認電腦上的 HUB 正在執行");
                });
            }
        }).start();
    }

    // 離線期限到了：請使用者連回 HUB
    private void showExpired() {
        // With dots null, press, onKeyDown, dispatchKeyEvent and pending callbacks all ignore PIN
        // input.
        dots = null;                                   // 停用數字鍵輸入
        header("離線使用時間已到");
        TextView tip = text("請讓這台裝置連回 EverAver HUB：電腦上的 HUB 要開著，"
                + "而且和這台裝置在同一個網路。連上後就能繼續使用。", 16, 0xFFA89C90);
        root.addView(tip, new LinearLayout.LayoutParams(dp(560), ViewGroup.LayoutParams.WRAP_CONTENT));
        Button retry = button("重新連線");
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(dp(220), ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(18);
        root.addView(retry, rp);
        // Retrying rebuilds the PIN screen, which runs the reachability probe again.
        retry.setOnClickListener(v -> showPin());
        Button changeHub = button("變更 HUB 位址");
        changeHub.setTextSize(14);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = dp(8);
        root.addView(changeHub, cp);
        changeHub.setOnClickListener(v -> showAddress(null));
        retry.requestFocus();
    }

    private void press(String k) {
        if (busy || dots == null) return;
        switch (k) {
            case "清除": pin.setLength(0); break;
            case "確定": submit(); return;
            // After 12 digits, further digits are dropped, but the dots are still redrawn.
            default: if (pin.length() < 12) pin.append(k);
        }
        // Any key clears the previous error text.
        error.setText("");
        dots.setText(stars(pin.length()));
    }

    private void submit() {
        // Short PINs such as "123" are rejected here without any network call.
        if (pin.length() < 4) { error.setText("PIN 碼是 4 到 12 位數字"); return; }
        busy = true;
        error.setText("確認中…");
        String base = Hub.base(this);
        // pin is only changed on the UI thread, so the worker uses this copy.
        String code = pin.toString();                // 先在 UI 執行緒取出 PIN 字串
        new Thread(() -> {
            // failure stays null only when the HUB probe succeeded.
            IOException failure = null;
            try {
                Hub.check(base);                     // HUB 在線：一律走線上驗證
            } catch (IOException e) {
                // HUB 不在線才走離線路徑；HUB 線上就算 PIN 錯也不准從這裡解鎖
                if (offlineSignIn(code)) return;
                failure = e;
            }
            if (failure == null) {
                try {
                    // A rejected PIN or network error comes back as an IOException whose message
                    // is shown to the user.
                    Hub.login(this, base, code);
                    Hub.touch();
                    // HUB 在線：記下這次的 PIN，並排程同步離線資料
                    Offline.notePin(code);
                    Offline.syncLater(this, base);
                    runOnUiThread(() -> {
                        startActivity(new Intent(this, MainActivity.class));
                        overridePendingTransition(0, 0);   // 不要轉場動畫
                        finish();
                    });
                    return;
                } catch (IOException e2) {
                    failure = e2;
                }
            }
            // failure is non-null here: either the probe failed and offlineSignIn declined, or
            // login threw.
            String m = failure.getMessage() == null ? "登入失敗" : failure.getMessage();
            runOnUiThread(() -> {
                busy = false;
                // busy is cleared before the screen check, so a screen that replaced this one is
                // not left blocked.
                if (dots == null || dots.getParent() == null) return;   // 已離開 PIN 畫面就不動
                pin.setLength(0);
                dots.setText("");
                error.setText(m);
            });
        }).start();
    }

    // HUB 連不上時的離線登入（在背景執行緒呼叫）。true = 此路徑已接手回應，不該往下顯示連線失敗
    private boolean offlineSignIn(String code) {
        if (!Offline.has(this)) return false;        // 沒有離線資料：照舊顯示連線失敗
        if (!Offline.valid(this)) {
            // 離線期限到了：清掉資料並顯示期限頁
            Offline.wipe(this);
            runOnUiThread(() -> { busy = false; showExpired(); });
            return true;
        }
        if (!Offline.ready(this)) {
            // 離線資料還沒準備好
            runOnUiThread(() -> {
                busy = false;
                pin.setLength(0);
                dots.setText("");
                error.setText("這台裝置的離線資料還沒準備好，請先連回 HUB，讓 App 開著幾分鐘準備完成");
            });
            return true;
        }
        // Positive while a lockout is running; for example, a deadline 20 s away gives 20000.
        long wait = offlineWait - System.currentTimeMillis();
        // The short-circuit means no PIN is checked during a lockout, and such attempts do not add
        // to offlineFails.
        boolean ok = wait <= 0 && Offline.checkPin(this, code);  // 等待時間未到就不驗證
        runOnUiThread(() -> {
            busy = false;
            if (ok) {
                offlineFails = 0;
                Hub.offline = true;                  // 本次執行的離線身分
                Hub.session = Hub.OFFLINE;
                Hub.touch();
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(0, 0);
                finish();
                return;
            }
            pin.setLength(0);
            dots.setText("");
            // Remaining time is shown as wait/1000+1 seconds (2500 ms shows 3). From the fifth
            // miss, the wait is 30 s, then 60 s, 120 s and so on; at the 12th miss the shift stops
            // at 7, and 30000<<7 = 3,840,000 ms is capped to 3,600,000 ms.
            if (wait > 0) error.setText("嘗試次數過多，請 " + (wait / 1000 + 1) + " 秒後再試");
            else {
                // 連錯 5 次起等待時間逐次加倍，最多一小時
                if (++offlineFails >= 5)
                    offlineWait = System.currentTimeMillis()
                            + Math.min(30_000L << Math.min(offlineFails - 5, 7), 60 * 60_000L);
                error.setText("PIN 碼不正確");
            }
        });
        // Both success and a wrong PIN return true, so submit never shows a connection error for
        // them.
        return true;
    }

    // PIN 畫面顯示中時，數字、刪除與確認鍵都由這裡處理；其他畫面交還系統
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Digit, delete and numpad-enter keys are caught before the focused button sees them while
        // the PIN dots are on screen; these keys return before SecureActivity's handler, so they
        // skip its Hub.touch call.
        int k = e.getKeyCode();
        if (((k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9)
                || (k >= KeyEvent.KEYCODE_NUMPAD_0 && k <= KeyEvent.KEYCODE_NUMPAD_9)
                || k == KeyEvent.KEYCODE_DEL || k == KeyEvent.KEYCODE_NUMPAD_ENTER)
                && dots != null && dots.isAttachedToWindow()) {
            // Only ACTION_DOWN is forwarded; the matching ACTION_UP is consumed too, so each press
            // counts once.
            if (e.getAction() == KeyEvent.ACTION_DOWN) onKeyDown(k, e);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean onKeyDown(int k, KeyEvent e) {
        if (dots == null || busy) return super.onKeyDown(k, e);  // 沒有 PIN 輸入或忙碌中：交給系統
        // Digit keycodes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7.
        if (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9) { press(String.valueOf(k - KeyEvent.KEYCODE_0)); return true; }
        if (k >= KeyEvent.KEYCODE_NUMPAD_0 && k <= KeyEvent.KEYCODE_NUMPAD_9) { press(String.valueOf(k - KeyEvent.KEYCODE_NUMPAD_0)); return true; }
        if (k == KeyEvent.KEYCODE_DEL) {             // 遙控器 ⌫
            // Removes the last digit and does nothing on an empty PIN; unlike press, it leaves the
            // error text alone.
            if (pin.length() > 0) pin.setLength(pin.length() - 1);
            dots.setText(stars(pin.length()));
            return true;
        }
        // Only numpad enter submits from here; other confirm keys act on the focused button.
        if (k == KeyEvent.KEYCODE_NUMPAD_ENTER) { submit(); return true; }
        return super.onKeyDown(k, e);
    }

    /**
     * Masks the PIN with one ● per digit, so 4 gives "●●●●".
     */
    private static String stars(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append('●');
        return s.toString();
    }

    @Override
    public void onBackPressed() { finishAndRemoveTask(); }   // 返回鍵直接結束整個工作

    /**
     * Without this override, SecureActivity.onResume would send the login screen back to itself
     * whenever there is no session.
     */
    @Override
    boolean needsSession() { return false; }
}
