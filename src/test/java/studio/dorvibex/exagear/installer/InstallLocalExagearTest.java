/*
 * Tests installing ExaGear from a local .msj package, a zip holding an install config, the APK and
 * a data pack. Tests write such zips onto the emulated sdcard, open the install screen on them,
 * confirm, and then follow its console and dialogs. The data pack must land at the config's target
 * path and the APK must be handed to the system installer. Broken packages, an API range that
 * excludes the device, and a missing install permission each take their own path. The install
 * permission and the static layout flag are set in each test so values from other tests don't leak
 * in.
 */
package studio.dorvibex.exagear.installer;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import studio.dorvibex.exagear.installer.Methods.PublicMethods;

@RunWith(RobolectricTestRunner.class)
public class InstallLocalExagearTest {

    /**
     * Data pack name, used both in the config and as a zip entry; since each entry holds its own
     * name, the written pack's content equals this string.
     */
    private static final String PACK = "main.12.com.eltechs.ed.obb";
    private File sdcard;
    private File pack;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshFileProvider();
        InstallerApplication.MAINLAYOUT_PAST = 1;
        sdcard = new File(PublicMethods.getSdcardPath());
        // Where a successful install must put the data pack: the sdcard joined with the config's
        // TargetPath and DataPackName.
        pack = new File(sdcard, "Android/obb/com.eltechs.ed/" + PACK);
    }

    /** Writes a zip whose entries hold their own names; config.json is left out when null. */
    static File zip(File file, String config, String... entries) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // A null config leaves the entry out, which is how the test for an absent config
            // builds its package.
            if (config != null) {
                out.putNextEntry(new ZipEntry("config.json"));
                out.write(config.getBytes(StandardCharsets.UTF_8));
            }
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /**
     * MinVersion and TargetVersion give the API range, so config(21, 35) includes the API 35
     * device and config(21, 28) excludes it.
     */
    private static String config(int min, int target) {
        return "{\"DataPackName\":\"" + PACK + "\",\"TargetPath\":\"/Android/obb/com.eltechs.ed\",\"VersionName\":\"ED\","
                + "\"MinVersion\":" + min + ",\"TargetVersion\":" + target + "}";
    }

    /**
     * Every install starts with a confirmation dialog whose neutral button begins the work.
     */
    private static InstallLocalExagear confirm(Intent intent) {
        InstallLocalExagear screen = Robolectric.buildActivity(InstallLocalExagear.class, intent).setup().get();
        assertEquals("您确定要开始安装ExaGear吗？", ManagementTest.message(TestSupport.latestDialog()));
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        return screen;
    }

    private static InstallLocalExagear confirm(File msj) {
        return confirm(new Intent().setData(Uri.fromFile(msj)));
    }

    private static void allowInstalls() {
        // Lets the screen skip the install-permission request and open the system installer
        // directly.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private static void assertInstallerOpened(Activity screen) {
        Intent installer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is unpacked into an ExaGear/msj folder and passed to the installer from there.
        assertTrue(installer.getData().getPath().endsWith("/ExaGear/msj/ED.apk"));
    }

    @Test
    public void baiduMsjInstallsThroughManagement() throws Exception {
        allowInstalls();
        // Placed under the Baidu Netdisk folder, where the management page's Baidu source button
        // points the screen.
        zip(new File(sdcard, "BaiduNetdisk/我的资源/ED.msj"), config(21, 35), "ED.apk", PACK);
        MainActivity main = ManagementTest.openManagement(1);
        Dialog source = ManagementTest.sourceDialog(main, R.id.main_fragment_management_install_ed);
        ManagementTest.click(source, R.id.main_fragment_management_source_baidu);
        // The intent the main screen started for a result is used both to open the install screen
        // and to return its result later.
        Intent start = ManagementTest.nextForResult(main);
        InstallLocalExagear screen = confirm(start);
        ManagementTest.waitForDialog("安装已完成");
        assertInstallerOpened(screen);
        assertEquals(PACK, new String(Files.readAllBytes(pack.toPath()), StandardCharsets.UTF_8));
        // Once the done dialog shows, the unpack folder under the Mium path must be gone.
        assertFalse(new File(PublicMethods.getSdcardPathWithMium(), "ExaGear/msj").exists());

        TestSupport.installPackage("com.eltechs.ed", "1.0.1", "ExaGear ED");
        // The positive button on the done dialog closes the screen with OK. With ED now installed,
        // that result makes the main screen dismiss the source dialog and list ED first.
        TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(start, shadowOf(screen).getResultCode(), null);
        assertFalse(source.isShowing());
        assertEquals("ExaGear ED", ManagementTest.text(ManagementTest.card(main, 2, 0), R.id.main_exagearlist_nameTextView));
    }

    @Test
    public void rangeExcludingDeviceAsksFirst() throws Exception {
        allowInstalls();
        // Target 28 is below the device's API 35, so after confirming, the screen asks before
        // installing.
        File msj = zip(new File(sdcard, "ED.msj"), config(21, 28), "ED.apk", PACK);
        String ask = "此安装包不适用于您的Android版本（API版本：35），强行安装可能无法正常运行，是否仍要安装？";
        InstallLocalExagear refused = confirm(msj);
        ManagementTest.waitForDialog(ask);
        // Here the positive button declines: the screen ends cancelled and neither opens the
        // installer nor writes the pack.
        TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertFalse(pack.exists());

        InstallLocalExagear forced = confirm(msj);
        ManagementTest.waitForDialog(ask);
        // The neutral button installs anyway.
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        ManagementTest.waitForDialog("安装已完成");
        assertInstallerOpened(forced);
        assertTrue(pack.exists());
    }

    private static void assertFails(File msj, String error) {
        InstallLocalExagear screen = confirm(msj);
        // Waits for either the close notice or the start of the install, so a package that wrongly
        // passes ends the wait and fails the assertions below rather than timing out.
        TestSupport.waitFor(() -> ManagementTest.console(screen).contains("提示：将会在2秒之后关闭此界面")
                || ManagementTest.console(screen).contains("提示：开始安装"));
        assertThat(ManagementTest.console(screen), containsString(error));
        // The close notice must be the last line, right after the error.
        assertTrue(ManagementTest.console(screen).endsWith("\n提示：将会在2秒之后关闭此界面"));
        assertFalse(screen.isFinishing());
        // The screen stays open until the 2 s delay has run on the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void brokenPackagesEndInError() throws Exception {
        File notZip = new File(sdcard, "a.msj");
        Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // Plain text is no zip, so opening it throws ZipException, which the console shows by
        // class name.
        assertFails(notZip, "错误：java.util.zip.ZipException");
        // The config names PACK, but the archive holds only the APK.
        assertFails(zip(new File(sdcard, "b.msj"), config(21, 35), "ED.apk"), "错误：安装包中缺少文件：" + PACK);
        // Without config.json, reading the config fails with FileNotFoundException.
        assertFails(zip(new File(sdcard, "c.msj"), null, "ED.apk", PACK), "错误：读取安装配置时发生错误：java.io.FileNotFoundException");
    }

    @Test
    public void missingInstallPermissionIsRequestedThenInstallContinues() throws Exception {
        // Robolectric keeps this flag from earlier tests
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        InstallLocalExagear screen = confirm(zip(new File(sdcard, "ED.msj"), config(21, 35), "ED.apk", PACK));
        TestSupport.waitFor(() -> ManagementTest.console(screen).contains("提示：开始安装ExaGear ED"));
        // Lacking the permission, the screen starts one implicit intent, with no component, and
        // nothing else; the pack is not yet written.
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertNull(request.getComponent());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(pack.exists());

        // Delivering a grant for request code 222 resumes the install: the installer opens and the
        // pack is written.
        screen.onRequestPermissionsResult(222, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertInstallerOpened(screen);
        ManagementTest.waitForDialog("安装已完成");
        assertTrue(pack.exists());
    }

    /** A file manager's "open with" for a .msj reaches this screen, and for a zip the patch screen. */
    @Test
    public void fileManagerOpensMsjAndZip() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent msj = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(sdcard, "ED.msj")), "application/octet-stream");
        Intent zip = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(sdcard, "patch.zip")), "application/zip");
        // Each intent is matched against the app's declared intent filters by action, data and
        // MIME type.
        assertEquals(InstallLocalExagear.class.getName(), pm.resolveActivity(msj, 0).activityInfo.name);
        assertEquals(InstallPatch.class.getName(), pm.resolveActivity(zip, 0).activityInfo.name);
    }
}
