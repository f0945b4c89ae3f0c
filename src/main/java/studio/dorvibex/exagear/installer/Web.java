/*
 * In-app browser that opens the address given in the URL extra and can take its title from the
 * title extra, with JavaScript on and cross access from file: pages off. Links with web or file
 * prefixes stay in the WebView. Any other scheme is parsed as an intent URI and launched only
 * after a confirmation dialog. Load progress drives a progress bar and a one-time overlay removal,
 * main-frame errors become toasts, and a snackbar warns once per activity about a URL outside the
 * domain pattern. The toolbar menu reloads without cache or hands the current page to an external
 * app.
 */
package studio.dorvibex.exagear.installer;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import studio.dorvibex.exagear.installer.Methods.ThemeMethods;

public class Web extends AppCompatActivity {

    private WebView webView;
    private ProgressBar pb;
    /**
     * Stays true until the first page passes 80% progress, so the placeholder overlay is hidden
     * only once.
     */
    private boolean ISFIRST = true;
    /**
     * Latches after the first domain warning, so later pages in the same activity show no further
     * snackbar.
     */
    private boolean ISTOAST = false;
    private Handler mHandler;
    private CoordinatorLayout MainLayout;
    private ThemeMethods mThemeMethod;
    /**
     * Intent extra keys that callers use to pass the address and the page title.
     */
    public static String URL = "URL", Title = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mThemeMethod = new ThemeMethods(this);

        mThemeMethod.setTheme_NoBar();

        setContentView(R.layout.web);

