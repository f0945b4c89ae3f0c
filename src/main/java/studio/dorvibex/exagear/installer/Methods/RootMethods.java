/*
 * Runs commands under su to check root access and to install or uninstall packages with pm, and
 * keeps a root-mode flag in the user_set table through PublicMethods. Each operation starts its
 * own su process, writes the command and then exit to its stdin, waits for it to end, and destroys
 * it in a finally block. Install and uninstall run onStart and the authorization check on the
 * calling thread. They then run pm on a new thread and post every later callback to the main
 * looper.
 */
package studio.dorvibex.exagear.installer.Methods;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class RootMethods {
    /**
     * onStart runs synchronously before any check. onSuccess and onFailure are posted to the main
     * thread, except the authorization failure, which is delivered synchronously.
     */
    public interface onUninstallListener {
        public void onSuccess();
        public void onFailure(String PackagePath,Exception ex);
        public void onStart();
    }

    /**
     * Same contract as the uninstall listener, plus onReturnNull, which is posted when pm writes
     * nothing to stderr and the outcome is left to the caller.
     */
    public interface onInstallListener {
        public void onSuccess();
        public void onFailure(String APKPath,Exception ex);
        public void onStart();
        public void onReturnNull(String APKPath);
    }

    private Context mContext;

    public RootMethods(Context context) {
        mContext = context;
    }

    /**
     * Returns true whenever su starts and runs the command without an exception; unlike
     * IsAuthorized it ignores the exit status.
     */
    public boolean IsRoot() {
        Process process = null;
        DataOutputStream os = null;
        try {
            // chmod on the app's own code path serves only as a command for su to execute; its
            // result is not checked.
            String cmd = "chmod 644 " + mContext.getPackageCodePath();
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // The trailing exit ends the su shell so waitFor can return; without it the shell
            // would wait for more input and the call would block.
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Returns true only when su exits with status 0; any exception while launching or writing also
     * yields false. waitFor blocks the calling thread until su ends.
     */
    public boolean IsAuthorized() {
        Process process = null;
        DataOutputStream os = null;
        try {
            String cmd = "chmod 644 " + mContext.getPackageCodePath();
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd+"\n");
            os.writeBytes("exit\n");
            os.flush();
            // a non-zero exit code means su was denied
            int i = process.waitFor();
            if(i !=0){
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try{
                if(os != null) {
                    os.close();
                }
                if(process != null) {
                    process.destroy();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Stores the flag as the text true or false in row _id 2 of user_set, rewriting data_key too.
     * This is an update of that row, not an insert.
     */
    public void setROOTMode(boolean mode){
        ContentValues values = new ContentValues();
        values.put("data_key", "ROOTMode");
        values.put("data_value", String.valueOf(mode));
        PublicMethods.SQLupdateValues(mContext,"user_set","_id = 2",null,values);
    }

    public boolean getROOTMode(){
        // parseBoolean gives true only for true in any letter case, so a missing or other stored
        // value reads as false.
        return Boolean.parseBoolean(PublicMethods.getSQLVariableString(mContext,"user_set","_id","2","data_value"));
    }

    /**
     * When root is not granted the caller gets onStart and then onFailure before this method
     * returns; otherwise the outcome arrives later on the main thread.
     */
    public void InstallAPKByROOT(String APKPath,onInstallListener onInstallListener){
        onInstallListener.onStart();
        if(!IsAuthorized()){
            onInstallListener.onFailure(APKPath, new Exception("Root is not authorized"));
            return;
        }
        // Bound to the main looper so callbacks posted from the worker thread run on the UI
        // thread, whichever thread called this method.
        final Handler mHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            Process process = null;
            DataOutputStream dataOutputStream =null;
            BufferedReader bufferedReader = null;
            String msg="";
            @Override
            public void run() {
                try{
                    process = Runtime.getRuntime().exec("su");
                    dataOutputStream = new DataOutputStream(process.getOutputStream());
                    // Single-quotes the path and turns each embedded quote into '\'' so the shell
                    // sees one argument; for example it's.apk becomes 'it'\''s.apk'.
                    // String.valueOf turns a null path into the text null.
                    String command = "pm install -r '" + String.valueOf(APKPath).replace("'", "'\\''") + "'\n";
                    // Encoded as UTF-8 because writeBytes keeps only the low byte of each char and
                    // would garble non-ASCII paths.
                    dataOutputStream.write(command.getBytes(StandardCharsets.UTF_8));
                    dataOutputStream.flush();
                    dataOutputStream.writeBytes("exit\n");
                    dataOutputStream.flush();
                    process.waitFor();
                    // pm reports its result on stderr
                    bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    StringBuilder result = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                    msg=result.toString();
                    Log.d("TAG", "install msg is " + msg);
                    // Any output containing Failure is reported as an error whose message is that
                    // text. Other non-empty output counts as success, and empty output goes to
                    // onReturnNull.
                    if(null != msg && !msg.equals("")){
                        if (msg.contains("Failure")) {
                            mHandler.post(() -> onInstallListener.onFailure(APKPath, new Exception(msg)));
                        } else {
                            mHandler.post(onInstallListener::onSuccess);
                        }
                    }else{
                        mHandler.post(()->{
                            onInstallListener.onReturnNull(APKPath);
                        });
                    }
                }catch(Exception e){
                    // Exceptions from exec, stream I/O or an interrupted wait reach onFailure on
                    // the main thread with the original exception.
                    e.printStackTrace();
                    mHandler.post(()->{
                        onInstallListener.onFailure(APKPath,e);
                    });
                }finally{
                    // Runs whatever the outcome; an IOException while closing is only logged, so
                    // no second callback is posted.
                    try{
                        if(dataOutputStream != null){
                            dataOutputStream.close();
                        }
                        if( bufferedReader != null){
                            bufferedReader.close();
                        }
                        if (process != null) {
                            process.destroy();
                        }
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Mirrors InstallAPKByROOT with pm uninstall and the same quoting. When pm prints nothing, it
     * checks whether the package is still installed instead of leaving the result open.
     */
    public void UninstallAPKByROOT(String PackageName,onUninstallListener onUninstallListener){
        onUninstallListener.onStart();
        if(!IsAuthorized()){
            onUninstallListener.onFailure(PackageName, new Exception("Root is not authorized"));
            return;
        }
        final Handler mHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            Process process = null;
            DataOutputStream dataOutputStream =null;
            BufferedReader bufferedReader = null;
            String msg="";
            @Override
            public void run() {
                try{
                    process = Runtime.getRuntime().exec("su");
                    dataOutputStream = new DataOutputStream(process.getOutputStream());
                    String command = "pm uninstall '" + String.valueOf(PackageName).replace("'", "'\\''") + "'\n";
                    dataOutputStream.write(command.getBytes(StandardCharsets.UTF_8));
                    dataOutputStream.flush();
                    dataOutputStream.writeBytes("exit\n");
                    dataOutputStream.flush();
                    process.waitFor();
                    bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    StringBuilder result = new StringBuilder();
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                    msg=result.toString();
                    Log.d("TAG", "uninstall msg is " + msg);
                    if(null != msg && !msg.equals("")){
                        if (msg.contains("Failure")) {
                            mHandler.post(() -> onUninstallListener.onFailure(PackageName, new Exception(msg)));
                        } else {
                            mHandler.post(onUninstallListener::onSuccess);
                        }
                    }else{
                        // no output: decide by whether the package is still installed
                        if(PublicMethods.IsInstallForPackageName(mContext,PackageName)){
                            mHandler.post(()->{
                                Exception e= new Exception("uninstall msg is null");
                                e.printStackTrace();
                                onUninstallListener.onFailure(PackageName, e);
                            });
                        }else{
                            mHandler.post(onUninstallListener::onSuccess);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    mHandler.post(()->{
                        onUninstallListener.onFailure(PackageName,e);
                    });
                }finally{
                    try{
                        if(dataOutputStream != null){
                            dataOutputStream.close();
                        }
                        if( bufferedReader != null){
                            bufferedReader.close();
                        }
                        if (process != null) {
                            process.destroy();
                        }
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
