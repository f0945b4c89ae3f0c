/*
 * Tests the screen that downloads a recommended ExaGear APK for a given variant name. Each test
 * starts the local server. The screen opens on a recommendation dialog, and its neutral button
 * starts a timed sequence on the main looper that checks login, asks the server for a link,
 * downloads, and logs every step to the console. Failure and cancel paths log a notice and close
 * the screen two seconds later with a cancelled result.
 */
package studio.dorvibex.exagear.installer;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import studio.dorvibex.exagear.installer.Methods.PublicMethods;

@RunWith(RobolectricTestRunner.class)
public class InstallExagearTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Variant names are passed as the screen's version extra; an unknown name ends the screen
     * during setup.
     */
    private static InstallExagear open(String version) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstallExagear.class).putExtra(InstallExagear.INTENT_VERSION, version);
        return Robolectric.buildActivity(InstallExagear.class, intent).setup().get();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loggedInDownloadsRecommendedApk() throws Exception {
        TestSupport.login("user@example.com", "user123");
        InstallExagear screen = open("ED");
        assertTrue(ManagementTest.message(TestSupport.latestDialog()).startsWith("推荐安装ExaGear ED V1.0.1版本"));
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        // The link request starts at the 3 s mark: nothing is logged after 2900 ms, and another
        // 100 ms brings the step due.
        idleFor(2900);
        assertFalse(ManagementTest.console(screen).contains("获取下载链接"));
        idleFor(100);
        // The download finishes in its own time, so the test polls the console instead of
        // advancing the clock.
        TestSupport.waitFor(() -> ManagementTest.console(screen).contains("安装包下载完成"));
        String console = ManagementTest.console(screen);
        assertThat(console, containsString("获取下载链接……\n下载链接获取成功\n开始下载安装包\n已下载：100\n安装包下载完成"));
        // The file name is built from the variant and version, and its bytes must match the
        // server's stub file.
        File apk = new File(PublicMethods.getSdcardPathWithMium() + "/Download/ED_1.0.1.apk");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/ExaGear/ED/ED_1.0.1.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void loggedOutOrUnknownVersionEndsScreen() {
        InstallExagear screen = open("ED");
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        // Without a login, the same 3 s step logs the error instead of fetching a link.
        idleFor(3000);
        assertThat(ManagementTest.console(screen), containsString("\n错误：请登录迷雾账号之后重试\n将会在2秒之后关闭此界面"));
        idleFor(2000);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        InstallExagear cancelled = open("ED");
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        idleFor(1000);
        // Cancelling at 1 s, before the 3 s step, must stop the sequence so no login error
        // follows.
        cancelled.findViewById(R.id.installexagear_cancel).performClick();
        // Idles past the two-second close that follows the cancel notice.
        idleFor(3000);
        assertThat(ManagementTest.console(cancelled), containsString("\n已取消任务\n将会在2秒之后关闭此界面"));
        assertFalse("the download must not start after a cancel", ManagementTest.console(cancelled).contains("错误"));
        assertTrue(cancelled.isFinishing());

        InstallExagear unknown = open("XX");
        // "XX" is no known variant, so a toast appears and the screen finishes with a cancelled
        // result straight away.
        assertEquals("发生未知错误，请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
    }
}
