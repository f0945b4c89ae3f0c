package studio.dorvibex.exagear.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    private static Web open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Web.class).putExtra(Web.URL, url).putExtra(Web.Title, "示例");
        Web web = Robolectric.buildActivity(Web.class, intent).setup().get();
        TestSupport.idle();
        return web;
    }

    private static String snackbar(Web web) {
        TextView text = web.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void withoutCustomTabsBrowserOpensWebScreen() {
        Set set = Robolectric.buildActivity(Set.class).setup().get();
        set.findViewById(R.id.set_docs).performClick();
        Intent next = shadowOf(set).getNextStartedActivity();
        assertEquals(Web.class.getName(), next.getComponent().getClassName());
        assertEquals(set.getString(R.string.web_exatool_docs), next.getStringExtra(Web.URL));
        assertEquals("示例团队", next.getStringExtra(Web.Title));
    }

    @Test
    public void emptyUrlCloses() {
        Web web = open("");
        assertEquals("链接为空", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
    }

    @Test
    public void untrustedHostWarned() {
        Web web = open("https://www.first-site.example/docs");
        assertEquals("https://www.first-site.example/docs", shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals("示例", web.getTitle().toString());
        assertNull(snackbar(web));
        assertEquals("您访问的不是示例团队的网站，请注意内容安全", snackbar(open("https://www.other.example/")));
    }

    @Test
    public void appLinkAskedBeforeLeaving() {
        Web web = open("https://www.first-site.example/");
        WebView view = web.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.second-site.example/a"));
        assertEquals("https://www.second-site.example/a", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(web).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.game"));
        TestSupport.idle();
        assertEquals("该网页请求打开程序，是否允许？",
                ((TextView) TestSupport.latestAlert().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(web).getNextStartedActivity());
        TestSupport.clickButton(AlertDialog.BUTTON_POSITIVE);
        Intent app = shadowOf(web).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", app.getDataString());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(app.getComponent());
    }

    /** Each main-frame error code shows its own toast; a sub-resource error shows none. */
    @Test
    public void mainFrameErrorsShowTheirToast() {
        Web web = open("https://www.first-site.example/");
        WebView view = web.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(view).getWebViewClient();
        int[] codes = {WebViewClient.ERROR_FILE_NOT_FOUND, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
                WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_REDIRECT_LOOP,
                WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_UNKNOWN};
        String[] toasts = {"文件未找到", "SSL连接错误", "无法连接到服务器", "无法解析到服务器", "网页重复跳转过多", "请求超时", "发生了错误-1"};
        for (int i = 0; i < codes.length; i++) {
            client.onReceivedError(view, request(true), error(codes[i]));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(View.GONE, web.findViewById(R.id.webProgressBar1).getVisibility());
        int shown = ShadowToast.shownToastCount();
        client.onReceivedError(view, request(false), error(WebViewClient.ERROR_TIMEOUT));
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://www.first-site.example/") : mainFrame);
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "error " + code;
            }
        };
    }
}
