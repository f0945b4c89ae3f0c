/*
 * Tests the patch screen, which unpacks a zip into the home folder of a chosen ExaGear variant. A
 * helper confirms the start dialog, picks a variant from a second dialog by button id, and returns
 * the screen. The tests then follow the console, the files written under the variant's data
 * folder, and the done dialog or error notice.
 */
package studio.dorvibex.exagear.installer;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import studio.dorvibex.exagear.installer.Methods.PublicMethods;

/** InstallPatch ends its error path with System.exit(0) after 2 s, so these tests never advance the clock. */
@RunWith(RobolectricTestRunner.class)
public class InstallPatchTest {

    /**
     * Both dialogs are handled in order: the neutral button on the confirmation opens the variant
     * dialog, and a pick must close it.
     */
    private static InstallPatch chooseVersion(File zip, int version) {
        InstallPatch screen = Robolectric.buildActivity(InstallPatch.class, new Intent().setData(Uri.fromFile(zip))).setup().get();
        assertEquals("您确定要开始安装补丁吗？", ManagementTest.message(TestSupport.latestDialog()));
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        Dialog versions = TestSupport.latestDialog();
        ManagementTest.click(versions, version);
        assertFalse(versions.isShowing());
        return screen;
    }

    private static void assertUnpacked(File zip, int version, String name, String packageName) throws Exception {
        InstallPatch screen = chooseVersion(zip, version);
        // The done dialog names the chosen variant, which is how the test knows the right variant
        // was used.
        ManagementTest.waitForDialog("安装已完成，点击“确定”离开安装界面，点击“启动”打开ExaGear " + name);
        // Entries are logged one per line, in archive order.
        assertThat(ManagementTest.console(screen), containsString("\n进度：解压d3d9.dll\n进度：解压wine/dx/readme.txt\n"));
        // The variant's home is sdcard/Android/Data/<package>/files/image/home/xdroid; each
        // unpacked file holds its own entry name, nested folders included.
        File home = new File(PublicMethods.getSdcardPath() + "/Android/Data/" + packageName + "/files/image/home/xdroid/");
        for (String entry : new String[]{"d3d9.dll", "wine/dx/readme.txt"}) {
            assertEquals(entry, new String(Files.readAllBytes(new File(home, entry).toPath()), StandardCharsets.UTF_8));
        }
        TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void patchUnpacksIntoChosenVariantHome() throws Exception {
        File zip = InstallLocalExagearTest.zip(new File(PublicMethods.getSdcardPath(), "patch.zip"), null, "d3d9.dll", "wine/dx/readme.txt");
        // The same zip is unpacked twice, so an install into a second variant must work after the
        // first has finished; CRV5 maps to com.eltechs.es.
        assertUnpacked(zip, R.id.installpatch_version_crv5, "CRV5", "com.eltechs.es");
        assertUnpacked(zip, R.id.installpatch_version_et, "ET", "com.eltechs.et");
    }

    @Test
    public void brokenZipShowsErrorAndSchedulesClose() throws Exception {
        File bad = new File(PublicMethods.getSdcardPath(), "patch.zip");
        Files.write(bad.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // The error comes only after a variant is chosen, so the bad zip is found while unpacking.
        InstallPatch screen = chooseVersion(bad, R.id.installpatch_version_et);
        TestSupport.waitFor(() -> ManagementTest.console(screen).contains("提示：将会在2秒之后关闭此界面"));
        assertThat(ManagementTest.console(screen), containsString("\n错误：java.util.zip.ZipException"));
        assertFalse(screen.isFinishing());
    }
}
