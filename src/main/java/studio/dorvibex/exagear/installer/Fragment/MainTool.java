/*
 * Hosts a tools tab that installs a bundled game file, unpacks a zip the user picks into one of
 * two directories on external storage, and fetches and installs four helper apps. For a helper
 * app, onClick first checks by package name whether the app is present. If it is, the tab offers
 * to open it; if not, the tab records the app in Down_Resources and shows a source chooser whose
 * buttons route back into onClick. The chosen source opens a share page in the web view, downloads
 * through the application-wide download manager (StartDownload), or downloads from cloud storage
 * after login (downFromOSS). Both download paths share TaskId and di_downloading and pass the
 * finished file to installAPK. installAPK tries a root install before the normal installer, whose
 * permission and settings results come back through onRequestPermissionsResult and
 * onActivityResult.
 */
package studio.dorvibex.exagear.installer.Fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.tsy.sdk.myokhttp.download_mgr.AbstractDownloadMgr;
import com.tsy.sdk.myokhttp.download_mgr.DownloadMgr;
import com.tsy.sdk.myokhttp.download_mgr.DownloadTaskListener;

import java.io.File;

import studio.dorvibex.exagear.installer.InstallerApplication;
import studio.dorvibex.exagear.installer.Methods.AssetsMethods;
import studio.dorvibex.exagear.installer.Methods.ExagearMethods;
import studio.dorvibex.exagear.installer.Methods.InstallMethods;
import studio.dorvibex.exagear.installer.Methods.OSSMethods;
import studio.dorvibex.exagear.installer.Methods.PublicMethods;
import studio.dorvibex.exagear.installer.Methods.RootMethods;
import studio.dorvibex.exagear.installer.Methods.UserMethods;
import studio.dorvibex.exagear.installer.Methods.ZipMethods;
import studio.dorvibex.exagear.installer.R;
import studio.dorvibex.exagear.installer.Util.WebUtil;

/**
 * Is its own click listener for the tab's buttons and for the three source buttons inside the
 * chooser dialog, so a single switch on the view id dispatches every click.
 */
public class MainTool extends Fragment implements View.OnClickListener{

    /**
     * No-argument constructor, which the framework needs to recreate the fragment; Instance is the
     * factory that also stores the callback.
     */
    public MainTool(){

    }

    /**
     * The listener goes into a static field, so it is shared by every instance and the last call
     * wins. This must run before any fragment's view is created, because onViewCreated calls the
     * listener without a null check.
     */
    public static MainTool Instance(OnButtonClickListener onButtonClickListener){
        MainTool.onButtonListener = onButtonClickListener;
        return new MainTool();
    }

    /**
     * Callback fired from onViewCreated each time this fragment's view is set up, including after
     * the view is recreated.
     */
    public interface OnButtonClickListener {
        void onActivityCreated();
    }

    /**
     * Static, so it is set once through Instance and read by whichever instance creates its view
     * next.
     */
    public static OnButtonClickListener onButtonListener;

    /**
     * Root view kept across view recreation, so the layout is inflated only the first time
     * onCreateView runs.
     */
    private View contentView;
    /**
     * Normal-install helper built with the activity. installAPK and both result callbacks below
     * use this same instance; InstallAPK in onActivityResult takes no path, so it relies on the
     * path set earlier on this object.
     */
    private InstallMethods mInstallMethods;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On recreation the cached view may still be attached to its old parent. A view can have
        // only one parent, so it is detached first; otherwise adding it to the new container would
        // throw.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        } else {
            // attachToRoot is false because the framework itself adds the returned view to the
            // container.
            contentView = inflater.inflate(R.layout.main_fragment_tool, container, false);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onButtonListener.onActivityCreated();
        // Only the tab's own buttons are wired here; the three source buttons live in the chooser
        // and are wired in ChooseDownload each time it opens.
        requireView().findViewById(R.id.main_tool_game_minesweeping).setOnClickListener(this);
        requireView().findViewById(R.id.main_tool_esbrowser).setOnClickListener(this);
        requireView().findViewById(R.id.main_tool_zarchiver).setOnClickListener(this);
        requireView().findViewById(R.id.main_tool_gamekeyboard).setOnClickListener(this);
        requireView().findViewById(R.id.main_tool_ruanxininstaller).setOnClickListener(this);
        requireView().findViewById(R.id.main_tool_installgame).setOnClickListener(this);
        requireView().findViewById(R.id.main_tool_docs).setOnClickListener(this);
        requireView().findViewById(R.id.main_tool_version).setOnClickListener(this);


