/*
 * Requests download URLs from the web service and runs the resulting transfers through the app's
 * shared download manager, reporting every outcome to caller-supplied listeners. getDownloadURL
 * scrapes a redirect URL out of a raw HTML reply. startDownload posts the stored user credentials,
 * reads a JSON code, and on success hands the returned URL to startDownloadTask. That method
 * queues the task and registers a filtering progress listener. The task id from genTaskIdAndset,
 * the one-shot cancel flag and the last registered listener are shared across calls, so
 * genTaskIdAndset and cancelBeforeDown only take effect when called before the URL reply arrives.
 */
package studio.dorvibex.exagear.installer.Methods;

import android.content.Context;

import com.tsy.sdk.myokhttp.download_mgr.AbstractDownloadMgr;
import com.tsy.sdk.myokhttp.download_mgr.DownloadMgr;
import com.tsy.sdk.myokhttp.download_mgr.DownloadTask;
import com.tsy.sdk.myokhttp.download_mgr.DownloadTaskListener;
import com.tsy.sdk.myokhttp.response.JsonResponseHandler;
import com.tsy.sdk.myokhttp.response.RawResponseHandler;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import studio.dorvibex.exagear.installer.InstallerApplication;
import studio.dorvibex.exagear.installer.R;

public class OSSMethods {
    public static final String ONGETURLFAILURE="getFailure";
    /**
     * mListener and mDownListener are read when each reply or task event arrives, not when the
     * request is sent, so a listener set later still gets the callbacks. A null listener drops
     * them.
     */
    private getURLListener mListener;
    private downURLListener mDownListener;
    private Context mContext;
    /**
     * mTaskId stays null until genTaskIdAndset runs. startDownloadTask then generates a fresh id
     * without storing it, so getSavePath returns null for such a download.
     */
    private String mTaskId,SavePath;
    private boolean IsCancel=false;
    /**
     * Holds only the most recently registered task listener, which cancelDownlaod removes from the
     * shared manager.
     */
    private DownloadTaskListener mTaskListener;
    public OSSMethods(Context context) {
        this.mContext=context;
    }

    public void setURLListener(getURLListener listener){
        this.mListener=listener;
    }

