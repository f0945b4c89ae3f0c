package studio.dorvibex.exagear.installer;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import studio.dorvibex.exagear.installer.Methods.ExagearMethods;
import studio.dorvibex.exagear.installer.Methods.FileMethods;
import studio.dorvibex.exagear.installer.Methods.InstallMethods;
import studio.dorvibex.exagear.installer.Methods.PublicMethods;
import studio.dorvibex.exagear.installer.Methods.RootMethods;
import studio.dorvibex.exagear.installer.Methods.ThemeMethods;
import studio.dorvibex.exagear.installer.Methods.ZipMethods;
import studio.dorvibex.exagear.installer.Util.FlurryUtil;
import studio.dorvibex.exagear.installer.Util.InstallConfigUtil;

/**
 * Installs a variant from a .msj file given as the Intent data: a zip holding one .apk, the data
 * pack and config.json (the InstallConfigUtil fields). Each step is echoed to the console.
 */
public class InstallLocalExagear extends AppCompatActivity {

    private ScrollView consoleScroll;
    private TextView consoleTextView;
    private ExagearMethods mExagearMethods;
    private InstallMethods mInstallMethods;
    private InstallConfigUtil mConfig;
    private String FilePath, UnzipPath, ApkPath, install_version;
    private boolean isCancel = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new ThemeMethods(this).setTheme_NoBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installexagear);

        Toolbar toolbar = findViewById(R.id.installexagear_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finishAfterTwoSecond());
        findViewById(R.id.installexagear_cancel).setOnClickListener(v -> finishAfterTwoSecond());
        setTitle("安装ExaGear");

        mExagearMethods = new ExagearMethods(this);
        mInstallMethods = new InstallMethods(this);
        consoleScroll = findViewById(R.id.installexagear_console_scrollView);
        consoleTextView = findViewById(R.id.installexagear_console_text);

        addTexttoConsole("信息：您的设备Android版本为：" + Build.VERSION.RELEASE + "（API版本：" + Build.VERSION.SDK + "）");
        if (getIntent().getData() != null) {
            FilePath = PublicMethods.getRealFilePath(this, getIntent().getData());
        }
        if (FilePath == null) {
            addTexttoConsole("错误：获取文件路径时发生错误");
            finishAfterTwoSecond();
            return;
        }
        addTexttoConsole("信息：文件路径：" + FilePath);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您确定要开始安装ExaGear吗？");
        builder.setPositiveButton("关闭", (dialog, which) -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        builder.setNeutralButton("确定", (dialog, which) -> unzipMSJ());
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(PublicMethods.getDialogKeyListener());
        dialog.show();
    }

    private void unzipMSJ() {
        UnzipPath = PublicMethods.getSdcardPathWithMium() + "/ExaGear/msj";
        addTexttoConsole("提示：开始解压安装包");
        // 先清空上次未完成的安装留下的文件
        new FileMethods().deleteDir(new File(UnzipPath), new FileMethods.OnDeleteListener() {
            @Override
            public void onProgress(String path) {
            }

            @Override
            public void onSuccess() {
                unzipFiles();
            }

            @Override
            public void onFailure(Exception e) {
                addTexttoConsole("错误：" + e.toString());
                finishAfterTwoSecond();
            }
        });
    }

    private void unzipFiles() {
        new ZipMethods(new ZipMethods.OnFinishListener() {
            @Override
            public void onProgress(String fileName) {
                addTexttoConsole("进度：解压" + fileName);
            }

            @Override
            public void onSuccess() {
                addTexttoConsole("提示：安装包解压完毕");
                readConfig();
            }

            @Override
            public void onFailure(Exception e) {
                addTexttoConsole("错误：" + e.toString());
                finishAfterTwoSecond();
            }
        }).unZipFile(FilePath, UnzipPath);
    }

    private void readConfig() {
        try (FileInputStream configFile = new FileInputStream(new File(UnzipPath, "config.json"))) {
            JSONObject config = new JSONObject(PublicMethods.getString(configFile));
            mConfig = new InstallConfigUtil();
            mConfig.setDataPackName(config.getString("DataPackName"));
            mConfig.setTargetPath(config.getString("TargetPath"));
            mConfig.setVersionName(config.getString("VersionName"));
            mConfig.setMinVersion(config.getInt("MinVersion"));
            mConfig.setTargetVersion(config.getInt("TargetVersion"));
            mConfig.setOtherMoveName(config.optString("OtherMoveName", null));
            mConfig.setOtherMovePath(config.optString("OtherMovePath", null));
        } catch (IOException | JSONException e) {
            addTexttoConsole("错误：读取安装配置时发生错误：" + e.toString());
            finishAfterTwoSecond();
            return;
        }
        addTexttoConsole("信息：安装配置：" + mConfig.toString());

        File[] apks = new File(UnzipPath).listFiles((dir, name) -> name.endsWith(".apk"));
        ApkPath = (apks == null || apks.length == 0) ? null : apks[0].getPath();
        String missing = null;
        if (ApkPath == null) {
            missing = "*.apk";
        } else if (!new File(UnzipPath, mConfig.getDataPackName()).exists()) {
            missing = mConfig.getDataPackName();
        } else if (mConfig.getOtherMoveName() != null && !new File(UnzipPath, mConfig.getOtherMoveName()).exists()) {
            missing = mConfig.getOtherMoveName();
        }
        if (missing != null) {
            addTexttoConsole("错误：安装包中缺少文件：" + missing);
            finishAfterTwoSecond();
            return;
        }

        install_version = mConfig.getInstallVersion();
        if (install_version != null) {
            installAPK();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("此安装包不适用于您的Android版本（API版本：" + Build.VERSION.SDK_INT + "），强行安装可能无法正常运行，是否仍要安装？");
        builder.setPositiveButton("取消", (dialog, which) -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        builder.setNeutralButton("仍要安装", (dialog, which) -> {
            install_version = mConfig.getInstallVersionForce();
            installAPK();
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(PublicMethods.getDialogKeyListener());
        dialog.show();
    }

    private void installAPK() {
        addTexttoConsole("提示：开始安装ExaGear " + install_version);
        RootMethods mRootMethods = new RootMethods(this);
        if (!mRootMethods.getROOTMode()) {
            installAPKBySystem();
            return;
        }
        mRootMethods.InstallAPKByROOT(ApkPath, new RootMethods.onInstallListener() {
            @Override
            public void onStart() {
                addTexttoConsole("提示：正在使用ROOT权限安装");
            }

            @Override
            public void onSuccess() {
                addTexttoConsole("提示：安装成功");
                moveDataPack();
            }

            @Override
            public void onReturnNull(String APKPath) {
                onSuccess();
            }

            @Override
            public void onFailure(String APKPath, Exception e) {
                addTexttoConsole("错误：" + e.toString());
                installAPKBySystem();
            }
        });
    }

    /**
     * Without the permission to install apps, InstallMethods asks for it first (222, then 223);
     * the data pack is moved once the system installer has been opened.
     */
    private void installAPKBySystem() {
        mInstallMethods.setInstallFilePath(ApkPath);
        mInstallMethods.InstallAPK();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
            moveDataPack();
        }
    }

    private void moveDataPack() {
        copyPart(mConfig.getDataPackName(), mConfig.getTargetPath(), () -> {
            if (mConfig.getOtherMoveName() == null) {
                deleteCache();
            } else {
                copyPart(mConfig.getOtherMoveName(), mConfig.getOtherMovePath(), this::deleteCache);
            }
        });
    }

    private void copyPart(String name, String targetPath, Runnable next) {
        addTexttoConsole("提示：正在复制" + name + "至" + targetPath);
        new FileMethods().copyFile(new File(UnzipPath), new File(PublicMethods.getSdcardPath() + targetPath), name, new FileMethods.OnFinishListener() {
            @Override
            public void onSuccess() {
                next.run();
            }

            @Override
            public void onFailure(Exception e) {
                addTexttoConsole("错误：" + e.toString());
                finishAfterTwoSecond();
            }
        });
    }

    private void deleteCache() {
        addTexttoConsole("提示：正在删除缓存文件");
        new FileMethods().deleteDir(new File(UnzipPath), new FileMethods.OnDeleteListener() {
            @Override
            public void onProgress(String path) {
                addTexttoConsole("进度：删除" + path);
            }

            @Override
            public void onSuccess() {
                addTexttoConsole("成功：ExaGear " + install_version + " 安装完成");
                FlurryUtil.uploadEventExagearInstalled(install_version);
                showOKDialog();
            }

            @Override
            public void onFailure(Exception e) {
                addTexttoConsole("错误：" + e.toString());
            }
        });
    }

    private void showOKDialog() {
        if (isCancel) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("安装已完成，点击“确定”离开安装界面，点击“启动”打开ExaGear " + install_version);
        builder.setPositiveButton("确定", (dialog, which) -> {
            setResult(RESULT_OK);
            finish();
        });
        builder.setNeutralButton("启动", (dialog, which) -> {
            PublicMethods.StartActivityForPackageName(this, mExagearMethods.getExagearPackageName(install_version));
            setResult(RESULT_OK);
            finish();
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void finishAfterTwoSecond() {
        isCancel = true;
        addTexttoConsole("提示：将会在2秒之后关闭此界面");
        new Handler().postDelayed(() -> {
            setResult(RESULT_CANCELED);
            finish();
        }, 2000);
    }

    private void addTexttoConsole(String text) {
        consoleTextView.setText(consoleTextView.getText() + "\n" + text);
        consoleScroll.post(() -> consoleScroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == InstallMethods.GET_UNKNOWN_APP_SOURCES) {
            installAPKBySystem();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == InstallMethods.INSTALL_PACKAGES_REQUESTCODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mInstallMethods.InstallAPKWithPathAfterRequest();
                moveDataPack();
            } else {
                mInstallMethods.InstallAPKWithPathAfterNotRequest();
            }
        }
    }
}
