/*
 * Sends two named analytics events through the Flurry SDK, each built from a map of string
 * parameters.
 */
package studio.dorvibex.exagear.installer.Util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryUtil {
    public static void uploadEventExagearInstalled(String version) {
        Map<String,String> map = new HashMap<>();
        map.put("Version",version);
        FlurryAgent.logEvent("ExaGear_Installed",map);
    }

    /**
     * The login event carries the ID, username and email as its three parameters.
     */
    public static void uploadEventUserLogin(String id, String userName, String email) {
        Map<String,String> map = new HashMap<>();
        map.put("ID",id);
        map.put("Username",userName);
        map.put("Email",email);
        FlurryAgent.logEvent("Login_User",map);
    }
}
