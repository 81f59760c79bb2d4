/*
 * Shows a look-alike settings menu: a title and eight focusable rows with no actions, in a
 * right-hand panel. It also ends the hub session as soon as it is created. The red programme key
 * is the only way on to PinActivity, which replaces the whole task, and Back closes the task
 * instead.
 */
package com.rensalin.tv;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DecoyActivity extends SecureActivity {
    private static final String[] ITEMS = {
            "網路與網際網路", "帳戶與登入", "隱私權", "應用程式", "系統",
            "顯示與音效", "遙控器與配件", "說明與意見回饋"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dropping the session before anything is drawn means reaching this screen always logs
        // out, and it also clears WebView cookies and storage.
        Hub.lock();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xff202124);
        panel.setPadding(dp(28), dp(36), dp(28), dp(28));

        TextView title = new TextView(this);
        title.setText("設定");
        title.setTextColor(0xffffffff);
        title.setTextSize(26);
        title.setPadding(dp(16), 0, 0, dp(22));
        panel.addView(title);

        // Remembers the first row so focus can land on it after layout; ITEMS is non-empty, so the
        // loop always sets it.
        TextView first = null;
        for (String item : ITEMS) {
            TextView row = new TextView(this);
            row.setText(item);
            row.setTextSize(18);
            // Order matters because the first matching state wins and the empty state set matches
            // everything, so it must come last. Focused rows get dark text on a light pill, and
            // the others get light text on a transparent background.
            row.setTextColor(new ColorStateList(
                    new int[][] { new int[] { android.R.attr.state_focused }, new int[0] },
                    new int[] { 0xff202124, 0xffe8eaed }));

            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[] { android.R.attr.state_focused }, roundColor(0xffe8eaed));
            bg.addState(new int[0], new ColorDrawable(0x00000000));
            row.setBackground(bg);

            row.setPadding(dp(16), dp(14), dp(16), dp(14));
            row.setFocusable(true);
            row.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams rowp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowp.bottomMargin = dp(4);
            panel.addView(row, rowp);
            if (first == null) {
                first = row;
            }
        }

        // The panel is 420dp wide, full height and pinned to the right edge of the black root.
        FrameLayout.LayoutParams panelp = new FrameLayout.LayoutParams(
                dp(420), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        root.addView(panel, panelp);
        setContentView(root);
        first.requestFocus();
    }

    /**
     * setCornerRadius replaces whatever radius round() gave the drawable.
     */
    private GradientDrawable roundColor(int color) {
        GradientDrawable d = round(color);
        d.setCornerRadius(dp(24));
        return d;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Both the down and up events of the red key are consumed, but only the down launches
        // PinActivity. NEW_TASK with CLEAR_TASK replaces every activity in the task, so Back
        // cannot return here.
        if (e.getKeyCode() == KeyEvent.KEYCODE_PROG_RED) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                startActivity(new Intent(this, PinActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                overridePendingTransition(0, 0);
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public void onBackPressed() {
        // Removes the task from recents as well, rather than returning to whatever launched it.
        finishAndRemoveTask();
    }

    @Override
    boolean needsSession() {
        return false;
    }
}
