/*
 * Drives MainActivity under Robolectric against the test server that setUp starts. It checks the
 * three tabs, login through the menu dialog, the start extras, recreation after a theme change,
 * the pending-update dialog and the menu entries. Each test builds the activity through start,
 * which stores the controller so lifecycle steps can be replayed on the same activity. setUp
 * resets the static InstallerApplication.MAINLAYOUT_PAST to 0 because the field outlives one
 * activity and some tests change it.
 */
package studio.dorvibex.exagear.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import studio.dorvibex.exagear.installer.Methods.ThemeMethods;
import studio.dorvibex.exagear.installer.Methods.UserMethods;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the controller from the latest start call; themeChangedInSetShowsOnReturn stops and
     * restarts the activity through it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Static state stays alive between tests in one JVM, so tab 0 is forced as the remembered
        // tab and the home views are shown right after start.
        InstallerApplication.MAINLAYOUT_PAST = 0;
    }

    /**
     * ISLOGIN is always put as false first; start("ISLOGIN") overwrites it with true. A null extra
     * sends only ISLOGIN false.
     */
    private MainActivity start(String extra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ISLOGIN", false);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestSupport.idle();
        return controller.get();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Package-visible so other tests can read an alert's title through the appcompat alertTitle
     * view.
     */
    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Tabs are selected by position: 0 shows home, 1 the management list and 2 the tools, as the
     * visibility checks below show.
     */
    private static void select(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(tab).select();
        TestSupport.idle();
    }

    @Test
    public void tabsShowTheirContent() {
        MainActivity main = start(null);
        assertEquals(Build.VERSION.RELEASE, text(main, R.id.home_model));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), text(main, R.id.home_api));
        // RAM must be a whole, nonzero number of gigabytes such as 4GB, and storage is shown as
        // available over total.
        assertTrue(text(main, R.id.home_RAMSize).matches("[1-9]\\d*GB"));
        assertTrue(text(main, R.id.home_availableROM).matches("\\d+GB/\\d+GB"));
        assertEquals("ED 未安装", text(main, R.id.home_exagear_ed));
        assertTrue(main.findViewById(R.id.home_model).isShown());
        assertFalse(main.findViewById(R.id.main_management_recycler).isShown());

        select(main, 1);
        RecyclerView list = main.findViewById(R.id.main_management_recycler);
        assertTrue(list.isShown());
        assertFalse(main.findViewById(R.id.home_model).isShown());
        // The list fills asynchronously, and with no package installed it holds only the install
        // card.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // No layout pass runs on its own here, so the list is measured and laid out at 1080 by
        // 1920 before getChildAt(0) can return a bound card.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View card = list.getChildAt(0);
        assertEquals("安装ExaGear", ((TextView) card.findViewById(R.id.main_exagearlist_nameTextView)).getText().toString());
        card.findViewById(R.id.main_exagearlist_cardview).performClick();
        TestSupport.idle();
        assertEquals("ExaGear安装", title(TestSupport.latestAlert()));
        // Dismissed so that the alert read after the tools click is the new one.
        TestSupport.latestAlert().dismiss();

        select(main, 2);
        // Selecting a tab records its position in the static field, and the theme test later
        // expects that position to be restored.
        assertEquals(2, InstallerApplication.MAINLAYOUT_PAST);
        assertFalse(list.isShown());
        main.findViewById(R.id.main_tool_game_minesweeping).performClick();
        TestSupport.idle();
        assertEquals("安装游戏", title(TestSupport.latestAlert()));
    }

    /**
     * Does not wait for the server reply, so callers wait for the outcome themselves.
     */
    private static void login(MainActivity main, String mail, String password) {
        shadowOf(main).clickMenuItem(R.id.main_menu_login);
        TestSupport.idle();
        AlertDialog dialog = TestSupport.latestAlert();
        ((TextView) dialog.findViewById(R.id.main_login_mail)).setText(mail);
        ((TextView) dialog.findViewById(R.id.main_login_password)).setText(password);
        TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void loginStoresUserAndShowsName() {
        MainActivity main = start(null);
        login(main, "user@example.com", "user123");
        UserMethods user = new UserMethods(main);
        // The server answers asynchronously, so the test waits until the stored user reports being
        // logged in.
        TestSupport.waitFor(user::IsLogin);
        assertEquals("user", user.get(UserMethods.USER_NAME));
        assertEquals("user", ((Toolbar) main.findViewById(R.id.main_toolbar)).getSubtitle().toString());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginRefusedShowsReason() {
        MainActivity main = start(null);
        login(main, "user@example.com", "wrong");
        // The wrong password needs the server and is waited for. The two empty-field cases are
        // checked at once, so they are refused before any request. A single space counts as an
        // empty mail.
        TestSupport.waitFor(() -> "邮箱或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        login(main, "user@example.com", "");
        assertEquals("请输入邮箱和密码", ShadowToast.getTextOfLatestToast());
        login(main, " ", "user123");
        assertEquals("请输入邮箱和密码", ShadowToast.getTextOfLatestToast());
        assertFalse(new UserMethods(main).IsLogin());
        assertNull(((Toolbar) main.findViewById(R.id.main_toolbar)).getSubtitle());
    }

    @Test
    public void startExtrasShowUserOrExpiry() throws Exception {
        // The user is stored before start, so ISLOGIN true can show the stored name as the toolbar
        // subtitle.
        TestSupport.login("user@example.com", "user123");
        MainActivity main = start("ISLOGIN");
        assertEquals("user", ((Toolbar) main.findViewById(R.id.main_toolbar)).getSubtitle().toString());
        start("ISCODEERROR");
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themeChangedInSetShowsOnReturn() {
        MainActivity main = start(null);
        select(main, 2);
        // The theme is saved while the activity is stopped, so the restart has to notice the
        // change.
        controller.pause().stop();
        new ThemeMethods(main).SaveTheme(ThemeMethods.THEME_RED);
        controller.restart().start().resume();
        TestSupport.idle();
        MainActivity recreated = controller.get();
        // A new instance means the activity recreated itself to apply the theme, yet it keeps the
        // tools tab through MAINLAYOUT_PAST.
        assertTrue(recreated != main);
        int red = ContextCompat.getColor(main, R.color.red_primary);
        assertEquals(red, ((ColorDrawable) recreated.findViewById(R.id.main_toolbar).getBackground()).getColor());
        assertEquals(2, ((TabLayout) recreated.findViewById(R.id.main_tabs)).getSelectedTabPosition());
        assertTrue(recreated.findViewById(R.id.main_tool_docs).isShown());
        assertFalse(recreated.findViewById(R.id.home_model).isShown());
    }

    @Test
    public void pendingUpdateShownOnceAndOpensSet() throws Exception {
        // An update record placed on the application before start makes setup show the update
        // dialog.
        InstallerApplication.getInstance().setUpdateJSON(new JSONObject()
                .put("summary", "新功能").put("ver", "1.1").put("date", "2026-12-01"));
        MainActivity main = start(null);
        AlertDialog dialog = TestSupport.latestAlert();
        assertEquals("发现新版本", title(dialog));
        assertEquals("新功能\n版本:1.1\n更新时间：2026-12-01",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Set.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Accepting clears the stored record, so a second start adds no dialog, which the count
        // comparison checks.
        assertNull(InstallerApplication.getInstance().getUpdateJSON());
        int shown = ShadowDialog.getShownDialogs().size();
        start(null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void menuOpensSettingsAndDownloads() {
        MainActivity main = start(null);
        shadowOf(main).clickMenuItem(R.id.main_menu_set);
        assertEquals(Set.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes each intent, so this check sees only the download
        // screen.
        shadowOf(main).clickMenuItem(R.id.main_menu_download);
        assertEquals(Download.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
