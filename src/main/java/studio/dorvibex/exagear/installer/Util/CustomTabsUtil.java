package studio.dorvibex.exagear.installer.Util;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

public class CustomTabsUtil {
    /**
     * The package of an installed browser that supports Custom Tabs (the default browser first),
     * or null when there is none.
     */
    public static String getPackageNameToUse(Context context) {
        return CustomTabsClient.getPackageName(context, null);
    }
}
