// Stand-in replacement for the MyOkHttp library (com.tsy.sdk.myokhttp), written for this project.
package com.tsy.sdk.myokhttp.download_mgr;

public abstract class AbstractDownloadMgr {
    /** Status passed to {@link Task#setDefaultStatus(int)} to start the download at once. */
    static final int STATUS_START = 1;

    public static class Task extends DownloadTask {
        int defaultStatus;

        public Task() {
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setDefaultStatus(int defaultStatus) {
            this.defaultStatus = defaultStatus;
        }
    }

    public abstract void resumeTasks();

    public abstract void addListener(DownloadTaskListener listener);

    public abstract void removeListener(DownloadTaskListener listener);

    public abstract String genTaskId();

    public abstract void addTask(Task task);

    public abstract void deleteTask(String taskId);

    public abstract DownloadTask getDownloadTask(String taskId);
}
