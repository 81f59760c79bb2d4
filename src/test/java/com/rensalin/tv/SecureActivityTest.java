/*
 * Checks the red programme key and the session gate. secure asserts that a window has FLAG_SECURE
 * set and hides both the status bar and the navigation bar. red presses the key, checks that the
 * screen finishes and returns the next one, also checked with secure. The PIN, main and player
 * screens each go to the decoy, and the decoy leads back to the PIN screen.
 */
package com.rensalin.tv;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;

/** The red key's decoy screen, and what every screen keeps from view. */
public class SecureActivityTest extends HubTest {

    private static void secure(Activity a) {
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Only the two hiding bits are compared, so other visibility flags may also be set.
        int ui = a.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                ui & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }

    private Activity red(Activity a) {
        key(a, KeyEvent.KEYCODE_PROG_RED);
        assertTrue(a.isFinishing());
        Activity next = next(a);
        secure(next);
        return next;
    }

    @Test
    public void redKeyOnEveryScreenLocksToTheDecoy() throws Exception {
        PinActivity pin = start(PinActivity.class, null);
        secure(pin);
        assertTrue(red(pin) instanceof DecoyActivity);

        MainActivity main = signIn();
        secure(main);
        Activity decoy = red(main);
        assertTrue(decoy instanceof DecoyActivity);
        // Going to the decoy also clears Hub.session.
        assertNull(Hub.session);
        assertTrue(shows(decoy, "設定") && shows(decoy, "網路與網際網路"));
        assertTrue(red(decoy) instanceof PinActivity);

        signIn();
        PlayerActivity player = start(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("film", film("1")));
        secure(player);
        Activity last = red(player);
        assertTrue(last instanceof DecoyActivity);
        last.onBackPressed();                     // Back leaves the app
        assertTrue(last.isFinishing());
    }

    @Test
    public void screensThatNeedASessionGoToThePin() throws Exception {
        for (Class<? extends Activity> c : java.util.List.of(MainActivity.class, PlayerActivity.class)) {
            // No sign-in happens in this test, so both screens finish at once and start the PIN
            // screen with the task cleared.
            Activity a = start(c, new Intent(app, c).putExtra("film", "{}"));
            assertTrue(a.isFinishing());
            Intent i = started(a);
            assertEquals(PinActivity.class.getName(), i.getComponent().getClassName());
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        }
    }
}
