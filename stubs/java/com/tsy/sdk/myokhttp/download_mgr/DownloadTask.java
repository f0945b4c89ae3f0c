// Stand-in replacement for the MyOkHttp library (com.tsy.sdk.myokhttp), written for this project.
package com.tsy.sdk.myokhttp.download_mgr;

import okhttp3.Call;

/** A download held by a {@link DownloadMgr}; the mutable state is guarded by the object's lock. */
public class DownloadTask {
    String taskId;
    String url;
    String filePath;

    /** Loaded from persistence: continue from the bytes already in the file. */
    boolean resume;
    volatile boolean cancelled;
    Call call;

    DownloadTask() {
    }

    public String getFilePath() {
        return filePath;
    }
}
