/*
 * Keeps an encrypted local copy of a media hub's library, covers, subtitles and web player, plus a
 * pass that decides whether the copy may be used without the server. Every stored entry goes
 * through write and read, which seal it with AES-GCM under a keystore key created on first use, so
 * deleting the directory and that key removes everything. syncLater starts sync on a background
 * thread, and sync then flushes queued progress, saves a fresh pass, and refreshes the page, the
 * library and the media in that order. One static lock serialises wipe, the progress queue and the
 * start of a sync, and the syncing flag lets only one sync body run. When the server is out of
 * reach, valid, checkPin and stream read the saved pass.
 */
package com.rensalin.tv;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline snapshot: the library, the covers, the subtitles and the player
 * page are cached on the box, encrypted with a key held in the Android
 * keystore.
 *
 * The snapshot is refreshed in the background while the server is in reach,
 * and is usable only while the pass the server last issued is still valid.
 * If the server no longer allows offline use, the snapshot is wiped.
 */
final class Offline {
    /**
     * Keystore alias of the AES key. wipe deletes this entry and key() then creates a new one, so
     * entries sealed before a wipe can no longer be decrypted.
     */
    private static final String KEY = "rensalin-offline";
    /**
     * 30 minutes in milliseconds (30 × 60 × 1000 = 1,800,000). A stored library younger than this
     * is reused by sync instead of being downloaded again.
     */
    private static final long LIBRARY_EVERY = 30L * 60 * 1000;
    /**
     * Guards the start of a sync, wipe, and the read-modify-write of the progress queue. Plain
     * reads of stored entries do not take it.
     */
    private static final Object lock = new Object();
    /**
     * True while a sync body runs. It is volatile so syncLater can check it without the lock,
     * while sync rechecks and sets it under the lock.
     */
    private static volatile boolean syncing;
    /**
     * Salted PIN hash from notePin, waiting to be stored in the next pass that sync writes.
     */
    private static volatile String pendingPin;

    private Offline() {}

    /**
     * Only checks that the pass file exists, not that it decrypts or is still in date.
     */
    static boolean has(Context c) {
        return new File(dir(c), "pass.bin").exists();
    }

    /**
     * The pass, the library and the entry page are the minimum for running offline. Covers and
     * subtitles may still be missing.
     */
    static boolean ready(Context c) {
        File d = dir(c);
        return new File(d, "pass.bin").exists() && new File(d, "library.bin").exists()
                && new File(d, "web/index.html").exists();
    }

