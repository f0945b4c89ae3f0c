/*
 * Opens a URL in a Custom Tab. When CustomTabsUtil reports no package to use, it opens the app's
 * own Web activity instead, passing the URL and title as extras.
 */
package studio.dorvibex.exagear.installer.Util;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import studio.dorvibex.exagear.installer.Methods.PublicMethods;
import studio.dorvibex.exagear.installer.R;
import studio.dorvibex.exagear.installer.Web;

public class WebUtil {
    private Context mContext;
    public WebUtil(Context context) {
        this.mContext = context;
    }

    /**
     * The Custom Tab takes its toolbar colour from the current theme's colorPrimary and gets a
     * share item and a back-arrow close icon. It shows the page's own title, so the title argument
     * is used only by the fallback.
     */
    public void openWeb(String url, String title) {
        String packageNameToUse = CustomTabsUtil.getPackageNameToUse(mContext);
        if (packageNameToUse != null) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(PublicMethods.getIntAttribute(mContext, R.attr.colorPrimary));
            builder.setShowTitle(true);
            builder.addDefaultShareMenuItem();
            builder.setCloseButtonIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_back_material));
            CustomTabsIntent customTabsIntent = builder.build();
            // Pins the intent to the chosen package, so the tab opens in that app and not in
            // whatever browser the system would pick.
            customTabsIntent.intent.setPackage(packageNameToUse);
            customTabsIntent.launchUrl(mContext, Uri.parse(url));
        } else {
            // No Custom Tabs browser available, fall back to the in-app web view
            openWebView(url, title);
        }
    }

    private void openWebView(String url, String title) {
        Intent intent = new Intent(mContext, Web.class);
        intent.putExtra(Web.URL, url);
        intent.putExtra(Web.Title, title);
        mContext.startActivity(intent);
    }
}
