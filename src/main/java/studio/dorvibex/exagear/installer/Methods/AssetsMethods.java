/*
 * Copies files bundled in the app's assets onto the file system on a background thread and reports
 * the outcome to one optional listener. Each copy method starts its own thread and streams bytes
 * in 1 KB chunks. It then posts onSuccess or onFailure through a Handler bound to the main looper,
 * so those callbacks run on the UI thread. The listener field is read again when a posted callback
 * runs, so set it before starting a copy.
 */
package studio.dorvibex.exagear.installer.Methods;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**************************************************************
 *
 *              Assets内的资源复制
 *
 **************************************************************/

public class AssetsMethods {
    /**
     * Single optional receiver shared by both copy methods; while it is null, results are dropped
     * without notice.
     */
    private onFinishListener mListener;
    private Context mContext;
    private Handler mHandler;


    public AssetsMethods(Context context) {
        this.mContext = context;
        // Bound to the main looper whatever thread builds this object, so posted callbacks always
        // run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public interface onFinishListener {
        void onSuccess();

        void onFailure(Exception e);
    }

    public void setOnFinishListener(onFinishListener listener) {
        this.mListener = listener;
    }


    // 将 Assets 中指定的文件复制到指定位置（指定文件名字）
    public void copyAssettoFile(final String AssetName, final String FileName, final String Name) {
        // FileName is a directory and Name the target file inside it; an existing target counts as
        // done, and its contents are not compared with the asset.
        File file = new File(FileName, Name);
        if (file.exists()) {
            // This early success runs synchronously on the caller's thread, unlike the posted
            // callbacks below.
            if (mListener != null) mListener.onSuccess();
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = new File(FileName);
                        if (!file.exists()) {
                            // mkdir creates only the last path level, so the parent of FileName
                            // must already exist; otherwise opening the output stream throws and
                            // onFailure is posted.
                            file.mkdir();
                        }
                        // Both streams close automatically, even when the copy throws, before any
                        // callback is posted.
                        try (InputStream myInput = mContext.getAssets().open(AssetName);
                             java.io.OutputStream myOutput = new FileOutputStream(
                                     new File(FileName, Name))) {
                            // transfer bytes from the inputfile to the
                            // outputfile
                            byte[] buffer = new byte[1024];
                            int length;
                            // read returns -1 at end of stream; only the bytes actually read are
                            // written, so a final partial chunk is not padded.
                            while ((length = myInput.read(buffer)) != -1) {
                                myOutput.write(buffer, 0, length);
                            }
                            myOutput.flush();
                        }

                        if (mListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onSuccess();
                                }
                            });
                        }

                    } catch (final IOException e) {
                        // Failures from opening the asset, creating the output or copying all
                        // arrive here; bytes already written to the target stay on disk.
                        if (mListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onFailure(e);
                                }
                            });
                        }
                    }
                }
            });
            thread.start();

        }
    }

    // 将 Assets 中某个目录下的文件复制到指定目录
    public void copyFilestoFile(final String AssetName, final String FileName) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Names directly under AssetName only, without recursing into deeper levels.
                    String[] Name = mContext.getAssets().list(AssetName);
                    File file = new File(FileName);
                    if (!file.exists()) {
                        // mkdirs also creates any missing parent directories.
                        file.mkdirs();
                    }
                    for (String i : Name) {
                        // Entries are copied in list order, and existing files with the same name
                        // are overwritten.
                        try (InputStream myInput = mContext.getAssets().open(AssetName + "/" + i);
                             java.io.OutputStream myOutput = new FileOutputStream(
                                     new File(FileName, i))) {
                            // transfer bytes from the inputfile to the
                            // outputfile
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = myInput.read(buffer)) != -1) {
                                myOutput.write(buffer, 0, length);
                            }
                            myOutput.flush();
                        }
                        // onSuccess is posted once per copied file, so a folder of three assets
                        // yields three callbacks and an empty folder yields none.
                        if (mListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onSuccess();
                                }
                            });
                        }
                    }
                } catch (final IOException e) {
                    // The first failure ends the loop; files already copied remain, and their
                    // success callbacks have already been posted.
                    if (mListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onFailure(e);
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }
}
