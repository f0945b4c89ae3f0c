/*
 * Runs the screen that lists the installed ExaGear builds and guides the user through installing
 * one. Each time the view is created, ExecuteAsync fills the list. Tapping an installed card opens
 * ExagearInfo for a result. Tapping the install card opens a version dialog, and picking a version
 * stores it in WantInstallVersion before a source dialog appears. Every source (the QQ receive
 * folder, the Baidu Netdisk folder, a server download or a picked file) ends by passing a local
 * file to installLocalExaGear. Results from the install and info screens notify the static
 * listener and rerun ExecuteAsync so the list refreshes.
 */
package studio.dorvibex.exagear.installer.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;

import studio.dorvibex.exagear.installer.Async.ExagearAsync;
import studio.dorvibex.exagear.installer.ExagearInfo;
import studio.dorvibex.exagear.installer.InstallLocalExagear;
import studio.dorvibex.exagear.installer.Methods.ExagearMethods;
import studio.dorvibex.exagear.installer.Methods.OSSMethods;
import studio.dorvibex.exagear.installer.Methods.PublicMethods;
import studio.dorvibex.exagear.installer.Methods.UserMethods;
import studio.dorvibex.exagear.installer.R;
import studio.dorvibex.exagear.installer.Util.WebUtil;

/**
 * One instance is the click listener for the buttons of both the version dialog and the source
 * dialog, so onClick dispatches across both dialogs by view ID.
 */
public class MainManagement extends Fragment implements View.OnClickListener {

    /**
     * Inflated only once and then reused. When the fragment's view is created again, onCreateView
     * detaches it from its old parent instead of inflating a new one.
     */
    private View contentView;
    /**
     * Kept as fields so selectInstallSource can cancel the version dialog and onActivityResult can
     * close the source dialog after a successful install.
     */
    private Dialog InstallDialog, SourceDialog;
    /**
     * WantInstallVersion holds CRV5, ED, ET or EX, set in onClick before the source dialog opens;
     * each source handler maps it to a file name with a switch. TaskId and SavePath describe the
     * current server download, and a null TaskId means no download is being tracked.
     */
    private String WantInstallVersion, TaskId = null, SavePath;
    /**
     * Becomes true once the server has returned a download address. The cancel button reads it to
     * choose between stopping the address request and removing the queued download.
     */
    private boolean IsGetURL = false;
    private final int REQUESTCODE_INSTALL_ACTIVITY = 0, REQUESTCODE_EXAGEAR_INFO = 1, REQUESTCODE_FILE_PICKER = 2; // 请求码，用以区别
    /**
     * Static, so it is set through Instance rather than per fragment, and the latest call to
     * Instance applies to every instance.
     */
    private static OnButtonClickListener onButtonListener;

    /**
     * Used instead of a constructor: it only stores the listener and returns a new fragment.
     */
    public static MainManagement Instance(OnButtonClickListener listener) {
        onButtonListener = listener;
        return new MainManagement();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a later call the kept view may still be attached to its old parent. Adding a view
        // that already has a parent throws IllegalStateException, so it is removed from that
        // parent first.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        } else {
            contentView = inflater.inflate(R.layout.main_fragment_management, container, false);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list loads here on every view creation because ExecuteAsync calls requireView(),
        // which only succeeds once the view exists.
        ExecuteAsync();
    }

