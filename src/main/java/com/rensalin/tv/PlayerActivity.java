/*
 * Plays one film fullscreen. The film arrives as a JSON intent extra and may be split into parts,
 * which are loaded one at a time into a single ExoPlayer. onCreate parses the film, builds the
 * view tree, builds the player and calls start, which streams the raw part file, asks the host for
 * a transcoded stream that begins at a given second, or, offline, plays a mirror URL. Remote keys,
 * picture gestures and the progress bar all move one shared scrub target while scrubbing is true,
 * and commitScrub turns that target into a single seekTo. A main-thread Handler drives the 500 ms
 * display tick, the 5 s progress save, overlay auto-hide and toasts, while one background executor
 * loads preview stills and covers.
 */
package com.rensalin.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fullscreen playback: ExoPlayer + right menu + progress bar that remembers where you stopped. */
public class PlayerActivity extends SecureActivity {
    /**
     * Lower-cased part names ending in one of these suffixes are played from the raw file. Any
     * other name goes to the host's transcoded live URL, or first through convert when the part's
     * codec is heavy and transcode is not "auto".
     */
    private static final String[] DIRECT = {".mp4", ".m4v", ".mkv", ".webm", ".mov", ".ts", ".m2ts", ".avi", ".flv", ".3gp"};
    /**
     * Rates cycled by the speed menu item; speedAt indexes this array, and index 0 (1×) is the one
     * rate update() leaves out of the time line.
     */
    private static final float[] SPEEDS = {1, 1.5f, 2, 4, 8, 16};

    private ExoPlayer player;
    /**
     * Kept as a field so offlineStart can swap the default request headers for a mirror's
     * Authorization header before preparing a new item; the player's media source factory reads
     * http(s) from this same factory, and the offline subtitle files from disk.
     */
    private DefaultHttpDataSource.Factory http;
    private PlayerView playerView;
    private LinearLayout overlay;
    private LinearLayout previewBox;
    private TextView previewTime;
    /**
     * Pixel size of the preview still, fixed once in buildUi from the screen height and a 16:9
     * ratio.
     */
    private int previewW, previewH;
    private TextView timeView, titleView, toast, hintView;

    /**
     * Each part is a JSON object read through part(i): id and name always, and optionally
     * duration, part, video and url.
     */
    private JSONArray parts;
    /**
     * Index into parts of the item now loaded; onCreate clamps the starting value into range and
     * start() rewrites it on every load.
     */
    private int idx;
    private String base;
    /**
     * The film id, used in every API path for covers, frames, progress, markers and list actions.
     */
    private int work;
    private String title;
    /**
     * subUrls and subLabels are parallel lists; subAt picks one of them, and -1 means subtitles
     * are off.
     */
    private final List<String> subUrls = new ArrayList<>();
    private final List<String> subLabels = new ArrayList<>();
    private int subAt = -1;
    /**
     * Chapter 0 marks a user bookmark and a larger value a chapter. Element 0 is compared with
     * partNumber(), the part's own "part" field, not with idx.
     */
    private final List<double[]> marks = new ArrayList<>(); // {part, seconds, chapter}
    private JSONObject info;
    /**
     * True while the loaded item is the host's transcoded stream, which starts at liveStartMs;
     * player positions are then relative to that start, and now() adds it back.
     */
    private boolean live;
    private long liveStartMs;

    /**
     * "auto" transcodes heavy parts without asking, "off" refuses with a message, and any other
     * value, "ask" by default, shows a dialog in convert.
     */
    private String transcode = "ask";
    /**
     * Opacity of the subtitle background from 0 to 1, clamped in onCreate and turned into an alpha
     * byte in buildUi.
     */
    private double subBg = 0.25;
    /**
     * Counts reconnect attempts after errors that are not format errors; onIsPlayingChanged resets
     * it as soon as playback runs again.
     */
    private int retries;
    /**
     * Index of the offline mirror to try, taken modulo the URL count, so it can grow without bound
     * and still wrap.
     */
    private int mirrorAt;
    /**
     * The list the film was opened from; it decides which request the side menu's "remove" action
     * sends.
     */
    private String from = "";
    private boolean favorite;
    private boolean later;
    /**
     * Set once the film is removed from the continue list; from then on saveProgress posts nothing
     * for the rest of this activity.
     */
    private boolean noSave;
    private View infoPanel;
    /**
     * Side menu entries as {label, action}. setLabel rewrites labels in place, and "remove"
     * deletes entries.
     */
    private final List<String[]> side = new ArrayList<>();
    /**
     * sideAt is -1 while the side panel is closed, otherwise the highlighted row; speedAt indexes
     * SPEEDS and starts at 0.
     */
    private int sideAt = -1, speedAt;
    private android.widget.FrameLayout coverView;

    private LinearLayout sidePanel, sideList;
    private android.widget.ScrollView sideScroll;
    /**
     * menuViews and menuActions are filled together by addItem, so one index addresses both;
     * menuAt -1 means the bottom menu is closed.
     */
    private final List<TextView> menuViews = new ArrayList<>();
    private final List<Runnable> menuActions = new ArrayList<>();
    private int menuAt = -1;
    private LinearLayout menuRow;

    /**
     * Every runnable here runs on the main thread and may touch views; onDestroy drops them all
     * with removeCallbacksAndMessages(null).
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    /**
     * While true, the time text, knob and preview follow target rather than the player, and no
     * seek has happened yet.
     */
    private boolean scrubbing;
    private double target;
    /**
     * The mark the last bar-drag event snapped to, or -1, so the toast and haptic tick fire only
     * when the finger arrives at a different mark.
     */
    private double snappedTo = -1;
    private Bar bar;