    public void getDownloadURL(Map<String, String> params, Object taskTag) {
        InstallerApplication.getInstance()
                .getMyOkHttp()
                .get()
                .url(mContext.getString(R.string.web_homepage_download))
                .params(params)
                .tag(taskTag)
                .enqueue(new RawResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // Pattern.matches must match the whole reply, and without DOTALL the dot
                        // stops at line breaks. So this branch and the next apply only to
                        // single-line replies, and the first only when the reply starts with its
                        // text.
                        if (Pattern.matches("下载次数.*", response)) {
                            if (mListener!=null){
                                mListener.onOverruns();
                            }
                        } else if (Pattern.matches(".*登录.*", response)) {
                            if (mListener!=null){
                                mListener.onNeedReLogin();
                            }
                        } else {
                            // Otherwise every redirect assignment in the reply is scraped. The
                            // unescaped dots match any character and the lazy group stops at the
                            // first closing quote. onSuccess fires once per match, so zero matches
                            // give no callback at all and several matches give several.
                            Pattern p = Pattern.compile("window.location.href='(.+?)'");
                            Matcher m = p.matcher(response);
                            while (m.find()) {
                                if (mListener!=null){
                                    mListener.onSuccess(m.group(1));
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        if (mListener!=null){
                            mListener.onFailure(error_msg);
                        }
                    }
                });
    }
    public void setDownListener(downURLListener listener){
        this.mDownListener=listener;
    }
    /**
     * Posts the stored user id and token to the download API. On code "0" it starts the transfer
     * of the returned URL into savePath.
     */
    public void startDownload(String filepath,Object taskTag,final String savePath){
        // Each new request clears a cancel left over from an earlier one.
        IsCancel=false;
        final UserMethods mUserMethod=new UserMethods(mContext);
        Map<String, String> map = new TreeMap<>();
        map.put("uid", mUserMethod.get(UserMethods.USER_ID));
        map.put("muuss", mUserMethod.get(UserMethods.USER_MUUSS));
        InstallerApplication.getInstance()
                .getMyOkHttp()
                .post()
                .url(mContext.getString(R.string.api_download)+"?filepath="+filepath)
                .params(map)
                .tag(taskTag)
                .enqueue(new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            // getString coerces a numeric code, so both 0 and "0" reach the first
                            // case. A missing code throws and ends in the catch below.
                            String responseCode=response.getString("code");
                            switch (responseCode){
                                case "0":
                                    if (mDownListener!=null){
                                        // The listener learns the URL before the task is queued. A
                                        // missing url field throws here or on the next line and is
                                        // reported through the catch.
                                        mDownListener.onGetURLSuccess(response.getString("url"));
                                    }
                                    startDownloadTask(response.getString("url"),savePath);
                                    break;
                                case "202":
                                    if (mDownListener!=null){
                                        mDownListener.onNeedReLogin();
                                    }
                                    break;
                                case "203":
                                    if (mDownListener!=null){
                                        mDownListener.onOverruns();
                                    }
                                    break;
                                default:
                                    if (mDownListener!=null){
                                        // URL-stage failures pass ONGETURLFAILURE in the task-id
                                        // slot, which lets a listener tell them apart from task
                                        // failures that pass a real id.
                                        mDownListener.onFailure(ONGETURLFAILURE,response.getString("msg"));
                                    }
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (mDownListener!=null){
                                mDownListener.onFailure(ONGETURLFAILURE,e.toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        if (mDownListener!=null){
                            mDownListener.onFailure(ONGETURLFAILURE,error_msg);
                        }
                    }
                });
    }

    /**
     * Storing the id makes the next startDownloadTask reuse it and lets getSavePath find the task.
     * Call it before startDownload for that to hold.
     */
    public String genTaskIdAndset(){
        mTaskId= InstallerApplication.getInstance().getDownloadMgr().genTaskId();
        return mTaskId;
    }

    /**
     * Deletes the task and then unregisters the last registered listener, so that task's finish or
     * failure events are no longer forwarded. A null id does nothing.
     */
    public void cancelDownlaod(String taskId){
        if (taskId==null){
            return;
        }
        InstallerApplication.getInstance().getDownloadMgr().deleteTask(taskId);
        InstallerApplication.getInstance().getDownloadMgr().removeListener(mTaskListener);
    }

    /**
     * Read only when the URL response arrives. It skips exactly one pending start, then clears
     * itself, and does nothing to a task already queued. Each startDownload clears it too.
     */
    public void cancelBeforeDown(){
        IsCancel=true;
    }
    public String getSavePath(){
        // Returns null when no id was stored or the manager no longer knows the task; otherwise it
        // returns the task's own file path.
        if (mTaskId==null){
            return null;
        }
        DownloadTask mTask=InstallerApplication.getInstance().getDownloadMgr().getDownloadTask(mTaskId);
        if (mTask==null){
            return null;
        }else {
            return mTask.getFilePath();
        }
    }

    private void startDownloadTask(String url,String savePath) {
        // The flag is consumed here, so one cancel skips exactly one start.
        if (IsCancel){
            IsCancel=false;
            return;
        }
        DownloadMgr downloadMgr = InstallerApplication.getInstance().getDownloadMgr();

        AbstractDownloadMgr.Task task = new AbstractDownloadMgr.Task();
        // id is captured as final so each listener compares incoming events against its own task.
        final String id = mTaskId==null ? downloadMgr.genTaskId() : mTaskId;
        task.setTaskId(id);
        task.setUrl(url);
        task.setFilePath(savePath);
        task.setDefaultStatus(1);
        downloadMgr.addTask(task);

        //添加进度监听器
        DownloadTaskListener listener = new DownloadTaskListener() {
            @Override
            public void onStart(String taskId, long completeSize, long totalSize) {
                // Events for other tasks on the shared manager are dropped by this check, which is
                // repeated in every callback.
                if (!id.equals(taskId)) return;
                if (mDownListener!=null){
                    mDownListener.onDownStart(taskId,completeSize,totalSize);
                }
            }

            @Override
            public void onProgress(String taskId, long completeSize, long totalSize) {
                if (!id.equals(taskId)) return;
                // Example: 512 of 2048 bytes gives 0.25 × 100 = 25. With totalSize 0, the float
                // division gives NaN when completeSize is 0, which casts to 0, and infinity
                // otherwise, which casts to Integer.MAX_VALUE.
                int progress = (int) ((completeSize * 1.0f / totalSize) * 100);
                if (mDownListener!=null){
                    mDownListener.onDownProgress(taskId,completeSize,totalSize,progress);
                }
            }

            @Override
            public void onPause(String taskId, long completeSize, long totalSize) {
                if (!id.equals(taskId)) return;
                if (mDownListener!=null){
                    mDownListener.onDownPause(taskId,completeSize,totalSize);
                }
            }

            @Override
            public void onFinish(String taskId, File file) {
                if (!id.equals(taskId)) return;
                // A finished or failed task unregisters its own listener, so no further events for
                // this id reach mDownListener.
                downloadMgr.removeListener(this);
                if (mDownListener!=null){
                    mDownListener.onDownFinish(taskId,file);
                }
            }

            @Override
            public void onFailure(String taskId, String error_msg) {
                if (!id.equals(taskId)) return;
                downloadMgr.removeListener(this);
                if (mDownListener!=null){
                    mDownListener.onFailure(taskId,error_msg);
                }
            }
        };
        // Each call registers another listener on the shared manager. The listener forwards only
        // this task's events and is removed when the task finishes, fails or is cancelled.
        downloadMgr.addListener(listener);
        mTaskListener = listener;
    }

    public interface getURLListener {
        void onSuccess(String url);
        void onNeedReLogin();
        void onOverruns();
        void onFailure(String error_msg);
    }
    /**
     * Start, progress and pause callbacks carry the task id. onFailure carries either that id or
     * ONGETURLFAILURE.
     */
    public interface downURLListener{
        void onGetURLSuccess(String url);
        void onNeedReLogin();
        void onOverruns();
        void onDownStart(String taskId, long completeSize, long totalSize);
        void onDownProgress(String taskId, long completeSize, long totalSize,int progress);
        void onDownPause(String taskId, long completeSize, long totalSize);
        void onDownFinish(String taskId, File file);
        void onFailure(String taskId,String error_msg);
    }
}