    @Override
    public void onClick(View v) {
        // The four version buttons only record the chosen version and open the source dialog. The
        // four source buttons then read that recorded version.
        switch (v.getId()) {
            case R.id.main_fragment_management_install_crv5:
                WantInstallVersion = "CRV5";
                selectInstallSource();
                break;
            case R.id.main_fragment_management_install_ed:
                WantInstallVersion = "ED";
                selectInstallSource();
                break;
            case R.id.main_fragment_management_install_et:
                WantInstallVersion = "ET";
                selectInstallSource();
                break;
            case R.id.main_fragment_management_install_ex:
                WantInstallVersion = "EX";
                selectInstallSource();
                break;
            case R.id.main_fragment_management_source_qq:
                isDownloadFromQQ();
                break;
            case R.id.main_fragment_management_source_baidu:
                isDownloadFromBaidu();
                break;
            case R.id.main_fragment_management_source_mium:
                isAllowedDownload();
                break;
            case R.id.main_fragment_management_source_choose:
                chooseDownloadFile();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code matches exactly one startActivityForResult call in this class.
        switch (requestCode) {
            case REQUESTCODE_INSTALL_ACTIVITY:
                // After a successful install, the source dialog closes, the host is told, the list
                // reloads and the external cache is cleared. Any other result leaves the source
                // dialog open so the user can try another source.
                if (resultCode == Activity.RESULT_OK) {
                    if (SourceDialog != null) {
                        SourceDialog.cancel();
                    }
                    if (onButtonListener != null) {
                        onButtonListener.onExagearInstalled();
                    }
                    ExecuteAsync(); // 刷新
                    PublicMethods.clearExternalCache(getContext());
                }
                break;
            case REQUESTCODE_EXAGEAR_INFO:
                // The info screen signals an uninstall with RESULT_UNINSTALLED. Any other result,
                // including RESULT_OK, leaves the list as it is.
                if (resultCode == ExagearInfo.RESULT_UNINSTALLED) {
                    if (onButtonListener != null) {
                        onButtonListener.onExagearUninstalled();
                    }
                    ExecuteAsync(); // 刷新
                }
                break;
            case REQUESTCODE_FILE_PICKER:
                // Reached only from the system picker on API 29 and above. The path is resolved
                // from the returned URI and must pass PublicMethods.isMSJ; otherwise the cache is
                // cleared and nothing is installed.
                if (resultCode == Activity.RESULT_OK) {
                    Uri fileUri = data.getData();
                    String fileName = PublicMethods.getRealFilePath(getContext(), fileUri);
                    if (fileName == null) {
                        Toast.makeText(getContext(), "返回数据为空，请重试！", Toast.LENGTH_SHORT).show();
                        PublicMethods.clearExternalCache(getContext());
                        return;
                    }
                    if (PublicMethods.isMSJ(fileName)) {
                        installLocalExaGear(new File(fileName));
                    } else {
                        Toast.makeText(getContext(), "请选择msj类型的文件", Toast.LENGTH_SHORT).show();
                        PublicMethods.clearExternalCache(getContext());
                    }
                }
                break;
        }
    }

    /**
     * 安装ExaGear
     */
    private void InstallExagear() {
        // 创建对话框
        View view = LayoutInflater.from(getContext()).inflate(R.layout.main_fragment_management_install, null);
        // A new dialog is built on every call, so coming back from the source or recommendation
        // dialog shows a fresh version list. The button listeners are attached in the show
        // listener, and every tap goes to onClick.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("ExaGear安装");
        builder.setMessage("请从下面的版本中选择一个进行安装");
        builder.setView(view);
        builder.setPositiveButton("关闭", null);
        // Passes InstallExagear as the recommendation dialog's listener, so that dialog can reopen
        // this one.
        builder.setNeutralButton("帮我选择", (dialog, which) -> autoChooseVersion());
        // Stored because selectInstallSource cancels it, which relies on this method having run
        // first.
        InstallDialog = builder.create();
        InstallDialog.setOnShowListener(dialog -> {
            view.findViewById(R.id.main_fragment_management_install_crv5).setOnClickListener(this);
            view.findViewById(R.id.main_fragment_management_install_ed).setOnClickListener(this);
            view.findViewById(R.id.main_fragment_management_install_et).setOnClickListener(this);
            view.findViewById(R.id.main_fragment_management_install_ex).setOnClickListener(this);
        });
        InstallDialog.show();
    }

    /**
     * 自助选择 ExaGear 版本
     */
    private void autoChooseVersion() {
        (new ExagearMethods(getContext())).showRecommendDialog((dialog, which) -> InstallExagear());
    }

    /**
     * 当用户选择安装了一个版本，会弹出对话框来获取安装包地址
     */
    private void selectInstallSource() {
        // Closes the version dialog first so only one of the two dialogs shows. Both the 返回 button
        // and the back key later rebuild it through InstallExagear.
        InstallDialog.cancel();
        // 创建对话框
        View view = LayoutInflater.from(getContext()).inflate(R.layout.main_fragment_management_source, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("ExaGear安装");
        builder.setMessage("请从下面的下载源中选择一个获取安装包\n注意：如果您已下载好了msj文件但是用下面的后三项开始安装却提示未下载安装文件时，请点击“手动选择”");
        builder.setView(view);
        builder.setPositiveButton("关闭", null);
        // Going back keeps WantInstallVersion until another version is picked.
        builder.setNeutralButton("返回", (dialog, which) -> InstallExagear());
        SourceDialog = builder.create();
        SourceDialog.setOnShowListener(dialog -> {
            view.findViewById(R.id.main_fragment_management_source_qq).setOnClickListener(this);
            view.findViewById(R.id.main_fragment_management_source_baidu).setOnClickListener(this);
            view.findViewById(R.id.main_fragment_management_source_mium).setOnClickListener(this);
            view.findViewById(R.id.main_fragment_management_source_choose).setOnClickListener(this);
        });
        SourceDialog.setOnKeyListener((dialog, keyCode, event) -> {
            // Only the first key-up of back is handled, so neither the key-down nor holding the
            // key opens the version dialog again. Returning true consumes the event, so the
            // default back cancel does not also run.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                SourceDialog.cancel();
                InstallExagear();
                return true;
            }
            return false;
        });
        SourceDialog.show();
    }

    /**
     * 是否从百度云安装
     */
    private void isDownloadFromBaidu() {
        // Maps the version to its package name and looks for it in the Baidu Netdisk resource
        // folder under the storage root. For example, ED looks for ED.msj there. A found file
        // installs at once; a missing one opens the download help dialog.
        String fileName = null;
        /*通过对应关系获得了对应安装包的文件名*/
        switch (WantInstallVersion) {
            case "CRV5":
                fileName = "CRV5.msj";
                break;
            case "ED":
                fileName = "ED.msj";
                break;
            case "ET":
                fileName = "ET.msj";
                break;
            case "EX":
                fileName = "EX.msj";
                break;
        }
        // Any non-null version other than the four codes leaves fileName null, so the method stops
        // here with an error toast.
        if (fileName == null) {
            Toast.makeText(getContext(), "获取安装版本时发生错误", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(PublicMethods.getSdcardPath() + "/BaiduNetdisk/我的资源", fileName);
        if (!file.exists()) {
            showOpenBaiduyun();
        } else {
            installLocalExaGear(file);
        }
    }

    /**
     * 展示对话框提示用户打开百度云盘（顺便提供复制提取码/下载资源功能）
     */
    private void showOpenBaiduyun() {
        // Only the neutral button does work: it copies the extraction code for the chosen version
        // to the clipboard, shows it in a toast, then opens the matching share link through
        // WebUtil.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("提示");
        builder.setMessage("本软件默认检测目录为/sdcard/BaiduNetdisk/我的资源/,但是我们并未找对应文件\n请打开文件管理器，手动找到下载的.msj文件，然后用本软件打开\n如果还未下载安装包，请点击下方的“下载资源”按钮");
        builder.setPositiveButton("确定", null);
        builder.setNeutralButton("下载资源", (dialog, which) -> {
            String url = "";
            String password = "";
            switch (WantInstallVersion) {
                case "CRV5":
                    url = "https://pan.example/s/crv5";
                    password = "EXTRACT_CODE_CRV5";
                    break;
                case "ED":
                    url = "https://pan.example/s/ed";
                    password = "EXTRACT_CODE_ED";
                    break;
                case "ET":
                    url = "https://pan.example/s/et";
                    password = "EXTRACT_CODE_ET";
                    break;
                case "EX":
                    url = "https://pan.example/s/ex";
                    password = "EXTRACT_CODE_EX";
                    break;
            }
            ClipData mClipData = ClipData.newPlainText("ExaToolBaiDuPassword", password);
            ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // If no clipboard service is returned, the code appears only in the toast so the user
            // can still type it in.
            if (cm != null) {
                cm.setPrimaryClip(mClipData);
                Toast.makeText(getContext(), "提取码：" + password + "(已保存至剪贴板)", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), "保存至剪贴板时出错，请手动填写密码：" + password, Toast.LENGTH_LONG).show();
            }
            (new WebUtil(getContext())).openWeb(url, "百度云下载");
        });
        builder.show();
    }

    /**
     * 检查用户是否有权限从迷雾服务器下载
     */
    private void isAllowedDownload() {
        // Login is checked before the role, so USER_ADMIN is only read for a logged-in user.
        UserMethods userMethods = new UserMethods(getContext());
        if (userMethods.IsLogin()) {
            // Only a logged-in user whose USER_ADMIN value equals the administrator label may
            // download from this source.
            if (userMethods.get(UserMethods.USER_ADMIN).equals("管理员")) {
                startDownloadFormOSS();
            } else {
                Toast.makeText(getContext(), "对不起，此功能还在完善中，暂只对管理员账号开放", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), "请登录迷雾账号后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 从云端安装包服务器下载安装包，再弹出安装界面安装
     */
    private void startDownloadFormOSS() {
        // 下载中的布局
        View downloading_layout = LayoutInflater.from(getContext()).inflate(R.layout.main_fragment_tool_downloading, null);
        // The cancel button must stop the request of this same instance
        OSSMethods ossMethods = new OSSMethods(getContext());
        // Reset for each new download so a flag left from an earlier download cannot send this
        // dialog's cancel down the wrong path.
        IsGetURL = false;
        // 设置对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("提示");
        builder.setView(downloading_layout);
        // Cancelling has two paths. While no download address has arrived, only the pending
        // address request is stopped. Afterwards the queued task is removed and the file at
        // SavePath is deleted. Either way this download's later callbacks are no longer heard.
        builder.setPositiveButton("取消", (dialog, which) -> {
            ossMethods.setDownListener(null);
            if (!IsGetURL) {
                ossMethods.cancelBeforeDown();
                IsGetURL = false;
                TaskId = null;
                return;
            }
            if (TaskId != null) {
                ossMethods.cancelDownlaod(TaskId);
            }
            if (SavePath != null) {
                new File(SavePath).delete();
            }
            IsGetURL = false;
            TaskId = null;
        });
        Dialog downloadingDialog = builder.create();
        // A tap outside does not close the dialog, so the tracked download state only changes
        // through 取消 or a callback. Key handling is delegated to
        // PublicMethods.getDialogKeyListener.
        downloadingDialog.setOnKeyListener(PublicMethods.getDialogKeyListener());
        downloadingDialog.setCanceledOnTouchOutside(false);
        // 开始下载
        downloadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // All the work starts once the dialog is shown. The views are looked up, and the
                // version is mapped to a local path and a server path; for example, ET gives the
                // Download/ET.msj local path and /ExaGear/ET/ET.msj on the server. Then the
                // listener is set and the download is started.
                ProgressBar downloadingProgress = downloading_layout.findViewById(R.id.main_fragment_tool_downloading_progress);
                downloadingProgress.setProgress(0);
                TextView downloadingProgressText = downloading_layout.findViewById(R.id.main_fragment_tool_downloading_progress_text);
                TextView downloadingText = downloading_layout.findViewById(R.id.main_fragment_tool_downloading_text);
                downloadingText.setText("获取下载地址……");
                String fileName = null;
                String ossPath = null;
                // 准备下载
                /*准备下载文件的本地保存路径和云端路径*/
                switch (WantInstallVersion) {
                    case "CRV5":
                        fileName = PublicMethods.getSdcardPathWithMium() + "/Download/CRV5.msj";
                        ossPath = "/ExaGear/CRV5/CRV5.msj";
                        break;
                    case "ED":
                        fileName = PublicMethods.getSdcardPathWithMium() + "/Download/ED.msj";
                        ossPath = "/ExaGear/ED/ED.msj";
                        break;
                    case "ET":
                        fileName = PublicMethods.getSdcardPathWithMium() + "/Download/ET.msj";
                        ossPath = "/ExaGear/ET/ET.msj";
                        break;
                    case "EX":
                        fileName = PublicMethods.getSdcardPathWithMium() + "/Download/EX.msj";
                        ossPath = "/ExaGear/EX/EX.msj";
                        break;
                }
                // Callbacks write to this dialog's views. The finish, failure, re-login and
                // over-limit paths each close the dialog and reset IsGetURL and TaskId, so the
                // next download starts from a clean state.
                ossMethods.setDownListener(new OSSMethods.downURLListener() {
                    @Override
                    public void onGetURLSuccess(String url) {
                        IsGetURL = true;
                    }

                    @Override
                    public void onDownStart(String taskId, long completeSize, long totalSize) {
                        downloadingText.setText("下载中……");
                    }

                    @Override
                    public void onDownProgress(String taskId, long completeSize, long totalSize, int progress) {
                        downloadingProgress.setProgress(progress);
                        downloadingProgressText.setText(progress + "%");
                    }

                    @Override
                    public void onDownFinish(String taskId, File file) {
                        // A null TaskId means the download was cancelled or has already ended, so
                        // a late finish neither closes the dialog nor starts an install.
                        if (TaskId == null) {
                            return;
                        }
                        downloadingDialog.cancel();
                        Toast.makeText(getContext(), "下载完成", Toast.LENGTH_SHORT).show();
                        installLocalExaGear(file);
                        IsGetURL = false;
                        TaskId = null;
                    }

                    @Override
                    public void onFailure(String taskId, String errMessage) {
                        if (TaskId == null) {
                            return;
                        }
                        // Acts only on the current task id or the fixed id getFailure, so an error
                        // reported for another task leaves this dialog open.
                        if (taskId.equals(TaskId) || taskId.equals("getFailure")) {
                            downloadingDialog.cancel();
                            Toast.makeText(getContext(), "下载错误：" + errMessage, Toast.LENGTH_SHORT).show();
                            IsGetURL = false;
                            TaskId = null;
                        }
                    }

                    @Override
                    public void onDownPause(String taskId, long completeSize, long totalSize) {
                    }

                    @Override
                    public void onNeedReLogin() {
                        downloadingDialog.cancel();
                        Toast.makeText(getContext(), "请重新登录迷雾账号后重试", Toast.LENGTH_SHORT).show();
                        IsGetURL = false;
                        TaskId = null;
                    }

                    @Override
                    public void onOverruns() {
                        downloadingDialog.cancel();
                        Toast.makeText(getContext(), "下载次数超出限制，请明天再试，或使用其它下载源下载！", Toast.LENGTH_SHORT).show();
                        IsGetURL = false;
                        TaskId = null;
                    }
                });
                // TaskId must be set before startDownload, because onDownFinish and onFailure
                // return at once while it is null.
                TaskId = ossMethods.genTaskIdAndset();
                ossMethods.startDownload(ossPath, this, fileName);
                // Read only after startDownload returns. The cancel button uses it to delete the
                // partly downloaded file.
                SavePath = ossMethods.getSavePath();
            }
        });
        downloadingDialog.show();
    }

    /**
     * 是否从腾讯QQ安装
     */
    private void isDownloadFromQQ() {
        String fileName = null;
        // 通过对应关系获得了对应安装包的文件名
        switch (WantInstallVersion) {
            case "CRV5":
                fileName = "CRV5.msj";
                break;
            case "ED":
                fileName = "ED.msj";
                break;
            case "ET":
                fileName = "ET.msj";
                break;
            case "EX":
                fileName = "EX.msj";
                break;
        }
        if (fileName == null) {
            Toast.makeText(getContext(), "获取安装版本时发生错误", Toast.LENGTH_SHORT).show();
            return;
        }
        File file;
        String sdcardPath = PublicMethods.getSdcardPath();
        // A version code of -1 is treated as QQ not being installed and is reported with a toast.
        // Otherwise, codes of 1346 or higher use the receive folder under
        // Android/com.tencent.mobileqq, and lower codes use Tencent/QQfile_recv under the storage
        // root.
        int versionCode = PublicMethods.getVersionCode(requireContext(), "com.tencent.mobileqq");
        if (versionCode == -1) {
            Toast.makeText(getContext(), "您还没有安装QQ", Toast.LENGTH_SHORT).show();
        } else {
            // 较新版本的QQ把接收的文件存放在 Android 目录下
            if (versionCode >= 1346){
                sdcardPath = sdcardPath + "/Android/com.tencent.mobileqq/Tencent/QQfile_recv";
            }else{
                sdcardPath = sdcardPath + "/Tencent/QQfile_recv";
            }
        }
        // A found file installs at once; a missing file opens the dialog with the group download
        // instructions.
        file = new File(sdcardPath, fileName);
        if (!file.exists()) {
            showJoinQQGroupDialog();
        } else {
            installLocalExaGear(file);
        }
    }

    /**
     * 展示对话框提示用户加入QQ群（顺便提供复制加群号方便用户，以及直接跳转QQ加群API供用户下载安装包）
     */
    private void showJoinQQGroupDialog() {
        // Offers three buttons: close; join the group through PublicMethods.joinQQGroup, using the
        // group key from string resources; and copy the group number to the clipboard.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("提示");
        builder.setMessage("您似乎还没有下载安装包，请加入QQ群后在群文件——ExaGear文件夹内选择对应版本下载，下载完成之后再回到本软件，开始安装" +
                "\n" + "QQ群号：100000001");
        builder.setPositiveButton("关闭", null);
        builder.setNeutralButton("加群", (dialog, which) -> PublicMethods.joinQQGroup(getContext(), getString(R.string.qq_group_jackinstaller)));
        builder.setNegativeButton("复制群号", (dialog, which) -> {
            ClipData mClipData = ClipData.newPlainText("ExaToolQQGroup", "100000001");
            ClipboardManager cm = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(mClipData);
                Toast.makeText(getContext(), "已保存至剪贴板", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), "保存至剪贴板时出错", Toast.LENGTH_LONG).show();
            }
        });
        builder.show();
    }

