/*
 * Drives the tool views of the main activity under Robolectric: installing a bundled game file and
 * a picked zip, opening or fetching a helper app from several sources, cloud downloads with
 * progress, cancellation and install through the unknown-sources flow, and the docs and version
 * dialogs. setUp starts the local HTTP server, grants storage reading and clears FileProvider's
 * root cache. Each test then builds its activity with start or its own controller. Clicks go
 * through helpers that idle the main looper. Asynchronous results are awaited with
 * TestSupport.waitFor, by watching toasts, started intents and the download manager's saved task
 * records.
 */
package studio.dorvibex.exagear.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.github.angads25.filepicker.model.FileListItem;
import com.tsy.sdk.myokhttp.download_mgr.DownloadMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Dispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolTest {

    /**
     * The toast every successful install shows; the tests wait for it.
     */
    private static final String DONE = "安装完成，请启动ExaGear查看";
    private Context app;
    private File sdcard;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, since the tests read and write the shared external
        // storage folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        sdcard = Environment.getExternalStorageDirectory();
        // A static field, so it is set again in every setUp instead of carrying a value over from
        // an earlier test.
        InstallerApplication.MAINLAYOUT_PAST = 2;
        TestSupport.freshFileProvider();
    }

    private void start() {
        // setup() brings the activity to resumed; posted work is drained later by click or
        // waitFor.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    private static void clickInDialog(int id) {
        TestSupport.latestDialog().findViewById(id).performClick();
        TestSupport.idle();
    }

    private static String dialogText(int id) {
        return ((TextView) TestSupport.latestDialog().findViewById(id)).getText().toString();
    }

    /** The next started intent that is not a permission request, or null. */
    private Intent nextStarted() {
        Intent next;
        // Loops because the activity may queue several permission requests ahead of the intent
        // under test.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    private void assertOpensWeb(String url, String title) {
        Intent web = nextStarted();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra(Web.URL));
        assertEquals(title, web.getStringExtra(Web.Title));
    }

    private static File zip(File file, String entry) throws Exception {
        // Writes one entry, named as given, holding the four bytes of "game", and returns the same
        // file so calls can be nested.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("game".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Picks the file in the FilePicker dialog as a user does: taps its row, then the select button. */
    private void pickInstallZip(File zip) {
        click(R.id.main_tool_installgame);
        Dialog picker = TestSupport.latestDialog();
        ListView list = picker.findViewById(com.github.angads25.filepicker.R.id.fileList);
        ListAdapter adapter = list.getAdapter();
        // Every row whose name matches is tapped; names are unique within one folder, so only the
        // new zip is selected.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((FileListItem) adapter.getItem(i)).getFilename().equals(zip.getName())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        TestSupport.idle();
    }

    private void chooseZArchiverSource(int source) {
        // With the helper app absent, the negative button of the first dialog opens the source
        // chooser, and the given id picks a source in it.
        click(R.id.main_tool_zarchiver);
        TestSupport.clickButton(AlertDialog.BUTTON_NEGATIVE);
        clickInDialog(source);
    }

    @Test
    public void bundledGameCopiedIntoDownloadAndExaGear() throws Exception {
        start();
        int[] buttons = {R.id.main_fragment_tool_install_ed, R.id.main_fragment_tool_install_other, R.id.main_fragment_tool_install_ed};
        for (int button : buttons) {
            // Reset before each of the three installs so waitFor cannot match the success toast
            // from the previous round.
            ShadowToast.reset();
            click(R.id.main_tool_game_minesweeping);
            clickInDialog(button);
            TestSupport.waitFor(() -> DONE.equals(ShadowToast.getTextOfLatestToast()));
        }
        // After all rounds, both target folders must hold byte-identical copies of the bundled
        // asset.
        byte[] game = Files.readAllBytes(new File("src/main/assets/saolei.exe").toPath());
        assertArrayEquals(game, Files.readAllBytes(new File(sdcard, "Download/saolei.exe").toPath()));
        assertArrayEquals(game, Files.readAllBytes(new File(sdcard, "ExaGear/saolei.exe").toPath()));
    }

    @Test
    public void pickedGameZipUnpackedAndEscapingEntryFails() throws Exception {
        start();
        // The entry's folder path is kept on unpacking, so game/run.exe must appear with its
        // four-byte content under the target folder.
        pickInstallZip(zip(new File(sdcard, "game.zip"), "game/run.exe"));
        clickInDialog(R.id.main_fragment_tool_install_other);
        TestSupport.waitFor(() -> DONE.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("game", new String(Files.readAllBytes(new File(sdcard, "ExaGear/game/run.exe").toPath()), StandardCharsets.UTF_8));

        // An entry named ../x would resolve outside the target folder; the install must fail with
        // an IOException toast and write nothing at sdcard/x.
        pickInstallZip(zip(new File(sdcard, "bad.zip"), "../x"));
        clickInDialog(R.id.main_fragment_tool_install_ed);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("安装时发生错误：java.io.IOException"));
        assertFalse(new File(sdcard, "x").exists());
    }

    @Test
    public void helperAppOpensWhenInstalledElseOffersSources() {
        start();
        // The first source opens the in-app web page with a fixed address and title; the second
        // records a download task whose saved URL uses https.
        chooseZArchiverSource(R.id.main_fragment_tool_source_baiduyun);
        assertOpensWeb("https://pan.baidu.com/s/1gzf8oHEECtyR_B8sVbNrLA", "ZArchiver百度云下载");
        chooseZArchiverSource(R.id.main_fragment_tool_source_pp);
        String record = app.getSharedPreferences("stub_download_mgr_tasks", Context.MODE_PRIVATE).getString(zarchiverTask(), "");
        assertTrue(record, record.contains("\"url\":\"https:"));
        TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);

        // Once the package is installed with a launcher activity, the same row offers to open it,
        // and the neutral button starts an intent into that package.
        TestSupport.installPackage("ru.zdevs.zarchiver", "1.0", "ZArchiver");
        click(R.id.main_tool_zarchiver);
        assertEquals("ZArchiver已安装，您想要打开它吗？", dialogText(android.R.id.message));
        assertEquals("打开软件", TestSupport.latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("ru.zdevs.zarchiver", nextStarted().getComponent().getPackageName());
    }

    /** Downloads, then installs through the unknown-sources flow (222, 223) that MainActivity hands to this tab. */
    @Test
    public void cloudDownloadShowsProgressThenInstalls() throws Exception {
        // Cloud downloads need a logged-in user, and unknown-source installs start out refused so
        // that the permission flow below is taken.
        TestSupport.login("user@example.com", "user123");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        start();
        chooseZArchiverSource(R.id.main_fragment_tool_source_mium);
        Dialog downloading = TestSupport.latestDialog();
        ProgressBar progress = downloading.findViewById(R.id.main_fragment_tool_downloading_progress);
        TextView percent = downloading.findViewById(R.id.main_fragment_tool_downloading_progress_text);
        // showedToast checks every toast so far, so a later toast cannot hide the completion
        // message; the bar and its label must then both read 100.
        TestSupport.waitFor(() -> ShadowToast.showedToast("下载完成"));
        assertEquals(100, progress.getProgress());
        assertEquals("100%", percent.getText().toString());

        // Request code 222 returns denied, so the app shows a dialog whose neutral button opens
        // the unknown-sources settings page for a result.
        activity.onRequestPermissionsResult(222, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle();
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The permission is granted, then RESULT_OK is delivered for the settings intent; the app
        // must now start the install intent for the downloaded file.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        Intent[] install = new Intent[1];
        TestSupport.waitFor(() -> (install[0] = nextStarted()) != null);
        File apk = new File(app.getExternalCacheDir(), "Download/ZArchiver.apk");
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(FileProvider.getUriForFile(app, "studio.dorvibex.exagear.installer.fileprovider", apk), install[0].getData());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/ZArchiver/ZArchiver.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    /** Cancel before the address arrives, then while the task waits behind ten workers held by a silent server. */
    @Test
    public void cloudDownloadNeedsLoginAndCancelStopsIt() throws Exception {
        start();
        chooseZArchiverSource(R.id.main_fragment_tool_source_mium);
        // Without a login, choosing the cloud source only shows a toast asking the user to log in.
        assertEquals("请登录晨星账号后重试", ShadowToast.getTextOfLatestToast());

        TestSupport.login("user@example.com", "user123");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        click(R.id.main_tool_zarchiver);
        TestSupport.clickButton(AlertDialog.BUTTON_NEGATIVE);
        // No idle after choosing the source, so the positive button cancels before the address
        // request returns.
        TestSupport.latestDialog().findViewById(R.id.main_fragment_tool_source_mium).performClick();
        TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
        Dispatcher http = InstallerApplication.getInstance().getMyOkHttp().getOkHttpClient().dispatcher();
        // Waits for OkHttp's in-flight calls to end so a late response cannot add a task after the
        // check below.
        TestSupport.waitFor(() -> http.runningCallsCount() == 0);
        TestSupport.idle();
        assertNull(zarchiverTask());

        DownloadMgr downloads = InstallerApplication.getInstance().getDownloadMgr();
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // All ten workers are held by the silent socket, so the new task is recorded but
            // cannot start downloading.
            TestSupport.blockDownloads(downloads, silent);
            chooseZArchiverSource(R.id.main_fragment_tool_source_mium);
            String[] taskId = new String[1];
            TestSupport.waitFor(() -> (taskId[0] = zarchiverTask()) != null);
            assertNotNull(downloads.getDownloadTask(taskId[0]));

            // The positive button cancels the waiting task, which must leave the download manager
            // at once.
            TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
            assertNull(downloads.getDownloadTask(taskId[0]));
            // Workers are released before the socket closes; no install intent may follow the
            // cancelled task.
            for (int i = 0; i < 10; i++) {
                downloads.deleteTask("blocker" + i);
            }
        }
        TestSupport.idle();
        assertNull(nextStarted());
    }

    /** Closing the main screen mid-download closes the progress dialog; the finish reaches no dead tab. */
    @Test
    public void cloudDownloadOutlivesClosedScreenQuietly() throws Exception {
        TestSupport.login("user@example.com", "user123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        chooseZArchiverSource(R.id.main_fragment_tool_source_mium);
        Dialog downloading = TestSupport.latestDialog();
        // Destroying the activity mid-download must dismiss the progress dialog while the download
        // itself keeps running.
        controller.pause().stop().destroy();
        assertFalse(downloading.isShowing());
        File apk = new File(app.getExternalCacheDir(), "Download/ZArchiver.apk");
        // The file still arrives and its task record is removed, but no toast may be shown for the
        // finished download.
        TestSupport.waitFor(apk::exists);
        TestSupport.waitFor(() -> zarchiverTask() == null);
        TestSupport.idle();
        assertNull(ShadowToast.getLatestToast());
    }

    /** The id of the ZArchiver download task, from the download manager's saved records. */
    private String zarchiverTask() {
        // Records are keyed by task id, and each value's text is searched for the apk name, so the
        // first record for that file is returned.
        for (Map.Entry<String, ?> e : app.getSharedPreferences("stub_download_mgr_tasks", Context.MODE_PRIVATE).getAll().entrySet()) {
            if (String.valueOf(e.getValue()).contains("ZArchiver.apk")) {
                return e.getKey();
            }
        }
        return null;
    }

    @Test
    public void docsAndVersionDialogsOpen() {
        start();
        click(R.id.main_tool_docs);
        // The docs row opens the web page whose address comes from string resources.
        assertOpensWeb(app.getString(R.string.web_exatool_docs), "ExaTool食用教程");

        click(R.id.main_tool_version);
        assertEquals("ExaGear版本推荐", dialogText(androidx.appcompat.R.id.alertTitle));
        // The expected message names API level 35, so it depends on the SDK level these tests run
        // at.
        assertEquals("暂不支持您当前的系统版本（API:35）", dialogText(android.R.id.message));
        // The neutral button replaces the dialog with one showing the version notes from
        // resources.
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("ExaGear版本说明", dialogText(androidx.appcompat.R.id.alertTitle));
        assertEquals(app.getString(R.string.about_exagear_version), dialogText(android.R.id.message));
    }
}