        // Built here, where a context and activity are available, and used later by downFromOSS
        // and installAPK.
        mUserMethods = new UserMethods(getContext());
        mInstallMethods = new InstallMethods(getActivity());
    }

    /**
     * Values for Down_Resources. Its starting value 0 matches none of them, which the share-page
     * branch of onClick reports as an error toast.
     */
    private final int DOWN_ZARCHIVER = 1,
            DOWN_KEYBOARD = 2,
            DOWN_RUANXIN = 3,
            DOWN_ESBrowser = 4;

    // The app that the chosen download source should fetch (one of the DOWN_* values)
    private int Down_Resources = 0;

    /**
     * Package names used both to check whether each helper app is installed and to launch it from
     * the show*Installed dialogs.
     */
    private String ZArchiverName = "ru.zdevs.zarchiver";
    private String KeyBoardName = "com.locnet.gamekeyboard";
    private String RuanxinName = "com.sidalin.ruanxin";
    private String ESBrowserName = "com.estrongs.android.pop";

    /**
     * Login state source, checked by downFromOSS before a cloud download starts.
     */
    private UserMethods mUserMethods;
    // di_source is the download source chooser, di_downloading the progress dialog
    private Dialog di_source,di_downloading;

    /**
     * Source-button cases read Down_Resources, which an install button sets just before calling
     * ChooseDownload. Clicking a source without going through that step leaves the value at 0, and
     * each source branch then handles no app.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            // Offers two target directories below the storage root for the bundled game file. Both
            // choices copy the same asset and differ only in the directory.
            case R.id.main_tool_game_minesweeping:{
                View installLayout = LayoutInflater.from(requireContext()).inflate(R.layout.main_fragment_tool_install,null);
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle("安装游戏");
                builder.setMessage("请选择您要把游戏安装至ExaGear的版本");
                builder.setView(installLayout);
                builder.setPositiveButton("关闭", null);
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Listeners are attached once the dialog is shown. The dialog used in them
                        // is the onShow parameter, that is, this same dialog, which closes once
                        // the copy has been started.
                        installLayout.findViewById(R.id.main_fragment_tool_install_ed).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                InstallGameFormAsset(PublicMethods.getSdcardPath() + "/Download");
                                dialog.cancel();
                            }
                        });
                        installLayout.findViewById(R.id.main_fragment_tool_install_other).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                InstallGameFormAsset(PublicMethods.getSdcardPath() + "/ExaGear");
                                dialog.cancel();
                            }
                        });
                    }
                });
                dialog.show();
            } break;
            // File picker for a single zip file anywhere under the storage root. Errors and the
            // starting offset also point at the root.
            case R.id.main_tool_installgame:{
                DialogProperties properties = new DialogProperties();
                properties.selection_mode = DialogConfigs.SINGLE_MODE;
                properties.selection_type = DialogConfigs.FILE_SELECT;
                properties.root = new File(PublicMethods.getSdcardPath());
                properties.error_dir = new File(PublicMethods.getSdcardPath());
                properties.offset = new File(PublicMethods.getSdcardPath());
                properties.extensions = new String[]{"zip"};
                FilePickerDialog dialog = new FilePickerDialog(requireContext(),properties);
                dialog.setTitle("请选择游戏压缩包");
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                        // Single-selection mode, so the first entry is the chosen zip. It goes to
                        // a second dialog that asks for the target directory.
                        showInstallGameVersion(files[0]);
                    }
                });
                dialog.show();
            } break;
            // If the app is already installed, offer to open it and leave onClick through the
            // return, skipping the install dialog. The other three helper-app cases follow the
            // same pattern.
            case R.id.main_tool_zarchiver:
                if(PublicMethods.IsInstallForPackageName(getContext(),ZArchiverName)){
                    showZArchiverInstalled();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle("ZArchiver安装");
                builder.setMessage("由ZDevs发行的一款强大的压缩包解压/压缩和文件管理工具；推荐压缩包使用此软件解压，以免出现一些未知问题。");
                builder.setPositiveButton("关闭",null);
                // Records which app to fetch, then opens the source chooser. The source the user
                // picks there comes back into this same onClick with Down_Resources already set.
                builder.setNegativeButton("安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Down_Resources = DOWN_ZARCHIVER;
                        ChooseDownload();
                    }
                });
                builder.setNeutralButton("访问主页", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new WebUtil(getContext()).openWeb("http://zdevs.ru","ZArchive");
                    }
                });
                builder.show();
                break;
            // Same flow as the case above, for the game keypad app; the neutral button opens a
            // usage page instead of a home page.
            case R.id.main_tool_gamekeyboard:
                if(PublicMethods.IsInstallForPackageName(getContext(),KeyBoardName)){
                    showKeyBoardInstalled();
                    return;
                }
                AlertDialog.Builder builder1 = new AlertDialog.Builder(requireContext());
                builder1.setTitle("游戏键盘安装");
                builder1.setMessage("由Aldwin开发，通过此软件能模拟游戏手柄操作游戏(需要导入对应游戏的配置文件)\n*使用教程由Aurora Lab提供");
                builder1.setPositiveButton("关闭", null);
                builder1.setNegativeButton("安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Down_Resources = DOWN_KEYBOARD;
                        ChooseDownload();
                    }
                });
                builder1.setNeutralButton("使用方法", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new WebUtil(getContext()).openWeb("http://q.52emu.cn/Down/yxjp.html","游戏键盘使用方法");
                    }
                });
                builder1.show();
                break;
            // In this dialog install is the neutral button and the website is the negative one,
            // the reverse of the other three helper-app dialogs.
            case R.id.main_tool_ruanxininstaller:
                if(PublicMethods.IsInstallForPackageName(getContext(),RuanxinName)){
                    showRuanxinInstalled();
                    return;
                }
                AlertDialog.Builder builder2 = new AlertDialog.Builder(requireContext());
                builder2.setTitle("软心安装器");
                builder2.setMessage("晨星工作室提供部分技术和服务器支持，主程序由Aurora Lab编写的ExaGear安装器，可以快速安装ExaGear及其数据包，附带安装红警等功能。");
                builder2.setPositiveButton("关闭", null);
                builder2.setNeutralButton("安装软心", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Down_Resources = DOWN_RUANXIN;
                        ChooseDownload();
                    }
                });
                builder2.setNegativeButton("访问软心官网", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new WebUtil(requireContext()).openWeb("http://q.52emu.cn/RuanXin.html","软心安装器");
                    }
                });
                builder2.show();
                break;
            // Same flow again for the file manager app, with its home page on the neutral button.
            case R.id.main_tool_esbrowser:
                if(PublicMethods.IsInstallForPackageName(getContext(),ESBrowserName)){
                    showESBrowserInstalled();
                    return;
                }
                AlertDialog.Builder builder3 = new AlertDialog.Builder(requireContext());
                builder3.setTitle("ES文件浏览器安装");
                builder3.setMessage("非常强大的Android文件管理软件，支持解压缩等操作。");
                builder3.setPositiveButton("关闭", null);
                builder3.setNegativeButton("安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Down_Resources = DOWN_ESBrowser;
                        ChooseDownload();
                    }
                });
                builder3.setNeutralButton("访问主页", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new WebUtil(getContext()).openWeb("http://www.estrongs.com","ES文件浏览器");
                    }
                });
                builder3.show();
                break;
            // The docs address comes from a string resource rather than a literal.
            case R.id.main_tool_docs:
                new WebUtil(getContext()).openWeb(getResources().getString(R.string.web_exatool_docs),"ExaTool食用教程");
                break;
            // Cloud storage source. It needs a login, and downFromOSS closes the chooser itself
            // once the download dialog is up.
            case R.id.main_fragment_tool_source_mium:
                downFromOSS();
                break;
            // Maps the recorded app to a fixed share page and opens it in the web view. If
            // Down_Resources is still 0, no case matches, appName stays null, and a retry toast is
            // shown instead. The chooser stays open in both cases.
            case R.id.main_fragment_tool_source_baiduyun:{
                String url = null;
                String appName = null;
                switch (Down_Resources){
                    case DOWN_ZARCHIVER:
                        appName = "ZArchiver百度云下载";
                        url = "https://pan.baidu.com/s/1gzf8oHEECtyR_B8sVbNrLA";
                        break;
                    case DOWN_KEYBOARD:
                        appName = "游戏键盘百度云下载";
                        url = "https://pan.baidu.com/s/1oWGSB-VlKB0HWRMARfSoLA";
                        break;
                    case DOWN_RUANXIN:
                        appName = "软心安装器百度云下载";
                        url = "https://pan.baidu.com/s/1SKOYtWSOKxjOQif-zEPR-w";
                        break;
                    case DOWN_ESBrowser:
                        appName = "ES文件浏览器百度云下载";
                        url = "https://pan.baidu.com/s/1NWcIIWgY8cOj4dRpStMAVA";
                        break;
                }
                if (appName == null){
                    Toast.makeText(getContext(),"发生未知错误，请重试",Toast.LENGTH_SHORT).show();
                    return;
                }
                new WebUtil(getContext()).openWeb(url,appName);
            } break;
            // Direct download from a fixed link per app through StartDownload, which closes the
            // chooser. The DOWN_RUANXIN app has no link here and only gets a toast; a value of 0
            // matches nothing, so nothing happens and the chooser stays open.
            case R.id.main_fragment_tool_source_pp:{
                switch (Down_Resources){
                    case DOWN_ZARCHIVER:
                        StartDownload("https://server.m.pp.cn/download/apk?q=zarchiver&ch_src=sm&appId=54833&ch=smweb&custom=0&uc_param_str=frvecpeimintnidnut");
                        break;
                    case DOWN_KEYBOARD:
                        StartDownload("https://ucdl.25pp.com/2014/05/28/1401280159_02789964125.apk?sf=290344&vh=6ae8d5a60d1bcd07c50c2e1dd0f0671c&sh=10&cc=3358731087&appid=2335693&packageid=1675751&md5=576d360d9b8a99fc696d06bfa5f90983&apprd=2335693&pkg=com.locnet.gamekeyboard&vcode=49&fname=%E6%B8%B8%E6%88%8F%E9%94%AE%E7%9B%98&iconUrl=http%3A%2F%2Fandroid%2Dartworks%2E25pp%2Ecom%2Ffs08%2F2016%2F06%2F08%2F0%2F1%5Fb84733cb190def31abb5e9f71f85fc6f%5Fcon%2Epng");
                        break;
                    case DOWN_RUANXIN:
                        Toast.makeText(getContext(),"软心安装器暂无此下载源",Toast.LENGTH_SHORT).show();
                        break;
                    case DOWN_ESBrowser:
                        StartDownload("https://wap.pp.cn/app/dl/fs08/2018/09/18/3/106_b514a41305b9216c91a61507262f9f97.apk");
                        break;
                }
            } break;
            // Shows the recommended-version dialog, passing null as its argument.
            case R.id.main_tool_version:{
                new ExagearMethods(getContext()).showRecommendDialog(null);
            }
        }
    }

    /**
     * Same two-directory dialog as the bundled game install, but it unpacks the chosen zip instead
     * of copying an asset. FilePath is shown in the message so the user sees which archive will be
     * used.
     */
    private void showInstallGameVersion(String FilePath){
        View installLayout = LayoutInflater.from(requireContext()).inflate(R.layout.main_fragment_tool_install,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("安装游戏");
        builder.setMessage("将要安装" + FilePath + "，请选择您要把它安装至ExaGear的版本");
        builder.setView(installLayout);
        builder.setPositiveButton("关闭", null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                installLayout.findViewById(R.id.main_fragment_tool_install_ed).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unzipGameZip(FilePath,PublicMethods.getSdcardPath() + "/Download");
                        dialog.cancel();
                    }
                });
                installLayout.findViewById(R.id.main_fragment_tool_install_other).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unzipGameZip(FilePath, PublicMethods.getSdcardPath() + "/ExaGear");
                        dialog.cancel();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Shows a blocking progress dialog, makes sure the target exists, then unpacks into targetDir
     * with a trailing slash added. Each of the two outcome callbacks cancels the progress dialog
     * before showing its toast.
     */
    private void unzipGameZip(String zipPath,String targetDir){
        ProgressDialog mProgressDialog = ProgressDialog.show(requireContext(),"请稍后","正在安装中……");
        // Not dismissible by a touch outside the dialog; key handling comes from the shared
        // listener in PublicMethods.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnKeyListener(PublicMethods.getDialogKeyListener());
        // mkdirs also creates any missing parent directories below the storage root.
        if (!new File(targetDir).exists()){
            new File(targetDir).mkdirs();
        }
        new ZipMethods(new ZipMethods.OnFinishListener() {
            @Override
            public void onSuccess() {
                mProgressDialog.cancel();
                Toast.makeText(requireContext(),"安装完成，请启动ExaGear查看",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Exception e) {
                mProgressDialog.cancel();
                Toast.makeText(requireContext(),"安装时发生错误：" + e.toString(),Toast.LENGTH_SHORT).show();
            }

            // Per-file progress is not shown; the dialog stays on its fixed message until success
            // or failure.
            @Override
            public void onProgress(String FilePath) { }
        }).unZipFile(zipPath,targetDir + "/");
    }

    /**
     * Makes sure dirPath exists, then copies the asset saolei.exe into it under the same name. The
     * outcome is reported only by toast, with no progress dialog.
     */
    private void InstallGameFormAsset(String dirPath){
        if (!new File(dirPath).exists()){
            new File(dirPath).mkdirs();
        }
        AssetsMethods mAssetsMethods = new AssetsMethods(requireContext());
        mAssetsMethods.setOnFinishListener(new AssetsMethods.onFinishListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(requireContext(),"安装完成，请启动ExaGear查看",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(requireContext(),"安装时发生错误：" + e.toString(),Toast.LENGTH_SHORT).show();
            }
        });
        mAssetsMethods.copyAssettoFile("saolei.exe",dirPath,"saolei.exe");
    }

    /**
     * True once the cloud download has got its URL. The cancel button uses it to choose between
     * stopping the URL request and cancelling the running task by id.
     */
    private boolean IsGetURL = false;
    /**
     * Id of the download this tab is waiting for. It is set when a download starts, cleared on
     * finish, failure or cancel, and compared with each finish or failure callback's id so that
     * other tasks' callbacks are dropped.
     */
    private String TaskId;
    // The cloud download of downFromOSS, and the listener of the download started by StartDownload
    private OSSMethods mOSSMethods;
    /**
     * Kept so the cancel button and onDestroy can remove exactly this listener from the shared
     * download manager.
     */
    private DownloadTaskListener mToolDownloadListener;

    /**
     * Without a login it only shows a toast and the chooser stays open. With a login it builds the
     * progress dialog, and the work starts in onShow: map Down_Resources to a cloud path and a
     * local file, set the listener, generate TaskId, start the download.
     */
    private void downFromOSS(){
        if (mUserMethods.IsLogin()){
            // The cancel button must stop the request of this same instance
            mOSSMethods = new OSSMethods(requireContext());
            // Reset so that a cancel arriving before the URL takes the cancelBeforeDown branch.
            IsGetURL = false;
            final View downloading_layout = LayoutInflater.from(requireContext()).inflate(R.layout.main_fragment_tool_downloading,null);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(requireContext());
            builder1.setTitle("提示");
            builder1.setView(downloading_layout);
            builder1.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the field is cleared here; as a dialog button, the click closes the
                    // dialog itself.
                    if (di_downloading != null){
                        di_downloading = null;
                    }
                    // This download's later callbacks are no longer heard
                    mOSSMethods.setDownListener(null);
                    // Before the URL is fetched there is no download task to delete yet
                    if (!IsGetURL){
                        mOSSMethods.cancelBeforeDown();
                        IsGetURL = false;
                        TaskId = null;
                        return;
                    }
                    // Past this point the URL was fetched, so a task id should exist and the
                    // running download is cancelled by it.
                    IsGetURL = false;
                    if (TaskId == null)
                        return;
                    mOSSMethods.cancelDownlaod(TaskId);
                    TaskId = null;
                }
            });
            di_downloading = builder1.create();
            di_downloading.setOnKeyListener(PublicMethods.getDialogKeyListener());
            // Not closed by a touch outside; it closes through the cancel button or through one of
            // the listener's outcome callbacks.
            di_downloading.setCanceledOnTouchOutside(false);
            di_downloading.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    final ProgressBar di_downloading_progress = downloading_layout.findViewById(R.id.main_fragment_tool_downloading_progress);
                    di_downloading_progress.setProgress(0);
                    final TextView di_downloading_progress_text = downloading_layout.findViewById(R.id.main_fragment_tool_downloading_progress_text);
                    final TextView di_downloading_text = downloading_layout.findViewById(R.id.main_fragment_tool_downloading_text);
                    di_downloading_text.setText("获取下载地址……");
                    // With Down_Resources at 0, no case matches and both paths reach startDownload
                    // as null.
                    String CloudPath = null,LocalPath = null;
                    switch (Down_Resources){
                        case DOWN_ZARCHIVER:
                            CloudPath = "/ZArchiver/ZArchiver.apk";
                            LocalPath = PublicMethods.getSdcardPathWithMium() + "/Download/ZArchiver.apk";
                            break;
                        case DOWN_KEYBOARD:
                            CloudPath = "/KeyBoard/GameKeyBoard.apk";
                            LocalPath = PublicMethods.getSdcardPathWithMium() + "/Download/GameKeyBoard.apk";
                            break;
                        case DOWN_RUANXIN:
                            CloudPath = "/ruanxin/ruanxin5.2.0.apk";
                            LocalPath = PublicMethods.getSdcardPathWithMium() + "/Download/ruanxin.apk";
                            break;
                        case DOWN_ESBrowser:
                            CloudPath = "/ES_Browser/ES_Browser.apk";
                            LocalPath = PublicMethods.getSdcardPathWithMium() + "/Download/ES_Browser.apk";
                            break;
                    }
                    mOSSMethods.setDownListener(new OSSMethods.downURLListener() {
                        @Override
                        public void onGetURLSuccess(String URL) {
                            // From here on the cancel button cancels by TaskId instead of stopping
                            // the URL request.
                            IsGetURL = true;
                        }

                        @Override
                        public void onDownStart(String taskId, long currentSize, long totalSize) {
                            di_downloading_text.setText("下载中……");
                        }

                        // The percent comes ready-made from OSSMethods and is shown unchanged in
                        // the bar and the text.
                        @Override
                        public void onDownProgress(String taskId, long currentSize, long totalSize,int percent) {
                            di_downloading_progress.setProgress(percent);
                            di_downloading_progress_text.setText(String.valueOf(percent) + "%");
                        }

                        @Override
                        public void onDownFinish(String taskId,File file) {
                            // Finishes for any task other than the current TaskId, such as one
                            // cancelled earlier, are ignored. The matching finish closes the
                            // dialog, installs the file and clears the shared state.
                            if (TaskId == null)
                                return;
                            if (!TaskId.equals(taskId))
                                return;
                            di_downloading.cancel();
                            Toast.makeText(requireContext(), "下载完成",Toast.LENGTH_SHORT).show();
                            installAPK(file.toString());
                            IsGetURL = false;
                            TaskId = null;
                            di_downloading = null;
                        }

                        @Override
                        public void onFailure(String taskId, String error) {
                            if (TaskId == null)
                                return;
                            // Besides the current TaskId, the fixed id getFailure is also
                            // accepted, so a failure reported under that id still closes the
                            // dialog.
                            if(!(taskId.equals(TaskId) || taskId.equals("getFailure")))
                                return;
                            di_downloading.cancel();
                            Toast.makeText(requireContext(),"下载错误：" + error,Toast.LENGTH_SHORT).show();
                            IsGetURL = false;
                            TaskId = null;
                            di_downloading = null;
                        }

                        @Override
                        public void onNeedReLogin() {
                            // This callback and onOverruns close the dialog and reset IsGetURL;
                            // they receive no task id to compare.
                            di_downloading.cancel();
                            Toast.makeText(requireContext(),"请重新登录晨星账号后重试", Toast.LENGTH_SHORT).show();
                            IsGetURL = false;
                            di_downloading = null;
                        }

                        @Override
                        public void onOverruns() {
                            di_downloading.cancel();
                            Toast.makeText(requireContext(),"下载次数超出限制，请明天再试，或使用其它下载源下载！", Toast.LENGTH_SHORT).show();
                            IsGetURL = false;
                            di_downloading = null;
                        }

                        @Override
                        public void onDownPause(String taskId,long currentSize, long totalSize) { }
                    });
                    // TaskId is stored before startDownload so that callbacks fired by the
                    // download can already match against it. The this passed is this
                    // OnShowListener, not the fragment.
                    TaskId = mOSSMethods.genTaskIdAndset();
                    mOSSMethods.startDownload(CloudPath,this,LocalPath);
                }
            });
            di_downloading.show();
            // The chooser is closed only after the progress dialog is shown. di_source is set,
            // because a source button can only be clicked inside the chooser that ChooseDownload
            // built.
            di_source.cancel();
            return;
        }
        Toast.makeText(requireContext(), "请登录晨星账号后重试", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a new chooser on each call and stores it in di_source so that the download paths and
     * onDestroy can close it. The fragment is the source buttons' listener, so their clicks land
     * in onClick.
     */
    private void ChooseDownload() {
        View source = LayoutInflater.from(requireContext()).inflate(R.layout.main_fragment_tool_source,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("选择下载源");
        builder.setMessage("请从以下几个源中选择一个开始下载\n注意：除晨星资源站以外的其他下载源不保证一定可用\n晨星资源站下载需要登录晨星账号");
        builder.setView(source);
        builder.setPositiveButton("关闭", null);
        di_source = builder.create();
        di_source.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                source.findViewById(R.id.main_fragment_tool_source_baiduyun).setOnClickListener(MainTool.this);
                source.findViewById(R.id.main_fragment_tool_source_pp).setOnClickListener(MainTool.this);
                source.findViewById(R.id.main_fragment_tool_source_mium).setOnClickListener(MainTool.this);
            }
        });
        di_source.show();
    }
    /**
     * Downloads URL through the application-wide DownloadMgr. As in downFromOSS, the task is
     * created in onShow, and this call replaces TaskId and mToolDownloadListener with its own.
     */
    private void StartDownload(String URL){
        final View downloading_layout = LayoutInflater.from(requireContext()).inflate(R.layout.main_fragment_tool_downloading,null);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(requireContext());
        builder1.setTitle("提示");
        builder1.setView(downloading_layout);
        builder1.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (di_downloading != null){
                    di_downloading = null;
                }
                // With no TaskId nothing was started. Otherwise the task is deleted and this tab's
                // listener is removed from the shared manager.
                if (TaskId == null)
                    return;
                InstallerApplication.getInstance().getDownloadMgr().deleteTask(TaskId);
                InstallerApplication.getInstance().getDownloadMgr().removeListener(mToolDownloadListener);
            }
        });
        di_downloading = builder1.create();
        di_downloading.setOnKeyListener(PublicMethods.getDialogKeyListener());
        di_downloading.setCanceledOnTouchOutside(false);
        di_downloading.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final ProgressBar di_downloading_progress = downloading_layout.findViewById(R.id.main_fragment_tool_downloading_progress);
                di_downloading_progress.setProgress(0);
                final TextView di_downloading_progress_text = downloading_layout.findViewById(R.id.main_fragment_tool_downloading_progress_text);
                final TextView di_downloading_text = downloading_layout.findViewById(R.id.main_fragment_tool_downloading_text);
                di_downloading_text.setText("请等待……");
                DownloadMgr mDownloadMgr = InstallerApplication.getInstance().getDownloadMgr();
                AbstractDownloadMgr.Task task = new AbstractDownloadMgr.Task();
                // Generated and stored before addTask so that the listener's finish and failure
                // callbacks can match it.
                TaskId = mDownloadMgr.genTaskId();
                task.setTaskId(TaskId);
                task.setUrl(URL);
                // The target file depends on the recorded app; with Down_Resources at 0, no file
                // path is set on the task.
                switch (Down_Resources){
                    case DOWN_ZARCHIVER:
                        task.setFilePath(PublicMethods.getSdcardPathWithMium() + "/Download/ZArchiver.apk");
                        break;
                    case DOWN_KEYBOARD:
                        task.setFilePath(PublicMethods.getSdcardPathWithMium() + "/Download/GameKeyBoard.apk");
                        break;
                    case DOWN_RUANXIN:
                        task.setFilePath(PublicMethods.getSdcardPathWithMium() + "/Download/ruanxin.apk");
                        break;
                    case DOWN_ESBrowser:
                        task.setFilePath(PublicMethods.getSdcardPathWithMium() + "/Download/ES_Browser.apk");
                        break;
                }
                task.setDefaultStatus(1);
                mDownloadMgr.addTask(task);
                // Added after the task. The manager is shared, so finish and failure filter by
                // TaskId, while onStart and onProgress update the dialog for whatever task id they
                // receive.
                mDownloadMgr.addListener(mToolDownloadListener = new DownloadTaskListener() {
                    @Override
                    public void onStart(String taskId, long currentSize, long totalSize) {
                        di_downloading_text.setText("下载中……");
                    }

                    @Override
                    public void onProgress(String taskId, long currentSize, long totalSize) {
                        // Float ratio times 100, truncated to int. For example, 512 of 2048 bytes
                        // gives 0.25 * 100 = 25. Computing in float keeps integer division from
                        // giving 0 until the last byte.
                        int percent = (int)(currentSize*1.0f /(totalSize) * 100);
                        di_downloading_progress.setProgress(percent);
                        di_downloading_progress_text.setText(percent + "%");
                    }

                    @Override
                    public void onFinish(String taskId,File file) {
                        // Only the current task's finish is handled; the others are ignored.
                        if (TaskId == null || !TaskId.equals(taskId))
                            return;
                        // Removes itself so the shared manager stops calling a listener tied to
                        // this dialog's views.
                        mDownloadMgr.removeListener(this);
                        di_downloading.cancel();
                        Toast.makeText(requireContext(), "下载完成",Toast.LENGTH_SHORT).show();
                        installAPK(file.toString());
                        TaskId = null;
                        di_downloading = null;
                    }

                    @Override
                    public void onPause(String taskId, long currentSize, long totalSize) { }

                    @Override
                    public void onFailure(String taskId, String error) {
                        if (TaskId == null)
                            return;
                        // Accepts the current task id or the fixed id getFailure, as in the cloud
                        // path.
                        if(!(taskId.equals(TaskId) || taskId.equals("getFailure")))
                            return;
                        mDownloadMgr.removeListener(this);
                        di_downloading.cancel();
                        Toast.makeText(requireContext(),"下载错误：" + error,Toast.LENGTH_SHORT).show();
                        TaskId = null;
                        di_downloading = null;
                    }
                });
            }
        });
        di_downloading.show();
        di_source.cancel();
    }

    /**
     * Offers to launch the already installed app by its package name; the three methods below do
     * the same for the other helper apps.
     */
    private void showESBrowserInstalled(){
        AlertDialog.Builder builder3 = new AlertDialog.Builder(requireContext());
        builder3.setTitle("提示");
        builder3.setMessage("ES文件浏览器已安装，您想要打开它吗？");
        builder3.setPositiveButton("关闭", null);
        builder3.setNeutralButton("打开软件", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PublicMethods.StartActivityForPackageName(requireContext(),ESBrowserName);
            }
        });
        builder3.show();
    }
    private void showZArchiverInstalled(){
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("提示");
        builder.setMessage("ZArchiver已安装，您想要打开它吗？");
        builder.setPositiveButton("关闭", null);
        builder.setNeutralButton("打开软件", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PublicMethods.StartActivityForPackageName(requireContext(),ZArchiverName);
            }
        });
        builder.show();
    }
    private void showKeyBoardInstalled(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(requireContext());
        builder1.setTitle("提示");
        builder1.setMessage("游戏键盘已安装，您想要打开它吗？");
        builder1.setPositiveButton("关闭", null);
        builder1.setNeutralButton("打开软件", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PublicMethods.StartActivityForPackageName(requireContext(),KeyBoardName);
            }
        });
        builder1.show();
    }
    private void showRuanxinInstalled(){
        AlertDialog.Builder builder2 = new AlertDialog.Builder(requireContext());
        builder2.setTitle("提示");
        builder2.setMessage("软心安装器已安装，您想要打开它吗？");
        builder2.setPositiveButton("关闭", null);
        builder2.setNeutralButton("打开软件", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PublicMethods.StartActivityForPackageName(requireContext(),RuanxinName);
            }
        });
        builder2.show();
    }

    /**
     * When root mode is on, it tries a root install, showing an indeterminate dialog from the
     * install's onStart. A failed root install falls back to the normal installer. Without root
     * mode it goes straight to mInstallMethods.
     */
    private void installAPK(String apkPath){
        final View downloading_layout = LayoutInflater.from(requireContext()).inflate(R.layout.main_fragment_tool_downloading,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("提示");
        builder.setView(downloading_layout);

        final Dialog di_install = builder.create();
        di_install.setOnKeyListener(PublicMethods.getDialogKeyListener());
        di_install.setCanceledOnTouchOutside(false);
        di_install.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ProgressBar di_downloading_progress = downloading_layout.findViewById(R.id.main_fragment_tool_downloading_progress);
                // Indeterminate, because neither install path reports progress.
                di_downloading_progress.setIndeterminate(true);
                TextView di_downloading_text = downloading_layout.findViewById(R.id.main_fragment_tool_downloading_text);
                di_downloading_text.setText("正在安装中……");
            }
        });
        di_install.setCanceledOnTouchOutside(false);
        final RootMethods mRootMethods = new  RootMethods(requireContext());
        if (mRootMethods.getROOTMode()){
            mRootMethods.InstallAPKByROOT(apkPath, new RootMethods.onInstallListener() {
                @Override
                public void onStart() {
                    di_install.show();
                }

                @Override
                public void onSuccess() {
                    di_install.cancel();
                    Toast.makeText(requireContext(),"安装成功",Toast.LENGTH_SHORT).show();
                }

                // A null return from the root install is treated as success, with the same toast.
                @Override
                public void onReturnNull(String APKPath) {
                    di_install.cancel();
                    Toast.makeText(requireContext(),"安装成功",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(String APKPath, Exception e) {
                    di_install.cancel();
                    Toast.makeText(requireContext(),"安装时发生错误：" + e.toString(),Toast.LENGTH_SHORT).show();
                    // Fall back to the normal package installer
                    mInstallMethods.setInstallFilePath(APKPath);
                    mInstallMethods.InstallAPK();
                }
            });
            return;
        }
        // Any permission request or settings screen needed for this install reports back through
        // the two callbacks below, which reuse this stored path.
        mInstallMethods.setInstallFilePath(apkPath);
        mInstallMethods.InstallAPK();
    }

    /**
     * Only the install-packages request code is handled. An empty grantResults, as when the
     * request is interrupted, takes the not-granted branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == InstallMethods.INSTALL_PACKAGES_REQUESTCODE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                mInstallMethods.InstallAPKWithPathAfterRequest();
            }else{
                mInstallMethods.InstallAPKWithPathAfterNotRequest();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the unknown-sources screen retries the install with the path stored
        // earlier, whatever resultCode is.
        if (requestCode == InstallMethods.GET_UNKNOWN_APP_SOURCES){
            mInstallMethods.InstallAPK();
        }
    }

    @Override
    public void onDestroy() {
        // Closes whichever dialogs are still open so they do not outlive the fragment.
        if (di_source != null)
            di_source.dismiss();
        // The download dialog goes with this tab, and later download callbacks are not handled
        if (di_downloading != null)
            di_downloading.dismiss();
        if (mOSSMethods != null)
            mOSSMethods.setDownListener(null);
        InstallerApplication.getInstance().getDownloadMgr().removeListener(mToolDownloadListener);
        super.onDestroy();
    }
}
