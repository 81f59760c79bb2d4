/*
 * Tests the video player screen end to end under Robolectric. Each test opens the screen through
 * play, which hands a film's JSON to the main screen's bridge and takes the activity started next.
 * The test then drives it with key events, touch events or direct ExoPlayer calls. Checks read the
 * media item, position, speed, toast text and view visibility, through fields looked up by name
 * with get. They also read the requests the hub logged, as lines like POST /api/works/1/played.
 * until moves the fake clock in 50 ms steps while it waits, which lets playback, progress timers
 * and held keys advance.
 */
package com.rensalin.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The player, online and offline. */
public class PlayerActivityTest extends HubTest {

    /**
     * Callers pass the film as a JSON string, either film(id) as is or a copy with fields changed.
     * The activity returned is whichever one the main screen started after the bridge call.
     */
    PlayerActivity play(MainActivity m, String film) throws Exception {
        MainActivityTest.bridge(m, "play", film);
        cover(m);
        return (PlayerActivity) next(m);
    }

    static ExoPlayer player(PlayerActivity p) { return (ExoPlayer) get(p, "player"); }

    /**
     * Throws if no media item is set yet, so tests where the item comes later, as with conversion,
     * wait for it first.
     */
    static String uri(PlayerActivity p) { return player(p).getCurrentMediaItem().localConfiguration.uri.toString(); }

    /**
     * ExoPlayer reports milliseconds, so a position of 40500 reads as 40.5 s here.
     */
    static double at(PlayerActivity p) { return player(p).getCurrentPosition() / 1000.0; }

    /** Runs the fake clock on in small steps until ok holds. */
    static void until(String what, BooleanSupplier ok) {
        // Each try moves the fake clock 50 ms before checking. That lets delayed work, such as
        // progress posts and key-hold steps, run between checks.
        waitFor(what, () -> { idleFor(50); return ok.getAsBoolean(); });
    }