    static boolean valid(Context c) {
        JSONObject pass = pass(c);
        if (pass == null) return false;
        long now = System.currentTimeMillis();
        // validFor is stored in seconds. For example, 86400 becomes 86,400,000 ms, one day after
        // contact.
        long validFor = pass.optLong("validFor") * 1000;
        long contact = pass.optLong("contact");
        // maxSeen is the latest wall-clock time seen with this pass. A pass without it falls back
        // to contact.
        long maxSeen = pass.optLong("maxSeen", contact);
        // The minute of slack lets small clock corrections through. Any earlier time means the
        // clock went backwards.
        if (now < maxSeen - 60_000) return false;            // clock wound back
        if (now - contact > validFor) return false;          // grace ran out
        // Same boot: the time elapsed since the pass was issued must fit too,
        // so a rolled-back wall clock cannot hide behind it.
        boolean sameBoot = pass.optInt("boot", -1) == bootCount(c) && bootCount(c) >= 0;
        if (sameBoot) {
            // elapsedRealtime counts from boot and does not follow the wall clock. For example, a
            // pass saved at 1,000,000 ms of uptime with one day of validity fails once uptime
            // passes 87,400,000 ms, whatever the wall clock says.
            long elapsed = SystemClock.elapsedRealtime() - pass.optLong("elapsed");
            if (elapsed < 0 || elapsed > validFor) return false;
        }
        // The pass is rewritten only once the clock is more than a minute past maxSeen, so
        // frequent checks do not re-encrypt it each time. A failed write is ignored and the check
        // still passes.
        if (now > maxSeen + 60_000) {                        // keep the monotonic floor fresh
            try {
                pass.put("maxSeen", now);
                write(c, "pass.bin", pass.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException ignored) {}
        }
        return true;
    }

    static long minutesLeft(Context c) {
        JSONObject pass = pass(c);
        if (pass == null) return 0;
        long end = pass.optLong("contact") + pass.optLong("validFor") * 1000;
        // Counts from contact only, ignoring maxSeen and uptime. Integer division rounds down, so
        // 119 seconds left reports 1 minute, and an end in the past reports 0.
        return Math.max(0, (end - System.currentTimeMillis()) / 60_000);
    }

    static boolean checkPin(Context c, String pin) {
        JSONObject pass = pass(c);
        if (pass == null) return false;
        // The stored value has the form salt:hash written by notePin. A limit of 2 splits only at
        // the first colon, and a missing or malformed value rejects every PIN.
        String[] parts = pass.optString("pin").split(":", 2);
        if (parts.length != 2) return false;
        // MessageDigest.isEqual compares in time that does not depend on where the two byte arrays
        // first differ.
        return MessageDigest.isEqual(parts[1].getBytes(StandardCharsets.UTF_8),
                hashPin(pin, parts[0]).getBytes(StandardCharsets.UTF_8));
    }

    /** Salted hash of the PIN, carried into the next saved pass. */
    static void notePin(String pin) {
        // A fresh random 16-byte salt on each call, hex-encoded to 32 characters, so the same PIN
        // noted twice yields different hashes.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String s = hex(salt);
        pendingPin = s + ":" + hashPin(pin, s);
    }

    private static String hashPin(String pin, String salt) {
        try {
            // PBKDF2 with HMAC-SHA1, 20,000 iterations and a 256-bit result, which hex gives as 64
            // characters. The salt's hex text, not its raw bytes, is what feeds PBKDF2.
            SecretKey k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec(pin.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 20000, 256));
            return hex(k.getEncoded());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A missing, undecryptable or malformed pass all yield null, which every caller treats as
     * having no pass.
     */
    private static JSONObject pass(Context c) {
        byte[] b = read(c, "pass.bin");
        if (b == null) return null;
        try {
            return new JSONObject(new String(b, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    private static int bootCount(Context c) {
        // BOOT_COUNT is only read from API 24. A result of -1 means unknown, and valid then skips
        // its same-boot check.
        if (Build.VERSION.SDK_INT < 24) return -1;
        try {
            return Settings.Global.getInt(c.getContentResolver(), Settings.Global.BOOT_COUNT);
        } catch (Settings.SettingNotFoundException e) {
            return -1;
        }
    }

    static void wipe(Context c) {
        // Deletes the whole offline tree and then the key, under the lock so a wipe cannot
        // interleave with a queue write or the start of a sync.
        synchronized (lock) {
            deleteAll(dir(c));
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                ks.deleteEntry(KEY);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Fetch a fresh pass and snapshot from the server in the background.
     */
    static void syncLater(Context c, String base) {
        // Returns without work while a sync is running, while Hub.offline is set, or while
        // Hub.session is null. sync's own locked check decides which thread actually proceeds.
        if (syncing || Hub.offline || Hub.session == null) return;
        // The application context is kept instead of the caller's context, since the thread may
        // outlive the caller.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            // Every failure is swallowed; a later call simply tries again.
            try { sync(app, base); } catch (IOException | JSONException | RuntimeException ignored) {}
        }).start();
    }

    private static void sync(Context c, String base) throws IOException, JSONException {
        synchronized (lock) {
            // The flag is checked and set together under the lock. The finally block clears it on
            // every exit, including early returns.
            if (syncing) return;
            syncing = true;
        }
        try {
            JSONObject pass = new JSONObject(Hub.request("GET", base + "/api/offline", null, true));
            // When the server no longer allows offline use, anything stored is wiped and the sync
            // ends there.
            if (!pass.optBoolean("allowed")) {
                if (dir(c).exists()) wipe(c);
                return;
            }
            // Queued progress is posted before anything stored is replaced.
            flush(c, base);                       // do not lose local progress
            // Save the pass first: without it the snapshot is unusable.
            // Without a stored PIN hash the pass could not be unlocked, so
            // nothing is saved then.
            JSONObject existing = pass(c);
            String pin = pendingPin != null ? pendingPin
                    : (existing != null ? existing.optString("pin") : "");
            // With no pending PIN and none stored, the old pass and snapshot stay as they were.
            if (pin.isEmpty()) return;
            long now = System.currentTimeMillis();
            // contact and maxSeen start at now, while elapsed and boot feed valid's same-boot
            // check. drives defaults to an empty array, so stream finds no match instead of
            // failing.
            write(c, "pass.bin", new JSONObject()
                    .put("validFor", pass.optLong("validFor"))
                    .put("contact", now)
                    .put("maxSeen", now)
                    .put("elapsed", SystemClock.elapsedRealtime())
                    .put("boot", bootCount(c))
                    .put("pin", pin)
                    .put("drives", pass.optJSONArray("drives") == null
                            ? new JSONArray() : pass.optJSONArray("drives"))
                    .toString().getBytes(StandardCharsets.UTF_8));
            // Cleared only after the pass holding it is written. If that write throws, the pending
            // hash survives for the next sync.
            pendingPin = null;
            // The page is stored before the library download, and ready needs both.
            keepPage(c, base, pass.optJSONArray("assets"));
            // refetch the library at most every LIBRARY_EVERY
            File libFile = new File(dir(c), "library.bin");
            byte[] lib = read(c, "library.bin");
            // lastModified is the time write last renamed a fresh file into place. For example, a
            // library written 45 minutes ago is past the 30-minute limit and is fetched again.
            if (lib == null || System.currentTimeMillis() - libFile.lastModified() > LIBRARY_EVERY) {
                lib = get(base + "/api/offline/library");
                write(c, "library.bin", lib);
            }
            JSONObject library = new JSONObject(new String(lib, StandardCharsets.UTF_8));
            JSONArray cards = library.optJSONArray("cards");
            File coverDir = new File(dir(c), "covers");
            String[] cached = coverDir.list();
            // The first report counts every file already in covers against the cards in the
            // library. The second reports the counts after the downloads.
            report(base, cached == null ? 0 : cached.length, cards == null ? 0 : cards.length());
            int[] results = keepMedia(c, base, library);
            report(base, results[0], results[1]);
        } finally {
            syncing = false;
        }
    }

    /**
     * Status posts are best effort; a failure is ignored.
     */
    private static void report(String base, int covers, int total) {
        try {
            Hub.request("POST", base + "/api/offline/status", "{\"ready\":true,\"covers\":"
                    + covers + ",\"total\":" + total + "}", true);
        } catch (IOException ignored) {}
    }

    /**
     * Card ids name the covers, and each work found under its card id supplies subtitle ids.
     * Returns covers present or fetched, then covers wanted.
     */
    private static int[] keepMedia(Context c, String base, JSONObject library) throws JSONException {
        Set<String> wantedCovers = new HashSet<>();
        Set<String> wantedSubs = new HashSet<>();
        JSONArray cards = library.optJSONArray("cards");
        JSONObject works = library.optJSONObject("works");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            // optLong gives 0 when a card has no id, so such a card is tracked as cover 0.
            String id = String.valueOf(cards.getJSONObject(i).optLong("id"));
            wantedCovers.add(id);
            JSONObject work = works == null ? null : works.optJSONObject(id);
            JSONArray subs = work == null ? null : work.optJSONArray("subs");
            for (int j = 0; subs != null && j < subs.length(); j++) {
                wantedSubs.add(String.valueOf(subs.getJSONObject(j).optLong("id")));
            }
        }
        // Drop only what the currently held library no longer uses.
        prune(new File(dir(c), "covers"), wantedCovers);
        prune(new File(dir(c), "subs"), wantedSubs);
        // Fetch what is missing, several at a time.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        AtomicInteger coversDone = new AtomicInteger();
        for (String id : wantedSubs) {
            if (new File(dir(c), "subs/" + id + ".bin").exists()) continue;
            pool.execute(() -> {
                // The session is checked when each task starts, so ending the session stops the
                // remaining downloads without cancelling the pool.
                if (Hub.session == null) return;
                try { write(c, "subs/" + id + ".bin", get(base + "/sub/" + id)); } catch (IOException ignored) {}
            });
        }
        for (String id : wantedCovers) {
            // Covers already on disk count as done at once. Fetched covers count only after a
            // successful write.
            if (new File(dir(c), "covers/" + id + ".bin").exists()) { coversDone.incrementAndGet(); continue; }
            pool.execute(() -> {
                if (Hub.session == null) return;
                try { write(c, "covers/" + id + ".bin", get(base + "/cover/" + id + "?size=card"));
                    coversDone.incrementAndGet(); } catch (IOException ignored) {}
            });
        }
        pool.shutdown();
        // Waits up to 30 minutes. Tasks still running after that go on, and the count returned may
        // be lower than the final one.
        try { pool.awaitTermination(30, java.util.concurrent.TimeUnit.MINUTES); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return new int[]{coversDone.get(), wantedCovers.size()};
    }

    private static void keepPage(Context c, String base, JSONArray assets) throws IOException, JSONException {
        // Each listed asset is fetched once, and index.html is always fetched again. Afterwards,
        // files in web/assets that are no longer listed are deleted.
        if (assets == null) return;
        File web = new File(dir(c), "web");
        Set<String> wanted = new HashSet<>();
        for (int i = 0; i < assets.length(); i++) wanted.add(assets.getString(i));
        for (String path : wanted) {
            // Paths containing .. are skipped, keeping every file under web.
            if (path.contains("..")) continue;
            File file = new File(web, path);
            if (file.exists() && !path.equals("index.html")) continue;
            write(c, "web/" + path, get(base + "/" + path));
        }
        File assetDir = new File(web, "assets");
        String[] old = assetDir.list();
        for (int i = 0; old != null && i < old.length; i++) {
            // Only direct children of web/assets are compared, each as "assets/" plus its file
            // name.
            if (!wanted.contains("assets/" + old[i])) new File(assetDir, old[i]).delete();
        }
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("User-Agent", Hub.agent());
        if (Hub.session != null) conn.setRequestProperty("Cookie", Hub.COOKIE + "=" + Hub.session);
        // Any status other than 200 throws, so callers keep the copy they already hold.
        if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) { return readAll(in); }
    }

    static byte[] library(Context c) {
        return read(c, "library.bin");
    }

    static byte[] cover(Context c, String id) {
        // Only all-digit ids are looked up, so an id cannot form another path.
        return id.matches("\\d+") ? read(c, "covers/" + id + ".bin") : null;
    }

    /** Decrypted subtitle written to a cache file. */
    static File subFile(Context c, String id) {
        // Uses the same digit check as cover. The decrypted text is written to the cache directory
        // so the player can open it as a file, and clearTemp removes these files by their prefix.
        byte[] data = id.matches("\\d+") ? read(c, "subs/" + id + ".bin") : null;
        if (data == null) return null;
        File out = new File(c.getCacheDir(), "offline-sub-" + id + ".vtt");
        try (OutputStream o = new FileOutputStream(out)) { o.write(data); } catch (IOException e) { return null; }
        return out;
    }

    static void clearTemp(Context c) {
        File[] files = c.getCacheDir().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith("offline-sub-")) files[i].delete();
        }
    }

    static byte[] page(Context c, String path) {
        // An empty or root path maps to the entry page, and a leading slash is dropped so the path
        // resolves under web.
        if (path.isEmpty() || path.equals("/")) path = "index.html";
        if (path.startsWith("/")) path = path.substring(1);
        if (path.contains("..")) return null;
        // A missing file and a directory both give null.
        return read(c, "web/" + path);
    }

    /**
     * Build a stream description for a wanted path: the path must live under a
     * drive root carried in the pass, and is tried against that root and its
     * mirrors in order. The drive's credentials, if any, become one Basic header.
     */
    static JSONObject stream(Context c, String wanted) {
        JSONObject pass = pass(c);
        JSONArray drives = pass == null ? null : pass.optJSONArray("drives");
        for (int i = 0; drives != null && i < drives.length(); i++) {
            JSONObject drive = drives.optJSONObject(i);
            String root = trimSlash(drive.optString("root"));
            // Trailing slashes are trimmed and a slash is required after the root. For example, a
            // root of host/media matches host/media/a.mkv but not host/media2/a.mkv.
            if (root.isEmpty() || !wanted.startsWith(root + "/")) continue;
            // rest keeps its leading slash, for example "/a.mkv", and is appended to the root and
            // to each mirror.
            String rest = wanted.substring(root.length());
            JSONArray urls = new JSONArray();
            urls.put(encode(root + rest));
            JSONArray mirrors = drive.optJSONArray("mirrors");
            for (int j = 0; mirrors != null && j < mirrors.length(); j++) {
                urls.put(encode(trimSlash(mirrors.optString(j)) + rest));
            }
            String user = drive.optString("user");
            String password = drive.optString("pass");
            // With both user and password empty there is no header. Otherwise user:pass is
            // Base64-encoded without line breaks.
            String auth = user.isEmpty() && password.isEmpty() ? "" : "Basic "
                    + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            try {
                // The first matching drive wins; later drives are not checked.
                return new JSONObject().put("urls", urls).put("auth", auth);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    private static String trimSlash(String url) {
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /** Percent-encodes the path of a URL; the query is dropped. */
    private static String encode(String url) {
        try {
            URL u = new URL(url);
            // The multi-argument URI constructor quotes characters not allowed in a path, for
            // example a space becomes %20, and toASCIIString also escapes non-ASCII text. A port
            // of -1 means none. Any parse failure returns the input unchanged.
            return new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath(), null, null).toASCIIString();
        } catch (Exception e) {
            return url;
        }
    }

    // ---- progress queued while offline ----

    static void queueProgress(Context c, int id, double position) {
        // Positions are rounded to one decimal place, so 12.34 becomes 12.3. A later call for the
        // same id replaces the earlier value.
        queue(c, q -> q.optJSONObject("progress").put(String.valueOf(id), Math.round(position * 10) / 10.0));
    }

    static void queuePlayed(Context c, int workId) {
        // Played works form a set keyed by work id, so repeats collapse into one entry.
        queue(c, q -> q.optJSONObject("played").put(String.valueOf(workId), true));
    }

    /** Queued progress as JSON. */
    static String progressJson(Context c) {
        return queued(c).optJSONObject("progress").toString();
    }

    /**
     * Lets queue apply a change inside its locked read-modify-write.
     */
    private interface Edit { void apply(JSONObject q) throws JSONException; }

    private static void queue(Context c, Edit edit) {
        // The lock makes the read, the edit and the write one step, so two calls cannot drop each
        // other's entry. Any failure drops only this change.
        synchronized (lock) {
            try {
                JSONObject q = queued(c);
                edit.apply(q);
                write(c, "queue.bin", q.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException ignored) {}
        }
    }

    private static JSONObject queued(Context c) {
        byte[] b = read(c, "queue.bin");
        try {
            // A missing queue starts empty, and both sub-objects are added so edits can write into
            // them directly.
            JSONObject q = b == null ? new JSONObject() : new JSONObject(new String(b, StandardCharsets.UTF_8));
            if (q.optJSONObject("progress") == null) q.put("progress", new JSONObject());
            if (q.optJSONObject("played") == null) q.put("played", new JSONObject());
            return q;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Take what is queued and clear it before any request is sent, so that
     *  a concurrent flush cannot send the same entries twice. Progress that
     *  lands while the requests run is queued for the next flush. */
    private static void flush(Context c, String base) {
        JSONObject q;
        synchronized (lock) {
            q = queued(c);
            // The file is deleted rather than emptied; the next queue call creates it again.
            new File(dir(c), "queue.bin").delete();
        }
        JSONObject progress = q.optJSONObject("progress");
        JSONObject played = q.optJSONObject("played");
        java.util.Iterator<String> it = progress.keys();
        while (it.hasNext()) {
            String id = it.next();
            try {
                // Each entry is posted once, and a failed post is not queued again. The ROOT
                // locale keeps a decimal point in the position whatever the device language.
                Hub.request("POST", base + "/api/files/" + id + "/progress",
                        "{\"position\":" + String.format(java.util.Locale.ROOT, "%.1f",
                                progress.optDouble(id)) + "}", true);
            } catch (IOException ignored) {}
        }
        java.util.Iterator<String> pl = played.keys();
        while (pl.hasNext()) {
            try { Hub.request("POST", base + "/api/works/" + pl.next() + "/played", null, true); }
            catch (IOException ignored) {}
        }
    }

    // ---- storage ----

    private static File dir(Context c) {
        // The no-backup directory keeps these entries out of backups, where they could not be
        // decrypted without this device's keystore key anyway.
        return new File(c.getNoBackupFilesDir(), "offline");
    }

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Reuses the stored key if present; otherwise creates a 256-bit AES key for GCM with no
        // padding.
        if (ks.containsAlias(KEY)) return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY, null)).getSecretKey();
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return gen.generateKey();
    }

    /** Written to a temporary file and renamed, so an interrupted write
     *  never leaves a half-written entry that the next decrypt rejects. */
    private static void write(Context c, String path, byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The cipher chooses the IV during init, so every write gets its own IV, stored ahead
            // of the data.
            byte[] iv = cipher.getIV();
            byte[] ct = cipher.doFinal(data);
            File out = new File(dir(c), path);
            File parent = out.getParentFile();
            if (parent != null) parent.mkdirs();
            File tmp = new File(out.getPath() + ".tmp");
            try (OutputStream o = new FileOutputStream(tmp)) {
                // Layout is one byte for the IV length, then the IV, then the ciphertext with its
                // GCM tag. read parses the same layout.
                o.write(iv.length);
                o.write(iv);
                o.write(ct);
            }
            if (!tmp.renameTo(out)) throw new IOException("could not save " + path);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Keystore and cipher errors are wrapped so that callers handle only IOException.
            throw new IOException(e);
        }
    }

    private static byte[] read(Context c, String path) {
        File f = new File(dir(c), path);
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            byte[] all = readAll(in);
            int ivLen = all[0];
            byte[] iv = new byte[ivLen];
            System.arraycopy(all, 1, iv, 0, ivLen);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit GCM tag is checked here, so an altered or truncated entry makes doFinal
            // throw.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return cipher.doFinal(all, 1 + ivLen, all.length - 1 - ivLen);
        } catch (Exception e) {
            return null;
        }
    }

    private static void prune(File dir, Set<String> wanted) {
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            // Stripping ".bin" recovers the id, so "42.bin" survives when "42" is wanted. A
            // leftover "42.bin.tmp" becomes "42.tmp", matches nothing and is deleted.
            if (!wanted.contains(names[i].replace(".bin", ""))) new File(dir, names[i]).delete();
        }
    }

    private static void deleteAll(File f) {
        File[] kids = f.listFiles();
        // Children are deleted first, since File.delete removes only empty directories.
        for (int i = 0; kids != null && i < kids.length; i++) deleteAll(kids[i]);
        f.delete();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        // Reading stops when read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        // Each byte becomes two lowercase hex digits of its unsigned value, so -1 prints as ff.
        for (byte b : data) out.append(String.format(java.util.Locale.ROOT, "%02x", b));
        return out.toString();
    }
}
