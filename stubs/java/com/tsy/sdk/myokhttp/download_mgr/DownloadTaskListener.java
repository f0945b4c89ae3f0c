// Stand-in replacement for the MyOkHttp library (com.tsy.sdk.myokhttp), written for this project.
package com.tsy.sdk.myokhttp.download_mgr;

import java.io.File;

/** All methods are called on the Android main thread. */
public interface DownloadTaskListener {
    void onStart(String taskId, long completeSize, long totalSize);

    void onProgress(String taskId, long completeSize, long totalSize);

    void onPause(String taskId, long completeSize, long totalSize);

    void onFinish(String taskId, File file);

    void onFailure(String taskId, String error_msg);
}