    /**
     * downTime and eventTime are 0, and only the repeat count varies. In the scrub test, repeat 0
     * moves 10 s and repeat 4 moves up to 30 s.
     */
    static void press(PlayerActivity p, int code, int repeat) {
        p.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat));
    }

    /**
     * Key up is what commits a scrub; until then the position stays where it was.
     */
    static void release(PlayerActivity p, int code) {
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Tests read this right after the action that should set it, so it holds the latest message.
     */
    static String toast(PlayerActivity p) { return ((TextView) get(p, "toast")).getText().toString(); }

    @Test
    public void playsAFilmOnlinePartByPart() throws Exception {
        // Film 1 has two parts, files 11 and 12, as the end of this test shows. The first part
        // plays with subtitle 21 shifted by +1.5 s.
        PlayerActivity p = play(signIn(), film("1"));
        assertFalse(p.isFinishing());
        // The PlayerView is found in the window's decor by its view tag, player.
        assertTrue(p.getWindow().getDecorView().findViewWithTag("player") instanceof PlayerView);
        assertEquals(base + "/media/11", uri(p));
        assertEquals(base + "/sub/21?shift=1.500",
                player(p).getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri.toString());
        until("playing", player(p)::isPlaying);
        until("progress", () -> hub.progress.containsKey("11"));   // every 5 s while playing
        assertFalse(hub.log.contains("POST /api/works/1/played"));
        key(p, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);   // past 30 s: played, once
        until("played", () -> hub.log.contains("POST /api/works/1/played"));
        // n marks the log right after played. Waiting for one more request and then counting shows
        // played is posted once, not again with each later progress post.
        int n = hub.log.size();
        until("progress again", () -> hub.log.size() > n);
        assertEquals(1, hub.log.stream().filter("POST /api/works/1/played"::equals).count());

        // 89.5 s is half a second before the end of part 1, which is 90 s long.
        player(p).seekTo(89_500);   // the end of a part brings the next
        until("part 2", () -> uri(p).equals(base + "/media/12"));
        // The finished part is saved at 90.0, its full length, not at the 89.5 s it was sought to.
        waitFor("the finished part saved", () -> hub.log.contains("POST /api/files/11/progress {\"position\":90.0}"));
        // The shift follows the part. Part 2 starts 90 s into the film, so its shift is 1.5 − 90 =
        // −88.5.
        assertEquals(base + "/sub/21?shift=-88.500",
                player(p).getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri.toString());
        // The toast names the part just started.
        assertEquals("第 2 段", toast(p));
        until("playing part 2", player(p)::isPlaying);
        player(p).seekTo(89_500);   // after the last, the player closes
        until("closed", p::isFinishing);
    }

    /**
     * True once the first child of coverView, an ImageView, has a drawable, that is once the cover
     * image has loaded.
     */
    static boolean coverShown(PlayerActivity p) {
        return ((ImageView) ((ViewGroup) get(p, "coverView")).getChildAt(0)).getDrawable() != null;
    }

    /**
     * field names a View field of the player. Only VISIBLE counts, so INVISIBLE and GONE both read
     * false.
     */
    static boolean visible(PlayerActivity p, String field) { return ((View) get(p, field)).getVisibility() == View.VISIBLE; }

    @Test
    public void remoteScrubsStopsAtMarksAndRunsTheMenu() throws Exception {
        PlayerActivity p = play(signIn(), film("1"));
        until("playing", player(p)::isPlaying);
        int right = KeyEvent.KEYCODE_DPAD_RIGHT, left = KeyEvent.KEYCODE_DPAD_LEFT;
        for (int rep = 0; rep < 6; rep++) press(p, right, rep);   // 10, 20, 30, then the chapter at 40 holds
        assertEquals("第 1 章", toast(p));
        assertEquals(0, at(p), 1);                                // nothing sought while the key is down
        until("a preview still", () -> visible(p, "previewImage"));
        // Releasing seeks to the held target, the 40 s chapter mark.
        release(p, right);
        assertEquals(40, at(p), 0.1);
        press(p, right, 0);                                       // 50
        press(p, right, 4);                                       // +30 passes the chapter at 70
        assertEquals("第 2 章", toast(p));
        release(p, right);
        // From 40 the steps went to 50, then stopped at the 70 s chapter instead of the 80 that
        // +30 would reach.
        assertEquals(70, at(p), 0.1);
        // A single left press steps back 10 s, from 70 to 60.
        press(p, left, 0);
        release(p, left);
        assertEquals(60, at(p), 0.1);
        press(p, left, 0);
        p.onBackPressed();                                        // Back drops a scrub
        release(p, left);
        // The dropped scrub seeks nowhere, so the position stays near 60.
        assertEquals(60, at(p), 0.5);

        until("playing", player(p)::isPlaying);
        // With the menu closed, center toggles pause, and MEDIA_PLAY resumes.
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player(p).getPlayWhenReady());
        key(p, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player(p).getPlayWhenReady());
        // Rewind goes back 30 s, from about 60 to 30.
        key(p, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(30, at(p), 0.5);

        until("playing", player(p)::isPlaying);
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);                       // the menu
        assertTrue(visible(p, "menuRow"));
        assertTrue(shows(p, "❚❚ 暫停"));
        // Two steps right from the first entry reach 速度; center raises the speed from 1× to 1.5×,
        // and the label follows.
        key(p, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(p, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);                     // 速度
        assertEquals(1.5f, player(p).getPlaybackParameters().speed, 0);
        assertTrue(shows(p, "速度 1.5×"));
        // The bookmark is posted for part 1 at the current time. Only its first digit, 3, is
        // matched, since the time is about 30 s with a fraction.
        find(p, "＋ 書籤").performClick();
        waitFor("the bookmark", () -> hub.log.stream().anyMatch(l -> l.startsWith("POST /api/works/1/markers {\"part\":1,\"time\":3")));
        // Info replaces the menu row. Back closes only the info panel; a second DOWN reopens the
        // row, and Back closes it without leaving the screen.
        find(p, "ⓘ 資訊").performClick();
        assertTrue(visible(p, "infoPanel"));
        assertFalse(visible(p, "menuRow"));
        p.onBackPressed();
        assertFalse(visible(p, "infoPanel"));
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        p.onBackPressed();
        assertFalse(visible(p, "menuRow"));
        assertFalse(p.isFinishing());
        // MEDIA_NEXT jumps straight to part 2. Back with nothing open finishes the player.
        key(p, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(base + "/media/12", uri(p));
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }

    @Test
    public void sideMenuActions() throws Exception {
        MainActivity m = signIn();
        PlayerActivity p = play(m, film("1"));
        // Starting on part 2 lets 從頭播放 be checked by the return to file 11.
        key(p, KeyEvent.KEYCODE_MEDIA_NEXT);
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        // Counting DOWN presses from the top, the side menu lists 封面, 資訊, 從頭播放, 收藏, 稍後觀看 and
        // 從繼續觀看移除. Each time it is reopened, focus starts at the top again.
        find(p, "☰ 選單").performClick();
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);                          // 封面
        until("the cover", () -> coverShown(p));
        // Back closes the cover but leaves the side panel open, so one DOWN from 封面 reaches 資訊.
        p.onBackPressed();
        assertFalse(visible(p, "coverView"));
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);                          // 資訊
        // Info hides the side panel; center on the info panel closes it.
        assertTrue(visible(p, "infoPanel") && !visible(p, "sidePanel"));
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(visible(p, "infoPanel"));

        // With every panel closed, DOWN opens the menu row again, and the side menu is reopened
        // from it.
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        find(p, "☰ 選單").performClick();
        for (int i = 0; i < 2; i++) key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);                          // 從頭播放
        assertEquals(base + "/media/11", uri(p));
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        find(p, "☰ 選單").performClick();
        for (int i = 0; i < 3; i++) key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);                          // 收藏 (a PATCH, which the JVM refuses)
        // The label still flips to 已收藏, so this checks only the screen, not the hub.
        assertTrue(shows(p, "♥ 已收藏"));
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);                          // 稍後觀看, once
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        // A second press leaves the work added: the label stays, and only one lists/items request
        // goes out, as checked below.
        assertTrue(shows(p, "✓ 已在稍後觀看"));
        waitFor("later", () -> hub.log.contains("POST /api/lists/items {\"workId\":1}"));
        // The hub marks work 1 as later in its library's works map.
        assertEquals(true, ((Map<?, ?>) ((Map<?, ?>) hub.library.get("works")).get("1")).get("later"));
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);                          // 從繼續觀看移除
        // Removing shows a toast and hides the menu item itself.
        assertEquals("已從繼續觀看移除", toast(p));
        assertFalse(shows(p, "✕ 從繼續觀看移除"));
        waitFor("hidden", () -> hub.hidden.contains("continue:1"));
        assertEquals(1, hub.log.stream().filter(l -> l.startsWith("POST /api/lists/items")).count());
        // Clearing the log lets the check below see only what leaving sends.
        hub.log.clear();
        p.onBackPressed();
        p.onBackPressed();                                             // no progress once removed
        assertTrue(p.isFinishing());
        // 300 ms of real time lets any late request reach the hub. An empty log then means no
        // progress was posted for the removed work.
        Thread.sleep(300);
        assertEquals(List.of(), hub.log);

        // The other lists the film may come from.
        for (String[] from : new String[][]{{"later", "DELETE /api/later/1"}, {"watched", "POST /api/works/1/hide-watched"}}) {
            PlayerActivity q = play(m, new JSONObject(film("1")).put("from", from[0]).toString());
            key(q, KeyEvent.KEYCODE_DPAD_DOWN);
            find(q, "☰ 選單").performClick();
            find(q, "✕ 從繼續觀看移除").performClick();
            waitFor(from[1], () -> hub.log.contains(from[1]));
        }
    }

    static void touch(View v, int action, float x, float y) {
        // Sends one single-pointer event with downTime 0 and the current uptime as its event time.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * DOWN and UP go out with no fake time between them, so the player sees a tap, not a hold.
     */
    static void tap(PlayerActivity p, float x, float y) {
        View root = p.findViewById(android.R.id.content);
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * A single MOVE jumps straight to the end point, so the gesture is judged by the whole offset
     * dx, dy.
     */
    static void drag(PlayerActivity p, float x, float y, float dx, float dy) {
        View root = p.findViewById(android.R.id.content);
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(root, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * One pointer is made for each x, y pair, with ids from 0; an odd trailing value is dropped by
     * the halving. The obtain call sets precision to 1 and the meta state, buttons, device, edge
     * flags, source and flags to 0.
     */
    static MotionEvent fingers(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchTapsHoldsDragsAndPinches() throws Exception {
        PlayerActivity p = play(signIn(), film("1"));
        until("playing", player(p)::isPlaying);
        View root = p.findViewById(android.R.id.content);
        // Taps use the middle of the content view and points 10 px from either side.
        float w = root.getWidth(), h = root.getHeight(), mid = w / 2, y = h / 2;

        tap(p, mid, y);                                       // middle: pause, and the menu opens
        assertFalse(player(p).getPlayWhenReady());
        assertTrue(visible(p, "menuRow"));
        // A second middle tap resumes playback and closes the menu.
        tap(p, mid, y);
        assertTrue(player(p).getPlayWhenReady());
        assertFalse(visible(p, "menuRow"));

        double from = at(p);
        for (int i = 0; i < 3; i++) tap(p, w - 10, y);        // three taps on the right: 30 s on
        assertEquals("快進 30 秒", toast(p));
        // The toast names the 30 s at once, but the seek lands only after 320 ms of fake time.
        idleFor(320);
        assertEquals(from + 30, at(p), 0.5);

        until("playing", player(p)::isPlaying);
        from = at(p);
        touch(root, MotionEvent.ACTION_DOWN, 10, y);   // hold on the left: 2×, then 4×
        // 2100 ms of fake time in all brings the hold to 4×. On release, the position is more than
        // 2 s behind where it started.
        idleFor(500 + 1600);
        assertEquals("◀◀ 4×", toast(p));
        touch(root, MotionEvent.ACTION_UP, 10, y);
        assertTrue(at(p) < from - 2);

        from = at(p);
        drag(p, mid, y, w / 6, 0);                            // sideways in the middle: a sixth of 3 minutes
        // So a full-width drag is worth 180 s, and w / 6 gives 30 s.
        assertEquals(from + 30, at(p), 1);
        AudioManager am = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        drag(p, mid, y, 0, -0.3f * h);                        // upright: the volume, 1.5 ranges a height
        // 0.3 of the height times 1.5 is 0.45 of the volume range. The asserted 12 is 7 steps
        // above 5, which is 0.45 of a 15-step range, rounded.
        assertEquals(12, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The second finger joins as pointer index 1. Then the gap widens from 40 px to 280 px
        // over three moves.
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, mid - 20, y));
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, mid - 20, y, mid + 20, y));
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, mid - 60, y, mid + 60, y));
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, mid - 100, y, mid + 100, y));
        root.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, mid - 140, y, mid + 140, y));
        // The zoom must grow past 1 and stay at most 8, and the video surface must be scaled by
        // the same factor.
        float zoom = (float) get(p, "zoom");
        assertTrue(zoom > 1 && zoom <= 8);
        assertEquals(zoom, ((PlayerView) p.getWindow().getDecorView().findViewWithTag("player")).getVideoSurfaceView().getScaleX(), 0);
        assertTrue(toast(p).startsWith("畫面 "));

        View bar = (View) get(p, "bar");                      // the bar snaps to a chapter nearby
        // 42/90 of the bar's width is 42 s on the 90 s first part, 2 s past the 40 s chapter,
        // which it snaps to.
        touch(bar, MotionEvent.ACTION_DOWN, 42f / 90 * bar.getWidth(), 10);
        assertEquals("第 1 章", toast(p));
        // As with the remote, the seek happens on release.
        touch(bar, MotionEvent.ACTION_UP, 42f / 90 * bar.getWidth(), 10);
        assertEquals(40, at(p), 0.1);
    }

    @Test
    public void heavyFormatsConvertAndErrorsReconnect() throws Exception {
        MainActivity m = signIn();
        JSONObject old = new JSONObject(film("2"));                    // MPEG-2 in an .mpg: ask first
        PlayerActivity p = play(m, old.toString());
        // The latest dialog is the player's question; its positive button chooses conversion.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("無法直接播放", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // 轉檔播放
        // Both the player and its media item can still be missing right after the choice, so the
        // wait checks both.
        until("the live stream", () -> player(p) != null && player(p).getCurrentMediaItem() != null);
        assertEquals(base + "/media/13/live?t=0", uri(p));
        until("playing", player(p)::isPlaying);
        key(p, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);                   // live: the hub starts again there
        // Only the leading digit of t is checked, since the new start is a whole second near 30.
        assertTrue(uri(p).startsWith(base + "/media/13/live?t=3"));

        PlayerActivity q = play(m, old.toString());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // 取消
        until("left", q::isFinishing);
        // The live stream, its clock and its subtitles start at the same whole second.
        PlayerActivity auto = play(m, old.put("transcode", "auto").put("at", 12.6).put("sub", "/sub/21").toString());
        assertEquals(base + "/media/13/live?t=12", uri(auto));
        assertEquals(12_000L, get(auto, "liveStartMs"));
        assertEquals(base + "/sub/21?shift=-12.000",
                player(auto).getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri.toString());
        // put changed old in place, so this film keeps at and sub; with transcode off, it shows a
        // toast and sets no media item.
        PlayerActivity off = play(m, old.put("transcode", "off").toString());
        assertEquals("這部影片的格式（MPEG2VIDEO）這台裝置無法直接播放", toast(off));
        assertNull(player(off).getCurrentMediaItem());

        // A direct file that does not parse goes the convert way; a light codec converts at once.
        Path copy = Files.createTempDirectory("hub");
        // Files.walk lists a folder before its contents, so each folder is copied, which creates
        // it empty, before its files are copied into it.
        try (Stream<Path> all = Files.walk(DATA)) {
            for (Path f : (Iterable<Path>) all::iterator) {
                if (!f.equals(DATA)) Files.copy(f, copy.resolve(DATA.relativize(f).toString()));
            }
        }
        // 4096 zero bytes replace part 1's file, so the player cannot parse it.
        Files.write(copy.resolve("media/part1.mp4"), new byte[4096]);
        // The hub restarts on the copy with no APK offered, and the test signs in to it again.
        hub(copy, null);
        Hub.login(app, base, PIN);
        PlayerActivity broken = play(m, film("1"));
        // The unparsable direct file is retried as a conversion from t=0. The live address gives
        // the same broken data, so that fails too and the player gives up.
        until("converted", () -> uri(broken).equals(base + "/media/11/live?t=0"));
        until("given up", () -> toast(broken).startsWith("無法播放："));

        String one = film("1");
        hub.stop();                                                    // connection trouble: three reconnects
        PlayerActivity gone = play(m, one);
        // Each failure reconnects until the fourth error. Then the player stops retrying, shows
        // this toast, counts 4 retries and keeps the screen open.
        until("a fourth error", () -> toast(gone).equals("無法讀取這部影片"));
        assertEquals(4, (int) get(gone, "retries"));
        assertFalse(gone.isFinishing());
    }

    /** A work's film JSON as the offline library page hands it over. */
    String offlineFilm(String id) throws Exception {
        // Offline.library returns the page's bytes as UTF-8 JSON, with works keyed by id; each
        // work is the film object the player takes.
        return new JSONObject(new String(Offline.library(app), "UTF-8")).getJSONObject("works").getJSONObject(id).toString();
    }

    @Test
    public void offlinePlaysFromTheDriveAndQueuesProgress() throws Exception {
        MainActivity m = offlineSignIn();
        PlayerActivity p = play(m, offlineFilm("1"));
        assertEquals(base + "/drive/part1.mp4", uri(p));               // with the drive's Basic header
        String sub = player(p).getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri.toString();
        // Subtitles come from a local file saved for offline use, not from the hub.
        assertTrue(sub.startsWith("file:") && sub.endsWith("offline-sub-21.vtt"));
        until("playing", player(p)::isPlaying);
        key(p, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Offline progress goes to a local queue: file 11 at a position that starts with 3, about
        // 30 s after the fast forward.
        until("queued", () -> Offline.progressJson(app).contains("\"11\":3"));
        key(p, KeyEvent.KEYCODE_DPAD_DOWN);
        find(p, "☰ 選單").performClick();
        key(p, KeyEvent.KEYCODE_DPAD_CENTER);                          // the cover, from the store
        until("the cover", () -> coverShown(p));
        // Nothing reached the hub while offline.
        assertTrue(hub.progress.isEmpty());

        p.onBackPressed();                                             // the cover
        p.onBackPressed();                                             // the side menu
        p.onBackPressed();                                             // leave: progress queued
        close(p);

        // A part whose url lies under no known drive cannot be mapped, so the player says so
        // instead of playing.
        PlayerActivity lost = play(m, new JSONObject(offlineFilm("1")).put("parts", new JSONArray()
                .put(new JSONObject().put("id", 11).put("name", "a.mp4").put("url", "http://nas.invalid/a.mp4"))).toString());
        assertEquals("找不到這部影片在雲端硬碟上的位置，請連回 HUB 後再試", toast(lost));
        // A work that needs conversion cannot play offline.
        PlayerActivity heavy = play(m, new JSONObject(offlineFilm("2")).put("transcode", "auto").toString());
        assertEquals("這部影片的格式要由主機轉檔，離線時無法播放", toast(heavy));

        close(m);                                                      // back online: the queue goes to the hub
        Hub.lock();
        Hub.setBase(app, base);
        // Signing in again sends the queue: file 11's progress past 30 s, and the played call for
        // work 1.
        signInAndSync();
        assertTrue(((Number) hub.progress.get("11")).doubleValue() > 30);
        assertTrue(hub.log.contains("POST /api/works/1/played"));
    }

    @Test
    public void offlineMovesToTheNextMirror() throws Exception {
        // The library is changed before the offline sign-in, so the drive list the app receives
        // has a root that does not answer.
        Map<String, Object> drive = (Map<String, Object>) ((List<?>) hub.library.get("drives")).get(0);
        String dead = "http://127.0.0.1:" + deadPort() + "/drive";
        drive.put("root", dead);
        PlayerActivity p = play(offlineSignIn(), offlineFilm("1"));
        // The player tries the root first, then moves to the mirror under the hub's own address.
        assertEquals(dead + "/part1.mp4", uri(p));
        until("the mirror", () -> uri(p).equals(base + "/mirror/part1.mp4"));
        until("playing", player(p)::isPlaying);
    }
}