    /**
     * 实现直接提取安装包安装
     *
     * @param file 安装包文件
     */
    private void installLocalExaGear(File file) {
        // The file is passed as a FileProvider content URI under the app's provider authority. The
        // file must lie in a directory covered by the provider configuration, or getUriForFile
        // throws IllegalArgumentException. The install result comes back in onActivityResult under
        // REQUESTCODE_INSTALL_ACTIVITY.
        Intent intent = new Intent(getContext(), InstallLocalExagear.class);
        intent.setData(FileProvider.getUriForFile(requireContext(), "studio.dorvibex.exagear.installer.fileprovider", file));
        startActivityForResult(intent, REQUESTCODE_INSTALL_ACTIVITY);
    }

    /**
     * 选择一个msj文件安装
     */
    private void chooseDownloadFile() {
        // 先判断API版本
        if (Build.VERSION.SDK_INT < 29) {
            // 使用第三方文件选择器
            DialogProperties properties = new DialogProperties();
            // Below API 29, a library picker browses the storage root directly, allows one file
            // with the msj extension, and passes the selected path straight to installLocalExaGear
            // without a result round trip.
            properties.selection_mode = DialogConfigs.SINGLE_MODE;
            properties.selection_type = DialogConfigs.FILE_SELECT;
            properties.root = new File(PublicMethods.getSdcardPath());
            properties.error_dir = new File(PublicMethods.getSdcardPath());
            properties.offset = new File(PublicMethods.getSdcardPath());
            properties.extensions = new String[]{"msj"};
            FilePickerDialog dialog = new FilePickerDialog(getContext(), properties);
            dialog.setTitle("请选择msj文件");
            // files[0] is the only selected path, because the selection mode is single.
            dialog.setDialogSelectionListener(files -> installLocalExaGear(new File(files[0]))); // 得到结果
            dialog.show();
        } else {
            // 使用系统的文件选择器
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // From API 29, the system picker returns a URI in onActivityResult. The type filter is
            // left open, so the msj check happens there instead.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUESTCODE_FILE_PICKER);
        }
    }

