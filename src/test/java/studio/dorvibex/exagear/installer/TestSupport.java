package studio.dorvibex.exagear.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.tsy.sdk.myokhttp.download_mgr.AbstractDownloadMgr;
import com.tsy.sdk.myokhttp.download_mgr.DownloadMgr;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.server.StubServer;
import studio.dorvibex.exagear.installer.Methods.UserMethods;

/**
 * Shared test helpers: the server stand-in on the port the app's api strings name, a bounded wait
 * that runs the main looper while background work finishes, dialogs, login and fake packages.
 */
public final class TestSupport {

    private static StubServer server;

    private TestSupport() {
    }

    public static synchronized void startServer() throws IOException {
        if (server != null) {
            return;
        }
        server = new StubServer(new File("stubs/server/data"));
        try {
            server.start(18735);
        } catch (BindException e) {
            // already serving in this JVM (started by another sandbox's copy of this class)
        }
    }

    /** FileProvider keeps the storage roots of the first test in a static map; each test has new folders. */
    public static void freshFileProvider() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Idles the main looper until the condition holds; fails after 10 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button (AlertDialog.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL) of the latest dialog. */
    public static void clickButton(int which) {
        Button button = latestAlert().getButton(which);
        button.performClick();
        idle();
    }

    /** Logs in at the server stand-in and stores the user as the app's login dialog does. */
    public static void login(String email, String password) throws Exception {
        startServer();
        Context context = RuntimeEnvironment.getApplication();
        Request request = new Request.Builder()
                .url(context.getString(R.string.api_login))
                .post(new FormBody.Builder().add("email", email).add("password", password).build())
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JSONObject user = new JSONObject(response.body().string()).getJSONObject("user_info");
            new UserMethods(context).changUserInfo(context, user.getString("name"), user.getString("email"),
                    user.getString("is_admin"), user.getString("id"), user.getString("muuss"),
                    user.getString("nickname"), user.getString("sex"), user.getString("birthday"),
                    user.getString("signature"));
        }
    }

    /** Starts a download into the app's cache folder under the task's id. */
    public static void addDownload(DownloadMgr downloads, String taskId, String url) {
        AbstractDownloadMgr.Task task = new AbstractDownloadMgr.Task();
        task.setTaskId(taskId);
        task.setUrl(url);
        task.setFilePath(new File(RuntimeEnvironment.getApplication().getCacheDir(), taskId).getPath());
        task.setDefaultStatus(1);
        downloads.addTask(task);
    }

    /** Fills the download manager's ten workers with tasks that a silent server never answers. */
    public static void blockDownloads(DownloadMgr downloads, ServerSocket silent) {
        for (int i = 0; i < 10; i++) {
            addDownload(downloads, "blocker" + i, "http://127.0.0.1:" + silent.getLocalPort() + "/");
        }
    }

    /** Adds an installed package (with a launcher activity) to Robolectric's package manager. */
    public static PackageInfo installPackage(String packageName, String versionName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Launcher");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        return info;
    }
}
