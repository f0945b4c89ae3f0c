/*
 * Checks that the download screen hears download progress only while it is resumed. A helper
 * queues a real download from the local test server through the application's shared download
 * manager. It waits until the manager drops the finished task and reports how far off the main
 * looper's next task is. The test compares that delay across resume, pause and resume.
 */
package studio.dorvibex.exagear.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.tsy.sdk.myokhttp.download_mgr.AbstractDownloadMgr;
import com.tsy.sdk.myokhttp.download_mgr.DownloadMgr;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Runs a download to its end and returns when the main looper's next task is due, relative to
     * now: the screen's listener answers progress with a message due 300 ms later.
     */
    private static long download() {
        // Advances the looper a full second first, so tasks left from setup or an earlier download
        // run now and cannot be mistaken for this download's message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DownloadMgr mgr = InstallerApplication.getInstance().getDownloadMgr();
        String id = mgr.genTaskId();
        AbstractDownloadMgr.Task task = new AbstractDownloadMgr.Task();
        task.setTaskId(id);
        task.setUrl("http://127.0.0.1:18735/files/ZArchiver/ZArchiver.apk");
        task.setFilePath(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), id).getPath());
        task.setDefaultStatus(1);
        mgr.addTask(task);
        // The manager no longer knows the id once the task has ended, which is the signal that the
        // download is over.
        TestSupport.waitFor(() -> mgr.getDownloadTask(id) == null);
        TestSupport.idle();
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void listensOnlyWhileInFront() throws Exception {
        TestSupport.startServer();
        ActivityController<Download> controller = Robolectric.buildActivity(Download.class).setup();
        assertEquals(300, download());
        controller.pause();
        // While paused, the 300 ms answer must be absent, so the next due task is something else.
        assertNotEquals(300, download());
        controller.resume();
        assertEquals(300, download());
    }
}
