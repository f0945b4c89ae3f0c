/*
 * Tests the splash screen: storage permission handling, a stored login checked against the local
 * server, and the hand-off to the main screen with login flags. Each test starts the server.
 * Permission outcomes are fed in through the screen's own permission and activity-result
 * callbacks. A polling helper advances the looper until the splash starts a screen with an
 * explicit component.
 */
package studio.dorvibex.exagear.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import studio.dorvibex.exagear.installer.Methods.PublicMethods;

@RunWith(RobolectricTestRunner.class)
public class LogoTest {

    /**
     * Both storage permissions, granted or denied as a pair in these tests.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    /** Runs the splash until it starts the next screen and returns that intent. */
    private static Intent nextScreen(Logo logo) {
        // Bounded by 15 s of real time rather than looper time, so the login check against the
        // server has time to answer while the looper moves 200 ms per pass.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(logo).getNextStartedActivity();
            // Intents without a component are skipped; only an explicit screen counts.
            if (next != null && next.getComponent() != null) {
                return next;
            }
        }
        throw new AssertionError("the splash started no screen");
    }

    @Test
    public void grantedWithoutLoginOpensMainScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
        Intent next = nextScreen(logo);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so the test fails unless the extra is present and false.
        assertFalse(next.getBooleanExtra("ISLOGIN", true));
        assertTrue(logo.isFinishing());
    }

    @Test
    public void storedLoginAcceptedOrRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        TestSupport.login("user@example.com", "user123");
        Intent next = nextScreen(Robolectric.buildActivity(Logo.class).setup().get());
        // The default is false, so an accepted login must set the extra to true.
        assertTrue(next.getBooleanExtra("ISLOGIN", false));

        // a stored token that the server no longer knows
        ContentValues values = new ContentValues();
        values.put("muuss", "0123456789abcdef0123456789abcdef");
        // A null selection updates every row of user_data, overwriting the stored token column.
        PublicMethods.SQLupdateValues(RuntimeEnvironment.getApplication(), "user_data", null, null, values);
        next = nextScreen(Robolectric.buildActivity(Logo.class).setup().get());
        assertFalse(next.getBooleanExtra("ISLOGIN", true));
        // A refused token must both clear the login flag and set the code-error flag.
        assertTrue(next.getBooleanExtra("ISCODEERROR", false));
    }

    /** Granting in the dialog starts the splash once: the main screen follows after two seconds, not one. */
    @Test
    public void grantedInDialogStartsOnce() {
        Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Fed straight to the callback with both permissions granted, as the dialog would return
        // them.
        logo.onRequestPermissionsResult(233, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Waits for the application's update status to become true before timing the hand-off.
        TestSupport.waitFor(() -> InstallerApplication.getInstance().getUpdateStatus());
        // At 1.5 s the splash must still be open; the main screen comes only later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(logo.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen(logo).getComponent().getClassName());
    }

    @Test
    public void refusedForGoodShowsSettingsThenCloses() {
        ActivityController<Logo> controller = Robolectric.buildActivity(Logo.class).setup();
        Logo logo = controller.get();
        logo.onRequestPermissionsResult(233, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denying for good makes the easypermissions library start its settings dialog holder;
        // implicit intents started before it are skipped.
        Intent settings = shadowOf(logo).getNextStartedActivity();
        while (settings != null && settings.getComponent() == null) {
            settings = shadowOf(logo).getNextStartedActivity();
        }
        assertNotNull(settings);
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.getComponent().getClassName());

        // Returning from the settings screen with the permissions still missing shows a toast and
        // closes the splash.
        logo.onActivityResult(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, 0, null);
        assertEquals("缺少必要权限，软件无法正常运行，请重新打开程序并同意权限请求", ShadowToast.getTextOfLatestToast());
        assertTrue(logo.isFinishing());
    }
}
