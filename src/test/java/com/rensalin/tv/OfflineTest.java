/*
 * Checks the offline store that a sync writes under the no-backup directory. It checks which files
 * exist, that their contents are unreadable on disk yet read back through Offline, the PIN check,
 * and how drive URLs are rewritten. It also checks how later syncs flush queued play events, prune
 * covers and delete everything once the hub withdraws permission. syncAgain starts a sync directly
 * and waits for its two status posts, or for the copy to vanish.
 */
package com.rensalin.tv;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The offline copy that an online sign-in keeps, sealed with the keystore key. */
public class OfflineTest extends HubTest {

    /**
     * Paths are relative to the offline folder; an empty path names the folder itself.
     */
    private File store(String path) { return new File(app.getNoBackupFilesDir(), "offline/" + path); }

    private void syncAgain() {
        int before = hub.log.size();
        Offline.syncLater(app, base);
        // A sync that ends by wiping the copy does not post the two status lines, so the second
        // condition keeps the wait from failing.
        waitFor("another sync", () -> statusPosts(before) == 2 || !Offline.has(app));
        waitFor("the end of the sync", () -> !syncing());
    }

    @Test
    public void onlineSignInKeepsASealedCopy() throws Exception {
        signInAndSync();
        for (String f : new String[]{"pass.bin", "library.bin", "web/index.html", "web/assets/app.js",
                "covers/1.bin", "covers/2.bin", "subs/21.bin"}) assertTrue(f, store(f).isFile());
        assertTrue(Offline.ready(app) && Offline.valid(app));
        assertEquals(1439, Offline.minutesLeft(app));
        assertTrue(Offline.checkPin(app, PIN));
        assertFalse(Offline.checkPin(app, "4321"));
        // Sealed: nothing readable on disk, all of it through the key.
        String raw = new String(Files.readAllBytes(store("library.bin").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains("RS-001"));
        raw = new String(Files.readAllBytes(store("web/index.html").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains("<!doctype"));
        JSONObject lib = new JSONObject(new String(Offline.library(app), StandardCharsets.UTF_8));
        assertEquals(base + "/drive/part1.mp4",
                lib.getJSONObject("works").getJSONObject("1").getJSONArray("parts").getJSONObject(0).getString("url"));
        assertArrayEquals(Files.readAllBytes(DATA.resolve("covers/2.jpg")), Offline.cover(app, "2"));
        assertArrayEquals(Files.readAllBytes(DATA.resolve("subs/21.vtt")), Files.readAllBytes(Offline.subFile(app, "21").toPath()));
        // The sync posts its status twice: first with no covers stored, then with both of the two.
        assertEquals(List.of("POST /api/offline/status {\"ready\":true,\"covers\":0,\"total\":2}",
                "POST /api/offline/status {\"ready\":true,\"covers\":2,\"total\":2}"), hub.log.subList(1, 3));
        // A drive URL has its space percent-encoded, gets a mirror URL as a second choice and
        // carries an auth value; a path outside the drive prefix gives null.
        JSONObject drive = Offline.stream(app, base + "/drive/a b.mp4");
        assertEquals(base + "/drive/a%20b.mp4", drive.getJSONArray("urls").getString(0));
        assertEquals(base + "/mirror/a%20b.mp4", drive.getJSONArray("urls").getString(1));
        assertEquals("Basic dHY6ZHJpdmU=", drive.getString("auth"));
        assertNull(Offline.stream(app, base + "/drive2/a.mp4"));
    }

    @Test
    public void laterSyncsFlushTheQueuePruneAndObeyTheHub() throws Exception {
        signInAndSync();
        Hub.offline = true;
        // With Hub.offline set, these are queued for the next sync instead of being sent.
        Offline.queueProgress(app, 11, 42.34);
        Offline.queuePlayed(app, 1);
        Hub.offline = false;
        // The library is older than 30 minutes and the hub dropped work 2: its cover goes.
        assertTrue(store("library.bin").setLastModified(System.currentTimeMillis() - 31 * 60_000L));
        ((List<?>) hub.library.get("cards")).remove(1);
        syncAgain();
        // The queued 42.34 arrives at the hub as 42.3.
        assertEquals(42.3, hub.progress.get("11"));
        assertTrue(hub.log.contains("POST /api/works/1/played"));
        assertEquals("{}", Offline.progressJson(app));
        assertFalse(store("covers/2.bin").exists());
        assertTrue(store("covers/1.bin").exists());

        // An altered entry does not open.
        byte[] pass = Files.readAllBytes(store("pass.bin").toPath());
        // Flipping one bit in the sealed pass makes it fail to open, so both validity and the PIN
        // check reject it.
        pass[pass.length - 1] ^= 1;
        Files.write(store("pass.bin").toPath(), pass);
        assertFalse(Offline.valid(app));
        assertFalse(Offline.checkPin(app, PIN));

        ((Map<String, Object>) hub.library.get("offline")).put("allowed", false);
        // With offline use no longer allowed, the sync removes the whole offline folder.
        syncAgain();
        assertFalse(store("").exists());
    }
}
