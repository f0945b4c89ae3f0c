/*
 * Installs a patch archive that arrives through an incoming intent. After the user confirms and
 * picks a target variant, the archive is unzipped into that variant's home folder under the
 * shared-storage app-data directory, and each step is logged to an on-screen console. Control runs
 * from the confirmation dialog in onCreate to chooseVersion, then to onClick, which sets
 * install_version, then to unzipPatch, whose listener either shows the completion dialog or
 * schedules an exit. The isCancel flag is set once an exit is scheduled, and it makes the
 * movePatch stages and the completion dialog return early. Both exit paths end the whole process
 * with System.exit rather than only finishing the activity.
 */
package studio.dorvibex.exagear.installer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import studio.dorvibex.exagear.installer.Methods.ExagearMethods;
import studio.dorvibex.exagear.installer.Methods.FileMethods;
import studio.dorvibex.exagear.installer.Methods.PublicMethods;
import studio.dorvibex.exagear.installer.Methods.ThemeMethods;
import studio.dorvibex.exagear.installer.Methods.ZipMethods;

public class InstallPatch extends AppCompatActivity implements View.OnClickListener {

    private ScrollView consoleScroll;
    private TextView consoleTextView;
    private ExagearMethods mExagearMethods;
    /**
     * FilePath is resolved from the intent URI in onCreate. install_version stays null until a
     * variant button is clicked, and it is then used to derive package and folder names, so
     * unzipPatch and the later steps must run after it is set.
     */
    private String FilePath, install_version;
    /**
     * Kept as a field so that unzipPatch can close the variant picker once a choice is made.
     */
    private Dialog VersionDialog;
    /**
     * Becomes true only in finishAfterTwoSecond; movePatch, its callbacks and showOKDialog check
     * it so nothing new starts or appears while the process is about to exit.
     */
    private boolean isCancel = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is built with it.
        new ThemeMethods(this).setTheme_NoBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installexagear);

        Toolbar toolbar = findViewById(R.id.installexagear_toolbar);
        setSupportActionBar(toolbar);
        // Toolbar navigation asks for confirmation before exiting, while the cancel button below
        // exits after a two-second delay with no prompt.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIfCancelInstall();
            }
        });
        findViewById(R.id.installexagear_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAfterTwoSecond();
            }
        });
        setTitle("安装补丁");

        Intent intent = getIntent();
        mExagearMethods = new ExagearMethods(this);

        consoleScroll = findViewById(R.id.installexagear_console_scrollView);
        consoleTextView = findViewById(R.id.installexagear_console_text);

        // A URI without a path ends the install: the error is logged and the process exits two
        // seconds later.
        if (intent.getData().getPath() == null) {
            addTexttoConsole("错误：获取文件路径时发生错误");
            finishAfterTwoSecond();
            return;
        }

        // Turns the content URI into a file-system path, which becomes the zip source in
        // unzipPatch.
        FilePath = PublicMethods.getRealFilePath(this,intent.getData());

        addTexttoConsole("信息：您的设备Android版本为：" + Build.VERSION.RELEASE + "（API版本：" + Build.VERSION.SDK + "）");
        addTexttoConsole("信息：文件路径：" + FilePath);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您确定要开始安装补丁吗？");
        // The positive button, labelled close, aborts with RESULT_CANCELED; only the neutral
        // confirm button moves on to the variant choice.
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chooseVersion();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Touching outside does not dismiss the dialog, and key handling is delegated to the
        // listener from PublicMethods.
        dialog.setOnKeyListener(PublicMethods.getDialogKeyListener());
        dialog.show();
    }

    /**
     * Handles clicks from the two variant buttons in the picker: each records its variant tag
     * ("CRV5" or "ET") and starts extraction, while any other view id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.installpatch_version_crv5:
                install_version = "CRV5";
                unzipPatch();
                break;
            case R.id.installpatch_version_et:
                install_version = "ET";
                unzipPatch();
                break;
            default:
        }
    }

    private void chooseVersion() {
        // Inflated without a parent because the dialog supplies the container through setView.
        final View install = LayoutInflater.from(this).inflate(R.layout.installpatch_version, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("补丁安装");
        builder.setMessage("请从下面的版本中选择一个安装补丁");
        builder.setView(install);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        VersionDialog = builder.create();
        // The button listeners are attached when the dialog is shown, with the activity as the
        // listener, so the clicks reach onClick.
        VersionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                install.findViewById(R.id.installpatch_version_crv5).setOnClickListener(InstallPatch.this);
                install.findViewById(R.id.installpatch_version_et).setOnClickListener(InstallPatch.this);
            }
        });
        VersionDialog.show();
    }

    private void unzipPatch() {
        VersionDialog.cancel();
        addTexttoConsole("提示：开始解压补丁");
        // On success the listener logs completion and shows the finish dialog; on failure it logs
        // the exception and schedules the process exit.
        ZipMethods zipMethods = new ZipMethods(new ZipMethods.OnFinishListener() {
            @Override
            public void onProgress(String fileName) {
                addTexttoConsole("进度：解压" + fileName);
            }

            @Override
            public void onSuccess() {
                addTexttoConsole("提示：补丁解压完毕");
                addTexttoConsole("成功：补丁安装完成");
                showOKDialog();
            }

            @Override
            public void onFailure(Exception error) {
                addTexttoConsole("错误：" + error.toString());
                finishAfterTwoSecond();
            }
        });
        // For example, with install_version "ET" the target is <sdcard>/Android/Data/<package for
        // ET>/files/image/home/xdroid/.
        File extractPath = new File(PublicMethods.getSdcardPath() + "/Android/Data/" + mExagearMethods.getExagearPackageName(install_version) + "/files/image/home/xdroid/");
        // mkdirs creates the whole chain of missing parent folders before extraction.
        if (!extractPath.exists()) {
            extractPath.mkdirs();
        }
        zipMethods.unZipFile(FilePath,extractPath.toString());
    }

    /**
     * Copies the staged patch folder into the variant's app-data folder, then deletes the
     * variant's cache folder and shows the finish dialog; it returns at once if an exit is already
     * scheduled.
     */
    private void movePatch() {
        if(isCancel) {
            return;
        }
        addTexttoConsole("提示：开始安装补丁");

        File fromFolder = new File(PublicMethods.getSdcardPathWithMium() + "/ExaGear/DirectXPatch/");
        File toFolder = new File(PublicMethods.getSdcardPath() + "/Android/data/" + mExagearMethods.getExagearPackageName(install_version) + "/");

        (new FileMethods()).copyFile(fromFolder, toFolder, mExagearMethods.getExagearDataPackName(install_version), new FileMethods.OnFinishListener() {
            @Override
            public void onSuccess() {
                addTexttoConsole("提示：补丁安装成功");
                // RESULT_OK is set as soon as the copy succeeds, before cleanup, so the result
                // already reports success even if the cache deletion fails.
                setResult(RESULT_OK);
                if(isCancel) {
                    return;
                }
                deleteMiumCaching();
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                addTexttoConsole("错误：" + e.toString());
            }

            // For example, with install_version "CRV5" this removes <storage>/ExaGear/CRV5 and
            // logs each deleted path.
            private void deleteMiumCaching() {
                if(isCancel) {
                    return;
                }
                addTexttoConsole("提示：正在删除缓存文件");
                (new FileMethods()).deleteDir(new File(PublicMethods.getSdcardPathWithMium() + "/ExaGear/" + install_version), new FileMethods.OnDeleteListener() {
                    @Override
                    public void onProgress(String path) {
                        addTexttoConsole("进度：删除" + path);
                    }

                    @Override
                    public void onSuccess() {
                        addTexttoConsole("提示：缓存文件删除成功");
                        showOKDialog();
                    }

                    @Override
                    public void onFailure(Exception error) {
                        addTexttoConsole("错误：" + error.toString());
                    }
                });
            }
        });
    }

    /**
     * Returns if an exit is scheduled, so the completion dialog never shows over a closing screen.
     */
    private void showOKDialog() {
        if(isCancel){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("安装已完成，点击“确定”离开安装界面，点击“启动”打开ExaGear " + install_version);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_OK);
                finish();
            }
        });
        // The neutral launch button starts the installed variant's package by name, then finishes
        // with RESULT_OK.
        builder.setNeutralButton("启动", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PublicMethods.StartActivityForPackageName(InstallPatch.this,mExagearMethods.getExagearPackageName(install_version));
                setResult(RESULT_OK);
                finish();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The positive button, labelled cancel, only dismisses the dialog; the neutral confirm button
     * sets RESULT_CANCELED and ends the process at once.
     */
    private void showIfCancelInstall() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您确定要取消安装吗？");
        builder.setPositiveButton("取消", null);
        builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                System.exit(0);
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Sets isCancel first so that pending stages stop, then ends the process after 2000 ms.
     */
    private void finishAfterTwoSecond() {
        isCancel = true;
        addTexttoConsole("提示：将会在2秒之后关闭此界面");
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                setResult(RESULT_CANCELED);
                System.exit(0);
            }
        }, 2000);
    }

    /**
     * Writes the line to logcat under the tag "TAG" and appends it to the console. The scroll is
     * posted so it runs after the new text is laid out; otherwise it would stop at the old bottom.
     */
    private void addTexttoConsole(String text) {
        Log.d("TAG", text);
        // The whole text is rebuilt on each call, and because a newline comes before every entry,
        // the console starts with an empty line.
        consoleTextView.setText(consoleTextView.getText() + "\n" + text);
        consoleScroll.post(new Runnable() {
            public void run() {
                consoleScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
}