    /**
     * The overlay hides only during playback with no menu, side panel or scrub active, so a paused
     * picture keeps its controls on screen.
     */
    private final Runnable hide = () -> {
        if (player != null && player.isPlaying() && menuAt < 0 && sideAt < 0 && !scrubbing) overlay.setVisibility(View.GONE);
    };
    /**
     * Refreshes the time text, bar and preview position twice a second for the life of the
     * activity; onCreate posts it only after a successful start.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { update(); h.postDelayed(this, 500); }
    };
    private final Runnable save = new Runnable() {
        @Override public void run() {
            // Progress is saved only while playing, so a paused film does not keep re-posting the
            // same position.
            if (player != null && player.isPlaying()) saveProgress();
            // Offline access expired, or idle while paused: back to the PIN.
            if (Hub.offline && !Offline.valid(PlayerActivity.this)) { Offline.wipe(PlayerActivity.this); toPin(); return; }
            if (player != null && !player.isPlaying() && Hub.idle()) { toPin(); return; }
            // The loop reposts itself only when it has not sent the user to the PIN, so it stops
            // there.
            h.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Without a session the method returns before anything is built, player stays null, and
        // the tick and save loops are never posted.
        if (Hub.session == null) { toPin(); return; }
        // Keeps the display awake at window level for the whole activity, alongside the PlayerView
        // flag set in buildUi.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        base = Hub.base(this);
        try {
            // A missing extra or malformed JSON throws here and ends in the catch below, which
            // closes the screen.
            JSONObject film = new JSONObject(getIntent().getStringExtra("film"));
            work = film.getInt("id");
            // Shown as the overlay title: the film's number, two spaces, then its title; optString
            // gives an empty string for a missing key.
            title = film.optString("num") + "  " + film.optString("title");
            parts = film.getJSONArray("parts");
            if (parts.length() == 0) throw new JSONException("no parts"); // a film without parts cannot be played
            // A list of subtitles, or a single one.
            JSONArray subs = film.optJSONArray("subs");
            if (subs != null) for (int si = 0; si < subs.length(); si++) {
                JSONObject s = subs.getJSONObject(si);
                subUrls.add(s.getString("url"));
                subLabels.add(s.optString("label", "中文字幕"));
            } else if (!android.text.TextUtils.isEmpty(film.optString("sub"))) {
                subUrls.add(film.optString("sub")); subLabels.add("中文字幕");
            }
            // When subtitles exist, the first one is selected to start with, matching the default
            // selection flag set in start().
            subAt = subUrls.isEmpty() ? -1 : 0;
            JSONArray mk = film.optJSONArray("marks");
            if (mk != null) for (int k = 0; k < mk.length(); k++) {
                JSONObject o = mk.getJSONObject(k);
                // optInt and optDouble default to 0, so a mark without a chapter becomes a
                // bookmark, and one without a part is compared against part number 0.
                marks.add(new double[]{o.optInt("part"), o.optDouble("time"), o.optInt("chapter")});
            }
            info = film.optJSONObject("info");
            from = film.optString("from", "");
            favorite = film.optBoolean("favorite");
            later = film.optBoolean("later");
            JSONArray menu = film.optJSONArray("menu");
            if (menu != null) for (int mi = 0; mi < menu.length(); mi++) {
                JSONObject m = menu.getJSONObject(mi);
                side.add(new String[]{m.optString("label"), m.optString("act")});
            }
            // Seconds by which subtitle timing is moved; start() combines it with the part offset
            // before sending it to the host.
            shift = film.optDouble("shift", 0);
            subBg = Math.max(0, Math.min(1, film.optDouble("subBg", 0.25)));
            transcode = film.optString("transcode", "ask");
            // Clamps the requested part into range: start 5 with 3 parts gives index 2, and a
            // negative start gives 0.
            idx = Math.min(Math.max(film.optInt("start"), 0), parts.length() - 1);
            // Order matters: buildPlayer finds the PlayerView by its "player" tag in the decor
            // view, so the UI must exist first, and start needs the player.
            buildUi();
            buildPlayer();
            start(idx, film.optDouble("at", 0), false);
        } catch (JSONException | RuntimeException e) {
            android.util.Log.e("RENSALIN", "player start failed", e); // whatever went wrong, give back the screen
            finish();
            return;
        }
        // The display tick starts at once, and the first progress save and idle check come five
        // seconds later.
        h.post(tick);
        h.postDelayed(save, 5000);
    }

    private void buildUi() {
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setFocusable(false);
        playerView.setKeepScreenOn(true);         // 播放時不鎖屏
        playerView.setShutterBackgroundColor(0xFF000000);
        root.addView(playerView, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.setTag("player");
        androidx.media3.ui.SubtitleView sv = playerView.getSubtitleView();
        if (sv != null) {
            // Only the alpha byte is set, so the window colour is black at subBg opacity: 0.25
            // rounds to 64, giving 0x40000000.
            int alpha = (int) Math.round(subBg * 255) << 24;
            sv.setStyle(new androidx.media3.ui.CaptionStyleCompat(0xFFFFFFFF, alpha, 0x00000000, androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_NONE, 0xFF000000, null));
            sv.setApplyEmbeddedFontSizes(false);
            // 字幕大小跟著畫面大小走，只在尺寸改變時重算。
            playerView.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
                // Only a real size change recalculates the text size; a relayout with unchanged
                // bounds leaves the subtitle size alone.
                int w = r - l, hh = b - t;
                if (w > 0 && hh > 0 && (w != or - ol || hh != ob - ot))
                    sv.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(Math.min(w, hh) * 0.055f, hh * 0.15f / 2.6f));
            });
        }

        overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setPadding(dp(48), dp(24), dp(48), dp(28));
        overlay.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A narrow overlay, under 600dp, uses 16dp side padding and a wider one 48dp; padding
            // is only reset when it differs, so the listener does not trigger endless relayouts.
            int pad = dp(right - left < dp(600) ? 16 : 48);
            if (view.getPaddingLeft() != pad) view.setPadding(pad, dp(24), pad, dp(28));
            // When the width changes while the menu is open, it is refitted after the current
            // layout pass, because fitMenu reads the overlay's new width.
            if (right - left != oldRight - oldLeft && menuAt >= 0) view.post(this::fitMenu);
        });
        overlay.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xE6000000, 0x00000000}));
        // The overlay runs full width, wraps its height and sits at the bottom, over the video.
        android.widget.FrameLayout.LayoutParams ovLp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

        // Thumbnail preview while scrubbing, at most 15% of the screen height.
        previewRow = new android.widget.FrameLayout(this);
        previewRow.setVisibility(View.GONE);
        previewBox = new LinearLayout(this);
        previewBox.setOrientation(LinearLayout.VERTICAL);
        previewBox.setGravity(Gravity.CENTER_HORIZONTAL);
        previewImage = new ImageView(this);
        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        previewImage.setBackground(round(0xFF1C1816));
        previewImage.setClipToOutline(true);
        previewImage.setVisibility(View.GONE);
        // The preview height is the smaller of 135dp and 15% of the screen height; on a 1080 px
        // screen at density 1 that is min(135, 162) = 135 px, so the width is 240 px.
        previewH = Math.min(dp(135), Math.round(getResources().getDisplayMetrics().heightPixels * 0.15f));
        previewW = previewH * 16 / 9;
        previewBox.addView(previewImage, new LinearLayout.LayoutParams(previewW, previewH));
        previewTime = label(16, 0xFFFFFFFF);
        previewTime.setPadding(0, dp(4), 0, 0);
        previewBox.addView(previewTime);
        // The box is at least 120dp wide, so the time label under a small still keeps its room;
        // placePreview reads this width back to centre the box.
        previewRow.addView(previewBox, new android.widget.FrameLayout.LayoutParams(Math.max(previewW, dp(120)), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams prLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        prLp.bottomMargin = dp(8);
        overlay.addView(previewRow, prLp);

        titleView = label(20, 0xFFFFFFFF);
        titleView.setSingleLine(true);
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleView.setText(title);
        overlay.addView(titleView);

        bar = new Bar(this);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(30));
        barLp.topMargin = dp(2);
        overlay.addView(bar, barLp);
        // Drags on the bar scrub with mark snapping; taps elsewhere on the picture go to
        // onPictureTouch through the root.
        bar.setOnTouchListener(this::onBarTouch);

        LinearLayout keys = new LinearLayout(this);
        timeView = label(17, 0xFFFFFFFF);
        hintView = label(14, 0xFFA89C90);
        hintView.setGravity(Gravity.END);
        hintView.setText("OK 暫停　←→ 快轉（按住加速）　↓ 選單　返回 離開");
        keys.addView(timeView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The time text gets one third of the row and the key hint two thirds.
        keys.addView(hintView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        LinearLayout.LayoutParams kLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        kLp.topMargin = dp(8);
        overlay.addView(keys, kLp);

        menuRow = new LinearLayout(this);
        menuRow.setOrientation(LinearLayout.VERTICAL);
        menuRow.setVisibility(View.GONE);
        LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLp.topMargin = dp(14);
        overlay.addView(menuRow, mLp);

        // Children of root are stacked in insertion order: video, overlay, toast, info panel, side
        // panel, then the cover, which draws above everything.
        root.addView(overlay, ovLp);

        toast = label(18, 0xFFFFFFFF);
        toast.setPadding(dp(18), dp(8), dp(18), dp(8));
        toast.setBackground(round(0xB3000000));
        toast.setVisibility(View.GONE);
        android.widget.FrameLayout.LayoutParams tLp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tLp.topMargin = dp(48);
        root.addView(toast, tLp);

        // buildInfo always returns a panel, empty when the film has no info, so later visibility
        // calls never meet null.
        infoPanel = buildInfo();
        infoPanel.setVisibility(View.GONE);
        root.addView(infoPanel, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Side menu of actions for this film.
        sidePanel = new LinearLayout(this);
        sidePanel.setOrientation(LinearLayout.VERTICAL);
        sidePanel.setPadding(dp(20), dp(20), dp(20), dp(16));
        android.graphics.drawable.GradientDrawable sp = new android.graphics.drawable.GradientDrawable();
        sp.setColor(0xF71C1816);
        sp.setCornerRadius(dp(16));
        sidePanel.setBackground(sp);
        sidePanel.setVisibility(View.GONE);
        if (info != null) {
            TextView num = label(16, YELLOW);
            num.setText(info.optString("num"));
            num.getPaint().setFakeBoldText(true);
            sidePanel.addView(num);
            TextView t2 = label(13, 0xFFD8CFC4);
            t2.setText(info.optString("title"));
            t2.setMaxLines(2);
            t2.setEllipsize(android.text.TextUtils.TruncateAt.END);
            t2.setPadding(0, dp(4), 0, dp(10));
            sidePanel.addView(t2);
        }
        sideScroll = new android.widget.ScrollView(this);
        sideScroll.setVerticalScrollBarEnabled(false);
        sideList = new LinearLayout(this);
        sideList.setOrientation(LinearLayout.VERTICAL);
        sideScroll.addView(sideList);
        sidePanel.addView(sideScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView snote = label(12, 0xFFA89C90);
        snote.setText("↑↓ 選擇　OK 確定　返回 關閉");
        snote.setPadding(0, dp(10), 0, 0);
        sidePanel.addView(snote);
        // The side panel is 330dp wide, anchored to the right edge with margins on three sides.
        android.widget.FrameLayout.LayoutParams spLp = new android.widget.FrameLayout.LayoutParams(dp(330), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        spLp.setMargins(0, dp(28), dp(36), dp(28));
        root.addView(sidePanel, spLp);

        // Full-screen cover image.
        coverView = new android.widget.FrameLayout(this);
        coverView.setBackgroundColor(0xFF000000);
        coverView.setVisibility(View.GONE);
        root.addView(coverView, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
        // Focus on the root lets remote key events reach onKeyDown, since the PlayerView was made
        // non-focusable.
        root.setFocusable(true);
        root.requestFocus();
        // The root's touch listener receives every touch on the picture that no child consumes,
        // and all gesture logic starts there.
        root.setOnTouchListener(this::onPictureTouch);
        infoPanel.setOnClickListener(v -> infoPanel.setVisibility(View.GONE));
        coverView.setOnClickListener(v -> coverView.setVisibility(View.GONE));
        // A clickable side panel consumes touches inside it, so they never reach the root's
        // gesture handling.
        sidePanel.setClickable(true);
    }

    // ---- tap rules ------------------------------------------------------
    // Taps on the left or right third jump back or forward; more taps in a row jump further.
    // The jump happens once the taps stop coming.
    private static final int[] TAP_JUMP = {0, 0, 10, 30, 120, 300, 600};
    /**
     * taps counts consecutive taps on one side, and tapDir is -1 for left or 1 for right; tapsDone
     * reads both and resets the count.
     */
    private int taps, tapDir;
    /**
     * Runs 320 ms after the last tap. Three right taps give taps = 3 and TAP_JUMP[3] = 30, so it
     * seeks 30 s forward; a single tap maps to 0 and does nothing, and seven or more taps are
     * capped at 600 s.
     */
    private final Runnable tapsDone = () -> {
        int n = Math.min(taps, TAP_JUMP.length - 1), dir = tapDir;
        taps = 0;
        if (TAP_JUMP[n] > 0) {
            double to = now() + dir * TAP_JUMP[n];
            seekTo(to);
            say((dir > 0 ? "+" : "-") + span(TAP_JUMP[n]) + " → " + clock(to));
        }
    };
    /**
     * Whole minutes from 60 s up, by integer division (90 s shows as 1 minute); below that,
     * seconds.
     */
    private static String span(int s) { return s >= 60 ? (s / 60) + " 分鐘" : s + " 秒"; }
    /**
     * Changing side restarts the count, and each tap pushes the pending jump back another 320 ms,
     * so a quick run of taps becomes one seek.
     */
    private void countTap(int dir) {
        if (dir != tapDir) taps = 0;
        tapDir = dir;
        taps++;
        int n = Math.min(taps, TAP_JUMP.length - 1);
        // The first tap shows no toast, because TAP_JUMP[1] is 0; the hint appears from the second
        // tap on.
        if (TAP_JUMP[n] > 0) say((dir > 0 ? "快進 " : "倒退 ") + span(TAP_JUMP[n]));
        h.removeCallbacks(tapsDone);
        h.postDelayed(tapsDone, 320);
    }

