/*
 * Tests the app update flow on the PIN screen. offering starts a hub that offers an APK, then
 * waits for the download button. From there the tests follow the offer dialog through the
 * download, the install-permission trip to settings and the install intent. They also cover a
 * failed download and a screen closed mid-download. dialog waits until the latest dialog has the
 * given title, so earlier dialogs are never returned.
 */
package com.rensalin.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The hub offers a newer APK; download, install permission, install. */
public class UpdaterTest extends HubTest {
    /**
     * The path is relative, so it resolves against the test run's working directory.
     */
    static final Path APK = Path.of("src/test/resources/newer.apk");

    private static AlertDialog dialog(String title) {
        waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The PIN screen once the hub offers apk and the download button shows. */
    private PinActivity offering(Path apk) throws Exception {
        hub(DATA, apk);
        PinActivity a = start(PinActivity.class, null);
        waitFor("download button", () -> shows(a, "下載並安裝新版 1.14"));
        return a;
    }

    @Test
    public void newerApkIsOfferedOnceDownloadedAndInstalled() throws Exception {
        PinActivity a = offering(APK);
        assertTrue(shows(a, "RENSALIN 1.13　·　有新版本 1.14"));
        AlertDialog offer = dialog("RENSALIN 有新版本");

        // Clearing the recorded dialog means a null below shows that the second start opened none.
        ShadowAlertDialog.reset();
        PinActivity again = start(PinActivity.class, null);
        waitFor("version line again", () -> shows(again, "RENSALIN 1.13　·　有新版本 1.14"));
        assertNull("offered once a day", ShadowAlertDialog.getLatestAlertDialog());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Until installs are allowed, the app asks for permission after the download. The saved
        // file matches the APK byte for byte.
        AlertDialog allow = dialog("需要允許安裝");
        assertArrayEquals(Files.readAllBytes(APK), Files.readAllBytes(ApkProvider.file(a).toPath()));
        allow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = started(a);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.rensalin.tv", settings.getDataString());

        // Allowing installs here plays the part of the user's choice in settings; the next
        // dialog's button then starts the installer.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog("允許後再安裝").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = started(a);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(ApkProvider.uri(a), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows the provider serves the downloaded file.
        try (InputStream in = a.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(APK), in.readAllBytes());
        }
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        Path gone = Files.createTempFile("newer", ".apk");
        Files.copy(APK, gone, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        PinActivity a = offering(gone);
        Files.delete(gone);   // the hub no longer has it: 404
        find(a, "下載並安裝新版 1.14").performClick();
        assertTrue(shadowOf(dialog("無法下載更新")).getMessage().toString().startsWith("HTTP 404"));
    }

    @Test
    public void downloadLeavesAClosedScreenAlone() throws Exception {
        PinActivity a = offering(APK);
        ShadowAlertDialog.reset();
        find(a, "下載並安裝新版 1.14").performClick();
        AlertDialog pending = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        key(a, KeyEvent.KEYCODE_PROG_RED);   // the panic key closes the screen mid-download
        close(a);
        // Once the download's answer is posted, it runs on the closed screen.
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle() && i < 1500; i++) Thread.sleep(10);
        idleFor(100);
        // The same latest dialog means the answer opened nothing new on the closed screen.
        assertSame(pending, ShadowAlertDialog.getLatestAlertDialog());
    }
}
