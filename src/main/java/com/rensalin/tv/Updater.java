/*
 * Checks a desktop hub for a newer APK and installs it. check queries the version on a background
 * thread, then on the UI thread reports the newer name and may call offer. offer, and update
 * directly, lead to download, which saves the APK to ApkProvider.file on another thread and then
 * calls install. install hands the file to the system installer; if the unknown-sources permission
 * is missing, it sends the user to settings and then shows retry.
 */
package com.rensalin.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 自動更新：向電腦端的 /api/app 查詢新版版本號，高於目前版本就提示。
 * 下載 APK 後經 ApkProvider + ACTION_VIEW 交給系統安裝。
 */
final class Updater {

    /** 發現新版時的回調 */
    interface Newer { void found(String verName); }

    /** 背景查詢新版；有新版就通知 caller，並在需要時提示更新 */
    static void check(final Activity act, final String base, final Newer onNewer) {
        // With no base address there is nothing to query, so no thread starts and the callback
        // never fires.
        if (base == null || base.isEmpty()) return;
        new Thread(() -> {
            try {
                JSONObject j = new JSONObject(Hub.request("GET", base + "/api/app", null, false));
                // A missing or non-numeric apkCode reads as 0, which never exceeds the installed
                // version code, so nothing is reported.
                int code = j.optInt("apkCode", 0);
                String name = j.optString("apkName", "");
                if (code > BuildConfig.VERSION_CODE) {
                    act.runOnUiThread(() -> {
                        if (act.isFinishing()) return;
                        // The callback runs on every check that finds a newer code; only the
                        // dialog below is rate limited.
                        onNewer.found(name);
                        // 同一版本 24 小時內只提示一次（記錄於 asked-{code}）
                        android.content.SharedPreferences sp = act.getSharedPreferences("rensalin", Activity.MODE_PRIVATE);
                        // The default of 0 lets a code that was never asked about pass at once;
                        // the key holds the code, so a later release such as asked-42 prompts even
                        // if asked-41 was just shown.
                        long last = sp.getLong("asked-" + code, 0);
                        // 24 * 3600_000L is 86,400,000 ms, one day.
                        if (System.currentTimeMillis() - last > 24 * 3600_000L) {
                            // The time is stored before the dialog opens, so choosing "later"
                            // still silences this code for a day.
                            sp.edit().putLong("asked-" + code, System.currentTimeMillis()).apply();
                            offer(act, base, name);
                        }
                    });
                }
            } catch (Exception ignored) { } // 查詢失敗時不作聲
        }).start();
    }

    /** 直接下載並安裝更新 */
    static void update(final Activity act, final String base) { download(act, base); }

    private static void offer(final Activity act, final String base, String name) {
        if (act.isFinishing()) return;
        new AlertDialog.Builder(act).setTitle("RENSALIN 有新版本")
            .setMessage("電腦上的 EverAver HUB 提供新版 RENSALIN"
                + (name.isEmpty() ? "" : "（" + name + "）") + "，目前是 " + BuildConfig.VERSION_NAME + "。要現在更新嗎？")
            .setPositiveButton("立即更新", (d, i) -> download(act, base))
            .setNegativeButton("稍後", null).show();
    }

    private static void download(final Activity act, String base) {
        // The dialog can't be cancelled while the thread runs; only the UI callback below
        // dismisses it.
        AlertDialog pending = new AlertDialog.Builder(act).setTitle("下載更新中…")
            .setMessage("請稍候").setCancelable(false).show();
        new Thread(() -> {
            String err = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "/rensalin.apk").openConnection();
                c.setConnectTimeout(8000);
                // The 8 s limit applies to connecting; the 60 s limit applies to each stalled
                // read, not to the whole transfer.
                c.setReadTimeout(60000);
                int code = c.getResponseCode();
                // Any status other than 200, for example 404, ends up as the message "HTTP 404" in
                // the error dialog.
                if (code != 200) { c.disconnect(); throw new Exception("HTTP " + code); }
                try (InputStream in = c.getInputStream();
                     FileOutputStream fs = new FileOutputStream(ApkProvider.file(act))) {
                    // read returns -1 at the end of the stream, which ends the loop.
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = in.read(b)) > 0) fs.write(b, 0, n);
                }
            } catch (Exception e) {
                // err stays null only on success; an exception without a message becomes an empty
                // string, so the error branch still runs.
                err = e.getMessage() == null ? "" : e.getMessage();
            }
            final String errFinal = err;
            act.runOnUiThread(() -> {
                // If the screen has closed, the pending dialog is left as is and install is not
                // launched.
                if (act.isFinishing() || act.isDestroyed()) return;   // 畫面已關閉就不動對話框
                pending.dismiss();
                if (errFinal != null) {
                    new AlertDialog.Builder(act).setTitle("無法下載更新").setMessage(errFinal)
                        .setPositiveButton("確定", null).show();
                } else {
                    install(act);
                }
            });
        }).start();
    }

    static void install(Activity act) {
        // Android 8+ 需先允許本程式安裝未知來源應用
        if (Build.VERSION.SDK_INT >= 26 && !act.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(act).setTitle("需要允許安裝")
                .setMessage("第一次更新時，請在接下來的畫面允許 RENSALIN「安裝不明應用程式」，再按返回回到這裡，按「安裝」。")
                .setPositiveButton("前往設定", (d, i) -> {
                    // startActivity returns at once, so retry's dialog opens right away and is
                    // waiting when the user comes back from settings.
                    act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
                    retry(act);
                })
                .setNegativeButton("稍後", null).show();
            return;
        }
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI that ApkProvider
        // supplies.
        act.startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(ApkProvider.uri(act), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private static void retry(Activity act) {
        // Pressing install calls install again, which checks the permission again and returns to
        // the settings prompt if it is still not granted.
        new AlertDialog.Builder(act).setTitle("允許後再安裝")
            .setMessage("在設定中允許後，按返回回到這裡，再按「安裝」。")
            .setPositiveButton("安裝", (d, i) -> install(act))
            .setNegativeButton("稍後", null).show();
    }
}
