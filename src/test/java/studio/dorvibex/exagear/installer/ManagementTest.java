/*
 * Tests the management tab of MainActivity. The tab lists installed packages followed by an
 * install card, and dialogs lead from that card to a version choice and then to a download source.
 * setUp sets MAINLAYOUT_PAST to 1 so a newly built MainActivity opens on this tab, and it starts
 * the test server used by the cloud source. Static helpers wait for the list, find cards and
 * dialogs, read dialog text, the console and the clipboard, and take the next intent started for a
 * result. Installed packages, files put on the fake storage and the login state set up each case.
 */
package studio.dorvibex.exagear.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import studio.dorvibex.exagear.installer.Methods.PublicMethods;

@RunWith(RobolectricTestRunner.class)
public class ManagementTest {

    /**
     * Expected Uris are built with this authority and compared with the Uris in started intents,
     * so it must match the app's FileProvider.
     */
    static final String AUTHORITY = "studio.dorvibex.exagear.installer.fileprovider";


    @Before
    public void setUp() throws Exception {
        TestSupport.freshFileProvider();
        TestSupport.startServer();
        // Makes the management page the remembered tab, so openManagement finds the list already
        // shown.
        InstallerApplication.MAINLAYOUT_PAST = 1;
    }

    /**
     * The card count includes the install card, so with nothing installed the count is 1.
     */
    static MainActivity openManagement(int cards) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list(main, cards);
        return main;
    }

    /** Waits until the management list shows the given number of cards. */
    static RecyclerView list(MainActivity main, int cards) {
        RecyclerView list = main.findViewById(R.id.main_management_recycler);
        // Returning false keeps the wait going. Layout runs inside the condition because adapter
        // items only become child views after a layout, and both counts must match before a card
        // can be clicked.
        TestSupport.waitFor(() -> {
            if (list.getAdapter() == null || list.getAdapter().getItemCount() != cards) {
                return false;
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() == cards;
        });
        return list;
    }

    /**
     * findViewHolderForAdapterPosition finds only views that are laid out, and list waits until
     * every card is a child.
     */
    static View card(MainActivity main, int cards, int position) {
        return list(main, cards).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String message(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    /** Install card → version button → the source dialog, which is returned. */
    static Dialog sourceDialog(MainActivity main, int versionId) {
        // The install card comes after any installed packages, so its index is the item count
        // minus one.
        int cards = ((RecyclerView) main.findViewById(R.id.main_management_recycler)).getAdapter().getItemCount();
        card(main, cards, cards - 1).performClick();
        TestSupport.idle();
        TestSupport.latestDialog().findViewById(versionId).performClick();
        TestSupport.idle();
        Dialog source = TestSupport.latestDialog();
        // A source dialog is recognised by its source button, so a wrong dialog fails here instead
        // of in the caller.
        assertNotNull(source.findViewById(R.id.main_fragment_management_source_qq));
        return source;
    }

    /** Waits until a showing dialog's message starts with the text. */
    static void waitForDialog(String start) {
        // Reads the message from the decor view, so any Dialog works and not only AlertDialog.
        TestSupport.waitFor(() -> TestSupport.latestDialog() != null && TestSupport.latestDialog().isShowing()
                && message(TestSupport.latestDialog()).startsWith(start));
    }

    static String console(Activity screen) {
        return text(screen.getWindow().getDecorView(), R.id.installexagear_console_text);
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        TestSupport.idle();
    }

    /**
     * Consumes the recorded intent. Tests that expect none call getNextStartedActivityForResult
     * directly and check for null.
     */
    static Intent nextForResult(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static String clipboard() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads only the first item of the primary clip.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void listsInstalledVariantsPlusInstallCard() {
        // Two installed packages plus the install card give three cards. Installed packages come
        // first, and the version gets a V prefix, for example 1.0.1 shows as V1.0.1.
        TestSupport.installPackage("com.eltechs.ed", "1.0.1", "ExaGear ED");
        TestSupport.installPackage("com.eltechs.ex", "3.0.7", "ExaGear EX");
        MainActivity main = openManagement(3);
        assertEquals("ExaGear ED", text(card(main, 3, 0), R.id.main_exagearlist_nameTextView));
        assertEquals("V1.0.1", text(card(main, 3, 0), R.id.main_exagearlist_versionTextView));
        assertEquals("ExaGear EX", text(card(main, 3, 1), R.id.main_exagearlist_nameTextView));
        assertEquals("安装ExaGear", text(card(main, 3, 2), R.id.main_exagearlist_nameTextView));
    }

    @Test
    public void installCardLeadsThroughVersionAndRecommendationToSources() {
        MainActivity main = openManagement(1);
        card(main, 1, 0).performClick();
        TestSupport.idle();
        assertEquals("请从下面的版本中选择一个进行安装", message(TestSupport.latestDialog()));
        // The neutral button opens the recommendation dialog. Its positive button goes back to the
        // version dialog, which must still be showing.
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("ExaGear版本推荐", text(TestSupport.latestDialog().getWindow().getDecorView(), R.id.alertTitle));
        TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
        Dialog version = TestSupport.latestDialog();
        assertTrue(version.isShowing());
        click(version, R.id.main_fragment_management_install_ed);
        // Picking a version closes the version dialog before the source dialog opens.
        assertFalse(version.isShowing());
        assertTrue(message(TestSupport.latestDialog()).startsWith("请从下面的下载源中选择一个获取安装包"));
    }

    @Test
    public void qqSourceWithoutFileOffersGroupNumber() {
        MainActivity main = openManagement(1);
        click(sourceDialog(main, R.id.main_fragment_management_install_ed), R.id.main_fragment_management_source_qq);
        // With no local file the dialog ends with a group number. The negative button copies that
        // number and starts no install.
        assertTrue(message(TestSupport.latestDialog()).endsWith("QQ群号：100000001"));
        TestSupport.clickButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("100000001", clipboard());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void baiduSourceOpensFileOrHint() throws Exception {
        MainActivity main = openManagement(1);
        Dialog source = sourceDialog(main, R.id.main_fragment_management_install_et);
        click(source, R.id.main_fragment_management_source_baidu);
        // With no file in the download folder, the neutral button copies the extract code and
        // opens Web on the share address.
        TestSupport.clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("EXTRACT_CODE_ET", clipboard());
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        assertEquals("https://pan.example/s/et", web.getStringExtra(Web.URL));

        // Once the expected .msj exists there, the same button skips the hint and starts
        // InstallLocalExagear for result with the file's FileProvider Uri.
        File msj = new File(PublicMethods.getSdcardPath() + "/BaiduNetdisk/我的资源/ET.msj");
        msj.getParentFile().mkdirs();
        Files.write(msj.toPath(), new byte[]{1});
        click(source, R.id.main_fragment_management_source_baidu);
        Intent install = nextForResult(main);
        assertEquals(InstallLocalExagear.class.getName(), install.getComponent().getClassName());
        assertEquals(FileProvider.getUriForFile(main, AUTHORITY, msj), install.getData());
    }

    @Test
    public void manualPickRefusesOtherFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = openManagement(1);
        click(sourceDialog(main, R.id.main_fragment_management_install_ed), R.id.main_fragment_management_source_choose);
        Intent pick = nextForResult(main);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File txt = new File(PublicMethods.getSdcardPath(), "notes.txt");
        Files.write(txt.toPath(), new byte[]{1});
        Uri uri = FileProvider.getUriForFile(main, AUTHORITY, txt);
        // A content Uri to a .txt file is refused by its extension with a toast. Nothing is
        // started and the cloud download folder stays empty.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        TestSupport.idle();
        assertEquals("请选择msj类型的文件", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(0, new File(PublicMethods.getSdcardPathWithMium()).list().length);
    }

    @Test
    public void cloudSourceForAdminOnly() throws Exception {
        MainActivity main = openManagement(1);
        Dialog source = sourceDialog(main, R.id.main_fragment_management_install_ex);
        // The cloud source needs a login and then an admin account. A plain user's refusal leaves
        // the source dialog as the latest dialog.
        click(source, R.id.main_fragment_management_source_mium);
        assertEquals("请登录迷雾账号后重试", ShadowToast.getTextOfLatestToast());
        TestSupport.login("user@example.com", "user123");
        click(source, R.id.main_fragment_management_source_mium);
        assertEquals("对不起，此功能还在完善中，暂只对管理员账号开放", ShadowToast.getTextOfLatestToast());
        assertEquals(source, TestSupport.latestDialog());

        TestSupport.login("admin@example.com", "admin123");
        click(source, R.id.main_fragment_management_source_mium);
        // The download runs in the background, so the test waits for the install intent before
        // reading it.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent install = nextForResult(main);
        assertEquals(InstallLocalExagear.class.getName(), install.getComponent().getClassName());
        File msj = new File(PublicMethods.getSdcardPathWithMium() + "/Download/EX.msj");
        assertEquals(FileProvider.getUriForFile(main, AUTHORITY, msj), install.getData());
        // The saved bytes must equal the file the test server serves, so a partial download fails.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/files/ExaGear/EX/EX.msj").toPath()),
                Files.readAllBytes(msj.toPath()));
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());

        // a second download is handled by its own dialog alone: the first one's listener is gone
        click(source, R.id.main_fragment_management_source_mium);
        // Kept so the test can check that the second download's dialog closes after its own
        // finish.
        Dialog downloading = TestSupport.latestDialog();
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(InstallLocalExagear.class.getName(), nextForResult(main).getComponent().getClassName());
        TestSupport.idle();
        assertFalse(downloading.isShowing());
        // No further install intent shows that the first download's listener did not fire again.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