    // Holding on the left or right third rewinds or fast-forwards, faster the longer it is held.
    private static final long HOLD_MS = 500;
    /**
     * The active gesture: empty until decided, then "hold", "pinch", "pan", "scrub" or "vol";
     * ACTION_DOWN and gesture end reset it.
     */
    private String mode = "";
    /**
     * zone is the third of the picture the finger went down in: -1 left, 0 middle, 1 right.
     * holdDir is the direction of a running hold.
     */
    private int zone, holdDir;
    /**
     * zoom runs from 1 to 8 and panX/panY are the surface translation in pixels; the rest track
     * the finger for drag deltas.
     */
    private float zoom = 1f, panX, panY, downX, downY, lastX, lastY;
    private android.view.ScaleGestureDetector pinch;
    private boolean moved;
    /**
     * dragFrom and volFrom are the position and volume when a drag began, so each move is measured
     * from the start rather than accumulated.
     */
    private double dragFrom;
    private int volFrom;
    /**
     * Posted HOLD_MS after a side touch-down and cancelled by a move, a second finger or lifting.
     */
    private final Runnable longPress = () -> {
        // The finger has not come back: this is a hold, not a tap.
        if (moved || !mode.isEmpty()) return;
        mode = "hold";
        startHold(zone);
    };
    private long holdFrom;
    private int holdRate;
    /**
     * Every 100 ms the hold advances the target at a rate that doubles every 1.5 s: 2× for the
     * first 1.5 s, then 4×, 8×, up to 128× after 9 s.
     */
    private final Runnable holdTick = new Runnable() {
        @Override public void run() {
            double dur = duration();
            // Adding rate × 0.1 s per 100 ms tick moves the target rate seconds per real second;
            // at 8× that is 0.8 s per tick.
            int rate = (int) Math.min(128, 2L << Math.min(6, (android.os.SystemClock.uptimeMillis() - holdFrom) / 1500));
            if (rate != holdRate) {
                holdRate = rate;
                say((holdDir > 0 ? "▶▶ " : "◀◀ ") + rate + "×");
            }
            target = Math.max(0, target + holdDir * rate * 0.1);
            // The target stays between 0 and one second before the end, the same bound used by
            // seekTo and the bar.
            if (dur > 0) target = Math.min(target, dur - 1);
            update();
            // Fetch the preview frame once the target settles.
            h.removeCallbacks(loadFrame);
            h.postDelayed(loadFrame, 120);
            h.postDelayed(this, 100);
        }
    };

    /**
     * Begins a hold scrub from the current position; the player keeps running until endHold seeks.
     */
    private void startHold(int dir) {
        holdDir = dir;
        holdRate = 0;
        holdFrom = android.os.SystemClock.uptimeMillis();
        scrubbing = true;
        // Clears any mark parking left over from a key scrub, so this hold is not frozen on it.
        stopped = false;
        target = now();
        previewRow.setVisibility(View.VISIBLE);
        overlay.setVisibility(View.VISIBLE);
        h.removeCallbacks(hide);
        h.post(holdTick);
    }
    /**
     * Stopping the tick first means no further step moves the target after the seek is issued.
     */
    private void endHold() {
        h.removeCallbacks(holdTick);
        commitScrub();
    }

