/*
 * Launches installation of an APK whose path was set beforehand, handling the
 * install-from-unknown-sources permission on API 26 and above. Callers set the path with
 * setInstallFilePath and then call InstallAPK. When the permission is missing, the request result
 * returns to the hosting activity under INSTALL_PACKAGES_REQUESTCODE.
 * InstallAPKWithPathAfterNotRequest can send the user to the settings screen, whose result returns
 * under GET_UNKNOWN_APP_SOURCES.
 */
package studio.dorvibex.exagear.installer.Methods;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**************************************************************
 *
 *              软件安装相关方法
 *
 **************************************************************/

public class InstallMethods {
    private Activity mActivity;
    /**
     * APK path read by InstallAPKWithPathAfterRequest; it stays null until setInstallFilePath is
     * called.
     */
    private String FilePath;
    /**
     * Request codes that let the activity tell the permission result apart from the
     * settings-screen result.
     */
    public static final int INSTALL_PACKAGES_REQUESTCODE = 222;
    public static final int GET_UNKNOWN_APP_SOURCES = 223;

    public InstallMethods(Activity activity) {
        this.mActivity = activity;
    }

    public void setInstallFilePath(String installFilePath) {
        this.FilePath = installFilePath;
    }

    public void InstallAPK() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls exists only from API 26, hence the version guard; older
            // versions go straight to the install intent.
            boolean b = mActivity.getPackageManager().canRequestPackageInstalls();//8.0新添加权限，请求安装未知应用来源的权限
            if (b) {
                InstallAPKWithPathAfterRequest();
            } else {
                // Returns at once; nothing is installed from this call, and installation waits on
                // the activity handling the permission result.
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUESTCODE);//请求安装未知应用来源的权限
            }
        } else InstallAPKWithPathAfterRequest();
    }

    /**
     * 未获得安装权限时，提示用户打开授权界面
     **/

    public void InstallAPKWithPathAfterNotRequest() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("提示");
        builder.setMessage("软件需要您的同意之后才能安装软件，请点击“确定”打开授权界面，并允许软件“安装未知应用”");
        builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_MANAGE_UNKNOWN_APP_SOURCES exists from API 26 on, so this dialog only
                // applies to those versions.
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);//打开安装设置界面
                mActivity.startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES);//设置完成后返回原来的界面
            }
        });
        Dialog dialog_open = builder.create();
        // Touching outside cannot dismiss the dialog, and key handling comes from PublicMethods;
        // its only button is the confirm button.
        dialog_open.setCanceledOnTouchOutside(false);
        dialog_open.setOnKeyListener(PublicMethods.getDialogKeyListener());
        dialog_open.show();
    }


    /**
     * 按设置的文件路径打开APK安装界面（立即执行，注意）
     **/

    public void InstallAPKWithPathAfterRequest() {
        // An unset or empty path shows a toast instead of launching the installer.
        if (FilePath == null || FilePath.equals("")) {
            Toast.makeText(mActivity, "安装路径为空，请重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent installIntent = new Intent(Intent.ACTION_VIEW);//自动打开安装界面
        installIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // authorities 与清单文件中配置的 FileProvider 一致
            data = FileProvider.getUriForFile(mActivity, "studio.dorvibex.exagear.installer.fileprovider", new File(FilePath));
        } else data = Uri.fromFile(new File(FilePath));
        installIntent.setDataAndType(
                data, "application/vnd.android.package-archive");//将取出的apk资源以及对其的相关操作设定到Intent中
        // The read grant lets the installer open the content URI; without it the APK could not be
        // read.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//授予安装程序读写该文件的权限
        mActivity.startActivity(installIntent);//开始安装
    }
}
