/*
 * Shared file helpers: a blocking copy into a directory, a background copy of one named file
 * between two directories, and a background recursive delete. The asynchronous methods do their
 * work on a new thread and report through a Handler on the main looper, so listener callbacks run
 * on the UI thread. Listeners passed to them are called without null checks, so they must be
 * non-null.
 */
package studio.dorvibex.exagear.installer.Methods;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**************************************************************
 *
 *              文件操作共有方法
 *
 **************************************************************/

public class FileMethods {


    public interface OnFinishListener {
        void onSuccess();

        void onFailure(Exception e);
    }

    /**
     * Delete callbacks: onProgress receives each regular file's path just before that file is
     * removed; directories are not reported.
     */
    public interface OnDeleteListener {
        void onSuccess();

        void onProgress(String path);

        void onFailure(Exception e);
    }

    /**
     * 同步复制文件
     **/

    public boolean copyFile(String oldFile, String newFile) {
        // newFile names the destination directory, not a file; the copy keeps the source file's
        // name inside it.
        File file = new File(newFile);
        if (!file.exists()) {
            new File(newFile).mkdirs();
        }
        try {
            File oldfile = new File(oldFile);
            String filename = oldfile.getName();
            File file2 = new File(newFile + "/" + filename);
            // Runs before the source check, so a missing source still leaves an empty file in the
            // destination while the method returns false.
            file2.createNewFile();
            if (oldfile.exists()) {
                // Copies 1 KB at a time, overwriting any existing destination file; both streams
                // close when the block exits.
                try (InputStream inStream = new FileInputStream(oldFile);
                     FileOutputStream fs = new FileOutputStream(newFile + "/" + filename)) {
                    byte[] buffer = new byte[1024];
                    int byteread;
                    while ((byteread = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteread);
                    }
                }
                return true;
            } else return false;

        } catch (Exception e) {
            // Any failure, such as createNewFile throwing because the directory could not be made,
            // is logged and returned as false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 异步复制文件
     *
     * @param oldPath：源文件文件夹
     * @param newPath:目标文件夹
     * @param mName：文件名字
     **/

    public void copyFile(File oldPath, File newPath, String mName, OnFinishListener listener) {
        // Source and target share one name: oldPath /a, newPath /b and mName x.apk copy /a/x.apk
        // to /b/x.apk.
        File oldFile = new File(oldPath, mName);
        File newFile = new File(newPath, mName);
        // Made on the caller's thread before the worker starts, so the output stream can be opened
        // in the target directory.
        if (!newPath.exists()) newPath.mkdirs();
        Handler mHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream myInput = new FileInputStream(oldFile);
                     java.io.OutputStream myOutput = new FileOutputStream(
                             newFile)) {
                    // transfer bytes from the inputfile to the
                    // outputfile
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = myInput.read(buffer)) != -1) {
                        myOutput.write(buffer, 0, length);
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } catch (final Exception e) {
                    // A missing source throws FileNotFoundException here; any partly written
                    // target is left as it is.
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 迭代删除文件夹
     *
     * @param dirPath：文件夹路径
     **/

    public void deleteDir(File dirPath, OnDeleteListener listener) {
        // Null and already-missing paths are answered synchronously on the caller's thread, and a
        // missing path counts as success.
        if (dirPath == null) {
            listener.onFailure(new Exception(dirPath + " is null"));
            return;
        } else if (!dirPath.exists()) {
            listener.onSuccess();
            return;
        }
        Handler mHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A plain file is removed directly, with no onProgress call.
                if (!dirPath.isDirectory()) {
                    dirPath.delete();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                    return;
                }
                // Children are removed first because File.delete only removes empty directories;
                // subdirectories go to deleteNewFile.
                for (File file : dirPath.listFiles()) {
                    if (file.isFile()) {
                        // Progress is posted before the delete, but it runs later on the UI
                        // thread, so the file may already be gone when onProgress sees its path.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(file.toString());
                            }
                        });
                        file.delete();
                    } else if (file.isDirectory()) deleteNewFile(file, listener, mHandler);
                }
                // onSuccess goes through the same Handler after every progress post, so it always
                // reaches the listener last.
                dirPath.delete();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Depth-first helper run on the worker thread: it empties a directory, recursing into
     * subdirectories, then removes the directory itself.
     */
    private void deleteNewFile(File dirPath, OnDeleteListener listener, Handler mHandler) {
        for (File file : dirPath.listFiles()) {
            if (file.isFile()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(file.toString());
                    }
                });
                file.delete();
            } else if (file.isDirectory()) deleteNewFile(file, listener, mHandler);
        }
        dirPath.delete();
    }

}
