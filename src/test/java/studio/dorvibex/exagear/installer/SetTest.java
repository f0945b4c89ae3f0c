/*
 * Drives the settings activity under Robolectric against the local HTTP server on port 18735 that
 * setUp starts. The tests cover the theme choice and activity recreation, root mode through su,
 * cache size and clearing, the licences dialog, feedback validation and upload, and the update
 * check through download and install handoff. Every test calls start to build a fresh activity,
 * then acts through click and the TestSupport dialog helpers. Those helpers idle the main looper
 * after each action, so posted work and dialogs are visible before the assertions run. Background
 * HTTP calls and downloads are awaited with TestSupport.waitFor, which keeps idling the looper for
 * up to ten seconds.
 */
package studio.dorvibex.exagear.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.tsy.sdk.myokhttp.download_mgr.DownloadMgr;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import studio.dorvibex.exagear.installer.Methods.PublicMethods;
import studio.dorvibex.exagear.installer.Methods.RootMethods;
import studio.dorvibex.exagear.installer.Methods.ThemeMethods;

@RunWith(RobolectricTestRunner.class)
public class SetTest {

    /**
     * Kept so tests can reach the current activity after a theme change recreates it;
     * controller.get() then returns the new instance.
     */
    private ActivityController<Set> controller;
    /**
     * Reassigned from controller after each recreation, because click and text read views from it
     * and a stale reference would point at the destroyed activity.
     */
    private Set set;

    @Before
    public void setUp() throws Exception {
        // Only the first call in the JVM starts the server, so every test can call it.
        TestSupport.startServer();
        // Mounted external storage lets the cache and download paths resolve to real folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void start() {
        // setup() runs the activity through create, start and resume, and the idle that follows
        // drains work the activity posted while starting.
        controller = Robolectric.buildActivity(Set.class).setup();
        set = controller.get();
        TestSupport.idle();
    }

    private void click(int id) {
        set.findViewById(id).performClick();
        // Idling after the click lets dialogs and posted results appear before the caller looks
        // for them.
        TestSupport.idle();
    }

    private String text(int id) {
        return ((TextView) set.findViewById(id)).getText().toString();
    }

