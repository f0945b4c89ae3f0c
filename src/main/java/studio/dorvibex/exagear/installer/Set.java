/*
 * Runs the settings screen. onCreate fills the status labels (update flag, app version, theme,
 * ROOT mode, cache size) and wires each row to a dialog or action. The theme picker keeps six
 * radio buttons exclusive by hand through onCheckedChanged, onClick, SetChecked and
 * SetCheckedListener, then saves the choice and recreates the activity. Update checks post to a
 * JSON endpoint; needUpdate and startDownload then fetch the package through the shared download
 * manager, tracking the current job in TaskId until the listener hands the file to InstallMethods.
 * Feedback posts the typed message along with storage, memory and ROOT details gathered by the
 * four size helpers.
 */
package studio.dorvibex.exagear.installer;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tsy.sdk.myokhttp.download_mgr.AbstractDownloadMgr;
import com.tsy.sdk.myokhttp.download_mgr.DownloadMgr;
import com.tsy.sdk.myokhttp.download_mgr.DownloadTaskListener;
import com.tsy.sdk.myokhttp.response.JsonResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import studio.dorvibex.exagear.installer.Methods.InstallMethods;
import studio.dorvibex.exagear.installer.Methods.PublicMethods;
import studio.dorvibex.exagear.installer.Methods.RootMethods;
import studio.dorvibex.exagear.installer.Methods.ThemeMethods;
import studio.dorvibex.exagear.installer.Methods.UserMethods;
import studio.dorvibex.exagear.installer.Util.WebUtil;

/**
 * Implements both listener interfaces itself, so the theme dialog's radio buttons and row layouts
 * all route to the same onCheckedChanged and onClick.
 */
