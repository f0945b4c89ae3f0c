/*
 * Sets up process-wide services at startup: analytics, compat support for vector drawables, one
 * OkHttp client with persistent cookies and long timeouts wrapped in MyOkHttp, and a download
 * manager on that client that resumes earlier tasks. The instance goes into a static field so
 * other code can reach these shared objects through getInstance. It also holds update state, a
 * flag and a JSON payload, for other code to set and read.
 */
package studio.dorvibex.exagear.installer;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.flurry.android.FlurryAgent;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.tsy.sdk.myokhttp.MyOkHttp;
import com.tsy.sdk.myokhttp.download_mgr.DownloadMgr;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class InstallerApplication extends Application {

    /**
     * Assigned in onCreate, so it is null until the Application has been created.
     */
    public static InstallerApplication mInstance;
    private MyOkHttp mMyOkhttp;
    private ClearableCookieJar cookieJar;
    private DownloadMgr mDownloadMgr;
    private boolean Update_Status = false;
    private JSONObject UpdateJSON;
    public static int OLDTHEME, MAINLAYOUT_PAST;

    @Override
    public void onCreate() {
        super.onCreate();
        new FlurryAgent.Builder().withLogEnabled(true).build(this, "YOUR_FLURRY_API_KEY");//初始化Flurry
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);//启用资源中矢量图的兼容支持

        mInstance = this;
        cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(this));
        // The cookie jar persists cookies through SharedPreferences; 60000 ms gives one minute to
        // connect and 600000 ms gives ten minutes per read.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)//持久化cookie
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(600000, TimeUnit.MILLISECONDS)
                .build();
        mMyOkhttp = new MyOkHttp(okHttpClient);
        // At most 10 downloads run at the same time, all sharing the client above.
        mDownloadMgr = (DownloadMgr) new DownloadMgr.Builder()
                .context(this)
                .myOkHttp(mMyOkhttp)
                .maxDownloadIngNum(10)
                .saveProgressBytes(120400)
                .build();
        mDownloadMgr.resumeTasks();//恢复以前的下载任务
    }

    /**
     * @return 获取清理cookie的接口
     */
    public ClearableCookieJar getCookieJar() {
        return cookieJar;
    }

    /**
     * @return 获取OkHttp
     */
    public MyOkHttp getMyOkHttp() {
        return mMyOkhttp;
    }

    /**
     * @return 获取下载管理
     */
    public DownloadMgr getDownloadMgr() {
        return mDownloadMgr;
    }

    /**
     * synchronized only guards the read; the field is written once in onCreate.
     */
    public static synchronized InstallerApplication getInstance() {
        return mInstance;
    }

    public void setUpdateStatus(boolean isUpdate) {
        Update_Status = isUpdate;
    }

    public boolean getUpdateStatus() {
        return Update_Status;
    }

    /**
     * Stored as given; getUpdateJSON returns null before this is called and after cleanUpdateJSON.
     */
    public void setUpdateJSON(JSONObject Update_JSON) {
        UpdateJSON = Update_JSON;
    }

    public JSONObject getUpdateJSON() {
        return UpdateJSON;
    }

    public void cleanUpdateJSON() {
        UpdateJSON = null;
    }
}