        //创建Toolbar
        final Toolbar tb = findViewById(R.id.web_toolbar);
        setSupportActionBar(tb);

        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Web.this.finish();
            }
        });
        // Returns false after handling either item, leaving the click unconsumed.
        tb.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()){
                    case R.id.web_reload:
                        //刷新
                        Web.this.webView.clearCache(true);
                        Web.this.webView.reload();
                        break;

                    case R.id.web_open:{
                        //打开
                        Web.this.webButton();
                    }
                    break;
                }

                return false;
            }
        });

        MainLayout = findViewById(R.id.web_mainLayout);
        // Main-looper handler that LoadURLToast uses to post the snackbar onto the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        //获取Intent传过来的URL
        String url = getIntent().getStringExtra(URL);

        //获取Intent传过来的Title
        String title = getIntent().getStringExtra(Title);

        //检验是否为空
        if (url == null || url.equals("")) {
            // Without a URL there is nothing to show; the return skips the WebView setup below.
            Toast.makeText(this, "链接为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if(!(title == null || title.equals("")))
            setTitle(title);

        //检查是否需要安全提示
        LoadURLToast(url);

        // 查找进度条
        pb = findViewById(R.id.webProgressBar1);
        // 加载打开网页

        webView = findViewById(R.id.webView1);
        //获取webview的支持的设置
        WebSettings webSettings = webView.getSettings();

        //设置支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        //关闭内置缩放控件
        webSettings.setBuiltInZoomControls(false);
        // Stops scripts in file: pages from reading other files or other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webView.loadUrl(url);

        // 设置WebChromeClient类中的onProgressChanged方法回调的时候获取视图
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                pb.setProgress(newProgress);

                // Hides the placeholder layout once the first page reaches 80% progress, then sets
                // ISFIRST so this never runs again.
                if (newProgress >= 80 && ISFIRST) {
                    LinearLayout ll = findViewById(R.id.webLinearLayout1);

                    ll.setVisibility(View.GONE);
                    ISFIRST = false;
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Each page title replaces the title taken from the extra.
                tb.setTitle(title);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            private Intent intent = null;

            @Override
            // 返回true意味着上层代码不再处理该url，返回false则会继续加载该url
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // 判断是否是http请求
                if(url.startsWith("http") || url.startsWith("https")|| url.startsWith("ftp")|| url.startsWith("file")) {
                    // 使用当前的WebView加载网页
                    view.loadUrl(url);
                    // This is a prefix test, so "http" already covers https links. Each accepted
                    // link loads in this view, shows the progress bar again and rechecks the
                    // domain.
                    pb.setVisibility(View.VISIBLE);
                    // 判断该URL是否需要Toast
                    LoadURLToast(url);
                    return true;
                }else{
                    //其他URL
                    try {
                        //解析内置跳转页面Uri
                        intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                    } catch (URISyntaxException e) {
                        //解析错误
                        Toast.makeText(Web.this
                                ,"跳转到程序出错"+e.toString()
                                ,Toast.LENGTH_SHORT).show();
                        // A malformed URI is reported and still consumed, so the WebView never
                        // tries to load it.
                        return true;
                    }

                    // The parsed intent is kept in the client's field so the dialog's click
                    // listener can use it; nothing launches unless the user confirms.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(Web.this);
                    dialog.setTitle("打开程序");
                    dialog.setMessage("该网页请求打开程序，是否允许？");
                    dialog.setNegativeButton("取消",null);
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which){

                            try {
                                // startActivity throws when no app can handle the intent, and that
                                // case is turned into a toast.
                                Web.this.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                //没有能处理该Intent的程序
                                Toast.makeText(Web.this
                                        ,"您似乎没有安装对应程序"
                                        ,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    dialog.show();
                    return true;
                }
            }

            /**
             * 判断是否有能接收该Intent的Activity
             * @param intent 需要判断的Intent
             * @return 是否有Activity接收该Intent的布尔值
             */
            private boolean isInstall(Intent intent) {

                PackageManager packageManager = Web.this.getPackageManager();
                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);

                return activities.size() > 0;
            }

            // Hides the progress bar after every finished load, including loads started from
            // links.
            @Override
            public void onPageFinished(WebView view, String url) {
                // 页面加载完成后隐藏进度条
                pb.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // From Android M the newer overload below reports errors, so this one stops here
                // and errors are not reported twice.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    return;
                }

                Web.this.onError(errorCode);
            }

            @Override
            @TargetApi(android.os.Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Only main-frame failures are reported; a failing image or script does not
                // interrupt the page.
                if(request.isForMainFrame()){
                    Web.this.onError(error.getErrorCode());
                }
            }
        });
    }

    // 设置回退
    //覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and leaves the activity only when no
        // earlier page remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called to create the menu with web options.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.web_menu, menu);

        return true;
    }

    /**
     * 使用外部程序打开当前网页
     */
    private void webButton() {
        // Hands the current page to whichever app handles ACTION_VIEW, then closes this activity.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // 设置URL
        intent.setData(Uri.parse(webView.getUrl()));
        startActivity(intent);

        Web.this.finish();
    }


    /**
     * Warns when url does not match the domain pattern. The snackbar's back action closes the
     * activity if url is the address it was opened with; otherwise it steps back one page.
     */
    private void LoadURLToast(final String url){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Pattern p = Pattern.compile(".*\\.first-site\\.example.*||.*\\.second-site\\.example.*||.*third-site\\.example.*||.*fourth-site\\.example.*");
                Matcher m = p.matcher(url);

                //如果域名不在信任列表中，提示
                if (!(m.matches())) {
                    if (!ISTOAST) {
                        ISTOAST = true;
                        Web.this.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(MainLayout, "您访问的不是示例团队的网站，请注意内容安全", Snackbar.LENGTH_SHORT)
                                        .setAction("返回", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                //判断是否是第一个URL
                                                if (getIntent().getStringExtra(URL).equals(url)) {
                                                    Web.this.finish();
                                                } else {
                                                    webView.goBack();
                                                }
                                            }
                                        })
                                        .show();
                            }
                        });

                    }
                }
            }
        }).run();
    }

    /**
     * WebViewError方法
     * @param error 错误代码
     */
    private void onError(int error){
        // Every reported error hides the progress bar, and then the code picks the message. Codes
        // not listed fall through to the generic message followed by the number itself.
        pb.setVisibility(View.GONE);

        switch (error){

            case WebViewClient.ERROR_FILE_NOT_FOUND:
                //文件未找到
                Toast.makeText(Web.this
                        ,"文件未找到"
                        ,Toast.LENGTH_SHORT).show();
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                //SSL握手失败
                Toast.makeText(Web.this
                        ,"SSL连接错误"
                        ,Toast.LENGTH_SHORT).show();
                break;
            case WebViewClient.ERROR_CONNECT:
                //连接不到服务器
                Toast.makeText(Web.this
                        ,"无法连接到服务器"
                        ,Toast.LENGTH_SHORT).show();
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                //无法解析到服务器
                Toast.makeText(Web.this
                        ,"无法解析到服务器"
                        ,Toast.LENGTH_SHORT).show();
                break;
            case WebViewClient.ERROR_REDIRECT_LOOP:
                //网页重复跳转过多
                Toast.makeText(Web.this
                        ,"网页重复跳转过多"
                        ,Toast.LENGTH_SHORT).show();
                break;
            case WebViewClient.ERROR_TIMEOUT:
                //请求超时
                Toast.makeText(Web.this
                        ,"请求超时"
                        ,Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(Web.this
                        ,"发生了错误"+error
                        ,Toast.LENGTH_SHORT).show();
                break;
        }
    }

}