public class Set extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private ThemeMethods mThemeMethod;
    /**
     * Cache size label: the background size thread writes to it, and the clear-cache row resets it
     * to 0.0B.
     */
    private TextView Cache_Status;
    private InstallMethods mInstallMethods;
    /**
     * The six theme radio buttons stay null until the theme dialog's onShow looks them up;
     * onClick, SetChecked and SetCheckedListener assume that lookup has already run.
     */
    private RadioButton blue_Radio;
    private RadioButton green_Radio;
    private RadioButton pink_Radio;
    private RadioButton purple_Radio;
    private RadioButton red_Radio;
    private RadioButton yellow_Radio;
    /**
     * Shows the new-version flag; it is set in onCreate from the application-wide status and again
     * whenever needUpdate runs.
     */
    private TextView Update_Status;
    /**
     * Id of the update download in progress, or null when there is none; the download listener
     * ignores callbacks whose id differs.
     */
    private String TaskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mThemeMethod = new ThemeMethods(this);
        // The theme must be applied before setContentView, because Android styles only the views
        // inflated after it; this is why a theme change calls recreate instead of restyling in
        // place.
        mThemeMethod.setTheme_NoBar();
        setContentView(R.layout.set);

        Toolbar set_toolbar = findViewById(R.id.set_toolbar);
        setSupportActionBar(set_toolbar);
        set_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mInstallMethods = new InstallMethods(this);

        Update_Status = findViewById(R.id.set_update_status);
        if (InstallerApplication.getInstance().getUpdateStatus()) {
            Update_Status.setText("有新版本");
        }

        String appVersion;
        // If the package info lookup fails, the label falls back to version 1.0 rather than
        // showing an empty version.
        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "1.0";
        }
        TextView set_appVersion = findViewById(R.id.set_appVersion);
        set_appVersion.setText("ExaTool V" + appVersion);
        TextView set_copyright = findViewById(R.id.set_copyright);
        set_copyright.setText("Copyright © 2016-" + Calendar.getInstance().get(Calendar.YEAR) + " Example Works");

        findViewById(R.id.set_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangTheme();
            }
        });

        TextView Theme_Status = findViewById(R.id.set_theme_status);
        // Maps the saved theme constant to its label; a value that matches none of the six cases
        // leaves the label's layout text unchanged.
        switch (mThemeMethod.getTheme()) {
            case ThemeMethods.THEME_BLUE:
                Theme_Status.setText("蓝色主题");
                break;

            case ThemeMethods.THEME_GREEN:
                Theme_Status.setText("绿色主题");
                break;

            case ThemeMethods.THEME_PINK:
                Theme_Status.setText("粉色主题");
                break;

            case ThemeMethods.THEME_PURPLE:
                Theme_Status.setText("紫色主题");
                break;

            case ThemeMethods.THEME_RED:
                Theme_Status.setText("红色主题");
                break;

            case ThemeMethods.THEME_YELLOW:
                Theme_Status.setText("黄色主题");
                break;
        }

        final RootMethods mRootMethods = new RootMethods(this);
        final TextView ROOT_Status = findViewById(R.id.set_root_status);
        // ROOT mode is read once here; after that, the dialog handlers update the label text
        // directly.
        if (mRootMethods.getROOTMode()) {
            ROOT_Status.setText("已开启");
        } else {
            ROOT_Status.setText("已关闭");
        }
        findViewById(R.id.set_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The neutral button's text and action are chosen on each click of the row, from
                // the ROOT mode saved at that moment.
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(Set.this);
                mBuilder.setTitle("ROOT模式");
                mBuilder.setMessage("当您的设备已获取ROOT权限时，您可以选择开启此功能；开启后当您在安装器内安装一个程序时，安装器将会自动安装。\n"
                        + "注：ExaTool不会私自使用ROOT权限在后台执行操作，请放心授权。");
                mBuilder.setPositiveButton("关闭", null);
                // 增加一个中立按钮，要根据关闭还是开启的状态改变文字
                if (mRootMethods.getROOTMode()) {
                    mBuilder.setNeutralButton("关闭ROOT模式", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mRootMethods.setROOTMode(false);
                            ROOT_Status.setText("已关闭");
                        }
                    });
                } else {
                    mBuilder.setNeutralButton("开启ROOT模式", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Turning the mode on requires IsAuthorized; otherwise the mode stays
                            // off and a toast asks the user to grant permission and try again.
                            if (mRootMethods.IsAuthorized()) {
                                mRootMethods.setROOTMode(true);
                                ROOT_Status.setText("已开启");
                            } else {
                                Toast.makeText(Set.this, "请先授权“ExaTool”使用ROOT权限后再次打开", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                AlertDialog mAlertDialog = mBuilder.create();
                // 若设备未获取ROOT权限，则禁用中立按钮
                mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The button can only be looked up once the dialog is shown, so the IsRoot
                        // check runs here; on an unrooted device the neutral button is disabled,
                        // while the close button still works.
                        if (!mRootMethods.IsRoot()) {
                            Toast.makeText(Set.this, "您的设备未获取ROOT权限，无法开启此功能", Toast.LENGTH_SHORT).show();
                            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
                        }
                    }
                });
                mAlertDialog.show();
            }
        });

        Cache_Status = findViewById(R.id.set_cache_status);
        findViewById(R.id.set_clear_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清除缓存
                PublicMethods.clearExternalCache(Set.this);
                // 更新缓存大小显示
                Cache_Status.setText("0.0B");
            }
        });
        // 异步获取缓存大小
        new Thread(() -> {
            // getTotalCacheSize runs on a worker thread, so the label is only touched through
            // runOnUiThread; any exception falls back to showing 0.0B.
            String cache;
            try {
                cache = PublicMethods.getTotalCacheSize(Set.this);
            } catch (Exception e) {
                e.printStackTrace();
                cache = "0.0B";
            }
            final String finalCache = cache;
            runOnUiThread(() -> Cache_Status.setText(finalCache));
        }).start();

        findViewById(R.id.set_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAPP();
            }
        });

        findViewById(R.id.set_visitStudio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page whose URL is stored in string resources, using a fixed title.
                WebUtil mWebUtil = new WebUtil(Set.this);
                mWebUtil.openWeb(getResources().getString(R.string.web_homepage_index), "示例团队");
            }
        });

        findViewById(R.id.set_viewLicenses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(Set.this);
                    mBuilder.setTitle("开放源代码许可");
                    // Reads licenses.txt from the app assets into the dialog message; if opening
                    // it throws an IOException, the error appears in a toast and no dialog is
                    // shown.
                    mBuilder.setMessage(PublicMethods.getString(getAssets().open("licenses.txt")));
                    mBuilder.setPositiveButton("关闭", null);
                    mBuilder.show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(Set.this, "打开时发生错误：" + e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.set_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback();
            }
        });

        findViewById(R.id.set_docs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebUtil mWebUtil = new WebUtil(Set.this);
                mWebUtil.openWeb(getResources().getString(R.string.web_exatool_docs), "示例团队");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case InstallMethods.GET_UNKNOWN_APP_SOURCES:
                mInstallMethods.InstallAPK();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case InstallMethods.INSTALL_PACKAGES_REQUESTCODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mInstallMethods.InstallAPKWithPathAfterRequest();
                } else {
                    mInstallMethods.InstallAPKWithPathAfterNotRequest();
                }
                break;
        }
    }

    /**
     * Fires when a theme radio button changes while the listeners are attached; re-checking the
     * button and calling SetChecked leaves it as the only checked button of the six, because
     * exclusivity is kept by hand here.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        buttonView.setChecked(true);
        SetChecked(buttonView.getId());
    }

    /**
     * Builds the theme picker dialog; the radio lookups and the initial check happen in onShow,
     * once the inflated view belongs to a shown dialog.
     */
    private void ChangTheme() {
        final View theme_view = LayoutInflater.from(Set.this).inflate(R.layout.set_theme, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(Set.this);
        mBuilder.setView(theme_view);
        mBuilder.setTitle("更改主题");
        mBuilder.setNegativeButton("取消", null);
        mBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The old theme is captured before saving so that recreate runs only when the
                // choice differs; for example, with BLUE saved, picking BLUE again leaves the
                // activity untouched.
                int oldTheme = mThemeMethod.getTheme();
                // Checked in fixed order, and the first checked button is saved; if none is
                // checked, nothing is saved and the theme stays as it was.
                if (blue_Radio.isChecked()) {
                    mThemeMethod.SaveTheme(ThemeMethods.THEME_BLUE);
                } else if (green_Radio.isChecked()) {
                    mThemeMethod.SaveTheme(ThemeMethods.THEME_GREEN);
                } else if (pink_Radio.isChecked()) {
                    mThemeMethod.SaveTheme(ThemeMethods.THEME_PINK);
                } else if (purple_Radio.isChecked()) {
                    mThemeMethod.SaveTheme(ThemeMethods.THEME_PURPLE);
                } else if (red_Radio.isChecked()) {
                    mThemeMethod.SaveTheme(ThemeMethods.THEME_RED);
                } else if (yellow_Radio.isChecked()) {
                    mThemeMethod.SaveTheme(ThemeMethods.THEME_YELLOW);
                }
                if (oldTheme != mThemeMethod.getTheme()) {
                    recreate();
                }
            }
        });

        AlertDialog mAlertDialog = mBuilder.create();
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                blue_Radio = theme_view.findViewById(R.id.set_theme_blueButton);
                green_Radio = theme_view.findViewById(R.id.set_theme_greenButton);
                pink_Radio = theme_view.findViewById(R.id.set_theme_pinkButton);
                purple_Radio = theme_view.findViewById(R.id.set_theme_purpleButton);
                red_Radio = theme_view.findViewById(R.id.set_theme_redButton);
                yellow_Radio = theme_view.findViewById(R.id.set_theme_yellowButton);

                // The current theme is checked before SetCheckedListener attaches the listeners,
                // so this initial setChecked does not pass through onCheckedChanged.
                switch (mThemeMethod.getTheme()) {
                    case ThemeMethods.THEME_BLUE:
                        blue_Radio.setChecked(true);
                        break;

                    case ThemeMethods.THEME_GREEN:
                        green_Radio.setChecked(true);
                        break;

                    case ThemeMethods.THEME_PINK:
                        pink_Radio.setChecked(true);
                        break;

                    case ThemeMethods.THEME_PURPLE:
                        purple_Radio.setChecked(true);
                        break;

                    case ThemeMethods.THEME_RED:
                        red_Radio.setChecked(true);
                        break;

                    case ThemeMethods.THEME_YELLOW:
                        yellow_Radio.setChecked(true);
                        break;
                }

                // 设置单选按钮监听
                SetCheckedListener(true);

                // 当点击布局时，单选按钮状态随之改变
                theme_view.findViewById(R.id.set_theme_blueLayout).setOnClickListener(Set.this);
                theme_view.findViewById(R.id.set_theme_greenLayout).setOnClickListener(Set.this);
                theme_view.findViewById(R.id.set_theme_pinkLayout).setOnClickListener(Set.this);
                theme_view.findViewById(R.id.set_theme_purpleLayout).setOnClickListener(Set.this);
                theme_view.findViewById(R.id.set_theme_redLayout).setOnClickListener(Set.this);
                theme_view.findViewById(R.id.set_theme_yellowLayout).setOnClickListener(Set.this);
            }
        });
        mAlertDialog.show();
    }

    /**
     * Handles taps on the row layouts around each radio button. Because the listeners are attached
     * by then, setChecked also fires onCheckedChanged. The explicit SetChecked call that follows
     * is harmless, since it only unchecks buttons other than the chosen id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_theme_blueLayout:
                blue_Radio.setChecked(true);
                SetChecked(R.id.set_theme_blueButton);
                break;

            case R.id.set_theme_greenLayout:
                green_Radio.setChecked(true);
                SetChecked(R.id.set_theme_greenButton);
                break;

            case R.id.set_theme_pinkLayout:
                pink_Radio.setChecked(true);
                SetChecked(R.id.set_theme_pinkButton);
                break;

            case R.id.set_theme_purpleLayout:
                purple_Radio.setChecked(true);
                SetChecked(R.id.set_theme_purpleButton);
                break;

            case R.id.set_theme_redLayout:
                red_Radio.setChecked(true);
                SetChecked(R.id.set_theme_redButton);
                break;

            case R.id.set_theme_yellowLayout:
                yellow_Radio.setChecked(true);
                SetChecked(R.id.set_theme_yellowButton);
                break;
        }
    }

    /**
     * Takes a radio button id, not a layout id. For example, tapping the green row while blue is
     * checked passes the green button's id, so only blue is unchecked and green stays on.
     */
    private void SetChecked(int id) {
        // 由于单选按钮同一时间只有一个能处于选中状态，因此选中每个布局时，取消选中其余按钮后，
        // 需要临时取消这些按钮的OnCheckedChange监听
        SetCheckedListener (false);
        // 跳过当前选中的按钮，防止其被取消选择
        if (id != R.id.set_theme_blueButton && blue_Radio.isChecked()) {
            blue_Radio.setChecked(false);
        }
        if (id != R.id.set_theme_greenButton && green_Radio.isChecked()) {
            green_Radio.setChecked(false);
        }
        if (id != R.id.set_theme_pinkButton && pink_Radio.isChecked()) {
            pink_Radio.setChecked(false);
        }
        if (id != R.id.set_theme_purpleButton && purple_Radio.isChecked()) {
            purple_Radio.setChecked(false);
        }
        if (id != R.id.set_theme_redButton && red_Radio.isChecked()) {
            red_Radio.setChecked(false);
        }
        if (id != R.id.set_theme_yellowButton && yellow_Radio.isChecked()) {
            yellow_Radio.setChecked(false);
        }
        // The listeners are restored afterwards so the next user tap reaches onCheckedChanged
        // again.
        SetCheckedListener (true);
    }

    /**
     * true attaches this activity as the listener on all six buttons and false detaches them;
     * SetChecked uses false so its own setChecked(false) calls do not re-enter onCheckedChanged.
     */
    private void SetCheckedListener (boolean value) {
        if (value) {
            blue_Radio.setOnCheckedChangeListener(this);
            green_Radio.setOnCheckedChangeListener(this);
            pink_Radio.setOnCheckedChangeListener(this);
            purple_Radio.setOnCheckedChangeListener(this);
            red_Radio.setOnCheckedChangeListener(this);
            yellow_Radio.setOnCheckedChangeListener(this);
        } else {
            blue_Radio.setOnCheckedChangeListener(null);
            green_Radio.setOnCheckedChangeListener(null);
            pink_Radio.setOnCheckedChangeListener(null);
            purple_Radio.setOnCheckedChangeListener(null);
            red_Radio.setOnCheckedChangeListener(null);
            yellow_Radio.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Sends the current version name and the package name as POST parameters; the TreeMap keeps
     * them sorted by key.
     */
    private void updateAPP() {
        // The progress dialog cannot be dismissed by an outside touch; both the success and
        // failure callbacks cancel it, so the screen is unblocked either way.
        final ProgressDialog mProgressDialog = ProgressDialog.show(this, "请稍后", "正在获取中……");
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnKeyListener(PublicMethods.getDialogKeyListener());

        Map<String,String> mTreeMap = new TreeMap<>();
        mTreeMap.put("version", PublicMethods.getVersionName(Set.this));
        mTreeMap.put("package", getPackageName());

        InstallerApplication.getInstance().getMyOkHttp()
                .post()
                .url(getResources().getString(R.string.api_update))
                .params(mTreeMap)
                .tag(this)
                .enqueue(new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        mProgressDialog.cancel();
                        try {
                            // Code 0 means the app is already up to date, 203 opens needUpdate,
                            // and any other code shows the server's msg field. A missing field,
                            // including one read inside needUpdate, lands in the JSONException
                            // branch as a failure toast.
                            switch (response.getString("code")){
                                case "0":
                                    Toast.makeText(Set.this, "当前版本已为最新版本，无需更新", Toast.LENGTH_SHORT).show();
                                    break;

                                case "203":
                                    needUpdate(response);
                                    break;

                                default:
                                    Toast.makeText(Set.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(Set.this, "获取更新失败：" + e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        mProgressDialog.cancel();
                        Toast.makeText(Set.this, "获取更新失败：" + error_msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Reads summary, ver, date and important right away, so any missing one throws before the
     * dialog shows; link is read only when the update button is pressed.
     */
    private void needUpdate(final JSONObject response) throws JSONException {
        Update_Status.setText("有新版本");
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle("提示");
        mBuilder.setMessage(response.getString("summary") + "\n版本:" + response.getString("ver") + "\n更新时间："
                + response.getString("date"));
        mBuilder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startDownload(response.getString("link"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(Set.this, "下载更新失败：" + e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // When important is false, a cancel button is added. When it is true, outside-touch
        // dismissal is blocked and the shared key listener is installed. Any other value gets
        // neither, leaving the update button alone and outside touches able to dismiss the dialog.
        if (response.getString("important").equals("false")) {
            mBuilder.setNeutralButton("取消", null);
        }

        AlertDialog mAlertDialog = mBuilder.create();
        if (response.getString("important").equals("true")) {
            mAlertDialog.setCanceledOnTouchOutside(false);
            mAlertDialog.setOnKeyListener(PublicMethods.getDialogKeyListener());
        }
        mAlertDialog.show();
    }

    /**
     * Shows a download dialog and, once it is shown, registers a task and a listener with the
     * application's DownloadMgr; the listener drives the progress views and finally passes the
     * file to InstallMethods.
     */
    private void startDownload(final String URL) {
        final View downloading_layout = LayoutInflater.from(this).inflate(R.layout.main_fragment_tool_downloading,
                null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder (Set.this);
        mBuilder.setTitle("提示");
        mBuilder.setView(downloading_layout);
        // Outside touches do not dismiss this dialog; it closes only from the listener's finish or
        // failure path.
        final Dialog di_downloading = mBuilder.create();
        di_downloading.setOnKeyListener(PublicMethods.getDialogKeyListener());
        di_downloading.setCanceledOnTouchOutside(false);
        di_downloading.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final ProgressBar di_downloading_progress = downloading_layout.findViewById
                        (R.id.main_fragment_tool_downloading_progress);
                di_downloading_progress.setProgress(0);
                final TextView di_downloading_progress_text = downloading_layout.
                        findViewById(R.id.main_fragment_tool_downloading_progress_text);
                final TextView di_downloading_text = downloading_layout.findViewById
                        (R.id.main_fragment_tool_downloading_text);
                di_downloading_text.setText("请等待……");

                // 添加任务
                DownloadMgr mDownloadMgr = InstallerApplication.getInstance().getDownloadMgr();
                AbstractDownloadMgr.Task mTask = new AbstractDownloadMgr.Task();
                // The id is kept in the TaskId field so the listener, which can be called with
                // other task ids, can tell its own task apart.
                TaskId = mDownloadMgr.genTaskId();
                mTask.setTaskId(TaskId);
                mTask.setUrl(URL);
                // Every update download writes to the same file name under the Download folder of
                // the storage path that getSdcardPathWithMium returns.
                mTask.setFilePath(PublicMethods.getSdcardPathWithMium() + "/Download/UpdateAPK.apk");
                mTask.setDefaultStatus (1);

                mDownloadMgr.addTask(mTask);
                mDownloadMgr.addListener(new DownloadTaskListener() {
                    @Override
                    public void onStart(String taskId, long localSize, long netSize) {
                        di_downloading_text.setText("下载中……");
                    }

                    @Override
                    public void onProgress(String taskId, long localSize, long netSize) {
                        // The percentage is computed in float and then truncated; for example, 512
                        // of 2048 bytes gives 0.25 times 100, which is 25.
                        int percent = (int) (localSize * 1.0f / netSize * 100.0f);
                        di_downloading_progress.setProgress(percent);
                        di_downloading_progress_text.setText(String.valueOf(percent) + "%");
                    }

                    @Override
                    public void onPause(String taskId, long localSize, long netSize) {
                    }

                    @Override
                    public void onFinish(String taskId, File file) {
                        // 任务已结束或不是当前任务时不再处理
                        if (TaskId == null || !TaskId.equals(taskId)) {
                            return;
                        }
                        // Removing the listener stops its later callbacks; TaskId is cleared last,
                        // so any stray callback for this id is ignored.
                        mDownloadMgr.removeListener(this);
                        di_downloading.cancel();
                        Toast.makeText(Set.this, "下载完成", Toast.LENGTH_SHORT).show();
                        // The install path is set first, then InstallAPK starts the install of the
                        // downloaded file.
                        mInstallMethods.setInstallFilePath(file.toString());
                        mInstallMethods.InstallAPK();
                        TaskId = null;
                    }

                    @Override
                    public void onFailure(String taskId, String error) {
                        // 仅处理当前任务的失败回调
                        if (TaskId == null) {
                            return;
                        } else if (!taskId.equals(TaskId) && !taskId.equals("getFailure")) {
                            return;
                        }
                        mDownloadMgr.removeListener(this);
                        di_downloading.cancel();
                        Toast.makeText(Set.this, "下载错误：" + error, Toast.LENGTH_SHORT).show();
                        TaskId = null;
                    }
                });
            }
        });
        di_downloading.show();
    }

    /**
     * Shows the feedback form; its OK button stays disabled until the message is non-empty and the
     * email passes isEmailTrue, and then uploadFeedback sends both.
     */
    private void feedback(){
        final View layout = LayoutInflater.from(this).inflate(R.layout.set_feedback, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(Set.this);
        mBuilder.setTitle("反馈");
        mBuilder.setView(layout);
        mBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AutoCompleteTextView MsgView = layout.findViewById(R.id.set_feedback_msg);
                AutoCompleteTextView EmailView = layout.findViewById(R.id.set_feedback_mail);
                uploadFeedback(MsgView.getText().toString(), EmailView.getText().toString());
            }
        });
        mBuilder.setNeutralButton("取消", null);
        AlertDialog mAlertDialog = mBuilder.create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // Fields of the show listener hold the button and the two validity flags that both
            // text watchers share; each watcher enables the button only when the other flag is
            // also set.
            Button PositiveButton;
            boolean ISMSGCHANGED = false;
            boolean ISMAILCHANGED = false;

            @Override
            public void onShow(DialogInterface dialog) {
                PositiveButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                PositiveButton.setEnabled(false);
                final AutoCompleteTextView Msg = layout.findViewById(R.id.set_feedback_msg);
                Msg.addTextChangedListener (new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String MsgText = Msg.getText().toString();
                        // Emptying the message disables OK at once, whatever the email field
                        // holds.
                        if (MsgText.equals("") || MsgText == null) {
                            ISMSGCHANGED = false;
                            PositiveButton.setEnabled(false);
                        } else {
                            ISMSGCHANGED = true;
                            if (ISMAILCHANGED) {
                                PositiveButton.setEnabled(true);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                final AutoCompleteTextView Email = layout.findViewById(R.id.set_feedback_mail);
                // The stored user email is filled in before its watcher is attached, so its
                // validity flag is set directly here; with a valid saved address, the user only
                // needs to type the message.
                Email.setText(new UserMethods(Set.this).get(UserMethods.USER_EMAIL));
                ISMAILCHANGED = PublicMethods.isEmailTrue(Email.getText().toString());
                Email.addTextChangedListener (new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String EmailText = Email.getText().toString();
                        if (EmailText.equals("") || EmailText == null || !PublicMethods.isEmailTrue(EmailText)) {
                            ISMAILCHANGED = false;
                            PositiveButton.setEnabled(false);
                        } else {
                            ISMAILCHANGED = true;
                            if (ISMSGCHANGED) {
                                PositiveButton.setEnabled(true);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        });
        mAlertDialog.show();
    }

    /**
     * Posts the message and email together with device details: model, Android release and SDK,
     * app version, package name, rounded storage and RAM figures, and the ROOT and authorization
     * states.
     */
    private void uploadFeedback(String Msg, String Email) {
        final ProgressDialog mProgressDialog = ProgressDialog.show(this, "请稍后", "正在上传中……");
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnKeyListener(PublicMethods.getDialogKeyListener());

        Map<String,String> mTreeMap = new TreeMap<> ();
        mTreeMap.put("PhoneModel", Build.MODEL);
        // Combines the release and the SDK level; for example, release 13 and SDK 33 give "13
        // (33)".
        mTreeMap.put("AndroidVersion", Build.VERSION.RELEASE + " (" + Build.VERSION.SDK + ")");
        mTreeMap.put("AppVersion", PublicMethods.getVersionName(this));
        mTreeMap.put("PackageName", this.getPackageName());
        mTreeMap.put("Msg", Msg);
        mTreeMap.put("Mail", Email);
        mTreeMap.put("StorageAvailable", getAvailableROMSize(this));
        mTreeMap.put("StorageTotal", getTotalROMSize(this));
        mTreeMap.put("RamAvailable", getAvailableRAMSize(this));
        mTreeMap.put("RamTotal", getTotalRAMSize(this));
        mTreeMap.put("Root", String.valueOf(new RootMethods(this).IsRoot()));
        mTreeMap.put("Authorize", String.valueOf(new RootMethods(Set.this).IsAuthorized()));

        InstallerApplication.getInstance().getMyOkHttp()
                .post()
                .url(getResources().getString(R.string.api_feedback))
                .params(mTreeMap)
                .tag(this)
                .enqueue(new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        mProgressDialog.cancel();
                        try {
                            // Only code 0 counts as success; any other code shows the server's msg
                            // field.
                            switch (response.getString("code")){
                                case "0":
                                    Toast.makeText(Set.this, "上传成功，感谢您的反馈", Toast.LENGTH_SHORT).show();
                                    break;

                                default:
                                    Toast.makeText(Set.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(Set.this, "上传失败：" + e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        mProgressDialog.cancel();
                        Toast.makeText(Set.this, "上传失败：" + error_msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Total size of the data partition, computed as block size times block count and rounded up to
     * whole units of 1024^3 bytes. For example, 4096-byte blocks times 15,000,000 blocks is
     * 61,440,000,000 bytes, about 57.2, which is reported as 58GB.
     */
    private String getTotalROMSize(Context context) {
        StatFs ROMSizeStatFs = new StatFs (Environment.getDataDirectory().getPath());

        long blockSize = ROMSizeStatFs.getBlockSize();
        long totalBlocks = ROMSizeStatFs.getBlockCount();

        long TotalROMSize = blockSize * totalBlocks;
        Float TotalROMSizeGB = TotalROMSize / (1024 * 1024 * 1024f);
        TotalROMSizeGB = (float) Math.ceil(TotalROMSizeGB);
        return TotalROMSizeGB.intValue() + "GB";
    }

    /**
     * Works like getTotalROMSize but uses the available blocks, so free space is also rounded up;
     * for example, 0.3 units of free space is reported as 1GB.
     */
    private String getAvailableROMSize(Context context) {
        StatFs ROMSizeStatFs = new StatFs (Environment.getDataDirectory().getPath());

        long blockSize = ROMSizeStatFs.getBlockSize();
        long availableBlocks = ROMSizeStatFs.getAvailableBlocks();

        long AvailableROMSize = blockSize * availableBlocks;
        Float AvailableROMSizeGB = AvailableROMSize / (1024 * 1024 * 1024f);
        AvailableROMSizeGB = (float) Math.ceil(AvailableROMSizeGB);
        return AvailableROMSizeGB.intValue() + "GB";
    }

    /**
     * Reads the first line of /proc/meminfo, whose second whitespace-separated field is MemTotal
     * in kB, and rounds it up to whole GB. For example, 3,900,000 kB divided by 1,048,576 is about
     * 3.72, giving 4GB. A failure while reading leaves the value null, which gives 0GB.
     */
    private String getTotalRAMSize(Context context) {
        String str;
        String TotalRAMSize = null;
        int TotalRAM;
        FileReader fr;
        try {
            fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            str = br.readLine().split("\\s+")[1];
            TotalRAMSize = str;
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TotalRAMSize != null) {
            Float TotalRAMSizeFloat = Float.valueOf(TotalRAMSize) / (1024f * 1024f);    // 此处认为 1GB = 1024MB = 1024 * 1024KB
            TotalRAMSizeFloat = (float) Math.ceil(TotalRAMSizeFloat);
            TotalRAM = TotalRAMSizeFloat.intValue();
        } else {
            TotalRAM = 0;
        }

        return TotalRAM + "GB";
    }

    /**
     * availMem is divided by 1024^3 and rounded up; for example, 1,610,612,736 bytes is exactly
     * 1.5, which is reported as 2GB.
     */
    private String getAvailableRAMSize(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mMemoryInfo = new ActivityManager.MemoryInfo();
        mActivityManager.getMemoryInfo(mMemoryInfo);
        Float AvailableRAMSize = Float.valueOf(mMemoryInfo.availMem) / (1024f * 1024f * 1024f); // availMem 以字节为单位
        AvailableRAMSize = (float) Math.ceil(AvailableRAMSize);
        return AvailableRAMSize.intValue() + "GB";
    }
}
