/*
 * Base for the app's screens: onCreate marks the window secure and hides the system bars, and
 * onResume hides them again and sends the user to the PIN screen when a subclass needs a session
 * and Hub.session is null. Every key and touch event calls Hub.touch before normal dispatch, and
 * the red programme key jumps to DecoyActivity through panic. dp, button and round give subclasses
 * shared sizing and focus-styled controls.
 */
package com.rensalin.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

// 所有 RENSALIN 畫面的共同底座：禁止截圖、隱藏系統列、沒有登入就回 PIN 畫面
abstract class SecureActivity extends Activity {
    /**
     * Shared background and highlight colours used by subclasses.
     */
    static final int BG = 0xFF141110, YELLOW = 0xFFFFC000;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 截圖/錄影/最近工作預覽一律黑屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        hideBars();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bars are hidden again on every resume, not only at creation.
        hideBars();
        // Subclasses that work without a session override needsSession to return false.
        if (needsSession() && Hub.session == null) toPin();
    }

    void hideBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    boolean needsSession() { return true; }

    /**
     * Clearing the task means Back cannot return to a screen that was opened with the old session.
     */
    void toPin() {
        Hub.lock();
        startActivity(new Intent(this, PinActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Same task-clearing jump as toPin, but to DecoyActivity and with no transition animation.
     */
    void panic() {
        Hub.lock();
        startActivity(new Intent(this, DecoyActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Every key event, including the red key, calls Hub.touch before anything else.
        Hub.touch();
        // 緊急鍵
        if (e.getKeyCode() == KeyEvent.KEYCODE_PROG_RED) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) panic();
            return true;                  // 連放開也吃掉
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        Hub.touch();
        return super.dispatchTouchEvent(e);
    }

    /**
     * Converts dp to pixels; at density 2.0, dp(40) gives 80.
     */
    int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    // 統一按鈕外觀：取焦時黑字黃底
    Button button(String s) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(20);
        // The focused state must come first because the first matching state wins and the empty
        // set matches every state.
        int[][] st = {{android.R.attr.state_focused}, {}};
        b.setTextColor(new ColorStateList(st, new int[]{0xFF000000, Color.WHITE}));
        StateListDrawable sel = new StateListDrawable();
        sel.addState(new int[]{android.R.attr.state_focused}, round(YELLOW));
        sel.addState(new int[]{}, round(0xFF2A2522));
        b.setBackground(sel);
        b.setPadding(dp(12), dp(8), dp(12), dp(8));
        b.setFocusable(true);
        return b;
    }

    /**
     * Rounded rectangle with a 10 dp corner radius, used as button and field backgrounds.
     */
    GradientDrawable round(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(10));
        return d;
    }
}
