/*
 * Tests the home page's system figures and per-variant version lines. It fakes the data
 * partition's size, opens the main screen and compares the Android release, API level, memory and
 * storage texts with expected values. Installing or deleting packages, calling the screen's
 * install and uninstall hooks, and then pausing and resuming must update the version lines.
 */
package studio.dorvibex.exagear.installer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import studio.dorvibex.exagear.installer.Methods.ExagearMethods;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        // Static flag shared across tests, reset here so a value left by another test does not
        // carry over.
        InstallerApplication.MAINLAYOUT_PAST = 0;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The home screen is expected to show total RAM in whole gigabytes, rounded up. The first line
     * of the host's /proc/meminfo gives kilobytes as its second field, divided by 1048576 kB per
     * GB: 16318084 kB gives 15.56 and so "16GB".
     */
    private static String ramFromMeminfo() throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            long kb = Long.parseLong(reader.readLine().split("\\s+")[1]);
            return (long) Math.ceil(kb / 1048576.0) + "GB";
        }
    }

    @Test
    public void showsSystemFiguresAndInstalledVersions() throws Exception {
        // With Robolectric's 4096-byte blocks, 16777216 blocks make 64 GB in total and 2673869
        // free blocks about 10.2 GB, which the screen must show as 11GB, rounded up.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16777216, 2673869, 2673869);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(Build.VERSION.RELEASE, text(activity, R.id.home_model));
        assertEquals("35", text(activity, R.id.home_api));
        assertEquals(ramFromMeminfo(), text(activity, R.id.home_RAMSize));
        assertEquals("11GB/64GB", text(activity, R.id.home_availableROM));
        assertEquals("ED 未安装", text(activity, R.id.home_exagear_ed));

        TestSupport.installPackage(ExagearMethods.EXAGEAR_NAME_ED, "1.0.1", "ExaGear ED");
        TestSupport.installPackage(ExagearMethods.EXAGEAR_NAME_EX, "3.0.7", "ExaGear EX");
        activity.onExagearInstalled();
        // The lines are read only after a pause and resume, so the screen's resume path refreshes
        // them.
        controller.pause().resume();
        assertEquals("V1.0.1", text(activity, R.id.home_exagear_ed));
        assertEquals("V3.0.7", text(activity, R.id.home_exagear_ex));
        assertEquals("CRV5 未安装", text(activity, R.id.home_exagear_crv5));
        assertEquals("ET 未安装", text(activity, R.id.home_exagear_et));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(ExagearMethods.EXAGEAR_NAME_ED);
        // ED was deleted, so its line returns to the not-installed text while EX keeps its
        // version.
        activity.onExagearUninstalled();
        controller.pause().resume();
        assertEquals("ED 未安装", text(activity, R.id.home_exagear_ed));
        assertEquals("V3.0.7", text(activity, R.id.home_exagear_ex));
    }
}