    // ---- progress bar: drag to scrub, preview under the finger ----------
    private boolean onBarTouch(View v, MotionEvent e) {
        // Without a player the event falls through; with an unknown duration the touch is consumed
        // but ignored.
        if (player == null) return false;
        double dur = duration();
        if (dur <= 0) return true;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float width = Math.max(1, v.getWidth());
                // The finger's x maps linearly onto the part: x 250 on a 1000 px bar with a 3600 s
                // part gives 900 s, clamped to 0 and dur - 1.
                double pos = Math.max(0, Math.min(dur - 1, e.getX() / width * dur));
                // A mark within 16dp pulls the scrub onto itself; the closest mark of this part wins.
                double hit = -1;
                double[] hitMark = null;
                // The snap radius in seconds is 16dp of bar width; at density 1 on a 1000 px bar
                // of a 3600 s part that is 57.6 s.
                double snap = dp(16) / width * dur;
                int cur = partNumber();
                for (double[] m : marks) if ((int) m[0] == cur && Math.abs(m[1] - pos) <= snap
                        && (hit < 0 || Math.abs(m[1] - pos) < Math.abs(hit - pos))) { hit = m[1]; hitMark = m; }
                if (hit >= 0) {
                    // Toast and haptic tick fire only on arrival at a new mark, not on every move
                    // that stays on it.
                    if (hit != snappedTo) { say(markName(hitMark)); v.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK); }
                    pos = hit;
                }
                snappedTo = hit;
                scrubbing = true;
                stopped = false;
                target = pos;
                previewRow.setVisibility(View.VISIBLE);
                overlay.setVisibility(View.VISIBLE);
                h.removeCallbacks(hide);
                update();
                h.removeCallbacks(loadFrame);
                h.postDelayed(loadFrame, 120);
                return true;
            // Lifting the finger seeks to the target and restarts the overlay's hide timer.
            case MotionEvent.ACTION_UP: snappedTo = -1; commitScrub(); showOverlay(); return true;
            // A cancelled gesture abandons the scrub without seeking and hides the preview right
            // away.
            case MotionEvent.ACTION_CANCEL: snappedTo = -1; scrubbing = false; previewRow.setVisibility(View.GONE); return true;
            default: return true;
        }
    }

    /**
     * Pan is clamped to half the extra size, so the scaled picture always covers its bounds: at
     * zoom 2 on a 1920 px surface, panX stays within ±960 px.
     */
    private void applyZoom() {
        // Zoom and pan the video surface itself, keeping the picture inside its bounds.
        View v = playerView == null ? null : playerView.getVideoSurfaceView();
        if (v == null) return;
        float w = v.getWidth(), hh = v.getHeight();
        float maxX = (zoom - 1) * w / 2f, maxY = (zoom - 1) * hh / 2f;
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
        v.setScaleX(zoom);
        v.setScaleY(zoom);
        v.setTranslationX(panX);
        v.setTranslationY(panY);
    }

    // ---- the picture: gestures -------------------------------------------
    // The whole picture takes touch: taps, holds, drags and pinch.

    private boolean onPictureTouch(View container, MotionEvent m) {
        if (player == null) return false;
        // The scale detector is created on the first touch; its listener closes over the container
        // to find the view's centre.
        if (pinch == null) pinch = new android.view.ScaleGestureDetector(this,
                new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(android.view.ScaleGestureDetector d) {
                        float old = zoom;
                        // The zoom factor is clamped between 1 (no zoom) and 8.
                        zoom = Math.max(1f, Math.min(8f, zoom * d.getScaleFactor()));
                        // zoom toward the fingers
                        float fx = d.getFocusX() - container.getWidth() / 2f, fy = d.getFocusY() - container.getHeight() / 2f;
                        float k = zoom / old;
                        // Scaling the offset between the focus and the current pan by k keeps the
                        // point under the fingers fixed while zooming.
                        panX = fx - (fx - panX) * k;
                        panY = fy - (fy - panY) * k;
                        // Back at 1× the pan is cleared, so the picture is centred again.
                        if (zoom == 1f) { panX = 0; panY = 0; }
                        applyZoom();
                        say("畫面 " + Math.round(zoom * 100) + "%");
                        return true;
                    }
                });
        // Every event goes to the pinch detector first, even ones the code below then handles as
        // taps or drags.
        pinch.onTouchEvent(m);

        // A second finger turns the gesture into a pinch once: a pending hold is cancelled, a
        // running hold or scrub drag commits, and later moves are left to the detector.
        if (m.getPointerCount() > 1) { if (!"pinch".equals(mode)) { h.removeCallbacks(longPress); if ("hold".equals(mode) || "scrub".equals(mode)) endHold(); mode = "pinch"; } return true; }

        switch (m.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = downX = m.getX(); lastY = downY = m.getY();
                moved = false;
                mode = "";
                {
                    float w = Math.max(1, container.getWidth());
                    // The width is at least 1, so the thirds are defined even before layout.
                    zone = downX < w / 3 ? -1 : downX > w * 2 / 3 ? 1 : 0;
                }
                // Holds only on the sides, unzoomed, with no side panel open.
                if (zone != 0 && zoom == 1f && sideAt < 0)
                    h.postDelayed(longPress, HOLD_MS);
                return true;

            case MotionEvent.ACTION_MOVE: {
                if ("pinch".equals(mode)) return true;
                float dx = m.getX() - downX, dy = m.getY() - downY;
                // Movement under 10dp still counts as a tap; past it the gesture type is decided
                // once, from the first large move.
                if (!moved && Math.hypot(dx, dy) > dp(10)) {
                    moved = true;
                    h.removeCallbacks(longPress);
                    // Zoomed in, a drag pans; in the middle, a sideways drag scrubs and an upright one sets the volume.
                    if (mode.isEmpty()) mode = zoom > 1f ? "pan" : zone == 0 && Math.abs(dx) > Math.abs(dy) ? "scrub"
                            : zone == 0 ? "vol" : "";
                    // A scrub drag starts from the current position and clears any mark parking.
                    if ("scrub".equals(mode)) { dragFrom = now(); scrubbing = true; stopped = false; }
                    else if ("vol".equals(mode)) volFrom = ((android.media.AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
                }
                // Pan adds the change since the last event, not since touch-down, then applyZoom
                // clamps it.
                if ("pan".equals(mode)) { panX += m.getX() - lastX; panY += m.getY() - lastY; applyZoom(); }
                else if ("scrub".equals(mode)) {
                    double d = duration();
                    // A full-width drag moves three minutes.
                    target = Math.max(0, dragFrom + dx / Math.max(1, container.getWidth()) * 180);
                    // Example: a drag of half the width from 100 s gives 190 s, clamped to dur - 1
                    // when the duration is known.
                    if (d > 0) target = Math.min(target, d - 1);
                    previewRow.setVisibility(View.VISIBLE);
                    overlay.setVisibility(View.VISIBLE);
                    update();
                    h.removeCallbacks(loadFrame);
                    h.postDelayed(loadFrame, 120);
                } else if ("vol".equals(mode)) {
                    android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
                    int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
                    // Dragging up (negative dy) raises the volume, and a full-height drag spans
                    // 1.5× the range. With max 15 and volume 5, dragging up half the height gives
                    // 5 + 11 = 16, clamped to 15.
                    int to = Math.max(0, Math.min(max, volFrom - Math.round(dy / Math.max(1, container.getHeight()) * 1.5f * max)));
                    am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, to, 0);
                    // The toast shows the volume as a percentage of the stream maximum.
                    say("音量 " + Math.round(to * 100f / Math.max(1, max)));
                }
                lastX = m.getX();
                lastY = m.getY();
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any end of gesture cancels a pending hold, so a short touch on the side never
                // starts one.
                h.removeCallbacks(longPress);
                {
                    String m0 = mode;
                    mode = "";
                    if ("hold".equals(m0)) { endHold(); return true; }
                    if ("scrub".equals(m0)) { commitScrub(); return true; }
                    // Drags, pinches, pans, volume changes and cancels stop here; only a plain
                    // lift that never moved counts as a tap.
                    if (!m0.isEmpty() || moved || m.getActionMasked() != MotionEvent.ACTION_UP) return true;
                    // A tap in the middle plays or pauses; paused, the menu opens.
                    if (sideAt >= 0) { closeSide(); return true; }
                    if (zone == 0) {
                        toggle();
                        // After the toggle, a playing film hides the menu and overlay, and a
                        // paused one opens the menu.
                        if (player.isPlaying()) { closeMenu(); overlay.setVisibility(View.GONE); }
                        else openMenu();
                    } else {
                        countTap(zone);   // taps on the sides jump back or forward
                    }
                }
                return true;

        }
        return true;
    }

    /**
     * Builds every overlay text label: size in sp, colour, and a dark shadow so the text reads
     * over bright video.
     */
    private TextView label(int sp, int color) {
        TextView t = new TextView(this);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setShadowLayer(4, 0, 1, 0xFF000000);
        return t;
    }

    // ---- info panel (plot, cast…) ---------------------------------------
    private View buildInfo() {
        // Returns a full-screen panel with a 560dp text column on the left; without info it stays
        // empty apart from the dark background.
        android.widget.FrameLayout box = new android.widget.FrameLayout(this);
        box.setBackgroundColor(0xF5080605);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(56), dp(36), dp(32), dp(24));
        box.addView(col, new android.widget.FrameLayout.LayoutParams(dp(560), ViewGroup.LayoutParams.MATCH_PARENT));
        if (info == null) return box;
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.FIT_START);
        poster.setAdjustViewBounds(true);
        android.widget.FrameLayout.LayoutParams pl = new android.widget.FrameLayout.LayoutParams(dp(340), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        pl.topMargin = dp(36);
        pl.rightMargin = dp(40);
        box.addView(poster, pl);
        // The poster is fetched on the frames executor and set on the main thread, so a slow
        // request never blocks the UI.
        String purl = base + "/cover/" + work + "?size=card";
        frames.execute(() -> { android.graphics.Bitmap pbit = coverImage(purl);
            if (pbit != null) h.post(() -> poster.setImageBitmap(pbit)); });

        TextView num = label(15, YELLOW);
        num.setText(info.optString("num"));
        num.getPaint().setFakeBoldText(true);
        col.addView(num);
        TextView t = label(22, 0xFFFFFFFF);
        t.setText(info.optString("title"));
        t.setMaxLines(3);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        t.getPaint().setFakeBoldText(true);
        t.setPadding(0, dp(4), 0, dp(2));
        col.addView(t);
        if (!info.optString("alt").isEmpty()) { TextView alt = label(13, 0xFFA89C90); alt.setText(info.optString("alt")); alt.setMaxLines(2); col.addView(alt); }

        JSONArray facts = info.optJSONArray("facts");
        if (facts != null) {   // facts in two columns
            LinearLayout grid = new LinearLayout(this);
            grid.setOrientation(LinearLayout.VERTICAL);
            grid.setPadding(0, dp(14), 0, dp(6));
            LinearLayout rowBox = null;
            for (int fi = 0; fi < facts.length(); fi++) {
                JSONArray p = facts.optJSONArray(fi);
                if (p == null) continue;
                // Facts are [key, value] arrays; a new row starts at every even index, putting two
                // pairs side by side.
                if (fi % 2 == 0) { rowBox = new LinearLayout(this); LinearLayout.LayoutParams rw = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rw.bottomMargin = dp(6); grid.addView(rowBox, rw); }
                TextView k = label(14, 0xFFA89C90);
                k.setText(p.optString(0));
                k.setPadding(0, 0, dp(12), 0);
                TextView vv = label(14, 0xFFFFFFFF);
                vv.setText(p.optString(1));
                vv.setSingleLine(true);
                vv.setEllipsize(android.text.TextUtils.TruncateAt.END);
                vv.setPadding(0, 0, dp(18), 0);
                rowBox.addView(k, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rowBox.addView(vv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            col.addView(grid);
        }
        // Each pair is a heading shown to the user and the info key of a string array joined with
        // middle dots.
        String[][] labels = {{"類型", "genres"}, {"主題", "themes"}, {"標籤", "tags"}};
        for (String[] lab : labels) {
            JSONArray ja = info.optJSONArray(lab[1]);
            if (ja == null || ja.length() == 0) continue;
            StringBuilder sb = new StringBuilder();
            for (int gi = 0; gi < ja.length(); gi++) { sb.append(gi > 0 ? " · " : "").append(ja.optString(gi)); }
            TextView g = label(14, 0xFFFFFFFF);
            g.setText(lab[0] + "　" + sb);
            g.setMaxLines(2);
            g.setEllipsize(android.text.TextUtils.TruncateAt.END);
            g.setPadding(0, dp(2), 0, dp(4));
            col.addView(g);
        }
        if (!info.optString("plot").isEmpty()) {
            TextView plot = label(15, 0xFFE6DDD2);
            plot.setText(info.optString("plot"));
            plot.setLineSpacing(0, 1.35f);
            plot.setMaxLines(8);
            plot.setEllipsize(android.text.TextUtils.TruncateAt.END);
            plot.setPadding(0, dp(12), 0, 0);
            col.addView(plot);
        }
        TextView note = label(13, 0xFFA89C90);
        note.setText("返回 或 OK 關閉");
        note.setPadding(0, dp(14), 0, 0);
        col.addView(note);
        return box;
    }

    /**
     * One worker thread for preview stills and covers, so requests run one after another;
     * onDestroy stops it with shutdownNow.
     */
    private final java.util.concurrent.ExecutorService frames = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Keeps the 40 most recently used stills, keyed by full frame URL; LruCache counts entries
     * when sizeOf is not overridden.
     */
    private final android.util.LruCache<String, android.graphics.Bitmap> frameCache = new android.util.LruCache<>(40);
    /**
     * The URL most recently asked for; older requests compare against it and drop out.
     */
    private String frameWanted = "";

    private ImageView previewImage;
    private android.widget.FrameLayout previewRow;
    private boolean stopped;   // hit a mark: the scrub parks there until the hand lets go
    /**
     * Posted with a 120 ms delay after each target change and cancelled before each repost, so a
     * fast drag ends in one fetch.
     */
    private final Runnable loadFrame = this::fetchFrame;
    private double shift;

    /**
     * Does nothing once scrubbing has ended; the cache is checked on the main thread before any
     * background work.
     */
    private void fetchFrame() {
        if (!scrubbing) return;
        // Round to 10 s so nearby positions share a cached frame.
        long t = Math.round(target / 10d) * 10;
        String url = base + "/frame/" + work + "?part=" + partNumber() + "&t=" + t;
        frameWanted = url;
        android.graphics.Bitmap hit = frameCache.get(url);
        if (hit != null) { showStill(hit); return; }
        frames.execute(() -> {
            // The finger may have moved on while we were waiting — never show a frame for the past.
            if (!url.equals(frameWanted)) return;
            android.graphics.Bitmap bit = Hub.image(url);
            // Only successful images are cached, so a failed still is asked for again on the next
            // request for that URL.
            if (bit != null) frameCache.put(url, bit);
            h.post(() -> {
                // Checked again on the main thread, because the finger may have moved on while the
                // image loaded.
                if (!url.equals(frameWanted)) return;
                if (bit != null) showStill(bit); else previewImage.setVisibility(View.GONE);
            });
        });
    }

    private void showStill(android.graphics.Bitmap bit) {
        previewImage.setImageBitmap(bit);
        previewImage.setVisibility(View.VISIBLE);
    }

    /**
     * Runs from update() and only while the preview row is showing.
     */
    private void placePreview() {
        if (previewRow.getVisibility() != View.VISIBLE) return;
        double dur = duration();
        float frac = dur > 0 ? (float) (target / dur) : 0;
        // Center the preview over the target position, kept inside the row.
        int w = previewBox.getLayoutParams().width;
        // Example: target 900 s of 3600 s on a 1000 px bar with a 240 px box gives 250 - 120 = 130
        // px, clamped between 0 and the row width minus the box.
        int x = Math.max(0, Math.min((int) (frac * bar.getWidth() - w / 2f), previewRow.getWidth() - w));
        android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) previewBox.getLayoutParams();
        // Layout params are only reapplied when the margin changes, which saves a relayout on
        // every tick.
        if (lp.leftMargin != x) { lp.leftMargin = x; previewBox.setLayoutParams(lp); }
        previewTime.setText(clock(target));
    }

    // ---- TV remote menu (↓ opens it, ←→ to move, OK to choose) ----------
    private void buildMenu() {
        menuRow.removeAllViews();
        menuViews.clear();
        menuActions.clear();

        addItem(player.isPlaying() ? "❚❚ 暫停" : "▶ 播放", this::toggle);
        // From a later part, the first part is reloaded at 0; within the first part, a plain seek
        // is enough.
        addItem("⟲ 從頭播放", () -> { if (idx > 0) start(0, 0, false); else seekTo(0); });
        addItem("速度 " + speedName(SPEEDS[speedAt]) + "×", () -> {
            // Speeds wrap around: from 16× the next choice is 1× again.
            speedAt = (speedAt + 1) % SPEEDS.length;
            player.setPlaybackSpeed(SPEEDS[speedAt]);
            say("速度 " + speedName(SPEEDS[speedAt]) + "×");
        });
        if (!subUrls.isEmpty()) {
            addItem(subAt >= 0 ? subLabels.get(subAt) : "關閉字幕", () -> {
                // Subtitle choice cycles through each track, then off (-1), then back to the
                // first.
                subAt = subAt + 1 >= subUrls.size() ? -1 : subAt + 1;
                applySubs();
                say(subAt >= 0 ? subLabels.get(subAt) : "關閉字幕");
            });
        }
        addItem("＋ 書籤", this::bookmark);
        if (info != null) addItem("ⓘ 資訊", () -> { closeMenu(); infoPanel.setVisibility(View.VISIBLE); });
        if (!side.isEmpty()) addItem("☰ 選單", () -> { closeMenu(); openSide(); });
        // The next part after the last one wraps to the first.
        if (parts.length() > 1) addItem("下一段（" + (idx + 1) + "/" + parts.length() + "）",
                () -> start((idx + 1) % parts.length(), 0, false));
        addItem("離開", this::leave);

        // Keeps the highlight on the same index after a rebuild, clamped in case the item count
        // changed.
        menuAt = Math.max(0, Math.min(menuAt, menuViews.size() - 1));
        paintMenu();
        fitMenu();
    }

    /** Re-flow the menu into rows at the largest text size whose single row fits the overlay's width. */
    private void fitMenu() {
        // Before the overlay is laid out its width is 0, so the screen width minus 32dp stands in.
        int max = overlay.getWidth() - overlay.getPaddingLeft() - overlay.getPaddingRight();
        if (max <= 0) max = getResources().getDisplayMetrics().widthPixels - dp(32);

        int chosen = 12;
        // Picks the largest text size at which all items fit in one row; if none does, 12 is used
        // and the items wrap onto more rows.
        for (int s : new int[]{17, 15, 13, 12}) { if (rowWidth(s) <= max) { chosen = s; break; } }

        menuRow.removeAllViews();
        LinearLayout row = null;
        int used = 0;
        for (TextView v : menuViews) {
            // Items are moved between rows on every refit, so each must leave its old parent
            // first.
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            styleItem(v, chosen);
            v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int w = v.getMeasuredWidth() + gap(chosen);
            // A new row starts when the next item would pass the available width; rows after the
            // first get an 8dp top margin.
            if (row == null || used + w > max) {
                row = new LinearLayout(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (menuRow.getChildCount() > 0) lp.topMargin = dp(8);
                menuRow.addView(row, lp);
                used = 0;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = gap(chosen);
            row.addView(v, lp);
            used += w;
        }
    }

    /**
     * The gap between items is 12dp at the largest size and 6dp otherwise; rowWidth and fitMenu
     * both add it.
     */
    private int gap(int size) { return dp(size >= 17 ? 12 : 6); }

    /**
     * Padding shrinks with the text size: 18, 14 or 10dp across, and 8 or 6dp vertically.
     */
    private void styleItem(TextView t, int size) {
        t.setTextSize(size);
        int px = dp(size >= 17 ? 18 : size >= 15 ? 14 : 10);
        t.setPadding(px, dp(size >= 15 ? 8 : 6), px, dp(size >= 15 ? 8 : 6));
    }

    /**
     * Restyles and measures every item at the given size and sums the widths plus gaps, giving the
     * width of a single row.
     */
    private int rowWidth(int size) {
        int total = 0;
        for (TextView t : menuViews) {
            styleItem(t, size);
            t.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            total += t.getMeasuredWidth() + gap(size);
        }
        return total;
    }

    /**
     * Each item captures its own index, so a tap selects it, runs its action, and rebuilds the
     * menu unless the action closed it or is finishing the activity.
     */
    private void addItem(String text, Runnable action) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setSingleLine(true);
        styleItem(t, 17);
        int index = menuViews.size();
        t.setOnClickListener(w -> { menuAt = index; paintMenu(); action.run(); if (menuAt >= 0 && !isFinishing()) buildMenu(); showOverlay(); });
        menuViews.add(t);
        menuActions.add(action);
    }

    /**
     * Only the selected item is highlighted and enlarged by 6%; the others get a faint background.
     */
    private void paintMenu() {
        for (int i = 0; i < menuViews.size(); i++) {
            TextView t = menuViews.get(i);
            boolean on = i == menuAt;
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(on ? YELLOW : 0x2EFFFFFF);
            bg.setCornerRadius(dp(99));
            t.setBackground(bg);
            t.setTextColor(on ? 0xFF000000 : 0xFFFFFFFF);
            t.setScaleX(on ? 1.06f : 1);
            t.setScaleY(on ? 1.06f : 1);
        }
    }

    /**
     * Opening always starts the highlight on the first item and swaps the key hint for menu keys.
     */
    private void openMenu() {
        menuAt = 0;
        buildMenu();
        menuRow.setVisibility(View.VISIBLE);
        hintView.setText("←→ 選擇　OK 確定　↑ 或 返回 關閉選單");
        showOverlay();
    }

    /**
     * Closing restores the playback key hint and restarts the overlay's hide timer.
     */
    private void closeMenu() {
        menuAt = -1;
        menuRow.setVisibility(View.GONE);
        hintView.setText("OK 暫停　←→ 快轉（按住加速）　↓ 選單　返回 離開");
        showOverlay();
    }

    // ---- keys ------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Back goes to the default handling, which calls onBackPressed; without a player every key
        // goes there too.
        if (player == null || keyCode == KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, e);
        int rep = e.getRepeatCount();
        boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;

        // A full-screen picture owns the remote until it is closed.
        if (coverView.getVisibility() == View.VISIBLE) { if (ok && rep == 0) coverView.setVisibility(View.GONE); return true; }
        // The info panel swallows every key while shown; only a fresh OK press closes it.
        if (infoPanel.getVisibility() == View.VISIBLE) { if (ok && rep == 0) infoPanel.setVisibility(View.GONE); return true; }

        // The side panel takes all keys while open. Up and down move without wrapping, left closes
        // it, and a first OK press runs the entry.
        if (sideAt >= 0) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) moveSide(-1);
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) moveSide(1);
            else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) closeSide();
            else if (ok && rep == 0) runSide(sideAt);
            return true;   // 面板開著就別把鍵漏給影片
        }
        if (menuAt >= 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left and right wrap around the item list; adding the size before the modulo
                    // keeps the index from going negative.
                    menuAt = (menuAt - 1 + menuViews.size()) % menuViews.size();
                    paintMenu();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    menuAt = (menuAt + 1) % menuViews.size();
                    paintMenu();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    closeMenu();
                    break;
                default:
                    // Only the first OK press runs an action, so holding OK does not fire it again
                    // and again.
                    if (ok && rep == 0) { menuActions.get(menuAt).run(); if (menuAt >= 0 && !isFinishing()) buildMenu(); }
            }
            showOverlay();
            return true;
        }

        // 按住 ←→ 越久，每一步跳得越遠。
        double s = rep < 4 ? 10 : rep < 10 ? 30 : 60;
        switch (keyCode) {
            // Left and right only move the scrub target; the seek happens when the key comes up,
            // in onKeyUp.
            case KeyEvent.KEYCODE_DPAD_LEFT: scrub(-s); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: scrub(s); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (rep == 0) openMenu();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP: showOverlay(); return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT: next(); return true;
            // Media fast-forward and rewind seek 30 s at once, without scrubbing; seekTo clamps
            // the result.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: seekTo(now() + 30); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND: seekTo(now() - 30); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY: player.play(); return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: player.pause(); return true;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // While a scrub is pending, OK commits it instead of toggling playback.
                if (rep == 0) { if (scrubbing) commitScrub(); else toggle(); }
                break;
            default:
                return super.onKeyDown(keyCode, e);
        }
        showOverlay();
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e) {
        // Left and right are consumed whether or not a scrub was pending.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Releasing the key seeks to the target once, so a long hold ends in a single seek
            // instead of one per repeat.
            if (menuAt < 0 && sideAt < 0 && infoPanel.getVisibility() != View.VISIBLE) commitScrub();
            return true;
        }
        return super.onKeyUp(keyCode, e);
    }

    @Override   // Back closes the topmost thing first, then leaves
    public void onBackPressed() {
        // Back closes the topmost layer first, in order: cover, side panel, info panel, menu,
        // pending scrub; only then does it leave.
        if (coverView != null && coverView.getVisibility() == View.VISIBLE) { coverView.setVisibility(View.GONE); return; }
        if (sideAt >= 0) { closeSide(); return; }
        if (infoPanel != null && infoPanel.getVisibility() == View.VISIBLE) { infoPanel.setVisibility(View.GONE); return; }
        if (menuAt >= 0) { closeMenu(); return; }
        // Back during a scrub drops the target without seeking, and update() returns the display
        // to the player's position.
        if (scrubbing) { scrubbing = false; stopped = false; previewRow.setVisibility(View.GONE); update(); return; }
        leave();
    }

    /** Move the scrub target by the given seconds, stopping at the first mark passed. */
    private void scrub(double signed) {
        // The first key step begins from the current position.
        if (!scrubbing) { scrubbing = true; target = now(); }
        // Parked on a mark until the key is released.
        if (stopped) return;

        double d = duration();
        // The proposed target, clamped to the part, before marks are considered.
        double next = Math.max(0, target + signed);
        if (d > 0) next = Math.min(next, d - 1);

        // The first mark passed in the moving direction.
        int p = partNumber();
        double mark = -1;
        double[] hitMark = null;
        for (double[] q : marks) {
            if ((int) q[0] != p) continue;
            // The 0.5 s margin skips a mark the target already sits on. From 580 s with a +30
            // step, marks at 600 and 605 both lie ahead, and the nearer one, 600, is chosen.
            boolean ahead = q[1] > target + 0.5 && q[1] <= next;
            boolean back = q[1] < target - 0.5 && q[1] >= next;
            if ((signed > 0 ? ahead : back) && (mark < 0 || (signed > 0 ? q[1] < mark : q[1] > mark))) { mark = q[1]; hitMark = q; }
        }
        // Hitting a mark parks the target there and sets stopped, so further repeats of the held
        // key do nothing until release.
        if (mark >= 0) { stopped = true; say(markName(hitMark)); next = mark; }

        target = next;
        previewRow.setVisibility(View.VISIBLE);
        showOverlay();
        update();
        h.removeCallbacks(loadFrame);
        h.postDelayed(loadFrame, 120);
    }

    /**
     * Ends the scrub and seeks; the preview hides 600 ms later unless a new scrub has started in
     * the meantime.
     */
    private void commitScrub() {
        if (!scrubbing) return;
        scrubbing = false;
        stopped = false;
        seekTo(target);
        h.postDelayed(() -> { if (!scrubbing) { previewRow.setVisibility(View.GONE); previewImage.setVisibility(View.GONE); } }, 600);
    }

    /** Chapter number, or the bookmark's time. */
    private String markName(double[] m) {
        // Chapters show their number; bookmarks, and marks with fewer than three elements, show
        // their time in the part.
        return m.length > 2 && m[2] > 0 ? "第 " + (int) m[2] + " 章" : "書籤 " + clock(m[1]);
    }

    /**
     * Opening always highlights the first entry.
     */
    private void openSide() {
        sideAt = 0;
        paintSide();
        sidePanel.setVisibility(View.VISIBLE);
        showOverlay();
    }

    private void closeSide() {
        sideAt = -1;
        sidePanel.setVisibility(View.GONE);
    }

    private void moveSide(int dir) {
        // Moving clamps at both ends of the list instead of wrapping.
        sideAt = Math.max(0, Math.min(side.size() - 1, sideAt + dir));
        paintSide();
    }

    /**
     * Rebuilds every row, so a change of highlight or label is shown by repainting the whole list.
     */
    private void paintSide() {
        sideList.removeAllViews();
        boolean relHead = false;
        for (int i = 0; i < side.size(); i++) {
            String[] entry = side.get(i);
            // Entries whose action starts with "rel:" are the related-film searches; only the
            // first one gets the heading row.
            if (entry[1].startsWith("rel:") && !relHead) {
                relHead = true;   // 第一個「找相關」項目前加一行標題
                TextView head = label(12, 0xFFA89C90);
                head.setText("找相關影片");
                head.setPadding(dp(4), dp(10), 0, dp(4));
                sideList.addView(head);
            }
            TextView t = new TextView(this);
            t.setText(entry[0]);
            t.setTextSize(16);
            t.setSingleLine(true);
            t.setEllipsize(android.text.TextUtils.TruncateAt.END);
            t.setPadding(dp(12), dp(8), dp(12), dp(8));
            boolean on = i == sideAt;
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(on ? YELLOW : 0x00000000);
            bg.setCornerRadius(dp(8));
            t.setBackground(bg);
            t.setTextColor(on ? 0xFF000000 : 0xFFFFFFFF);
            int mi = i;
            // A tap selects the row and runs it, the same path as OK on the remote.
            t.setOnClickListener(w -> { sideAt = mi; runSide(mi); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(3);
            sideList.addView(t, lp);
            // 選到哪裡跟到哪裡：長清單只用上下鍵會走出畫面。
            if (on) sideScroll.post(() -> {
                // Posted, so it runs after layout when the row's top and bottom are known; it
                // scrolls only as far as needed to bring the row fully into view.
                int top = t.getTop(), bot = t.getBottom(), sy = sideScroll.getScrollY(), sh = sideScroll.getHeight();
                if (top < sy) sideScroll.scrollTo(0, top); else if (bot > sy + sh) sideScroll.scrollTo(0, bot - sh);
            });
        }
    }

    /** 就地改字，不關面板。 */
    private void setLabel(int i, String s) {
        // Changes the stored label array itself, so later repaints keep the new text.
        side.get(i)[0] = s;
        paintSide();
    }

    private void runSide(int i) {
        String act = side.get(i)[1];
        switch (act) {
            case "cover": showCover(); break;
            case "info": closeSide(); infoPanel.setVisibility(View.VISIBLE); break;
            case "restart": closeSide(); if (idx > 0) start(0, 0, false); else seekTo(0); break;
            case "fav":
                favorite = !favorite;
                // Toggles the favourite flag locally and sends the new value; the label flips
                // right away without waiting for the request.
                Hub.sendLater("PATCH", base + "/api/works/" + work, "{\"favorite\":" + favorite + "}");
                setLabel(i, favorite ? "♥ 已收藏" : "♡ 收藏");
                break;
            case "later":
                // Adding to watch-later happens only once per activity; later presses do nothing.
                if (later) break;
                later = true;
                Hub.sendLater("POST", base + "/api/lists/items", "{\"workId\":" + work + "}");
                setLabel(i, "✓ 已在稍後觀看");
                say("已加入稍後觀看");
                break;
            case "remove":
                // The request depends on where the film was opened from. Removing from
                // continue-watching also stops progress saving, so the film does not reappear
                // there.
                if ("continue".equals(from)) { Hub.sendLater("POST", base + "/api/works/" + work + "/hide-continue", null); noSave = true; }
                else if ("later".equals(from)) Hub.sendLater("DELETE", base + "/api/later/" + work, null);
                else if ("watched".equals(from)) Hub.sendLater("POST", base + "/api/works/" + work + "/hide-watched", null);
                say(side.get(i)[0].replace("✕ ", "已"));
                // The entry is removed from the panel and the highlight clamped to the shorter
                // list.
                side.remove(i);
                sideAt = Math.min(sideAt, side.size() - 1);
                paintSide();
                if (side.isEmpty()) closeSide();
                break;
            default:
                // Related search: hand the request back and leave the player.
                if (act.startsWith("rel:")) { Hub.related = work + ":" + act.substring(4); leave(); }
        }
    }

    /**
     * Each call starts a fresh full-screen image view and loads the cover into it on the frames
     * executor; the panel shows black until the image arrives.
     */
    private void showCover() {
        coverView.removeAllViews();
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        coverView.addView(img, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        coverView.setVisibility(View.VISIBLE);
        String url = base + "/cover/" + work;
        frames.execute(() -> { android.graphics.Bitmap bit = coverImage(url);
            if (bit != null) h.post(() -> img.setImageBitmap(bit)); });
    }

    // ---- state -----------------------------------------------------------
    private void start(int index, double at, boolean forceTranscode) {
        // Loads part index at second at in one of three ways: convert for a heavy non-direct part
        // that is not auto-transcoded, offlineStart when offline, otherwise the raw file or a live
        // transcode.
        idx = index;
        JSONObject part = part(index);
        int file = part.optInt("id");
        String name = part.optString("name").toLowerCase(Locale.ROOT);

        boolean heavy = heavy(index);
        // A part is played live when transcoding is forced or its file type is not directly
        // playable.
        boolean live = forceTranscode || !direct(name);
        // Unforced, a heavy codec in a non-direct file goes to convert, which prompts or refuses;
        // convert calls back with forceTranscode true, so this branch is not taken twice.
        if (!forceTranscode && !direct(name) && heavy && !"auto".equals(transcode)) {
            this.live = false;
            convert(at);
            return;
        }
        // 離線時主機無法轉檔：能直放就照常播，要轉檔的格式就直接說明。
        if (Hub.offline) {
            // Offline, anything that needs a transcode is refused with a toast, since the host
            // would have to produce it.
            if (live) { say("這部影片的格式要由主機轉檔，離線時無法播放"); showOverlay(); return; }
            offlineStart(index, at);
            return;
        }

        this.live = live;
        // A live stream starts at the whole second its URL carries.
        double start = live ? Math.floor(Math.max(0, at)) : Math.max(0, at);
        // The live stream starts at start, so now() adds this back. Example: start 600 gives
        // 600000 ms, and a player position of 5000 ms reads as 605 s.
        liveStartMs = live ? (long) (start * 1000) : 0;
        // The live URL carries the whole-second start; a direct item plays the file and is sought
        // after prepare instead.
        String url = live ? base + "/media/" + file + "/live?t=" + (long) start : base + "/media/" + file;

        MediaItem.Builder mb = new MediaItem.Builder().setUri(url);
        if (!subUrls.isEmpty()) {
            // Part offset: the text is written for the whole feature, not for its part.
            double before = 0;
            // Sums the stored durations of all earlier parts; a part without one adds 0.
            for (int x = 0; x < index; x++) before += part(x).optDouble("duration", 0);
            // live 模式主機剪掉起頭 start 秒，字幕也要照這個時鐘走
            double t = shift - before - (live ? start : 0);
            List<MediaItem.SubtitleConfiguration> subs = new ArrayList<>();
            for (int s = 0; s < subUrls.size(); s++) {
                String src = subUrls.get(s);
                // The shift parameter is added only when it is not zero, with three decimals in
                // the root locale so the separator is always a dot.
                String q = Math.abs(t) > 0.001 ? (src.contains("?") ? "&" : "?") + "shift=" + String.format(Locale.ROOT, "%.3f", t) : "";
                subs.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(base + src + q))
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage("zh")
                        .setId("rensalin-sub-" + s)
                        .setLabel("rensalin-sub-" + s)   // applySubs finds the track again by id or label, not by position
                        .setSelectionFlags(s == 0 ? C.SELECTION_FLAG_DEFAULT : 0)
                        .build());
            }
            mb.setSubtitleConfigurations(subs);
        }
        // Order: set the item, prepare it, seek (direct files only, since a live stream already
        // starts at start), restore speed and subtitle choice, then play.
        player.setMediaItem(mb.build());
        player.prepare();
        if (!live && start > 0) player.seekTo((long) (start * 1000));
        player.setPlaybackSpeed(SPEEDS[speedAt]);
        applySubs();
        player.play();
        showOverlay();
    }

    /**
     * optJSONObject returns null for an index out of range.
     */
    private JSONObject part(int i) { return parts.optJSONObject(i); }

    /** 離線模式：從雲端硬碟的鏡像網址播放，出錯時換下一個鏡像。 */
    private void offlineStart(int index, double at) {
        // Offline.stream resolves the part's url into mirror URLs and an optional auth value;
        // without URLs the player stays as it is and a toast explains.
        JSONObject stream = Offline.stream(this, part(index).optString("url"));
        JSONArray urls = stream == null ? null : stream.optJSONArray("urls");
        if (urls == null || urls.length() == 0) { say("找不到這部影片在雲端硬碟上的位置，請連回 HUB 後再試"); showOverlay(); return; }
        this.live = false;
        this.liveStartMs = 0;
        double start = Math.max(0, at);
        Map<String, String> auth = new HashMap<>();
        if (!stream.optString("auth").isEmpty()) auth.put("Authorization", stream.optString("auth"));
        // These headers replace the factory's defaults, so requests to the mirror carry only its
        // Authorization header, if any.
        http.setDefaultRequestProperties(auth);
        // Mirrors rotate: with 3 URLs, mirrorAt 4 picks index 1.
        MediaItem.Builder mb = new MediaItem.Builder().setUri(urls.optString(mirrorAt % urls.length()));
        List<MediaItem.SubtitleConfiguration> subs = new ArrayList<>();
        for (int s = 0; s < subUrls.size(); s++) {
            // The digits after "/sub/" in the online subtitle URL are the key for the downloaded
            // file; a subtitle without a local file is skipped.
            java.io.File sf = Offline.subFile(this, subUrls.get(s).replaceAll("^.*/sub/(\\d+).*$", "$1"));
            if (sf == null) continue;
            subs.add(new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(sf))
                    .setMimeType(MimeTypes.TEXT_VTT).setLanguage("zh").setId("rensalin-sub-" + s).setLabel("rensalin-sub-" + s)
                    .setSelectionFlags(s == 0 ? C.SELECTION_FLAG_DEFAULT : 0).build());
        }
        if (!subs.isEmpty()) mb.setSubtitleConfigurations(subs);
        player.setMediaItem(mb.build());
        player.prepare();
        // Offline items are always direct, so a plain seek follows prepare.
        if (start > 0) player.seekTo((long) (start * 1000));
        player.setPlaybackSpeed(SPEEDS[speedAt]);
        applySubs();
        player.play();
        showOverlay();
    }

    /** 線上向主機要封面；離線時讀下載好的檔。 */
    private android.graphics.Bitmap coverImage(String onlineUrl) {
        // Online, covers come from the host URL; offline, from the bytes Offline.cover returns,
        // with null when none are stored.
        if (!Hub.offline) return Hub.image(onlineUrl);
        byte[] b = Offline.cover(this, String.valueOf(work));
        return b == null ? null : android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * Expects a name that is already lower-cased, as start() passes it.
     */
    private static boolean direct(String name) {
        for (String e : DIRECT) if (name.endsWith(e)) return true;
        return false;
    }

    /**
     * Heavy means a codec is recorded and it is not h264; an empty or missing value counts as
     * light.
     */
    private boolean heavy(int i) {
        String v = part(i).optString("video", "");
        return !v.isEmpty() && !v.equals("h264");
    }

    /**
     * Called for a part that cannot play as it is. Auto mode or a light codec transcodes at once;
     * "off" only explains; otherwise a dialog asks, and declining or cancelling leaves the player.
     */
    private void convert(double at) {
        boolean heavy = heavy(idx);
        if ("auto".equals(transcode) || !heavy) { start(idx, at, true); return; }
        String fmt = part(idx).optString("video", "").toUpperCase(Locale.ROOT);
        if ("off".equals(transcode)) {
            say("這部影片的格式（" + fmt + "）這台裝置無法直接播放");
            showOverlay();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("無法直接播放")
                .setMessage("這部影片的格式（" + fmt + "）這台裝置無法直接播放。\n要讓主機轉檔播放嗎？轉檔會佔用主機的效能，比較慢的電腦可能會卡頓。")
                .setPositiveButton("轉檔播放", (d, w) -> start(idx, at, true))
                .setNegativeButton("取消", (d, w) -> leave())
                .setOnCancelListener(d -> leave())
                .show();
    }

    /**
     * Position in part seconds: the live start offset plus the player's position, which may be
     * negative before prepare and so is floored at 0.
     */
    private double now() {
        return (liveStartMs + Math.max(0, player.getCurrentPosition())) / 1000.0;
    }
    /**
     * The stored part duration comes first; the player's own duration is used only for direct
     * playback, because a live item begins at liveStartMs rather than at 0.
     */
    private double duration() {
        double d = part(idx).optDouble("duration", 0);
        if (d <= 0 && !live && player.getDuration() > 0) d = player.getDuration() / 1000.0;
        return d;
    }

    private void seekTo(double at) {
        double dur = duration();
        at = Math.max(0, at);
        if (dur > 0) at = Math.min(at, dur - 1);
        // A live item cannot seek inside the stream, so it is restarted from the host at the new
        // time; a direct file seeks in place.
        if (live) start(idx, at, true); else player.seekTo((long) (at * 1000));
        showOverlay();
    }

    private void next() {
        // The part that just ended is saved at its full duration before moving on; after the last
        // part the activity finishes.
        saveProgress(duration());   // the finished part is saved as played to its end
        if (idx + 1 < parts.length()) {
            say("第 " + (idx + 2) + " 段");
            start(idx + 1, 0, false);
        } else finish();
    }

    /**
     * Makes sure the play count is sent at most once per activity.
     */
    private boolean counted;

    private void saveProgress() { saveProgress(now()); }

    private void saveProgress(double at) {
        if (player == null || noSave) return;   // 從「繼續觀看」移除後不再記錄進度
        int file = part(idx).optInt("id");
        if (Hub.offline) {   // 離線時先排入佇列；播放次數同理
            Offline.queueProgress(this, file, at);
            // Offline, progress and the play count are queued through Offline instead of posted,
            // with the same 30 s rule.
            if (!counted && at > 30) { counted = true; Offline.queuePlayed(this, work); }
            return;
        }
        // The position is sent with one decimal in the root locale, for example
        // {"position":605.3}.
        Hub.postLater(base + "/api/files/" + file + "/progress",
                "{\"position\":" + String.format(Locale.ROOT, "%.1f", at) + "}");
        // 看超過 30 秒才算播放一次
        if (!counted && at > 30) {
            counted = true;
            Hub.postLater(base + "/api/works/" + work + "/played", null);
        }
    }

    // ---- 書籤 ----
    private void bookmark() {
        // Bookmarks fall on whole seconds and are added to marks at once, so the bar draws them
        // and scrubbing stops on them before the request returns.
        double at = Math.floor(now());   // 整秒
        int p = partNumber();
        // A third element of 0 means bookmark, not chapter, to markName and Bar.
        marks.add(new double[]{p, at, 0});
        Hub.postLater(base + "/api/works/" + work + "/markers",
                String.format(Locale.ROOT, "{\"part\":%d,\"time\":%.0f,\"stop\":0,\"label\":\"\"}", p, at));
        say("已加入書籤 " + clock(at) + "，快轉時會停在這裡");
        bar.invalidate();
    }

    /**
     * Whole rates print without a fraction: 2.0 becomes "2", while 1.5 stays "1.5".
     */
    private static String speedName(float v) { return v == (int) v ? String.valueOf((int) v) : String.valueOf(v); }

    private void toggle() {
        if (player.isPlaying()) player.pause(); else player.play();
    }

    private void leave() {
        saveProgress();
        finish();
    }

    /**
     * Clears earlier text overrides, then forces the track whose id ends with, or whose label
     * equals, the chosen subtitle's name; off disables text tracks.
     */
    private void applySubs() {
        if (player == null) return;
        androidx.media3.common.TrackSelectionParameters.Builder b =
                player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT);
        if (subAt >= 0) {
            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            String want = "rensalin-sub-" + subAt;
            for (androidx.media3.common.Tracks.Group g : player.getCurrentTracks().getGroups()) {
                if (g.getType() != C.TRACK_TYPE_TEXT) continue;
                androidx.media3.common.Format f = g.getMediaTrackGroup().getFormat(0);
                if (f.id != null && f.id.endsWith(want) || want.equals(f.label)) {
                    b.setOverrideForType(new androidx.media3.common.TrackSelectionOverride(g.getMediaTrackGroup(), 0));
                    // If the tracks are not loaded yet, no group matches and only the enable flag
                    // is set; onTracksChanged calls this again once they arrive.
                    break;
                }
            }
        } else b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        androidx.media3.common.TrackSelectionParameters p = b.build();
        // Only changed parameters are applied, so the call from onTracksChanged settles instead of
        // setting the same selection again.
        if (!p.equals(player.getTrackSelectionParameters())) player.setTrackSelectionParameters(p);
    }

    /**
     * The part's own number from its JSON, 0 when missing; marks are keyed by this value.
     */
    private int partNumber() { return part(idx).optInt("part", 0); }

    private void update() {
        if (player == null) return;
        // During a scrub the display shows the target, otherwise the player's position.
        double at = scrubbing ? target : now();
        double dur = duration();
        String partText = parts.length() > 1 ? "　第 " + (idx + 1) + "/" + parts.length() + " 段" : "";
        // Speed appears only when it is not the first entry of SPEEDS.
        String sp = speedAt > 0 ? "　" + speedName(SPEEDS[speedAt]) + "×" : "";
        timeView.setText(clock(at) + " / " + clock(dur) + partText + sp);
        bar.invalidate();
        placePreview();
    }

    /**
     * Fractions are dropped and negatives shown as 0. 3725 s prints as 1:02:05, and 125 s as 2:05.
     */
    private static String clock(double s) {
        long n = (long) Math.max(0, s);
        return n >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", n / 3600, n / 60 % 60, n % 60)
                : String.format(Locale.ROOT, "%d:%02d", n / 60, n % 60);
    }

    /**
     * Every call restarts the 3 s hide timer; hide still checks its own conditions before hiding.
     */
    private void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
        h.removeCallbacks(hide);
        h.postDelayed(hide, 3000);
    }

    private void say(String text) {
        toast.setText(text);
        toast.setVisibility(View.VISIBLE);
        h.removeCallbacksAndMessages("toast");
        // Posting under the "toast" token lets the previous hide be removed alone, so each new
        // message stays a full 1.8 s.
        h.postAtTime(() -> toast.setVisibility(View.GONE), "toast", android.os.SystemClock.uptimeMillis() + 1800);
    }

    // ---- player ----------------------------------------------------------
    private void buildPlayer() {
        Map<String, String> headers = new HashMap<>();
        // Online requests carry the session cookie; offline, no cookie is sent.
        if (!Hub.offline) headers.put("Cookie", Hub.COOKIE + "=" + Hub.session);   // 離線時不帶主機的 session
        // Connecting may take up to 8 s and a read up to 30 s before ExoPlayer reports an error,
        // which onPlayerError handles.
        http = new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(headers)
                .setAllowCrossProtocolRedirects(false)  // no redirects between http and https
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(30000);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http)))
                .build();
        // The second argument lets ExoPlayer handle audio focus, pausing when another app takes
        // it.
        player.setAudioAttributes(androidx.media3.common.AudioAttributes.DEFAULT, true);
        // Found by the tag set in buildUi, which must have run first.
        PlayerView v = getWindow().getDecorView().findViewWithTag("player");
        v.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException e) {
                // The position is taken before any restart, so a reconnect resumes where the
                // failure happened.
                double at = now();
                // 3xxx parsing and 4xxx decoding errors: the file arrived but cannot be played here.
                boolean unplayable = e.errorCode >= 3000 && e.errorCode < 5000;
                // Offline there is no host to transcode, so a format error only shows a message.
                if (Hub.offline && unplayable) { say("這台裝置無法直接播放這部影片的格式"); showOverlay(); return; }
                if (!unplayable) {
                    // Offline, each connection error moves on to the next mirror before retrying.
                    if (Hub.offline) mirrorAt++;   // 離線時換下一個鏡像
                    // At most three reconnects, each 1.5 s later, at the same position and with
                    // the same live flag; the fourth failure shows a message instead.
                    if (retries++ < 3) {   // connection trouble: reconnect a few times
                        say("連線中斷，重新連線…");
                        h.postDelayed(() -> start(idx, at, live), 1500);
                    } else { say("無法讀取這部影片"); showOverlay(); }
                    return;
                }
                // A live transcode that still cannot be decoded has no further fallback.
                if (live) { say("無法播放：" + e.getErrorCodeName()); showOverlay(); return; }
                // A direct file that cannot be parsed or decoded goes through convert, which may
                // transcode it on the host.
                convert(at);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // The end of a part behaves like the next-track key: full progress is saved and
                // the next part loads, or the activity closes after the last.
                if (state == Player.STATE_ENDED) next();
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                // Once playback is actually running, the retry budget is restored.
                if (playing) retries = 0;
                showOverlay();
                if (menuAt >= 0) buildMenu();   // play/pause label follows the player
            }

            @Override
            public void onTracksChanged(androidx.media3.common.Tracks tracks) {
                applySubs();   // re-select the subtitle among the new tracks
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Save the position when leaving.
            saveProgress();
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // The Handler is cleared first, so no posted runnable reaches the player after release;
        // shutdownNow stops the still and cover worker.
        h.removeCallbacksAndMessages(null);
        frames.shutdownNow();
        Offline.clearTemp(this); // 清掉離線串流的暫存檔
        if (player != null) {
            player.release();
            player = null;   // 釋放後不再碰這個播放器
        }
        super.onDestroy();
    }

    // ---- progress bar custom view ---------------------------------------
    private class Bar extends View {
        /**
         * The Paint and rect are reused on every draw to avoid allocating during drawing.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();

        Bar(Context c) { super(c); }

        @Override
        protected void onDraw(Canvas g) {
            if (player == null) return;
            // The track is 6dp thick and centred vertically in the 30dp bar.
            float w = getWidth(), mid = getHeight() / 2f, th = dp(6);
            double dur = duration();
            // The fill follows the real playback position even during a scrub; the knob drawn
            // below shows the target.
            float fill = dur > 0 ? (float) Math.min(1, now() / dur) : 0;

            p.setColor(0x4DFFFFFF);
            r.set(0, mid - th / 2, w, mid + th / 2);
            g.drawRoundRect(r, th, th, p);
            p.setColor(YELLOW);
            r.set(0, mid - th / 2, fill * w, mid + th / 2);
            g.drawRoundRect(r, th, th, p);

            // Marks of this part, then the scrub knob.
            if (dur > 0) {
                p.setColor(0xFFFFFFFF);
                int cur = partNumber();
                for (double[] m : marks) {
                    if ((int) m[0] != cur) continue;
                    // A mark's x is its share of the part duration times the width: 900 s of 3600
                    // s on a 1000 px bar lands at 250 px.
                    float mx = (float) (m[1] / dur) * w;
                    // 章節畫細，書籤畫粗。
                    boolean chap = m.length > 2 && m[2] > 0;
                    p.setColor(chap ? 0xCCFFFFFF : YELLOW);
                    float hw = chap ? dp(1) : dp(2);
                    g.drawRect(mx - hw, mid - dp(7), mx + hw, mid + dp(7), p);
                }
                p.setColor(0xFFFFFFFF);
                // The knob is drawn only while scrubbing, at the target clamped to the end of the
                // bar.
                if (scrubbing) g.drawCircle((float) Math.min(1, target / dur) * w, mid, dp(8), p);
            }
        }
    }
}