    /**
     * Builds a new loader on the fragment's view each time, so every refresh reads the installed
     * list again. Card taps are answered through the listener set below.
     */
    private void ExecuteAsync() {
        ExagearAsync async = new ExagearAsync(requireView());
        async.setOnItemClickListener(new ExagearAsync.OnItemClickListener() {
            @Override
            public void OnExagearCardClick(int position) {
                // The loader's map is keyed by position as a string. A missing entry shows a toast
                // instead of opening the info screen.
                PackageInfo packageInfo = async.getMap().get(String.valueOf(position));
                if (packageInfo == null) {
                    Toast.makeText(requireContext(), "获取列表信息时出现错误", Toast.LENGTH_LONG).show();
                    return;
                }
                // Passes the package name and its visible label to ExagearInfo. The result,
                // handled under REQUESTCODE_EXAGEAR_INFO, decides whether the list reloads.
                startActivityForResult((new Intent(getContext(), ExagearInfo.class))
                        .putExtra("packageName", packageInfo.packageName)
                        .putExtra("Exagear", packageInfo.applicationInfo.loadLabel(requireContext().getPackageManager()).toString()), REQUESTCODE_EXAGEAR_INFO);
            }

            @Override
            public void OnInstallCardClick() {
                InstallExagear();
            }
        });
        async.execute();
    }

    /**
     * Implemented by the host. onExagearInstalled and onExagearUninstalled are called from
     * onActivityResult just before the list reloads.
     */
    public interface OnButtonClickListener {
        void onActivityCreated();

        void onExagearInstalled();

        void onExagearUninstalled();
    }
}
