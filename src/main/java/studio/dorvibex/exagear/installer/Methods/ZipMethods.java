/*
 * Extracts zip archives on background threads and posts each file entry name, then success or
 * failure, to an OnFinishListener on the main thread. Unzip streams entries through ZipInputStream
 * and uses their names as stored, while unZipFile opens the archive with ZipFile and rebuilds each
 * path through getRealFileName. Both check every output path with ensureInsideDir. An entry
 * resolving outside the target stops extraction with an IOException that reaches onFailure,
 * leaving files already written on disk. The listener and main-thread Handler set at construction
 * are shared by both methods.
 */
package studio.dorvibex.exagear.installer.Methods;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipMethods {
    /**
     * Set once in the constructor and read on the main thread inside every posted callback.
     */
    private OnFinishListener mListener;
    private Handler mHandler;
    private String TAG ="TAG";
    /**
     * onProgress fires for each file entry before its bytes are written; directory entries produce
     * none.
     */
    public interface OnFinishListener{
        void onSuccess();
        void onFailure(Exception e);
        void onProgress(String fileName);
    }
    public ZipMethods(OnFinishListener listener){
        mListener = listener;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * With no listener it returns at once and starts no thread.
     */
    public void Unzip(final String zipFile,final String targetDir) {
        if(mListener == null){
            return;
        }
        new Thread(new Runnable() {
            String strEntry;
            @Override
            public void run() {
                // try-with-resources closes both streams whether extraction finishes or throws.
                try (FileInputStream fis = new FileInputStream(zipFile);
                     ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
                    ZipEntry zipEntry = null;
                    while ((zipEntry = zis.getNextEntry()) != null) {
                        byte[] buffer = new byte[4096];
                        strEntry = zipEntry.getName();
                        // Built from the raw entry name; names with .. segments are caught by the
                        // check below.
                        File entryFile = new File(targetDir + "/" + strEntry);
                        // Checked before any mkdirs, so a name such as ../x never creates
                        // directories outside the target.
                        ensureInsideDir(new File(targetDir + "/"), entryFile);
                        File entryDir = new File(entryFile.getParent());
                        Log.d("entryFile",entryFile.toString());
                        Log.d("entryDir",entryDir.toString());
                        if (!entryDir.exists()) {
                            entryDir.mkdirs();
                        }
                        if (zipEntry.isDirectory()) {
                            entryFile.mkdirs();
                        } else if (!entryFile.isDirectory()) {
                            final String entryName = strEntry;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onProgress(entryName);
                                }
                            });
                            try (FileOutputStream fos = new FileOutputStream(entryFile);
                                 BufferedOutputStream bos = new BufferedOutputStream(fos, 4096)) {
                                int read = 0;
                                // read returns -1 at the end of the current entry, not of the
                                // archive, so this loop copies exactly one entry.
                                while ((read = zis.read(buffer, 0, 4096)) != -1) {
                                    bos.write(buffer, 0, read);
                                }
                                bos.flush();
                            }
                        }
                    }
                    // Reached only after every entry is extracted; the first exception skips it
                    // and goes to onFailure instead.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onSuccess();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onFailure(e);
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Creates folderPath first, then reads each entry through its own ZipFile input stream, with
     * one 1024-byte buffer reused across entries.
     */
    public void unZipFile(final String zipString, final String folderPath) {
        new Thread(new Runnable() {
            ZipEntry ze = null;
            int BUFFER = 4096;
            @Override
            public void run() {
                try{
                    File zipFileRef = new File(zipString);
                    if (!(new File(folderPath).exists())) {
                        (new File(folderPath)).mkdirs();
                    }
                    // try-with-resources closes the ZipFile after the last entry or on the first
                    // exception.
                    try (ZipFile zipfile = new ZipFile(zipFileRef)) {
                        Enumeration<? extends ZipEntry> zList = zipfile.entries();
                        byte[] buf = new byte[1024];

                        while (zList.hasMoreElements()) {
                            ze = zList.nextElement();

                            if (ze.isDirectory()) {
                                Log.d(TAG, "ze.getName() = " + ze.getName());
                                String dirstr = new File(folderPath, ze.getName()).toString();

                                // re-decode entry names stored in GB2312
                                dirstr = new String(dirstr.getBytes("8859_1"),"GB2312");

                                Log.d(TAG, "str = " + dirstr);
                                File f = new File(dirstr);
                                // Checked on the re-decoded path, which is the one mkdir creates.
                                ensureInsideDir(new File(folderPath), f);

                                f.mkdir();
                                continue;
                            }

                            final String entryName = ze.getName();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onProgress(entryName);
                                }
                            });

                            Log.d(TAG, "ze.getName() = " + ze.getName());
                            Log.d(TAG, "RealFileName = " + getRealFileName(folderPath, ze.getName()).toString());

                            // The path is checked before its parent directories are created, for
                            // the same reason as in Unzip.
                            File outFile = getRealFileName(folderPath, ze.getName());
                            ensureInsideDir(new File(folderPath), outFile);
                            outFile.getParentFile().mkdirs();
                            try (OutputStream os =new BufferedOutputStream(new FileOutputStream(outFile));
                                 InputStream is = new BufferedInputStream(zipfile.getInputStream(ze))) {
                                int readLen = 0;
                                // Copies until the entry's stream ends; both streams close after
                                // each entry, flushing the buffered output.
                                while ((readLen = is.read(buf, 0, 1024)) != -1) {
                                    os.write(buf, 0, readLen);
                                }
                            }
                        }
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onSuccess();
                        }
                    });
                }catch(IOException e){
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onFailure(e);
                        }
                    });

                }
            }
        }).start();

    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. For example,
     * base /data/out with entry ../x gives /data/x, which neither equals /data/out nor starts with
     * /data/out/, so it throws. The separator is added to the prefix so a sibling such as
     * /data/outside does not pass as inside /data/out.
     */
    private static void ensureInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + target.getPath());
        }
    }

    /**
     * Splits on "/" and re-decodes each segment from 8859_1 bytes as GB2312. For example,
     * "a/b/c.txt" under base gives base/a/b/c.txt; the caller creates base/a/b after checking the
     * path. A name with no "/" is used as is, without re-decoding. A segment whose decode fails is
     * kept unchanged.
     */
    private File getRealFileName(String baseDir, String absFileName) {
        String[] mDirs = absFileName.split("/");
        File ret = new File(baseDir);
        String substr = null;
        if (mDirs.length > 1) {
            for (int i = 0; i < mDirs.length - 1; i++) {
                substr = mDirs[i];
                try {
                    substr = new String(substr.getBytes("8859_1"), "GB2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ret = new File(ret, substr);

            }
            Log.d(TAG, "1ret = " + ret);
            substr = mDirs[mDirs.length - 1];
            try {
                substr = new String(substr.getBytes("8859_1"), "GB2312");
                Log.d(TAG, "substr = " + substr);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ret = new File(ret, substr);
            Log.d(TAG, "2ret = " + ret);
            return ret;

        } else{
            ret = new File(baseDir, absFileName);
        }
        return ret;
    }

}
