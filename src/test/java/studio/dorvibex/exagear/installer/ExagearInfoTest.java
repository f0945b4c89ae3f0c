/*
 * Tests the screen that shows one installed ExaGear variant. Each test installs ED and ET, opens
 * the management page and clicks a card to get the intent the main screen starts for a result. It
 * then builds the info screen from that intent, so the tests see both the handed-over extras and
 * the screen built from them. Uninstall runs through the system delete intent, and the screen's
 * result code, passed back to the main screen, makes it rebuild its list.
 */
package studio.dorvibex.exagear.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExagearInfoTest {

    private MainActivity main;
    private Intent infoIntent;
    private ExagearInfo info;

    @Before
    public void setUp() {
        // A static flag shared with other tests, so it is set before every run rather than left
        // from a previous one.
        InstallerApplication.MAINLAYOUT_PAST = 1;
        TestSupport.installPackage("com.eltechs.ed", "1.0.1", "ExaGear ED");
        TestSupport.installPackage("com.eltechs.et", "3.0.7", "ExaGear ET");
        main = ManagementTest.openManagement(3);
        // The asserts below show that this card belongs to the ET package.
        ManagementTest.card(main, 3, 1).performClick();
        infoIntent = ManagementTest.nextForResult(main);
        info = Robolectric.buildActivity(ExagearInfo.class, infoIntent).setup().get();
    }

    @Test
    public void cardShowsPackageFactsAndLaunches() {
        assertEquals("com.eltechs.et", infoIntent.getStringExtra("packageName"));
        assertEquals("ExaGear ET", infoIntent.getStringExtra("Exagear"));
        assertEquals("ExaGear ET", ManagementTest.text(info.getWindow().getDecorView(), R.id.exagearinfo_name));
        assertEquals("版本：3.0.7", ManagementTest.text(info.getWindow().getDecorView(), R.id.exagearinfo_version));
        assertEquals("包名：com.eltechs.et", ManagementTest.text(info.getWindow().getDecorView(), R.id.exagearinfo_package));

        info.findViewById(R.id.exagearinfo_launch).performClick();
        // Read from the shadow, since Robolectric records started activities instead of running
        // them.
        Intent launch = shadowOf(info).getNextStartedActivity();
        assertEquals("com.eltechs.et.Launcher", launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void uninstallEndsWith100OnlyOncePackageIsGone() {
        info.findViewById(R.id.exagearinfo_uninstall).performClick();
        Intent delete = ManagementTest.nextForResult(info);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:com.eltechs.et"), delete.getData());
        // A cancelled delete leaves the package installed, so the screen shows a toast and stays
        // open.
        shadowOf(info).receiveResult(delete, Activity.RESULT_CANCELED, null);
        assertEquals("卸载未完成，软件仍在您的设备上", ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());

        info.findViewById(R.id.exagearinfo_uninstall).performClick();
        delete = ManagementTest.nextForResult(info);
        // The package is removed before the OK result is delivered, so the screen finds it gone
        // and finishes with code 100.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.eltechs.et");
        shadowOf(info).receiveResult(delete, Activity.RESULT_OK, null);
        assertTrue(info.isFinishing());
        assertEquals(100, shadowOf(info).getResultCode());

        // Feeding code 100 back makes the main screen reload its list: ED moves to the first card
        // and the second becomes the install prompt.
        shadowOf(main).receiveResult(infoIntent, 100, null);
        assertEquals("ExaGear ED", ManagementTest.text(ManagementTest.card(main, 2, 0), R.id.main_exagearlist_nameTextView));
        assertEquals("安装ExaGear", ManagementTest.text(ManagementTest.card(main, 2, 1), R.id.main_exagearlist_nameTextView));
    }
}