    private static String message() {
        // Reads the body text of the newest dialog, cast to an alert, so a caller must have just
        // opened an alert.
        return ((TextView) TestSupport.latestAlert().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void themeChoiceStoredAndRecreatesWithItsColours() {
        start();
        // The arrays are parallel: picking the i-th view must store themes[i], paint the toolbar
        // with colours[i] and show names[i]; for example, the first pick stores 3 and uses the
        // green primary colour.
        int[] views = {R.id.set_theme_greenLayout, R.id.set_theme_pinkButton, R.id.set_theme_purpleLayout,
                R.id.set_theme_redButton, R.id.set_theme_yellowLayout, R.id.set_theme_blueButton};
        int[] themes = {3, 4, 5, 6, 7, 2};
        int[] colours = {R.color.green_primary, R.color.pink_primary, R.color.purple_primary, R.color.red_primary,
                R.color.yellow_primary, R.color.blue_primary};
        String[] names = {"绿色主题", "粉色主题", "紫色主题", "红色主题", "黄色主题", "蓝色主题"};
        for (int i = 0; i < views.length; i++) {
            Set before = set;
            click(R.id.set_theme);
            // Choosing an option and confirming recreates the activity, so set is refreshed from
            // the controller and must be a new instance.
            TestSupport.latestAlert().findViewById(views[i]).performClick();
            TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
            set = controller.get();
            assertNotSame(before, set);
            assertEquals(themes[i], new ThemeMethods(set).getTheme());
            assertEquals(ContextCompat.getColor(set, colours[i]),
                    ((ColorDrawable) set.findViewById(R.id.set_toolbar).getBackground()).getColor());
            assertEquals(names[i], text(R.id.set_theme_status));
        }
        // Confirming the dialog without picking an option must keep the same activity instance,
        // with no recreation.
        Set before = set;
        click(R.id.set_theme);
        TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(before == controller.get());
    }

    /** Runs the real su of the machine (root here): the app's probe chmods its package file. */
    @Test
    public void rootModeSwitchedOnThroughSuAndOff() throws Exception {
        start();
        // Status starts off, and the neutral button carries the switch-on label until the mode has
        // been enabled.
        assertEquals("已关闭", text(R.id.set_root_status));
        click(R.id.set_root);
        Button neutral = TestSupport.latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("开启ROOT模式", neutral.getText().toString());
        assertTrue(neutral.isEnabled());
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("已开启", text(R.id.set_root_status));
        assertTrue(new RootMethods(set).getROOTMode());
        // After the probe through su, the app's package file must not have gained the write bit
        // for others.
        assertFalse("package file made writable for all",
                Files.getPosixFilePermissions(Paths.get(set.getPackageCodePath())).contains(PosixFilePermission.OTHERS_WRITE));

        // Second round: the same neutral button, now labelled for switching off, turns the mode
        // back off.
        click(R.id.set_root);
        assertEquals("关闭ROOT模式", TestSupport.latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("已关闭", text(R.id.set_root_status));
        assertFalse(new RootMethods(set).getROOTMode());
    }

    @Test
    public void cacheSizeShownAndCleared() throws Exception {
        // Written before start so the first size computation counts it: 2048 bytes / 1024 gives
        // the expected 2.00KB.
        File cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "Download/part.apk");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        start();
        // The size is filled in asynchronously, so it is polled rather than read right after
        // start.
        TestSupport.waitFor(() -> "2.00KB".equals(text(R.id.set_cache_status)));
        click(R.id.set_clear_cache);
        // Clearing must delete the file and report zero both in the row and from
        // PublicMethods.getTotalCacheSize.
        assertEquals("0.0B", text(R.id.set_cache_status));
        assertFalse(cached.exists());
        assertEquals("0.0B", PublicMethods.getTotalCacheSize(set));
    }

    @Test
    public void licencesDialogShowsAsset() throws Exception {
        start();
        click(R.id.set_viewLicenses);
        // Read relative to the working directory, so the test must run from the module folder; the
        // Apache check keeps the comparison from passing on two empty texts.
        String licences = new String(Files.readAllBytes(Paths.get("src/main/assets/licenses.txt")), StandardCharsets.UTF_8);
        assertTrue(licences.contains("Apache"));
        // Trimmed on both sides so leading or trailing line breaks in the asset don't fail the
        // match.
        assertEquals(licences.trim(), message().trim());
        assertEquals("开放源代码许可", MainActivityTest.title(TestSupport.latestAlert()));
    }

    private AlertDialog feedback() {
        // Opens the feedback dialog from its row; fields are then filled with type.
        click(R.id.set_feedback);
        return TestSupport.latestAlert();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void feedbackNeedsMessageAndValidMailThenIsSent() {
        start();
        AlertDialog dialog = feedback();
        Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The mail field starts filled with a label text, and send starts disabled.
        assertEquals("邮箱", ((TextView) dialog.findViewById(R.id.set_feedback_mail)).getText().toString());
        assertFalse(send.isEnabled());
        type(dialog, R.id.set_feedback_msg, "安装ED时闪退");
        assertFalse(send.isEnabled());
        type(dialog, R.id.set_feedback_mail, "me@example");
        assertFalse(send.isEnabled());
        type(dialog, R.id.set_feedback_mail, "me@example.com");
        assertTrue(send.isEnabled());
        type(dialog, R.id.set_feedback_msg, "");
        assertFalse(send.isEnabled());
        type(dialog, R.id.set_feedback_msg, "安装ED时闪退");
        assertTrue(send.isEnabled());
        send.performClick();
        // The upload is asynchronous, so success is seen only through the toast.
        TestSupport.waitFor(() -> "上传成功，感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackRefusedShowsServerMsg() {
        start();
        AlertDialog dialog = feedback();
        type(dialog, R.id.set_feedback_mail, "me@example.com");
        // A message of three spaces with a valid mail is still sent, and the expected toast is the
        // refusal text the server returns.
        type(dialog, R.id.set_feedback_msg, "   ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "反馈内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The second round checks that each download closes its own progress dialog. */
    @Test
    public void newerVersionDownloadedAndHandedToInstaller() throws Exception {
        // Clears FileProvider's cached roots so the content URI below is built from this test's
        // folders.
        TestSupport.freshFileProvider();
        // Allowing installs from unknown sources lets the app go straight to the install intent
        // after the download.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        start();
        // The download target; the install intent must point at it through the app's FileProvider
        // authority.
        File apk = new File(PublicMethods.getSdcardPathWithMium(), "Download/UpdateAPK.apk");
        for (int round = 0; round < 2; round++) {
            click(R.id.set_update);
            // The update check is an HTTP call, so the test waits until its alert is the newest
            // dialog.
            TestSupport.waitFor(() -> TestSupport.latestDialog() instanceof AlertDialog);
            // The body is built from the server's update record: the version heading, the notes,
            // then version and time lines.
            assertEquals("1.1 版本更新：\n1. 修复下载中断后无法继续的问题\n2. 优化登录流程\n3. 新增意见反馈\n版本:1.1\n更新时间：2026-12-01", message());
            assertEquals("有新版本", text(R.id.set_update_status));
            TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
            // The positive button starts the download and shows a progress dialog, kept to check
            // that it closes.
            Dialog downloading = TestSupport.latestDialog();
            assertTrue(downloading.isShowing());

            // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
            // assign a captured local.
            Intent[] install = new Intent[1];
            TestSupport.waitFor(() -> (install[0] = shadowOf(set).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            assertEquals(FileProvider.getUriForFile(set, "studio.dorvibex.exagear.installer.fileprovider", apk), install[0].getData());
            // A byte comparison with the file the server serves proves the whole APK was written.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/update/ExaTool_1.1.apk")), Files.readAllBytes(apk.toPath()));
            assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
            assertFalse("download dialog of update " + (round + 1) + " still open", downloading.isShowing());
            // No second intent: each finished download hands off to the installer once.
            assertNull(shadowOf(set).getNextStartedActivity());
        }
    }

    /** Another task that finishes during the update download leaves its dialog open and installs nothing. */
    @Test
    public void otherDownloadLeavesUpdateRunning() throws Exception {
        TestSupport.freshFileProvider();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        start();
        DownloadMgr downloads = InstallerApplication.getInstance().getDownloadMgr();
        // A bound but never-answering loopback socket on a free port; blockDownloads fills all ten
        // workers with requests to it, so later tasks wait.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            TestSupport.blockDownloads(downloads, silent);
            // Queued before the update, from the local server, so it can finish while the update
            // still waits.
            TestSupport.addDownload(downloads, "other", "http://127.0.0.1:18735/files/ZArchiver/ZArchiver.apk");
            click(R.id.set_update);
            TestSupport.waitFor(() -> TestSupport.latestDialog() instanceof AlertDialog);
            TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
            Dialog downloading = TestSupport.latestDialog();

            // Freeing one worker lets the other task run to the end; the update's listener must
            // ignore that completion, leaving its dialog open and starting nothing.
            downloads.deleteTask("blocker0");
            TestSupport.waitFor(() -> downloads.getDownloadTask("other") == null);
            TestSupport.idle();
            assertTrue(downloading.isShowing());
            assertNull(shadowOf(set).getNextStartedActivity());
            // Deleting the other nine blockers lets the update run; only its own completion closes
            // the dialog and starts the install intent.
            for (int i = 1; i < 10; i++) {
                downloads.deleteTask("blocker" + i);
            }
            TestSupport.waitFor(() -> !downloading.isShowing());
            assertEquals(Intent.ACTION_VIEW, shadowOf(set).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void sameVersionIsLatest() {
        // Setting the installed versionName to 1.1, the version the server offers, makes the check
        // report that no update is needed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.1";
        start();
        click(R.id.set_update);
        TestSupport.waitFor(() -> "当前版本已为最新版本，无需更新".equals(ShadowToast.getTextOfLatestToast()));
    }
}
